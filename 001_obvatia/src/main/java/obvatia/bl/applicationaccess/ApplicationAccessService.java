/*
 * Serves server-side label printing, the running of scheduled plant processes, and a few
 * user-setting and licensing queries. A label request becomes a stored print-queue record. The
 * record is then either printed at once through a label printer manager cached per session, or
 * rendered into a text buffer that is returned to the caller. runProcessWithinTrans drives one
 * plant process: it marks the process in progress and commits, sets up a log job, runs optional
 * pre-scripts, main work and post-scripts around a large dispatch on the process ID, and stores a
 * final status. Most work is delegated to data-access objects held in fields and to inherited
 * services, and many steps commit the caller's transaction partway through.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.GenericService;
import obvatia.bl.PersistentObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.billing.AccountReceivableOracle;
import obvatia.bl.billing.AxaptaInterface;
import obvatia.bl.billing.EDIFaktSystem;
import obvatia.bl.billing.EmailInvoicesProcess;
import obvatia.bl.billing.ExportInvoicesToStralfors;
import obvatia.bl.billing.ExportToDocuware;
import obvatia.bl.billing.ImportSoilCount;
import obvatia.bl.billing.InvoiceAppendix;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceJob;
import obvatia.bl.billing.InvoiceJobBusinessUnit;
import obvatia.bl.billing.InvoiceJobGenerator;
import obvatia.bl.billing.InvoiceJobSchedule;
import obvatia.bl.billing.PosFinancialInterface;
import obvatia.bl.billing.ProcessCreditCardTransaction;
import obvatia.bl.billing.ProcessExportInvoicesSMG;
import obvatia.bl.billing.StatementGeneratorProcess;
import obvatia.bl.billing.TurnoverForecastGenerator;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ExportToCobra;
import obvatia.bl.customer.HTSFinancialStockTransactionProcessing;
import obvatia.bl.customer.InterfaceAutomaticBilling;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProcessInactivateCustomerDeliverySchemes;
import obvatia.bl.customer.SettleSubcontractorRoutesProcessing;
import obvatia.bl.customer.SettleWebCatalogRoutesProcessing;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.database.DatabaseScriptExecution;
import obvatia.bl.delivery.ExportDeliveryNotes;
import obvatia.bl.delivery.ImportOrdersTVNO;
import obvatia.bl.delivery.InterfaceBOSWebSrv;
import obvatia.bl.delivery.PDSImportScheduledProcess;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.bl.garment.ExportStockTransactionsInterface;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GarmentDispenserInterface;
import obvatia.bl.garment.InterfaceIndaut;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.ProcessImportLctTransactions;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.ors.OrLabelsPerWorkstation;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.BundleProduct;
import obvatia.bl.product.ProductFinishingMethod;
import obvatia.bl.product.ProductSize;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.HL7Interface;
import obvatia.bl.pwb.UniqueResidentialItem;
import obvatia.bl.pwb.UniqueResidentialItemProduct;
import obvatia.bl.scan.InterfaceSoilScan;
import obvatia.bl.scan.InternalValueCalculationProcess;
import obvatia.bl.scan.NonUniqueItem;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.cache.CacheManager;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.IPDAppServerCluster;
import obvatia.dal.applicationaccess.IPDAppServerClusterContent;
import obvatia.dal.applicationaccess.IPDLabelPrinter;
import obvatia.dal.applicationaccess.IPDPlantProcess;
import obvatia.dal.applicationaccess.IPDPrintQueue;
import obvatia.dal.applicationaccess.IPDPrintQueueResidentialItem;
import obvatia.dal.applicationaccess.IPDReportParam;
import obvatia.dal.applicationaccess.IPDUserGroup;
import obvatia.dal.applicationaccess.IPDWebUserGridSettings;
import obvatia.dal.applicationaccess.IPDWebUserSearchSettings;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceJob;
import obvatia.dal.billing.IPDInvoiceJobBusinessUnit;
import obvatia.dal.billing.IPDInvoiceJobSchedule;
import obvatia.dal.billing.IPDRemitBatch;
import obvatia.dal.customer.IPDContract;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDLanguage;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.database.IPDDatabaseScript;
import obvatia.dal.database.IPDDatabaseScriptExecution;
import obvatia.dal.delivery.IPDDeliveryHistory;
import obvatia.dal.delivery.IPDSortBatch;
import obvatia.dal.delivery.IPDWeighingTicket;
import obvatia.dal.garment.IPDPurchaseOrderHeader;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerBudgetTransaction;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.ImportDWProcess;
import obvatia.dal.garment.ProcessCleanUpWearers;
import obvatia.dal.garment.StatusQuoScheduledProcess;
import obvatia.dal.ors.IPDUniqueORPack;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductFinishingMethod;
import obvatia.dal.product.IPDProductSize;
import obvatia.dal.product.IPDWeekStatistics;
import obvatia.dal.pwb.IPDClient;
import obvatia.dal.scan.IPDDeliveryScan;
import obvatia.dal.scan.IPDScan;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.dal.scan.IPDUniqueItemNonPool;
import obvatia.dto.DTOCode;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import obvatia.util.SendReportsFromServer;
import obvatia.util.SessionCache;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Spring service component. The garmentService, stockCountingService, contractService,
 * deliveryService and logger it uses are not declared here, so they come from GenericService.
 */
@Service
public class ApplicationAccessService extends GenericService {

	/**
	 * Data-access objects that the methods below use for loading, storing and running
	 * database-side processing; no method in this class reassigns them.
	 */
	private IPDInvoiceJob pdInvoiceJob;
	private IPDPlantProcess pdPlantProcess;
	private IPDInvoiceJobBusinessUnit pdInvoiceJobBusinessUnit;
	private IPDWeekStatistics pdWeekStatistics;
	private IPDReportParam pdReportParam;
	private IPDInvoiceHeader pdInvoiceHeader;
	private IPDPrintQueueResidentialItem pdPrintQueueResidentialItem;
	private IPDLabelPrinter pdLabelPrinter;
	private IPDPrintQueue pdPrintQueue;
	private IPDUniqueItemFlag pdUniqueItemFlag;
	private IPDProduct pdProduct;
	private IPDUniqueORPack pdUniqueORPack;
	private IPDCustomer pdCustomer;
	private IPDDepartment pdDepartment;
	private IPDDistributionPoint pdDistributionPoint;
	private IPDReasonCode pdReasonCode;
	private IPDClient pdClient;
	private IPDCustomerActivities pdCustomerActivities;
	private IPDWeighingTicket pdWeighingTicket;
	private IPDWebUserGridSettings pdWebUserGridSettings;
	private IPDAppServerClusterContent pdAppServerClusterContent;
	private IPDAppServerCluster pdAppServerCluster;
	private IPDDatabaseScriptExecution pdDatabaseScriptExecution;
	private IPDBusinessUnit pdBusinessUnit;
	private IPDUniqueItem pdUniqueItem;
	private IPDScan pdScan;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDUniqueItemNonPool pdUniqueItemNonPool;
	private IPDWearerBudgetTransaction pdWearerBudgetTransaction;
	private IPDContract pdContract;
	private IPDDeliveryScan pdDeliveryScan;
	private IPDPurchaseOrderHeader pdPurchaseOrderHeader;
	private IPDDatabaseScript pdDatabaseScript;
	private IPDWebUserSearchSettings pdWebUserSearchSettings;
	private IPDWearer pdWearer;
	private IPDLanguage pdLanguage;
	private IPDUserGroup pdUserGroup;
	private IPDWorkOrder pdWorkOrder;
	private IPDSortBatch pdSortBatch;
	private IPDInvoiceJobSchedule pdInvoiceJobSchedule;
	private IPDDeliveryHistory pdDeliveryHistory;
	private IPDRemitBatch pdRemitBatch;
	private IPDPlant pdPlant;
	private IPDProductSize pdProductSize;
	private IPDProductFinishingMethod pdProductFinishingMethod;

	public void printPrintQueueOnServer(
			Transaction trans, 
			PrintQueue printQueue, 
			LabelPrinter labelPrinter,
			boolean commitTransaction) throws ServerArchipelException{
		// Delegates straight to the session-cached label printers manager and passes
		// commitTransaction on unchanged.
		this.getLabelPrintersManager().printLabelOnServer(trans, printQueue, labelPrinter, commitTransaction);
	}


	/**
	 * Returns the manager tied to the current session, creating it on first use.
	 */
	public LabelPrintersManager getLabelPrintersManager() {
		return getLabelPrintersManager(this.getSession());
	}

	/**
	 * Lazy per-session instance: the manager is kept in the session cache under this class and the
	 * key labelPrintersManager, so later calls in the same session reuse the same manager and its
	 * threads.
	 */
	private static LabelPrintersManager getLabelPrintersManager(Session session) {
		LabelPrintersManager lpm = null;
		lpm = (LabelPrintersManager)SessionCache.getSessionVariable(ApplicationAccessService.class, "labelPrintersManager", null);		
		// On a miss, a new manager is built for the given session and cached before it is
		// returned.
		if(lpm == null) {
			lpm = new LabelPrintersManager(session);
			SessionCache.setSessionVariable(ApplicationAccessService.class, "labelPrintersManager", lpm);
		}
		return lpm;
	}	
	
	/**
	 * Any exception is passed to the server exception handler; if control comes back, the method
	 * returns null, so callers must allow for null.
	 */
	public ArrayList getUserGroupsForPlant(Transaction trans, long plantID) throws ServerArchipelException{
		try {
			return pdUserGroup.getUserGroupsForPlant(trans, plantID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
	}

	public PrintQueue createPrinterQueueRecord(
			Transaction trans,
			PersistentObject po,
			int labelTypePrintQueue,
			long labelPrinterID,
			long labelLayoutID,
			int quantity,
			boolean freeofCharge) throws Exception {
		// Shortest overload: no issue date and garment sequence number 0, then the invoice
		// business unit and file-writing defaults of the longer overloads.
		return createPrinterQueueRecord(trans, po, labelTypePrintQueue, labelPrinterID, labelLayoutID, quantity, null,0,freeofCharge);
	}

	public PrintQueue createPrinterQueueRecord(
			Transaction trans,
			PersistentObject po,
			int labelTypePrintQueue,
			long labelPrinterID,
			long labelLayoutID,
			int quantity,
			Date issueDate,
			int garmentSequenceNumber,
			boolean freeOfCharge) throws Exception {
		// Adds a null invoice business unit, which the full overload only uses when no product
		// ends up on the queue record.
		return createPrinterQueueRecord(trans, po, labelTypePrintQueue, labelPrinterID, labelLayoutID, quantity, issueDate, garmentSequenceNumber, null, freeOfCharge);
	}

	public PrintQueue createPrinterQueueRecord(
			Transaction trans,
			PersistentObject po,
			int labelTypePrintQueue,
			long labelPrinterID,
			long labelLayoutID,
			int quantity,
			Date issueDate,
			int garmentSequenceNumber,
			BusinessUnit invoiceBU,
			boolean freeOfCharge) throws Exception {
		// Passes writeOrsLabelToAsciiFile as true, so labels not routed to a buffer are printed on
		// the server straight away.
		return createPrinterQueueRecord (trans, po, labelTypePrintQueue, 
				labelPrinterID, labelLayoutID, quantity, issueDate, 
				garmentSequenceNumber, invoiceBU, freeOfCharge, true);
	}

	/**
	 * Builds, stores and dispatches one print-queue record for po. Common fields come from the
	 * arguments and the session. The label type then decides how po is read: 1 unique item, 2
	 * garment or wearer, 3 work-order line, 4 non-unique item, 6/7/9 pool pack, 10 ORS label; any
	 * other type keeps only the common fields. After creation, the label is either printed on the
	 * server or rendered into a string buffer kept on the returned object.
	 */
	public PrintQueue createPrinterQueueRecord(
			Transaction trans,
			PersistentObject po,
			int labelTypePrintQueue,
			long labelPrinterID,
			long labelLayoutID,
			int quantity,
			Date issueDate,
			int garmentSequenceNumber,
			BusinessUnit invoiceBU,
			boolean freeOfCharge,
			boolean writeOrsLabelToAsciiFile) throws Exception {
		// A null po is a no-op: nothing is loaded or created.
		if(po == null) {
			return null;
		}
		WearerEmployment wearerEmployment = null;
		// The printer is loaded in full because its generatePrintFile setting decides the dispatch
		// near the end.
		LabelPrinter labelPrinter = new LabelPrinter(labelPrinterID);
		this.pdLabelPrinter.load(trans, labelPrinter);
		PrintQueue printQueue = new PrintQueue();
		printQueue.setLabelPrinter(labelPrinter);
		printQueue.setCreationDate(new Timestamp(System.currentTimeMillis()));
		printQueue.setLabelLayout(new LabelLayout(labelLayoutID));
		printQueue.setLabelType(labelTypePrintQueue);
		printQueue.setQuantity(quantity);
		// Station code and business unit come from the current session, so getSession() must not
		// be null here.
		printQueue.setStationNumber(getSession().getWorkstationCode());
		printQueue.setBusinessUnit(getSession().getCurrentBusinessUnit());
		printQueue.setProcessed(false);
		// New records start unprocessed, with invoice number 0 and print-queue type 1; the pack
		// and ORS label types later switch the type to 3.
		printQueue.setInvoiceNumber(0L);
		printQueue.setIssueDate(issueDate);
		printQueue.setGarmentSequenceNumber(garmentSequenceNumber);
		printQueue.setPrintQueueType(1);
		// Status 1 marks a free-of-charge label and 0 a chargeable one.
		if (freeOfCharge) {
			printQueue.setStatus(1);
		} else {
			printQueue.setStatus(0);
		}

		// customer and wearerEmployment are filled per label type. After the switch they decide
		// the invoiced business unit and are stored on the record.
		Customer customer = null;
		UniqueItemPool ui=null;
		
		switch(labelTypePrintQueue ){
		case 1:
			// Type 1 works on makeCopy() of the unique item. Non-pool items take the customer from
			// the wearer of their employment, and pool items take their related customer.
			UniqueItem uniqueItem = (UniqueItem)po.makeCopy();
			if (( uniqueItem instanceof UniqueItemNonPool ) ) {
				wearerEmployment = (WearerEmployment)((UniqueItemNonPool) uniqueItem).getWearerEmployment().makeCopy();
				customer = wearerEmployment.getWearer().getCustomer();
			}

			if (( uniqueItem instanceof UniqueItemPool ) ) {
				customer = uniqueItem.getRelatedCustomer();

			}
			printQueue.setUniqueItem(uniqueItem);
			printQueue.setProduct(uniqueItem.getProduct());
			printQueue.setSizeDefinition(uniqueItem.getSizeDefinition());
			// The reason code comes from the fixed info when there is any; otherwise it stays null
			// for the default fallback at the end.
			printQueue.setReasonCode(uniqueItem.getUniqueItemFixedInfo() != null ? uniqueItem.getUniqueItemFixedInfo().getReasonCode():null);
			Flag flag = null;

			// A failure to find the flag for automatic flag ID 21 is swallowed and leaves flag
			// null, so nothing is removed. When the flag is found, it is removed from this unique
			// item as part of queuing the label.
			try {
				flag = garmentService.getFlagForAutomaticFlagID(trans, 21L);
			} catch (Exception e) {
			}
			if(flag != null) {
				pdUniqueItemFlag.removeUniqueItemFlagForFlag(trans, uniqueItem.getID(), flag.getID());
			}
			break;
		// Type 2 accepts three object kinds. For garments, the invoice business unit is looked up
		// from the wearer's customer and the product. Because type 2 puts no product on the
		// record, that looked-up unit is the one stored later. Any other kind raises a localized
		// error before anything is created.
		case 2:
			if(po instanceof UniqueItemNonPool) {
				wearerEmployment = (WearerEmployment)((UniqueItemNonPool)po).getWearerEmployment().makeCopy();
				invoiceBU = pdProduct.getInvoiceBusinessUnit(trans, wearerEmployment.getWearer().getCustomer().getID(), ((UniqueItemNonPool)po).getProduct().getID());
			} else if(po instanceof NonUniqueItem) {
				wearerEmployment = (WearerEmployment)((NonUniqueItem)po).getWearerInventory().getWearerEmployment().makeCopy();
				invoiceBU = pdProduct.getInvoiceBusinessUnit(trans, wearerEmployment.getWearer().getCustomer().getID(), ((NonUniqueItem)po).getWearerInventory().getProduct().getID());
				printQueue.setReasonCode(((NonUniqueItem)po).getReasonCode());
			} else if(po instanceof WearerEmployment) {
				wearerEmployment = (WearerEmployment)po.makeCopy();
			} else {
				throw new ServerArchipelException (
						getResourceBundle().getString("msgName_labels_can_be"),"");
			}
			customer = wearerEmployment.getWearer().getCustomer();
			break;
		case 3:
			// Types 3 and 4 cast po without an instanceof check, so a different object kind fails
			// with a ClassCastException.
			WorkOrderLine workOrderLine = (WorkOrderLine)po;
			wearerEmployment = (WearerEmployment)workOrderLine.getWorkOrder().getWearerEmployment().makeCopy();
			customer = wearerEmployment.getWearer().getCustomer();
			printQueue.setProduct(workOrderLine.getProduct());
			printQueue.setSizeDefinition(workOrderLine.getSizeDefinition());
			printQueue.setReasonCode(workOrderLine.getReasonCode());
			break;
		case 4:
			// Type 4 replaces the issue date and sequence number passed by the caller with the
			// item's own values.
			NonUniqueItem nonUniqueItem = (NonUniqueItem)po;
			wearerEmployment = (WearerEmployment)nonUniqueItem.getWearerInventory().getWearerEmployment().makeCopy();
			customer = wearerEmployment.getWearer().getCustomer();
			printQueue.setProduct(nonUniqueItem.getWearerInventory().getProduct());
			printQueue.setSizeDefinition(nonUniqueItem.getWearerInventory().getSizeDefinition());
			printQueue.setIssueDate(nonUniqueItem.getIssueDate());
			printQueue.setGarmentSequenceNumber(nonUniqueItem.getSequenceNumber());
			printQueue.setReasonCode(nonUniqueItem.getReasonCode());

			break;

		case 6:
		case 7:
		case 9:
			// Pack label types 6, 7 and 9 treat po as a pool unique item and mark the record as
			// print-queue type 3.
			ui=(UniqueItemPool)po.makeCopy();
			printQueue.setUniqueItem(ui);
			printQueue.setProduct(ui.getProduct());
			printQueue.setSizeDefinition(ui.getSizeDefinition());
			printQueue.setPrintQueueType(3);
			// PACKLABELPRINTING falls back to 0 when it cannot be read, which skips loading the
			// customer, department and distribution point.
			int settingPackLabelPrinting   = 0;
			try
			{
				settingPackLabelPrinting = AppServer.getIntSettingValue("PACKLABELPRINTING");
			}catch(Exception  ex)
			{
				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
				settingPackLabelPrinting   = 0;
			}
			if(settingPackLabelPrinting  >0)
			{
				SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");
				// The returned list is positional: index 0 is the customer, 1 the department and 2
				// the distribution point. Whenever the list is not empty, all three are read.
				ArrayList al=pdUniqueORPack.getCustDepDistribPointForUniqueORPack(trans, ui.getID());
				// Timestamps around the load are logged only when extra scan logging is enabled.
				if (AppServer.getInstance().isScansExtraloggingEnabled()) {
					ExceptionHandlerServer.addToLog("10. before loading dep/dip "+" TIME: "+ dateFormat.format(new java.util.Date(System.currentTimeMillis())));
				}
				if(al!=null && al.size()>0)
				{
					customer=(Customer)al.get(0);
					this.pdCustomer.loadInfo(trans, customer);
					Department dep=(Department)al.get(1);
					this.pdDepartment.loadInfo(trans, dep);
					DistributionPoint dp=(DistributionPoint)al.get(2);
					this.pdDistributionPoint.load(trans, dp);
					// The distribution point is linked to its loaded department and set on the
					// item copy that the queue record holds.
					dp.setDepartment(dep);
					ui.setDistributionPoint(dp);
					if (AppServer.getInstance().isScansExtraloggingEnabled()) {
						ExceptionHandlerServer.addToLog("10. after loading dep/dip "+" TIME: "+ dateFormat.format(new java.util.Date(System.currentTimeMillis())));
					}
				}
			}
			break;
		case 10: {
			// Type 10 writes the finishing method's code and session-language description into the
			// ABC code and legacy product code of the product object held by po. It queues no
			// unique item.
			OrLabelsPerWorkstation or = (OrLabelsPerWorkstation)po;
			or.getProduct().setABCCode(or.getFinishingMethod().getCode());
			or.getProduct().setLegacyProductCode(or.getFinishingMethod().getDescription(getSession().getCurrentLanguage()).getDescription());
			printQueue.setUniqueItem(null);
			printQueue.setProduct(or.getProduct());
			printQueue.setSizeDefinition(or.getSize());
			printQueue.setPrintQueueType(3);
			printQueue.setSterilizationRun(or.getSterilizationRun());
			printQueue.setFinishingMethod(or.getFinishingMethod());
		}
		break;
		}
		// Invoiced business unit: with both a customer and a product, it is looked up for that
		// pair. With a product but no customer, the lookup uses customer ID -1. With no product,
		// the invoiceBU argument (which type 2 may have replaced) is used as is. Example: a type 3
		// label takes its product from the work-order line, so the customer/product lookup
		// applies.
		if(customer!=null && printQueue.getProduct()!=null)
			printQueue.setInvoicedBusinessUnit(this.pdProduct.getInvoiceBusinessUnit(trans, customer.getID(), printQueue.getProduct().getID(),true,false));
		else if (customer==null && printQueue.getProduct()!=null)
			printQueue.setInvoicedBusinessUnit(this.pdProduct.getInvoiceBusinessUnit(trans, -1, printQueue.getProduct().getID(),true,false));
		else
			printQueue.setInvoicedBusinessUnit(invoiceBU);
		printQueue.setCustomer(customer);
		printQueue.setWearerEmployment(wearerEmployment);
		// The record is created before any printing so that it has an ID; for non-pack types,
		// getLineToPrintLabel reloads the record by that ID.
		printQueue.setID(this.pdPrintQueue.create(trans, printQueue));
		//Labels other than the pool pack labels (6, 7, 9) and the ORS label (10)
		if(
				printQueue.getLabelType() != 6 &&
				printQueue.getLabelType() != 7 &&
				printQueue.getLabelType() != 10 &&
				printQueue.getLabelType() != 9) {

			// For these label types, a printer with generatePrintFile 1 always gets a string
			// buffer, even when writeOrsLabelToAsciiFile is true. Otherwise that flag chooses
			// between printing on the server now and returning a buffer.
			if(labelPrinter.getGeneratePrintFile() == 1) 
			{
				//if label printer has generatePrintFile set to 1
				//just create the string, to be written to the ascii file later
				StringBuffer strBuff = this.getLineToPrintLabel(trans,
						printQueue);
				printQueue.setStringBufferToPrint(strBuff);

			}
			else if(writeOrsLabelToAsciiFile)
			{
				// Server printing here passes commitTransaction as false and leaves the commit to
				// the caller.
				this.getLabelPrintersManager().printLabelOnServer(trans, printQueue, labelPrinter, false);
			}
			else
			{
				StringBuffer strBuff = this.getLineToPrintLabel(trans,
						printQueue);
				printQueue.setStringBufferToPrint(strBuff);
			}
		}
		else
		{
			// Pack and ORS labels ignore the printer's generatePrintFile setting; only the flag
			// decides.
			if(writeOrsLabelToAsciiFile )
			{
				this.getLabelPrintersManager().printLabelOnServer(trans, printQueue, labelPrinter, false);
			}
			else
			{
				StringBuffer strBuff = this.getLineToPrintLabel(trans,
						printQueue);
				printQueue.setStringBufferToPrint(strBuff);
			}
		}
		//fall back to the default labeling reason code when none is set
		if (printQueue.getReasonCode() == null) {
			// The record already exists, so the fallback reason code is written with a direct
			// column update rather than a full store. An ID of 0 or less leaves the reason code
			// null.
			long rcID = pdReasonCode.getDefaultReasonForLabeling(trans);
			if(rcID > 0){
				printQueue.setReasonCode(new ReasonCode(rcID));
				this.pdPrintQueue.updateColumn(trans, "PrintQueue", "ReasonCode_ID", printQueue.getID(), rcID);
			}
		}

		return printQueue;

	}
	/**
	 * Sets actual status 4 on the cluster content of the master application server of the
	 * process's cluster. Nothing happens when the process has no cluster, or the cluster has no
	 * master with a positive ID. The content object is keyed by the master server's ID, and any
	 * storage failure is dropped silently.
	 */
	public void updateAppServerClusterContentStatus(Transaction trans, PlantProcess plantProcess) throws ServerArchipelException {
		long masterAppServerId = -1;
		if(plantProcess.getAppServerCluster() != null) {
			this.pdAppServerCluster.loadInfo(trans, plantProcess.getAppServerCluster());
			if(plantProcess.getAppServerCluster().getMasterApplicationServer() != null) {
				masterAppServerId = plantProcess.getAppServerCluster().getMasterApplicationServer().getID();
			}
		}
		if (masterAppServerId > 0)
		{
			AppServerClusterContent appServerClusterContent = new AppServerClusterContent(masterAppServerId);
			appServerClusterContent.setAppServerCluster(plantProcess.getAppServerCluster());
			appServerClusterContent.setActualStatus(4);
			try {
				this.pdAppServerClusterContent.store(trans, appServerClusterContent);
			}
			catch (Exception e) {
				//errors are ignored
			}
		}
	}
	

	/**
	 * Marks the process as running (status 1) with the given last-run time and commits at once.
	 * The in-progress state is therefore stored before the work starts, and a later rollback
	 * cannot undo it. Under the new scheduling mechanism, it also records which application server
	 * took the process. With rescheduleProcess set, the next scheduled time is computed from now.
	 * The col parameter is not read.
	 */
	private void putStatusINPROGRESS(Transaction trans, PlantProcess plantprocess, int col, Calendar now, Timestamp lastRun, boolean rescheduleProcess) throws ServerArchipelException{
		//update plantprocess's status ...
		plantprocess.setStatus(1);

		plantprocess.setLastRun(lastRun);

		if(AppServer.getInstance().isNewSchedulingMechanism()) {
			plantprocess.setProcessedByAppSrv(AppServer.getInstance().getRegisteredDBObject());
		}

		if(rescheduleProcess) {
			plantprocess.setScheduledDateTime(plantprocess.computeScheduledDateTime(now));
		}
		pdPlantProcess.storeInfo(trans, plantprocess, plantprocess.getSystemUserID());
		trans.commit();
	}

	private void putStatusRUN_SUCCESSFULLY(Transaction trans, PlantProcess plantprocess) throws ServerArchipelException{
		// Status 2 ends a successful run. The owning server recorded by putStatusINPROGRESS is
		// cleared under the new scheduling mechanism, and the change is committed immediately.
		plantprocess.setStatus(2);
		if(AppServer.getInstance().isNewSchedulingMechanism()) {
			plantprocess.setProcessedByAppSrv(null);
		}
		pdPlantProcess.storeInfo(trans, plantprocess, plantprocess.getSystemUserID());
		trans.commit();
	}

	/**
	 * Error path for a failed run: stores status 3, clears the owning server under the new
	 * scheduling mechanism and commits, then passes the throwable to the handler labelled with the
	 * process description. Storing and committing come first, so the error status is saved
	 * whatever the handler does.
	 */
	public void onProcessException(Throwable e, Transaction trans, PlantProcess plantprocess) throws ServerArchipelException
	{
		plantprocess.setStatus(3);
		if(AppServer.getInstance().isNewSchedulingMechanism()) {
			plantprocess.setProcessedByAppSrv(null);
		}
		pdPlantProcess.storeInfo(trans, plantprocess, plantprocess.getSystemUserID());
		trans.commit();
		ExceptionHandlerServer.handle(e, "Plant Process " + plantprocess.getProcess().getDescription(), getSession());
	}

	/**
	 * Runs one plant process in the caller's transaction, dispatching on the process ID and
	 * committing at several points. Order: capture the last run for 69, mark in progress, set up
	 * the log job, refresh script active flags, run the pre-script, dispatch, run the post-script,
	 * store the final status. Returns -1 except for process 87, which returns its log job ID. Some
	 * branches return early after storing status 4, 5 or a status set by the called code. Process
	 * 90 and the return-code checks of 92, 93, 97 and 104 throw instead.
	 */
	public long runProcessWithinTrans(Transaction trans, PlantProcess plantprocess, boolean rescheduleProcess,
			String reference, 
			String comment) throws Exception {
		
		
		long absLogProcessJob_id =-1;
		// The process ID picks every branch below; it is narrowed to int for the switch.
		int col=(int)plantprocess.getProcess().getID();
		Calendar now=Calendar.getInstance();
		// lastRun is fixed once and reused as the stored last run, the log job start and the
		// script execution timestamps, so all records of this run share one time.
		Timestamp lastRun=new Timestamp(now.getTime().getTime());
		Timestamp plantprocessLastRun=null;

		// Process 69 reloads the process and keeps its previous last run before
		// putStatusINPROGRESS overwrites it; the import further down receives that earlier time.
		if (col == 69) {
			pdPlantProcess.load(trans, plantprocess);
			//keep the previous last run for the import
			plantprocessLastRun=plantprocess.getLastRun();
		}
		int cleanUpdeliveryScans = -1;
		// Process 74 reads the plant setting CLEANUPDELIVERYSCANS, which stays -1 on error or when
		// there is no plant. Only a positive value marks it in progress, runs the cleanup and
		// later sets status 2. With 0 or less, neither status 1 nor status 2 is set for it.
		if (col==74){
			try {
				if(plantprocess != null && plantprocess.getPlant() != null) {
					cleanUpdeliveryScans = AppServer.getInstance().getIntSettingValue(plantprocess.getPlant(),
										"CLEANUPDELIVERYSCANS");
				}
			}
			catch (Exception ex){
				ExceptionHandlerServer.handleWithLogOnly(ex,"Error");
			}
			if (cleanUpdeliveryScans>0){
				//if is needed to cleanup delivery scans,
				putStatusINPROGRESS(trans, plantprocess, col, now, lastRun, rescheduleProcess);
			}
		}
		else{
			//need to save info to db ...  to indicate when this process was started ...
			putStatusINPROGRESS(trans, plantprocess, col, now, lastRun, rescheduleProcess);
		}
		
		// The log destination comes from a plant setting; -1 means no process log job is created.
		int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(plantprocess.getPlant());
		AbsLogProcessJob absLogProcessJob = null;
		//not all scheduled processes log to a process job
		if (settingLogDestination>-1
				&&col!=90
				&&col!=83
				&&col!=92
				&&col!=93
				&&col!=104
				&&col!=91
				&&col!=120
				&&col!=126
			) {
			// Processes 83, 90, 91, 92, 93, 104, 120 and 126 are left out of automatic log-job
			// creation. The job is created for the plant, this process, the run time and the
			// session's system user. When the setting asks for database and file logging, the job
			// also writes to a file.
			ContextAbsLogProcessJobCreation contextAbsLogprocess =
				new ContextAbsLogProcessJobCreation( plantprocess.getPlant().getID(),
						plantprocess.getID(), 
						lastRun, 
						this.getSession().getSysUserProfile().getID());
			absLogProcessJob =
				AppServer.getInstance().createAbsLogProcessJobObject(contextAbsLogprocess );
			if (absLogProcessJob!= null) {
				absLogProcessJob.setWriteAlsoInFile(settingLogDestination == ScheduledProcessLogFile.LOG_DESTINATION_DATABASE_AND_FILE );
			}
			else {
				ExceptionHandlerServer.addToLogOnly("absLogProcessJob is null - could not be created, please check!!!");
			}
		}
		//collect reference and comment if a process is started manually
		if (absLogProcessJob== null && settingLogDestination>-1 && reference!=null) {
			// When a reference is given and no job exists yet, a database-only job is still
			// created. For example, process 90 started with a reference gets one here so that the
			// reference and comment can be stored.
			ContextAbsLogProcessJobCreation contextAbsLogprocess =
				new ContextAbsLogProcessJobCreation( plantprocess.getPlant().getID(),
						plantprocess.getID(), 
						lastRun, 
						this.getSession().getSysUserProfile().getID());
			absLogProcessJob =
				AppServer.getInstance().createAbsLogProcessJobObject(contextAbsLogprocess );
			if (absLogProcessJob!= null) {
				absLogProcessJob.setWriteAlsoInFile(false);
			}
		}
		// Reference and comment are written only when a job exists, so with log destination -1
		// they are dropped.
		if (absLogProcessJob!= null && reference!=null) {
			this.writeReferenceAndCommentToDB(absLogProcessJob, reference, comment);
		}
		// The job, possibly null, is attached to the process; several branches below read it back
		// through getAbsLogProcessJob().
		plantprocess.setAbsLogProcessJob(absLogProcessJob);
		if(plantprocess.getPreScript() != null) {
			// Each attached script's active flag is refreshed from the database, so a script
			// deactivated after the process was loaded is skipped in this run.
			plantprocess.getPreScript().setActive(pdDatabaseScript.getActiveScript(trans, plantprocess.getPreScript().getID()));
		}
		if(plantprocess.getScheduledScript() != null) {
			plantprocess.getScheduledScript().setActive(pdDatabaseScript.getActiveScript(trans, plantprocess.getScheduledScript().getID()));
		}
		if(plantprocess.getPostScript() != null) {
			plantprocess.getPostScript().setActive(pdDatabaseScript.getActiveScript(trans, plantprocess.getPostScript().getID()));
		}
		// Inactive scripts are only logged at level 2, and the run continues without them.
		if(plantprocess.getPreScript() != null && !plantprocess.getPreScript().isActive()) {
			ExceptionHandlerServer.addToLogOnly("Plant process pre-script "+ plantprocess.getPreScript().getCode() + " not active!", 2);
		}
		if(plantprocess.getScheduledScript() != null && !plantprocess.getScheduledScript().isActive()) {
			ExceptionHandlerServer.addToLogOnly("Plant process scheduled-script "+ plantprocess.getScheduledScript().getCode() + " not active!", 2);
		}
		if(plantprocess.getPostScript() != null  && !plantprocess.getPostScript().isActive()) {
			ExceptionHandlerServer.addToLogOnly("Plant process post-script "+ plantprocess.getPostScript().getCode() + " not active!", 2);
		}
		// A failing pre-script is recorded as execution result 1 and stops the run. Status 4 is
		// stored and committed and -1 is returned, so neither the main work nor the post-script
		// runs. The execution record is created whether or not the script failed.
		if(plantprocess.getPreScript() != null && plantprocess.getPreScript().isActive()) {
			DatabaseScriptExecution databaseScriptExecution = new DatabaseScriptExecution();
			databaseScriptExecution.setResult(0);
			try {
				new ProcessDatabaseScript(getSession(), trans, null, plantprocess, ProcessDatabaseScript.PRE_SCRIPT).run();
			} catch (Exception e) {
				databaseScriptExecution.setResult(1);
			}
			databaseScriptExecution.setDatabaseScript(plantprocess.getPreScript());
			databaseScriptExecution.setTimestamp(lastRun);
			pdDatabaseScriptExecution.create(trans, databaseScriptExecution);
			if(databaseScriptExecution.getResult() == 1) {
				plantprocess.setStatus(4);
				if(AppServer.getInstance().isNewSchedulingMechanism()) {
					plantprocess.setProcessedByAppSrv(null);
				}
				pdPlantProcess.storeInfo(trans, plantprocess, plantprocess.getSystemUserID());
				trans.commit();
				return absLogProcessJob_id;
			}
		}

		// the real processing of the process ... 
		StatusQuoScheduledProcess sqProcess = new StatusQuoScheduledProcess(getSession());

		// One shared status-quo instance serves the listed IDs and also 30, 51 and 91. A process
		// ID with no case skips the switch, still runs the post-script and ends with status 2.
		switch(col){
		//status quo processes
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 23:
		case 24:
		case 36:
		case 38:
		case 39:
		case 71:
		case 72:
		case 88:
		case 89:
		case 124:
			sqProcess.runSQ(trans, plantprocess);
			break;
		case 12:
			pdUniqueItem.putItemsInCirculation(trans, plantprocess);
			break;
		case 13:
			pdUniqueItem.putAutoReplacementFlag(trans, plantprocess);
			break;
		case 14:
			stockCountingService.importCountsFromHHt(trans, plantprocess);
			break;
		case 15:
			new PricesPDHelper().priceUpdateAtAnniversaryDate(trans, plantprocess);
			break;
		case 16:
			 stockCountingService.importStockCountsFromEasyMobiDik(trans, plantprocess);
			 break;
		case 17:
			pdWearer.exportForLineCards(trans, plantprocess);
			break;
		case 18:
			ImportSoilCount.getInstance(getSession()).importSoilCountFiles(trans, plantprocess);
			break;
		// Process 19 needs a session business unit that has a plant; if one is missing, the
		// plant's first business unit is set. If the export leaves status 6, that status is stored
		// and committed and the method returns at once, skipping the post-script and the success
		// status.
		case 19: {
			//make sure the session has a business unit
			if(this.getSession().getCurrentBusinessUnit() == null || this.getSession().getCurrentBusinessUnit().getPlant() == null) {
				this.getSession().setBusinessUnit(this.pdBusinessUnit.getFirstBusinessUnitOfPlant(trans, plantprocess.getPlant().getID()));
			}
			GarmentDispenserInterface garmentDispenserInterface;
			garmentDispenserInterface = new GarmentDispenserInterface(getSession());
			garmentDispenserInterface.exportToGarmentDispenser(trans, plantprocess);
			//stop here when the interface ended the process
			if(plantprocess.getStatus() == 6) {
				if (AppServer.getInstance().isNewSchedulingMechanism()) {
					plantprocess.setProcessedByAppSrv(null);
				}
				pdPlantProcess.storeInfo(trans, plantprocess, plantprocess.getSystemUserID());
				trans.commit();
				return absLogProcessJob_id;
			}
			break;
		}
		case 20: {
			GarmentDispenserInterface garmentDispenserInterface2;
			garmentDispenserInterface2 = new GarmentDispenserInterface(getSession());
			garmentDispenserInterface2.importFromGarmentDispenser(trans, plantprocess);
			// Process 20 stops early in the same way on status 6 or 3, so an error status set by
			// the import is kept instead of being replaced by status 2.
			if(plantprocess.getStatus() == 6 || plantprocess.getStatus() == 3) {
				if (AppServer.getInstance().isNewSchedulingMechanism()) {
					plantprocess.setProcessedByAppSrv(null);
				}
				pdPlantProcess.storeInfo(trans, plantprocess, plantprocess.getSystemUserID());
				trans.commit();
				return absLogProcessJob_id;
			}
			break;
		}
		case 21:
		case 22:
		case 25:
		case 138: {
			EmailInvoicesProcess emailInvoice = new EmailInvoicesProcess(getSession());
			// col is passed on, so the four process IDs share one sender that tells them apart by
			// that value.
			emailInvoice.sendInvoicesByEmail(trans, plantprocess, col);
			if (plantprocess.getStatus() == 6) {
				if (AppServer.getInstance().isNewSchedulingMechanism()) {
					plantprocess.setProcessedByAppSrv(null);
				}
				pdPlantProcess.storeInfo(trans, plantprocess, plantprocess.getSystemUserID());
				trans.commit();
				return absLogProcessJob_id;
			}
			break;
		}
		case 26:
		case 27:
		case 28:
			EmailInvoicesProcess faxinvoices = new EmailInvoicesProcess(getSession());
			// Fax sending for 26 to 28 has no early exit; unless it throws, it always goes on to
			// the success status.
			faxinvoices.sendInvoicesByFax(trans, plantprocess, col);
			break;
		case 29:
			pdUniqueItem.putSeasonalFlag(trans, plantprocess);
			break;
		case 30:
			sqProcess.runSQ(trans, plantprocess);
			break;
		case 31:
			pdPlantProcess.load(trans, plantprocess);
			// Process 31 replaces the session business unit with the plant's first one and gives
			// it a plant object that holds only the ID before running the procedures.
			this.getSession().setBusinessUnit(
					this.pdBusinessUnit.getFirstBusinessUnitOfPlant(trans, plantprocess.getPlant().getID()));
			this.getSession().getCurrentBusinessUnit().setPlant(new Plant(plantprocess.getPlant().getID()));
			new ScanProcedures(getSession(),plantprocess, trans).ragAfterGracePeriod(trans);
			break;
		case 32:
			pdPlantProcess.load(trans, plantprocess);
			// Sort-batch preparation runs only when the plant has the SORTINGSYSTEM module with
			// value DVT; otherwise process 32 does nothing and still ends with status 2.
			if(AppServer.getInstance().hasModule (plantprocess.getPlant().getCode(), "SORTINGSYSTEM")
					&& AppServer.getInstance().getModuleValue(plantprocess.getPlant().getCode(), "SORTINGSYSTEM").equals("DVT")){
				this.pdSortBatch.runSortBatchPreparation(trans, plantprocess.getPlant().getID());
			}
			break;
		case 33:
			// Processes 33 and 34 share cleanUpScans and differ only in the boolean flag.
			this.pdScan.cleanUpScans(trans, plantprocess, true);
			break;
		case 34:
			this.pdScan.cleanUpScans(trans, plantprocess, false);
			break;
		case 35: {
			pdPlantProcess.load(trans, plantprocess);
			// The work runs in a nested dummy session for the plant. The finally block always ends
			// the nested session, even on failure, so start and end stay paired; the same pattern
			// recurs in many cases below.
			Session ds = AppServer.getInstance().createDummySession(plantprocess.getPlant());
			try {
				AppServer.startNestedSession(ds);
				java.sql.Date forecastDate = new java.sql.Date(System.currentTimeMillis());
				int year = ABSUtil.getYearNumberOfWeek(forecastDate );
				int week = ABSUtil.getWeekNumber(forecastDate);
				// The same week number is passed as both start and end, so one week is forecast
				// from today's date.
				new TurnoverForecastGenerator(ds).generateTurnoverForecast(
						plantprocess.getPlant(),
						forecastDate,
						year,
						week,
						week,
						false,
						plantprocess.getAbsLogProcessJob());
			}
			finally {
				AppServer.endNestedSession();
			}
			break;
		}
		case 37: {

			pdPlantProcess.load(trans, plantprocess);
			// Process 37 builds a dummy session but does not start it as nested; it is only handed
			// to the calculation.
			Session dSession = AppServer.getInstance().createDummySession(plantprocess.getPlant());
			new InternalValueCalculationProcess(dSession, plantprocess).runProcess(trans);
			break;
		}
		case 40:
			new AccountReceivableOracle(getSession(),plantprocess).importOracleAccountReceivableLateCharge(trans);
			break;
		case 41:
			new AccountReceivableOracle(getSession(),plantprocess).exportOracleAccountReceivableCustomerInfo(trans);
			break;
		case 42:
			new AccountReceivableOracle(getSession(),plantprocess).exportOracleAccountReceivableInvoiceInfo(trans);
			break;
		case 43: {
			pdUniqueItem.temporaryWearerInventoryRentStop(trans, plantprocess);
			break;
		}
		case 44: {
			AppServer.getInstance().createDummySession(plantprocess.getPlant());
			new AxaptaInterface(getSession()).importPaymentConditionsFromFromAxapta(trans, plantprocess);
			break;
		}
		case 45: {
			AppServer.getInstance().createDummySession(plantprocess.getPlant());
			new AxaptaInterface(getSession()).importWorkOrdersFromAxapta(trans, plantprocess);
			break;
		}
		case 46: {
			AppServer.getInstance().createDummySession(plantprocess.getPlant());
			new AxaptaInterface(getSession()).exportInvoicesToAxapta(trans, plantprocess);
			break;
		}
		case 47:
			// Stock transactions are exported with today's date as both date arguments.
			new ExportStockTransactionsInterface(getSession())
			.exportStockTransactions(trans, plantprocess, false, new java.sql.Date(System.currentTimeMillis()), new java.sql.Date(System.currentTimeMillis()), null);
			break;
		case 48:
			this.pdPlantProcess.load(trans, plantprocess);
			this.pdProductListPerCustomer.disableSoilCountPerProduct(trans, plantprocess);
			break;
		case 49:
			new AxaptaInterface(getSession()).importProductsFromAxapta(trans, plantprocess);
			break;
		case 50:
			this.pdUniqueItemNonPool.moveGarmentToOriginalCustomer(trans, plantprocess, getResourceBundle());
			break;

		case 51:
			sqProcess.runSQ(trans, plantprocess);
			break;
		case 52:{
			new ExportToDocuware(getSession(), plantprocess.getPlant(), true).createIndexAndPDFFilesForProcess(trans);
			break;
		}
		case 53: {
			contractService.averageCalculationStandardDeliveries(trans, plantprocess);
			break;
		}
		case 54: {
			new ExportToCobra(plantprocess.getPlant()).createExportFile(trans);
			break;
		}
		case 55: {
			Session dummySession = AppServer.getInstance().createDummySession(plantprocess.getPlant());
			try {
				AppServer.startNestedSession(dummySession);
				new ExportInvoicesToStralfors(dummySession, trans).exportInvoices(plantprocess.getPlant());
			}
			finally {
				AppServer.endNestedSession();
			}
			break;
		}
		case 56: {
			pdWearerBudgetTransaction.processWearerBudget(trans, plantprocess);
			break;
		}
		case 57:
			new EDIFaktSystem(getSession()).exportInvoicesToEDIFaktOIO(trans, null, plantprocess, 0, null, null, -1, -1, -1, -1, -1, -1, null, null, -1); 
			break;
		case 58:
			// Processes 58 to 62 call the same export with the values 1 to 5, in that order.
			new PosFinancialInterface(getSession(), trans, plantprocess.getPlant()).export(1);
			break;
		case 59:
			new PosFinancialInterface(getSession(), trans, plantprocess.getPlant()).export(2);
			break;
		case 60:
			new PosFinancialInterface(getSession(), trans, plantprocess.getPlant()).export(3);
			break;
		case 61:
			new PosFinancialInterface(getSession(), trans, plantprocess.getPlant()).export(4);
			break;
		case 62:
			new PosFinancialInterface(getSession(), trans, plantprocess.getPlant()).export(5);
			break;
		case 64:
			this.pdContract.updateContractPrices(trans, plantprocess);
			break;
		case 65:
				this.pdContract.automaticExtendContracts(trans, plantprocess);
				break;
		case 66: {
			Session dummySession = AppServer.getInstance().createDummySession(plantprocess.getPlant());
			try {
				AppServer.startNestedSession(dummySession);
				new ImportOrdersTVNO(dummySession, trans, plantprocess.getPlant()).doImport();
			}
			finally {
				AppServer.endNestedSession();
			}
			break;
		}
		case 67: {
			new HL7Interface(getSession(), trans, plantprocess.getPlant()).doImport();
			break;
		}
		case 68: {
			new ExportDeliveryNotes(getSession(), trans, plantprocess.getPlant()).exportDeliveryNote();
			break;
		}
		case 69: {
			// Process 69 runs in a nested dummy session when there is no session; otherwise the
			// missing business unit, language and workstation are filled into the current session.
			// In both cases the workstation allows all products and adding products on delivery
			// notes. The import gets the last-run time captured before this run began.
			BusinessUnit bu = this.pdBusinessUnit.getFirstBusinessUnitOfPlant(trans, plantprocess.getPlant().getID());
			if(getSession() == null) {
				Session dummySession = AppServer.getInstance().createDummySession(plantprocess.getPlant());
				try {
					AppServer.startNestedSession(dummySession);
					dummySession.setBusinessUnit(bu);
					Workstation dummyWorkstation = new Workstation(-1);
					dummyWorkstation.setDelNoteAllowAllProducts(true);
					dummyWorkstation.setDelNoteAllowAddProducts(1);
					dummySession.setWorkstation(dummyWorkstation);
					new ImportDWProcess(dummySession).importDW(trans, plantprocess, plantprocessLastRun);
				}
				finally {
					AppServer.endNestedSession();
				}
			}
			else {
				if(getSession().getCurrentBusinessUnit() == null) {
					getSession().setBusinessUnit(bu);
					getSession().getCurrentBusinessUnit().setPlant(plantprocess.getPlant());
					if(plantprocess.getPlant().getLanguage() != null) {
						getSession().setCurrentLanguage(plantprocess.getPlant().getLanguage());
					}
				}
				// An existing workstation with ID 0 or less is reused and changed in place; a
				// missing one is replaced by a new workstation with ID -1.
				if(getSession().getWorkstation() == null || getSession().getWorkstation().getID() <= 0) {
					Workstation workstation;
					if(getSession().getWorkstation() == null) {
						workstation = new Workstation(-1);
					}
					else {
						workstation = getSession().getWorkstation();
					}
					workstation.setDelNoteAllowAllProducts(true);
					workstation.setDelNoteAllowAddProducts(1);
					getSession().setWorkstation(workstation);
				}
				new ImportDWProcess(getSession()).importDW(trans, plantprocess, plantprocessLastRun);
			}
			break;
		}
		case 70: {
			new InterfaceBOSWebSrv(getSession()).removeWebSrvLog(trans, plantprocess);
			break;
		}
		case 73: {
			pdPurchaseOrderHeader.processStockDelivery(trans, plantprocess);
			break;
		}
		case 74:
			// Cleanup runs only when the earlier setting lookup gave a positive value, and that
			// value is passed to it.
			if (cleanUpdeliveryScans>0){
					//cleanup scans
			this.pdDeliveryScan.cleanUpDeliveryScans(trans, plantprocess, cleanUpdeliveryScans);}
			break;
		case 75:
		{
			// Process 75 turns on transaction caching for invoice jobs before loading. When the
			// session has no business unit, it sets the plant's first one, the plant and the
			// loaded language, then runs invoiceJob with that first unit.
			trans.startCaching(CacheManager.PROC_INVOICE_JOB);
			pdPlantProcess.load(trans, plantprocess);
			BusinessUnit firstBU = this.pdBusinessUnit.getFirstBusinessUnitOfPlant(trans, plantprocess.getPlant().getID());
			pdBusinessUnit.loadInfo(trans, firstBU);
			if(  getSession().getCurrentBusinessUnit() == null){
				getSession().setBusinessUnit(firstBU);
				getSession().getCurrentBusinessUnit().setPlant(plantprocess.getPlant());
				if(plantprocess.getPlant().getLanguage() != null) {
					pdLanguage.loadInfo(trans, plantprocess.getPlant().getLanguage());
					getSession().setCurrentLanguage(plantprocess.getPlant().getLanguage());
				}
			}

			invoiceJob(trans, plantprocess, firstBU) ;

			break;
		}
		case 76: {
			pdPlantProcess.load(trans, plantprocess);
			if(  getSession().getCurrentBusinessUnit() == null){
				getSession().setBusinessUnit(this.pdBusinessUnit.getFirstBusinessUnitOfPlant(trans, plantprocess.getPlant().getID()));
				getSession().getCurrentBusinessUnit().setPlant(plantprocess.getPlant());
			}
			this.pdWorkOrder.checkMountOrderAvailability(trans, plantprocess);
			break;
		}
		case 77: {
			// Processes 77 and 78 follow the pattern of 69: a nested dummy session with the first
			// business unit when no session exists, otherwise session defaults filled in, then the
			// export or import.
			BusinessUnit firstBUForExport = this.pdBusinessUnit.getFirstBusinessUnitOfPlant(trans, plantprocess.getPlant().getID());
			if(getSession() == null) {
				Session dummySession = AppServer.getInstance().createDummySession(plantprocess.getPlant());
				try {
					AppServer.startNestedSession(dummySession);
					dummySession.setBusinessUnit(firstBUForExport);
					InterfaceIndaut indaut = new InterfaceIndaut(dummySession, trans, plantprocess);
					indaut.exportIndaut();
				}
				finally {
					AppServer.endNestedSession();
				}
			}
			else {
				if(getSession().getCurrentBusinessUnit() == null) {
					getSession().setBusinessUnit(firstBUForExport);
					getSession().getCurrentBusinessUnit().setPlant(plantprocess.getPlant());
					if(plantprocess.getPlant().getLanguage() != null) {
						getSession().setCurrentLanguage(plantprocess.getPlant().getLanguage());
					}
				}
				InterfaceIndaut indaut = new InterfaceIndaut(getSession(), trans, plantprocess);
				indaut.exportIndaut();
			}
			break;
		}
		case 78: {
			BusinessUnit firstBUForImport = this.pdBusinessUnit.getFirstBusinessUnitOfPlant(trans, plantprocess.getPlant().getID());
			if(getSession() == null) {
				Session dummySession = AppServer.getInstance().createDummySession(plantprocess.getPlant());
				try {
					AppServer.startNestedSession(dummySession);
					dummySession.setBusinessUnit(firstBUForImport);
					InterfaceIndaut indaut = new InterfaceIndaut(dummySession, trans, plantprocess);
					indaut.importIndaut();
				}
				finally {
					AppServer.endNestedSession();
				}
			}
			else {
				if(getSession().getCurrentBusinessUnit() == null) {
					getSession().setBusinessUnit(firstBUForImport);
					getSession().getCurrentBusinessUnit().setPlant(plantprocess.getPlant());
					if(plantprocess.getPlant().getLanguage() != null) {
						getSession().setCurrentLanguage(plantprocess.getPlant().getLanguage());
					}
				}
				InterfaceIndaut indaut = new InterfaceIndaut(getSession(), trans, plantprocess);
				indaut.importIndaut();
			}
			break;
		}
		case 79: {
			InterfaceSoilScan interfaceSoilScan = new InterfaceSoilScan(getSession(), trans, plantprocess);
			interfaceSoilScan.importSoilScan();
			break;
		}
		case 80: {
			InterfaceAutomaticBilling interfaceAutomaticBilling = new InterfaceAutomaticBilling(trans, plantprocess.getPlant());
			interfaceAutomaticBilling.runProcess();
			break;
		}
		case 81: {
			pdPlantProcess.load(trans, plantprocess);
			// Process 81 loads the first business unit fully before using it and passes the server
			// logging flag to the import.
			BusinessUnit firstBusinessUnitOfPlant = this.pdBusinessUnit.getFirstBusinessUnitOfPlant(trans, plantprocess.getPlant().getID());
			pdBusinessUnit.loadInfo(trans, firstBusinessUnitOfPlant);
			if(getSession() == null) {
				Session dummySession = AppServer.getInstance().createDummySession(plantprocess.getPlant());
				try {
					AppServer.startNestedSession(dummySession);
					dummySession.setBusinessUnit(firstBusinessUnitOfPlant);
					PDSImportScheduledProcess interfacePDSImportProcess = new PDSImportScheduledProcess(dummySession, trans, plantprocess, ServerMgr.isHowLogging());
					interfacePDSImportProcess.importPDS();
				}
				finally {
					AppServer.endNestedSession();
				}
			}
			else {
				if(getSession().getCurrentBusinessUnit() == null) {
					getSession().setBusinessUnit(firstBusinessUnitOfPlant);
					getSession().getCurrentBusinessUnit().setPlant(plantprocess.getPlant());
				}
				PDSImportScheduledProcess interfacePDSImportProcess = new PDSImportScheduledProcess(getSession(), trans, plantprocess, ServerMgr.isHowLogging());
				interfacePDSImportProcess.importPDS();
			}
			break;
		}
		case 82: {
			(new ProcessCleanUpLogs(trans, plantprocess)).run();
			break;
		}
		case 83: {
			 (new HTSFinancialStockTransactionProcessing(getSession(), trans, plantprocess)).runCollectProcess();
			 // Process 83 commits right after the collect step, in addition to the commit made
			 // with the success status.
			 trans.commit();
			 break;
		 }
		 case 84:{
			 (new HTSFinancialStockTransactionProcessing(getSession(), trans, plantprocess)).runExportProcess();
			 break;
		 }
		 case 85:
		 {

			// Unlike 77 and 78, when a session exists, process 85 always overwrites the session
			// business unit with the plant's first one.
			BusinessUnit firstBUSettle = this.pdBusinessUnit.getFirstBusinessUnitOfPlant(trans, plantprocess.getPlant().getID());
			pdBusinessUnit.loadInfo(trans, firstBUSettle);
			if(getSession() == null) {
				Session dummySession = AppServer.getInstance().createDummySession(plantprocess.getPlant());
				try {
					AppServer.startNestedSession(dummySession);
					dummySession.setBusinessUnit(firstBUSettle);
					dummySession.getCurrentBusinessUnit().setPlant(plantprocess.getPlant());
					SettleWebCatalogRoutesProcessing settleWebCatalogRoutesProcessing =
						new SettleWebCatalogRoutesProcessing(dummySession, trans, plantprocess);
					settleWebCatalogRoutesProcessing.runProcess();
				}
				finally {
					AppServer.endNestedSession();
				}
			}
			else {
				getSession().setBusinessUnit(firstBUSettle);
				getSession().getCurrentBusinessUnit().setPlant(plantprocess.getPlant());
				SettleWebCatalogRoutesProcessing settleWebCatalogRoutesProcessing = new SettleWebCatalogRoutesProcessing(getSession(), trans, plantprocess);
				settleWebCatalogRoutesProcessing.runProcess();
			}
			break;
		 }
		 case 86:{
			 (new ProcessCleanUpWearers(this.getSession(), trans, plantprocess)).run();
			 break;
		 }
		 case 87:{
			 (new BusinessIntelligenceProcessing()).runRevenueGrowthProcess(trans, plantprocess);
			 //return the abslogprocessjob_id because it can be log files to check...
			 if(plantprocess != null && plantprocess.getAbsLogProcessJob() != null) {
				 // The log job ID is returned only when a log job was created above.
				 absLogProcessJob_id = plantprocess.getAbsLogProcessJob().getID();
			 }
			 break;
		 }
		// Process 90 runs the scheduled script itself, and only when the script is present and
		// active; otherwise it does nothing. The execution record keeps the script text, reference
		// and comment whatever the outcome. On failure, status 5 is set on the object and an
		// exception with the script's message is thrown, so this method does not store that status
		// and the post-script does not run.
		case 90: {
			//check if the schedule script exist to be run
			if(plantprocess.getScheduledScript() != null && plantprocess.getScheduledScript().isActive() ) {
				DatabaseScriptExecution databaseScriptExecution = new DatabaseScriptExecution();
				databaseScriptExecution.setResult(0);
				String errMsg = "";
				try {
					new ProcessDatabaseScript(this.getSession(), trans, null, plantprocess, ProcessDatabaseScript.SCHEDULED_SCRIPT).run();
				} catch (Exception e) {			
					databaseScriptExecution.setResult(1);
					errMsg = e.getMessage();
				}
				databaseScriptExecution.setDatabaseScript(plantprocess.getScheduledScript());
				databaseScriptExecution.setTimestamp(lastRun);
				databaseScriptExecution.setScript(plantprocess.getScheduledScript().getScript());
				databaseScriptExecution.setReference(reference);
				databaseScriptExecution.setComment(comment);
				this.pdDatabaseScriptExecution.create(trans, databaseScriptExecution);

				if(databaseScriptExecution.getResult() == 1) {
					plantprocess.setStatus(5);
					throw new ServerArchipelException(errMsg);
				}
			}

			break;
		}
		case 91:
			sqProcess.runExportInvoicesToEtra(trans,plantprocess);
			break;
		case 92:
			// Processes 92 and 93 call the same store procedure as import and export. Any non-zero
			// return code becomes an exception that includes the code.
			int imResult = this.processWmuWebSales(trans, true, plantprocess.getID());
			if(imResult != 0)
			{
				throw new ServerArchipelException("Returned value "+imResult);
			}
			break;
		case 93:
			int exResult = this.processWmuWebSales(trans, false, plantprocess.getID());
			if(exResult != 0)
			{
				throw new ServerArchipelException("Returned value "+exResult);
			}
			break;
		case 94: {
			(new ProcessExportToItella(getSession(), trans, plantprocess)).run();
			break;
		}
		case 95: {
			(new ProcessCleanUpHistInvData(trans, plantprocess)).run();
			break;
		}
		case 96: {
			(new ProcessImportLctTransactions(this.getSession(), trans, plantprocess)).run();
			break;
		}
		case 97: {
			// A non-zero purge result raises an exception that points to the log file.
			int purgeResult = this.genericPurge(trans, plantprocess.getPlant().getID(), plantprocess.getID());
			if(purgeResult != 0) {
				throw new ServerArchipelException("Error running generic purge! Check logfile...");
			}
			break;
		}
		case 99: {
			// Processes 98 and 99 always replace the session business unit with the plant's loaded
			// first unit, so getSession() must not be null. Their final status depends on what the
			// transfer leaves behind: status 3 leads to the rollback further down.
			pdPlantProcess.load(trans, plantprocess);
			BusinessUnit bu = this.pdBusinessUnit.getFirstBusinessUnitOfPlant(trans, plantprocess.getPlant().getID());
			this.pdBusinessUnit.loadInfo(trans, bu);
			getSession().setBusinessUnit(bu);
			getSession().getCurrentBusinessUnit().setPlant(plantprocess.getPlant());
			(new ProcessCreditCardTransaction( getSession())).importTransactions(trans, plantprocess);
			break;
		}
		case 98: {
			pdPlantProcess.load(trans, plantprocess);
			BusinessUnit bu = this.pdBusinessUnit.getFirstBusinessUnitOfPlant(trans, plantprocess.getPlant().getID());
			this.pdBusinessUnit.loadInfo(trans, bu);
			getSession().setBusinessUnit(bu);
			getSession().getCurrentBusinessUnit().setPlant(plantprocess.getPlant());
			(new ProcessCreditCardTransaction( getSession())).exportTransactions(trans, plantprocess);
			break;
		}
		case 100:
		case 101: {
			// The inner switch picks the sender: 100 sends delivery notes with grouping, and 101
			// sends consignment notes after filling a missing session business unit. Status 6 or 3
			// after sending causes the same stored-and-committed early return as process 20.
			SendReportsByEmail sendReportsByEmail = null;
			switch(col) {
			case 100: 
			{
				sendReportsByEmail = new SendDeliveryNotesByEmail(getSession());
				sendReportsByEmail.setGrouppingUsed(true);
			}
			break;
			case 101:
			{
				if(getSession().getCurrentBusinessUnit()==null)
				{
					pdPlantProcess.load(trans, plantprocess);
					BusinessUnit bu = this.pdBusinessUnit.getFirstBusinessUnitOfPlant(trans, plantprocess.getPlant().getID());
					this.pdBusinessUnit.loadInfo(trans, bu);
					getSession().setBusinessUnit(bu);
					getSession().getCurrentBusinessUnit().setPlant(plantprocess.getPlant());
				}
				sendReportsByEmail = new SendConsignmentNotesByEmail(getSession());
			}
			break;
			}
			if(sendReportsByEmail != null) {
				sendReportsByEmail.sendReportsByEmail(trans, plantprocess, plantprocess.getAbsLogProcessJob());
				if(plantprocess.getStatus() == 6
						|| plantprocess.getStatus() == 3) {
					if (AppServer.getInstance().isNewSchedulingMechanism()) {
						plantprocess.setProcessedByAppSrv(null);
					}
					pdPlantProcess.storeInfo(trans, plantprocess, plantprocess.getSystemUserID());
					trans.commit();
					return absLogProcessJob_id;
				}
			}
			break;
		}
		case 102: {
			(new ProcessInactivateCustomerDeliverySchemes(getSession(), trans, plantprocess)).run();
			break;
		}
		case 103: {
			Session dummySession = AppServer.getInstance().createDummySession(plantprocess.getPlant());
			try {
				AppServer.startNestedSession(dummySession);
				ProcessPrintPickOrders printProcess = new ProcessPrintPickOrders(trans, plantprocess);
				printProcess.run();
			}
			finally {
				AppServer.endNestedSession();
			}
			break;
		}
		case 104:
			// A non-zero loss result becomes an exception that carries the code.
			int lossResult = this.processLossForPoolItems(trans, plantprocess.getID());
			if(lossResult != 0) {
				throw new ServerArchipelException("Returned value "+lossResult);
			}
			break;
		case 105:
			// dummySession is declared in case 105 without braces, so it stays in scope for the
			// later cases, which only assign it.
			Session dummySession = AppServer.getInstance().createDummySession(plantprocess.getPlant());
			try {
				AppServer.startNestedSession(dummySession);
				StatementGeneratorProcess statement =
					new StatementGeneratorProcess(dummySession, plantprocess);
				statement.generateFinanceCharges(trans);
			}
			finally {
				AppServer.endNestedSession();
			}
			break;
		case 106:
			dummySession = AppServer.getInstance().createDummySession(plantprocess.getPlant());
			try {
				AppServer.startNestedSession(dummySession);
				StatementGeneratorProcess statement =
					new StatementGeneratorProcess(dummySession, plantprocess);
				statement.generatePrintAndExportStatements(trans);
			}
			finally {
				AppServer.endNestedSession();
			}
			break;

		case 107: {
			dummySession = AppServer.getInstance().createDummySession(plantprocess.getPlant());
			try {
				AppServer.startNestedSession(dummySession);
				this.pdPlantProcess.processExportInvoicesToGP(trans, plantprocess);
			}
			finally {
				AppServer.endNestedSession();
			}
			break;
		}
		case 108: {
			dummySession = AppServer.getInstance().createDummySession(plantprocess.getPlant());
			try {
				AppServer.startNestedSession(dummySession);
				new ProcessExportInvoicesToPDF(dummySession, trans, plantprocess).run();
			}
			finally {
				AppServer.endNestedSession();
			}
			break;
		}
		case 109: {
			dummySession = AppServer.getInstance().createDummySession(plantprocess.getPlant());
			try {
				AppServer.startNestedSession(dummySession);
				this.pdPlantProcess.processImportCustomersOnHoldFromGP(trans, plantprocess);
			}
			finally {
				AppServer.endNestedSession();
			}
			break;
		}
		case 110: {
			dummySession = AppServer.getInstance().createDummySession(plantprocess.getPlant());
			try {
				AppServer.startNestedSession(dummySession);
				this.pdPlantProcess.processImportSalesItemCostFromGP(trans, plantprocess);
			}
			finally {
				AppServer.endNestedSession();
			}
			break;
		}
		case 111: {
			dummySession = AppServer.getInstance().createDummySession(plantprocess.getPlant());
			try {
				AppServer.startNestedSession(dummySession);
				this.pdPlantProcess.processImportDirectSalesItemFromGP(trans, plantprocess);
			}
			finally {
				AppServer.endNestedSession();
			}
			break;
		}
		case 112: {
			dummySession = AppServer.getInstance().createDummySession(plantprocess.getPlant());
			try {
				AppServer.startNestedSession(dummySession);
				this.pdPlantProcess.processExportDispatchedSalesItemToGP(trans, plantprocess);
			}
			finally {
				AppServer.endNestedSession();
			}
			break;
		}
		case 113:
			dummySession = AppServer.getInstance().createDummySession(plantprocess.getPlant());
			try {
				AppServer.startNestedSession(dummySession);
				new ProcessExportInvoicesSMG(dummySession, plantprocess ).exportInvoices(trans);
			}
			finally {
				AppServer.endNestedSession();
			}
			break;
			case 114:
				dummySession = AppServer.getInstance().createDummySession(plantprocess.getPlant());
				try {
					AppServer.startNestedSession(dummySession);
					// Process 114 runs both statement steps in order, finance charges first,
					// inside one nested session.
					StatementGeneratorProcess statement = new StatementGeneratorProcess(dummySession,plantprocess);
					statement.generateFinanceCharges(trans);
					statement.generatePrintAndExportStatements(trans);
				}
				finally {
					AppServer.endNestedSession();
				}
				break;
			case 115:
				dummySession = AppServer.getInstance().createDummySession(plantprocess.getPlant());
				try {
					AppServer.startNestedSession(dummySession);
					(new ProcessEmailPOD(dummySession, plantprocess)).runScheduledProcess(trans);
				}
				finally {
					AppServer.endNestedSession();
				}
				break;
			case 116: {
				processFillSizeRatio(trans, plantprocess.getPlant().getID(), plantprocess.getID());
			} break;
			case 117: {
				dummySession = AppServer.getInstance().createDummySession(plantprocess.getPlant());
				try {
					AppServer.startNestedSession(dummySession);
					new ProcessSaperionPDFArchiving(trans, dummySession, plantprocess).doExport();
				}
				finally {
					AppServer.endNestedSession();
				}
			} break;
			case 118: {
				// Process 118 goes through processUpdateDeliveryVariationsLLG, which calls the
				// plant-process store's processUpdateDeliveryDate.
				processUpdateDeliveryVariationsLLG(trans, plantprocess.getID());
			} break;
			case 119: {
				processScrutiny(trans, plantprocess.getPlant().getID(),plantprocess.getID());
			} break;
			case 120: {

				processDetermineSlowFastMovers(trans, plantprocess.getID());
			} break;
			case 121: {
				dummySession = AppServer.getInstance().createDummySession(plantprocess.getPlant());
				try {
					AppServer.startNestedSession(dummySession);
					processCompleteWeighingTickets(trans, plantprocess.getPlant() );
				}
				finally {
					AppServer.endNestedSession();
				}
			} break;
			case 122: {
				processAddORDVToExistingPN(trans, plantprocess.getPlant().getID());
			} break;
			case 123:{
				processAutoCompleteCleanroomCharges(trans, plantprocess);
			}
			break;
			case 125: {
				processImportContractPurchaseOrder(trans);
			} break;
			case 126: {
				processDeliveredQuantitiesPlannedData(trans, plantprocess.getPlant().getID(), plantprocess.getID(), plantprocess.getSystemUserID());
			} break;
			case 127:{
				processRecalculateNormStockLevels(trans, plantprocess);
			} break;
			case 128: {
				processRecalculateStandardDeliveries(trans, plantprocess);
			} break;
			case 129: {
				processFillWeightBasedDeliveryHistory(trans,
						plantprocess.getPlant().getID(),
						plantprocess.getSystemUserID(),
						plantprocess.getID());
			} break;
			case 130: {
				// Process 130 returns early on status 6 or 3, like 100 and 101.
				processSendContainerUsageReportByEmail(trans, plantprocess);
				if (plantprocess.getStatus() == 6
						|| plantprocess.getStatus() == 3) {
					if (AppServer.getInstance().isNewSchedulingMechanism()) {
						plantprocess.setProcessedByAppSrv(null);
					}
					pdPlantProcess.storeInfo(trans, plantprocess, plantprocess.getSystemUserID());
					trans.commit();
					return absLogProcessJob_id;
				}
			}
			break;
			case 131: {
				processImportPERLStockCounts(trans, plantprocess.getPlant().getID());
			}
			break;
			case 132: {
				processDeliveryEfficiencyCheck(trans, plantprocess.getPlant().getID());
			}
			break;
			case 133: {
				processChargeToProductWeekly(trans, plantprocess);
			}
			break;
			case 134: {
				processChargeToProductDaily(trans, plantprocess);
			}
			break;
			case 135: {
				// Process 135 does not use trans; processCloseRemitBatchPortal opens and releases
				// its own transaction.
				processCloseRemitBatchPortal();
			}
			break;
			case 136: {
				this.pdPlantProcess.processFillProdProcBufferSnapshot(trans, plantprocess);
				break;
			}
			case 137 :
			{
					// A dummy session with the first business unit is built every time but used
					// only when there is no current session; otherwise the current session gets
					// the business unit and plant.
					dummySession = AppServer.getInstance().createDummySession(plantprocess.getPlant());
					BusinessUnit firstBUSettleSubcontractorRoutes = this.pdBusinessUnit.getFirstBusinessUnitOfPlant(trans, plantprocess.getPlant().getID());
					dummySession.setBusinessUnit(firstBUSettleSubcontractorRoutes );
					if(getSession() == null) {
						SettleSubcontractorRoutesProcessing settleSubcontractorRoutesProcessing =
							new SettleSubcontractorRoutesProcessing(dummySession, trans, plantprocess);
						settleSubcontractorRoutesProcessing.runProcess();
					}
					else {
						getSession().setBusinessUnit(firstBUSettleSubcontractorRoutes);
						getSession().getCurrentBusinessUnit().setPlant(plantprocess.getPlant());
						SettleSubcontractorRoutesProcessing settleSubcontractorRoutesProcessing = new SettleSubcontractorRoutesProcessing(
								getSession(), trans, plantprocess);
						settleSubcontractorRoutesProcessing.runProcess();
					}
				break;
			}
		}

		// The post phase is skipped only for 127 and 128 when they end with status 6 or 3; those
		// cases go to the store-and-commit at the end and keep that status.
		if (!((col == 127 || col == 128 )
				&& (plantprocess.getStatus() == 6 || plantprocess.getStatus() == 3))) {
			// A failing post-script stores status 5, commits, and returns the log job ID computed
			// so far.
			if (plantprocess.getPostScript() != null && plantprocess.getPostScript().isActive()) {
				DatabaseScriptExecution databaseScriptExecution = new DatabaseScriptExecution();
				databaseScriptExecution.setResult(0);
				try {
					new ProcessDatabaseScript(this.getSession(), trans, null, plantprocess, ProcessDatabaseScript.POST_SCRIPT).run();
				} catch (Exception e) {
					databaseScriptExecution.setResult(1);
				}
				databaseScriptExecution.setDatabaseScript(plantprocess.getPostScript());
				databaseScriptExecution.setTimestamp(lastRun);
				pdDatabaseScriptExecution.create(trans, databaseScriptExecution);
				if (databaseScriptExecution.getResult() == 1) {
					plantprocess.setStatus(5);
					if (AppServer.getInstance().isNewSchedulingMechanism()) {
						plantprocess.setProcessedByAppSrv(null);
					}
					pdPlantProcess.storeInfo(trans, plantprocess, plantprocess.getSystemUserID());
					trans.commit();
					return absLogProcessJob_id;
				}
			}
			// Final status: 74 gets status 2 only if it cleaned up; 98, 99 and 137 roll back when
			// the work left status 3 and otherwise get status 2; all other IDs get status 2. Each
			// status 2 is committed by putStatusRUN_SUCCESSFULLY.
			if (col==74){
				if (cleanUpdeliveryScans>0){
					//if needed to cleanup scans, then set status wih run_succesfull
					putStatusRUN_SUCCESSFULLY(trans, plantprocess);}
			}
			else if (col != 99 &&
					col!=98 &&
					col!=137) {
				putStatusRUN_SUCCESSFULLY(trans, plantprocess);
			}

			else {
				if (plantprocess.getStatus() == 3) {

					// The rollback only undoes work since the last commit, which comes after the
					// in-progress commit and any commits made inside the called code.
					trans.rollback();
				}
				else {
					putStatusRUN_SUCCESSFULLY(trans, plantprocess);
				}
			}
			//store the final process state
			pdPlantProcess.storeInfo(trans, plantprocess, plantprocess.getSystemUserID());
			return absLogProcessJob_id;
		}
		// Reached only for 127 or 128 with status 6 or 3: that status is stored as set, the owning
		// server is cleared, and the transaction is committed.
		if (AppServer.getInstance().isNewSchedulingMechanism()) {
			plantprocess.setProcessedByAppSrv(null);
		}
		pdPlantProcess.storeInfo(trans, plantprocess, plantprocess.getSystemUserID());
		trans.commit();
		return absLogProcessJob_id;

	}
	/**
	 * Thin wrappers that return the store procedure's result code; the dispatcher treats any
	 * non-zero code as a failure.
	 */
	private int processLossForPoolItems(Transaction trans, long plantProcessId) throws SQLException {
		return this.pdInvoiceHeader.processLossForPoolItems(trans, plantProcessId);

	}
	private int processWmuWebSales(Transaction trans, boolean isImportProcess,
			long plantProcessId) throws SQLException {
		return this.pdInvoiceHeader.processWmuWebSales(trans, isImportProcess, plantProcessId);
	}
	private int genericPurge(Transaction trans, long plantId, long plantProcessId)
	throws ServerArchipelException {
		return this.pdInvoiceHeader.genericPurge(trans, plantId, plantProcessId);

	}
	/**
	 * Returns the created ID. It returns -1 when the list is null or empty, or when creation fails
	 * and the handler lets control return.
	 */
	public long createReportParams(Transaction trans, ArrayList reportParams)throws ServerArchipelException {
		if (reportParams!= null && reportParams.size()>0) {
			try {
				return this.pdReportParam.createReportParams(trans, reportParams);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
				return -1;
			}
		}
		return -1;
	}
	public void updateCDNResidentialPrinterQueueRecord(Transaction trans, long uiID, long clientDeliveryNoteID) throws ServerArchipelException {
		// Links the residential queue entry of the item to the client delivery note, without
		// loading or checking either one first.
		this.pdPrintQueueResidentialItem.updateClientDeliveryNote(trans, uiID, clientDeliveryNoteID);
	}
	public PrintQueueResidentialItem createResidentialPrinterQueueRecord(Transaction trans, PersistentObject po,
			long labelPrinterID,
			long labelLayoutID,
			long clientDeliveryNoteID,
			int quantity,
			boolean isReprint,
			boolean userSaysToInvoice,
			boolean userSaysToChargePatching) throws ServerArchipelException, Exception {
		// Residential overload chain: a missing station number comes from the session workstation
		// code, and patching and fromWebApp both default to false.
		return createResidentialPrinterQueueRecord (trans, po, labelPrinterID, labelLayoutID, clientDeliveryNoteID, quantity, isReprint, userSaysToInvoice, userSaysToChargePatching, getSession().getWorkstationCode());	
	}

	public PrintQueueResidentialItem createResidentialPrinterQueueRecord(Transaction trans, PersistentObject po,
			long labelPrinterID,
			long labelLayoutID,
			long clientDeliveryNoteID,
			int quantity,
			boolean isReprint,
			boolean userSaysToInvoice) throws ServerArchipelException, Exception {
		return createResidentialPrinterQueueRecord (trans, po, labelPrinterID, labelLayoutID, clientDeliveryNoteID, quantity, isReprint, userSaysToInvoice, getSession().getWorkstationCode ());	
	}

	public PrintQueueResidentialItem createResidentialPrinterQueueRecord(Transaction trans, PersistentObject po,
			long labelPrinterID,
			long labelLayoutID,
			long clientDeliveryNoteID,
			int quantity,
			boolean isReprint,
			boolean userSaysToInvoice,
			String stationNumber ) throws ServerArchipelException, Exception {
		return createResidentialPrinterQueueRecord (trans, po, labelPrinterID, labelLayoutID, clientDeliveryNoteID, quantity, isReprint, userSaysToInvoice, false, stationNumber);	
	}

	public PrintQueueResidentialItem createResidentialPrinterQueueRecord(Transaction trans, PersistentObject po,
			long labelPrinterID,
			long labelLayoutID,
			long clientDeliveryNoteID,
			int quantity,
			boolean isReprint,
			boolean userSaysToInvoice,
			boolean userSaysToChargePatching,
			String stationNumber ) throws ServerArchipelException, Exception {
		return createResidentialPrinterQueueRecord (trans, po, labelPrinterID, labelLayoutID, clientDeliveryNoteID, quantity, isReprint, userSaysToInvoice, userSaysToChargePatching, stationNumber, false);
	}
	public PrintQueueResidentialItem createResidentialPrinterQueueRecord(Transaction trans, PersistentObject po,
			long labelPrinterID,
			long labelLayoutID,
			long clientDeliveryNoteID,
			int quantity,
			boolean isReprint,
			boolean userSaysToInvoice,
			boolean userSaysToChargePatching,
			String stationNumber,
			boolean fromWebApp ) throws ServerArchipelException, Exception {
		// Creates a residential print-queue record, decides whether it is chargeable, may use up
		// one of the client's free labels, then prints on the server or returns a rendered buffer.
		// CHARGERESIDENTIALLABELS picks the charging rule and falls back to 1 when unreadable; the
		// rule applies only with the FAKT module. Labels from the web app are never chargeable.
		int chargeResidentialLabels;
		try {
			chargeResidentialLabels = AppServer.getIntSettingValue("CHARGERESIDENTIALLABELS");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting EXPORTCHARSET");
			chargeResidentialLabels = 1;
		}

		if (po == null) {
			return null;
		}
		// po must be a UniqueResidentialItem; any other type fails with a ClassCastException.
		UniqueResidentialItem uri = (UniqueResidentialItem)po;

		// The client is loaded with details and its customer, then lockAndGetUpdateInfo is called
		// before the free-label count is read and possibly decremented.
		Client client = this.pdClient.getClientByID(trans, uri.getClient().getID());
		this.pdClient.loadDetails(trans, client);
		this.pdCustomer.loadInfo(trans, client.getCustomer());
		this.pdClient.lockAndGetUpdateInfo(trans, client);
		BusinessUnit invoicedBU = null;
		long invoicedBU_ID = -1;
		// The invoiced unit comes from the customer's activities for the session business unit; a
		// result of -1 or lower falls back to the session's own unit.
		invoicedBU_ID = this.pdCustomerActivities.getInvoicedBUForPrintQueueResidentialLabels(trans,client.getCustomer().getID(), this.getSession().getCurrentBusinessUnit().getID());
		if(invoicedBU_ID > -1){
			invoicedBU = new BusinessUnit(invoicedBU_ID);
		}
		else{
			invoicedBU = getSession().getCurrentBusinessUnit();
		}
		boolean chargeLabel = true;
		boolean decrFreeOfCharge = false;
		boolean existsFreeOfChargeLabels = false;
		boolean hasModuleFakt = AppServer.getInstance().hasModule("FAKT");
		// Rules by setting: 0 never charges. 1 uses a free label when one remains, otherwise
		// charges. 2 charges reprints only. 3 uses a free label on a first print, and charges
		// reprints or, when none are free, on user request. 4 is like 3 but charges first prints
		// without free labels and never charges reprints. 5 is like 4 but also needs the user's
		// request to charge. Other values charge without touching the count. Example: setting 3, a
		// first print, 2 free labels: count drops to 1, no charge.
		if (hasModuleFakt){
			if (client != null && client.getBillingInfo() != null){
				existsFreeOfChargeLabels = client.getBillingInfo().getLabelsFreeOfCharge() > 0;
			}
			switch(chargeResidentialLabels) {
			case 0:
				decrFreeOfCharge = false;
				chargeLabel = false;
				break;

			case 1:
				//first check if there are free of charge labels available!!!
				decrFreeOfCharge = existsFreeOfChargeLabels;
				chargeLabel = !existsFreeOfChargeLabels;
				break;

			case 2:
				decrFreeOfCharge = false;
				chargeLabel = isReprint;
				break;

			case 3:
				decrFreeOfCharge = !isReprint && existsFreeOfChargeLabels;
				chargeLabel = isReprint || (!existsFreeOfChargeLabels && userSaysToInvoice);
				break;

			case 4:
				decrFreeOfCharge = !isReprint && existsFreeOfChargeLabels;
				chargeLabel = !isReprint && !existsFreeOfChargeLabels;
				break;

			case 5:
				decrFreeOfCharge = !isReprint && existsFreeOfChargeLabels;
				chargeLabel = !isReprint && !existsFreeOfChargeLabels && userSaysToInvoice;
				break;

			default:
				break;
			}
			// The decrement is stored at once. Billing info is present whenever decrFreeOfCharge
			// is true, because every rule that sets it requires free labels found on that billing
			// info.
			if(decrFreeOfCharge) {
				client.getBillingInfo().setLabelsFreeOfCharge(client.getBillingInfo().getLabelsFreeOfCharge() - 1);
				this.pdClient.store(trans, client);
			}
		}
		// The web app override comes after the decrement, so a web label can still use up a free
		// label while not being charged.
		if(fromWebApp){
			chargeLabel = false;
		}
		PrintQueueResidentialItem printQueue = new PrintQueueResidentialItem();
		LabelPrinter labelPrinter = new LabelPrinter(labelPrinterID);
		this.pdLabelPrinter.load(trans, labelPrinter);
		printQueue.setLabelPrinter(labelPrinter);
		printQueue.setCreationDate(new Timestamp(System.currentTimeMillis()));
		printQueue.setLabelLayout(new LabelLayout(labelLayoutID));
		printQueue.setProcessed(false);
		printQueue.setUniqueResidentialItem(uri);
		printQueue.setClient(client);
		printQueue.setStationNumber(stationNumber);
		printQueue.setQuantity(quantity);
		printQueue.setBusinessUnit(getSession().getCurrentBusinessUnit());
		printQueue.setInvoicedBusinessUnit(invoicedBU);
		printQueue.setInvoiceLine(null);
		printQueue.setPrice(null);
		printQueue.setAmount(0.0);
		printQueue.setClientDeliveryNoteID(clientDeliveryNoteID);
		// Chargeable needs both the FAKT module and the rule's result, so without the module no
		// label is charged.
		printQueue.setChargeable(hasModuleFakt && chargeLabel);
		// The preprinted flag follows the item subtype, and patching is stored as 1 or 0.
		printQueue.setPreprinted(uri instanceof UniqueResidentialItemProduct);
		printQueue.setPatching(userSaysToChargePatching ? 1 : 0);

		printQueue.setID(this.pdPrintQueueResidentialItem.create(trans, printQueue));

		// Printers with generatePrintFile 1 or 2 get a rendered buffer; any other value prints on
		// the server now, without committing.
		if(labelPrinter.getGeneratePrintFile() == 1 ||
				labelPrinter.getGeneratePrintFile() == 2
		) {
			StringBuffer strBuff = this.getLineToPrintLabel(trans,
					printQueue);
			printQueue.setStringBufferToPrint(strBuff);
		}
		else {
			this.getLabelPrintersManager().printLabelOnServer(trans, printQueue, labelPrinter, false);
		}		
		return printQueue;
	}

	/**
	 * Exports each printable appendix of an invoice and returns a two-element list: index 0 is the
	 * total page count as an Integer, index 1 the list of produced file names. Appendixes of type
	 * 18 are skipped for copies (copyNumber above 0). A failure loading the list or exporting one
	 * appendix is only logged, so the result can be partial. Null or blank file names add neither
	 * pages nor files.
	 */
	public ArrayList<?> exportInvoiceAppendixes(Transaction trans, Plant plant, SendReportsFromServer sendReportsFromServer, InvoiceHeader ih, 
			Language language, boolean filterOnCustomerLanguage, int copyNumber, String sysSettingWeighingUnit) {
		ArrayList returnedData;
		returnedData = new ArrayList(2);
		int totalPages = 0;
		ArrayList<String> allPdfFiles = new ArrayList<String>();
		ArrayList appendixes = null;
		InvoiceAppendix invoiceAppendix = null;
		try {
			appendixes = this.retrieveInvoiceAppendixes(trans,ih.getID());
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			appendixes = null;
		}
		if(appendixes != null && appendixes.size() > 0){
			Iterator itIa = appendixes.iterator();
			while(itIa.hasNext()){
				invoiceAppendix = (InvoiceAppendix)itIa.next();
				if (invoiceAppendix.getInvoiceAppendixType() == 18 &&
						copyNumber > 0) continue;
				try {
					String aFileName = sendReportsFromServer.exportInvoiceAppendix(plant,ih,invoiceAppendix,
					language,filterOnCustomerLanguage,ih.getDebtor().getNumber(),sysSettingWeighingUnit,
					null);
					if (aFileName != null && !"".equalsIgnoreCase(aFileName.trim())){
						// The page count is read from the exporter right after each export, so it
						// covers that appendix only.
						int aPages = sendReportsFromServer.getPageCount();
						totalPages += aPages;
						allPdfFiles.add(aFileName);
					}
				} catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e, "");
				}
			}
		}
		returnedData.add(0,Integer.valueOf(totalPages));
		returnedData.add(1,allPdfFiles);
		return returnedData;
	}
	/**
	 * Loads the invoice's appendixes to print, filtered on report type with the fixed condition
	 * arguments shown.
	 */
	private ArrayList retrieveInvoiceAppendixes(Transaction trans, long invoiceId) throws ServerArchipelException{
		ArrayList cachedInvoiceAppendixes = null;
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("reporttype", 2,
				Integer.valueOf(2),
				9);
		cachedInvoiceAppendixes =
		this.pdInvoiceHeader.getAppendixesToPrintForInvoiceWithSC(trans,invoiceId,sc,true,false, false);
		return cachedInvoiceAppendixes;
	}
	/**
	 * Runs all invoice job schedules found for today in two steps, then writes a summary and
	 * closes the jobs in a nested dummy session on firstBU. Errors go to the exception handler,
	 * and the process log file is ended in every case.
	 */
	private void invoiceJob(Transaction trans, PlantProcess plantprocess, BusinessUnit firstBU) throws ServerArchipelException {
		if(logger.isInfoEnabled())
			logger.info("Process InvoiceJob ");

		Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());

		ABSResourceBundle res = ABSResourceBundle.getBundle(
				"InvoiceJob_Res",
				this.getSession().getLocale());
		java.sql.Date startDate = new java.sql.Date(System.currentTimeMillis());
		boolean isCreateInvoice = false;
		// The log directory and the STORETESTINVINVOICEJOB flag are plant settings passed through
		// to the generator.
		String invoiceJobLogDir = AppServer.getInstance().getStringSettingValue(plantprocess.getPlant(), "INVOICEJOBLOGDIR");
		if(logger.isInfoEnabled())
			logger.info("invoiceJobLogDir = " + invoiceJobLogDir);
		//		Used for the test invoice jobs
		boolean settingStoreTestInvoiceJob = AppServer.getInstance().getBooleanSettingValue(plantprocess.getPlant(), "STORETESTINVINVOICEJOB");
		int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(plantprocess.getPlant());
		long absLogProcessJobID = -1;
		// take the process job log from the plantprocess object
		if(settingLogDestination > -1 && settingLogDestination != ScheduledProcessLogFile.LOG_DESTINATION_FILE) {
			AbsLogProcessJob absLogProcessJob = plantprocess.getAbsLogProcessJob();
			if (absLogProcessJob!=null)
				absLogProcessJobID = absLogProcessJob.getID();
		}
		// The log file takes the process's log file name and its last run, which
		// putStatusINPROGRESS set to this run's time.
		ScheduledProcessLogFile logProcessInvoiceJob = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(),
				ABSUtil.getTimestampToString(plantprocess.getLastRun()),
				null,
				3,
				absLogProcessJobID,
				settingLogDestination);
		boolean useOldSQ ;
		try {


			//start processing
			ArrayList invoicejobSchedules =
				this.pdInvoiceJob.getInvoiceJobScheduleForProcess(trans,startDate);
			// Schedules move from the to-do list into this copy once generated; step 2 and the
			// closing step work on the copy.
			ArrayList invoicejobSchedules_copy =	new ArrayList();
			// Generated files are gathered across business units under the key email address +
			// "||" + invoice job business unit ID, and new files are appended to any list already
			// stored under that key.
			Hashtable filesPerBU = new Hashtable();
			String folder = "";
			boolean existSQProcess = false;
			useOldSQ = false;
			InvoiceJobSchedule invoiceJobSchedule;
			int i=0;
			logProcessInvoiceJob.addMessageLinePlusNewLine(res.getString("msgInvJob_processing"));
			logProcessInvoiceJob.addMessageLinePlusNewLine(res.getString("msgStartDateTime") + " " +
					DateFormat.getDateTimeInstance().format(startTimestamp));

			//Step1: get all invoice schedules for the process date and generate
			//      the invoices within the invoicetype's limit
			while(invoicejobSchedules.size() > 0) {

				// Step 1 loop: i walks the remaining schedules. A schedule with an existing
				// status-quo process (not handled the old way) gets status 6 and is passed over.
				// Once all remaining ones have been passed over, the thread sleeps 300000 ms (five
				// minutes) and restarts at 0. Any other schedule gets status 2, is generated, gets
				// status 3 if an invoice was created, and leaves the list with i reset to 0.
				// Example: with A blocked and B free, A gets 6, B is generated, then A is checked
				// again.
				invoiceJobSchedule = (InvoiceJobSchedule)invoicejobSchedules.get(i);
				InvoiceJob ij = new InvoiceJob(invoiceJobSchedule.getInvoiceJob().getID());

				// Reload invoiceJobschedule data for missing attributes
				this.pdInvoiceJobSchedule.load(trans, invoiceJobSchedule);
				this.pdInvoiceJob.loadInfo(trans, ij);
				// useOldSQ holds for invoice type 3 with run type 0. In that case an existing
				// process does not block the schedule; the fact is passed to the generator
				// instead.
				useOldSQ = ((ij.getInvoiceType() == 3)
						&&
						(invoiceJobSchedule.getTypeRun() == 0));
				existSQProcess = pdPlantProcess.checkExistSQProcessForInvoiceJob(trans,
						invoiceJobSchedule.getInvoiceJob(), useOldSQ);
				if (existSQProcess && !useOldSQ) {
					this.updateStatusInvoiceJobSchedule(trans,
							6L,
							invoiceJobSchedule.getID());

					i++;
					if (invoicejobSchedules.size() == i) {
						// wait before checking the status quo processes again
						Thread.sleep(300000L);
						i = 0;
					}
				}
				else {
					this.updateStatusInvoiceJobSchedule(trans,
							2L,
							invoiceJobSchedule.getID());

					SelectionCriteria sc = new SelectionCriteria();
					sc.addCondition("invoiceJob",1,Long.valueOf(invoiceJobSchedule.getInvoiceJob().getID()),9);
					ArrayList invoiceJobBusinessUnits = this.pdInvoiceJobBusinessUnit.getCollection(trans,sc);
					if (invoiceJobBusinessUnits!= null && invoiceJobBusinessUnits.size()>0) {
						//reload the Invoicejob data for missing attributes
						this.pdInvoiceJob.loadDetails(trans, ij);
						logProcessInvoiceJob
						.addMessageLinePlusNewLine(res.getString("titleInvoiceJob") + " " +
								ij.getCode() + " " +
								((invoiceJobSchedule.getTypeRun() != 0) ?
										res.getString("msgStep1") : res.getString("msgGenerate")) + " " +
										res.getString("msgStartAt") + " " +
										DateFormat.getDateTimeInstance().format(new Time(System.currentTimeMillis())));
						//intern used ...
						invoiceJobSchedule.setInvoiceJob(ij);
						Iterator it = invoiceJobBusinessUnits.iterator();

						InvoiceJobBusinessUnit ijbu;
						while(it.hasNext()) {
							ijbu = (InvoiceJobBusinessUnit)it.next();
							// A business unit is processed when it has an invoice frequency other
							// than -999 or, failing that, when the job's cluster has a non-zero
							// frequency.
							boolean processForBU = pdInvoiceJob.getInvoiceFrequencyID(trans, ijbu.getBusinessUnit().getID()) != -999L;
							if(!processForBU && invoiceJobSchedule.getInvoiceJob().getCluster() != null) {
								processForBU = pdInvoiceJob.getInvoiceFrequencyFromCluster(trans, invoiceJobSchedule.getInvoiceJob().getCluster().getID())!=0;
							}
							if(processForBU) {
								// Each business unit is generated in its own nested dummy session
								// set to that unit, which is ended in finally.
								Session ds = AppServer.getInstance().createDummySession(ijbu.getBusinessUnit().getPlant());
								try {
									AppServer.startNestedSession(ds);
									ds.setBusinessUnit(ijbu.getBusinessUnit());
									InvoiceJobGenerator invoiceJobGenerator = new InvoiceJobGenerator(ds);
									invoiceJobGenerator.setStartTimestamp(startTimestamp);
									// isCreateInvoice holds the result of the last business unit
									// generated, and that value decides status 3 below.
									isCreateInvoice = invoiceJobGenerator.generateInvoice(trans,
											invoiceJobSchedule,
											ijbu,
											invoiceJobLogDir,
											absLogProcessJobID,
											(existSQProcess && useOldSQ),
											settingStoreTestInvoiceJob);
									Hashtable fbu = invoiceJobGenerator.getFilesPerBU();
									ArrayList files = null;
									if(filesPerBU.containsKey(ijbu.getEmailAddress()+ "||"+ijbu.getID())) {
										files = (ArrayList)filesPerBU.get(ijbu.getEmailAddress()+"||"+ijbu.getID());
									}
									else {
										files = new ArrayList();
									}
									if((ArrayList)fbu.get(ijbu.getEmailAddress()+"||"+ijbu.getID())!=null)
										files.addAll((ArrayList)fbu.get(ijbu.getEmailAddress()+"||"+ijbu.getID()));
									filesPerBU.put(ijbu.getEmailAddress()+"||"+ijbu.getID(),files);
									// folder keeps the last generator's value for the closing
									// step.
									folder = invoiceJobGenerator.getFolder();
								}
								finally {
									AppServer.endNestedSession();
								}
							}
						}
					}
					if (isCreateInvoice) {

						this.updateStatusInvoiceJobSchedule(trans,
								3L,
								invoiceJobSchedule.getID());
					}
					invoicejobSchedules_copy.add(invoiceJobSchedule);
					invoicejobSchedules.remove(invoiceJobSchedule);
					i = 0;
				}
				// Schedules with a run type other than 0 commit after each pass; status updates
				// commit on their own in either case.
				if (invoiceJobSchedule.getTypeRun()!= 0)
					trans.commit();
			}
			Hashtable allInvoiceJobSchedForInvJob = new Hashtable();
			Iterator iterInvoiceJobSched = invoicejobSchedules_copy.iterator();
			boolean filterOnCustomerLanguage = false;
			//Step2: update the schedule status and group the schedules per invoice job
			while(iterInvoiceJobSched .hasNext()){
				invoiceJobSchedule = (InvoiceJobSchedule)iterInvoiceJobSched.next();
				// Step 2: schedules with a run type other than 0 and 2 get status 4.
				if (invoiceJobSchedule.getTypeRun() != 0 &&
						invoiceJobSchedule.getTypeRun() != 2) {
					invoiceJobSchedule.getInvoiceJob().getAllInvoiceJobBusinessUnits().iterator();
					this.updateStatusInvoiceJobSchedule(
							trans,4L, invoiceJobSchedule.getID());
				}
				logProcessInvoiceJob
				.addMessageLinePlusNewLine(res.getString("titleInvoiceJob") + " " +
						invoiceJobSchedule.getInvoiceJob().getCode() + " " +
						res.getString("msgStep3") + " " +
						res.getString("msgStartAt") + " " +
						DateFormat.getDateTimeInstance().format(new Time(System.currentTimeMillis())));
				// Schedules are grouped in a Hashtable keyed by InvoiceJob objects. The inner scan
				// looks for an existing key with the same job ID and then fetches that list using
				// this schedule's job object. The list, with this schedule added, is put back
				// under that object.
				long invjobID = invoiceJobSchedule.getInvoiceJob().getID();
				ArrayList invJobSchedForInvJob = new ArrayList();
				Enumeration  allInvJob = allInvoiceJobSchedForInvJob.keys();
				while(allInvJob.hasMoreElements()) {
					InvoiceJob invoiceJob = (InvoiceJob)allInvJob.nextElement();
					if (invjobID ==  invoiceJob.getID())
						invJobSchedForInvJob = (ArrayList)allInvoiceJobSchedForInvJob.get(invoiceJobSchedule.getInvoiceJob());
				}
				invJobSchedForInvJob.add(invoiceJobSchedule);
				allInvoiceJobSchedForInvJob.put(invoiceJobSchedule.getInvoiceJob(), invJobSchedForInvJob);
				// Each schedule's data is updated after generation as it is grouped.
				this.pdInvoiceJobSchedule.updateAfterGeneratingProcess(trans, invoiceJobSchedule);
			}


			//write the summary and close the invoice jobs
			Session ds = AppServer.getInstance().createDummySession(plantprocess.getPlant());
			try {
				AppServer.startNestedSession(ds);
				ds.setBusinessUnit(firstBU);
				InvoiceJobGenerator invoiceJobGenerator = new InvoiceJobGenerator(ds);
				// The summary receives the grouped schedules. The collected files and the last
				// folder are handed over before the jobs are closed with the full list of
				// processed schedules.
				invoiceJobGenerator.writeSummary(trans,startTimestamp,allInvoiceJobSchedForInvJob,invoiceJobLogDir,absLogProcessJobID);
				if (filesPerBU != null)
					invoiceJobGenerator.setFilesPerBU(filesPerBU);
				invoiceJobGenerator.setFolder(folder);
				invoiceJobGenerator.closeInvoiceJob(trans, invoicejobSchedules_copy, plantprocess,logProcessInvoiceJob, settingStoreTestInvoiceJob);
			}
			finally {
				AppServer.endNestedSession();
			}
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally {
			// The log is ended in finally so it is written even when processing fails; errors
			// while ending it are reported with the default locale.
			try{
				if (logProcessInvoiceJob != null)
					logProcessInvoiceJob.end();
			}
			catch(Exception ex){
				ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
			}
		}
	}
	/**
	 * Each status change is committed on its own so other transactions see it at once, for example
	 * status 6 while a schedule waits. On failure the transaction is rolled back and the error is
	 * handed on.
	 */
	private void updateStatusInvoiceJobSchedule(Transaction trans, long status, long invoiceJobScheduleID) throws ServerArchipelException{
		try {
			this.pdInvoiceJobSchedule.updateStatus(trans, status, invoiceJobScheduleID);
			trans.commit();
		}
		catch(Exception e)
		{
			if (trans != null){
				trans.rollback();
			}
			ExceptionHandlerServer.handle(e);
		}
	}
	
	private void processImportContractPurchaseOrder (Transaction trans) throws SQLException {
		
		// Delegates to the purchase-order store on the caller's transaction; nothing is committed
		// here.
		this.pdPurchaseOrderHeader.processImportContractPurchaseOrder(trans);
	}

	/**
	 * Uses its own transaction from the manager for the current session instead of a caller's. It
	 * commits on success, rolls back on failure, and releases the transaction in every case.
	 */
	private void processCloseRemitBatchPortal () throws  RemoteException, ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			this.pdRemitBatch.closeAllRemitBatchPortal(trans);
			trans.commit();
		}
		catch(Exception e)
		{
			if(trans != null) 
			{
				trans.rollback();
			}
			ExceptionHandlerServer.handle(e);
		}
		finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}	

	private void processDeliveredQuantitiesPlannedData (Transaction trans, long plantId, long plantProcessId, long systemUserId)
	throws SQLException {
		// Thin delegations to the delivery-history store on the caller's transaction; commits
		// happen in runProcessWithinTrans.
		this.pdDeliveryHistory.processDeliveredQuantitiesPlannedData(trans, plantId, plantProcessId, systemUserId);
	}
	private void processRecalculateNormStockLevels (Transaction trans, PlantProcess plantprocess) 
	throws SQLException, ServerArchipelException {
		this.pdDeliveryHistory.processRecalculateNormStockLevels(trans, plantprocess);
	}
	private void processRecalculateStandardDeliveries (Transaction trans, PlantProcess plantprocess) 
	throws SQLException, ServerArchipelException {
		this.pdDeliveryHistory.processRecalculateStandardDeliveries(trans, plantprocess);
	}
	private void processFillSizeRatio(Transaction trans,
			long plantId,
			long plantProcessId) throws SQLException {
		this.pdPlantProcess.processFillSizeRatio(trans, plantId, plantProcessId);
	}
	private int processUpdateDeliveryDate(Transaction trans, 
			long plantProcessId) throws SQLException{
		return this.pdPlantProcess.processUpdateDeliveryDate(trans, plantProcessId);
	}
	private void processUpdateDeliveryVariationsLLG(Transaction trans, long plantProcessId) 
	throws SQLException{
		// Calls the store's processUpdateDeliveryDate and discards its int result.
		this.pdPlantProcess.processUpdateDeliveryDate(trans, plantProcessId);
	}
	private void processScrutiny(Transaction trans, long plantId, long plantProcessId) 
	throws SQLException{
		this.pdPlantProcess.processScrutiny(trans, plantId, plantProcessId);
	}

	private void processAddORDVToExistingPN(Transaction trans, long plantId) 
	throws SQLException{
		this.pdPlantProcess.processAddORDVToExistingPN(trans, plantId);
	}

	private void processAutoCompleteCleanroomCharges(Transaction trans, PlantProcess plantProcess )
	throws SQLException, ServerArchipelException{
		this.pdPlantProcess.processAutoCompleteCleanroomCharges(trans, plantProcess);
	}
	/**
	 * Web variant: no reprint, no user request to invoice or charge patching, the given station,
	 * and fromWebApp true, so the label is never chargeable.
	 */
	public PrintQueueResidentialItem createResidentialPrinterQueueRecordFromWeb(Transaction trans, PersistentObject po,
			long labelPrinterID,
			long labelLayoutID,
			long clientDeliveryNoteID,
			int quantity,
			String stationNumber) throws ServerArchipelException, Exception {
		return createResidentialPrinterQueueRecord (trans, po, labelPrinterID, labelLayoutID, clientDeliveryNoteID, quantity, false, false, false, stationNumber, true);
	}
	private void processDetermineSlowFastMovers(Transaction trans, long plantProcessId) throws SQLException {
		this.pdPlantProcess.processDetermineSlowFastMovers(trans, plantProcessId);
		
	}
	/**
	 * Loads the tickets selected by the cleanup query with the fixed flags shown and today's date,
	 * and processes each one in the caller's transaction. The first exception stops the loop and
	 * goes to the handler; tickets processed before it keep their changes in the transaction.
	 */
	public void processCompleteWeighingTickets(Transaction trans, Plant plant) throws ServerArchipelException {
		try
		{
			java.sql.Date pToday = new java.sql.Date(System.currentTimeMillis());
			//incomplete weighing tickets
			ArrayList weighingTicketsNotProcessed = this.pdWeighingTicket.getCollectionForCleanUp(trans, false, false, false, true, false, pToday);
			if ((weighingTicketsNotProcessed != null) && (weighingTicketsNotProcessed.size()>0)){
				Iterator it = weighingTicketsNotProcessed.iterator();
				WeighingTicket wt;
				while(it.hasNext()){
					wt = (WeighingTicket)it.next();
					this.deliveryService.processWeighingTicketWithinTrans(trans, wt);
				}
			}
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
	}
	/**
	 * Upsert: updates the value when a row for this user and page exists, otherwise creates one.
	 */
	public void saveWebUserGridSettings(Transaction trans, long webUserID, String page, String value) throws ServerArchipelException{
		try{
			WebUserGridSettings wugs =
				this.pdWebUserGridSettings.getByWebUserIDAndPage(trans,webUserID,page);
			if(wugs != null){
				wugs.setValue(value);
				this.pdWebUserGridSettings.store(trans,wugs);
			}
			else {
				wugs = new WebUserGridSettings();
				wugs.setWebUser(new WEBUser(webUserID));
				wugs.setPage(page);
				wugs.setValue(value);
				this.pdWebUserGridSettings.create(trans, wugs);
			}
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
	}
	/**
	 * The same upsert, keyed by user, page and property.
	 */
	public void saveWebUserSearchSettings(Transaction trans, 
			long webUserID, String page, 
			String property, String value) throws ServerArchipelException{
		try{
			WebUserSearchSettings wugs =
				this.pdWebUserSearchSettings.getByWebUserIDPageAndProperty(trans,webUserID,page,property);
			if(wugs != null){
				wugs.setValue(value);
				this.pdWebUserSearchSettings.store(trans,wugs);
			}
			else {
				wugs = new WebUserSearchSettings();
				wugs.setWebUser(new WEBUser(webUserID));
				wugs.setPage(page);
				wugs.setProperty(property);
				wugs.setValue(value);
				this.pdWebUserSearchSettings.create(trans, wugs);
			}
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
	}

	private void processFillWeightBasedDeliveryHistory(Transaction trans, long plantId, long systemUserID,
			long plantProcessId) 
	throws SQLException {
		this.pdPlantProcess.processFillWeightBasedDeliveryHistory(trans, plantId, systemUserID, plantProcessId);
	}
	/**
	 * Builds label text without printing. Standard queue records of pack or ORS types (6, 7, 9,
	 * 10) go to the ORS builder as passed, while other types are reloaded from the database first.
	 * Anything that is not a PrintQueue is treated as a residential item and gets its extra print
	 * information loaded.
	 */
	protected StringBuffer getLineToPrintLabel(Transaction trans, IPrintQueue printQueue)
	throws ServerArchipelException{
		if (printQueue instanceof PrintQueue) {
			pdLabelPrinter.loadInfo(trans, printQueue.getLabelPrinter());
			if (((PrintQueue)printQueue).getLabelType() == 6 ||
					((PrintQueue)printQueue).getLabelType() == 7 ||
					((PrintQueue)printQueue).getLabelType() == 10 ||
					((PrintQueue)printQueue).getLabelType() == 9 ){
				return this.getLabelPrintersManager().getLineToPrintLabelORS(trans, (PrintQueue)printQueue,printQueue.getLabelPrinter());
			}
			else{
				pdPrintQueue.load(trans, (PrintQueue)printQueue);
				return this.getLabelPrintersManager().getLineToPrintLabel(trans, (PrintQueue)printQueue,printQueue.getLabelPrinter());
			}
		}
		else {
			pdPrintQueueResidentialItem.loadAdditionalPrintInformation(trans, (PrintQueueResidentialItem)printQueue);
			pdLabelPrinter.loadInfo(trans, printQueue.getLabelPrinter());
			return this.getLabelPrintersManager().getLineToPrintLabel(trans, (PrintQueueResidentialItem)printQueue,printQueue.getLabelPrinter());
		}
	}
	/**
	 * Writes the reference, then the comment, as log lines of a new part of the given log job.
	 * Nothing is written unless the job ID is positive and the reference is not null. A multi-line
	 * comment is split on newline into one line each: two lines joined by one newline give two log
	 * lines, and a trailing newline adds an empty last line. A null comment writes nothing after
	 * the reference. Failures go to the exception handler.
	 */
	public void writeReferenceAndCommentToDB(AbsLogProcessJob absLogProcessJob,
			String reference,
			String comment) throws ServerArchipelException {
		AppServer appServer = AppServer.getInstance();
		long absLogProcessJobId = absLogProcessJob.getID();
		if(absLogProcessJobId > 0 && reference != null) {
			try{
				AbsLogProcessJobPart p = new AbsLogProcessJobPart();
				p.setAbsLogProcessJob(
						new AbsLogProcessJob(absLogProcessJobId));
				p = appServer.createAbsLogProcessJobPart(p);
				appServer.writeAbsProcessLogLineToDB(
						p.getID(),reference,1, -1); //writes reference as text
				String msg = comment;

				if (msg != null && !msg.contains("\n")) {
					appServer.writeAbsProcessLogLineToDB(
							p.getID(),comment,1,-1); //writes short comment as text
				}
				else {
					int pos;
					while(msg != null &&
							msg.contains("\n")) {
						pos = msg.indexOf("\n");
						String str = msg.substring(0,pos);
						appServer.writeAbsProcessLogLineToDB(
								p.getID(),str,1, -1); //write multiline comment as text
						msg = msg.substring(pos+1);
					}
					if(msg != null)
						appServer.writeAbsProcessLogLineToDB(
								p.getID(),msg,1, -1); //write multiline comment as text
				}
			}
			catch(Exception ex){
				ExceptionHandlerServer.handle(ex);
			}
		}
	}
	
	/**
	 * Stamps the end time on the log job. IDs of -1 or lower are ignored; runProcessWithinTrans
	 * returns an ID only for process 87.
	 */
	public void onProcessExecFinally(long absLogProcessJob_id) throws ServerArchipelException
	{
		if (absLogProcessJob_id>-1) {
			try{
				AppServer.getInstance().updateAbsLogProcessJobForEndTimestamp( absLogProcessJob_id);
			}
			catch(Exception ex){
				ExceptionHandlerServer.handleWithLogOnly(ex,"Error updating EndTimestamp of abslogprocessjob");}
		}
	}

	/**
	 * Closes the label printer threads of the session. The lookup creates a manager when none is
	 * cached, so in that case closeThreads is called on a new one.
	 */
	public static void stopRunningThreads(Session session) {
		LabelPrintersManager labelPrintersManager = getLabelPrintersManager(session);
		if(labelPrintersManager!= null)
			labelPrintersManager.closeThreads();
	}

	private void processSendContainerUsageReportByEmail(Transaction trans, PlantProcess plantprocess) throws Exception {
		// Unlike the dispatcher's own email branches, this has no early return; the caller checks
		// status 6 or 3 after it returns.
		SendReportsByEmail sendReportsByEmail = new SendContainerUsageReportsByEmail(getSession());
		sendReportsByEmail.sendReportsByEmail(trans, plantprocess, plantprocess.getAbsLogProcessJob());
	}
	private void processImportPERLStockCounts(Transaction trans, long plantId) throws Exception {
		this.pdPlantProcess.processImportPERLStockCounts(trans, plantId);
		
	}
	private void processDeliveryEfficiencyCheck(Transaction trans, long plantId) throws Exception {
		this.pdPlantProcess.processDeliveryEfficiencyCheck(trans, plantId);
		
	}
	private void processChargeToProductWeekly(Transaction trans,
			PlantProcess plantprocess) throws Exception {
		this.pdPlantProcess.processChargeToProductWeekly(trans, plantprocess);
	}
	private void processChargeToProductDaily(Transaction trans,
			PlantProcess plantprocess) throws Exception {
		this.pdPlantProcess.processChargeToProductDaily(trans, plantprocess);
	}
	

	/**
	 * A dialog counts as licensed for a plant when its code appears in the plant's dialog list,
	 * and the first matching entry decides. A demo entry stays licensed until one day after its
	 * stored end date-time and is unlicensed afterwards. A null or empty code is never licensed.
	 */
	public boolean isWorkflowDialogLicensedForPlant(String dialogCode, long plantID)
	{
		boolean licensed = false;
		if(dialogCode != null && !dialogCode.isEmpty())
		{
			List<Dialogs> licensedDialogs = ServerMgr.getInstance().getDialogsPerPlant(plantID);
			for(Dialogs licensedDialog:licensedDialogs)
			{
				if(licensedDialog.getCode().equals(dialogCode))
				{
					if(licensedDialog.isDemo())
					{
						java.util.Date demoEndDate = licensedDialog.getDemoEndDate();
						Calendar cal = Calendar.getInstance();
						cal.clear();
						cal.setTime(demoEndDate);
						// Example: a demo ending at noon stays licensed until noon of the
						// following day.
						cal.add(Calendar.DAY_OF_YEAR, 1);
						Calendar currentDate = Calendar.getInstance();
						if(cal.before(currentDate))
						{
							break;
						}
					}
					licensed = true;
					break;
				}
			}
		}
		return licensed;

	}

	/**
	 * Returns code-and-name entries for each plant where the dialog is not licensed; the list is
	 * empty for null or empty input.
	 */
	private List<DTOCode> getPlantsNotLicensedForWorkflowDialog(Transaction trans, String dialogCode, List<Long> plantIDs) throws Exception
	{
		List<DTOCode> plantsNotLicensed = new ArrayList<DTOCode>();
		if(plantIDs != null && !plantIDs.isEmpty())
		{
			for(Long plantID:plantIDs)
			{
				if(!isWorkflowDialogLicensedForPlant(dialogCode, plantID))
				{
					plantsNotLicensed.add(this.pdPlant.getPlantCodeAndNameByID(trans, plantID));
				}
			}
		}
		return plantsNotLicensed;
	}

	/**
	 * Maps each dialog code to the plants that lack a license for it. Dialogs licensed everywhere
	 * are left out, and null or empty inputs give an empty map. Example: codes X and Y over plants
	 * 1 and 2, with Y unlicensed only at 2, give a map holding only Y with plant 2.
	 */
	public Map<String, List<DTOCode>> getNotLicensedWorkflowDialogs(Transaction trans, List<String> dialogCodes, List<Long> plantIDs) throws Exception
	{
		Map<String, List<DTOCode>> notLicensedDialogs = new HashMap<String, List<DTOCode>>();
		if(dialogCodes != null && !dialogCodes.isEmpty())
		{
			if(plantIDs != null && !plantIDs.isEmpty())
			{
				for(String dialogCode:dialogCodes)
				{
					List<DTOCode> notLicensedPlantIDs = getPlantsNotLicensedForWorkflowDialog(trans, dialogCode, plantIDs);
					if(notLicensedPlantIDs != null && !notLicensedPlantIDs.isEmpty())
					{
						notLicensedDialogs.put(dialogCode, notLicensedPlantIDs);
					}
				}
			}
		}
		return notLicensedDialogs;
	}

	public void exportSystemSettingsPerPlant(Transaction trans, Plant plant, String fileName) throws ServerArchipelException, IOException
	{
		AppServer appServer = AppServer.getInstance();

		Path path = Paths.get(fileName);
		// Files.newBufferedWriter creates the file or truncates an existing one by default, and
		// writes ISO-8859-1; the debug processor formats the plant's settings into it.
		BufferedWriter fileOutput = Files.newBufferedWriter(path, Charset.forName("ISO-8859-1"));

		Hashtable<String,SystemSettingMin> systemSettingPerPlant =  appServer.getSystemSettingsList(plant);

		SystemSettingDebugProcessing processor = new SystemSettingDebugProcessing();
		processor.exportSystemSettingsPerPlant(fileOutput, systemSettingPerPlant);
	}

	/** Get a list with all bundle products**/
	public List<BundleProduct> getAllBundleProducts(Transaction trans, long customerID, long productID, boolean distinct, String shortDesc)
	throws ServerArchipelException
	{
		// With customerID below 1, every bundle product row is expanded into one entry per
		// finishing method of its product. The method list is reloaded only when the product ID
		// changes, so rows of one product must come consecutively. Example: product 7 with two
		// size rows and three finishing methods gives six entries. Otherwise the customer's bundle
		// products are returned as loaded.
		List<BundleProduct> bundleProductsList = new ArrayList<BundleProduct>();
		//if the customerID is smaller than 1 we retrieve every bundle product, otherwise only the
		//customer bundle products
		if(customerID < 1)
		{
			List<ProductFinishingMethod> productFinishingMethodList = new ArrayList<ProductFinishingMethod>();
			List<BundleProduct> productsAndSizeList = this.pdProduct.getBundleProductsCollection(trans, productID, shortDesc, distinct);
			BundleProduct product;
			long previousProductID = -1;
			for(Iterator it = productsAndSizeList.iterator(); it.hasNext();){
				product = (BundleProduct)it.next();
				if(previousProductID != product.getID()){
					productFinishingMethodList =
						this.pdProductFinishingMethod.getAllProductFinishingMethods(trans, product.getID());
				}
				previousProductID = product.getID();
				for(ProductFinishingMethod productFinishingMethod : productFinishingMethodList){
					BundleProduct bundleProduct = createNewBundleProduct(product, productFinishingMethod);
					bundleProductsList.add(bundleProduct);
				}
			}
		}
		else
		{
			bundleProductsList = this.pdProduct.getBundleProductsCollectionForCustomer(trans, customerID, shortDesc, distinct);
		}
		return bundleProductsList ;
	}

	/**
	 * Builds an entry with one finishing method, the session-language description and only the
	 * first size of the row. The row must have at least one size, or get(0) throws.
	 */
	private BundleProduct createNewBundleProduct(BundleProduct product, ProductFinishingMethod productFinishingMethod){

		BundleProduct bundleProduct = new BundleProduct(product.getID());
		bundleProduct.setPack(product.isPack());
		bundleProduct.setCode(product.getCode());
		bundleProduct.addDescription(product.getDescription(getSession().getCurrentLanguage()));
		bundleProduct.setShortDescription(product.getShortDescription());
		bundleProduct.addProductSize((ProductSize)product.getAllProductSizes().get(0));
		bundleProduct.addProductFinishingMethod(productFinishingMethod);

		return bundleProduct;
	}

}
