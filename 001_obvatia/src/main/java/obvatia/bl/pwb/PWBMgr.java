/*
 * Serves the residential laundry flow on the server: clients and their billing, unique and ragged
 * residential items with flags, scans and labels, batches, client delivery notes, presort batches,
 * rent and sort-device sessions. Most public methods take a Transaction for the current session
 * from TransactionManager and pass it to a pd* data-access field, to a PWBProcedures or
 * ClientDeliveryNoteProcessing built for the session, or to pwbService. They commit only when they
 * wrote data and release the transaction in finally. Some write methods roll back on failure and
 * hand the exception to ExceptionHandlerServer. A few session-wide values, such as registered
 * search containers and added or locked batches, live in AppServer rather than in this object.
 */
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
import obvatia.bl.GenericManager;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.TransactionType;
import obvatia.callback.CallbackObject;
import obvatia.dto.util.DTORemoteDataContainerInfo;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSUtil;
import obvatia.util.ITableRowHelper;
import obvatia.util.RemoteDataContainer;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.HashMap;
import java.util.Iterator;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.exceptions.NoDataFoundException;
import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.LabelLayout;
import obvatia.exceptions.InvalidWorkstationException;
import obvatia.bl.garment.Stay;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.bl.HelperService;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.delivery.PackingNoteGenerator;
import obvatia.util.ExceptionHandler;
import java.util.Map;
import obvatia.bl.applicationaccess.PrintQueueResidentialItem;
import java.util.List;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.DeliveryHistory;
import obvatia.bl.delivery.WeighingHistory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.product.WeighingCategoryLink;
import obvatia.dto.pwb.DTOClientDeliveryNote;
import obvatia.exceptions.RecordChangedException;
import java.io.File;
import java.util.HashSet;
import java.util.Set;
import obvatia.dto.pwb.DTOClientDeliveryNoteForWeb;
import obvatia.dto.pwb.DTOSortingLocations;
import obvatia.dto.DTOSortBatchQuantities;
import obvatia.dto.pwb.DTOResidentialItemScan;
import obvatia.dto.pwb.DTOUniqueResidentialItemWeb;
import obvatia.util.ProcessCancelledException;
import java.math.BigDecimal;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.product.Color;
import obvatia.bl.product.Product;
import obvatia.bl.product.WashingProcess;
import obvatia.dto.DTOCode;
import obvatia.dto.pwb.DTOCustomerSpecialScansOnBatch;

/**
 * Registered as a Spring service behind a class-based scoped proxy, so the proxy subclasses PWBMgr
 * itself rather than implementing only IPWBMgr. Methods called from inside the class, such as
 * closeBatch from offLoadSessionForSortDeviceScan, therefore run on the target instance without
 * passing through the proxy again.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class PWBMgr extends obvatia.bl.GenericManager implements obvatia.bl.pwb.IPWBMgr{

	
	// DATA ACCESS LAYER INTERFACES
	private transient IPDAddress pdAddress;
	/**
	 * Used with pdAddress only when a private person's delivery point is dropped (updateClient) or
	 * the client is deleted (deleteClient). The point is loaded first so its address id is known,
	 * then the point is removed, and then the address.
	 */
	private transient IPDDeliveryPoint pdDeliveryPoint;
	
	/**
	 * The data-access fields are transient, so a serialised manager carries none of them. The
	 * class only calls them and never assigns them, in most methods passing the Transaction
	 * obtained for the current session.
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
	/**
	 * Consulted only when AppServer reports the IMAGEVIEWER module, to put an image count on the
	 * scan info or on the loaded item.
	 */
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
	/**
	 * Serves the short-code lookups of product, size and finishing-method combinations per
	 * customer, in getPSFMForExactMatchingShortCode and getAllPSFMForShortCode.
	 */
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
	/**
	 * Read only by getNumberOfReservedBoxesPerBatch, which adds notes without reservations to
	 * reserved boxes when the screen source is 0.
	 */
	private transient IPDReserveBoxesInBatch pdReserveBoxesInBatch;
	
	
	/**
	 * Changes the product data of unique item uiID through PWBProcedures.modifyProduct, inside one
	 * transaction that it commits. There is no catch, so an exception skips the commit and the
	 * finally only releases the uncommitted transaction.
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
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	/**
	 * Uses the same transaction shape as modifyProduct, but without a delivery note id or outscan
	 * flag. PWBProcedures.assignProduct does the work, and the commit keeps it only when that call
	 * returns normally.
	 */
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
	
	
	/**
	 * Returns the list built by PWBProcedures.generateLabel, named after the ID code and print
	 * queue entry it carries. On any exception the method rolls back, hands the exception to
	 * ExceptionHandlerServer, and returns null if the handler returns.
	 */
	public ArrayList generateLabel (long labelPrinterID, long clientID, long productID, long sizeDefinitionID, long finMethID, long washProcessID, long colorID, long cdnID, boolean userSaysToInvoice, String IDCode, int dialogType) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans=  TransactionManager.getInstance().getTransaction(getSession());
			PWBProcedures pwbProcedures = new PWBProcedures(getSession());
			ArrayList IDCodeAndPrintQueue = pwbProcedures.generateLabel(trans, labelPrinterID, clientID, productID, sizeDefinitionID, finMethID, washProcessID, colorID, cdnID, userSaysToInvoice, IDCode, dialogType);
			trans.commit();
			return IDCodeAndPrintQueue;
		} catch (Exception e) {
			// The rollback runs before the handler, so no label or print-queue rows written
			// earlier in this transaction survive a failure, whatever the handler then does.
			if (trans!=null) trans.rollback();
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	
	/**
	 * Overload for callers that do not move the item. It passes -1 as newClientID, which the full
	 * overload forwards unchanged to PWBProcedures.
	 */
	public void processURIforINSCANBulk(long uriID, long batchID, long customerID, long routeID, long cdnID, ArrayList scanFlags, boolean updateLabel) throws ServerArchipelException {
		processURIforINSCANBulk (uriID, batchID, customerID, routeID, cdnID, scanFlags, updateLabel, -1);
	}
	
	
	/**
	 * Inscan of one unique item in bulk mode. The batch, customer, route and delivery note ids and
	 * the scan flags go to PWBProcedures in one committed transaction, optionally with a new
	 * client id.
	 */
	public void processURIforINSCANBulk(long uriID, long batchID, long customerID, long routeID, long cdnID, ArrayList scanFlags, boolean updateLabel, long newClientID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans=  TransactionManager.getInstance().getTransaction(getSession());
			PWBProcedures pwbProcedures = new PWBProcedures(getSession());
			ScanProcedures scanProcedures = new ScanProcedures(getSession(), trans);
			// Flag display settings come from dialog 19, the same dialog number getURIforINSCAN
			// uses. Looking up an item and processing it therefore see the same flag settings.
			pwbProcedures.processURIforINSCANBulk(trans, uriID, batchID, customerID, routeID, cdnID, scanFlags, scanProcedures.getShowFlagsPerDialog(19), updateLabel, newClientID);
			trans.commit();
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	
	/**
	 * Overload without a client change, passing -1 as newClientID.
	 */
	public void processURIforINSCANClient(long uriID, long cdnID, ArrayList scanFlags, boolean updateLabel) throws ServerArchipelException {
		processURIforINSCANClient (uriID, cdnID, scanFlags, updateLabel, -1);
	}


	/**
	 * Client-mode counterpart of processURIforINSCANBulk. Only the item, the delivery note, the
	 * flags and the optional new client are passed, and the flag settings again come from dialog
	 * 19.
	 */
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
	
	
	/**
	 * Presort processing of one item. Its flag settings come from dialog 21, which
	 * getURIforPRESORT and processURIforSpecialScan use as well.
	 */
	public void processURIforPRESORT(long uriID, ArrayList scanFlags) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans=  TransactionManager.getInstance().getTransaction(getSession());
			PWBProcedures pwbProcedures = new PWBProcedures(getSession());
			ScanProcedures scanProcedures = new ScanProcedures(getSession(), trans);
			pwbProcedures.processURIforPRESORT(trans, uriID, scanFlags, scanProcedures.getShowFlagsPerDialog(21));
			trans.commit();
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	
	/**
	 * Follows the same flow as processURIforPRESORT, including the dialog 21 flag settings, and
	 * adds the SpecialScan to be recorded.
	 */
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
	
	
	/**
	 * Commits before returning, so whatever PWBProcedures.getClientDeliveryNoteForBulk wrote in
	 * this transaction while finding or preparing the note is kept.
	 */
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
	
	
	/**
	 * Read-only lookup. The transaction only serves the query and is released in finally without a
	 * commit.
	 */
	public URIScanInfo getURIforPRESORT(String idCode) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans=  TransactionManager.getInstance().getTransaction(getSession());
			PWBProcedures pwbProcedures = new PWBProcedures(getSession());
			ScanProcedures scanProcedures = new ScanProcedures(getSession(), trans);
			return pwbProcedures.getURIforPRESORT(trans, idCode, scanProcedures.getShowFlagsPerDialog(21));
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	
	/**
	 * Looks up an item for inscan. The image count is added only with the IMAGEVIEWER module, and
	 * nothing is committed. The result is kept in a local so it can be returned after the finally
	 * has released the transaction.
	 */
	public URIScanInfo getURIforINSCAN(String idCode, long batchID, boolean bulkScan, boolean shouldTriggerUnknownIDException) throws ServerArchipelException {
		Transaction trans = null;
		URIScanInfo uri = null;
		try {
			trans=  TransactionManager.getInstance().getTransaction(getSession());
			PWBProcedures pwbProcedures = new PWBProcedures(getSession());
			ScanProcedures scanProcedures = new ScanProcedures(getSession(), trans);
			uri = pwbProcedures.getURIforINSCAN(trans, idCode, batchID, bulkScan, scanProcedures.getShowFlagsPerDialog(19), shouldTriggerUnknownIDException);
			if (AppServer.getInstance().hasModule("IMAGEVIEWER")) uri.setNoOfImages(pdUniqueResidItemImage.getNumberOfImages(trans, uri.getId()));
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return uri;
	}

	
	
	/**
	 * Sort-device outscan lookup. It uses the dialog 20 flag settings, as getURIforOUTSCAN and
	 * processURIForOUTSCAN do, plus the sort session id.
	 */
	public URIScanInfo getURIforOUTSCANSORTDEVICE(String idCode, long batchID, boolean bulkScan, boolean late, int presortNumber, long sortSessionID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans=  TransactionManager.getInstance().getTransaction(getSession());
			PWBProcedures pwbProcedures = new PWBProcedures(getSession());
			ScanProcedures scanProcedures = new ScanProcedures(getSession(), trans);
			return pwbProcedures.getURIforOUTSCANSORTDEVICE(trans, idCode, batchID, bulkScan, late, presortNumber, scanProcedures.getShowFlagsPerDialog(20), sortSessionID);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	/**
	 * Writes the weighing data onto an existing delivery note. With weighingCategoryID -1 the
	 * weights are still stored, but the weighing category and the invoice business unit both
	 * become null. With a real category, the invoice business unit is derived from it through
	 * pwbService.
	 */
	public void updateClientDeliveryNote(long cdnID, long weighingCategoryID, double grossWeight, double tareWeight, int weightDecimals, String weightSequenceNr, Timestamp weightTimestamp) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans=  TransactionManager.getInstance().getTransaction(getSession());
			
			ClientDeliveryNote cdn = new ClientDeliveryNote (cdnID);
			// The note is read and then locked with its update info fetched, so the store below
			// writes over a row this transaction holds.
			pdClientDeliveryNote.loadInfo(trans, cdn);
			pdClientDeliveryNote.lockAndGetUpdateInfo(trans, cdn);
			// -1 marks "no weighing category". A WeighingCategory is only built for a real id.
			cdn.setWeighingCategory (weighingCategoryID==-1 ? null : new WeighingCategory (weighingCategoryID));
			cdn.setGrossWeight(grossWeight);
			cdn.setTareWeight(tareWeight);
			cdn.setWeightDecimals(weightDecimals);
			cdn.setWeightSequenceNumber(weightSequenceNr);
			cdn.setWeighingTimestamp(weightTimestamp);
			if (weighingCategoryID!=-1) { 
				// The category is loaded first, so getInvoiceBusinessUnit receives its stored data
				// rather than an object holding only the id.
				pdWeighingCategory.loadInfo(trans, cdn.getWeighingCategory());
				cdn.setInvoiceBU (pwbService.getInvoiceBusinessUnit(trans, cdn.getWeighingCategory()));
			}
			else {
				cdn.setInvoiceBU (null);
			}
			// One store writes category, weights, sequence number, timestamp and invoice business
			// unit together. The commit follows with nothing between.
			pdClientDeliveryNote.store(trans, cdn);
			
			

			trans.commit();
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}		


	}
	
	
	/**
	 * Selects a client into a batch. The method locks the batch, loads the client and its customer
	 * context, and then reuses delivery note cdNoteID or creates a new note with the given name,
	 * address, remark, weights and route stop. On the first selection in an untouched batch it
	 * also moves the batch to status 1 and may fix its customer and route.
	 */
	public ClientDeliveryNote processSelectClient(long batchID, long customerID, long clientID, String name, Address address, String remark, long weighingCategoryID, double grossWeight, double tareWeight, int weightDecimals, String weightSequenceNr, Timestamp weightTimestamp, long routeStopID, long cdNoteID, int originCDN) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans=  TransactionManager.getInstance().getTransaction(getSession());
			
			Batch batch = new Batch (batchID);
			// The batch is loaded and locked before any change, so the status and route update
			// further down writes over a row this transaction holds.
			pdBatch.load(trans, batch);
			pdBatch.lockAndGetUpdateInfo(trans, batch);
			
			Client client = pdClient.getClientByID(trans, clientID);
	 		// Loads the client's invoicing data, and the customer with its delivery days (argument
	 		// 5 as passed) and residential settings. createClientDeliveryNote and the presort and
	 		// outscan-bulk checks below read these objects, and customer is the same object
	 		// client.getCustomer() returns.
	 		pdClient.loadClientExtraInfoForInvoicing(trans, client);
			Customer customer = client.getCustomer();
			pdCustomer.loadInfo(trans, customer);
			customer.setPwbDeliveryDays(pdCustomer.getAllDeliveryDays(trans, customer.getID(), 5));
			customer.setCustomerResidentialSettings(new CustomerResidentialSettings(customer.getID()));
			pdCustomerResidentialSettings.loadInfo(trans, customer.getCustomerResidentialSettings());
			
			// -1 means no weighing category and no route stop. The objects are then null and are
			// passed as null to createClientDeliveryNote.
			WeighingCategory wc = weighingCategoryID==-1 ? null : new WeighingCategory (weighingCategoryID);
			if (wc!=null) pdWeighingCategory.loadInfo(trans, wc);
	
			RouteStop rs =  routeStopID==-1 ? null : new RouteStop (routeStopID);
			if (rs!=null) pdRouteStop.loadInfo(trans, rs);
			
			PWBProcedures pwbProcedures = new PWBProcedures(getSession());
			
			ClientDeliveryNote cdn = null;
			// A caller that already has a note passes its id and only loads it. With -1 the note
			// is created here with the last three flags false.
			if (cdNoteID!=-1) {
				cdn = new ClientDeliveryNote (cdNoteID);
				pdClientDeliveryNote.loadInfo(trans, cdn);
			}				
			else				
				cdn = pwbProcedures.createClientDeliveryNote(trans, batch, client, name, address, remark, wc, grossWeight, tareWeight, weightDecimals, weightSequenceNr, weightTimestamp, rs, originCDN, false, false, false);

			// Only a batch still in status 0 is touched. For example, a second client selected
			// into a batch already at status 1 leaves the batch row unchanged.
			if (batch.getStatus()==0) {
				batch.setStatus(1);
				CustomerResidentialSettings crs = client.getCustomer().getCustomerResidentialSettings();
				// The batch is tied to the customer only when a customer id was given and the
				// customer presorts or outscans in bulk.
				if (customerID!=-1 && (crs.isPresortCustomer() || crs.isOutscanBulk()))
					batch.setCustomer(customer);
				// A route stop always supplies the route. Without one, pwbService computes a route
				// only if the batch has none yet and the same customer condition as above holds.
				if (rs!=null){
					batch.setRoute(rs.getRoute());
				}
				else if (batch.getRoute()==null && customerID!=-1 && (crs.isPresortCustomer() || crs.isOutscanBulk())) {
					batch.setRoute(pwbService.getRouteForBatch(trans, batch));
				}
				
	
				// storeInfo runs only inside the status-0 branch. The commit below runs in every
				// case, which also keeps a note that was just created.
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
	 * Called without a transaction. pdClient works from customer_id alone, and getMaxClient below
	 * does the same.
	 */
	public PersistentObject getMinClient(long customer_id) throws ServerArchipelException {
		return pdClient.getMinClient(customer_id);
	}


	public PersistentObject getMaxClient(long customer_id) throws ServerArchipelException {
		return pdClient.getMaxClient(customer_id);
	}
	
	
	/**
	 * Returns the client with its details loaded. The transaction is read-only and is released
	 * uncommitted.
	 */
	public PersistentObject getClient(long id) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			
			Client client = pdClient.getClientByID(trans, id);
			pdClient.loadDetails(trans, client);

			return client;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}		
	}
	
	
	/**
	 * Returns the client exactly as getClientByID loads it, without the extra loadDetails call
	 * that getClient makes.
	 */
	public PersistentObject getClientInfo(long id) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			
			return pdClient.getClientByID(trans, id);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}		
	}
	

	/**
	 * Creates the client with its contact persons and billing info (a private person also with its
	 * new delivery point) in one transaction; returns its key.
	 */
	@Override
	public long addClient(Client obj) throws ServerArchipelException {
		Transaction trans = null;
		try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
			// pdClient.create returns the new key. The commit follows directly, and an exception
			// from create skips it, leaving the finally to release the uncommitted transaction.
			long id = pdClient.create(trans, obj);
			trans.commit();
			return id;
		} finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
	}

	@Override
	public void updateClient(Client obj) throws ServerArchipelException {
		Transaction trans = null;
		try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

			DeliveryPoint dp = null;
			if (obj instanceof ClientPrivatePerson) {
				ClientPrivatePerson cpp = (ClientPrivatePerson) obj;
				if (cpp.getDeliveryPoint() == null) { // delivery point removed: remember the stored one so it can be deleted
					// The read must happen before the store, because the store writes obj without
					// a delivery point and the old link could no longer be found afterwards.
					ClientPrivatePerson oldCpp = (ClientPrivatePerson) pdClient.getClientByID(trans, obj.getID());
					dp = oldCpp.getDeliveryPoint();
				}
			}
			
			// Store first. The old point and address are removed only after the client row no
			// longer needs them.
			pdClient.store(trans, obj);

			if (dp != null) { // znaci ima delivery point stara adresa a ni je null
				// The point is loaded so its delivery address id is available for the address
				// removal two lines down.
				pdDeliveryPoint.loadInfo(trans, dp);
				pdDeliveryPoint.remove(trans, dp.getID());
				pdAddress.remove(trans, dp.getDeliveryAddress().getID());
			}

			trans.commit();

		} finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
	}

	
	@Override
	public void deleteClient(long id) throws ServerArchipelException {
		Transaction trans = null;
		try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            // The client is read before the remove, so a private person's delivery point is still
            // reachable once the client row is gone.
            Client client = pdClient.getClientByID(trans, id);

			// delete deliveryPoint
			pdClient.remove(trans, id);
			// Only private persons carry a delivery point here. Residents and persons without a
			// point skip straight to the commit.
			if (client instanceof ClientPrivatePerson && ((ClientPrivatePerson) client).getDeliveryPoint() != null) {
				pdDeliveryPoint.loadInfo(trans, ((ClientPrivatePerson) client).getDeliveryPoint());
				pdDeliveryPoint.remove(trans, ((ClientPrivatePerson) client).getDeliveryPoint().getID());
				pdAddress.remove(trans, ((ClientPrivatePerson) client).getDeliveryPoint().getDeliveryAddress().getID());
			}

			trans.commit();
		} finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
	}

	@Override
	public ArrayList getAllClientResidents(SelectionCriteria sc, boolean onlyActive) throws ServerArchipelException {
		Transaction trans = null;
		try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdClient.getCollectionResidents(trans, sc, onlyActive );
		} finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
	}

	@Override
	public ArrayList getAllResidentsForWeb(SelectionCriteria sc, ArrayList filters, boolean countOnly) throws ServerArchipelException {
		Transaction trans = null;
		try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdClient.getAllResidentsForWeb(trans, sc, filters, countOnly);
		} finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
	}

	@Override
	public void moveUniqueResidentialItemFromWeb(long clientID, long uniqueResidentialItemID, long flagID, ArrayList flags, String webUserName) throws ServerArchipelException {
		Transaction trans = null;
		try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
			Client clientResident = new Client(clientID);
			// The loaded client replaces the placeholder on the line above and is used later only
			// to take the department room when it is a resident.
			clientResident = pdClient.getClientByID(trans, clientID);
			UniqueResidentialItem uniqueResidentialItem = new UniqueResidentialItem(uniqueResidentialItemID);

			// 1. move
			pdUniqueResidentialItem.moveToClient(trans, clientID, -1L, uniqueResidentialItem, true);
			pdUniqueResidentialItem.load(uniqueResidentialItem);

			// 2. put flag
			UniqueResidentialItemProduct urip = new UniqueResidentialItemProduct(uniqueResidentialItemID);
			// Loads product, size and finishing method of the item, which the scan below copies.
			pdUniqueResidentialItemProduct.load(urip);

			Date today = new Date(System.currentTimeMillis());

			// Fetches any existing flag with flagID on this item. The decision below depends on
			// whether it exists.
			UniqueResidentialItemFlag urif = pdUniqueResidentialItemFlag.getUniqueItemFlag(trans, uniqueResidentialItemID, flagID);
			// Flags are touched only when a flag id or a flag list is given. An existing flag
			// starting in the future, for example tomorrow, is restarted today. An existing flag
			// already started is left alone, and with no existing flag the passed list is stored
			// as is.
			if (flagID != 0 || flags.size() > 0) {
				if (urif != null) {
					if (ABSUtil.compareSQLDates(urif.getStartDate(), today) > 0) {
						// switch dates
						urif.setUniqueResidentialItemID(uniqueResidentialItemID);
						urif.setStartDate(today);
						urif.setDbFlag('U');

						ArrayList<UniqueResidentialItemFlag> flagsToStore = new ArrayList<>();
						flagsToStore.add(urif);

						pdUniqueResidentialItemFlag.storeAll(trans, uniqueResidentialItemID, flagsToStore);
					}
				} else {
					pdUniqueResidentialItemFlag.storeAll(trans, uniqueResidentialItemID, flags);
				}
			}

			// sredi go skenot
			ResidentialItemScan ris = new ResidentialItemScan();
			// The scan record copies the item's business unit, primary id, customer, client,
			// status, stay and product data after the move. Scan and record timestamps both use
			// the current time.
			ris.setScanTimestamp(new Timestamp(System.currentTimeMillis()));
			ris.setTimestamp(new Timestamp(System.currentTimeMillis()));
			ris.setUniqueResidentialItem(uniqueResidentialItem);
			ris.setBusinessUnit(uniqueResidentialItem.getBusinessunit());
			ris.setPrimaryID(uniqueResidentialItem.getPrimaryid());
			ris.setCustomer(uniqueResidentialItem.getClient().getCustomer());
			ris.setClient(uniqueResidentialItem.getClient());
			// Only a ClientResident has a department room. For other client types the scan keeps
			// no room.
			if (clientResident instanceof ClientResident) {
				ris.setDepartmentRoom(((ClientResident) clientResident).getDepartmentRoom());
			}
			ris.setStatus(uniqueResidentialItem.getStatus());
			ris.setStay(uniqueResidentialItem.getStay());
			ris.setProduct(urip.getProduct());
			ris.setSizeDefinition(urip.getSizeDefinition());
			ris.setFinishingMethod(urip.getFinishingMethod());
			// Web user names longer than 10 characters are cut. For example, a 15-character name
			// is stored as its first 11 characters.
			ris.setScanStation(webUserName.length() > 10 ? webUserName.substring(0, 11) : webUserName);
			ris.setRoute(null);
			// Year, week and ABS day number are derived from today through ABSUtil, so the scan is
			// filed under the calendar week of the move.
			ris.setYear(ABSUtil.getYearNumber(today));
			ris.setWeek(ABSUtil.getWeekNumber(today));
			ris.setDayNo(ABSUtil.getABSDayOfWeek(today));
			// A web move has no employee and no route, so employee number 0 and a null route are
			// written.
			ris.setEmployeeNumber(0L);
			ris.setTransactionType(new TransactionType(Long.parseLong("83")));
			pdResidentialItemScan.create(ris);

			trans.commit();
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Error at move Unique Residential Item from web!");
		} finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
	}

	
	@Override
	public long getActiveClientNumberIfOnlyOne(long customerID, long delDateL) throws ServerArchipelException {
		// Overload that counts all active clients, passing false for onlyResidentsWithNoStops.
		return getActiveClientNumberIfOnlyOne(customerID, delDateL, false);
	}

	@Override
	public long getActiveClientNumberIfOnlyOne(long customerID, long delDateL, boolean onlyResidentsWithNoStops) throws ServerArchipelException {
		Transaction trans = null;
		// The long date is converted before the transaction is taken. A bad value therefore fails
		// before any connection is used.
		Date delDate = ABSUtil.fromLongToDate(delDateL);
		try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdClient.getActiveClientNumberIfOnlyOne(trans, customerID, delDate, onlyResidentsWithNoStops);
		} finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
	}

	
	@Override
	public ArrayList getAllClientPrivatePersons(SelectionCriteria sc, boolean onlyActive) throws ServerArchipelException {
		Transaction trans = null;
		try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdClient.getCollectionPrivatePersons(trans, sc, onlyActive);
		} finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
	}

	@Override
	public ArrayList getAllClientsForSearchField(CallbackObject pl, SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans = null;
		try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdClient.getCollectionForSearchField(pl, trans, sc);
		} finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
	}

	@Override
	public ArrayList getClientCollectionForCombo(SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans = null;
		try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdClient.getCollectionForCombo(trans, sc);
		} finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
	}

	@Override
	public DTORemoteDataContainerInfo getClientSRCDataContainer(CallbackObject pl, SelectionCriteria sc) throws ServerArchipelException {
		// Wraps the search result in a RemoteDataContainer and registers it with AppServer under
		// the fixed name "clientSearchDataContainer". The returned DTO describes that container to
		// the caller.
		ITableRowHelper tableRowHelper = new ClientSRCTableRowHelper();
		RemoteDataContainer clientSearchDataContainer = new RemoteDataContainer(getAllClientsForSearchField(pl, sc), tableRowHelper, false);
		// Registration is by name. destroyClientSRCDataContainer removes the container under the
		// same name when the caller is done with it.
		AppServer.registerRemoteDataContainer("clientSearchDataContainer", clientSearchDataContainer);
		return clientSearchDataContainer.getDTORemoteDataContainerInfo("clientSearchDataContainer");
	}

	public void destroyClientSRCDataContainer() {
		// Counterpart of getClientSRCDataContainer. It drops the container registered under
		// "clientSearchDataContainer".
		AppServer.destroyRemoteDataContainer("clientSearchDataContainer");
	}

	@Override
	public void moveClient(long fromClientID, long toCustomerID, long toDepartmentRoomID, long toClientInvoiceCategoryID, long toClientNumber, long toFlagID, boolean bMoveContactPersons, long reasonCodeForRent, int presortNumber) throws ServerArchipelException {
		Transaction trans = null;
		// Taken once, so the closing date of the old record and the start date of the new one use
		// the same day.
		Date today = new Date(System.currentTimeMillis());
		try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

			// The cast assumes fromClientID names a ClientResident. Any other client type fails
			// here before anything is written.
			ClientResident cr = (ClientResident) pdClient.getClientByID(trans, fromClientID);
			Customer fromCustomer = cr.getCustomer();
			pdCustomer.loadInfo(trans, fromCustomer);
			pdCustomer.loadCustomerResidentialSettings(trans, fromCustomer);

			Customer toCustomer = new Customer(toCustomerID);
			pdCustomer.loadInfo(trans, toCustomer);
			pdCustomer.loadCustomerResidentialSettings(trans, toCustomer);
			pdBusinessUnit.loadInfo(trans, toCustomer.getDefaultBU());

			// The old record ends today if it is already active. If it only starts later, for
			// example active from next Monday, it ends on that same start date, so it never covers
			// a day.
			if (ABSUtil.compareSQLDates(cr.getDateActive(), today) <= 0) {
				cr.setDateInactive(today);
			} else {
				cr.setDateInactive(cr.getDateActive());
			}
			// The presort number is cleared on the old record only when the old customer presorts.
			if (fromCustomer.getCustomerResidentialSettings() != null && fromCustomer.getCustomerResidentialSettings().isPresortCustomer()) {
				cr.setPresortNumber(0);
			}
			// The old billing info is loaded and attached before the store. It stays on the old
			// record and supplies the values copied into the new billing info further down.
			ClientBillingInfo fromcbi = new ClientBillingInfo(fromClientID);
			cr.setBillingInfo(fromcbi);

			pdClientBillingInfo.loadInfo(trans, fromcbi);

			// The old record is stored with its closing date before cr is reused in memory for the
			// new record.
			pdClient.store(trans, cr);

			// A target number of -1 keeps the current client number. The uniqueness check below
			// then runs against that number.
			if (toClientNumber != -1) {
				cr.setClientNumber(toClientNumber);
			}

			// Check if a client number, already exists for the selected customer - IN case a client number is selected
			SelectionCriteria sc = new SelectionCriteria();
			sc.addEqualCondition("customer", toCustomerID);
			sc.addEqualCondition("clientNumber", cr.getClientNumber());
			ArrayList result = pdClient.getCollection(trans, sc);
			if (result != null && result.size() > 0) {
				throw new ServerArchipelException(getResourceBundle("PWB_Res").getString("msgMove_client") + " " + cr.getClientNumber() + " " + getResourceBundle("PWB_Res").getString("msgMove_already") + " " + toCustomer.getNumber());
			}

			// From here cr describes the new record: target customer and room, no client category,
			// and open-ended through the ABS max date.
			cr.setCustomer(toCustomer);
			cr.setDepartmentRoom(new DepartmentRoom(toDepartmentRoomID));
			cr.setClientCategory(null);
			// A record that is already active restarts today. A future start date is kept.
			if (ABSUtil.compareSQLDates(cr.getDateActive(), today) <= 0) {
				cr.setDateActive(today);
			}
			cr.setDateInactive(ABSUtil.getABSMaxDate());
			// A presort number of 0 or more is taken. Then, if the target customer does not
			// presort, the number is forced back to 0 whatever was passed.
			if (presortNumber >= 0) {
				cr.setPresortNumber(presortNumber);
			}
			if (toCustomer.getCustomerResidentialSettings() != null && !toCustomer.getCustomerResidentialSettings().isPresortCustomer()) {
				cr.setPresortNumber(0);
			}
			// create returns the id of the new client row. cr takes it, so the billing, contact
			// and item steps below refer to the new record.
			cr.setID(pdClient.create(trans, cr)); // pri postavuvanje pod drug customer ke dobie nov ID

			// dali ke se pravat i ostalite promeni...
			if (AppServer.getInstance().hasModule("FAKT")) {
				ClientBillingInfo cbi = new ClientBillingInfo(cr.getID());
				pdClientBillingInfo.loadInfo(trans, cbi);
				ClientInvoiceCategory cic = null;

				// An invoice category is set only for an id above -1. Otherwise cic stays null and
				// the checks below that need it fail.
				if (toClientInvoiceCategoryID > -1) {
					cic = new ClientInvoiceCategory(toClientInvoiceCategoryID);
					pdClientInvoiceCategory.loadInfo(trans, cic);
					cbi.setInvoiceCategory(cic);
				}

				CustomerResidentialSettings crs = new CustomerResidentialSettings(cr.getCustomer().getID());
				pdCustomerResidentialSettings.loadInfo(trans, crs);

				// 1. sendInvoiceTo
				if (crs != null && crs.getCustomerClients() == 1) { // if customerClients
					cbi.setSendInvoiceTo((byte) 2);
				} else if (cic != null && cic.getInvoiceTo() == 0) {
					cbi.setSendInvoiceTo((byte) 0);
				} else if (cic != null && cic.getInvoiceTo() == 1) {
					cbi.setSendInvoiceTo((byte) 2);
				} else if (bMoveContactPersons) {
					cbi.setSendInvoiceTo(fromcbi.getSendInvoiceTo());
				} else {
					cbi.setSendInvoiceTo((byte) 0);
				}

				// 2. free of charge labels
				cbi.setLabelsFreeOfCharge(crs.getFirstTimeFreeOfChargeLabels());
				// 3. payment type
				if (cic != null && cic.getInvoiceTo() == 0) {
					cbi.setPaymentType(0);
				} else {
					cbi.setPaymentType(fromcbi.getPaymentType());
				}
				// Bank details are always copied from the old billing info.
				cbi.setBankInstitution(fromcbi.getBankInstitution());
				cbi.setIbanNumber(fromcbi.getIbanNumber());
				cbi.setLaundryBankInstitution(fromcbi.getLaundryBankInstitution());
				// 4. burzi polici
				if (crs.getCappedClientInvoice() == 0) {
					cbi.setInsurancePolicyNumber(null);
					cbi.setInvoiceAppendExcessAmounts((byte) 0);
					cbi.setInsuranceCompany(null);
				} else {
					cbi.setInsurancePolicyNumber(fromcbi.getInsurancePolicyNumber());
					cbi.setInvoiceAppendExcessAmounts(fromcbi.getInvoiceAppendExcessAmounts());
					cbi.setInsuranceCompany(fromcbi.getInsuranceCompany());
				}
				pdClientBillingInfo.store(trans, cbi);
			}

			// If is selected the option move contact persons, after moving the client they will be moved as well.
			if (bMoveContactPersons) {
				// getAllClientContactPersons reads through pdClientContactPerson without this
				// transaction, before each person is loaded again in trans.
				ArrayList contactPersons = getAllClientContactPersons(fromClientID);
				if (contactPersons != null && contactPersons.size() > 0) {
					Iterator it = contactPersons.iterator();
					while (it.hasNext()) {
						ClientContactPerson ccp = (ClientContactPerson) it.next();
						pdClientContactPerson.loadInfo(trans, ccp);
						ccp.setClientID(cr.getID());
						pdClientContactPerson.store(trans, ccp);
					}
				}
			}

			// moves all unique residential items for moved client into to customer's business units
			ArrayList items = pdUniqueResidentialItem.getAllForClient(trans, fromClientID);
			if (items != null && items.size() > 0) {
				long destBuId = toCustomer.getDefaultBU().getID();
				long plpcProcesBuID = pdCustomerActivities.getProcessBUForPWBProduct(trans, toCustomer.getID());
				BusinessUnit plpcBu = toCustomer.getDefaultBU();
				// A positive process business unit for the target customer is loaded and used for
				// every item. Otherwise the web label printer's plant decides through
				// getProcessingBUFOrWebLabelPrinter, or failing that the customer's default
				// business unit id.
				if (plpcProcesBuID <= 0) { // procesBuID to not exist in order to search for one for web
					if (toCustomer.getCustomerResidentialSettings().getLabelPrinter() != null) {
						plpcProcesBuID = pdCustomerActivities.getProcessingBUFOrWebLabelPrinter(trans, toCustomer.getCustomerResidentialSettings().getLabelPrinter().getPlant().getID(), toCustomer.getID()).getID();
					} else {
						plpcProcesBuID = destBuId;
					}
				} else { // execlusively for case when all items will go into plpcBu
					plpcBu = new BusinessUnit(plpcProcesBuID);
					pdBusinessUnit.loadInfo(trans, plpcBu);
				}

				// These two maps are passed to every moveUniqueResidentialItem call, so answers
				// per product and per business unit can be shared across the loop instead of being
				// looked up again for each item.
				HashMap<Long, BusinessUnit> buPerProduct = new HashMap<Long, BusinessUnit>();
				HashMap<Long, ArrayList<UniqueIdConfiguration>> uiConfsPerBu = new HashMap<Long, ArrayList<UniqueIdConfiguration>>();

				Iterator it = items.iterator();
				while (it.hasNext()) {
					UniqueResidentialItem uri = (UniqueResidentialItem) it.next();
					// Moves one item to the target customer and client, starting from the chosen
					// process business unit.
					pwbService.moveUniqueResidentialItem(trans, plpcBu, toCustomer, cr, uri, buPerProduct, uiConfsPerBu);

					// With a flag id, each moved item gets a new flag starting today with no free
					// text, inserted with db flag 'I'.
					if (toFlagID != -1) {
						UniqueResidentialItemFlag urif = new UniqueResidentialItemFlag(toFlagID);
						urif.setStartDate(today);
						urif.setFreeText(null);
						urif.setDbFlag('I');

						ArrayList list = new ArrayList();
						list.add(urif);

						// A failing flag is only logged, so one item's flag problem does not stop
						// the move of the others.
						try {
							pdUniqueResidentialItemFlag.storeAll(trans, uri.getID(), list);
						} catch (Exception ex) {
							ExceptionHandlerServer.handleWithLogOnly(ex, "Cannot put flag on moved residential item !");
						}

					}
				}
				if (buPerProduct != null) {
					buPerProduct.clear();
				}
				buPerProduct = null;
				if (uiConfsPerBu != null) {
					uiConfsPerBu.clear();
				}
				uiConfsPerBu = null;
			}
			// Rent moves only with the PWBRENT module, chosen by the two customers' rent settings.
			// 0 to 1 uses mode 1, 1 to 0 uses mode 2, and 1 to 1 uses mode 3. With 0 to 0 nothing
			// is moved.
			if (AppServer.getInstance().hasModule("PWBRENT")) {
				try {
					if ((fromCustomer.getCustomerResidentialSettings().getRentForClients() == 0) && (toCustomer.getCustomerResidentialSettings().getRentForClients() == 1)) {
						pdResidentialRent.moveRentForCustomer(trans, toCustomer.getID(), fromClientID, cr.getID(), reasonCodeForRent, 1);
					} else if ((fromCustomer.getCustomerResidentialSettings().getRentForClients() == 1) && (toCustomer.getCustomerResidentialSettings().getRentForClients() == 0)) {
						pdResidentialRent.moveRentForCustomer(trans, toCustomer.getID(), fromClientID, cr.getID(), reasonCodeForRent, 2);
					} else if ((fromCustomer.getCustomerResidentialSettings().getRentForClients() == 1) && (toCustomer.getCustomerResidentialSettings().getRentForClients() == 1)) {
						pdResidentialRent.moveRentForCustomer(trans, toCustomer.getID(), fromClientID, cr.getID(), reasonCodeForRent, 3);
					}
				} catch (UniqueConstrainedException e) {
					throw new ServerArchipelException(getResourceBundle("PWB_Res").getString("msgChooseReasonCode"));
				}

			}

			// Client records, billing, contacts, items, flags and rent are committed together.
			trans.commit();
		} finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
	}

	
	/**
	 * Moves selected items of one client to another and optionally reprints their labels. The
	 * products list may mix CustomerProdSizeFM entries, which expand to items, with single
	 * UniqueResidentialItemProduct entries. It returns the reprint result, or null when nothing
	 * was selected or no reprint was asked for.
	 */
	public ArrayList moveClientItemsAndReprintLabels(long fromClientID, long toClientID, long fromBU, long toBU, long toFlagID, String remark, ArrayList products, boolean reprintLabels) throws ServerArchipelException {
		ArrayList uniqueItems = new ArrayList();
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Expands the selection into concrete items. Entries of any other type are ignored.
			for(int i = 0; i < products.size(); i++){
				Object prodObj = products.get(i);
				if(prodObj instanceof CustomerProdSizeFM){
					CustomerProdSizeFM prod = (CustomerProdSizeFM) prodObj;
					ArrayList uriProd = null;
					// With a product, all of the client's items of that product are taken. Without
					// one, the client's items in status "UR"/"20" are taken, read through
					// SelectionCriteria.
					if(prod.getProduct() != null) {
						uriProd = pdUniqueResidentialItemProduct.getAllUniqueResidentialItemProducts(trans, fromClientID, prod.getProduct().getID());					
					} else {					
						long unassignedStatusID = AppServer.getInstance().getStatusID("UR", "20", this.getSession().getLocale());
						SelectionCriteria sc = new SelectionCriteria();
						sc.addCondition("client", 1, fromClientID, 9);
						sc.addCondition("status", 1, unassignedStatusID, 9);
						uriProd = pdUniqueResidentialItem.getCollection(trans, sc);
					}
					uniqueItems.addAll(uriProd);
				} else if(prodObj instanceof UniqueResidentialItemProduct){
					UniqueResidentialItemProduct prod = (UniqueResidentialItemProduct) prodObj;
					uniqueItems.add(prod);
				}
			}
			
			// Nothing selected: returns null without writing, and the transaction is released
			// uncommitted.
			if(uniqueItems.size() == 0) {
				return null;
			}

			// A positive process business unit of the target customer is loaded and used for every
			// item. Otherwise the given destination business unit toBU is used.
			Date today = new Date(System.currentTimeMillis());
			Client toClient = pdClient.getClientByID(trans, toClientID);
			BusinessUnit custDestBu = new BusinessUnit(toBU);
			pdBusinessUnit.loadInfo(trans, custDestBu);
			
			long plpcProcesBuID = pdCustomerActivities.getProcessBUForPWBProduct(trans, toClient.getCustomer().getID());
			BusinessUnit plpcBu = custDestBu;
			if(plpcProcesBuID <= 0) {
				plpcProcesBuID = custDestBu.getID();
			} else {
				plpcBu = new BusinessUnit(plpcProcesBuID);
				pdBusinessUnit.loadInfo(trans, plpcBu);
			}
			// These maps are shared by every moveUniqueResidentialItem call below, as in
			// moveClient.
			HashMap<Long, BusinessUnit> buPerProduct = new HashMap<Long, BusinessUnit>();
			HashMap<Long, ArrayList<UniqueIdConfiguration>> uiConfsPerBu = new HashMap<Long, ArrayList<UniqueIdConfiguration>>(); 
			
			for(Iterator it = uniqueItems.iterator(); it.hasNext();){
				UniqueResidentialItem uri = (UniqueResidentialItem) it.next();	
				BusinessUnit destinationBusinessUnit = pwbService.moveUniqueResidentialItem(trans, plpcBu, 
						toClient.getCustomer(), toClient, uri, buPerProduct, uiConfsPerBu);
				// The returned business unit and the target client are set on the in-memory item,
				// so the label reprint at the end prints the new owner data.
				uri.setClient(toClient);
				uri.setBusinessunit(destinationBusinessUnit);
				// With a flag id, a missing flag is inserted starting today with the remark. An
				// existing flag is updated only if its start lies after today (it is pulled back
				// to today) or a non-blank remark is given.
				if(toFlagID != -1){
					boolean update = false;
					UniqueResidentialItemFlag urif = pdUniqueResidentialItemFlag.getUniqueItemFlag(trans, uri.getID(), toFlagID);
					if(urif == null){
						urif = new UniqueResidentialItemFlag(toFlagID);
						urif.setDbFlag('I');
						urif.setStartDate(today);
						urif.setFreeText(remark);
						ArrayList list = new ArrayList();
						list.add(urif);
						pdUniqueResidentialItemFlag.storeAll(trans, uri.getID(), list);
					}else{
						urif.setDbFlag('U');
						// compareSQLDates below zero means today is earlier than the flag's start.
						// For example, a flag starting the day after tomorrow is restarted today.
						if(ABSUtil.compareSQLDates(today, urif.getStartDate()) < 0){
							urif.setStartDate(today);
							update = true;
						}
						if(remark != null && remark.trim().length() > 0){
							urif.setFreeText(remark);
							update = true;
						}
						if(update){
							ArrayList list = new ArrayList();
							list.add(urif);
							pdUniqueResidentialItemFlag.storeAll(trans, uri.getID(), list);
						}
					}
				}
			}

			if(buPerProduct != null){
				buPerProduct.clear();
			}
			buPerProduct = null;
			if(uiConfsPerBu != null){
				uiConfsPerBu.clear();
			}
			uiConfsPerBu = null;
			
			ArrayList labels = null;
			// Labels are reprinted within this transaction at the current session's workstation,
			// so the print-queue rows commit together with the move.
			if(reprintLabels){
				labels = pwbService.reprintLabels(trans, uniqueItems, this.getSession().getWorkstation().getID(), -1, -1);
			}
			
			trans.commit();
			
			return labels;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	/**
	 * Adds one to the highest client number of the customer. For example, a maximum of 41 gives
	 * 42.
	 */
	public long getNextClientNumber(long customerID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
				
			return pdClient.getMaxClientNumber(trans, customerID) + 1;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	/**
	 * Returns the next free number when clientNumber is already taken under the customer, and -1
	 * when it is free. The lookup runs without a transaction, while getNextClientNumber opens its
	 * own.
	 */
	public long getClientNumberToMove(long customerID, long clientNumber) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addEqualCondition("customer", customerID);
		sc.addEqualCondition("clientNumber", clientNumber);
		ArrayList result = pdClient.getCollection(sc);
		if(result != null && result.size() > 0){
			return getNextClientNumber(customerID);
		}
		return -1;
	}

	/**
	 * A language id of 0 or less falls back to the session's current language.
	 */
	public ArrayList<CustomerProdSizeFM> getProductsInfoPerClient(long clientID, long languageID) throws ServerArchipelException {
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdUniqueResidentialItemProduct.getProductsInfoPerClient(trans, clientID, languageID <= 0 ? this.getSession().getCurrentLanguage().getID() : languageID) ;
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Delivery notes of the client from fromDate on, optionally limited to notes not yet invoiced.
	 */
	public ArrayList getWashHistoryPerClient(long clientID, long fromDate, boolean onlyNotInvoiced) throws ServerArchipelException {
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdClientDeliveryNote.getCollectionForClient(trans, clientID, ABSUtil.fromLongToDate(fromDate), onlyNotInvoiced) ;
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Combines delayed unique items with delayed delivery note lines, unique items first.
	 * onlyOutstanding applies only to the note lines.
	 */
	public ArrayList getDelayedProductsPerClient(long clientID, boolean onlyOutstanding) throws ServerArchipelException {
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ArrayList result = pdUniqueResidentialItemProduct.getDelayedProducts(trans, clientID);
			ArrayList nui = pdClientDeliveryNoteLine.getDelayedProducts(trans, clientID, onlyOutstanding);
			// A null first list is replaced by the second. A null second list leaves the first as
			// it is, so the result is null only when both are null.
			if(result == null){
				result = nui;
			}else if(nui != null){
				result.addAll(nui);	
			}
			return result;
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Counts the clients in a presort number of the customer, leaving out excludeClientID.
	 */
	public int getPresortSize(int presortNumber, long customerID, long excludeClientID) throws ServerArchipelException {
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			return pdClient.getPresortSize(trans, presortNumber, customerID, excludeClientID);
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Asks pdClient for a default presort number for the customer, bounded by limit.
	 */
	public int getDefaultPresortNumber(long customerID, int limit) throws ServerArchipelException {
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			return pdClient.getDefaultPresortNumber(trans, customerID, limit);
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Not supported: every call throws.
	 */
	public ArrayList getAllDepartmentRooms(SelectionCriteria sc) throws ServerArchipelException {
		throw new ServerArchipelException("Method not implemented");
	}

		
	/**
	 * Loads the rooms of the department without a transaction.
	 */
	public ArrayList getAllDepartmentRooms(long departmentID) throws ServerArchipelException {
		return pdDepartmentRoom.loadAll(departmentID);
	}

			
	/**
	 * Filters the rooms in place through the iterator, keeping only those marked active. A null
	 * list is returned unchanged.
	 */
	public ArrayList getAllActiveDepartmentRooms(long departmentID) throws ServerArchipelException {
		ArrayList result = pdDepartmentRoom.loadAll(departmentID);
		if(result == null){
			return result;
		}
		for(Iterator it = result.iterator(); it.hasNext();){
			DepartmentRoom dr = (DepartmentRoom) it.next();
			if(!dr.isActive()){
				it.remove();
			}	
		}
		return result;
	}

	/**
	 * Loads the item by id without a transaction. An unknown id fails inside
	 * pdUniqueResidentialItem.load.
	 */
	public PersistentObject getUniqueResidentialItem(long id) throws ServerArchipelException {
		UniqueResidentialItem uniqueResidentialItem = new UniqueResidentialItem();
		uniqueResidentialItem.setID(id);
		pdUniqueResidentialItem.load(uniqueResidentialItem);
		return uniqueResidentialItem;
	}

	/**
	 * Client categories linked to the inventory category id.
	 */
	public ArrayList getAllClientCategoriesPerInvenotryCategory(long id) throws ServerArchipelException {
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			return pdClientCategoryInventory.getAllClientCategoriesPerInvenotryCategory(trans, id);
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * True when the client category has inventory categories linked to it.
	 */
	public boolean hasInventoriesLinked(long clientCategoryID) throws ServerArchipelException {
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			return pdClientCategoryInventory.hasInventoriesLinked(trans, clientCategoryID);
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Loads the customer's residential settings, passing false to loadInfo. The settings object
	 * carries the customer id.
	 */
	public CustomerResidentialSettings getCustomerResidentialSettings(long id) throws ServerArchipelException {
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			CustomerResidentialSettings crs = new CustomerResidentialSettings(id);
			pdCustomerResidentialSettings.loadInfo(trans, crs, false);
			return crs;
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	/**
	 * Answers through the exception: settings found means true, and NoDataFoundException means
	 * false. Other exceptions propagate to the caller.
	 */
	public boolean isResidentialCustomer(long id) throws ServerArchipelException {
		Transaction trans = null;
		boolean returnValue = true;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			CustomerResidentialSettings crs = new CustomerResidentialSettings(id);
			pdCustomerResidentialSettings.loadInfo(trans, crs, false);
		}catch(NoDataFoundException nfe){
			returnValue = false;
			return returnValue;
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return returnValue;
	}

	/**
	 * On any exception the handler is called and null is returned if it returns.
	 */
	public ArrayList getAllInventoryCategoryProducts(long inventoryCategoryID) throws ServerArchipelException {
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdInventoryCategoryProduct.loadAll(trans, inventoryCategoryID);
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;	
	}

	
	/**
	 * Hands the full product list of the inventory category to storeAll in one call.
	 */
	public void updateInventoryCategoryProduct(long inventoryCategoryID, ArrayList allProductsPerInventoryCategory) throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdInventoryCategoryProduct.storeAll(trans, inventoryCategoryID, allProductsPerInventoryCategory);
		}catch(Exception e){
			if(trans != null) trans.rollback();
			ExceptionHandlerServer.handle(e);
		}finally{
			if(trans != null) trans.commit();
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	/**
	 * Removes one product from the inventory category, committing on success and rolling back on
	 * failure.
	 */
	public void deleteInventoryCategoryProduct(long inventoryCategoryID, long productID) throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdInventoryCategoryProduct.remove(trans, inventoryCategoryID, productID);
			trans.commit();
		}catch(Exception e){
			if(trans != null) trans.rollback();
			ExceptionHandlerServer.handle(e);
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
	}

	/**
	 * Products that can still be added to the inventory category, filtered by customer, tax group
	 * and the useForInvoicing value passed through.
	 */
	public ArrayList getAllAvailableProductsPerInventoryCategory(long customerID, long inventoryCategoryID, long taxGroupID, int useForInvoicing) throws ServerArchipelException {		
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdInventoryCategoryProduct.getAllAvailableProductsPerInventoryCategory(trans, customerID, inventoryCategoryID, taxGroupID, useForInvoicing);
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;
	}

	/**
	 * Not supported: every call throws UnsupportedOperationException.
	 */
	public ArrayList getAllClientContactPersons(SelectionCriteria sc) throws ServerArchipelException {
		throw new UnsupportedOperationException("Method getAllClientContactPersons(SelectionCriteria sc) not implemented");
	}

	
	/**
	 * Loads the client's contact persons without a transaction.
	 */
	public ArrayList getAllClientContactPersons(long clientID) throws ServerArchipelException{
		return pdClientContactPerson.loadAll(clientID);
	}

	/**
	 * Adds one to the client's highest contact person number. For example, 3 gives 4.
	 */
	public long getNextCPNumber(long clientID) throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdClientContactPerson.getMaxCPNumber(trans, clientID) + 1;
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Loads the client's finishing methods without a transaction.
	 */
	public ArrayList getAllClientFinishingMethods(long clientID) throws ServerArchipelException {
		return pdClientFinishingMethod.loadAll(clientID);
	}

	/**
	 * Writes the client's full finishing-method list through storeAll and commits.
	 */
	public void updateAllClientFinishingMethods(long clientID, ArrayList data) throws ServerArchipelException {
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdClientFinishingMethod.storeAll(trans, clientID, data);
			trans.commit();
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Removes one finishing method from the client and commits.
	 */
	public void deleteClientFinishingMethod(long clientID, long finishingMethodID) throws ServerArchipelException {
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdClientFinishingMethod.remove(trans, clientID, finishingMethodID);
			trans.commit();
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	/**
	 * Resolves an ID code to a fully loaded item. It tries a unique item first, with product,
	 * flags, client, production info and optional internal business units and image count, and
	 * falls back to a ragged item. Every exception, including the not-found one, is logged only
	 * and gives null.
	 */
	public PersistentObject getUniqueResidentialItem(String idCodeStr) throws ServerArchipelException {
    	Transaction trans = null;
    	long itemID = -1;
    	// Module and database settings are read once, before the transaction, and serve both the
    	// unique and the ragged branch.
    	boolean hasInternalCalc = AppServer.getInstance().hasModule("INTERNALCALC");
    	boolean isOverAllUniqueGarmentID = AppServer.getInstance().isDatabaseSettingsOverAllUniqueGarmentID();
    	boolean hasImageViewer = AppServer.getInstance().hasModule("IMAGEVIEWER");
    	
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		// -1 means the code is not a unique item, and the ragged branch below is tried.
    		itemID = pdUniqueResidentialItem.getUniqueResidentialItemID(trans, idCodeStr);
    		if(itemID != -1){
        		UniqueResidentialItemProduct uniqueResidentialItem = new UniqueResidentialItemProduct(itemID);
    			// Product data is optional. If loading it fails, a bare
    			// UniqueResidentialItemProduct with only the id is used, and the base item data is
    			// loaded next anyway.
    			try {
            		pdUniqueResidentialItemProduct.loadInfo(trans, uniqueResidentialItem, false);
					pdUniqueResidentialItemProduct.loadDetails(trans, uniqueResidentialItem);
				} catch (Exception e) {
					uniqueResidentialItem = new UniqueResidentialItemProduct(itemID);
				}
    			pdUniqueResidentialItem.load(trans, uniqueResidentialItem);
				// Active and inactive flags are loaded, and each flag's own data is filled in
				// before the list is put on the item.
				ArrayList<UniqueResidentialItemFlag> activeAndNonActiveFlags = pdUniqueResidentialItemFlag.loadAllActiveAndNonActiveForUniqueItemResidentailScan(trans, uniqueResidentialItem.getID());
				if(activeAndNonActiveFlags != null){
					for(UniqueResidentialItemFlag f : activeAndNonActiveFlags)
						pdFlag.loadInfo(trans, f);
				}
				uniqueResidentialItem.setAllUniqueResidentialItemFlags(activeAndNonActiveFlags);
				pdClient.loadClientExtraInfoForMaintainScreen(trans, uniqueResidentialItem.getClient());
				ClientDeliveryNoteLineScan ls = pdUniqueResidentialItem.getProductionInformation(trans, itemID);
				uniqueResidentialItem.setClientDeliveryNoteLineScan(ls);
				// Internal business units are resolved only with the INTERNALCALC module and an
				// overall-unique garment id setting. With a product, the product's internal
				// business unit is used; without one, the customer's residential default is used.
				if(hasInternalCalc && isOverAllUniqueGarmentID){
					uniqueResidentialItem.setBusinessunit(pdBusinessUnit.getBusinessUnitCodeAndDesc(trans, uniqueResidentialItem.getBusinessunit().getID()));
					if(uniqueResidentialItem.getProduct()!=null){
						uniqueResidentialItem.setInternalProcessingBusinessUnit(pdCustomerActivities.getInternalBUForProduct(trans, uniqueResidentialItem.getClient().getCustomer().getID(), uniqueResidentialItem.getProduct().getID()));
					}
					else{
						uniqueResidentialItem.setInternalProcessingBusinessUnit(pdCustomerActivities.getInternalProcessBUForPWBProduct(trans, uniqueResidentialItem.getClient().getCustomer().getID()));
					}
				}
				if(hasImageViewer)
					uniqueResidentialItem.setNumberOfImages(pdUniqueResidItemImage.getNumberOfImages(trans, uniqueResidentialItem.getID()));
				return uniqueResidentialItem;
    		}
    		else{
    			// The ragged lookup gets the same client, production and business unit enrichment
    			// as a unique item, but no product load and no flags.
    			itemID = pdRaggedResidentialItem.getRaggedResidentialItemID(trans, idCodeStr);
        		// An unknown code raises a localized message. The catch below logs it and returns
        		// null rather than passing it on.
        		if(itemID == -1)
        			throw new ServerArchipelException(getResourceBundle("PWB_Res").getString("ID_Code") + " " + idCodeStr + " " + getResourceBundle("PWB_Res").getString("msghas_not_been_found_"), "");
        		RaggedResidentialItem raggedResidentialItem = new RaggedResidentialItem(itemID);
        		pdRaggedResidentialItem.load(trans, raggedResidentialItem);
        		pdClient.loadClientExtraInfoForMaintainScreen(trans, raggedResidentialItem.getClient());
        		ClientDeliveryNoteLineScan ls = pdUniqueResidentialItem.getProductionInformation(trans, itemID);
        		raggedResidentialItem.setClientDeliveryNoteLineScan(ls);
        		if(hasInternalCalc && isOverAllUniqueGarmentID){
        			raggedResidentialItem.setBusinessunit(pdBusinessUnit.getBusinessUnitCodeAndDesc(trans, raggedResidentialItem.getBusinessunit().getID()));
        			if(raggedResidentialItem.getProduct()!=null){
        				raggedResidentialItem.setInternalProcessingBusinessUnit(pdCustomerActivities.getInternalBUForProduct(trans, raggedResidentialItem.getClient().getCustomer().getID(), raggedResidentialItem.getProduct().getID()));
        			}
        			else{
        				raggedResidentialItem.setInternalProcessingBusinessUnit(pdCustomerActivities.getInternalProcessBUForPWBProduct(trans, raggedResidentialItem.getClient().getCustomer().getID()));
        			}
        		}
    			if(hasImageViewer)
    				raggedResidentialItem.setNumberOfImages(pdUniqueResidItemImage.getNumberOfImages(trans, raggedResidentialItem.getID()));
        		return raggedResidentialItem;
    		}
    			
    	} catch (Exception ex) {
		    ExceptionHandlerServer.handleWithLogOnly(ex, ""); 
		    return null;
		} finally {
			if(trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
    }

    
    /**
     * Products used by the customer's residential items. Null is returned on failure if the
     * handler returns.
     */
    public ArrayList getAllProductsPerCustomerForResidentialItems(long customerID) throws ServerArchipelException {
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		return pdUniqueResidentialItem.getAllProductsPerCustomerForResidentialItems(trans, customerID);
    	} catch (Exception e) {
		    ExceptionHandlerServer.handle(e);
		    return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
    }

    /**
     * Products used by the client's residential items. Null is returned on failure if the handler
     * returns.
     */
    public ArrayList getAllProductsPerClientForResidentialItems(long clientID) throws ServerArchipelException {
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		return pdUniqueResidentialItem.getAllProductsPerClientForResidentialItems(trans, clientID);
    	} catch (Exception e) {
		    ExceptionHandlerServer.handle(e);
		    return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
    }

    
    /**
     * Creates times new items as copies of urip, each with a fresh primary id code. For each it
     * queues a label and, when a product is set, records a scan with transaction type "34". With
     * createClientDeliveryNote the items are tied to a label batch and its delivery note. It
     * returns the queue records, or null after a rollback.
     */
    public ArrayList createUniqueResidentialItems(UniqueResidentialItemProduct urip, int times, boolean createClientDeliveryNote, long labelLayoutID, boolean userSaysToInvoice, boolean userSaysToChargePatching) throws ServerArchipelException {
    	Transaction trans = null;
    	try {
    		ArrayList posToPrint = new ArrayList();
    		ArrayList al = new ArrayList();
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		long clientDeliveryNoteID = -1;
            ClientDeliveryNote cdn = null;
    		Batch batch = null;
    		// A missing label batch throws the localized message. The catch below rolls back and
    		// returns null.
    		if (createClientDeliveryNote) {
    			batch = pwbService.getNextBatchForLabels(trans, urip.getBusinessunit().getID());
    			if (batch == null)
    				throw new Exception(getResourceBundle("PWB_Res").getString("cannotGenerateBatch"));
                cdn = pwbService.getClientDeliveryNoteForLabels(trans, batch, urip.getClient(), urip.getBusinessunit(), urip.getProduct());                                
                clientDeliveryNoteID = cdn.getID();	
    		}    		
    		
    		LabelLayout codeLabelLayout= null;  		
    		LabelPrinter codeLabelPrinter= null; 
    		//WHEN A LABEL LAYOUT ID IS SENT
    		//IT IS USED INSTEAD OF THE CUSTOMER SETTINGS ONE
    		if(labelLayoutID>0){
    			codeLabelLayout = new LabelLayout(labelLayoutID);
    			pdLabelLayout.loadInfo(trans, codeLabelLayout);
    			
    			if(getSession().getWorkstation() == null)
        			throw new InvalidWorkstationException();
        		codeLabelPrinter = pdLabelPrinter.getConfiguredLabelPrinter(trans, codeLabelLayout.getID(), getSession().getWorkstation().getID());    		
    		}
    		
    		
    		
    		// The same urip object is reused on each pass. Only its business unit, primary id and
    		// id change, so every created item copies the other fields.
    		for(int i = 0; i < times; i++) {
    			// The business unit is reloaded with code and description each pass, because
    			// generateIdCodeBU below needs its code.
    			urip.setBusinessunit(pdBusinessUnit.getBusinessUnitCodeAndDesc(trans, urip.getBusinessunit().getID()));
    			String primaryID = scanService.generateIdCodeBU(trans, 5, urip.getBusinessunit().getID(), urip.getBusinessunit().getCode());
            	urip.setPrimaryid(primaryID);
            	// The id is reset to -1 before create, so each pass inserts a new row instead of
            	// reusing the previous item's id.
            	urip.setID(-1);
            	urip.setID(pdUniqueResidentialItem.create(trans, urip));
            	// The list always holds exactly the item just created, so the inner loop runs once
            	// per pass.
            	al.clear();
            	al.add(urip);
            	for(int j = 0; j < al.size(); j++) 
            	{
            		UniqueResidentialItem uniqueItem = (UniqueResidentialItem)al.get(j);
            		
            		// Without an override, layout and printer come from the item's customer
            		// settings and the session workstation, looked up again for every item.
            		if(labelLayoutID<=0){
                		codeLabelLayout = pdCustomerResidentialSettings.getCodeLabelLayoutForResidentialItem(trans, uniqueItem.getID(), false);
                		codeLabelPrinter = pdLabelPrinter.getConfiguredLabelPrinter(trans, codeLabelLayout.getID(), getSession().getWorkstation().getID());    		
                	}
            		
	        		// Arguments 1, false and the two user choices are passed as given. The note id
	        		// is -1 when no delivery note was made.
	        		posToPrint.add(applicationAccessService.createResidentialPrinterQueueRecord(trans, uniqueItem, codeLabelPrinter.getID(), codeLabelLayout.getID(), clientDeliveryNoteID, 1, false, userSaysToInvoice, userSaysToChargePatching));
	            	// Items without a product get a label but no scan record. With a note, the
	            	// scan also carries the batch, batch number and note number.
	            	if(urip.getProduct()!=null){
	                	ResidentialItemScan ris = new ResidentialItemScan(getSession().toUserSession(), urip, cdn!=null?cdn.getRoute():null, new TransactionType(AppServer.getInstance().getTransactionTypeID("34", getSession().getLocale())));
	            		if (createClientDeliveryNote) {
	    	                ris.setBatch(batch);
	    	                ris.setBatchNumber(batch.getBatchNumber());
	    	                ris.setClientDeliveryNoteNumber(cdn.getNoteNumber());
	    	            }
	                    pdResidentialItemScan.create(trans, ris);
	            	}
            	} 
            }
            trans.commit();
            return posToPrint;
          
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            if (trans != null)  
                trans.rollback();
            return null;
        } finally {
        	TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    
    /**
     * Web variant of createUniqueResidentialItems. It takes an explicit printer and a station
     * number, and returns the queue records, or null after a rollback.
     */
    public ArrayList createUniqueResidentialItemsForWeb(UniqueResidentialItemProduct urip, int times, boolean createClientDeliveryNote, long labelPrinterID, long labelLayoutID, String stationNumber) throws ServerArchipelException {
    	Transaction trans = null;
        ArrayList posToPrint = null;
    	try {
            // The business unit code is read once from the passed object instead of being reloaded
            // each pass.
            String BUCODE = urip.getBusinessunit().getCode();
    		posToPrint = new ArrayList();
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		long clientDeliveryNoteID = -1;
            ClientDeliveryNote cdn = null;
    		Batch batch = null;
    		if (createClientDeliveryNote) {
    			batch = pwbService.getNextBatchForLabels(trans, urip.getBusinessunit().getID());
    			if (batch == null)
    				throw new Exception(getResourceBundle("PWB_Res").getString("cannotGenerateBatch"));
                cdn = pwbService.getClientDeliveryNoteForLabels(trans, batch, urip.getClient(), urip.getBusinessunit(), urip.getProduct());
                clientDeliveryNoteID = cdn.getID();	
    		}    		
    		
    		LabelLayout codeLabelLayout= null;
    		// The printer is loaded without the transaction, only to obtain its id for the queue
    		// records.
    		LabelPrinter labelPrinter = new LabelPrinter(labelPrinterID);
    		pdLabelPrinter.load(labelPrinter);
    		
    		
    		
    		for(int i = 0; i < times; i++) {
    			String primaryID = scanService.generateIdCodeBU(trans, 5, urip.getBusinessunit().getID(), BUCODE);
    			urip.setPrimaryid(primaryID);
    			urip.setID(-1);
    			urip.setID(pdUniqueResidentialItem.create(trans, urip));            	
        		UniqueResidentialItem uniqueItem = urip;
        		
        		// A layout id of -1 is resolved from the first created item's customer settings.
        		// Because labelLayoutID is then overwritten, all later items in the same call use
        		// that layout.
        		if(labelLayoutID==-1){
            		codeLabelLayout = pdCustomerResidentialSettings.getCodeLabelLayoutForResidentialItem(trans, uniqueItem.getID(), false);
            		labelLayoutID = codeLabelLayout.getID();
            	}
           		
        		// Queue records for the web carry the station number instead of the
        		// workstation-derived options used by createUniqueResidentialItems.
        		posToPrint.add(applicationAccessService.createResidentialPrinterQueueRecordFromWeb(trans, uniqueItem, labelPrinter.getID(), labelLayoutID, clientDeliveryNoteID, 1, stationNumber));
            	if(urip.getProduct()!=null){
                	ResidentialItemScan ris = new ResidentialItemScan(getSession().toUserSession(), urip, cdn!=null?cdn.getRoute():null, new TransactionType(AppServer.getInstance().getTransactionTypeID("34", getSession().getLocale())));
            		if (createClientDeliveryNote) {
    	                ris.setBatch(batch);
    	                ris.setBatchNumber(batch.getBatchNumber());
    	                ris.setClientDeliveryNoteNumber(cdn.getNoteNumber());
    	            }
                    pdResidentialItemScan.create(trans, ris);
            	}
            }
            trans.commit();
          
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            if (trans != null)  
                trans.rollback();
            return null;
        } finally {
        	TransactionManager.getInstance().releaseTransaction(trans);
        }
        return posToPrint;

    }

    
    /**
     * Saves an item's product assignment and state. The method compares the new product and size
     * with the stored ones to decide whether the delivery note line must follow, moves an
     * unassigned item (status code "20") on to code "10", and records a scan of type "81", "82" or
     * "80". Failures are rolled back after the handler runs.
     */
    public void updateResidentialItem(PersistentObject obj) throws ServerArchipelException {
    	Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            Date today = new Date(System.currentTimeMillis());
            UniqueResidentialItemProduct uri = (UniqueResidentialItemProduct)obj;

            // The stored product assignment is read with loadInfo(false). A failure is taken to
            // mean the item had no product yet.
            UniqueResidentialItemProduct oldurip = new UniqueResidentialItemProduct(obj.getID());
            try {
            	pdUniqueResidentialItemProduct.loadInfo(trans, oldurip, false);
            } catch (Exception ex) {
                //if it fails, then product is null!
            	oldurip = null;
            }
            
            // Example: stored product 12 with size 3, new product 12 with size 4 gives
            // productChanged false and sizeChanged true. With nothing stored, any new product or
            // size counts as a change.
            boolean productChanged = false;
            boolean sizeChanged = false;
            
            //from null to something means change
            if (oldurip == null) {
            	if (uri.getProduct() == null) productChanged = false;
            	else productChanged = true;
            	
            	if (uri.getSizeDefinition() == null) sizeChanged = false;
            	else sizeChanged = true;            	 
            } else {
            	if (uri.getProduct() == null) productChanged = true;  // from something to null means change
            	else productChanged = oldurip.getProduct().getID() != uri.getProduct().getID(); //else compare
            	
            	if (uri.getSizeDefinition() == null) sizeChanged = true; // from something to null means change
            	else sizeChanged = oldurip.getSizeDefinition().getID() != uri.getSizeDefinition().getID();
            }
            
            // The line is updated only when product, size and finishing method are all set, and
            // then only if product or size changed, the finishing method differs from the stored
            // one, or nothing usable was stored before.
            boolean updateClientDeliveryNoteLine = false;
            
            //if user not select product, size or finishing method then the delivery note line is not updated
            if (uri.getProduct() == null || uri.getSizeDefinition() == null || uri.getFinishingMethod()==null){
            	updateClientDeliveryNoteLine = false;
            }
            else {
            	if (productChanged || sizeChanged) updateClientDeliveryNoteLine = true; 
            	else{ 
            		if (oldurip != null)
            			//if product and size haven't changed, check by finishing method
            			updateClientDeliveryNoteLine = (oldurip.getFinishingMethod() != null)?uri.getFinishingMethod().getID() != oldurip.getFinishingMethod().getID():true;
            		else //if old unique item was null and new product is set, then update pdn
            			updateClientDeliveryNoteLine = true;
            	}
            }
            
            // The product row is inserted with today's assign date when none was stored, and
            // updated otherwise. Without a product it is not written.
            if (uri.getProduct() != null) {
            	if (oldurip == null) {
            		uri.setAssignDate(today);
            		pdUniqueResidentialItemProduct.create(trans, uri);
            	} else {
            		pdUniqueResidentialItemProduct.store(trans, uri);
            	}
            }
            
            // The last change date is set in every case before the item row is stored.
            uri.setLastChangeDate(today);
            
            // An item in status "20" that now has any of product, size or finishing method moves
            // to status "10". The old status and the change time are recorded.
            if (uri.getStatus().getCode().equals("20") && (uri.getProduct() != null || uri.getSizeDefinition() != null || uri.getFinishingMethod()!=null)) {
            	//if item is assigned lets change status to IN CIRCULATION
            	Status statusInCirc = new Status(AppServer.getInstance().getStatusID("UR", "10", getSession().getLocale()));
            	uri.setLastStatus(uri.getStatus());
            	uri.setStatus(statusInCirc);
            	uri.setStatusChangeDate(new Timestamp(System.currentTimeMillis()));
            }
            
                        
            // The item row is stored after the product row, so its status change is saved even
            // when no scan follows.
            pdUniqueResidentialItem.store(trans, uri);
            
            ClientDeliveryNoteLine cdnl = null;
            // PWBProcedures returns the delivery note line it updated. Its note and batch go onto
            // the scan below.
            if (updateClientDeliveryNoteLine) {
            	PWBProcedures pwbProcedures = new PWBProcedures(getSession());
	            cdnl = pwbProcedures.updateProductionInfoForResidentialItem(trans, uri.getID(), uri.getProduct(), uri.getSizeDefinition(), uri.getFinishingMethod());
            }
            
            // A scan needs both product and size. The type is "81" for a product change, else "82"
            // for a size change, else "80".
            if (uri.getProduct() != null && uri.getSizeDefinition() != null) {
            	long transactionTypeID = -1;
            	if (productChanged) transactionTypeID = AppServer.getInstance().getTransactionTypeID("81", getSession().getLocale());
            	else if (sizeChanged) transactionTypeID = AppServer.getInstance().getTransactionTypeID("82", getSession().getLocale());
            	else transactionTypeID = AppServer.getInstance().getTransactionTypeID("80", getSession().getLocale());
            	
            	ResidentialItemScan scan = uri.makeScan(getSession().toUserSession(), new TransactionType(transactionTypeID));
    			
            	// Without an updated line, the scan is stored with no batch, batch number, note
            	// number or line.
            	if (cdnl != null) {
            		scan.setBatchNumber(cdnl.getClientDeliveryNote().getBatch().getBatchNumber());
            		scan.setClientDeliveryNoteNumber((cdnl.getClientDeliveryNote() != null) ? Long.valueOf(cdnl.getClientDeliveryNote().getNoteNumber()) : null);
            		scan.setBatch(cdnl.getClientDeliveryNote().getBatch());
            		scan.setClientDeliveryNoteLine(cdnl);
            	} else {
            		scan.setBatchNumber(null);
            		scan.setClientDeliveryNoteNumber(null);
            		scan.setBatch(null);
            		scan.setClientDeliveryNoteLine(null);
            	}

            	pdResidentialItemScan.create(trans, scan);
            }

            trans.commit();
        } catch(Exception e) {
        	ExceptionHandlerServer.handle(e);
            if (trans != null)  
                trans.rollback();
        } finally {
        	TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    
    /**
     * Finishing methods possible for the product and size for this client. Null is returned on
     * failure if the handler returns.
     */
    public ArrayList getAllFinishingMethods(long product_ID, long sizeDefinition_ID, long client_ID) throws ServerArchipelException {
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		return pdUniqueResidentialItem.getAllFinishingMethods(trans, product_ID, sizeDefinition_ID, client_ID);
    	} catch (Exception e) {
		    ExceptionHandlerServer.handle(e);
		    return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
    }

    
    /**
     * Flags of the item, restricted to active ones when justActive is set.
     */
    public ArrayList getAllUniqueResidentialItemFlags(long uniqueResidentialItemID, boolean justActive) throws ServerArchipelException{
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    			return pdUniqueResidentialItemFlag.loadAll(trans, uniqueResidentialItemID, justActive);
    		
    	} finally {
			if(trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
    }

    
    /**
     * True when flags usable on the web exist.
     */
    public boolean areFlagsForWebAvailable() throws ServerArchipelException{
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		return pdFlag.areFlagsForWebAvailable(trans);
    		
    	} finally {
			if(trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
    }

    
    /**
     * Writes the item's flag list through storeAll and commits, rolling back on failure.
     */
    public void storeAllUniqueResidentialItemFlags(long uniqueResidentialItemID, ArrayList flags) throws ServerArchipelException{
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		pdUniqueResidentialItemFlag.storeAll(trans, uniqueResidentialItemID, flags);
    		trans.commit();
    	} catch (Exception e) {
    		if (trans != null)  
                trans.rollback();
    		ExceptionHandlerServer.handle(e);
    	} finally {
			if(trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
    }

	/**
	 * Label layout from the customer settings for a unique or ragged item (isRag). Null is
	 * returned when the lookup fails and the handler returns.
	 */
	public LabelLayout getCodeLabelLayoutForResidentialItem(long residentialItemID, boolean isRag)  throws ServerArchipelException	{
		Transaction trans = null;
		LabelLayout ll = null;
		
		try{					
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ll = pdCustomerResidentialSettings.getCodeLabelLayoutForResidentialItem(trans, residentialItemID, isRag);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally{
			if(trans!=null)
				TransactionManager.getInstance().releaseTransaction(trans);	
		}
		return ll;
	}

	
	
	/**
	 * The client's items of one product. Null is returned on failure if the handler returns.
	 */
	public ArrayList getAllUniqueResidentialItemProducts(long client_ID, long product_ID) throws ServerArchipelException
	{
		Transaction trans = null;
		try	{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			
			return pdUniqueResidentialItemProduct.getAllUniqueResidentialItemProducts(trans, client_ID,  product_ID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return null;
	}

	
	/**
	 * All unique items of the client. Null is returned on failure if the handler returns.
	 */
	public ArrayList getAllUniqueResidentialItems(long client_ID) throws ServerArchipelException
	{
		Transaction trans = null;
		try	{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			
			return pdUniqueResidentialItemProduct.getAllUniqueResidentialItems(trans, client_ID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return null;
	}

	
	/**
	 * Returns the item id for an ID code. A code that is not a unique item gives -1, the value
	 * getUniqueResidentialItem(String) tests for.
	 */
	public long getUniqueResidentialItemID(String idCodeStr) throws ServerArchipelException
	{
		Transaction trans = null;
		try	{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdUniqueResidentialItem.getUniqueResidentialItemID(trans, idCodeStr);
		} 
		finally	{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	/**
	 * Same lookup as the one-argument overload, with checkBU passed through to the data layer.
	 */
	public long getUniqueResidentialItemID(String idCodeStr, boolean checkBU) throws ServerArchipelException
	{
		Transaction trans = null;
		try	{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdUniqueResidentialItem.getUniqueResidentialItemID(trans, idCodeStr, checkBU);
		} 
		finally	{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	
	/**
	 * Replaces the primary or secondary ID code of an item, or generates a new one when isGenerate
	 * is set. For an item with product and size, a scan of type "90" is recorded before the change
	 * and one of type "91" after it. The new code is returned, or null after a rollback.
	 */
	public String changeIDCode(UniqueResidentialItem uniqueResidentialItem, String newIDCode, boolean isPrimary, boolean isGenerate) throws ServerArchipelException
	{
		Transaction trans = null;
		try	{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			
			// A generated code replaces newIDCode, so the same value is stored, set on the object
			// and returned.
			if (isGenerate)
				newIDCode = pwbService.generateIdCode(trans, 5);
			
			
			// The database change happens first. The in-memory object is updated only after the
			// first scan has been made.
			pdUniqueResidentialItem.changeUniqueItemIDCode(trans, uniqueResidentialItem.getID(), newIDCode, isPrimary);
			
			UniqueResidentialItemProduct p = null;
			if (uniqueResidentialItem instanceof UniqueResidentialItemProduct)
			{
				p = (UniqueResidentialItemProduct) uniqueResidentialItem;
			}
			
			// This scan is made before setPrimaryid or setSecondaryid, so it still carries the old
			// code.
			if ((p!=null) && (p.getProduct()!= null) && (p.getSizeDefinition()!=null))
			{					
					ResidentialItemScan scan = p.makeScan(this.getSession().toUserSession(), new TransactionType(AppServer.getInstance().getTransactionTypeID("90", this.getSession().getLocale())));
					pdResidentialItemScan.create(trans, scan);
			}
			
			// The in-memory item takes the new code, and the second scan below carries it.
			if(isPrimary)
				uniqueResidentialItem.setPrimaryid(newIDCode);
			else
				uniqueResidentialItem.setSecondaryid(newIDCode);
			
			UniqueResidentialItemProduct p1 = null;
			
			
			if (uniqueResidentialItem instanceof UniqueResidentialItemProduct)
			{				
				p1 = (UniqueResidentialItemProduct) uniqueResidentialItem;
			}
			
			// The second scan is made from the updated object.
			if ((p1!=null) && (p1.getProduct()!= null) && (p1.getSizeDefinition()!=null))
			{
					ResidentialItemScan newScan = p1.makeScan(this.getSession().toUserSession(), new TransactionType(AppServer.getInstance().getTransactionTypeID("91", this.getSession().getLocale())));
					//make sure that RI Scan 91 has always a timestamp greater than RI scan 90
					newScan.setScanTimestamp(new Timestamp(System.currentTimeMillis() + 1000));
					pdResidentialItemScan.create(trans, newScan);									
			}
			
			// Both scans and the code change are committed together before the new code is
			// returned.
			trans.commit();
			return newIDCode;
			
		} catch (Exception e) {
			if (trans != null)					
				trans.rollback();				
			
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;
	}

	
	/**
	 * Reads the primary or secondary code of the item. Null is returned on failure if the handler
	 * returns.
	 */
	public String getPrimaryOrSecondaryID(long id, boolean primary) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			
			return pdUniqueResidentialItem.getPrimaryOrSecondaryID(trans, id, primary);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			if (trans != null)					
				TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return null;
	}

	
	
	/**
	 * Adds a secondary ID code to the item, generating one first when isGenerate is set. It
	 * commits, or rolls back on failure.
	 */
	public void addSecondaryID(UniqueResidentialItem uniqueResidentialItem, String newIDCode, boolean isGenerate) throws ServerArchipelException
	{
		Transaction trans = null;
		try	{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			
			if (isGenerate)
				newIDCode = pwbService.generateIdCode(trans, 5);			
			
			pdUniqueResidentialItem.addSecondaryID(trans, uniqueResidentialItem.getID(), newIDCode);
			
			trans.commit();
		} catch(Exception e)	{
			if (trans != null)					
				trans.rollback();
			
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	
	/**
	 * Overload that passes -1L as the label layout id, leaving the layout choice to pwbService.
	 */
	public ArrayList reprintLabels(ArrayList uris, long workstation_ID) throws ServerArchipelException {
		return reprintLabels(uris,workstation_ID,-1L);
	}

	
	/**
	 * Reprints within one transaction. -1L is passed as the delivery note id, and the list of
	 * print-queue records is returned, or null after a rollback.
	 */
	public ArrayList reprintLabels(ArrayList uris, long workstation_ID,long labelLayoutID) throws ServerArchipelException {
		Transaction trans = null;
		ArrayList all = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			all = pwbService.reprintLabels(trans, uris, workstation_ID,-1L,labelLayoutID);
			trans.commit();
		}catch(Exception e){
			if (trans != null)
				trans.rollback();
		     
		    ExceptionHandlerServer.handle (e);
		} finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return all;
	}

	
	/**
	 * Highest touch screen page number for the application. On failure 0 is returned if the
	 * handler returns.
	 */
	public int getMaxPageNumber(int app) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			
			return pdTouchScreenPage.getMaxPageNumber(trans, app);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			if (trans != null)					
				TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return 0;
	}

	
	/**
	 * Loads the delivery note remark keyed by customer and start date, without a transaction.
	 */
	public CustomerClientDelNoteRemark getCustomerClientDelNoteRemark(long custID, long ldate) throws ServerArchipelException {
		CustomerClientDelNoteRemark cd = new CustomerClientDelNoteRemark();
		Date startDate = ABSUtil.fromLongToDate(ldate);
		
		cd.setCustomerID(custID);
		cd.setStartDate(startDate);
		
		pdCustomerClientDelNoteRemark.load(cd);
		
		return cd; 
	}

	
	/**
	 * Inserts the remark without a transaction and returns its key.
	 */
	public long addCustomerClientDelNoteRemark(PersistentObject obj) throws ServerArchipelException {
		return pdCustomerClientDelNoteRemark.create((CustomerClientDelNoteRemark) obj);
	}

	
	/**
	 * Stores the remark without a transaction.
	 */
	public void updateCustomerClientDelNoteRemark(PersistentObject obj) throws ServerArchipelException {
		pdCustomerClientDelNoteRemark.store((CustomerClientDelNoteRemark) obj);
	}

	
	/**
	 * Deletes the remark of one customer for the start date and commits. Failures go to the
	 * handler without a rollback call.
	 */
	public void deleteCustomerClientDelNoteRemark(long custID, long ldate) throws ServerArchipelException {
		Transaction trans = null;
		Date startdate = ABSUtil.fromLongToDate(ldate);
		
		try	{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			
			pdCustomerClientDelNoteRemark.deleteCustomerClientDelNoteForOneCustomer(trans, custID, startdate);
			trans.commit();
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			if (trans != null)					
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	/**
	 * Remarks matching the criteria, read without a transaction.
	 */
	public ArrayList getAllCustomerClientDelNoteRemarks(SelectionCriteria sc) throws ServerArchipelException {
		return pdCustomerClientDelNoteRemark.getCollection(sc);
	}

	
	/**
	 * Sends an item back to wash. The current stay moves to last stay, the stay becomes
	 * getStayID(5, 50), and the wash and rewash counters each rise by one. For an item with
	 * product and size, a scan of type "4" is recorded with no batch, note or line.
	 */
	public void rewashUniqueResidentialItem(UniqueResidentialItem uniqueResidentialItem) throws ServerArchipelException
	{
		Transaction trans = null;
		
		try {			
			trans = TransactionManager.getInstance().getTransaction(getSession());			
			
			// The old stay and the time of the change are kept on the item before the stay is
			// replaced.
			uniqueResidentialItem.setLastStay(uniqueResidentialItem.getStay());
			uniqueResidentialItem.setStay(new Stay(AppServer.getInstance().getStayID(5, 50, getSession().getLocale())));
			uniqueResidentialItem.setLastStayDate(new Timestamp(System.currentTimeMillis()));
			
			// Both counters go up together. For example, 12 washes and 1 rewash become 13 and 2.
			uniqueResidentialItem.setNumberOfWashes(uniqueResidentialItem.getNumberOfWashes()+1);
			uniqueResidentialItem.setNumberOfRewashes(uniqueResidentialItem.getNumberOfRewashes()+1);
             
			pdUniqueResidentialItem.store(trans, uniqueResidentialItem);		
			
			if (uniqueResidentialItem instanceof UniqueResidentialItemProduct)
			{				
				UniqueResidentialItemProduct urip = (UniqueResidentialItemProduct) uniqueResidentialItem;
				
				if((urip.getProduct()!= null) && (urip.getSizeDefinition()!=null))
				{
					long transactionTypeID = AppServer.getInstance ().getTransactionTypeID ("4",getSession().getLocale());				
					ResidentialItemScan scan = ((UniqueResidentialItemProduct)uniqueResidentialItem).makeScan(this.getSession().toUserSession(), new TransactionType(transactionTypeID));					
					
					//set all the garments not to the batch 
					scan.setBatchNumber(null);				
					scan.setClientDeliveryNoteNumber(null);				
					scan.setBatch(null);
					scan.setClientDeliveryNoteLine(null);
					
					pdResidentialItemScan.create(trans, scan);
				}
			}	
			
			trans.commit();
		} catch (Exception e) {
			if (trans != null)					
				trans.rollback();
			
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	/**
	 * Web variant of taking an item out of circulation. The item is loaded in trans, product data
	 * is optional, and the station code is passed on.
	 */
	public void takeUniqueResidentialItemOutOfCirculationForWeb (long uniqueResidentialItemID, String stationCode) throws ServerArchipelException {
		Transaction trans = null;
		
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			UniqueResidentialItemProduct uniqueItem = new UniqueResidentialItemProduct(uniqueResidentialItemID);
			pdUniqueResidentialItem.load(trans, uniqueItem);
			// A missing product row is only logged, so items without a product can still be taken
			// out.
			try{
				pdUniqueResidentialItemProduct.loadInfo(trans, uniqueItem);
			} catch ( NoDataFoundException ndf){
				ExceptionHandlerServer.handleWithLogOnly(ndf,
						"takeUniqueResidentialItemOutOfCirculationForWeb : No product assigned to this residential item.");
			}
			
			// false and the station code are passed as given to pwbService.
			pwbService.takeUniqueResidentialItemOutOfCirculation(trans, uniqueItem, false, stationCode);
			trans.commit();
		} catch (Exception e) {
			if (trans != null)					
				trans.rollback();
			
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	/**
	 * Takes the passed item out of circulation with false and no station code, rolling back on
	 * failure.
	 */
	public void takeUniqueResidentialItemOutOfCirculation (UniqueResidentialItem uniqueResidentialItem) throws ServerArchipelException
	{
		Transaction trans = null;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());	
			pwbService.takeUniqueResidentialItemOutOfCirculation(trans, uniqueResidentialItem, false, null);
			trans.commit();
			
		} catch (Exception e){			
			if (trans != null)					
				trans.rollback();
			
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);			
		}			
	}

	
	
	/**
	 * Batch job over the items matching sc. Each item is skipped, taken out of circulation, or
	 * deleted, and every decision is reported as a fixed-width line through the progress proxy. In
	 * a test run nothing is stored or committed, so the report shows what a definitive run would
	 * do.
	 */
	public void takeOutOfCirculationResidential (CallbackObject progress, SelectionCriteria sc, boolean testRun) throws ServerArchipelException
	{
		Transaction trans = null;
		String uniqueItemProductCode = "";
		String uniqueItemSizeCode = "";
		String uniqueItemFmCode = "";
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
		
		try
		{			
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The three stay ids are resolved once, before the loop, and compared by id for every
			// item.
			long stay20 = AppServer.getInstance().getStayID(5, 20, this.getSession().getLocale());
			long stay60 = AppServer.getInstance().getStayID(5, 60, this.getSession().getLocale());
			long stay90 = AppServer.getInstance().getStayID(5, 90, this.getSession().getLocale());
			
			// The header lines give the run type, time and user, so a saved report identifies the
			// run.
			proxyPL.startProcess();			
			proxyPL.setMessage(getResourceBundle("PWB_Res").getString("msgTakeItemsOutOfCirculation"));			
			proxyPL.setMessage(getResourceBundle("PWB_Res").getString("msgSPDateTime") + " : " + new Timestamp(System.currentTimeMillis()));
			proxyPL.setMessage(getResourceBundle("PWB_Res").getString("msgSPUser") + " : " + getSession().getSysUserProfile().getFullName());
			
			proxyPL.setMessage((testRun) ? getResourceBundle("PWB_Res").getString("Test_Run") : getResourceBundle("PWB_Res").getString("Definitive_Run"));
			proxyPL.setMessage("");
			
			// No matching items gives a single message and returns early. The finally still
			// releases the transaction and ends the progress.
			ArrayList items = pdUniqueResidentialItem.getCollection(trans, sc);	
			
			if (items==null || items.size()==0)
			{
				proxyPL.setMessage(getResourceBundle("PWB_Res").getString("NoItems"));
				return;				
			}
			
			
			
			// Column widths are 25, 15, 15, 12, 10, 10, 20 and 10, which add up to the 117
			// characters of the dash lines.
			proxyPL.setMessage(
					ABSUtil.rightPad(getResourceBundle("PWB_Res").getString("ID_Code"),25,' ') +
					ABSUtil.rightPad(getResourceBundle("PWB_Res").getString("Customer"),15,' ') +
					ABSUtil.rightPad(getResourceBundle("PWB_Res").getString("Client"),15,' ') +
					ABSUtil.rightPad(getResourceBundle("PWB_Res").getString("Product_Code"),12,' ') +
					ABSUtil.rightPad(getResourceBundle("PWB_Res").getString("msgSPSize"),10,' ') +
					ABSUtil.rightPad(getResourceBundle("PWB_Res").getString("Fin"),10,' ') +
					ABSUtil.rightPad(getResourceBundle("PWB_Res").getString("Stay"),20,' ') +				
					ABSUtil.rightPad(getResourceBundle("PWB_Res").getString("Action"),10,' ')
				);
			
			// 77 blank characters (25+15+15+12+10) place "Method1" under the fifth column of the
			// header above.
			proxyPL.setMessage(
					ABSUtil.rightPad("", 77,' ') +		
					ABSUtil.rightPad(getResourceBundle("PWB_Res").getString("Method1") ,10,' ')				
				);
			
			proxyPL.setMessage(ABSUtil.rightPad("", 117,'-'));
			
			// The two counters feed the totals at the end. Skipped items are not counted.
			int nrTakenOut=0;
			int deleted=0;
			
			Iterator it = items.iterator();
			
			while(it.hasNext())
			{
				String action="";
				UniqueResidentialItemProduct uri = (UniqueResidentialItemProduct) it.next();
				
				// Status "10" with a stay other than the three loaded ones is skipped. Status "10"
				// with the stay for 20 or 60 is taken out. Any other item, meaning a status other
				// than "10" or the stay for 90, is deleted.
				if((uri.getStatus().getCode().equals("10")) && (uri.getStay().getID()!= stay20 && uri.getStay().getID()!= stay60 && uri.getStay().getID()!= stay90))
				{
					//Skip
					action = getResourceBundle("PWB_Res").getString("Skipped");
				}
				else
				{
					if((uri.getStatus().getCode().equals("10")) && uri.getStay().getID()!= stay90)
					{
						// Take out of circulation
						action = getResourceBundle("PWB_Res").getString("TakenOutOfCirculation");
						++nrTakenOut;
					}
					else
					{
						// Delete
						action = getResourceBundle("PWB_Res").getString("Deleted");
						++deleted;
					}	
					
					
					// In a definitive run, taken-out and deleted items both go through
					// pwbService.takeUniqueResidentialItemOutOfCirculation with true.
					if(!testRun)
					{
						// The branch is chosen by comparing the localized action text, the same
						// resource string assigned above.
						if (action.equals(getResourceBundle("PWB_Res").getString("TakenOutOfCirculation")))
						{
							// The three codes are read before loadInfo and written back onto the
							// reloaded product, size and finishing method, so the report line and
							// the call below keep the codes the item had before reloading.
							uniqueItemProductCode = uri.getProduct().getCode();
							uniqueItemSizeCode = uri.getSizeDefinition().getCode();
							uniqueItemFmCode = uri.getFinishingMethod().getCode();
														
							
							pdUniqueResidentialItemProduct.loadInfo(trans, uri);
							uri.getProduct().setCode(uniqueItemProductCode);
							uri.getSizeDefinition().setCode(uniqueItemSizeCode);
							uri.getFinishingMethod().setCode(uniqueItemFmCode);
						}
						
						pwbService.takeUniqueResidentialItemOutOfCirculation(trans, uri, true, null);
					}					
				}
				// The report line is written for every item, including skipped ones and items in a
				// test run.
				proxyPL.setMessage(
						ABSUtil.rightPad(uri.getPrimaryid(),25,' ') +
						ABSUtil.rightPad(uri.getClient().getCustomer().getNumber()+"",15,' ') +
						ABSUtil.rightPad(uri.getClient().getClientNumber()+"",15,' ') +
						ABSUtil.rightPad(uri.getProduct()==null?"":uri.getProduct().getCode(),12,' ') +
						ABSUtil.rightPad(uri.getSizeDefinition()==null?"":uri.getSizeDefinition().getCode(),10,' ') +
						ABSUtil.rightPad(uri.getFinishingMethod()==null?"":uri.getFinishingMethod().getCode(),10,' ') +
						ABSUtil.rightPad(uri.getStay().getDescription(this.getSession().getCurrentLanguage())==null? "": uri.getStay().getDescription(this.getSession().getCurrentLanguage()).getDescription(),20,' ') +				
						ABSUtil.rightPad(action,10,' ')
					);			
			}	
			
			proxyPL.setMessage(ABSUtil.rightPad("", 117,'-'));
			// Totals come from the counters, so they match the actions listed above.
			proxyPL.setMessage(ABSUtil.rightPad(getResourceBundle("PWB_Res").getString("TotalNrItemsTakenOutOfCirculation"),70,' ') + " : " + nrTakenOut);	
			proxyPL.setMessage(ABSUtil.rightPad(getResourceBundle("PWB_Res").getString("TotalNrItemsDeleted"),70,' ') + " : " + deleted);	
			
			// Commit only in a definitive run. A test run's transaction is released without one.
			if(!testRun)
			{
				trans.commit();
			}
			
		} catch (ServerArchipelException e) {
			if (trans != null)					
				trans.rollback();
			
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
			// The progress proxy is ended in finally, so the client stops waiting even after an
			// early return or a failure.
			proxyPL.endProcess(this.getSession());
			
		}		
	}

	
	/**
	 * Overload without extra selection criteria, passing null.
	 */
	public ArrayList getAllBatchesForTS(long businessUnitID, int year, int week, int absDayOfWeek, ArrayList possibleStatuses) throws ServerArchipelException
	{			
		return getAllBatchesForTS(businessUnitID, year, week, absDayOfWeek, possibleStatuses, null);
	}

		
	/**
	 * Batches for the touch screen of one business unit and day, restricted to the given statuses
	 * and optional criteria.
	 */
	public ArrayList getAllBatchesForTS(long businessUnitID, int year, int week, int absDayOfWeek, ArrayList possibleStatuses, SelectionCriteria sc) throws ServerArchipelException
	{			
		Transaction trans = null;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdBatch.getAllBatchesForTS(trans, businessUnitID, year, week, absDayOfWeek, possibleStatuses, sc);			
		} 
		finally 
		{
			TransactionManager.getInstance().releaseTransaction(trans);		
		}				
	}

	
	/**
	 * Counts the delivery notes of the batch for the given origin.
	 */
	public int getNumberOfClientDelNotesInBatch(long batchID, int cdnOrigin) throws ServerArchipelException
	{
		Transaction trans = null;
		
		try	{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdClientDeliveryNote.getNumberOfClientDelNotesInBatch(trans, batchID, cdnOrigin);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);	
		}
		
	}

	
	
	/**
	 * Note id of the client in the batch. -1 is passed as the last argument to
	 * pdClientDeliveryNote.
	 */
	public long getClientDelNoteIDInBatch(long clientID, long batchID) throws ServerArchipelException
	{		
		Transaction trans = null;
		
		try	{
			trans = TransactionManager.getInstance().getTransaction(getSession());			
			return pdClientDeliveryNote.getClientDelNoteIDInBatch(trans, clientID, batchID, -1);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);	
		}
	}

    /**
     * Returns the new key, or 0 when adding fails and the handler returns. The handler runs before
     * the rollback.
     */
    public long addClientDeliveryNote(ClientDeliveryNote obj) throws ServerArchipelException {
        Transaction trans = null;
        long id = 0;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            id = this.pwbService.addClientDeliveryNote(trans, obj);
            trans.commit();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            if (null != trans) {
                trans.rollback();
            }
        } finally {
            if (null != trans) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return id;
    }

    /**
	 * This method will create a new ClientDeliveryNote object and the
	 * corresponding lines.
	 * 
	 * @param obj
	 *            a PersistentObject representing the Client Delivery Note object
	 * @param isForCorrection
	 *            flag used to handle the case when the clientDeliveryNote
	 *            objects need to be linked
     * @return the ID of the created client delivery note
	 * @throws ServerArchipelException
	 *             in case of an invalid object passed to the method or an
	 *             internal exception is thrown when an internal action is
	 *             executed
	 */
	public long addClientDeliveryNoteWithLines(PersistentObject obj,
			boolean isForCorrection) throws ServerArchipelException {
        Transaction trans = null;
        // With setting PWBROUTECONTROLCREATION equal to 1, a note with a route gets the route
        // control of its delivery date, which is created when missing.
        boolean pwbRouteControlCreation = AppServer
                .getIntSettingValue("PWBROUTECONTROLCREATION") == 1;
        long id = 0;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());

            ClientDeliveryNote clientdeliverynote = (ClientDeliveryNote) obj;

            // A note without a number takes the next number for its process business unit code.
            // The business unit is loaded first to obtain that code.
            if (clientdeliverynote.getNoteNumber() <= 0) {
                pdBusinessUnit.loadInfo(trans, clientdeliverynote.getProcessBU());
                long noteNumber = this.pdClientDeliveryNote.getNoteNumber(trans,
                        clientdeliverynote.getProcessBU().getCode());
                clientdeliverynote.setNoteNumber(noteNumber);
            }

            // Without a sequence number the note becomes last in its batch. For example, a highest
            // number of 7 gives 8. Without a batch it gets 1.
            if (clientdeliverynote.getSequenceNumber() <= 0) {
                int seqNr = 0;
                if (null != clientdeliverynote.getBatch()) {
                    seqNr = this.pdClientDeliveryNote.getHighestSequenceNumberInBatch(trans,
                            clientdeliverynote.getBatch().getID());
                }
                clientdeliverynote.setSequenceNumber(seqNr + 1);
            }

            
            // The presort number is set only with the RESIDENTDELNOTE module and a client whose
            // customer presorts. In every other case it is null, and the packing note is cleared.
            boolean hasRESIDENTDELNOTE = AppServer.getInstance().hasModule("RESIDENTDELNOTE");
            Batch batch = clientdeliverynote.getBatch();
            Integer presortNumber = null;
            if (hasRESIDENTDELNOTE && pdCustomerResidentialSettings.clientHasPresortCustomer(trans, clientdeliverynote.getClient().getID())) {
                Client client = pdClient.getClientByID(trans, clientdeliverynote.getClient().getID());
                presortNumber = client.getPresortNumber();
            }

            clientdeliverynote.setPresortNumber(presortNumber);
            clientdeliverynote.setPackingNote(null);

            // For a correction the corrected note is loaded. Route, stop number, route control and
            // stop are copied only when both notes have the same delivery date, compared as date
            // strings.
            if (isForCorrection && null != clientdeliverynote.getCorrectionClientDelNote()) {

                pdClientDeliveryNote.loadInfo(trans, clientdeliverynote.getCorrectionClientDelNote());

                if (clientdeliverynote.getCorrectionClientDelNote().getDeliveryDate().toString().compareTo(
                        clientdeliverynote.getDeliveryDate().toString()) == 0) {// Zelfde stop wanneer zelfde leverdag
                    // - anders enkel via rit meegeven (indien mogelijk)

                    clientdeliverynote.setRoute(
                            clientdeliverynote.getCorrectionClientDelNote().getRoute());
                    clientdeliverynote.setStopNumber(
                            clientdeliverynote.getCorrectionClientDelNote().getStopNumber());
                    clientdeliverynote.setRouteControl(
                            clientdeliverynote.getCorrectionClientDelNote().getRouteControl());
                    clientdeliverynote.setStop(clientdeliverynote.getCorrectionClientDelNote().getStop());
                }
                // Without a route, the first route stop found for the customer on that weekday,
                // plant and delivery point supplies route and stop number.
                if (null == clientdeliverynote.getRoute()) {
                    ArrayList al = pdRouteStop.getAllRouteStopsForCustomerForDay(trans,
                            clientdeliverynote.getCustomer().getID(),
                            ABSUtil.getABSDayOfWeek(clientdeliverynote.getDeliveryDate()),
                            clientdeliverynote.getProcessBU().getPlant().getID(),
                            this.pwbService.getCLientDeliveryPointForDeliveryNote(
                                    trans, clientdeliverynote.getClient().getID()),
                            clientdeliverynote.getDeliveryDate());
                    if (null != al && !al.isEmpty()) {
                        RouteStop rst = (RouteStop) al.get(0);
                        clientdeliverynote.setRoute(rst.getRoute());
                        clientdeliverynote.setStopNumber(rst.getStopNumber());
                    }
                }
            }

            if (pwbRouteControlCreation && null != clientdeliverynote.getRoute()) {
                // Wanneer we rit perink creeren moeten we bijhorend blad er ook
                // maken (omdat we die referentie toewijzen aan het clientdeliverynote object)
                RouteControl rc = (RouteControl) pdRouteControl.
                        getRouteControlForRouteAndDate(trans,
                        clientdeliverynote.getRoute().getID(), clientdeliverynote.getDeliveryDate());
                // No route control exists yet for route and date, so PackingNoteGenerator creates
                // one with the arguments given here.
                if (null == rc) {
                    rc = PackingNoteGenerator.createNewRouteControl(this.getSession(), this.pdRouteControl,
                            trans,
                            clientdeliverynote.getRoute(),
                            clientdeliverynote.getDeliveryDate(),
                            null,
                            2,
                            false);


                }
                clientdeliverynote.setRouteControl(rc);
            }

            // A stop is determined only when the note has none (or an id below 1) but has both a
            // route control and a route. A stop number already set is kept.
            if ((null == clientdeliverynote.getStop() ||
                    clientdeliverynote.getStop().getID() < 1) &&
                    null != clientdeliverynote.getRouteControl() &&
                    null != clientdeliverynote.getRoute()) {
                Stop stop = null;
                try {
                    stop = deliveryService.determineStop(trans, null, clientdeliverynote,
                            clientdeliverynote.getRouteControl(),
                            false);
                    this.pdStop.load(trans, stop);

                    clientdeliverynote.setStop(stop);
                    if (null == clientdeliverynote.getStopNumber() || clientdeliverynote.getStopNumber() < 0) {
                        clientdeliverynote.setStopNumber(stop.getStopNumber());
                    }
                } catch (Exception ex) {
                    // A stop that cannot be determined is logged, and the note is still created
                    // without it.
                    ExceptionHandler.handleWithLogOnly(ex, "Could not determine stop");
                }

            }

            // The note is inserted only after all route data is settled, and its new key is used
            // by the lines below.
            id = this.pdClientDeliveryNote.create(trans, clientdeliverynote);

            // Only a new, non-correction note in a batch with a presort number makes sure a
            // presort batch exists for that number and date.
            if (hasRESIDENTDELNOTE && null != batch && null != presortNumber && !isForCorrection) {
                new PWBProcedures(getSession()).createPresortBatchIfNotExists(trans,
                        batch.getID(), presortNumber, clientdeliverynote.getDeliveryDate());
            }

            ArrayList lines = clientdeliverynote.getClientDeliveryNoteLines();
            ClientDeliveryNoteLine cdl;
            if ((null != lines) && (lines.size() > 0)) {
                Iterator it = lines.iterator();
                while (it.hasNext()) {
                    cdl = (ClientDeliveryNoteLine) it.next();

                    // Correction lines are re-pointed to the note just created before they are
                    // inserted.
                    if (isForCorrection) {
                        cdl.getClientDeliveryNote().setID(id);
                    }
                    this.pdClientDeliveryNoteLine.create(trans, cdl);
                }
            }
            trans.commit();

        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
            if (null != trans) {
                trans.rollback();
            }
        } finally {
            if (null != trans) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return id;
    }

	/**
	 * This method will update a ClientDeliveryNote object and its lines.
	 * 
	 * @param cdn
	 *            the ClientDeliveryNote object to update
	 * 
	 * @throws ServerArchipelException
	 *             in case an invalid object is passed to the method or an
	 *             internal exception is thrown when an internal action is
	 *             executed
	 */
    public void updateClientDeliveryNote(ClientDeliveryNote cdn) throws ServerArchipelException {
		// Stores the note and then its full line list under the note id, in one transaction
		// committed together.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			this.pdClientDeliveryNote.store(trans, cdn);

			this.pdClientDeliveryNoteLine.storeAll(trans, cdn.getID(),
					cdn.getClientDeliveryNoteLines());

			trans.commit();
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * This method is used to retrieve all the products in the specified batch.
	 * 
	 * @param batchID
	 *            the unique ID of the batch
	 * @return an ArrayList containing the products
	 * @throws ServerArchipelException 
	 */
    public ArrayList getProductsInBatch(long batchID) throws ServerArchipelException {
        // Read-only list of the products of the batch.
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            return this.pdBatch.getProductsInBatch(trans, batchID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * This method is used to start up the closure of a list of batches
     * 
     * @param progress The passed CallbackObject
     * @param batches An array of batches
     * @param employeeID ID of Employee
     * @param extraHandling flag used in the closing of the batches
     * @param lSpecificDelDate the specific delivery date
     * @param generateRDN flag determinating if RDN will be generated.
     * @throws ServerArchipelException
     */
    public void closeBatch(CallbackObject progress, ArrayList batches, long employeeID, boolean extraHandling,
            long lSpecificDelDate, boolean generateRDN) throws ServerArchipelException {
        // The long date is converted before ClientDeliveryNoteProcessing closes the batches. That
        // class manages its own work, and no transaction is taken here.
        Date specificDelDate = ABSUtil.fromLongToDate(lSpecificDelDate);
        new ClientDeliveryNoteProcessing(this.getSession()).closeBatch(progress, batches, employeeID, extraHandling,
                specificDelDate, generateRDN);
    }

    /**
     * This method is used to start up the closure of a list of batches
     *
     * @param progress The passed CallbackObject
     * @param batches An array of batches
     * @param employeeID ID of Employee
     * @param extraHandling flag used in the closing of the batches
     * @param lSpecificDelDate the specific delivery date
     * @param generateRDN flag determinating if RDN will be generated.
     * @param presortNumber the presort number
     * @throws ServerArchipelException
     */
    public ArrayList closeBatch(CallbackObject progress, ArrayList batches, long employeeID, boolean extraHandling,
           long lSpecificDelDate, boolean generateRDN, int presortNumber, boolean printCDN, boolean printRDN) throws ServerArchipelException {
        // Variant that also takes a presort number and the two print options, and returns what
        // ClientDeliveryNoteProcessing.closeBatch returns.
        Date specificDelDate = ABSUtil.fromLongToDate(lSpecificDelDate);
        return new ClientDeliveryNoteProcessing(this.getSession()).closeBatch(progress, batches, employeeID, extraHandling, specificDelDate, generateRDN, presortNumber, printCDN, printRDN);
    }

	/**
	 * Retrieves all the Clients Delivery Note satisfying the given selection
	 * criteria in the form of a DTO.
	 * 
	 * @param sc
	 *            the SelectionCriteria object representing the information to
	 *            be retrieved
	 * @return an ArrayList object containing the retrieved Clients Delivery
	 *         Note as DTOs
     * @throws obvatia.exceptions.ServerArchipelException
	 */
	public ArrayList getAllClientsDelNoteForSearchField(CallbackObject pl,
			SelectionCriteria sc) throws ServerArchipelException {
		// Loads delivery notes for the search field, with progress reported through pl.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			return this.pdClientDeliveryNote.getCollectionForSearchField(pl, trans, sc);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * This method will retrieve a DTORemoteDataContainerInfo object containing
	 * lazy versions of the current page and the collection of clients delivery
	 * note corresponding to the selection
	 * 
	 * @param sc
	 *            an SelectionCriteria object representing the information to
	 *            retrieve
	 * @return a DTORemoteDataContainerInfo object containing the collection of
	 *         clients delivery note in their first page
	 * @throws ServerArchipelException in case of invalid data or some internal processing exception occurred
	 */
	public DTORemoteDataContainerInfo getClientDelNoteSRCDataContainer(CallbackObject pl,
			SelectionCriteria sc) throws ServerArchipelException {
		// Retrieve the data container to be used as a search result container
		ITableRowHelper tableRowHelper = new ClientDelNoteSRCTableRowHelper();
		// Registers the note search result under the fixed name
		// "clientDelNoteSearchDataContainer". destroyClientDelNoteSRCDataContainer removes it by
		// that name.
		RemoteDataContainer clientDelNoteSearchDataContainer = new RemoteDataContainer(
				getAllClientsDelNoteForSearchField(pl, sc), tableRowHelper, false);
		AppServer.registerRemoteDataContainer("clientDelNoteSearchDataContainer",
				clientDelNoteSearchDataContainer);
		return clientDelNoteSearchDataContainer
				.getDTORemoteDataContainerInfo("clientDelNoteSearchDataContainer");
	}

	/**
	 * Destroys the remote data container used to load the search results.
	 */
	public void destroyClientDelNoteSRCDataContainer() {
		AppServer.destroyRemoteDataContainer("clientDelNoteSearchDataContainer");
	}

	// #######################
	// ## PWU  : Batch ##
	// #######################

	/**
	 * This method will retrieve a DTORemoteDataContainerInfo object containing
	 * lazy versions of the current page and the collection of batch
	 * corresponding to the selection
	 * 
	 * @param sc
	 *            an SelectionCriteria object representing the information to
	 *            retrieve
	 * @return a DTORemoteDataContainerInfo object containing the collection of
	 *         batches in their first page
     * @throws ServerArchipelException 
	 */
	public DTORemoteDataContainerInfo getBatchSRCDataContainer(CallbackObject pl, SelectionCriteria sc,
			ArrayList possibleStatuses, ArrayList possibleOrigins) throws ServerArchipelException {
		// A setting that cannot be read counts as 0, so the search table still builds.
		int intBATCHCODEUSAGE;
		try {
			intBATCHCODEUSAGE = AppServer.getIntSettingValue("BATCHCODEUSAGE");
		} catch (Exception e) {
			intBATCHCODEUSAGE = 0;
		}
		// Retrieve the data container to be used as a search
		// result container
		ITableRowHelper tableRowHelper = new BatchSRCTableRowHelper(
				this.getSession().getCurrentLanguage(), intBATCHCODEUSAGE);
		// Registered under "batchSearchDataContainer". destroyBatchSRCDataContainer removes it by
		// that name.
		RemoteDataContainer batchSearchDataContainer = new RemoteDataContainer(
				getAllBatchesForSearchField(pl, sc, possibleStatuses, possibleOrigins),
				tableRowHelper, false);
		AppServer.registerRemoteDataContainer("batchSearchDataContainer",
				batchSearchDataContainer);
		return batchSearchDataContainer
				.getDTORemoteDataContainerInfo("batchSearchDataContainer");
	}

	/**
	 * Destroys the remote data container used for batches
	 */
	public void destroyBatchSRCDataContainer() {
		AppServer.destroyRemoteDataContainer("batchSearchDataContainer");
	}

	/**
	 * Retrieves all the Batches satisfying the given selection criteria in
	 * the form of a DTO.
	 * 
	 * @param sc
	 *            the SelectionCriteria object representing the information to
	 *            be retrieved
     * @param possibleStatuses
     * @param possibleOrigins
     * @return an ArrayList object containing the retrieved Batches as DTOs
     * @throws ServerArchipelException
	 */
    public ArrayList getAllBatchesForSearchField(CallbackObject pl, SelectionCriteria sc,
            ArrayList possibleStatuses, ArrayList possibleOrigins) throws ServerArchipelException {
        // Batch search filtered by the criteria and by the given statuses and origins.
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());

            return this.pdBatch.getCollectionForSearchField(pl, trans, sc, possibleStatuses, possibleOrigins);

        } finally {
            if (null != trans) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    /**
	 * Retrieves the next available batch number
	 * 
	 * @param week
	 *            the week number to search for
	 * @param year
	 *            the year to search for
	 * 
	 * @return the next batch number
	 */
    public long getNextAvailableBatchNumber(int year, int week) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            // Setting BATCHNUMBERING equal to 0 numbers batches per week. Any number above 9999
            // restarts at 1, for example 10000 becomes 1.
            boolean perWeek = AppServer.getIntSettingValue("BATCHNUMBERING") == 0;
            long batchnr = this.pdBatch.getNextAvailableBatchNumber(trans, perWeek, year, week);
            if (batchnr <= 9999) {
                return batchnr;
            } else {
                return 1;
            }
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
	 * Retrieves the next batch number
	 * 
	 * @param week
	 *            the week number to search for
	 * @param year
	 *            the year to search for
	 * 
	 * @return the next batch number
	 */
    public long getNextBatchNumber(int year, int week) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            // Same rule as getNextAvailableBatchNumber: per-week numbering when BATCHNUMBERING is
            // 0, and restart at 1 above 9999.
            boolean perWeek = AppServer.getIntSettingValue("BATCHNUMBERING") == 0;
            long batchnr = this.pdBatch.getNextBatchNumber(trans, perWeek, year, week);
            if (batchnr <= 9999) {
                return batchnr;
            } else {
                return 1;
            }
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

	/**
	 * This method will update the batch information that must be printed on
	 * the batch cards.
	 * 
	 * @param batchID
	 *            the ID of the batch for which we need to update the batch info
	 * 
	 */
    public ArrayList<Batch> updateBatchesForPrintBatchCards(long batchID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            ArrayList<Batch> list = this.pdBatch.updateBatchesForPrintBatchCards(trans, batchID);
            // Committed because the batch card information was updated. The updated batches are
            // returned.
            trans.commit();
            return list;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

	/**
	 * This method will retrieve the color to use for the next batch
	 * 
	 * @return a BatchColor object containing the information about next color
	 *         to use
     * @throws ServerArchipelException 
	 */
	public BatchColor getNextBatchColor() throws ServerArchipelException {
		// The color the next batch should use, as pdBatchColor decides.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			return this.pdBatchColor.getNextBatchColor(trans);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * This method will retrieve the info about TouchScreen Buttons and their
	 * related settings Based on this info certain buttons will be marked as
	 * checked and the lines for the cdn will be updated
	 * 
	 * @param customerID
	 *            the ID of the customer so we could retrieve all the pages and
	 *            buttons settings
	 * 
	 * @return an ArrayList containing the info retrieved
     * @throws ServerArchipelException 
	 */
	public ArrayList getAllTouchScreenButtonsSettings(long customerID, int mode,
			boolean excludeSales, boolean allProductsSetting, SelectionCriteria sc)
			throws ServerArchipelException {
		// Touch screen pages with their buttons for the customer and mode, with sales excluded and
		// the all-products setting passed through.
		ArrayList pages = null;
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			pages = this.pdTouchScreenPage.getPagesAndTSB(trans, sc,
					customerID, excludeSales, allProductsSetting, mode);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return pages;
	}

	/**
	 * This method will retrieve the touch screen pages used for the bag tag
	 * soil count
	 * 
	 * @param customerID
	 *            the ID of the customer
	 * @param distributionPointID
	 *            the ID of the distribution point
	 * 
	 * @return an ArrayList containing the info retrieved
     * @throws ServerArchipelException 
	 */
	public ArrayList<TouchScreenPage> getAllTouchScreenPagesForBagTagSoilCount(long customerID,
			long distributionPointID) throws ServerArchipelException {
		// Touch screen pages for bag tag soil count of the customer and distribution point.
		ArrayList<TouchScreenPage> pages = null;
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			pages = this.pdTouchScreenPage.getAllForBagTagSoilCount(trans, customerID, distributionPointID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return pages;
	}

	/**
	 * This method will update the clientdeliverynoteLine by setting the correct
	 * counting numbers and all more detailed settings
	 * 
	 * @param existingCdn
	 *            the clientdeliverynote we need to enhance, or null
	 * @param batch
     * @param customerID
     * @param clientID
     * @param in
	 * @param countButtons
	 *            all the buttons which have been counted
	 */
	public ClientDeliveryNote addCountingsPerClientDeliveryNote(ClientDeliveryNote existingCdn, Batch batch, long customerID, long clientID,
			boolean in, ArrayList countButtons) throws ServerArchipelException {
		// Counts button quantities onto delivery notes. When a finishing method has a positive
		// maxsort limit, counts first fill a note that is not yet full and then go onto duplicates
		// of the main note, each holding at most the limit. Without a limit, the full count goes
		// onto the main note. The main note is reloaded and returned.
		Transaction trans = null;
		/*
		 * Finding the min-sort numbers in the countButtons will happen based on
		 * the join between finishingmethod and
		 * finishingmethod.finishingmethod_id_maxsort
		 */

		boolean fillDefaultCountedOut = AppServer
				.getBooleanSettingValue("FILLDEFAULTCOUNTEDOUT");

		// The caller's note is used when given. Otherwise, with a batch, the bulk note of the
		// client in that batch is looked up.
		ClientDeliveryNote mainClientDeliveryNote = existingCdn;
		try {
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
					
			if (null != batch) {
				this.pdBatch.loadInfo(trans, batch);
				// An untouched batch moves to status 2 and becomes its own bulk master. Its
				// customer is set when the customer presorts or outscans in bulk.
				if (batch.getStatus() == 0) {
					batch.setStatus(2);
					batch.setBulkMasterBatch(batch);
                    CustomerResidentialSettings crs = new CustomerResidentialSettings(customerID);
                    this.pdCustomerResidentialSettings.loadInfo(trans, crs);
                    if (crs.isPresortCustomer() || crs.isOutscanBulk()) {
                        batch.setCustomer(new Customer(customerID));
                    }
                    this.pdBatch.store(trans, batch);
                }
                if (mainClientDeliveryNote == null) {
                    PWBProcedures pwbProcedures = new PWBProcedures(this.getSession());
                    mainClientDeliveryNote = pwbProcedures.getClientDeliveryNoteForBulk(trans, clientID, batch.getID(), -1);
                }
            }
            
            // Without a note there is nothing to count onto, so a localized message is thrown
            // before any counting.
            if (mainClientDeliveryNote == null) {
                throw new ServerArchipelException(getResourceBundle(
                        "PWB_Res").getString("msgClientDeliveryNoteNotFound"));
            }
		
			Iterator it = countButtons.iterator();
			while (it.hasNext()) {
				TouchScreenButton tsb = (TouchScreenButton) it.next();
				// Het totale aantal te tellen producten
				long toCountPerItem = tsb.getCount();
				// De maximale te tellen producten per deliverynote
				long finishingMethodMaxSort = HelperService.getIDByCode(trans, 
                        "finishingmethod", "finishingmethod_id", "maxsort", tsb.getFinishingMethod().getID());
                // Example with maxsort 10, a count of 25 and a not-full note already holding 4: 6
                // go onto that note, then 10 onto a new copy, then 9 onto another copy.
                if (finishingMethodMaxSort > 0) {
                    // Eerst wordt eerst geprobeerd te tellen op de bestaande cdn
                    HashMap<ClientDeliveryNote, Long> noteToCount = null;
                    // met niet volle maxsort order
                    noteToCount = this.pdClientDeliveryNote.getNotFullCDN(trans, mainClientDeliveryNote.getID(), 
                            tsb.getFinishingMethod().getID(), finishingMethodMaxSort);

                    // ################################################################
                    // ## CASE 1 DELIVERY NOTE IS ALREADY THERE AND NOT FULL
                    // ################################################################
                    if (noteToCount != null) {
                        // Only the first entry of the returned map is used.
                        Iterator<Map.Entry<ClientDeliveryNote, Long>> entries = noteToCount.entrySet().iterator();
                        if (entries.hasNext()) {
                            Map.Entry<ClientDeliveryNote, Long> entry = entries.next();
                            ClientDeliveryNote notFullClientDeliveryNote = entry.getKey();
                            notFullClientDeliveryNote.setCustomer(mainClientDeliveryNote.getCustomer());
                            // hoeveel er al op geteld is en naar de original client deliverynote verwijzen
                            long countInOnNote = entry.getValue();
                            this.pwbService.processProductCountOnNote(in, trans, fillDefaultCountedOut,
                                    notFullClientDeliveryNote,
                                    tsb,
                                    Math.min(finishingMethodMaxSort - countInOnNote, toCountPerItem));
                            // The amount placed on the not-full note is subtracted. What remains
                            // goes onto new notes.
                            toCountPerItem -= Math.min(finishingMethodMaxSort - countInOnNote, toCountPerItem);
                        }
                    }

                    // ################################################################
                    // ## CASE 2 ADDITIONAL DELIVERY NOTES NEEDS TO BE CREATED
                    // ################################################################
                    while (toCountPerItem > 0) {
                        // de kopiecn moet eerst gemaakt worden
                        long additionalClientDeliveryNoteID = this.pdClientDeliveryNote.duplicateClientDeliveryNote(trans,
                                mainClientDeliveryNote.getID(),
                                mainClientDeliveryNote.getBatch().getID());

                        // Each copy is a new note duplicated from the main note in the main note's
                        // batch. It takes the main note's customer before counting.
                        ClientDeliveryNote additionalClientDeliveryNote = new ClientDeliveryNote(
                                additionalClientDeliveryNoteID);
                        additionalClientDeliveryNote.setCustomer(mainClientDeliveryNote.getCustomer());

                        this.pwbService.processProductCountOnNote(in, trans, fillDefaultCountedOut,
                                additionalClientDeliveryNote,
                                tsb,
                                Math.min(finishingMethodMaxSort, toCountPerItem));

                        // The full limit is subtracted even when less was counted, so the last
                        // pass ends the loop with a value of zero or below.
                        toCountPerItem -= finishingMethodMaxSort;
                    }
                    // ################################################################
                    // ## / END CASE 2
                    // ################################################################
                } else {
                    // A finishing method without a positive limit puts the button's whole count
                    // onto the main note.
                    this.pwbService.processProductCountOnNote(
                            in,
                            trans, fillDefaultCountedOut,
                            mainClientDeliveryNote,
                            tsb,
                            tsb.getCount());
                }
			} // WHILE ITTERATE COUNTED BUTTONS

			// The note is reloaded before the commit, so the caller gets the counts written in
			// this transaction.
			this.pdClientDeliveryNote.load(trans, mainClientDeliveryNote);
			trans.commit();
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
        return mainClientDeliveryNote;
    }

	/**
	 * This method will use the information provided and will update the current
	 * batch to be sorted
	 * 1) Get all Perinks for the specified batch, customer, presortnumber
	 * 2) Sort the list by the specified sort order
	 * 3) Update for each perink the correct boxnumber
	 * 
	 * @param batch
	 *            the batch that will be re-sorted
	 * @param customerID
	 *            the ID of the customer
     * @param routeID
	 * @param presortCustomer
     * @param presortNumber
     * @param outscanInBulk
	 * @param sortOrder
     */
    public void sortBatch(Batch batch, long customerID,
            long routeID,
            boolean presortCustomer,
            int presortNumber,
            boolean outscanInBulk,
            int sortOrder) throws ServerArchipelException {
        // Gives the batch's delivery notes box numbers 1, 2, 3 and so on in the chosen sort order,
        // and sets the batch to status 3.
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            this.pdBatch.loadInfo(trans, batch);
            // A batch already at status 3 whose box numbers may not be changed is left as it is.
            // The method returns without storing or committing.
            if (batch.getStatus() == 3
                    && !this.pwbService.checkIfCanUpdateBoxNumbers(trans, batch.getID(), customerID, presortCustomer, presortNumber)) {
                return;
            }

            // Status 4 is treated as closed and refused with a localized message.
            if (batch.getStatus() == 4) {
                throw new ServerArchipelException(getResourceBundle("PWB_Res").getString(
                        "msgBatchAlreadyClosed"));
            }
            ArrayList notes;
            // Box numbers are rewritten only for a presorting customer with a customer id, or when
            // not outscanning in bulk.
            if ((customerID > 0 && presortCustomer) || !outscanInBulk) {
            notes = this.pdClientDeliveryNote.getCollectionForSort(trans, batch.getID(), customerID, routeID, presortNumber, sortOrder);

            int boxnumber = 0;
            if (null != notes) {
                ClientDeliveryNote cdn;
                Iterator it = notes.iterator();
                while (it.hasNext()) {
                    cdn = (ClientDeliveryNote) it.next();
                    boxnumber++;

                    // Numbering starts at 1 in the order returned by getCollectionForSort. For
                    // example, three notes get boxes 1, 2 and 3.
                    this.pdClientDeliveryNote.updateColumn(trans, "CLIENTDELIVERYNOTE", 
                            "CLIENTDELIVERYNOTE_ID", cdn.getID(), "BOXNUMBER", boxnumber, 2);
                }
            }
            }
            // A batch still in status 0 is tied to the customer before it moves on.
            if (batch.getStatus() == 0 && customerID > 0) {
                batch.setCustomer(new Customer(customerID));
            }
            // The status is stored only when it changes to 3, and the commit then keeps the box
            // numbers as well.
            if (batch.getStatus() != 3) {
                batch.setStatus(3);
                this.pdBatch.store(trans, batch);
            }

            trans.commit();
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
	}

    /**
     * Outscan lookup with the dialog 20 flag settings. It commits, so whatever PWBProcedures wrote
     * during the lookup is kept.
     */
    public URIScanInfo getURIforOUTSCAN(String idCode, long batchID, boolean bulkScan, boolean late, int presortNumber, boolean throwUnknownIDException)
            throws ServerArchipelException {

        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            PWBProcedures pwbProcedures = new PWBProcedures(getSession());
            ScanProcedures scanProcedures = new ScanProcedures(getSession(), trans);
            URIScanInfo po = pwbProcedures.getURIforOUTSCAN(trans, idCode, batchID, bulkScan, late, presortNumber, scanProcedures.getShowFlagsPerDialog(20), throwUnknownIDException);

            trans.commit();
            return po;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Processes an outscan through PWBProcedures with dialog 20 settings. -1 goes in the place
     * where processURIforSortDeviceScan passes a delivery note id, and the resulting note is
     * returned after the commit.
     */
    public ClientDeliveryNote processURIForOUTSCAN(long uriID, long batchID, boolean accept, ArrayList scanFlags, boolean late, boolean updateLabel, boolean reopenPresortBatch, long clientIDToMove) throws ServerArchipelException {
        Transaction trans = null;

        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            PWBProcedures pwbProcedures = new PWBProcedures(getSession());
            ScanProcedures scanProcedures = new ScanProcedures(getSession(), trans);
            ClientDeliveryNote cdn = pwbProcedures.processURIForOUTSCAN(trans, uriID, batchID, accept, scanFlags, late, updateLabel, scanProcedures.getShowFlagsPerDialog(20), -1, reopenPresortBatch, clientIDToMove);

            trans.commit();
            return cdn;

        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Asks PWBProcedures which client the item should move to for an on-time or late outscan.
     * Nothing is committed.
     */
    public Client getClientToMove(long uriID, boolean late) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            PWBProcedures pwbProcedures = new PWBProcedures(getSession());
            return pwbProcedures.getClientToMove(trans, uriID, late);

        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Overload that keeps the item's own client, passing -1 as newClientID.
     */
    public PrintQueueResidentialItem reprintLabel(long uriID, long labelPrinterID, long cdnID) throws ServerArchipelException {
        return reprintLabel(uriID, labelPrinterID, cdnID, -1);
    }

    /**
     * Queues one label reprint for an item. The method chooses the client to print (new, pool, or
     * note client for inactive clients) and the delivery note to attach. It commits, or rolls back
     * and returns null when the handler returns.
     */
    public PrintQueueResidentialItem reprintLabel(long uriID, long labelPrinterID, long cdnID, long newClientID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            // Items without product data fall back to a plain UniqueResidentialItem, which then
            // gets its base data in the next step.
            UniqueResidentialItem uri = new UniqueResidentialItemProduct(uriID);
            try {
                pdUniqueResidentialItemProduct.loadInfo(trans, (UniqueResidentialItemProduct) uri);
            } catch (NoDataFoundException ndfe) {
                uri = new UniqueResidentialItem(uriID);
            }

            pdUniqueResidentialItem.loadInfo(trans, uri);

            ClientDeliveryNote cdn = new ClientDeliveryNote(cdnID);
            long id = -1;
            // With a note, the note is loaded and the item client's own note in that batch is
            // looked up (argument 6 as given).
            if (cdnID > 0) {
                pdClientDeliveryNote.loadInfo(trans, cdn);
                //now get the client's delivery note in this batch
                id = pdClientDeliveryNote.getClientDelNoteIDInBatch(trans, uri.getClient().getID(), cdn.getBatch().getID(), 6);
            } 
            // Only the id of the loaded client object is replaced. The client is then read again
            // by that id below.
            if (newClientID > -1) {
                uri.getClient().setID(newClientID);
            }

            // An inactive client is replaced according to the customer setting: 2 takes a pool
            // client, and 1 takes the client of the given note. Any other value keeps the inactive
            // client.
            Client client = pdClient.getClientByID(trans, uri.getClient().getID());
            CustomerResidentialSettings crs = new CustomerResidentialSettings(client.getCustomer().getID());
            pdCustomerResidentialSettings.loadInfo(trans, crs);
            //an inactive client is replaced according to the customer's residential settings
            if (!ABSUtil.isActive(client.getDateActive(), client.getDateInactive())) {
                //check whether inactive client is allowed
                if (crs.getAllowInactiveClients() == 2) {
                    client = pdClient.getPoolClient(trans, crs, client);
                } else if (crs.getAllowInactiveClients() == 1) {
                    client = cdn.getClient();
                }
            }
            uri.setClient(client);
            client.getCustomer().setCustomerResidentialSettings(crs);
            PrintQueueResidentialItem pq = null;
            // The note id used is the client's own note in the batch when found, else the given
            // cdnID when positive, else -1. The layout comes from the customer's residential
            // settings.
            pq = applicationAccessService.createResidentialPrinterQueueRecord(trans, uri, labelPrinterID, crs.getLabelLayout().getID(), id > 0 ? id : (cdnID > 0 ? cdnID : -1), 1, true, false, true);


            trans.commit();
            return pq;
        } catch (Exception e) {
            if (trans != null) {
                trans.rollback();
            }
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Overload for the whole batch with no presort number.
     */
    public ArrayList getDataForCompletnessCheckOutscanSort(long batchID) throws ServerArchipelException {
        return getDataForCompletnessCheckOutscanSort(batchID, -1, -1);
    }

    /**
     * Collects the data for the completeness check before closing. For the whole batch: missing
     * products, incomplete notes, and customers with special scans. For one client: missing
     * products and special scans only.
     */
    public ArrayList getDataForCompletnessCheckOutscanSort(long batchID, long clientID, int presortNumber) throws ServerArchipelException {
        Transaction trans = null;
        ArrayList first = null;
        ArrayList second = null;
        ArrayList third = null;
        try {
            boolean hasSpecialResidentialScan = AppServer.getInstance().hasModule("SPECIALRESIDENTIALSCANS");
            trans = TransactionManager.getInstance().getTransaction(getSession());
            if (clientID == -1) {
                first = pdClientDeliveryNoteLine.getMissingProducts(trans, batchID, -1, presortNumber);
                second = pdClientDeliveryNoteLine.getIncompleteDeliveryNotes(trans, batchID, presortNumber);
                third = null;
                if (hasSpecialResidentialScan) {
                    third = pdCustomer.getCustomersWithSpecialScanInfo(trans, batchID, -1, presortNumber);
                }
            } else {
                first = pdClientDeliveryNoteLine.getMissingProducts(trans, batchID, clientID, presortNumber);
                if (hasSpecialResidentialScan) {
                    second = pdCustomer.getCustomersWithSpecialScanInfo(trans, batchID, clientID, presortNumber);
                }
            }

            // For clientID -1 the list holds three entries, otherwise two. An entry is null when
            // the SPECIALRESIDENTIALSCANS module is off.
            ArrayList result = new ArrayList();
            result.add(first);
            result.add(second);
            if (clientID == -1) {
                result.add(third);
            }
            return result;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Loads the note's lines without a transaction.
     */
    public ArrayList getAllClientDeliveryNoteLines(long clientDeliveryNoteID) throws ServerArchipelException {
        return pdClientDeliveryNoteLine.loadAll(clientDeliveryNoteID);
    }

    /** 
     * Checks whether a batch can be closed: no items of the batch may still be scanned in
     * and every delivery note line must be counted out.
     */
    public boolean canCloseBatch(long batchID) throws ServerArchipelException {
        // Overload for the whole batch, passing -1 as the presort number.
        return canCloseBatch(batchID, -1);
    }

    /**
     * Returns false as soon as any item of the batch, or of the presort number, is still scanned
     * in. Otherwise it returns true only when no delivery note line is left not counted out.
     */
    public boolean canCloseBatch(long batchID, int presortNumber) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            int items = pdUniqueResidentialItem.countItemsScannedInForBatch(trans, batchID, presortNumber);
            if (items > 0) {
                return false;
            }
            return (pdClientDeliveryNoteLine.countDeliveryNoteLineNotCountedOut(trans, batchID, presortNumber) == 0);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Method that returns the BusinessUnit for that the invoices can be emitted 
     * for the given weighing category
     */
    public BusinessUnit getInvoiceBusinessUnit(WeighingCategory wc) throws ServerArchipelException {
        // Null is returned when the lookup fails and the handler returns.
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            return pwbService.getInvoiceBusinessUnit(trans, wc);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return null;
    }

    /**
     * Returns the items of a given ClientDeliveryNoteLine, selected by the delayed flag
     */
    public ArrayList getClientDeliveryNoteLineDelItems(long clientDelNoteLineID, boolean delayed) throws ServerArchipelException {
        // Items of one delivery note line, selected by the delayed flag.
        Transaction trans = null;
        ArrayList result = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            result = pdClientDeliveryNoteLineScan.getClientDeliveryNoteLineDelItems(trans, clientDelNoteLineID, delayed);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return result;
    }

    /**
     * Resident of the customer with the given name. Null is returned when the lookup fails and the
     * handler returns.
     */
    public ClientResident getClientByName(long customerId, String name) throws ServerArchipelException {
        Transaction trans = null;
        ClientResident ret = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            ret = pdClient.getClientByName(trans, customerId, name);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return ret;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }

        return ret;
    }

    /**
     * Delivery point to be put on client delivery note lines
     */
    public long getCLientDeliveryPointForDeliveryNote(long clientID) throws ServerArchipelException {
        // Returns the delivery point pwbService chooses for the client's notes. The initial -1 is
        // overwritten by the result, or the method ends with an exception.
        Transaction trans = null;
        long result = -1;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            result = pwbService.getCLientDeliveryPointForDeliveryNote(trans, clientID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return result;
    }

    /**
     * Notes of the batch for the paternoster. The list is null when the lookup fails and the
     * handler returns.
     */
    public ArrayList<ClientDeliveryNote> getClientDelNotesInBatchForPaterNoster(long batchID) throws ServerArchipelException {
        ArrayList<ClientDeliveryNote> ret = null;
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            ret = pdClientDeliveryNote.getClientDelNotesInBatchForPaterNoster(trans, batchID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return ret;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }

        return ret;
    }

    /**
     * Overload that passes true for bInscan.
     */
    public List<ClientDeliveryNote> getClientDelNotesInBatchForPrint(long batchID, int customerFilter, int presortNumber, ArrayList clientDelNotes) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdClientDeliveryNote.getClientDelNotesInBatchForPrint(trans, batchID, customerFilter, presortNumber, clientDelNotes, true);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public List<ClientDeliveryNote> getClientDelNotesInBatchForPrint(long batchID, int customerFilter, int presortNumber, ArrayList clientDelNotes, boolean bInscan) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdClientDeliveryNote.getClientDelNotesInBatchForPrint(trans, batchID, customerFilter, presortNumber, clientDelNotes, bInscan);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Products of the client invoice category. Null is returned on failure if the handler returns.
     */
    public ArrayList getAllClientInvoiceCategoryProducts(long clientInvoiceCategoryID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdClientInvoiceCategoryProduct.loadAll(trans, clientInvoiceCategoryID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return null;
    }

    public void updateClientInvoiceCategoryProduct(long clientInvoiceCategoryID, ArrayList allProductsPerClientInvoiceCategory) throws ServerArchipelException {
        Transaction trans = null;

        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            // Hands the full product list of the client invoice category to storeAll in one call.
            pdClientInvoiceCategoryProduct.storeAll(trans, clientInvoiceCategoryID, allProductsPerClientInvoiceCategory);

        } catch (Exception e) {
            if (trans != null) {
                trans.rollback();
            }
            ExceptionHandlerServer.handle(e);
        } finally {
            if (trans != null) {
                trans.commit();
            }
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public void deleteClientInvoiceCategoryProduct(long clientInvoiceCategoryID, long productID, long sizeID, long finMethID) throws ServerArchipelException {
        Transaction trans = null;

        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            // Removes one product, size and finishing-method combination from the category. It
            // commits, or rolls back on failure.
            pdClientInvoiceCategoryProduct.remove(trans, clientInvoiceCategoryID, productID, sizeID, finMethID);

            trans.commit();
        } catch (Exception e) {
            if (trans != null) {
                trans.rollback();
            }
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public ArrayList getAllAvailableProductsPerClientInvoiceCategory(long customerID, long clientInvoiceCategoryID) throws ServerArchipelException {
        Transaction trans = null;

        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            // Products that can still be added to the category for the customer.
            return pdClientInvoiceCategoryProduct.getAllAvailableProductsPerClientInvoiceCategory(trans, customerID, clientInvoiceCategoryID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return null;
    }

    public ArrayList getAllClientsPerClientInvoiceCategory(long customerID, long clientInvoiceCategoryID) throws ServerArchipelException {
        Transaction trans = null;

        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            // Clients linked to the category for the customer.
            return pdClientInvoiceCategory.getAllClientsPerClientInvoiceCategory(trans, customerID, clientInvoiceCategoryID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return null;
    }

    public ArrayList getAllClientInvoiceCategoryCharges(long clientInvoiceCategoryID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // Special charges of the category. Null is returned on failure if the handler returns.
            return pdClientInvoiceCategoryCharge.loadAll(trans, clientInvoiceCategoryID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return null;
    }

    /**
     * Loads one charge by category and special charge id, without a transaction.
     */
    public PersistentObject getClientInvoiceCategoryCharge(long parentID, long specialcharge_id) throws ServerArchipelException {
        ClientInvoiceCategoryCharge obj = new ClientInvoiceCategoryCharge();
        obj.setClientInvoiceCategory(new ClientInvoiceCategory(parentID));
        obj.setID(specialcharge_id);
        pdClientInvoiceCategoryCharge.load(obj);
        return obj;
    }

    /**
     * Method to retrieve all the data to create the "Delivery note report"
     */
    public ArrayList printClientDeliveryNoteReport(long buID, long customerID, long minDepartment, long maxDepartment, long minClient, long maxClient, int year, int week, long minBatchnr, long maxBatchnr, long minNote, long maxNote, long lminDate, long lmaxDate) throws ServerArchipelException {
        // Both long dates are converted before the query. The other bounds are passed through as
        // given for the report.
        Date minDate = ABSUtil.fromLongToDate(lminDate);
        Date maxDate = ABSUtil.fromLongToDate(lmaxDate);

        Transaction trans = null;
        ArrayList result = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            result = pdClientDeliveryNote.getCollectionForClientDeliveryNoteReport(trans, buID, customerID, minDepartment, maxDepartment, minClient, maxClient, year, week, minBatchnr, maxBatchnr, minNote, maxNote, minDate, maxDate);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return result;

    }

    public void updateClientInvoiceCategoryCharge(long clientInvoiceCategoryID, ArrayList allChargesPerClientInvoiceCategory) throws ServerArchipelException {
        Transaction trans = null;

        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            // Hands the full charge list of the category to storeAll in one call.
            pdClientInvoiceCategoryCharge.storeAll(trans, clientInvoiceCategoryID, allChargesPerClientInvoiceCategory);

        } catch (Exception e) {
            if (trans != null) {
                trans.rollback();
            }
            ExceptionHandlerServer.handle(e);
        } finally {
            if (trans != null) {
                trans.commit();
            }
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public void deleteClientInvoiceCategoryCharge(long clientInvoiceCategoryID, long specialChargeID) throws ServerArchipelException {
        Transaction trans = null;

        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            // Removes one special charge from the category. It commits, or rolls back on failure.
            pdClientInvoiceCategoryCharge.remove(trans, clientInvoiceCategoryID, specialChargeID);

            trans.commit();
        } catch (Exception e) {
            if (trans != null) {
                trans.rollback();
            }
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Inserts the charge without a transaction and returns its key.
     */
    public long addClientInvoiceCategoryCharge(ClientInvoiceCategoryCharge obj) throws ServerArchipelException {
        return pdClientInvoiceCategoryCharge.create(obj);
    }

    /**
     * Stores the charge without a transaction.
     */
    public void updateClientInvoiceCategoryCharge(ClientInvoiceCategoryCharge obj) throws ServerArchipelException {
        pdClientInvoiceCategoryCharge.store(obj);
    }

    public ArrayList getAllClientDeliveryNoteSpecCharges(long clientDeliveryNoteID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // Special charges of the delivery note. Null is returned on failure if the handler
            // returns.
            return pdClientDeliveryNoteSpecCharge.loadAll(trans, clientDeliveryNoteID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return null;
    }

    /**
     * Loads one charge by id without a transaction.
     */
    public PersistentObject getClientDeliveryNoteSpecCharge(long clientDeliveryNoteSpecChargeID) throws ServerArchipelException {
        ClientDeliveryNoteSpecCharge obj = new ClientDeliveryNoteSpecCharge();
        obj.setID(clientDeliveryNoteSpecChargeID);
        pdClientDeliveryNoteSpecCharge.load(obj);
        return obj;
    }

    public void updateClientDeliveryNoteSpecCharge(long parentID, ArrayList allChargesPerClientDeliveryNote) throws ServerArchipelException {
        Transaction trans = null;

        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            // Hands the note's full charge list to storeAll in one call.
            pdClientDeliveryNoteSpecCharge.storeAll(trans, parentID, allChargesPerClientDeliveryNote);

        } catch (Exception e) {
            if (trans != null) {
                trans.rollback();
            }
            ExceptionHandlerServer.handle(e);
        } finally {
            if (trans != null) {
                trans.commit();
            }
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public void deleteClientDeliveryNoteSpecCharge(long clientDeliveryNoteSpecChargeID) throws ServerArchipelException {
        Transaction trans = null;

        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            // Removes one note charge. It commits, or rolls back on failure.
            pdClientDeliveryNoteSpecCharge.remove(trans, clientDeliveryNoteSpecChargeID);

            trans.commit();
        } catch (Exception e) {
            if (trans != null) {
                trans.rollback();
            }
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Inserts the note charge without a transaction and returns its key.
     */
    public long addClientDeliveryNoteSpecCharge(ClientDeliveryNoteSpecCharge obj) throws ServerArchipelException {
        return pdClientDeliveryNoteSpecCharge.create(obj);
    }

    public void updateClientDeliveryNoteSpecCharge(ClientDeliveryNoteSpecCharge obj) throws ServerArchipelException {
        pdClientDeliveryNoteSpecCharge.store(obj);
    }

    /**
     * ClientDeliveryNoteProcessing recalculates the batches' prices. reprint is passed through,
     * and no transaction is taken here.
     */
    public void recalculatePrices(CallbackObject progress, ArrayList batches, int reprint) throws ServerArchipelException {
        new ClientDeliveryNoteProcessing(getSession()).recalculatePrices(progress, batches, reprint);
    }

	
	/**
	 * Returns the number of delivery notes in the batch
	 * @param batchID		ID of the batch
	 * @throws ServerArchipelException
	 */
	public int getCountDelNote(long batchID) throws ServerArchipelException {
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// On failure 0 is returned if the handler returns.
			return pdBatch.getCountDelNote(trans, batchID); 				
		}catch (Exception e){
			ExceptionHandlerServer.handle(e);
			return 0;
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	/**
	 * Returns true if there is delivery history for the invoice line ID
	 * @param invoiceLine		ID of the invoice line
	 * @throws ServerArchipelException
	 */
	public boolean existsDeliveryHistory(long invoiceLine) throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// On failure false is returned if the handler returns.
			return pdClientDeliveryNote.existsDeliveryHistory(trans, invoiceLine); 				
		}catch (Exception e){
			ExceptionHandlerServer.handle(e);
			return false;
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}			
	}

		
	/**
	 * Retrieves a client delivery note (any) from the batch
	 * @param customerID	ID of the customer
	 * @param batchID		ID of the batch
	 * @throws ServerArchipelException
	 */
	public long getAnyClientDelNoteIDInBatch(long customerID, long batchID) throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// -1 is passed as the last argument. The id of any one note of the customer in the
			// batch is returned.
			return pdClientDeliveryNote.getAnyClientDelNoteIDInBatch(trans, customerID, batchID, -1); 				
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}			
	}

	public Batch getAddedBatch() throws ServerArchipelException {
		// The added batch is kept in AppServer per session, so another session's batch addition is
		// visible here without a database read.
		return AppServer.getInstance().getAddedBatchByAnotherSession(getSession());
	}

	
	public Batch getAddedBatch(Batch forBulkMaster) throws ServerArchipelException {
		// Variant limited to batches added for the given bulk master.
		return AppServer.getInstance().getAddedBatchByAnotherSession(getSession(), forBulkMaster);
	}

	
	public void setAddedBatch(Batch b, Batch mb) throws ServerArchipelException {
		// Records for this session that b was added under master mb. getAddedBatch reads the
		// record back.
		AppServer.getInstance().setAddedBatch(getSession(), b, mb);
	}

	
	public boolean isAddBatchLocked(Batch masterBatch) throws ServerArchipelException {
		// The lock lives in AppServer, so it is shared by the sessions of one server, and the
		// session is passed along.
		return AppServer.getInstance().isBatchAddLocked(masterBatch, getSession());
	}

	
	public void setBatchAddLocked(Batch masterBatch, boolean lock) throws ServerArchipelException {
		// Sets or clears the add lock on the master batch for this session.
		AppServer.getInstance().setBatchAddLocked(getSession(), masterBatch, lock);
	}

		
	/**
	 * Adds unique residential item and returns the ID of the newly created label as output
	 * If necessary, generates the client delivery note
	 * @param urip							Urip object, not saved yet
	 * @param generateClientDeliveryNote	true = check client delivery note existence, and generate if necessary.
	 *  									the created delivery note ID is not returned, use only to put the label in the batch
	 * 	@param labelLayoutID				ID of the label layout
	 * @throws ServerArchipelException
	 *  
	 */
	public long addUniqueResidentialItemForPrintingLabels(UniqueResidentialItemProduct urip, boolean generateClientDeliveryNote, long labelLayoutID) throws ServerArchipelException {
		
		// The item is inserted first and its id is used by the label and the delivery note steps.
		// On failure the rollback removes the insert, but the id obtained is still returned when
		// the handler returns.
		long id = -1;		
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			
			id = pdUniqueResidentialItem.create(trans, urip);
			urip.setID(id);
			
			long clientDeliveryNoteID = -1;			
			if (generateClientDeliveryNote){				
				//check client delivery note existence and generate if necessary
				Batch batch = pwbService.getNextBatchForLabels(trans, urip.getBusinessunit().getID());
				if (batch == null){			
					throw new Exception(getResourceBundle("PWB_Res").getString("cannotGenerateBatch"));
				}else{				
					ClientDeliveryNote cdn = pwbService.getClientDeliveryNoteForLabels(trans, batch, urip.getClient(), urip.getBusinessunit(), urip.getProduct());												
					clientDeliveryNoteID = cdn.getID();				
				}				
			}							
			
			ArrayList al = new ArrayList();
			al.add(urip);				
			// Reprints at the session workstation. The note id is -1 when no note was asked for.
			pwbService.reprintLabels(trans, al, getSession().getWorkstation().getID(), clientDeliveryNoteID, labelLayoutID);			
					
			trans.commit();
		}catch (Exception ex){
			ExceptionHandlerServer.handle(ex);
			if (trans != null){
				trans.rollback();
			}
			return id;
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}		
		return id;			
	}

	
	
	/**
	 * Adds client delivery note lines for counting. If the note already exists,
	 * its timestamp is checked first.
	 * @param customerID	ID of the customer
	 * @param clientId		ID of the client
	 * @throws ServerArchipelException
	 */
	public ArrayList addClientDeliveryNoteLinesForCounting(long customerID, long clientId, long clientDeliveryNoteID, Timestamp cdnTimestamp, long deliveryDate) throws ServerArchipelException{		
		// Adds count lines for the client. When an existing note is given, its timestamp is
		// checked and the record locked first. A changed note is reported with the localized
		// locked message.
		ArrayList data = null;		
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			
			if (clientDeliveryNoteID > 0){
				try{
					ClientDeliveryNote cn = new ClientDeliveryNote(clientDeliveryNoteID);
					cn.setTimestamp(cdnTimestamp);
					pdClientDeliveryNote.checkTimestamp(trans, cn); //check the time stamp, update it if necessary and lock the record		
				}catch(RecordChangedException ex){
					throw new RecordChangedException(ex.getPOUpdateInfo(), getResourceBundle("PWB_Res").getString("ClientDeliveryNote_is_locked"));
				}
			}
						
			data = pdClientDeliveryNoteLine.addClientDeliveryNoteLinesForCounting(trans, customerID, clientId, clientDeliveryNoteID, ABSUtil.fromLongToDate(deliveryDate));
			
			// Only work on an existing note is committed. For a new note (id 0 or less) the lines
			// are returned and the transaction is released without a commit.
			if (clientDeliveryNoteID > 0){
				trans.commit();
			}					
						
		}finally{			
			TransactionManager.getInstance().releaseTransaction(trans);
		}					
		return data;
	}

	
	/**
	 * Checks the export path for the LCT sort
	 * @param path
	 * @throws ServerArchipelException
	 */	
	public byte checkExportPathForLCTSort(String path) throws ServerArchipelException{
		// Checks the LCT sort export path without a transaction and returns the status byte
		// PWBProcedures gives.
		PWBProcedures pwbProcedures = new PWBProcedures(getSession());
		return pwbProcedures.checkExportPathForLCTSort(path);
	}

	public void exportLCTSort(URIScanInfo po, String path, String charset) throws ServerArchipelException{
		PWBProcedures pwbProcedures = new PWBProcedures(getSession());
		// Writes the scan info to the export path with the given charset.
		pwbProcedures.exportLCTSort(po, path, charset);
	}

	public void deleteOldLCTFiles(File parent) throws ServerArchipelException{
		PWBProcedures pwbProcedures = new PWBProcedures(getSession());
		// Deletes the files under parent through PWBProcedures.deleteFiles.
		pwbProcedures.deleteFiles(parent);
	}

	
	/**
	 * Checks if there is a client delivery note in the batch
	 * with another delivery date than the minimum.
	 * @param batchId
	 * @throws ServerArchipelException
	 */
	public boolean getChangeDelDateInBatch(long batchId) throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// True when a note of the batch has a delivery date other than the batch's minimum.
			return pdClientDeliveryNote.getChangeDelDateInBatch(trans, batchId);				
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	/**
	 * Moves the delivery notes of the batch to a new delivery date and books
	 * the delivery and weighing history of closed notes onto that date.
	 */
	public void updateDelDateInBatch(long batchID, long date, ArrayList<Long> selCDNIDs) throws ServerArchipelException{
		// Moves a batch to a new delivery date. For each note already closed, its delivery and
		// weighing history is rebooked under the new date and then added to the history rows of
		// that date. With route scanning on, the selected notes also get new route info; otherwise
		// all notes of the batch get the new date in one update.
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());			
			ArrayList<DTOClientDeliveryNote> list = pdClientDeliveryNote.getClientDelNotesInBatch(trans, batchID);
						
			int isResidentOrPrivatePerson = 0;
			Customer cust=null;

			Date dhDate=null;
			Date newDate = ABSUtil.fromLongToDate(date);		
			// With setting CLIENTINVOICEDBASEDON equal to 0, history uses delivery dates and
			// outgoing quantities. Any other value uses batch dates and incoming quantities.
			int clientInvoicedBasedOn = AppServer.getIntSettingValue("CLIENTINVOICEDBASEDON");
			boolean pwbScanByRoute = AppServer.getBooleanSettingValue("PWBSCANBYROUTE");
			ClientDeliveryNoteProcessing clientDeliveryNoteProcessing = null;
			// The processing helper is created only when PWBSCANBYROUTE is on, since only that
			// branch uses it.
			if (pwbScanByRoute){
				clientDeliveryNoteProcessing = new ClientDeliveryNoteProcessing(getSession());
			}
			if (list != null){	
				// Shared by every route update below, so residential delivery notes already
				// handled in this call can be recognised.
				Set<Long> rdnSet = new HashSet<Long>();					
				for (int i=0;i<list.size();i++){
					DTOClientDeliveryNote note = list.get(i);
					cust = new Customer(note.getCustomerID());
					pdCustomer.loadInfo(trans, cust);
															
					// Only closed notes have history to rebook. Open notes go straight to the
					// route update check.
					if (note.getClosingDate() != null){
						if (clientInvoicedBasedOn == 0) 
							dhDate = note.getDeliveryDate();
						else 
							dhDate = note.getBatchDate();
													
						// 1 marks a resident and 2 a private person. Other values rebook no client
						// history but still update the product history below.
						isResidentOrPrivatePerson = pdClient.isClientResidentOrPrivatePerson(trans, note.getClientID());
						if(isResidentOrPrivatePerson == 1){
							pdDeliveryHistory.updateForClientDeliveryNotesClientResident(trans, note.getClientID(), note.getID(), note.getCustomerID(), dhDate, newDate);
							if(note.getWeighingCategoryID() >0 && note.getGrossWeight()!= 0)									
								pdWeighingHistory.updateWeighingHistoryForClientResident(trans, note.getClientID(), note.getID(), note.getCustomerID(), note.getWeighingCategoryID(), dhDate, newDate);
						}else if (isResidentOrPrivatePerson == 2){
							pdDeliveryHistory.updateForClientDeliveryNotesClientPrivatePerson(trans, note.getClientID(), note.getID(), note.getCustomerID(), dhDate, newDate);
							if(note.getWeighingCategoryID() >0 && note.getGrossWeight()!= 0)									
								pdWeighingHistory.updateWeighingHistoryForClientPrivatePerson(trans, note.getClientID(), note.getID(), note.getCustomerID(), note.getWeighingCategoryID(), dhDate, newDate);
						}

						// History rows are keyed by the note's distribution point and its
						// department.
						DistributionPoint dp = pdClientDeliveryNote.getDistributionPoint(trans, note.getID());
						DeliveryHistory dh = null;
						
						for (int j=0;j<note.getNoteLines().size();j++){
							ClientDeliveryNoteLine line = note.getNoteLines().get(j);																							
							pdProduct.loadInfo(trans, line.getProduct());
							// Looks for the history row of customer, department, point, product,
							// size, finishing method, new date and process business unit. Packs
							// use indication 3 and other products 1.
							dh = pdDeliveryHistory.getUnique(trans, 
									note.getCustomerID(), 
									dp.getDepartment().getID(), 
									dp.getID(), 
									line.getProduct().getID(), 
									line.getSizeDefinition().getID(), 
									line.getFinishingMethod().getID(), 
									newDate, 
									note.getProcessBussinesUnitID(), 
									line.getProduct().getID(),
									line.getProduct().isPack() ? (short) 3 : (short) 1);				
														
							// A missing row is created for the new date with the parent product
							// id, the customer's currency and 0 ordered.
							if (dh == null){
								long parentID = pdProduct.getParentProductId(trans, line.getProduct().getID());
								dh = new DeliveryHistory();						
								dh.setCustomerLink(new CustomerLink(note.getCustomerID()));
								dh.setDepartmentLink(new DepartmentLink(dp.getDepartment().getID()));
								dh.setDistributionPointLink(new DistributionPointLink(dp.getID()));
								dh.setProductLink(new ProductLink(line.getProduct().getID()));
								dh.setParentPackProductID(line.getProduct().getID());
								dh.setParentProductID(parentID);
								dh.setSizeDefinitionLink(new SizeDefinitionLink(line.getSizeDefinition().getID()));
								dh.setFinishingMethod(new FinishingMethod(line.getFinishingMethod().getID()));													
								dh.setCurrency(new Currency(cust.getCurrency().getID()));
								dh.setDeliveryDate(newDate);
								dh.setDayNumber(ABSUtil.getABSDayOfWeek(dh.getDeliveryDate()));
								dh.setWeek(ABSUtil.getWeekNumber(dh.getDeliveryDate()));
								dh.setYear(ABSUtil.getYearNumberOfWeek(dh.getDeliveryDate()));											
								// Delivered quantity example: with CLIENTINVOICEDBASEDON 0, 3
								// scanned out and 2 counted out give 5. Otherwise the scanned-in
								// and counted-in quantities are added.
								dh.setAmountOrdered(0);
								if (clientInvoicedBasedOn == 0) 
									dh.setAmountDelivered(line.getQtyScannedOut()+ line.getQtyCountedOut());
								else 
									dh.setAmountDelivered(line.getQtyScannedIn()+ line.getQtyCountedIn());										
								
								if (line.getProduct().isPack())
									dh.setPackIndication((short) 3);
								else
									dh.setPackIndication((short) 1);	
								dh.setProcessBusinessUnit(new BusinessUnit(note.getProcessBussinesUnitID()));	
								// The note's invoice business unit is used when set. Otherwise the
								// product's invoice business unit for the customer is used.
								if (note.getInvoiceBussinesUnitID() > 0){
									dh.setInvoiceBusinessUnit(new BusinessUnit(note.getInvoiceBussinesUnitID()));
								}
								else{
									dh.setInvoiceBusinessUnit(pdProduct.getInvoiceBusinessUnit(trans, note.getCustomerID(), line.getProduct().getID()));
								}
								pdDeliveryHistory.create(trans, dh);
							}else{ 
								// An existing row accumulates. For example, 10 already delivered
								// plus a line of 5 gives 15.
								if (clientInvoicedBasedOn == 0) 
									dh.setAmountDelivered(dh.getAmountDelivered()+ line.getQtyScannedOut()+ line.getQtyCountedOut());
								else 
									dh.setAmountDelivered(dh.getAmountDelivered()+ line.getQtyScannedIn()+ line.getQtyCountedIn());												
								pdDeliveryHistory.store(trans,dh);
							}		
							// This sits inside the line loop but runs for the first line only, so
							// a note adds its weight once.
							if(j == 0 && note.getWeighingCategoryID() > 0 && note.getGrossWeight() != 0){
							// Weighing history is rebooked only for a note with a weighing
							// category and a gross weight other than 0.
							WeighingHistory wh = pdWeighingHistory.getUnique(trans, note.getCustomerID(), dp.getDepartment().getID(), dp.getID(), note.getWeighingCategoryID(), newDate, note.getProcessBussinesUnitID());
								if (wh == null){	
									wh = new WeighingHistory();
									wh.setCustomerLink(new CustomerLink(note.getCustomerID()));
									wh.setDepartmentLink(new DepartmentLink(dp.getDepartment().getID()));
									wh.setDistributionPointLink(new DistributionPointLink(dp.getID()));
									wh.setWeighingCategoryLink(new WeighingCategoryLink(note.getWeighingCategoryID()));
									wh.setWeighingDate(newDate);
									wh.setDayNumber(ABSUtil.getABSDayOfWeek(wh.getWeighingDate()));
									wh.setWeek(ABSUtil.getWeekNumber(wh.getWeighingDate()));
									wh.setYear(ABSUtil.getYearNumberOfWeek(wh.getWeighingDate()));
									
									// Soil weight is gross minus tare. For example, 12.5 minus 0.5
									// gives 12.0, and clean weight starts at 0.
									wh.setSoilWeight(note.getGrossWeight()- note.getTareWeight());
									wh.setCleanWeight(0.0d);		
									wh.setProcessBusinessUnit(new BusinessUnit(note.getProcessBussinesUnitID()));	
									// Invoice business unit falls back to the process business
									// unit when the note has none.
									wh.setInvoiceBusinessUnit(new BusinessUnit(note.getInvoiceBussinesUnitID() > 0 ? note.getInvoiceBussinesUnitID() : note.getProcessBussinesUnitID()));	
									pdWeighingHistory.create(trans, wh);			
								}else{
									 // An existing weighing row adds this note's soil weight to
									 // its total.
									 wh.setSoilWeight(wh.getSoilWeight()+ note.getGrossWeight()- note.getTareWeight());												
									 pdWeighingHistory.store(trans, wh);
								}
							}
						}
					}
					// With route scanning, a null selection updates every note, and otherwise only
					// the selected note ids are updated.
					if (pwbScanByRoute && ((selCDNIDs == null) || (selCDNIDs.contains(note.getID())))){
						clientDeliveryNoteProcessing.updateDeliveryDateAndRouteInfoOnCDN(trans, note.getID(), 
								newDate, cust.getID(), note.getClientID(), note.getProcessBussinesUnitID(), 
								note.getPackingNoteID(), rdnSet, false, true, null);
					}								
				}
			}		
			// Without route scanning, one update moves the delivery date of all notes in the
			// batch.
			if (!pwbScanByRoute){
				pdClientDeliveryNote.updateDelDateInBatch(trans, batchID, newDate);
			}
			trans.commit();
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}	
	}

	
	public long getMinDeliveryDateInBatch(long batchID) throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The minimum delivery date is returned as a long for the caller.
			return ABSUtil.fromDateToLong(pdClientDeliveryNote.getMinDeliveryDateInBatch(trans, batchID));				
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public boolean existsTouchScreenPageForApplication(int application_id) throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// True when a touch screen page exists for the application id.
			return pdTouchScreenPage.existsTouchScreenPageForApplication(trans, application_id);
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	public int existsURIForCustomerScreenOutscan(long customer_id, int mode) throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Passes the integer answer from pdUniqueResidentialItem for the customer and mode.
			return pdUniqueResidentialItem.existsURIForCustomerScreenOutscan(trans, customer_id, mode);
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	/**
	 * Without the FAKT module this is false without any lookup. Otherwise it is false for an
	 * unknown client or missing billing info, and true when free-of-charge labels remain above 0.
	 */
	public boolean existsFreeChargeLabels(long clientID) throws ServerArchipelException{
		boolean hasModuleFakt = AppServer.getInstance().hasModule("FAKT");
		if (!hasModuleFakt) return false;
		
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());		
			Client client = pdClient.getClientByID(trans, clientID);
			if ((client == null) || (client.getBillingInfo() == null)) return false;			
										
			pdClient.loadDetails(trans, client);			
			return (client.getBillingInfo().getLabelsFreeOfCharge() > 0);
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}	
	}

	
	public long getClientSameShortCountCode(long customerID, long clientID, String shortCountCode) throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Another client of the customer with the same short count code, as
			// pdClientContactPerson's client counterpart reports it.
			return pdClient.getClientSameShortCountCode(trans, customerID, clientID, shortCountCode);	
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	// Start: LTXSortingMethod
	public ArrayList getAllLTXSortingMethods(SelectionCriteria sc) throws Exception {
		// Generic handlers for LTXSortingMethod. Reading, creating, updating and deleting go
		// through the GenericManager helpers with the class as key.
		return genericGetAll(sc, LTXSortingMethod.class);
	}

	
    public PersistentObject getLTXSortingMethod(long id) throws Exception {
    	return genericLoad(id, LTXSortingMethod.class);
    }

    
    public long addLTXSortingMethod(PersistentObject obj) throws Exception {
    	return genericCreate(obj);
	}

    
    public void updateLTXSortingMethod(PersistentObject obj) throws Exception {    	
    	genericUpdate(obj);
	}

    
    public void deleteLTXSortingMethod(long id) throws Exception {
    	genericDelete(id, LTXSortingMethod.class);
	}

    // Stop: LTXSortingMethod
	
	// Start: ClientInvoiceCategory
    public ArrayList<ClientInvoiceCategory> getAllClientInvoiceCategoryForWeb(long customerID, boolean onlyDefault) throws ServerArchipelException {
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Client invoice categories of the customer for the web, only the default one when
			// onlyDefault is set.
			return pdClientInvoiceCategory.getAllClientInvoiceCategoryForWeb(trans, customerID, onlyDefault);				
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	// Stop: ClientInvoiceCategory
    
	// Start: ProductListPerCustomer
    public DTOSelectClient getClientForExactMatchingShortCode(long customerID, String code) throws ServerArchipelException{
    	Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Client whose short code matches code exactly, for the customer.
			return pdClient.getClientForExactMatchingShortCode(trans, customerID, code); 				
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
    }

    public ArrayList getAllClientsForShortCode(long customerID, String code, boolean showParticipantsOnly) throws ServerArchipelException{
    	Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Clients whose short code matches, optionally only participants.
			return pdClient.getAllClientsForShortCode(trans, customerID, code, showParticipantsOnly); 				
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}    	
    }

    public DTOSelectProductSizeFinMethod getPSFMForExactMatchingShortCode(long customerID, String shortCode) throws ServerArchipelException{
    	Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Product, size and finishing-method combination whose short code matches exactly.
			return pDProductListPerCustomer.getPSFMForExactMatchingShortCode(trans, customerID, shortCode); 				
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}  
    }

    public ArrayList getAllPSFMForShortCode(long customerID, String shortCode) throws ServerArchipelException{
    	Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// All combinations matching the short code for the customer.
			return pDProductListPerCustomer.getAllPSFMForShortCode(trans, customerID, shortCode);
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}  
    }
    // Stop: ProductListPerCustomer					


	public boolean showClientBillingTabOnWeb(long customerID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Whether the client billing tab is shown on the web for the customer.
			return pdClientInvoiceCategory.showClientBillingTabOnWeb(trans, customerID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getCommandForMovingDevice(long workstationID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Pending commands for the moving device of the workstation.
			return pdLTXSortingDeviceMessage.getCommandForMovingDevice(trans, workstationID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getGarmentsPerClient(long clientID, boolean delayedProducts) throws ServerArchipelException {
		ArrayList ret = null;
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Garments of the client, or only delayed ones. Null is returned on failure if the
			// handler returns.
			ret = pdUniqueResidentialItem.getGarmentsPerClient(trans, clientID, delayedProducts);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return ret;
	}

	public ArrayList<DTOClientDeliveryNoteForWeb> getClientDeliveryNotes(long clientID)
			throws ServerArchipelException {
		ArrayList ret = null;
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Delivery notes of the client for the web. Null is returned on failure if the handler
			// returns.
			ret = pdClientDeliveryNote.getClientDeliveryNotes(trans, clientID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return ret;
	}

	public boolean clientHasInvoices(long clientID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Returns true when the lookup fails and the handler returns, the same answer as when
			// invoices exist.
			return pdUniqueResidentialItem.clientHasInvoices(trans, clientID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return true;
	}

	public ArrayList getClientInvoices(long clientID) throws ServerArchipelException {
		ArrayList ret = null;
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Invoices of the client. Null is returned on failure if the handler returns.
			ret = pdUniqueResidentialItem.getClientInvoices(trans, clientID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return ret;
	}

	public ArrayList getCustomersForNewSortSession(SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Customers available for a new sort session.
			return pdCustomer.getCustomersForNewSortSession(trans, sc);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Starts a sort-device session for a batch. An existing batch is set to status 3; with batchID
	 * -1 a new batch is made for the customer with origin 7 and status 3. The session is linked to
	 * the workstation's sorting station and to the sort type of the customer's sorting method, and
	 * clients are attached to locations for sort type 0. The method returns true after the try.
	 */
	public boolean createNewSessionForSortDeviceScan(long batchID, Customer customer, long workStationID)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// A placeholder batch object is built first and replaced by pwbService.makeBatch when
			// the id is -1.
			Batch batch = new Batch(batchID);
			if (batchID != -1) {
				pdBatch.loadInfo(trans, batch);
				batch.setStatus(3);
				pdBatch.storeInfo(trans, batch);
			} else {
				batch = pwbService.makeBatch(trans, customer.getID());
				batch.setOrigin(7);
				batch.setStatus(3);
				pdBatch.create(trans, batch);
			}
			LTXSortSession sortSession = new LTXSortSession();
			long sortingStationID = -1;

			// The lowest sorting station id of the workstation is taken. No station gives -1.
			String sqlString = ""
					+ " SELECT MIN(T.LTXSORTINGSTATION_ID)"
					+ " FROM LTXSORTINGSTATION T, WORKSTATION W"
					+ " WHERE T.WORKSTATION_ID = W.WORKSTATION_ID "
					+ " ";
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("W.WORKSTATION_ID", 1,
					Long.valueOf(workStationID), 9);
			sortingStationID = ABSUtil.toLong(pdBatch.selectOneColumnGeneric(trans, sqlString, sc), -1);

			sortSession.setLtxSortingStation(new LTXSortingStation(sortingStationID));
			// Sort type comes from the customer's sorting method, and a missing value gives 0.
			sqlString = ""
					+ " SELECT LSM.SORTTYPE"
					+ " FROM LTXSORTINGMETHOD LSM"
					+ " WHERE 1 = 1 "
					+ " ";
			sc = new SelectionCriteria();
			sc.addCondition("LSM.LTXSORTINGMETHOD_ID", 1, customer.getCustomerResidentialSettings()
					.getLtxSortingMethod().getID(), 9);
			int sortType = ABSUtil.toInt(pdBatch.selectOneColumnGeneric(trans, sqlString, sc), 0);
			sortSession.setSortType(sortType);
			sortSession.setBatch(batch);
			sortSession.setCustomer(new Customer(customer.getID()));
			pdLTXSortSession.create(trans, sortSession);

			// Only sort type 0 attaches clients to locations up front. batchID is passed as
			// received, which is -1 for a newly made batch.
			if (sortType == 0) {
				pwbService.attachClientsToLocations(trans, customer, batchID, sortingStationID, sortSession.getID());
			}
			trans.commit();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return true;
	}

	public ArrayList getAllBatchesForSortDeviceScan(long customerID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdBatch.getAllBatchesForSortDeviceScan(trans, customerID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList<Client> getAllClientsForWebReporting(long customerId, String departments)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdClient.getAllClientsForWebReporting(trans, customerId, departments);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList<Client> getAllClientsForWebReporting(long customerId, List<Long> departmentIds)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdClient.getAllClientsForWebReporting(trans, customerId, departmentIds);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public boolean existsInvoiceContactPerson(long clientID, long currentContactID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdClientContactPerson.existsInvoiceContactPerson(trans, clientID, currentContactID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public Client getClientInfoForUniqueResidentialItem(long uniqueResidentialItemId) throws ServerArchipelException {
		Transaction trans = null;
		Client client = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			client = pdUniqueResidentialItem.getClientInfoForUniqueResidentialItem(trans, uniqueResidentialItemId);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return client;
	}

	public long existsUniqueResidentialItemForIDcode(String IDCODE, long webUserPlantID, long clientID, boolean seqOne,
			long customerID, UniqueIdConfiguration foundConfiguration) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdUniqueResidentialItem.existsUniqueResidentialItemForIDcode(trans, IDCODE, webUserPlantID, clientID,
					seqOne, customerID, foundConfiguration);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public long existsSecondaryUniqueResidentialItemForIDcode(String IDCODE, long webUserPlantID, long clientID,
			long customerID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdUniqueResidentialItem.existsSecondaryUniqueResidentialItemForIDcode(trans, IDCODE,
					webUserPlantID, clientID, customerID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public void updateSendInvoiceTo(long clientID, long webUserID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdClientBillingInfo.updateSendInvoiceTo(trans, clientID, webUserID);
			trans.commit();
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Handles one item from the sort device. It finds or creates the client's location in the
	 * session, finds or creates the location contents with a delivery note, and then either
	 * outscans a known item onto that note or counts an unidentified product onto a note line.
	 * Everything is committed together.
	 */
	public void processURIforSortDeviceScan(UniqueResidentialItem uri, long batchID, long clientID,
			long ltxSortSessionID, long ltxSortingStationID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			ScanProcedures scanProcedures = new ScanProcedures(getSession(), trans);
			// DECODE turns the participant flag into 1 for 'Y' and 0 otherwise. A missing row
			// gives -1, which counts as not participating.
			String sqlString = ""
					+ " SELECT DECODE (CR.LAUNDRYSERVICESPARTICIPANT, 'Y', 1, 0 )"
					+ " FROM CLIENT CL, CLIENTRESIDENT CR"
					+ " WHERE CL.CLIENT_ID = CR.CLIENT_ID ";
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("CL.CLIENT_ID", 1, Long.valueOf(clientID), 9);
			boolean isLaundryServicesParticipant = ABSUtil.toLong(pdClient.selectOneColumnGeneric(trans, sqlString, sc),
					-1) == 1;

			PWBProcedures pwbProcedures = new PWBProcedures(getSession());
			LTXSortSessionLocation ltxSortSessionLocation = null;
			Client client = null;
			DTOSortingLocations dto = null;

			// An existing location for the client in the session gets one more item. The client is
			// loaded with details for the steps below.
			ArrayList sortSessionLocationList = pdLTXSortSessionLocation.getCollectionForProcessSortDeviceScan(trans,
					ltxSortSessionID, clientID, isLaundryServicesParticipant);
			if (sortSessionLocationList != null && sortSessionLocationList.size() > 0) {
				ltxSortSessionLocation = (LTXSortSessionLocation) sortSessionLocationList.get(0);
				int itemsInLocation = ltxSortSessionLocation.getItemsInLocation();
				pdLTXSortSessionLocation.updateColumn(trans, "LTXSORTSESSIONLOCATION", "ITEMSINLOCATION", ltxSortSessionLocation
						.getID(), itemsInLocation + 1);
				client = pdClient.getClientByID(trans, clientID);
				pdClient.loadDetails(trans, client);
			} else {
				// Without a location, the first free station location is used, and a new session
				// location is created for the client with one item.
				ArrayList dtoVSortingLocationList = pdLTXSortingStationLocation
						.getSortingstationLocationForSortDeviceScan(trans, ltxSortingStationID);
				if (dtoVSortingLocationList != null && dtoVSortingLocationList.size() > 0) {
					dto = (DTOSortingLocations) dtoVSortingLocationList.get(0);

					ArrayList clientList = new ArrayList();
					clientList = pdClient.getClientsInBatchForSortDeviceScan(trans, -1, -1, clientID);
					if (clientList != null && clientList.size() > 0) {
						client = (Client) clientList.get(0);
						ltxSortSessionLocation = pwbService.makeLTXSortSessionLocation(ltxSortSessionID, dto, client
								.getLegacyCode());
						// Non-participants get a sort string of 80 'Z' characters.
						if (!isLaundryServicesParticipant)
							ltxSortSessionLocation.setSortString(ABSUtil.LeftPad("", 80, 'Z'));
						ltxSortSessionLocation.setItemsInLocation(1);
						pdLTXSortSessionLocation.create(trans, ltxSortSessionLocation);
					}
				}
			}
			// No location could be found or made: returns without commit, and the finally releases
			// the transaction.
			if (ltxSortSessionLocation == null)
				return;

			LTXSortSessionLocContents ltxSortSessionLocContents = pwbService.makeLTXSortSessionLocContents(client,
					ltxSortSessionLocation.getID(), client.getCustomer().getName());

			long ltxSortSessionLocContentsID = -1;
			try {
				// A missing contents row for location and client is only logged. The id stays -1,
				// and the contents are created below.
				ltxSortSessionLocContentsID = HelperService.getIDByCode(trans,
						"LTXSORTSESSIONLOCCONTENTS", "LTXSORTSESSIONLOCCONTENTS_ID",
						"LTXSORTSESSIONLOCATION_ID", Long.valueOf(ltxSortSessionLocation.getID()),
						"CLIENT_ID", Long.valueOf(client.getID()));
			} catch (ServerArchipelException sae) {
				ExceptionHandlerServer.handleWithLogOnly(sae, "LTXSORTSESSIONLOCCONTENTS not found for "
						+ "LTXSORTSESSIONLOCATION_ID" + "=" + ltxSortSessionLocation.getID()
						+ " AND " + "CLIENT_ID" + "=" + client.getID() + ". will create it");
			}
			if (ltxSortSessionLocContentsID != -1) {
				ltxSortSessionLocContents.setID(ltxSortSessionLocContentsID);
				pdLTXSortSessionLocContents.loadInfo(trans, ltxSortSessionLocContents);
			}

			ClientDeliveryNote cdn = null;
			if (client != null) {
				// A delivery note is created only when there is no contents row yet, or the row
				// has no note.
				if (ltxSortSessionLocContentsID == -1
						|| (ltxSortSessionLocContentsID != -1 && ltxSortSessionLocContents.getClientDeliveryNote() == null)) {

					Customer customer = client.getCustomer();
					pdCustomer.loadInfo(trans, customer);
					customer.setPwbDeliveryDays(pdCustomer.getAllDeliveryDays(trans, customer.getID(), 5));
					customer.setCustomerResidentialSettings(new CustomerResidentialSettings(customer.getID()));
					pdCustomerResidentialSettings.loadInfo(trans, customer.getCustomerResidentialSettings());
					Batch batch = new Batch(batchID);
					pdBatch.loadInfo(trans, batch);
					// Origin 4 and the session's current business unit are passed as given. The
					// customer is loaded with delivery days and residential settings first.
					cdn = pwbProcedures.createClientDeliveryNote(trans, batch, client, null, null, null, null, 0.0, 0.0, 0,
							null, null, null, 4, true, false, false, getSession()
									.getCurrentBusinessUnit() , false);
					LTXSortingStationLocation ltxSortingStationLocation = dto != null ? new LTXSortingStationLocation(dto
							.getSortingStationLocationID()) : null;
					if (ltxSortingStationLocation != null)
						pdLTXSortingStationLocation.loadInfo(trans, ltxSortingStationLocation);

					// Box number is row times 10 plus position, for example row 3 and position 4
					// give 34. Without a station location, the session location's row and position
					// codes are used, with 1 as the fallback passed to ABSUtil.toInt.
					cdn.setBoxNumber(ABSUtil.toInt(ltxSortingStationLocation != null ? ltxSortingStationLocation.getRow()
							* 10 + ltxSortingStationLocation.getPosition() : ABSUtil.toInt(ltxSortSessionLocation
							.getRowCode(), 1)
							* 10 + ABSUtil.toInt(ltxSortSessionLocation.getPositionCode(), 1), 0));
					cdn.setRoomNumber(ltxSortSessionLocContents.getRoom());
					pdClientDeliveryNote.create(trans, cdn);
					ltxSortSessionLocContents.setClientDeliveryNote(cdn);
					ltxSortSessionLocContents.setCustomerName(customer.getName());

					// The contents row is inserted when it was not found and stored otherwise, now
					// pointing at the new note.
					if (ltxSortSessionLocContentsID == -1) {
						pdLTXSortSessionLocContents.create(trans, ltxSortSessionLocContents);
					} else {
						pdLTXSortSessionLocContents.store(trans, ltxSortSessionLocContents);
					}
				}
			}

			// A known item (id above -1) is outscanned through PWBProcedures onto the contents'
			// note. An item with product data but no id adds one counted-out unit to a note line.
			if (uri != null) {
				if (uri.getID() > -1) {
					pwbProcedures = new PWBProcedures(getSession());
					pwbProcedures.processURIForOUTSCAN(trans, uri.getID(), batchID, true, null, false, false,
							scanProcedures.getShowFlagsPerDialog(20), ltxSortSessionLocContents
									.getClientDeliveryNote().getID(), false);
				} else if (uri instanceof UniqueResidentialItemProduct) {
					ClientDeliveryNoteLine cdnl = null;
					UniqueResidentialItemProduct urip = (UniqueResidentialItemProduct) uri;
					long cdnlID = pdClientDeliveryNoteLine
							.getUniqueClientDeliveryNoteLine(trans,
									(cdn == null ? ltxSortSessionLocContents.getClientDeliveryNote().getID() : cdn
											.getID()), urip.getProduct().getID(), urip.getSizeDefinition().getID(), urip
											.getFinishingMethod().getID());
					// An existing line for product, size and finishing method gets one more
					// counted out. Otherwise a new line with origin 4 starts at 1, with the
					// product's invoice business unit for the customer.
					if (cdnlID > 0) {
						cdnl = new ClientDeliveryNoteLine(cdnlID);
						pdClientDeliveryNoteLine.loadInfo(trans, cdnl);
						cdnl.setQtyCountedOut(cdnl.getQtyCountedOut() + 1);
						pdClientDeliveryNoteLine.store(trans, cdnl);
					} else {
						cdnl = new ClientDeliveryNoteLine();
						cdnl.setClientDeliveryNote(cdn == null ? ltxSortSessionLocContents.getClientDeliveryNote()
								: cdn);
						cdnl.setOrigin(4);
						cdnl.setProduct(urip.getProduct());
						cdnl.setSizeDefinition(urip.getSizeDefinition());
						cdnl.setFinishingMethod(urip.getFinishingMethod());
						cdnl.setQtyCountedOut(1);
						cdnl.setInvoiceBusinessUnit(pdProduct.getInvoiceBusinessUnit(trans, client.getCustomer().getID(), urip.getProduct()
								.getID()));
						pdClientDeliveryNoteLine.create(trans, cdnl);
					}
				}
			}
			trans.commit();
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Renumbers the notes' sequence numbers 1, 2, 3 and so on in the sort order, in two passes
	 * within one transaction.
	 */
	public void sortClientDelNotesSortDevice(long batchID, long customerID, long routeID, int presortNumber,
			int sortOrder) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ArrayList notes = pdClientDeliveryNote.getCollectionForSort(trans, batchID, customerID, routeID,
					presortNumber, sortOrder);
			// shift the current sequence numbers out of the way before renumbering from 1
			if (notes != null) {
				// Example: notes A with number 2 and B with number 1, sorted A then B, become
				// 10002 and 10001, then A 1 and B 2. Without the shift, A would get 1 while B
				// still held 1.
				for (Iterator it = notes.iterator(); it.hasNext();) {
					ClientDeliveryNote cdn = (ClientDeliveryNote) it.next();
					pdClientDeliveryNote.updateColumn(trans, "CLIENTDELIVERYNOTE", "CLIENTDELIVERYNOTE_ID", cdn
							.getID(), "SEQUENCENUMBER", cdn.getSequenceNumber() + 10000, 2);
				}
			}
			int sequencenumber = 0;

			if (notes != null) {
				for (Iterator it = notes.iterator(); it.hasNext();) {
					ClientDeliveryNote cdn = (ClientDeliveryNote) it.next();
					sequencenumber++;
					pdClientDeliveryNote.updateColumn(trans, "CLIENTDELIVERYNOTE", "CLIENTDELIVERYNOTE_ID", cdn
							.getID(), "SEQUENCENUMBER", sequencenumber, 2);
				}
			}

			trans.commit();
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

    public void cancelSortDeviceScan (long uriID) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            // PWBProcedures undoes the sort-device scan of the item, and the commit keeps the
            // change.
            PWBProcedures pwbProcedures = new PWBProcedures (getSession ());
            pwbProcedures.cancelSortDeviceScan (trans, uriID);
            trans.commit ();
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
    }

    public DTOSortBatchQuantities getQuantitiesForSortDeviceScan (long ltxSortingStationID, long customerID, long workStationID) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            // Quantities per sorting station, customer and workstation for the sort screen.
            return pdClient.getQuantitiesForSortDeviceScan (trans, ltxSortingStationID, customerID, workStationID);
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
    }

    public void releaseUnusedForSortDeviceScan (long ltxSortSessionID) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            // Frees the session locations that were not used, and commits.
            pdLTXSortSessionLocation.releaseUnusedForSortDeviceScan (trans, ltxSortSessionID);
            trans.commit ();
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
    }

    @Override
    public ArrayList<UniqueResidentialItemFlag> loadResidentialFlagsForWeb (long parentID, long webUserLangID) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            // Flags of the item for the web in the web user's language.
            return pdUniqueResidentialItemFlag.loadResidentialFlagsForWeb (trans, parentID, webUserLangID);
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
    }

    public ArrayList getAllSortingStationLocationsForDeviceScanInfo (long sortSessionID) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            // Station locations of the session for the device scan info.
            return pdLTXSortingStationLocation.getAllSortingStationLocationsForDeviceScanInfo (trans, sortSessionID);
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
    }

    @Override
    public ArrayList<DTOResidentialItemScan> getScansForUniqueItem (long residentialItemID) throws ServerArchipelException {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            // Scans recorded for the item.
            return pdResidentialItemScan.getScansForUniqueItem (trans, residentialItemID);
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
    }

    /**
     * Ends a sort-device session. If the batch is not in status 4, it is closed through closeBatch
     * with no employee (-1) and date -999. The notes are then updated for the session and returned
     * after the commit.
     */
    public ArrayList offLoadSessionForSortDeviceScan (long batchID, long ltxSortSessionID) throws ServerArchipelException
    {
        ArrayList cdnList = new ArrayList ();
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            long batchStatus = -1;
            String sqlString = " SELECT B.STATUS FROM BATCH B WHERE 0 = 0 ";
            SelectionCriteria sc = new SelectionCriteria ();
            sc.addCondition ("B.BATCH_ID", 1, Long.valueOf (batchID), 9);
            batchStatus = ABSUtil.toLong ( pdBatch.selectOneColumnGeneric (trans, sqlString, sc), -1 );
            // Status 4 is taken as already closed, so closeBatch is not called again.
            boolean isBatchAlreadyClosed = batchStatus == 4;
            if ( !isBatchAlreadyClosed )
            {
                ArrayList batchList = new ArrayList ();
                // closeBatch takes the batches loaded (its batch date dates the delivery history)
                Batch batch = new Batch (batchID);
                pdBatch.loadInfo (trans, batch);
                batchList.add ( batch );
                closeBatch ( new CallbackObject (), batchList, -1, false, -999, false );
            }

            // The notes are updated after the close and returned after the commit.
            cdnList = pdClientDeliveryNote.updateCDNForSortDeviceScan (trans, batchID, ltxSortSessionID);
            trans.commit ();
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
        return cdnList;
    }

    public ArrayList<LTXSortSessionLocContents> offLoadGetLocationsForSortDeviceScan (long ltxSortSessionID) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            return pdLTXSortSessionLocContents.offLoadGetLocationsForSortDeviceScan (trans, ltxSortSessionID);
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
    }

    /**
     * The list holds LTXSortSessionLocContents objects, and each one's session location is
     * removed. The method commits and returns null.
     */
    public LTXSortSessionLocContents offLoadDeleteLocationForSortDeviceScan (ArrayList ltxSortSessionLocationIDList) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            if ( ltxSortSessionLocationIDList != null && !ltxSortSessionLocationIDList.isEmpty () )
            {
                for (Iterator it = ltxSortSessionLocationIDList.iterator (); it.hasNext ();)
                {
                    LTXSortSessionLocContents ltxSortSessionLocContents = (LTXSortSessionLocContents) it.next ();
                    pdLTXSortSessionLocation.remove (trans, ltxSortSessionLocContents.getLtxSortSessionLocation ().getID ());
                }
            }
            trans.commit ();
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
        return null;
    }

    public ArrayList getCommandsForDevice (long workstationID, int messagetype, ArrayList actionList)
            throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            // Commands for the device of the workstation by message type, limited to the given
            // actions.
            return pdLTXSortingDeviceMessage.getCommandsForDevice (trans, workstationID, messagetype, actionList);
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
    }

    /**
     * Returns -1 when the corrected note is invoiced, -2 when it is already corrected by another
     * note, and 0 otherwise. 0 is also returned when the checks fail and the handler returns.
     */
    public int verifyCorrectedNote (long correctionNoteId, long correctedNoteId) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );

            boolean isInvoiced = pdClientDeliveryNote.isNoteInvoiced ( trans, correctedNoteId );

            if ( isInvoiced )
                return -1;

            boolean isAlreadyCorrected = pdClientDeliveryNote.isNoteAlreadyCorrected ( trans, correctedNoteId, correctionNoteId );

            if ( isAlreadyCorrected )
                return -2;
        }
        catch ( Exception e )
        {
            ExceptionHandlerServer.handle ( e );
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction ( trans );
        }
        return 0;
    }

    @Override
    public DTOUniqueResidentialItemWeb existsUniqueResidentialItemForIDcode (String IDCODE, long customerID, boolean seqOne) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            // Web lookup of an item by ID code for the customer, as a DTO.
            return pdUniqueResidentialItem.existsUniqueResidentialItemForIDcode (trans, IDCODE, customerID, seqOne);
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
    }

    @Override
    public DTOUniqueResidentialItemWeb existsSecondaryUniqueResidentialItemForIDcode (String IDCODE, long customerID) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            // Web lookup by secondary ID code for the customer.
            return pdUniqueResidentialItem.existsSecondaryUniqueResidentialItemForIDcode (trans, IDCODE, customerID);
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
    }

    @Override
    public DTOUniqueResidentialItemWeb existsUniqueResidentialItemForIDcodeAndPlant (String IDCODE, long webUserPlantID, boolean seqOne) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            // Web lookup by ID code within the plant.
            return pdUniqueResidentialItem.existsUniqueResidentialItemForIDcodeAndPlant (trans, IDCODE, webUserPlantID, seqOne);
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
    }

    @Override
    public DTOUniqueResidentialItemWeb existsSecondaryUniqueResidentialItemForIDcodeAndPlant (String IDCODE, long webUserPlantID) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            // Web lookup by secondary ID code within the plant.
            return pdUniqueResidentialItem.existsSecondaryUniqueResidentialItemForIDcodeAndPlant (trans, IDCODE, webUserPlantID);
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
    }

    @Override
    public long existsRaggedItemForIDcode (String IDCODE, long webUserPlantID, boolean primaryID) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            // Ragged item id for the code in the plant, by primary or secondary code.
            return pdRaggedResidentialItem.existsRaggedItemForIDcode (trans, IDCODE, webUserPlantID, primaryID);
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
    }

    @Override
    public DTOUniqueResidentialItemWeb loadUniqueResidentialItemForWeb (long itemID, long languageID) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            // Loads the item for the web in the given language.
            return pdUniqueResidentialItem.loadUniqueResidentialItemForWeb (trans, itemID, languageID);
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
    }

    public ClientResident addClientResidentForWeb (ClientResident clientResident) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            // Returns the same object it was given. The create's return value is not kept, so
            // callers read the result from the object.
            pdClient.create (trans, clientResident);
            trans.commit ();
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
        return clientResident;
    }

    public ClientResident updateClientResidentForWeb (ClientResident clientResident) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            // Stores the resident with full data and returns the same object.
            pdClient.store (trans, clientResident);
            trans.commit ();
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
        return clientResident;
    }

    public ClientResident updateClientResidentInfoForWeb (ClientResident clientResident) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            // Stores only the base info of the resident through storeInfo and returns the same
            // object.
            pdClient.storeInfo (trans, clientResident);
            trans.commit ();
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
        return clientResident;
    }

    public boolean isBatchClosed (long batchId) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            // Closed state of the batch as pdBatch reports it.
            return pdBatch.isBatchClosed (trans, batchId);
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
    }

    public URIScanInfo getURIforOUTSCANSORTDEVICEProcessCount (URIScanInfo usi, long ltxsortsessionID) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            new PWBProcedures (getSession ());
            // Fills row and position codes into the passed scan info for the session and returns
            // that same object.
            pdLTXSortingStation.loadRowCodeAndPositionCode (trans, usi, ltxsortsessionID);
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
        return usi;
    }

    public ArrayList getPrintQueueResidentialItemsPerClient (long clientID, long fromDate) throws ServerArchipelException
    {
        ArrayList ret = null;
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            // Print queue entries of the client from fromDate on. Null is returned on failure if
            // the handler returns.
            ret = this.pdPrintQueueResidentialItem.getPrintQueueResidentialItemsPerClient (trans, clientID, ABSUtil.fromLongToDate ( fromDate ));
        }
        catch ( Exception e )
        {
            ExceptionHandlerServer.handle ( e );
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
        return ret;
    }

    public void updateAllPrintQueueResidentialItem (ArrayList clientIDs, boolean charge) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            // Sets the charge choice on the queue entries of the listed clients. It commits, or
            // rolls back on failure.
            this.pdPrintQueueResidentialItem.updateAllPrintQueueResidentialItem (trans, clientIDs, charge);
            trans.commit ();
        }
        catch ( Exception ex )
        {
            ExceptionHandlerServer.handle ( ex );
            if ( trans != null )
                trans.rollback ();
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
    }

    public boolean existsCustomersInBatchForDeliveryNotePrinting (long batchID, int[] printCDN) throws ServerArchipelException {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            // Whether customers in the batch need delivery note printing for the given print
            // options.
            return pdBatch.existsCustomersInBatchForDeliveryNotePrinting (trans, batchID, printCDN);
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
    }

    public ArrayList getCollectionForSwitchBoard (SelectionCriteria sc) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            // Clients for the switchboard screen matching the criteria.
            return pdClient.getCollectionForSwitchBoard (trans, sc);
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
    }

    public boolean hasProductsAlreadyLinkedToClientCategory (long clientCategoryID,
            long inventoryCategoryID) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            // Whether products are already linked to the client category for the inventory
            // category.
            return pdClientCategoryInventory.hasProductsAlreadyLinkedToClientCategory (trans, clientCategoryID,
                                                                                       inventoryCategoryID);
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
    }

    public void copyProductsFromInventoryCategory (CallbackObject progress, long fromInventoryCategoryID,
                                                   long toInventoryCategoryID, long toCustomerID,
                                                   boolean eraseProducts, int useForInvoicing) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            // Copies products between inventory categories for the target customer, optionally
            // erasing first. It commits, or rolls back on failure.
            pdInventoryCategoryProduct.copyProductsFromInventoryCategory (progress, trans, fromInventoryCategoryID,
                                                                            toInventoryCategoryID, toCustomerID,
                                                                            eraseProducts, useForInvoicing);
            trans.commit ();
        }
        catch ( Exception ex )
        {
            if ( trans != null )
                trans.rollback ();
            ExceptionHandlerServer.handle ( ex );
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
    }

    public boolean existsInventoryCategoryForProduct (long productID) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            // Whether any inventory category holds the product.
            return pdInventoryCategoryProduct.existsInventoryCategoryForProduct (trans, productID);
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
    }

    public Boolean[] getAllUsedForOptionSelected (long inventoryCategoryID,
            long customerID) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            // Per-option "used for" flags of the inventory category for the customer.
            return pdInventoryCategory.getAllUsedForOptionSelected (trans, inventoryCategoryID, customerID);
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
    }

    public void moveRentForCustomer (long customerID, long clientID, long newClientID, long reasonCodeID, int mode) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            // Moves the client's rent to newClientID with the given reason code and mode.
            // moveClient picks modes 1 to 3 from the customers' rent settings.
            pdResidentialRent.moveRentForCustomer (trans, customerID, clientID, newClientID, reasonCodeID, mode);
            trans.commit ();
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
    }

    public ArrayList<ClientRentAdjustmentView> loadAllForClientScreen (long clientID) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            // Rent adjustments of the client for the client screen.
            return pdClientRentAdjustment.loadAllForClientScreen (trans, clientID);
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
    }

    public ArrayList getAllClientResidentsActiveOnDelivDate (SelectionCriteria sc, boolean onlyActive, long deliveryDate) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            // Residents active on the delivery date, which is converted from the long.
            return pdClient.getCollectionResidents (trans, sc, onlyActive, ABSUtil.fromLongToDate ( deliveryDate ));
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
    }

    public ArrayList getAllClientPrivatePersonsActiveOnDelivDate (SelectionCriteria sc, boolean onlyActive, long deliveryDate) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            // Private persons active on the delivery date.
            return pdClient.getCollectionPrivatePersons (trans, sc, onlyActive, ABSUtil.fromLongToDate ( deliveryDate ));
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
    }

    public void closeCorrectionClientDeliveryNote ( ClientDeliveryNote cdn ) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );

            ClientDeliveryNoteProcessing cdnProc = new ClientDeliveryNoteProcessing(getSession ());
            // Closes a correction note in its own batch with the flags passed here. It commits, or
            // rolls back on failure.
            cdnProc.closeClientDeliveryNote(trans, cdn, null, cdn.getBatch(), null, null, false, false, true);

            trans.commit ();
        }
        catch ( Exception ex )
        {
            if ( trans != null )
                trans.rollback ();
            ExceptionHandlerServer.handle ( ex );
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
    }

    public void cancelClientDeliveryNote ( long cdnID ) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            // Cancels the note and commits, rolling back on failure.
            pdClientDeliveryNote.cancelClientDeliveryNote (trans, cdnID);
            trans.commit ();
        } catch (
                Exception ex
        )
        {
            if ( trans != null )
                trans.rollback ();
            ExceptionHandlerServer.handle ( ex );
        } finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
    }

    public long addClientDeliveryNoteWithLines (PersistentObject obj ) throws ServerArchipelException
    {
        // Overload for normal notes, passing false for isForCorrection.
        return this.addClientDeliveryNoteWithLines ( obj, false);
    }

    public void addClientDeliveryNoteSpecChargesList(ArrayList clientDeliveryNoteSpecChargesList, ClientDeliveryNote cdn) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // Charges are inserted and committed only for a non-empty list and a non-null note.
            // Otherwise the transaction is released without a commit.
            if (clientDeliveryNoteSpecChargesList !=null && clientDeliveryNoteSpecChargesList.size() > 0 && cdn != null) {
                Iterator it = clientDeliveryNoteSpecChargesList.iterator();
                while (it.hasNext()) {
                    ClientDeliveryNoteSpecCharge cdnsp = (ClientDeliveryNoteSpecCharge) it.next();
                    cdnsp.setClientDeliveryNote(cdn);
                    pdClientDeliveryNoteSpecCharge.create(trans, cdnsp);        
                }
                trans.commit();
            }
        } catch(Exception ex) {
            if(trans!=null) {
                trans.rollback();
            }
            ExceptionHandlerServer.handle(ex);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }          
    }

    public ArrayList<ClientRentAdjustment> loadAllForClientRentAdjustmentsScreen(long clientID, long productID, long sizeID, long finMethID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            // Rent adjustments of the client filtered by product, size and finishing method.
            return pdClientRentAdjustment.loadAllForClientRentAdjustmentsScreen(trans, clientID, productID, sizeID, finMethID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public boolean existsClientRentAdjustment(long customerID, long productID, long sizeID, long finMethodID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            // Whether a rent adjustment exists for that combination.
            return pdClientRentAdjustment.existsClientRentAdjustment(trans, customerID, productID, sizeID, finMethodID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    
    public ArrayList<ClientRentAdjustmentView> loadResidentialRentForNewClient(long customerID, long dateActive) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            // Rent lines a new client of the customer gets from dateActive on.
            return pdResidentialRent.loadResidentialRentForNewClient(trans, customerID, ABSUtil.fromLongToDate(dateActive));
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    
    public ArrayList loadResidentialRentProducts(long customerID, long dateActive) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            // Products with residential rent for the customer on the date.
            return pdResidentialRent.loadResidentialRentProducts(trans, customerID, ABSUtil.fromLongToDate(dateActive));
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    
    public ClientRentAdjustmentView loadClientRentAdjustmentView(long id) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            // One adjustment view by id.
            return pdClientRentAdjustment.loadClientRentAdjustmentView(trans, id);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    
    public ArrayList loadResidentialRentSizeDefinitionsForProduct(long customerID, long dateActive, long productID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            // Sizes with rent for the product on the date.
            return pdResidentialRent.loadResidentialRentSizeDefinitionsForProduct(trans, customerID, 
            ABSUtil.fromLongToDate(dateActive), productID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    
    public ArrayList loadResidentialRentFinMethodsForProductAndSize(long customerID, long dateActive, long productID, long sizeID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            // Finishing methods with rent for product and size on the date.
            return pdResidentialRent.loadResidentialRentFinMethodsForProductAndSize(trans, customerID, 
                    ABSUtil.fromLongToDate(dateActive), productID, sizeID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }        
    }

    
    public boolean verifyNegativeRent(long clientID, long productID, long sizeID, long finMethodID, long dateActive, 
                                        long clientRentAdjID, int qty) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            // Checks whether qty would drive the client's rent for the combination negative on the
            // date, with clientRentAdjID passed as given.
            return pdClientRentAdjustment.verifyNegativeRent(trans, clientID, productID, sizeID, finMethodID, 
            ABSUtil.fromLongToDate(dateActive), clientRentAdjID, qty);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        } 
    }

    
    public ClientRentAdjustment loadClientRentAdjustment(long id) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            // One adjustment by id.
            return pdClientRentAdjustment.loadClientRentAdjustment(trans, id);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }            
    }

    
    public double findPriceForClientRentAdjustment(long productID, long sizeID, long finishMethID, long customerID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            // Price for the adjustment's product, size and finishing method for the customer.
            return pdClientRentAdjustment.findPriceForClientRentAdjustment(trans, productID, sizeID, finishMethID, customerID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }          
    }

    
    public long getCustomerForEndUserPriceListDefined(long invoiceNumber) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            // Customer found for the invoice number through the end-user price list setting.
            return pdCustomerResidentialSettings.getCustomerForEndUserPriceListDefined(trans, invoiceNumber);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }         
    }

    
    public ArrayList<NoBudgetClient> getAllNoBudgetClient(long clientID, long parentID, long departmentID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            // No-budget clients for the client, parent and department.
            return pdNoBudgetClient.getAllNoBudgetClient(trans, clientID, parentID, departmentID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    
    public long determinePickUpDateForBPU(long cdnbatchID, long cdncustomerlinkID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            // Pick-up date for the batch and customer, returned as a long.
            return ABSUtil.fromDateToLong(pdBatchPickUp.determinePickUpDateForBPU(trans, cdnbatchID, cdncustomerlinkID));
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }   
    }

    
    public ArrayList loadCustomerDeliveryDays(long customerID, int typeOfMerchandise) throws ServerArchipelException {
        Transaction trans = null;
        ArrayList deliveryDaysList = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            // Delivery days of the customer for the merchandise type.
            deliveryDaysList = pdCustomer.loadDeliveryDays(trans, customerID, typeOfMerchandise);
         } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return deliveryDaysList;
    }

    
    public ArrayList determineDayDescriptionsForBPU(long bpulanguageID) throws ServerArchipelException {
        Transaction trans = null;
        ArrayList dayDescriptions = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            // Day descriptions in the given language.
            dayDescriptions = pdBatchPickUp.determineDayDescriptionsForBPU(trans, bpulanguageID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return dayDescriptions;
    }

    
    public void createBPU(BatchPickUp batchPickUp) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            // Inserts the pick-up and commits.
            pdBatchPickUp.create(trans, batchPickUp);
            trans.commit();
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }        
    }

    
    public void storeBPU(BatchPickUp batchPickUp) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            // Stores the pick-up and commits.
            pdBatchPickUp.store(trans,batchPickUp);
            trans.commit();
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        } 
    }

    
    /**
     * Adds flags to many items without duplicating flags they already hold. Each item gets a copy
     * of flags minus those whose id matches one of its own flags. For example, passed flags 5 and
     * 7 on an item already holding 7 store only 5, and an item holding both gets no storeAll call.
     */
    public void storeFlagsOfAllUniqueResidentialItem(ArrayList uniqueResidentialItems,ArrayList flags) throws ServerArchipelException {
        Transaction trans = null;
        try{   
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            Iterator it= uniqueResidentialItems.iterator();
            while(it.hasNext())
            {
                UniqueResidentialItem ui= (UniqueResidentialItem)it.next();
                ArrayList uifList = ui.getAllUniqueResidentialItemFlags();
                ArrayList flagCopy = new ArrayList(flags.size());
                flagCopy.addAll(flags);
                Iterator itUIFlags= uifList.iterator();
                while(itUIFlags.hasNext())
                {
                    UniqueResidentialItemFlag uif= (UniqueResidentialItemFlag)itUIFlags.next();
                    Iterator itFlags = flagCopy.iterator();
                    while (itFlags.hasNext())
                    {
                        UniqueResidentialItemFlag uif1 = (UniqueResidentialItemFlag)itFlags.next();
                        if (uif.getID() == uif1.getID()) itFlags.remove();
                    }
                }
                if (flagCopy != null && flagCopy.size() >= 1) pdUniqueResidentialItemFlag.storeAll(trans, ui.getID(),flagCopy);
            }
            trans.commit(); 
        }
        catch (Exception e)
        {
            if (trans!=null)
            {
                trans.rollback();
            }
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            if (trans!= null)
            {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
		
    }

    
    public ArrayList getAllBatchesMinInfo(SelectionCriteria sc) throws ServerArchipelException {
          Transaction trans = null;
          try{ 
              trans = TransactionManager.getInstance().getTransaction( this.getSession());
              // Batches with minimal info matching the criteria.
              return pdBatch.getAllBatchesMinInfo(trans, sc);      
          }finally{
              TransactionManager.getInstance().releaseTransaction(trans);
          }
    }

    
    public ClientDeliveryNote getClientDelNoteForEmptyBox(long clientID, long batchID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction( this.getSession());
            // The client's note in the batch used for an empty box.
            return pdClientDeliveryNote.getClientDelNoteForEmptyBox(trans, clientID, batchID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    
    public void updateEmptiedClientDeliveryNote(long id) throws ServerArchipelException{
        Transaction trans = null;
        try{ 
            trans = TransactionManager.getInstance().getTransaction( this.getSession());
            // Adds 1 to the note's EMPTIED column rather than setting it, so repeated calls keep
            // counting.
            pdClientDeliveryNote.updateByAddingToColumn(trans,"CLIENTDELIVERYNOTE", "CLIENTDELIVERYNOTE_ID",  id, "EMPTIED", 1);
            trans.commit();
        }finally{
            if (trans != null)
            {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }        
    }

    
    public boolean existsCustomersInBatchForCustomerStickersPrinting(long batchID) throws ServerArchipelException {
        Transaction trans = null;
        try{ 
            trans = TransactionManager.getInstance().getTransaction( this.getSession());
            // Whether customers in the batch need customer stickers.
            return pdBatch.existsCustomersInBatchForCustomerStickersPrinting(trans, batchID);            
        }finally{
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    
    /**
     * Runs two steps in one transaction: first the batch's delivery notes for the presort number
     * are updated, then residential delivery notes are generated and returned. A cancelled process
     * returns what was built so far, which is null when cancelled before generation ended. Other
     * failures are logged only.
     */
    public ArrayList generateResidentialDeliveryNotesForBatch(CallbackObject progress, Batch batch, int presortNumber) throws ServerArchipelException {
        ProxyCallbackProgressListener proxyPL = null;
        if(progress != null) proxyPL = new ProxyCallbackProgressListener(progress);
        ArrayList rdns = null;
        Transaction trans = null;
        try {
            if (proxyPL != null) proxyPL.startProcess();
            trans = TransactionManager.getInstance().getTransaction(getSession());
            if (proxyPL != null) proxyPL.setNoOfUnitsBar(1);
            //*** 1. update ClientDeliveryNote of batch, presort.
            ClientDeliveryNoteProcessing clientDeliveryNoteProcessing = new ClientDeliveryNoteProcessing(getSession());
            clientDeliveryNoteProcessing.updateClientDeliveryNotesForBatch(trans, batch, presortNumber, null);
            //*** 2. generate residential delivery notes for Batch, presort.
            rdns = clientDeliveryNoteProcessing.generateResidentialDeliveryNotesForBatch(trans, proxyPL, batch, presortNumber);
            trans.commit();
            // The bar moves once after the commit, matching the one unit set at the start.
            if (proxyPL != null) proxyPL.incrementBar();
        }
        catch(ProcessCancelledException e)
        {
            return rdns;
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
        }
        finally{
           if(trans!=null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }  
            if(proxyPL != null) proxyPL.endProcess(getSession());
        }
        return rdns;
    }

    
    /**
     * Variant with a specific delivery date and options to close the batch and print notes. Both
     * steps still run in one transaction.
     */
    public ArrayList generateResidentialDeliveryNotesForBatch(CallbackObject progress, Batch batch, int presortNumber, long lSpecificDelDate, boolean closeBatchNow, boolean printCDN, boolean printRDN) throws ServerArchipelException {
        Date specificDelDate = ABSUtil.fromLongToDate(lSpecificDelDate);
        ProxyCallbackProgressListener proxyPL = null;
        if(progress != null) proxyPL = new ProxyCallbackProgressListener(progress);
        ArrayList rdns = null;
        Transaction trans = null;
        try {
            if (proxyPL != null) proxyPL.startProcess();
            trans = TransactionManager.getInstance().getTransaction(getSession());            
            //*** 1. update ClientDeliveryNote of batch, presort.
            ClientDeliveryNoteProcessing clientDeliveryNoteProcessing = new ClientDeliveryNoteProcessing(getSession());
            clientDeliveryNoteProcessing.updateClientDeliveryNotesForBatch(trans, batch, presortNumber, specificDelDate);
            //*** 2. generate residential delivery notes for Batch, presort.
            rdns = clientDeliveryNoteProcessing.generateResidentialDeliveryNotesForBatch(trans, proxyPL, batch, closeBatchNow, printCDN, printRDN, presortNumber, specificDelDate);
            trans.commit();
        }
        catch(ProcessCancelledException e){
            return rdns;
        }
        catch(Exception e){
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
        }
        finally{
           if(trans!=null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }  
            if(proxyPL != null) proxyPL.endProcess(getSession());
        }
        return rdns;
    }

    
    /**
     * Runs only the note update step. A cancellation is ignored silently and other failures are
     * logged only.
     */
    public void updateClientDeliveryNotesForBatch(Batch batch, int presortNumber, long lSpecificDelDate) throws ServerArchipelException {
        Date specificDelDate = ABSUtil.fromLongToDate(lSpecificDelDate);
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());            
            //*** 1. update ClientDeliveryNote of batch, presort.
            ClientDeliveryNoteProcessing clientDeliveryNoteProcessing = new ClientDeliveryNoteProcessing(getSession());
            clientDeliveryNoteProcessing.updateClientDeliveryNotesForBatch(trans, batch, presortNumber, specificDelDate);
            trans.commit();
        }
        catch(ProcessCancelledException e){
        }
        catch(Exception e){
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
        }
        finally{
           if(trans!=null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }  
        }
    }

    

    /**
     * A presort batch id of 0 or less means none exists, and null is returned. Null is also
     * returned on failure if the handler returns.
     */
    public PresortBatch getPresortBatch(long batchID, int presortNumber) throws ServerArchipelException {
        Transaction trans = null;
        try{  
            trans = TransactionManager.getInstance().getTransaction( this.getSession()); 
            long id = pdPresortBatch.getUniquePresortBatch(trans,batchID, presortNumber);
            if (id<=0) return null;
            PresortBatch pb = new PresortBatch( id);
            pdPresortBatch.loadInfo(trans,pb);
            return pb;       
        }catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        }finally{
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    
    public boolean isPresortBatchClosed(long batchID, int presortNumber) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());            
            // Whether the presort batch of the number is closed.
            return pdPresortBatch.isPresortBatchClosed(trans,batchID, presortNumber);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }       
    }

    
    public boolean isPresortDefinedForCustomer(long customerId, int presortNumber) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());            
            // Whether the presort number is defined for the customer.
            return pdPresortBatch.isPresortDefinedForCustomer(trans,customerId, presortNumber);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }        
    }

    
    public boolean existPresortBatchesNotClosed(long batchID, int presortNumber) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());            
            // Whether presort batches of the batch and number remain unclosed.
            return pdPresortBatch.existPresortBatchesNotClosed(trans,batchID, presortNumber);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }          
    }

    
    /**
     * Returns false when the count of matching presort batch rows is null or 0. Otherwise it
     * returns true only when no unclosed ones remain.
     */
    public boolean checkPresortBatchesNotClosed(long batchID, int presortNumber) throws ServerArchipelException {
    	Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession()); 
            
            String sqlStatement = "select count(*) from presortbatch where 0 = 0";
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("batch_id", 1, Long.valueOf(batchID), 9);
            sc.addCondition("presortnumber", 2, Integer.valueOf(presortNumber), 9);
            BigDecimal nrPb = (BigDecimal) pdPresortBatch.selectOneColumnGeneric(trans, sqlStatement, sc);
            if(nrPb == null || nrPb.intValue() == 0) return false;
            
            return (pdPresortBatch.existPresortBatchesNotClosed(trans,batchID, presortNumber) == false);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }      	
    }

    
    /**
     * Loads the item's scan info from the code. With loadInscanBatch, the batch in which the item
     * was scanned in is added when one is found.
     */
    public URIScanInfo getURIForScanID(String idCode,boolean loadInscanBatch) throws ServerArchipelException{
        Transaction trans=null;
        try {
            trans=TransactionManager.getInstance().getTransaction(getSession());
            PWBProcedures pwbProcedures = new PWBProcedures(getSession());
            URIScanInfo uisi =pwbProcedures.getURIforINSCAN(trans, idCode);
            if (loadInscanBatch)
            {
                Batch inscanBatch = pdClientDeliveryNoteLineScan.getInscanBatch(trans, uisi.getId());
                if (inscanBatch!=null)
                    uisi.setInscanBatchID(inscanBatch.getID());
            }
            return uisi;
        } 
        finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    
    public ArrayList getBatchesForScanID(URIScanInfo uisi, int year, int week, int absDayOfWeek, ArrayList possibleStatuses, boolean forSoilScanID) throws ServerArchipelException
    {
        Transaction trans=null;
        ArrayList batches = null;
        
        // The transaction is taken before the try, so a failure there is not released by the
        // finally.
        trans=TransactionManager.getInstance().getTransaction(getSession());
        try
        {
            // Batches of the session's business unit for the day and statuses, filtered by the
            // item's customer and the soil scan flag.
            batches = pdBatch.getAllBatchesForTS(trans,getSession().getCurrentBusinessUnit().getID(), year, week, absDayOfWeek, possibleStatuses, null, uisi.getCustomerID(), forSoilScanID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return batches;
    }

    
    @Override
	public ArrayList<PackingNote> getResidentialDeliveryNotesForBatch(long batchID, int presortNumber) throws ServerArchipelException {
  	Transaction trans = null;
	try {
		trans = TransactionManager.getInstance().getTransaction(getSession()); 
		// Residential delivery notes of the batch for the presort number.
		return pdClientDeliveryNote.getResidentialDeliveryNotesForBatch(trans, batchID,presortNumber); 
	} 
	finally { TransactionManager.getInstance().releaseTransaction(trans);  } 
    }

    
    @Override
	public long getDeliveryDateForClosedPresortBatch(long batchID) throws ServerArchipelException {
  	Transaction trans = null;
	try {
		trans = TransactionManager.getInstance().getTransaction(getSession()); 
		// Delivery date of the closed presort batch as a long.
		return ABSUtil.fromDateToLong(pdPresortBatch.getDeliveryDateForClosedPresortBatch(trans, batchID)); 
	} 
	finally { TransactionManager.getInstance().releaseTransaction(trans);  } 
    }

    @Override
    public ArrayList<String> getOutscanWorkstationsCodes(long clientDelNoteID) throws ServerArchipelException {
      	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession()); 
    		// Codes of the workstations that outscanned onto the note.
    		return pdResidentialItemScan.getOutscanWorkstationsCodes(trans, clientDelNoteID); 
    	} 
    	finally { TransactionManager.getInstance().releaseTransaction(trans);  } 
    }

    
    
    @Override
    public Batch getBatchExtraInfo(long batchID) throws ServerArchipelException {
      	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession()); 
    		// The batch with its base data and extra info.
    		Batch batch = new Batch(batchID); 
    		pdBatch.load(trans, batch); 
    		pdBatch.loadExtraInfo(trans, batch);
    		return batch;
    	} 
    	finally { TransactionManager.getInstance().releaseTransaction(trans);  } 
    }

    
    @Override
    public int existsPresortNotClosedWithRDNGenerated(long batchID, int presortNumber) throws ServerArchipelException {
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession()); 
    		// Integer answer about unclosed presort batches with generated residential delivery
    		// notes.
    		return pdPresortBatch.existsPresortNotClosedWithRDNGenerated(trans, batchID, presortNumber); 
    	} 
    	finally { TransactionManager.getInstance().releaseTransaction(trans);  } 
    }

    
    @Override
    public int getBatchStatus(long batchID) throws ServerArchipelException {
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession()); 
    		SelectionCriteria sc = new SelectionCriteria(); sc.addCondition("batch_id",1,batchID,9);
    		// The raw status column. A null result counts as status 0.
    		BigDecimal result = (BigDecimal)pdBatch.selectOneColumnGeneric(trans, "select status from batch where 0 = 0", sc);
    		return result == null ? 0 : result.intValue(); 
    	} 
    	finally { TransactionManager.getInstance().releaseTransaction(trans);  } 
    }

    
    @Override
    public long getNextDeliveryDateAtOutscan(Customer customer, Batch batch) throws ServerArchipelException {
	  	Transaction trans = null;
	    try {
	      	trans = TransactionManager.getInstance().getTransaction(getSession()); 
	      	PWBProcedures pwbProcedures = new PWBProcedures(getSession());
	      	// Next delivery date at outscan as a long, or -999 when the calculation fails and the
	      	// handler returns.
	      	return ABSUtil.fromDateToLong(pwbProcedures.getNextDeliveryDateAtOutscan(trans, customer, batch, null));
	    } catch (Exception e)  { ExceptionHandlerServer.handle(e); } 
	    finally { TransactionManager.getInstance().releaseTransaction(trans); } 
	    return -999;	    
    }

    
    @Override
    public Batch updateRouteForBatch(long batchID,long customerID) throws ServerArchipelException 
    {
    	Batch b = null;
    	Transaction trans = null;
        try 
        {
        	// The route computed for the batch with this customer is set on the returned object.
        	// The commit here stores nothing beyond what getRouteForBatch wrote.
        	trans = TransactionManager.getInstance().getTransaction(getSession()); 
        	b = new Batch(batchID);
      	  	pdBatch.load(trans, b);
      	  	Customer cust = new Customer(customerID);
      	  	pdCustomer.load(trans,cust);
      	  	b.setCustomer(cust);
      	  	Route r = pwbService.getRouteForBatch(trans, b);
      	  	b.setRoute(r);
      	  	trans.commit();
        } 
        catch (Exception e)  { ExceptionHandlerServer.handle(e); } 
        finally { TransactionManager.getInstance().releaseTransaction(trans); } 
        return b; 
    	
    }

    
    @Override
    public ClientDeliveryNote getClientDeliveryNoteForCorrection(long cdnID) throws ServerArchipelException 
    {
    	Transaction trans = null;
        ClientDeliveryNote cdn = new ClientDeliveryNote(cdnID);
        try 
        {
        	// Loads the note, its batch color and day when it has a batch, and its lines. The
        	// lines are read through getAllClientDeliveryNoteLines outside this transaction.
        	trans = TransactionManager.getInstance().getTransaction(getSession()); 
        	pdClientDeliveryNote.load(trans, cdn);
        	if (cdn.getBatch() != null)
        	{
        		pdBatchColor.load(trans, cdn.getBatch().getBatchColor());
        		pdDay.load(trans, cdn.getBatch().getDay());
        	}
        	cdn.setClientDeliveryNoteLines(getAllClientDeliveryNoteLines(cdn.getID()));
        } 
        catch (Exception e)  { ExceptionHandlerServer.handle(e); } 
        finally { TransactionManager.getInstance().releaseTransaction(trans); } 
        return cdn; 
    	
    }

    
    @Override
    public void reopenPresortBatch(long batchID,int presortNumber) throws ServerArchipelException {
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession()); 
      	  	// Reopens by calling closePresortBatch with true, then commits.
      	  	pdPresortBatch.closePresortBatch(trans, batchID, presortNumber, true);
    	  	trans.commit();
    	} 
    	catch (Exception e)  { ExceptionHandlerServer.handle(e); } 
    	finally { TransactionManager.getInstance().releaseTransaction(trans);  } 
    }

    
    @Override
    public ArrayList getPresortBatchDetails(long batchID) throws ServerArchipelException 
    {
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		// Details per presort number of the batch. Null is returned on failure if the handler
    		// returns.
    		ArrayList a = pdPresortBatch.getPresortBatchDetails(trans, batchID);
    		trans.commit();
    		return a;
    	} 
    	catch (Exception e)  { ExceptionHandlerServer.handle(e); } 
    	finally { TransactionManager.getInstance().releaseTransaction(trans);  } 
    	return null;
    }

    
    @Override
    public long getUniquePresortBatch(long batchID,int presortNumber) throws ServerArchipelException {
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession()); 
     		// Presort batch id for the batch and number, or -1 when the lookup fails and the
     		// handler returns.
     		return pdPresortBatch.getUniquePresortBatch(trans, batchID,presortNumber);
    	} catch (Exception e)  { ExceptionHandlerServer.handle(e); } 
    	finally { TransactionManager.getInstance().releaseTransaction(trans);  } 
    	return -1;
    }

    
    @Override
    public HashMap getWorkstationBoxPosition(long workstationID,int boxNumber) throws ServerArchipelException {
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession()); 
     		// Map of positions for the box number on the workstation. Null is returned on failure
     		// if the handler returns.
     		return pdWorkstation.getWorkstationBoxPosition(trans, workstationID,boxNumber);
    	} catch (Exception e)  { ExceptionHandlerServer.handle(e); } 
    	finally { TransactionManager.getInstance().releaseTransaction(trans);  } 
    	return null;
    }

    
    /**
     * Web scan of an item. The method sets its stay to getStayID(5, 30), records a scan of type
     * "6" with the web user as station, and returns a list of two entries: a DTO of the item and
     * its flag list. Load failures inside are logged only.
     */
    @Override
    public ArrayList processURIScanFromWebAndGetURIAndFlags(long clientID,String scannedID, long languageID, String webUser) throws ServerArchipelException 
    {
	  	Transaction trans = null;
	    Date today = new Date(System.currentTimeMillis());
	    try 
	    {
	      	trans = TransactionManager.getInstance().getTransaction(getSession()); 
	      	long uniqueResidentialItemID = pdUniqueResidentialItem.getUniqueResidentialItemID(trans, scannedID);
	      	// The stay id is resolved once and used as the item's new stay below.
	      	long currentStayID = AppServer.getInstance().getStayID(5,30,getSession().getLocale());
	      	
	      	// Flags are loaded before the item changes, through loadResidentialFlagsForWeb with
	      	// its own transaction.
	      	ArrayList<UniqueResidentialItemFlag> flagList = loadResidentialFlagsForWeb(uniqueResidentialItemID, languageID);
	      	ResidentialItemScan residentialItemScan = null;  
	      	UniqueResidentialItem urip = null;
	      	try 
	      	{
	             urip = new UniqueResidentialItemProduct(uniqueResidentialItemID);
	             try 
	             {
	                pdUniqueResidentialItemProduct.load(trans, (UniqueResidentialItemProduct)urip,false);
	             }
	             catch (NoDataFoundException ndfe)
	             {
	              urip = new UniqueResidentialItemProduct(uniqueResidentialItemID);
	             }
	             try 
	             {
                    pdUniqueResidentialItem.load(trans, urip);
                    
                    // The old stay moves to last stay with the scan time, before the scan is made
                    // from the updated item.
                    urip.setLastStay(urip.getStay());
                    urip.setStay(new Stay(currentStayID));
                    urip.setLastStayDate(new Timestamp(today.getTime()));
                    
                    residentialItemScan = ((UniqueResidentialItemProduct)urip).makeScan(getSession().toUserSession(), new TransactionType(Long.parseLong("6")));
                    // Station codes longer than 12 characters are cut to 12. For example, a
                    // 20-character user name is stored as its first 12 characters.
                    residentialItemScan.setScanStation(webUser.length() > 12 ?  webUser.substring(0,12) :  webUser);
                    residentialItemScan.setID(pdResidentialItemScan.create(trans, residentialItemScan));
 
	                pdUniqueResidentialItem.store(trans, urip);            
	             }
	             catch (NoDataFoundException ndfe)
	             {
	               ExceptionHandlerServer.handleWithLogOnly(ndfe, "");
	             }
	             pdCustomer.load(trans, urip.getClient().getCustomer());
	        }
	        catch (Exception e)  { ExceptionHandlerServer.handleWithLogOnly(e, ""); } 	      	
		    ArrayList uniqueResidentialItemAndFlags = new ArrayList();
		    DTOUniqueResidentialItemWeb dto = new DTOUniqueResidentialItemWeb(urip.getID());
		    dto.setPrimaryID(urip.getPrimaryid());
		      
		    if (((UniqueResidentialItemProduct)urip).getProduct() != null)
		      dto.setProductDesc(((UniqueResidentialItemProduct)urip).getProduct().getDescription());
		    if (((UniqueResidentialItemProduct)urip).getFinishingMethod() != null) 
		      dto.setFinishingMethodDesc(((UniqueResidentialItemProduct)urip).getFinishingMethod().getDescription());
		    // One flag shows its code and description. Several flags show the localized
		    // "Multiple", and none shows no code.
		    int flagCount = flagList.size();
		    if (flagCount == 1) 
		    {
		      dto.setFlagCode((flagList.get(0)).getCode());
		      dto.setFlagDesc(flagList.get(0).getDescription());
		    } 
		    else if (flagCount > 1) 
		    {
		      dto.setFlagCode(getResourceBundle().getString("Multiple"));
		    } 
		    else 
		    {
		      dto.setFlagCode(null);
		    }
		    dto.setStayDesc(urip.getStay().getDescription());
		    dto.setLastInScanDate(urip.getLastInScanDate());
		    dto.setLastOutScanDate(urip.getLastOutScanDate());
		    if (((UniqueResidentialItemProduct)urip).getProduct() != null)
		      dto.setProductCode(((UniqueResidentialItemProduct)urip).getProduct().getCode());
		    
		    if (((UniqueResidentialItemProduct)urip).getSizeDefinition() != null)
		      dto.setSizeDefinitionDesc(((UniqueResidentialItemProduct)urip).getSizeDefinition().getDescription());
		      
		    dto.setNumberOfWashes(urip.getNumberOfWashes());
		    dto.setPrice(urip.getPrice());
		    
		    dto.setCurrency(urip.getClient().getCustomer().getCurrency().getCode());
		    
		    Color specificColor = ((UniqueResidentialItemProduct)urip).getSpecificColor();
		    WashingProcess specificWashingProcess = ((UniqueResidentialItemProduct)urip).getSpecificWashingProcess();
		    Product product = ((UniqueResidentialItemProduct)urip).getProduct();
		    Language language = new  Language (languageID);	    
		    if (product != null)
		    {
			    dto.setColorDesc((specificColor != null) ? 
			    		       (((specificColor.getDescription(language)).getDescription() != null) ? specificColor.getDescription(language).getDescription() :
				    		      (product.getColor() != null) ? product.getColor().getDescription(language).getDescription() : 
				    			  null):
				    		   ((product.getColor() != null && product.getColor().getDescription(language) != null) ?
				    	    		  product.getColor().getDescription(language).getDescription() : (product.getColor() != null ? product.getColor().getDescription() : null)));
			    dto.setWashingProcessDesc((specificWashingProcess != null && specificWashingProcess.getDescription(language) != null) ? 
			     		    (specificWashingProcess.getDescription(language).getDescription() != null) ? specificWashingProcess.getDescription(language).getDescription()  :  
				     		    (product.getWashingProcess() != null ? product.getWashingProcess().getDescription(language).getDescription() : 
				     			 null) :
				     			 (product.getWashingProcess() != null && product.getWashingProcess().getDescription(language) != null) ?	
				     			 product.getWashingProcess().getDescription(language).getDescription() : (product.getWashingProcess() != null ? product.getWashingProcess().getDescription() : null));
		    }
		    dto.setClientName(urip.getClient().getName());
		    dto.setRoomNumber(urip.getDepRoomNumber());
		    dto.setNumberOfRewashes(urip.getNumberOfRewashes());
		    dto.setAssignDate(((UniqueResidentialItemProduct)urip).getAssignDate());
		    dto.setScanDate(residentialItemScan.getScanTimestamp());
		    dto.setStayID(residentialItemScan.getStay().getID());
		    dto.setClientNumber(urip.getClient().getClientNumber());
		    dto.setRemark(urip.getRemark());
		    // Whole weeks since assignment: for example, 20 days gives 2.
		    dto.setWeeksInUse(ABSUtil.getDaysBetween(new Date(System.currentTimeMillis()), dto.getAssignDate()) / 7);
		    
		    // The DTO comes first and the flag list second. Callers read the list by position.
		    uniqueResidentialItemAndFlags.add(dto);
		    uniqueResidentialItemAndFlags.add(flagList);
		    trans.commit();
		    return uniqueResidentialItemAndFlags;
	      }
	      catch (ServerArchipelException e)  { ExceptionHandlerServer.handle(e);  }
	      finally { TransactionManager.getInstance().releaseTransaction(trans);  }
	      return null;        
	}

    
    @Override
    public long addUniqueResidentialItem(UniqueResidentialItem uri) throws ServerArchipelException {
        // Inserts the item without a transaction and returns its key.
        return pdUniqueResidentialItem.create(uri);
    }

    
    @Override
    public DTOCode getBatchLockedInfo() throws ServerArchipelException {
      // Batch lock info that AppServer holds for this session.
      return AppServer.getInstance().getBatchLockedInfo(getSession());
    }

    
    @Override
    public boolean existMultipleDeliveryDatesInBatch(long batchID) throws ServerArchipelException {
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession()); 
       		// Whether the batch's notes have more than one delivery date.
       		return pdClientDeliveryNote.existMultipleDeliveryDatesInBatch(trans, batchID); }
    	finally { TransactionManager.getInstance().releaseTransaction(trans); }
    }

    @Override
    public boolean clientsHaveSameDepartment(ArrayList<Long> cdnIDs) throws ServerArchipelException {
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession()); 
      		// Whether the clients of the given notes share one department.
      		return pdClient.clientsHaveSameDepartment(trans, cdnIDs); }
    	finally { TransactionManager.getInstance().releaseTransaction(trans); }
    }

	@Override
	public String getFMColor(long fmID) throws ServerArchipelException {
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession()); 
    		// Color of the finishing method.
    		return pdFinishingMethod.getFMColor(trans, fmID);}
    	finally { TransactionManager.getInstance().releaseTransaction(trans); }
	}

	
	@Override
    public boolean shouldPrintCustomerStickersForClientDeliveryNote(long batchID, List<Long> deliveryNoteIDs) throws ServerArchipelException {
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession()); 
    		// Whether customer stickers are printed for the listed notes of the batch.
    		return pdBatch.shouldPrintCustomerStickersForClientDeliveryNote(trans, batchID, deliveryNoteIDs); }
    	finally { TransactionManager.getInstance().releaseTransaction(trans); }
	}

	
	@Override
	public List<DTOCustomerSpecialScansOnBatch> getAllResidentialSpecialScansForBatch(long batchID, boolean outscan) throws ServerArchipelException {
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession()); 
    		// Special scans per customer in the batch, for outscan or inscan.
    		return pdUniqueResidentialItem.getAllResidentialSpecialScansForBatch(trans, batchID, outscan); }
    	finally { TransactionManager.getInstance().releaseTransaction(trans); }
	}

	
	@Override
	public ClientContactPerson getContactPersonForType(long clientID) throws ServerArchipelException {
	  	Transaction trans = null;
	  	ClientContactPerson clientContactPerson = null;
	  	try {
	        trans = TransactionManager.getInstance().getTransaction(getSession());
	        // Contact person of the client for type -1. Null is returned on failure if the handler
	        // returns.
	        clientContactPerson = pdClientContactPerson.getContactPersonForType(trans, clientID, -1);
	  	} catch (Exception e) { ExceptionHandlerServer.handle(e); } 
	  	finally { TransactionManager.getInstance().releaseTransaction(trans); }	    
	  	return clientContactPerson;
	}

	
	@Override
	public int getNumberOfReservedBoxesPerBatch(long batchID, int screenSource) throws ServerArchipelException {
	  	Transaction trans = null;
	  	int noBoxes = 0;
	  	try {
	          trans = TransactionManager.getInstance().getTransaction(getSession());
	          // Screen source 0 adds the notes without reservations to the reserved boxes. Any
	          // other source counts the batch's notes.
	          if (screenSource == 0) {
	        	  noBoxes = pdReserveBoxesInBatch.getNumberOfCDNsInBatchWithoutReservations(trans, batchID) +
	        			    pdReserveBoxesInBatch.getNumberOfReservedBoxesPerBatch(trans, batchID); 
	          }
	          else {
	        	  noBoxes = pdClientDeliveryNote.getNumberOfClientDelNotesInBatch(trans, batchID, -1);
	          }          
	  	} 
	  	finally { TransactionManager.getInstance().releaseTransaction(trans); }	    
	  	return noBoxes;
	}

	
	@Override
	public boolean existsResidentialSpecialScansForBatch(long batchID) throws ServerArchipelException {
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession()); 
    		// Whether the batch has residential special scans.
    		return pdUniqueResidentialItem.existsResidentialSpecialScansForBatch(trans, batchID); }
    	finally { TransactionManager.getInstance().releaseTransaction(trans); }
	}

	
	/**
	 * For each customer needing boxes, one note per client with special scans is created in the
	 * batch, with origin 4, box number 0 and the customer's presort setting. Customers with 0
	 * needed boxes are skipped.
	 */
	@Override 
    public void createClientDeliveryNotesForSpecialScans(long batchID, ArrayList<DTOCustomerSpecialScansOnBatch> dtoToProcess) throws ServerArchipelException {
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession()); 
       	  	PWBProcedures pwbProcedures = new PWBProcedures(getSession());
    		Batch batch = new Batch(batchID);
    		pdBatch.loadInfo(trans, batch);
       		for (DTOCustomerSpecialScansOnBatch dtoCustomerSpecialScansOnBatch : dtoToProcess) {
				if (dtoCustomerSpecialScansOnBatch.getNeededBoxes() > 0) {
	    			Customer customer = new Customer(dtoCustomerSpecialScansOnBatch.getID()); 
	    			pdCustomer.loadInfo(trans, customer);
	    			customer.setPwbDeliveryDays(pdCustomer.getAllDeliveryDays(trans, customer.getID(), 5));
	    			customer.setCustomerResidentialSettings(new CustomerResidentialSettings(customer.getID()));
	    			pdCustomerResidentialSettings.loadInfo(trans, customer.getCustomerResidentialSettings());
	    			for (Long clientID : dtoCustomerSpecialScansOnBatch.getClientsSpecialScans()) {
						Client client = pdClient.getClientByID(trans, clientID);
						// The loaded customer with delivery days and settings replaces the
						// client's own customer object, so createClientDeliveryNote sees them.
						client.setCustomer(customer);
						ClientDeliveryNote cdn = pwbProcedures.createClientDeliveryNote(trans, batch, client, null, null, null, null,
								0.0, 0.0,0, null, null, null, 4,
			      	  	        customer.getCustomerResidentialSettings().isPresortCustomer(), false, false,
			      	  	        getSession().getCurrentBusinessUnit(), false);
						cdn.setBoxNumber(0);
						pdClientDeliveryNote.create(trans, cdn);
	    			}
				}
			}
    		trans.commit();
    	}
    	finally { TransactionManager.getInstance().releaseTransaction(trans); }
	}

	
	@Override
	public ArrayList<Client> getAllClientsForCustomer(long cust_id) throws ServerArchipelException {
	  	Transaction trans = null;
	  	try {
	  		trans = TransactionManager.getInstance().getTransaction(getSession()); 
	  		// All clients of the customer.
	  		return pdClient.getAllClientsForCustomer(trans, cust_id);
	  	} finally {
	  		TransactionManager.getInstance().releaseTransaction(trans);
	  	}
	}

	/**
	 * The object of the class with the key (as genericLoad, for the callers that name it so).
	 */
	@SuppressWarnings("rawtypes")
	public Object genericGet(long id, Class entityClass) throws ServerArchipelException {
		// Returns whatever genericLoad returns for the id and class.
		return genericLoad(id, entityClass);
	}

}
