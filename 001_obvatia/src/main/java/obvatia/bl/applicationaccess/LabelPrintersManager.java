/*
 * Builds comma-delimited label records from print queue entries and writes them into a label
 * printer's print directory. printLabelOnServer loads the printer and picks one of three record
 * builders by queue class and label type. It then marks the queue entry processed and appends the
 * record to a file, in the charset configured for the entry's plant; on a data or I/O failure it
 * removes the entry instead. The builders share the lazily set state from initialize (day list,
 * error log, pack-content compression setting) and the getTextToPrint and getEmptyFields helpers,
 * which strip commas from values and emit empty positional fields. actionsAfterPrintLabelDirectly
 * applies the same processed-or-removed outcome when printing happened elsewhere.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.IPOSequence;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.ors.UniqueORPackSterile;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Modification;
import obvatia.bl.product.PackContents;
import obvatia.bl.product.Product;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientPrivatePerson;
import obvatia.bl.pwb.ClientResident;
import obvatia.bl.pwb.UniqueResidentialItem;
import obvatia.bl.pwb.UniqueResidentialItemProduct;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.scan.UniqueORPack;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDLabelPrinter;
import obvatia.dal.applicationaccess.IPDPrintQueue;
import obvatia.dal.applicationaccess.IPDPrintQueueResidentialItem;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDay;
import obvatia.dal.customer.IPDLanguage;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.garment.IPDLabelLayout;
import obvatia.dal.garment.IPDLabelLayoutEngine;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.ors.IPDProductORPack;
import obvatia.dal.ors.IPDSterilizationRun;
import obvatia.dal.ors.IPDUniqueORPack;
import obvatia.dal.ors.IPDUniqueORPackSterile;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDEmployee;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDPackContents;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.product.IPDTreatmentType;
import obvatia.dal.product.IPDWashingProcess;
import obvatia.dal.pwb.IPDClient;
import obvatia.dal.pwb.IPDUniqueResidentialItem;
import obvatia.dal.pwb.IPDUniqueResidentialItemProduct;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.DependencyInjector;
import obvatia.util.ABSFolders;
import obvatia.util.ABSUtil;
import obvatia.util.MessageQueueThread;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

/**
 * Holds the data-access objects that resolve customers, wearers, products, routes and sterile pack
 * data into label fields. It also holds one error log and a cached day list, used by every call on
 * the same instance.
 */
public class LabelPrintersManager extends LabelPrintersManagerCommon {
	/**
	 * Character used by blanks() to fill the fields of test labels (label type 5), so each printed
	 * field is filled with X up to its field width.
	 */
	private static final char FILLCHARFORTESTLABEL = 'X';

	/**
	 * Supplies the current language and business unit, used as fallbacks and for settings lookups
	 * in initialize and getLineToPrintLabelORS.
	 */
	private Session session;
	/**
	 * Error log thread. It also acts as the flag that initialize has completed, because it is
	 * assigned only after the day list has been loaded.
	 */
	private MessageQueueThread logFile;
	/**
	 * All days, loaded once in initialize; getDayCode searches this list linearly to turn a
	 * route's driving day into a language-specific code.
	 */
	private ArrayList<Day> days;
	/**
	 * Shared formatter giving eight-digit year-month-day strings for every java.sql.Date field
	 * written by getTextToPrint.
	 */
	private final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

	/**
	 * Data-access objects. None of them is assigned anywhere in this class, so they must be filled
	 * by DependencyInjector in the constructor before any method runs.
	 */
	private IPDPlant pdPlant; 
	private IPDLabelLayoutEngine pdLabelLayoutEngine;
	private IPDLabelPrinter pdLabelPrinter;
	private IPDUniqueItem pdUniqueItem;
	private IPDCustomer pdCustomer;
	private IPDRouteStop pdRouteStop;
	private IPDWearerEmployment pdWearerEmployment;
	private IPDWearerInventory pdWearerInventory;
	private IPDProduct pdProduct;
	private IPDSizeDefinition pdSizeDefinition;
	private IPDFinishingMethod pdFinishingMethod;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDWashingProcess pdWashingProcess;
	private IPDDay pdDay;
	private IPDPrintQueue pdPrintQueue; 
	private IPDLabelLayout pdLabelLayout;
	private IPDClient pdClient;
	private IPDUniqueResidentialItemProduct pdUniqueResidentialItemProduct;
	private IPDUniqueResidentialItem pdUniqueResidentialItem;
	private IPDPrintQueueResidentialItem pdPrintQueueResidentialItem;
	private IPDPackContents pdPackContents;
	private IPDUniqueORPack pdUniqueORPack;
	private IPDUniqueORPackSterile pdUniqueORPackSterile;
	private IPDLanguage pdLanguage;
	private IPDEmployee pdEmployee;
	private IPDProductORPack pdProductORPack;		
	private IPDBusinessUnit pdBusinessUnit;
	private IPDSterilizationRun pdSterilizationRun;
	private IPDTreatmentType pdTreatmentType;	
	/**
	 * Setting COMPRESSORSLABELCONTENT, read in initialize. A value of 2 groups pack contents by
	 * product and leaves size and finishing fields empty; 1 asks getPackContentForLabelPrinting to
	 * compress; any other value passes false to that query.
	 */
	private int ssCompressSortLabelContent;


	/**
	 * Stores the session and lets DependencyInjector populate the data-access fields. Setup that
	 * needs a transaction is deferred to initialize.
	 */
	public LabelPrintersManager(Session session)
	{
		this.session = session;
		DependencyInjector.injectDependencies(this);
	}

	/**
	 * Runs its body once per instance: after a normal return logFile is non-null, and every later
	 * call returns at the first line. If loading the days throws, logFile stays null, so the next
	 * call retries. All three record builders and both queue-outcome methods call it first,
	 * because getDayCode and the pack-content branch depend on the state it sets.
	 */
	private void initialize(Transaction trans) throws ServerArchipelException{
		if(logFile!=null) return;
		// Loaded before logFile is created, so a failure here leaves the instance marked as not
		// yet initialized and the whole setup is repeated on the next call.
		days = pdDay.getCollection(trans, null);
		logFile = new MessageQueueThread(ABSFolders.getInstance().getLogFolder(), "PrintErrorLog");
		addToLog("Printers Manager", "STARTED");	
		// Read from the session's current business unit plant, not from the plant of any print
		// queue entry, and kept for the life of the instance.
		ssCompressSortLabelContent = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "COMPRESSORSLABELCONTENT");	

	}

	/**
	 * Method : printLabelOnServer - prints on the server
	 * 
	 * @param trans
	 * @param printQueue - a PrintQueue object
	 * @param labelPrinter - the LabelPrinter
	 * @param commitTransaction - true or false
	 */
	public synchronized void printLabelOnServer(Transaction trans, IPrintQueue printQueue, LabelPrinter labelPrinter, boolean commitTransaction){
		// An initialization failure is only logged and processing continues. The printer log is
		// then unavailable, and addToLog silently skips writing while logFile is null.
		try{
			initialize(trans);
		}catch(ServerArchipelException e){
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		StringBuffer sbuff;
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;		

		Charset asciiCharsetPerPrintQueue = null;
		// Formatter used only for the timing entries written when extra scan logging is enabled.
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");
		if(AppServer.getInstance().isScansExtraloggingEnabled()){
			ExceptionHandlerServer.addToLog("1. BEFORE printLabelOnServer  TIME: " + dateFormat.format(new Date(System.currentTimeMillis())));
		}



		try{
			// Refreshes the printer from the database, so its print directory and file-generation
			// flag reflect stored values rather than what the caller passed in.
			pdLabelPrinter.loadInfo(trans, labelPrinter);			
			String printFolder = labelPrinter.getPrintDirectory();
			// A null directory becomes an empty prefix, so the existence check below tests a path
			// made of the separator alone.
			if(printFolder == null)printFolder = "";
			File directory = new File(printFolder + File.separator);

			// A missing directory ends the call before any queue entry is touched or the
			// transaction is committed. The finally block still runs but has no streams to close.
			if(!directory.exists()){
				addToLog(labelPrinter.getCode(), "Path: "+labelPrinter.getPrintDirectory()+" "+"not found.");
				directory = null;
				return;
			}

			// labelType here only feeds the file name: 3 for the ORS label types, 1 for other
			// PrintQueue labels, 2 for residential items, and 0 if the queue entry is of neither
			// class.
			sbuff=null;
			int labelType = 0;

			// Print the label directly to the printer device in Label Printers Folder
			if(printQueue instanceof PrintQueue){
				// ORS label types
				if(((PrintQueue)printQueue).getLabelType() == 6 ||
						((PrintQueue)printQueue).getLabelType() == 7 ||
						((PrintQueue)printQueue).getLabelType() == 10 ||
						((PrintQueue)printQueue).getLabelType() == 9)
				{
					// Label types 6, 7, 9 and 10 are built by getLineToPrintLabelORS. That method
					// is passed the printer attached to the queue entry rather than the reloaded
					// labelPrinter argument.
					sbuff = getLineToPrintLabelORS(trans, ((PrintQueue)printQueue), printQueue.getLabelPrinter());
					// The entry is marked processed before the file is written. If building or
					// writing fails, the catch block removes it instead, so within this
					// transaction each entry ends either processed or deleted.
					pdPrintQueue.setPrintQueueToProcessed(trans, ((PrintQueue)printQueue).getID());
					labelType=3;				
				}else{
					// Every other PrintQueue label type, including test type 5 and type 4, goes
					// through the garment record builder.
					sbuff = getLineToPrintLabel(trans, ((PrintQueue)printQueue), labelPrinter);
					pdPrintQueue.setPrintQueueToProcessed(trans, ((PrintQueue)printQueue).getID());
					labelType=1;
				}
			}else if(printQueue instanceof PrintQueueResidentialItem){
				// Residential item queue entries use their own record layout, whose type field is
				// the letter R.
				sbuff = getLineToPrintLabel(trans, ((PrintQueueResidentialItem)printQueue), labelPrinter);
				pdPrintQueueResidentialItem.setPrintQueueToProcessed(trans, ((PrintQueueResidentialItem)printQueue).getID());
				labelType=2;
			}

			// The file name is derived by the inherited getLabelsFileName from host name, port,
			// the file-generation flag, the labelType chosen above and the entry's station number.
			String fileName = getLabelsFileName(AppServer.getInstance().getHostName(), AppServer.getInstance().getPortNumber(), labelPrinter.getGeneratePrintFile(), labelType, printQueue.getStationNumber());

			// Only a flag of 0 writes the record here. For other values the entry is still marked
			// processed and the transaction still committed, but this method produces no file.
			if(labelPrinter.getGeneratePrintFile() == 0){
				File file = new File(directory, fileName);
				// The second argument opens the stream in append mode when the file already
				// exists, so consecutive labels accumulate as lines in the same file.
				fos = new FileOutputStream(file.getAbsolutePath(), file.exists());
				// The charset is resolved per entry from its plant's export setting. Labels for
				// plants with different settings are therefore encoded differently even when they
				// go to the same file.
				asciiCharsetPerPrintQueue = getCharsetForPrintQueue(trans, printQueue);
				osw = new OutputStreamWriter(fos, asciiCharsetPerPrintQueue);
				osw.write(sbuff.toString());
			}

			// With commitTransaction false the caller owns the commit, and the processed flag
			// stays uncommitted until the caller commits.
			if(commitTransaction)trans.commit();
			if(AppServer.getInstance().isScansExtraloggingEnabled()){
				ExceptionHandlerServer.addToLog("1. AFTER printLabelOnServer  TIME: " + dateFormat.format(new Date(System.currentTimeMillis())));
			}

		}catch(ServerArchipelException | IOException ex){
			// Cleanup for data or I/O failures only. Runtime exceptions are not caught here; they
			// leave the method after the finally block closes the streams.
			try{
				if(printQueue != null){
					// remove the print queue entry that could not be printed
					if(printQueue instanceof PrintQueue){
						// In this cleanup, anything that is not a PrintQueue is treated as a
						// PrintQueueResidentialItem.
						pdPrintQueue.remove(trans, ((PrintQueue)printQueue).getID());
					}else{
						pdPrintQueueResidentialItem.remove(trans, ((PrintQueueResidentialItem)printQueue).getID());
					}

					// Commits the removal itself only when the caller asked for commits. A failure
					// in this cleanup is logged on its own, and the original exception is still
					// logged afterwards.
					if(commitTransaction)trans.commit();
					addToLog(labelPrinter.getCode(), "Wrong Label: "+printQueue);
				}
			}catch(Exception ex1){
				addToLog(labelPrinter.getCode(), ex1);
			}

			addToLog(labelPrinter.getCode(), ex);
		}finally{
			// Closing the writer first flushes its buffered characters into the file stream; the
			// file stream is then closed as well.
			try{
				if(osw!=null) osw.close();
				if(fos!=null) fos.close();
			}catch(Exception ex){
				addToLog(labelPrinter.getCode(), ex);
			}
		}
	}		

	/**
	 * Returns the charset for the entry's plant. Setting EXPORTCHARSETSPARK wins, and
	 * EXPORTCHARSET is consulted only when the first one is 0. Any exception during lookup is
	 * swallowed and chset keeps the value it had, 0 if nothing was read.
	 * ABSUtil.getCharsetForSystemSetting then maps that number to a charset name.
	 */
	private Charset getCharsetForPrintQueue(Transaction trans,IPrintQueue printQueue ){

		Charset charset = null;
		int chset = 0;


		try{

			// Uses the plant already attached to the business unit. If none is attached, a Plant
			// is built from the ID that pdPlant returns for the business unit.
			Plant pl = (printQueue.getBusinessUnit().getPlant() != null ? printQueue.getBusinessUnit().getPlant() : new Plant(pdPlant.getPlantForBusinessUnit(trans, printQueue.getBusinessUnit().getID())));
			chset = AppServer.getInstance().getIntSettingValue(pl, "EXPORTCHARSETSPARK");
			if(chset == 0){
				chset = AppServer.getInstance().getIntSettingValue(pl, "EXPORTCHARSET");
			}
		}catch(Exception e){

		}

		// Charset.forName throws for an unknown or unsupported name, and that exception is not
		// caught by this method.
		charset = Charset.forName(ABSUtil.getCharsetForSystemSetting(chset));

		return charset;
	}



	/**
	 * Method : getLineToPrintLabel executed on the server to generate the file 
	 * for PrintQueue object
	 * @param trans
	 * @param printQueue - PrintQueue object used for generate the file
	 * @return buffer containing the file to write
	 * @throws ServerArchipelException 
	 */	 
	public StringBuffer getLineToPrintLabel(Transaction trans, PrintQueue printQueue, LabelPrinter labelPrinter) throws ServerArchipelException{
		// Makes sure the day list used by getDayCode is loaded before any route day is resolved.
		initialize(trans);	
		// Label type 5 is a test label. Missing customer, route, product, size and finishing data
		// are printed as X-filled fields of each field's width instead of empty fields, and the
		// type letter and layout code are fixed values.
		boolean typeTest = printQueue.getLabelType() == 5;
		// When an interface code exists for this layout, business unit and print engine, it
		// replaces the layout code on the queue entry. With no mapping, the stored layout code is
		// printed.
		String labelCode = pdLabelLayoutEngine.getInterfaceCode(trans, printQueue.getLabelLayout().getID(), printQueue.getBusinessUnit().getID(), labelPrinter.getLabelPrintEngine().getID());
		if(labelCode != null){
			printQueue.getLabelLayout().setCode(labelCode);
		}

		Language language=null;
		RouteStop routeStop = null;
		WearerInventory wearerInventory=null;
		ArrayList modifications=null;
		Date issueReferenceDate = null;

		// Label type 1 labels one specific unique item. Its full data and modifications are
		// loaded, its plant's language is preferred, and an issue reference date is computed for
		// the two week-count fields.
		if(printQueue.getLabelType()==1){
			//overwrite uniqueItem with full info
			pdUniqueItem.loadInfoForPrintQueue(trans,printQueue.getUniqueItem());
			//check if we have modifications
			modifications = pdUniqueItem.loadAllModifications(trans,printQueue.getUniqueItem().getID());
			language = printQueue.getUniqueItem().getBusinessUnit().getPlant().getLanguage();
			//Issue reference date... monday of the configured reference week
			Calendar cal = Calendar.getInstance();
			// Sets year and week from the plant settings ISSUEREFERENCEYEAR and
			// ISSUEREFERENCEWEEK, then the weekday from
			// ABSUtil.fromJavaToABSDayOfWeek(Calendar.MONDAY). The time of day stays that of the
			// moment the Calendar was created.
			cal.set(Calendar.YEAR,AppServer.getInstance().getIntSettingValue(printQueue.getUniqueItem().getBusinessUnit().getPlant(),"ISSUEREFERENCEYEAR"));
			cal.set(Calendar.WEEK_OF_YEAR,AppServer.getInstance().getIntSettingValue(printQueue.getUniqueItem().getBusinessUnit().getPlant(),"ISSUEREFERENCEWEEK"));
			cal.set(Calendar.DAY_OF_WEEK, ABSUtil.fromJavaToABSDayOfWeek(Calendar.MONDAY));
			issueReferenceDate = cal.getTime();
		}
		// Language falls back in this order: the unique item's plant, then the customer's default
		// business unit plant. The session language is used only when there is no customer.
		if(printQueue.getCustomer()!=null){
			pdCustomer.loadInfoForPrintQueue(trans,printQueue.getCustomer());
			if(language==null)language=printQueue.getCustomer().getDefaultBU().getPlant().getLanguage();
			//fill the routeStop for customer
			ArrayList routeStops = pdRouteStop.getRouteStopForCustomer(trans,printQueue.getCustomer().getID(),-1,2,true, true);
			// Only the first route stop returned is used. An empty or null result leaves routeStop
			// null, which makes the route fields empty.
			if(routeStops != null && routeStops.size()!=0)routeStop = (RouteStop)routeStops.get(0);
		}else if(language == null){
			//take language from session
			language=session.getCurrentLanguage();
		}

		//load wearer employment
		if(printQueue.getWearerEmployment()!=null){
			pdWearerEmployment.loadInfoForPrintQueue(trans, printQueue.getWearerEmployment());
			// see if we have a delivery point
			if(printQueue.getWearerEmployment().getDeliveryPoint() != null){
				//fill the routeStop for delivery point
				ArrayList routeStops = pdRouteStop.getRouteStopForCustomer(trans, printQueue.getCustomer().getID(), printQueue.getWearerEmployment().getDeliveryPoint().getID(),2,true, true);
				// A route stop for the wearer's delivery point replaces the customer route stop
				// found above. This lookup reads printQueue.getCustomer(), so wearer entries are
				// expected to carry a customer.
				if(routeStops != null && routeStops.size()!=0)routeStop = (RouteStop)routeStops.get(0);
				else{
					//if no route stop found for delivery point, then search for category
					routeStops = pdRouteStop.getRouteStopForCustomer(trans, printQueue.getCustomer().getID(), -2L,2,true, true);
					if(routeStops != null && routeStops.size()!=0)routeStop = (RouteStop)routeStops.get(0);
					else routeStop=null;
				}
			}
		}


		// load product, size and wearer inventory unless label type is 2
		if((printQueue.getLabelType()!=2)){
			// Label type 2 skips product, size and wearer inventory loading. Its product fields
			// therefore print only what the queue entry already holds.
			if(printQueue.getProduct() != null)pdProduct.loadInfoForPrintQueue(trans,printQueue.getProduct(), language);
			if(printQueue.getSizeDefinition() != null)pdSizeDefinition.loadInfo(trans,printQueue.getSizeDefinition());
			// load the parent wearer inventory if exists
			if(printQueue.getWearerEmployment() != null){
				// Wearer employment, product, size and, when a unique item exists, its finishing
				// method are set so pdWearerInventory can find the matching inventory record.
				wearerInventory = new WearerInventory();
				wearerInventory.setWearerEmployment(printQueue.getWearerEmployment());
				wearerInventory.setProduct(printQueue.getProduct());
				wearerInventory.setSizeDefinition(printQueue.getSizeDefinition());
				if(printQueue.getUniqueItem()!=null){
					wearerInventory.setFinishingMethod(printQueue.getUniqueItem().getFinishingMethod());
				}
				try{
					pdWearerInventory.loadInfoForPrintQueue(trans, wearerInventory, language);
					//load the modifications if not already loaded
					if(printQueue.getLabelType() != 1){
						modifications = pdWearerInventory.loadAllModifications(trans, wearerInventory.getID());
					}
					//find the ProductListPerCustomer and washing process
					ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, new java.sql.Date(System.currentTimeMillis()), printQueue.getCustomer().getID(),
							printQueue.getProduct().getID(), printQueue.getSizeDefinition().getID(), wearerInventory.getFinishingMethod().getID(), -1, false,true);
					// When the customer's product list entry for today has a washing process, it
					// replaces the product's own process. It is then fully loaded so that its code
					// and sort code can be printed.
					if(plpc != null && plpc.getWashProcess() != null){
						//we want a complete washing process with sortcode
						printQueue.getProduct().setWashingProcess(plpc.getWashProcess());
						pdWashingProcess.loadInfo(trans, printQueue.getProduct().getWashingProcess());
					}
				}catch(ExhaustedResultSetException erse){
					// No matching inventory was found. The inventory-based fields are then written
					// empty, or the finishing method is taken from the unique item as handled
					// below.
					wearerInventory = null;
				}
			}
		}

		// build the printing line
		StringBuffer sbuf = new StringBuffer(400);
		// quantity +1
		sbuf.append(getTextToPrint(printQueue.getQuantity()));
		// Every field after the first is preceded by a comma, written either explicitly or through
		// getEmptyFields, so the record is a fixed sequence of positional fields.
		sbuf.append(",");

		String labelType = null;
		// Layout type 2 prints N in the type field and every other layout type prints C; test
		// labels always print C.
		printQueue.getLabelLayout().setLabelType(pdLabelLayout.getLabelLayoutType(trans, printQueue.getLabelLayout().getID()));
		if(typeTest) labelType =  "C";
		else{
			labelType = printQueue.getLabelLayout().getLabelType()==2 ? "N" : "C";
		}
		// label type +1
		sbuf.append(getTextToPrint(labelType));
		sbuf.append(",");

		String layoutCode = null;
		// Test labels always use layout code 1, regardless of the interface code set above.
		if(typeTest) layoutCode = "1";
		else layoutCode = printQueue.getLabelLayout().getCode();
		// layout code +3
		sbuf.append(getTextToPrint(layoutCode));

		// Type 1 takes plant and business unit from the unique item. All other types use the
		// customer's default business unit, which needs a customer unless the label is a test
		// label.
		if(printQueue.getLabelType()==1){
			//prod plant id
			sbuf.append(",");
			sbuf.append(getTextToPrint(printQueue.getUniqueItem().getBusinessUnit().getPlant().getCode()));
			sbuf.append(",");
			sbuf.append(getTextToPrint(printQueue.getUniqueItem().getBusinessUnit().getPlant().getName()));
			sbuf.append(",");
			sbuf.append(getTextToPrint(printQueue.getUniqueItem().getBusinessUnit().getCode()));
			sbuf.append(",");
			sbuf.append(getTextToPrint(printQueue.getUniqueItem().getBusinessUnit().getDescription()));
		}else{
			// plant and business unit of the customer's default business unit, blanks for test labels
			// PlantID +6-60-6-30
			sbuf.append(",");
			// Widths 6, 60, 6 and 30 match the field widths noted above, so a test label shows how
			// much room each field takes.
			if(typeTest) {
				sbuf.append(getTextToPrint(blanks(6)));
			} else {
				sbuf.append(getTextToPrint(printQueue.getCustomer().getDefaultBU().getPlant().getCode()));
			}
			sbuf.append(",");
			if(typeTest) {
				sbuf.append(getTextToPrint(blanks(60)));
			} else {
				sbuf.append(getTextToPrint(printQueue.getCustomer().getDefaultBU().getPlant().getName()));
			}
			sbuf.append(",");
			if(typeTest) {
				sbuf.append(getTextToPrint(blanks(6)));
			} else {
				sbuf.append(getTextToPrint(printQueue.getCustomer().getDefaultBU().getCode()));
			}
			sbuf.append(",");
			if(typeTest) {
				sbuf.append(getTextToPrint(blanks(30)));
			} else {
				sbuf.append(getTextToPrint(printQueue.getCustomer().getDefaultBU().getDescription()));
			}
		}

		// Five customer fields are always written: real values, X-filled test values, or five
		// empty fields.
		if(printQueue.getCustomer()!=null){
			// CustomerCode (customerId) +5
			sbuf.append(",");
			sbuf.append(getTextToPrint(printQueue.getCustomer().getNumber()));
			// CustomerSearchName +10
			sbuf.append(",");
			sbuf.append(getTextToPrint(printQueue.getCustomer().getSearchName()));
			// CustomerName +40
			sbuf.append(",");
			sbuf.append(getTextToPrint(printQueue.getCustomer().getName()));
			// CustomerSortCode +30 - mark on garment
			sbuf.append(",");
			sbuf.append(getTextToPrint(printQueue.getCustomer().getMarkingGarment()));
			// CustomerNumberInvoice +5
			sbuf.append(",");
			sbuf.append(getTextToPrint(printQueue.getCustomer().getDebtor().getNumber()));

		}else{
			if(typeTest){
				// CustomerCode (customerId) +5-10-40-30-5
				sbuf.append(",");
				sbuf.append(getTextToPrint(blanks(5)));
				sbuf.append(",");
				sbuf.append(getTextToPrint(blanks(10)));
				sbuf.append(",");
				sbuf.append(getTextToPrint(blanks(40)));
				sbuf.append(",");
				sbuf.append(getTextToPrint(blanks(30)));
				sbuf.append(",");
				sbuf.append(getTextToPrint(blanks(5)));
			}else{
				// getEmptyFields(5) yields ",,,,," which keeps every following field in its
				// position.
				sbuf.append(getEmptyFields(5));
			}
		}
		if(routeStop != null){
			//RouteNumber +1
			sbuf.append(",");
			sbuf.append(getTextToPrint(routeStop.getRoute().getRouteNumber()));
			//RouteDay +3
			sbuf.append(",");
			// The driving day ID is turned into a code in the label language through the cached
			// day list. An ID not found in the list prints an empty value.
			sbuf.append(getTextToPrint(getDayCode(routeStop.getRoute().getDrivingDay().getID(), language)));
			//RouteStopNumber +3
			sbuf.append(",");
			sbuf.append(getTextToPrint(routeStop.getStopNumber()));
		}else if(typeTest){
			//RouteNumber +1-3-3
			sbuf.append(",");
			sbuf.append(getTextToPrint(blanks(1)));
			sbuf.append(",");
			sbuf.append(getTextToPrint(blanks(3)));
			sbuf.append(",");
			sbuf.append(getTextToPrint(blanks(3)));
		}else{
			// Three empty route fields: route number, day and stop.
			sbuf.append(getEmptyFields(3));
		}

		// Eighteen wearer fields in all, matching getEmptyFields(18) in the else branch. They are
		// four department and distribution point fields, two delivery point fields, seven wearer
		// fields, one dispenser field, two locker fields and two function fields.
		if(printQueue.getWearerEmployment()!=null){
			// DepartmentNumber +5
			sbuf.append(",");
			sbuf.append(getTextToPrint(printQueue.getWearerEmployment().getDistributionPoint().getDepartment().getNumber()));
			// DepartmentDescription +30
			sbuf.append(",");
			sbuf.append(getTextToPrint(printQueue.getWearerEmployment().getDistributionPoint().getDepartment().getDescription()));
			// DistributionPointNumber +5
			sbuf.append(",");
			sbuf.append(getTextToPrint(printQueue.getWearerEmployment().getDistributionPoint().getDistributionPointNumber()));
			// DistributionPointDescription +30
			sbuf.append(",");
			sbuf.append(getTextToPrint(printQueue.getWearerEmployment().getDistributionPoint().getDescription()));
			// DeliveryPointCode +5
			if(printQueue.getWearerEmployment().getDeliveryPoint() != null){
				sbuf.append(",");
				sbuf.append(getTextToPrint(printQueue.getWearerEmployment().getDeliveryPoint().getCode()));
				// DeliveryPointDescription +30
				sbuf.append(",");
				sbuf.append(getTextToPrint(printQueue.getWearerEmployment().getDeliveryPoint().getDescription()));
			}else{
				// Two empty fields when the wearer has no delivery point, so the wearer number
				// stays in place.
				sbuf.append(getEmptyFields(2));
			}
			// WearerNumber +25
			sbuf.append(",");
			sbuf.append(getTextToPrint(printQueue.getWearerEmployment().getWearer().getWearerNumber()));
			// WearerEmployeeNumber +40
			sbuf.append(",");
			sbuf.append(getTextToPrint(printQueue.getWearerEmployment().getWearer().getCustomerEmployeeNumber()));
			// WearerSearchName +15
			sbuf.append(",");
			sbuf.append(getTextToPrint(printQueue.getWearerEmployment().getWearer().getSearchName()));
			// WearerFullName +30
			sbuf.append(",");
			sbuf.append(getTextToPrint(printQueue.getWearerEmployment().getWearer().getFullName()));
			// WearerEmblemName +20
			sbuf.append(",");
			sbuf.append(getTextToPrint(printQueue.getWearerEmployment().getWearer().getEmblemName()));
			// EmployeeSequence +5
			sbuf.append(",");
			sbuf.append(getTextToPrint(printQueue.getWearerEmployment().getSequenceNumber()));
			// Sex +1
			sbuf.append(",");
			// Concatenating with an empty string turns the sex value into text before comma
			// stripping.
			sbuf.append(getTextToPrint("" + printQueue.getWearerEmployment().getWearer().getSex()));
			// GarmentDispenser +6
			if(printQueue.getWearerEmployment().getGarmentDispenser() != null){
				sbuf.append(",");
				sbuf.append(getTextToPrint(printQueue.getWearerEmployment().getGarmentDispenser().getCode()));
			}else{
				sbuf.append(getEmptyFields(1));
			}
			//LockerBank +25 and LockerNumber +25
			if(printQueue.getWearerEmployment().getLocker() != null){
				sbuf.append(",");
				sbuf.append(getTextToPrint(printQueue.getWearerEmployment().getLocker().getBank()));
				sbuf.append(",");
				sbuf.append(getTextToPrint(printQueue.getWearerEmployment().getLocker().getLocker()));
			}else{
				sbuf.append(getEmptyFields(2));
			}
			//WearerFunctionCode +15 and WearerFunctionDescription +30
			if(printQueue.getWearerEmployment().getWearerFunction() != null){
				sbuf.append(",");
				sbuf.append(getTextToPrint(printQueue.getWearerEmployment().getWearerFunction().getCode()));
				sbuf.append(",");
				sbuf.append(getTextToPrint(printQueue.getWearerEmployment().getWearerFunction().getDescription()));
			}else{
				sbuf.append(getEmptyFields(2));
			}
		}else{
			sbuf.append(getEmptyFields(18));
		}

		//ProductModelCode +12 and ProductModelDescription +30
		if(printQueue.getProduct() != null){
			sbuf.append(",");
			// For a product, both the parent (model) and the product itself are printed, each as
			// code and description in the label language chosen above.
			sbuf.append(getTextToPrint(printQueue.getProduct().getParentProduct().getCode()));
			sbuf.append(",");
			sbuf.append(getTextToPrint(printQueue.getProduct().getParentProduct().getDescription(language)));
			//ProductCode +12 and ProductDescription +30
			sbuf.append(",");
			sbuf.append(getTextToPrint(printQueue.getProduct().getCode()));
			sbuf.append(",");
			sbuf.append(getTextToPrint(printQueue.getProduct().getDescription(language)));
		}else{
			// With no product, test labels print X fields of widths 12, 30, 12 and 30; other
			// labels print four empty fields.
			if(typeTest){
				//ProductModelCode +12-30-12-30
				sbuf.append(",");
				sbuf.append(getTextToPrint(blanks(12)));
				sbuf.append(",");
				sbuf.append(getTextToPrint(blanks(30)));
				sbuf.append(",");
				sbuf.append(getTextToPrint(blanks(12)));
				sbuf.append(",");
				sbuf.append(getTextToPrint(blanks(30)));
			}else{
				sbuf.append(getEmptyFields(4));
			}
		}

		// SizeDefinitionCode +12 and SizeDefinitionDescription +30
		if(printQueue.getSizeDefinition() != null){
			sbuf.append(",");
			sbuf.append(getTextToPrint(printQueue.getSizeDefinition().getCode()));
			sbuf.append(",");
			sbuf.append(getTextToPrint(printQueue.getSizeDefinition().getDescription(language)));
		}else{
			if(typeTest){
				//SizeDefinitionCode +12-30
				sbuf.append(",");
				sbuf.append(getTextToPrint(blanks(12)));
				sbuf.append(",");
				sbuf.append(getTextToPrint(blanks(30)));
			}else{
				sbuf.append(getEmptyFields(2));
			}
		}
		//load FinishingMethod from garment if not already loaded										  
		FinishingMethod fm = null;
		// The finishing method comes from the wearer inventory first. A unique item's own method
		// is used only when the inventory gives none and the item's pool flag is 1.
		if(wearerInventory != null)fm = wearerInventory.getFinishingMethod();
		if((fm==null) && (printQueue.getUniqueItem()!=null) && (printQueue.getUniqueItem().getPoolItem() == 1) && (printQueue.getUniqueItem().getFinishingMethod()!=null )){
			fm = printQueue.getUniqueItem().getFinishingMethod();
		}
		// A method without a code has not been loaded yet, so it is loaded before printing.
		if((fm!=null)&&(fm.getCode() == null))pdFinishingMethod.loadInfo(trans, fm);

		//FinishingMethodCode +12 and FinishingMethodDescription +30
		if(fm!=null){
			sbuf.append(",");
			sbuf.append(getTextToPrint(fm.getCode()));
			sbuf.append(",");
			sbuf.append(getTextToPrint(fm.getDescription(language)));
		}else{
			if(typeTest){
				//FinishingMethodCode +6-30
				sbuf.append(",");
				sbuf.append(getTextToPrint(blanks(6)));
				sbuf.append(",");
				sbuf.append(getTextToPrint(blanks(30)));
			}else{
				sbuf.append(getEmptyFields(2));
			}
		}

		//Modification code - get actual modifications
		if(modifications != null && modifications.size() != 0){			
			//modifications with sequence number 1 to 3
			for(int i=1; i<=3; i++){
				// For each sequence number from 1 to 3, the list is scanned from the start for the
				// first modification with that number. With modifications at sequences 1 and 3,
				// the output is code1, an empty field, code3, so exactly three fields are always
				// written.
				Iterator it = modifications.iterator();
				boolean found = false;
				while(it.hasNext() && !found){
					Modification modification = (Modification) it.next();
					if(((IPOSequence)modification).getSequenceNumber()==i){
						found=true;
						//ModificationCode +12
						sbuf.append(",");
						sbuf.append(getTextToPrint(modification.getCode()));
					}
				}
				if(!found) sbuf.append(getEmptyFields(1));
			}
		}else{
			// With no modifications, three empty fields keep the positions of the three
			// modification slots.
			sbuf.append(getEmptyFields(3));
		}

		//special minimum grade from function of employee
		if(printQueue.getWearerEmployment()!=null &&
				printQueue.getWearerEmployment().getWearerFunction()!=null &&
				printQueue.getWearerEmployment().getWearerFunction().getSpecialMinimumGrade()!=null){
			// The special minimum grade is printed only when wearer employment, its function and
			// the grade are all present; otherwise one empty field is written.
			sbuf.append(",");
			sbuf.append(getTextToPrint(printQueue.getWearerEmployment().getWearerFunction().getSpecialMinimumGrade().getCode()));
		}else{
			//  MinimumGradeCode +12
			sbuf.append(getEmptyFields(1));
		}

		//EmblemTemplate +12 from garment
		if(wearerInventory != null && wearerInventory.getEmblemTemplate() != null){
			sbuf.append(",");
			sbuf.append(getTextToPrint(wearerInventory.getEmblemTemplate().getCode()));
		}else{
			sbuf.append(getEmptyFields(1));
		}

		//FabricCode +12 and FabricDescription +30
		if(printQueue.getProduct() != null){
			sbuf.append(",");
			// With a product, four fields follow: fabric code and description, then washing
			// process code and sort code. Without a product, four empty fields are written.
			sbuf.append(getTextToPrint(printQueue.getProduct().getFabric().getCode()));
			sbuf.append(",");
			sbuf.append(getTextToPrint(printQueue.getProduct().getFabric().getDescription(language)));
			//WashingProcessCode +12 and WashingProcessSortCode +3
			sbuf.append(",");
			sbuf.append(getTextToPrint(printQueue.getProduct().getWashingProcess().getCode()));
			sbuf.append(",");
			sbuf.append(getTextToPrint(printQueue.getProduct().getWashingProcess().getSortCode()));
		}else{
			sbuf.append(getEmptyFields(4));
		}

		if(printQueue.getUniqueItem()!=null){
			//PrimaryID +3 and SecondaryID +20
			sbuf.append(",");
			// Eight unique item fields follow: two IDs, three dates, garment sequence, quality
			// grade and a week count. The else branch also writes eight fields.
			sbuf.append(getTextToPrint(printQueue.getUniqueItem().getPrimaryID()));
			sbuf.append(",");
			sbuf.append(getTextToPrint(printQueue.getUniqueItem().getSecondaryID()));
			//FirstIssueDate +8
			sbuf.append(",");
			sbuf.append(getTextToPrint(printQueue.getUniqueItem().getUniqueItemFixedInfo().getFirstIssueDate()));
			//LastIssueDate +8
			sbuf.append(",");
			sbuf.append(getTextToPrint(printQueue.getUniqueItem().getUniqueItemFixedInfo().getLastIssueDate()));
			//LastFullRentDate +8
			sbuf.append(",");
			sbuf.append(getTextToPrint(printQueue.getUniqueItem().getUniqueItemFixedInfo().getEndDateFullRent()));
			//Sequence number of garment, only if unique item is non pool
			if(printQueue.getUniqueItem() instanceof UniqueItemNonPool){
				// Only non-pool items carry a garment sequence number; other items get an empty
				// field.
				sbuf.append(",");
				sbuf.append(getTextToPrint(((UniqueItemNonPool)printQueue.getUniqueItem()).getGarmentSequenceNumber()));
			}else{
				sbuf.append(getEmptyFields(1));
			}
			//QualityGrade
			if(printQueue.getUniqueItem().getUniqueItemFixedInfo().getQualityGrade()!=null){
				sbuf.append(",");
				sbuf.append(getTextToPrint(printQueue.getUniqueItem().getUniqueItemFixedInfo().getQualityGrade().getCode()));
			}else{
				sbuf.append(getEmptyFields(1));
			}

			// WeeksBetweenLastIssueAndCurrentWeek +3
			// only when the issue reference date is before the last issue date
			sbuf.append(",");
			// Counts the weeks from the issue reference date to the last issue date. It prints 0
			// unless compareSQLDates is negative for the reference date against the last issue
			// date. It is always 0 for types other than 1, where no reference date is computed.
			int weeksInBetween = 0;
			java.sql.Date lastIssueDate = printQueue.getUniqueItem().getUniqueItemFixedInfo().getLastIssueDate();
			if(issueReferenceDate!=null && lastIssueDate!=null){
				if(ABSUtil.compareSQLDates(issueReferenceDate, lastIssueDate)<0){
					weeksInBetween = ABSUtil.getNoWeeksInBetween(issueReferenceDate, printQueue.getUniqueItem().getUniqueItemFixedInfo().getLastIssueDate());
				}
			}
			sbuf.append(getTextToPrint(weeksInBetween));

		}else{
			//no unique item ID
			sbuf.append(getEmptyFields(3));

			//label type 4: issue date and garment sequence number
			if(printQueue.getLabelType()==4){
				// Type 4 without a unique item fills five slots: issue date, empty, garment
				// sequence number and two empties. Together with the three empties above, these
				// match the eight fields of the unique item branch.
				sbuf.append(",");
				sbuf.append(getTextToPrint(printQueue.getIssueDate()));
				sbuf.append(getEmptyFields(1));					
				sbuf.append(",");
				sbuf.append(getTextToPrint(printQueue.getGarmentSequenceNumber()));
				sbuf.append(getEmptyFields(2));					
			}else{			
				//5 fillers
				sbuf.append(getEmptyFields(5));
			}
		}

		if(wearerInventory != null){
			//WearerInventoryRemark +40
			sbuf.append(",");
			sbuf.append(getTextToPrint(wearerInventory.getRemark()));
		}else{
			//WearerInventoryRemark +40
			sbuf.append(getEmptyFields(1));
		}


		if(printQueue.getWearerEmployment()!=null){
			//  FirstName +20
			sbuf.append(",");
			sbuf.append(getTextToPrint(printQueue.getWearerEmployment().getWearer().getFirstName()));

			//  WearerRemark +40, first line only
			sbuf.append(",");
			// Only the first line of the wearer remark is printed.
			String wearerRemark = printQueue.getWearerEmployment().getWearer().getRemark();
			if(wearerRemark != null){
				int idx1 = -1;
				int idx2 = -1;
				// indexOf returns -1 when a break is absent; replacing that with length+5 places
				// the absent break beyond the string, so Math.min picks a break that does exist.
				// For Left followed by CR, LF and Right, CR is at 4 and LF at 5, so the remark
				// becomes Left. A remark without breaks gives an index past its length and is kept
				// whole.
				idx1 = wearerRemark.indexOf("\n");
				if(idx1 < 0) idx1 = wearerRemark.length()+5;
				idx2 = wearerRemark.indexOf("\r");
				if(idx2 < 0) idx2 = wearerRemark.length()+5;
				int idx = Math.min(idx1, idx2);
				if(idx >= 0 && idx < wearerRemark.length()){
					wearerRemark = wearerRemark.substring(0,idx);
					wearerRemark = wearerRemark.replaceAll("\r","");
					wearerRemark = wearerRemark.replaceAll("\n","");
				}
			}
			// A null remark prints as an empty field.
			sbuf.append(getTextToPrint(wearerRemark != null ? wearerRemark : ""));

		}else{
			sbuf.append(getEmptyFields(2));
		}

		//LegacyDepartmentCode from department +7
		if(printQueue.getWearerEmployment()!=null){
			sbuf.append(",");
			sbuf.append(getTextToPrint(printQueue.getWearerEmployment().getDistributionPoint().getDepartment().getLegacyDepartmentCode()));
		}else{
			sbuf.append(getEmptyFields(1));
		}

		//Customer owned
		if(printQueue.getUniqueItem()!=null){
			sbuf.append(",");
			sbuf.append(getTextToPrint(printQueue.getUniqueItem().isCustomerOwned() ? "Y" : "N"));
		}else{
			sbuf.append(getEmptyFields(1));
		}

		//address data
		Address a = null;
		// Address fields are written only for wearer entries, and entries without wearer
		// employment get none. The source is the delivery point's address, else the locker's
		// delivery point, else the garment dispenser's delivery point.
		if(printQueue.getWearerEmployment()!=null){
			if(printQueue.getWearerEmployment()!=null){
				if(printQueue.getWearerEmployment().getDeliveryPoint()!=null){
					a = printQueue.getWearerEmployment().getDeliveryPoint().getDeliveryAddress();
				}else if(printQueue.getWearerEmployment().getLocker()!=null){
					a = printQueue.getWearerEmployment().getLocker().getDeliveryPoint().getDeliveryAddress();
				}else if(printQueue.getWearerEmployment().getGarmentDispenser()!=null){
					a = printQueue.getWearerEmployment().getGarmentDispenser().getDeliveryPoint().getDeliveryAddress();
				}
			}

			// With no address source, three empty fields stand for street, zip code and city.
			if(a != null){
			sbuf.append(",");
			sbuf.append(getTextToPrint(a.getStreet()));
			// The house number and its extension are appended to the street in the same field,
			// after a space, only when the number is positive.
			if(a.getHouseNr()>0){ 
				sbuf.append(" ");
				sbuf.append(a.getHouseNr()+a.getHouseNrExt());
			}
			sbuf.append(",");
			// The zip code is appended as is, without the comma replacement that getTextToPrint
			// applies.
			sbuf.append((a.getZipCode()!= null ? a.getZipCode() : ""));
			sbuf.append(",");
			sbuf.append(getTextToPrint(a.getCity()));
			}else sbuf.append(getEmptyFields(3));

		}

		//weeks between issue reference date and end of full rent
		if(printQueue.getUniqueItem()!=null){
			// Weeks from the issue reference date to the end of full rent, computed the same way
			// as above and narrowed to short. The value is 0 when no reference date exists or the
			// comparison is not negative.
			short weeksInBetween = 0;
			Date endDateFullRentDate = printQueue.getUniqueItem().getUniqueItemFixedInfo().getEndDateFullRent();
			if(issueReferenceDate!=null && endDateFullRentDate!=null){
				if(ABSUtil.compareSQLDates(issueReferenceDate, endDateFullRentDate)<0){
					weeksInBetween = (short)ABSUtil.getNoWeeksInBetween(issueReferenceDate,endDateFullRentDate);
				}				
			}
			sbuf.append(",");
			sbuf.append(getTextToPrint(weeksInBetween));
		}else{
			sbuf.append(getEmptyFields(1));
		}

		if(routeStop != null){
			//code on label for route stop +7
			sbuf.append(",");
			// Last field: the route's code for labels. Test labels print six X characters instead.
			sbuf.append(getTextToPrint(routeStop.getRoute().getCodeOnLabel()));
		}else if(typeTest){
			sbuf.append(",");
			sbuf.append(getTextToPrint(blanks(6)));
		}else{
			sbuf.append(getEmptyFields(1));
		}

		// HARDCODED - MAGIC NUMBER
		sbuf.append("\r\n");

		// Each record ends with CR LF, so appended records form separate lines in the print file.
		return sbuf;
	}

	/**
	 * Method : getLineToPrintLabelORS executed on the server to generate the file 
	 * for PrintQueue object
	 * @param trans
	 * @param printQueue - PrintQueue object used for generate the file
	 * @param labelPrinter
	 * @return buffer containing the file to write
	 * @throws ServerArchipelException 
	 */	 
	public StringBuffer getLineToPrintLabelORS(Transaction trans, PrintQueue printQueue, LabelPrinter labelPrinter) throws ServerArchipelException{
		// Loads the day list and the compression setting used for pack contents. The queue's
		// unique item is cast to UniqueItemPool below, so it must be a pool item or null.
		initialize(trans);
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");
		if(AppServer.getInstance().isScansExtraloggingEnabled()) ExceptionHandlerServer.addToLog("BEFORE getLineToPrintLabelORS:  TIME: " + dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
		// get the reloaded unique item
		UniqueItemPool ui = (UniqueItemPool)printQueue.getUniqueItem();

		// build the printing buffer
		StringBuffer sbuf = new StringBuffer(400);

		//get the language
		Language language = printQueue.getBusinessUnit().getPlant().getLanguage();
		Language secondLanguage = null;
		Language customerLanguage = null;

		// database specific language for product group 641
		String compName = AppServer.getInstance().getDatabaseCode();
		// For database code NAF, a product whose group ID matches product group code 641 switches
		// to the FR_CH language. Any error is only logged and leaves the language as it was.
		if (compName != null && compName.equalsIgnoreCase("NAF")){
			try {
				long pgID = HelperService.getIDByCode(trans, "PRODUCTGROUP", "CODE", "PRODUCTGROUP_ID", "641"); 
				if (pgID == ui.getProduct().getProductGroup().getID()){
					language = pdLanguage.getLanguageForCode(trans, "FR_CH");
				}
				// Restores the plant language if the FR_CH lookup returned null.
				if (language==null) language=printQueue.getBusinessUnit().getPlant().getLanguage();
			}catch (Exception e){
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			}
		}



		// If the plant has no language yet, the plant is loaded from the database; the session
		// language is the last resort.
		if(language==null && printQueue.getBusinessUnit().getPlant()!=null){
			pdPlant.loadInfo(trans, printQueue.getBusinessUnit().getPlant());
			language = printQueue.getBusinessUnit().getPlant().getLanguage();
		}
		if(language==null){
			//take language from session
			language=session.getCurrentLanguage();
		}    

		// Setting PACKLABELPRINTING is read for the session's plant, not for the queue entry's
		// plant.
		int settingPackLabelPrinting = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "PACKLABELPRINTING");
		// Status IDs for OR statuses 20 and 40 are compared below with the unique item's current
		// status to pick the label layout.
		long statusAssambled = AppServer.getInstance().getStatusID("OR", "20", session.getLocale());
		long statusDelivered = AppServer.getInstance().getStatusID("OR", "40", session.getLocale());
		long labelLayoutID = -1;
		ProductListPerCustomer plpc = null;

		if(ui != null){
			// Resolves the customer the pack belongs to, then its product list entry for today's
			// date, product, size and finishing method.
			long customerID = pdLabelLayoutEngine.getORSCustomer(trans, ui);
			plpc = pdProductListPerCustomer.getProductListPerCustomer(
					trans, 
					new java.sql.Date(System.currentTimeMillis()), 
					customerID, 
					ui.getProduct().getID(), 
					ui.getSizeDefinition().getID(), 
					ui.getFinishingMethod().getID(), 
					-1, 
					false, 
					true);
			if(AppServer.getInstance().isScansExtraloggingEnabled()) ExceptionHandlerServer.addToLog("BEFORE BU LOAD:  TIME: " + dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
			pdBusinessUnit.loadInfoForPrintQueue(trans, session.getCurrentBusinessUnit());
			if(AppServer.getInstance().isScansExtraloggingEnabled()) ExceptionHandlerServer.addToLog("AFTER BU LOAD:  TIME: " + dateFormat.format(new java.sql.Date(System.currentTimeMillis())));

			// In status 40 with a product list entry, the engine derives the layout from the
			// unique item and that entry. In status 20 with PACKLABELPRINTING above 0, the
			// business unit's production layout is used when its ID is positive. Otherwise
			// labelLayoutID stays -1 and the queue entry's own layout is used.
			if(plpc != null && statusDelivered == ui.getStatus().getID()){
				pdProductListPerCustomer.loadDetails(trans, plpc); 
				labelLayoutID = pdLabelLayoutEngine.getORSLabelLayoutID(trans, ui, plpc);
			}else if(settingPackLabelPrinting > 0 && statusAssambled == ui.getStatus().getID()){
				if(session.getCurrentBusinessUnit().getOrProductionLabelLayout() != null &&
						session.getCurrentBusinessUnit().getOrProductionLabelLayout().getID() > 0)
					labelLayoutID = session.getCurrentBusinessUnit().getOrProductionLabelLayout().getID();
			}
		}

		// Interface code for the chosen layout ID, the queue entry's business unit and the
		// printer's print engine. It is printed as the layout code field, and a null result prints
		// as empty.
		String labelCode = pdLabelLayoutEngine.getInterfaceCode(trans, 
				labelLayoutID != -1 ? labelLayoutID: printQueue.getLabelLayout().getID(), 
						printQueue.getBusinessUnit().getID(), 
						labelPrinter.getLabelPrintEngine().getID());
		//header
		// quantity +1
		sbuf.append(getTextToPrint(printQueue.getQuantity()));
		sbuf.append(",");
		// Type letter: 7 prints D when the product list entry has a delivery layout with a
		// positive ID, and A otherwise; 9 prints P, 10 prints L, 6 prints A. Any other type leaves
		// the field empty.
		if(printQueue.getLabelType() == 7){
			if(plpc != null && plpc.getDeliveryLabelLayout() != null && plpc.getDeliveryLabelLayout().getID() > 0 )
				sbuf.append(getTextToPrint("D"));
			else
				sbuf.append(getTextToPrint("A"));
		}else if(printQueue.getLabelType() == 9){
			sbuf.append(getTextToPrint("P"));
		}else if(printQueue.getLabelType() == 10){
			sbuf.append(getTextToPrint("L"));
		}else if(printQueue.getLabelType() == 6){
			sbuf.append(getTextToPrint("A"));
		}
		sbuf.append(",");
		// layout code +3 
		sbuf.append(getTextToPrint(labelCode));
		sbuf.append(",");
		
		// Literal P2 field after the layout code; it is not derived from any data.
		sbuf.append("P2");
		// Type 10 labels take plant and business unit from the queue entry; the other types take
		// them from the unique item's business unit.
		if(printQueue.getLabelType() == 10){
			sbuf.append(",");
			sbuf.append( getTextToPrint(printQueue.getBusinessUnit().getPlant().getCode()));// Laundry
			sbuf.append(",");
			sbuf.append( getTextToPrint(printQueue.getBusinessUnit().getPlant().getName()));
			sbuf.append(",");
			sbuf.append( getTextToPrint(printQueue.getBusinessUnit().getCode()));
			sbuf.append(",");
			sbuf.append( getTextToPrint(printQueue.getBusinessUnit().getDescription()));
		}else{
			sbuf.append(",");
			sbuf.append( getTextToPrint(ui.getBusinessUnit().getPlant().getCode()));// Laundry
			sbuf.append(",");
			sbuf.append( getTextToPrint(ui.getBusinessUnit().getPlant().getName()));
			sbuf.append(",");
			sbuf.append( getTextToPrint(ui.getBusinessUnit().getCode()));
			sbuf.append(",");
			sbuf.append( getTextToPrint(ui.getBusinessUnit().getDescription()));
		}
		
		
		// Types 6, 7 and 9 write nine customer, department, distribution and delivery fields and
		// keep the customer's language and second language for the multilingual fields. Type 10
		// writes nine empty fields, and any other type writes none.
		if(printQueue.getLabelType() == 7 || printQueue.getLabelType() == 6 || printQueue.getLabelType() == 9){
			Customer customer = printQueue.getCustomer();
			if(customer != null){
				secondLanguage = customer.getSecondLanguage();
				customerLanguage = customer.getLanguage();
				// customer number
				sbuf.append(",");
				sbuf.append( getTextToPrint(customer.getNumber()));
				// customer search code 
				sbuf.append(",");
				sbuf.append( getTextToPrint(customer.getSearchName()));
				// customer name 
				sbuf.append(",");
				sbuf.append( getTextToPrint(customer.getName()));
				// department number 
				sbuf.append(",");	
				sbuf.append( getTextToPrint(ui.getDepartment().getNumber()));
				// department description
				sbuf.append(",");
				sbuf.append( getTextToPrint(ui.getDepartment().getDescription()));
				// distribution point number
				sbuf.append(",");
				sbuf.append( getTextToPrint(ui.getDistributionPoint().getDistributionPointNumber()));
				// distribution point description
				sbuf.append(",");
				sbuf.append( getTextToPrint(ui.getDistributionPoint().getDescription()));
				// Set delivery point
				sbuf.append(",");
				sbuf.append( getTextToPrint(ui.getDistributionPoint().getDeliveryPoint().getCode()));
				// Set delivery point description
				sbuf.append(",");
				sbuf.append( getTextToPrint(ui.getDistributionPoint().getDeliveryPoint().getDescription()));
			}else{
				// no customer: 9 empty customer fields
				sbuf.append(getEmptyFields(9));
			}			
		}else if(printQueue.getLabelType() == 10){
			sbuf.append(getEmptyFields(9));
		}
		
		// product code and description: +26
		sbuf.append(",");
		if(AppServer.getInstance().isScansExtraloggingEnabled()) ExceptionHandlerServer.addToLog("BEFORE LOAD PRODUCT:  TIME: " + dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
		// The product is loaded in the label language. For a model, the parent product's code and
		// description are printed; otherwise the product's own are printed.
		pdProduct.loadInfoForPrintQueue(trans, printQueue.getProduct(), language);
		Product model = printQueue.getProduct();
		if(AppServer.getInstance().isScansExtraloggingEnabled()) ExceptionHandlerServer.addToLog("AFTER LOAD PRODUCT:  TIME: " + dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
		String code = null;
		String desc = null;
		if(model.isModel()){
			code = model.getParentProduct().getCode();
			desc = (model.getParentProduct().getDescription(language) == null ? null : model.getParentProduct().getDescription(language).getDescription());
		}else{
			code = model.getCode();			
			desc = (model.getDescription(language) == null ? null : model.getDescription(language).getDescription());
		}	
		// A null code or description becomes an empty field, keeping the field count at two.
		if(code != null)sbuf.append(getTextToPrint(code));
		else sbuf.append(getEmptyFields(1));
		if(desc != null){
			sbuf.append(",");
			sbuf.append(getTextToPrint(desc));
		}else sbuf.append(getEmptyFields(1));

		//size definition code and description +8
		pdSizeDefinition.loadInfo(trans, printQueue.getSizeDefinition());
		// The sterilization run is loaded here for the type 10 charge number, dates and employee
		// used further down.
		if(printQueue.getSterilizationRun()!= null){
			pdSterilizationRun.load(trans, printQueue.getSterilizationRun());
		}

		sbuf.append(",");
		sbuf.append(getTextToPrint(printQueue.getSizeDefinition().getCode()));
		sbuf.append(",");
		sbuf.append(getTextToPrint(printQueue.getSizeDefinition().getDescription(language)));

		//load FinishingMethod from garment if not already loaded
		FinishingMethod fm = null;
		// Type 10 without a finishing method on the queue entry prints the product's ABC code and
		// legacy product code in the finishing method fields. When the entry has a finishing
		// method, it is loaded by ID.
		if(printQueue.getLabelType() == 10){
			if(printQueue.getFinishingMethod() == null){
				fm = new FinishingMethod();
				fm.setCode(printQueue.getProduct().getABCCode());
				fm.setDescription(printQueue.getProduct().getLegacyProductCode());
			}else{
				fm = new FinishingMethod(printQueue.getFinishingMethod().getID());
				pdFinishingMethod.loadInfo(trans, fm);
			}
		}else{
			// Other types use the unique item's finishing method, loaded fresh; with no unique
			// item, two empty fields follow.
			fm =  (ui != null  ? ui.getFinishingMethod() : null);
			if(fm != null) pdFinishingMethod.loadInfo(trans, fm);
		}
		//FinishingMethodCode +12 and FinishingMethodDescription +30
		if(fm!=null){
			sbuf.append(",");
			sbuf.append(getTextToPrint(fm.getCode()));
			sbuf.append(",");
			sbuf.append(getTextToPrint(fm.getDescription(language)));
		}else{
			//FinishingMethodCode +12-30
			sbuf.append(getEmptyFields(2));
		}



		// fabric: code, description
		Fabric f = printQueue.getProduct().getFabric();
		sbuf.append(",");
		sbuf.append(getTextToPrint(f.getCode()));
		sbuf.append(",");
		sbuf.append(getTextToPrint(f.getDescription(language)));


		// pack id and expiration date, or charge number and expiration date for label type 10
		if(ui != null){
			// Writes the pack ID and expiration date when a unique item exists. For type 10 it
			// writes the sterilization run's charge number and an expiration date computed from
			// the run date.
			sbuf.append(",");
			sbuf.append(getTextToPrint(ui.getPrimaryID()));
			sbuf.append(",");
			sbuf.append(getTextToPrint(ui.getExpirationDate()));
		}else if(printQueue.getLabelType() == 10){
			//check if we have sterilization run			
			if(printQueue.getSterilizationRun() != null){
				sbuf.append(",");
				sbuf.append(getTextToPrint(printQueue.getSterilizationRun().getChargeNumber()));
				//check how many days the product stays sterile
				// A value of -1 means the product has no sterile period, and the expiration field
				// is left empty. Otherwise the expiration date is the sterilization date plus that
				// many days, for example 10 days after the run date.
				int days = pdProductORPack.getDaySterileForProduct(trans, printQueue.getProduct().getID());
				if(days > -1){
					sbuf.append(",");
					java.util.Date expirationDate = ABSUtil.getDatePlusDays(printQueue.getSterilizationRun().getSterilizationDate(), days);
					// The inner call formats the date as eight digits; the outer call only strips
					// commas.
					sbuf.append(getTextToPrint(getTextToPrint(new java.sql.Date(expirationDate.getTime()))));
				}else sbuf.append(getEmptyFields(1));
			}else sbuf.append(getEmptyFields(2));
		}else{
			sbuf.append(getEmptyFields(2));
		}

		// treatment type flag, code and description
		TreatmentType tt = null;
		UniqueORPack uiop = null;
		String hasTreatmentType = "N";
		if(printQueue.getLabelType() != 10){
			// A UniqueORPack shares the unique item's ID and is loaded to get its treatment type,
			// creation timestamp and creation employee.
			uiop = new UniqueORPack(ui.getID());
			// UniqueORPack is 1:1 related with uniqueItem
			if(AppServer.getInstance().isScansExtraloggingEnabled()) ExceptionHandlerServer.addToLog("BEFORE LOAD UNIQUEORPACK:  TIME: " + dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
			pdUniqueORPack.loadInfo(trans, uiop);
			if(uiop.getTreatmentType() != null){
				pdTreatmentType.loadInfo(trans, uiop.getTreatmentType());
			}
			if(AppServer.getInstance().isScansExtraloggingEnabled()) ExceptionHandlerServer.addToLog("AFTER LOAD UNIQUEORPACK:  TIME: " + dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
			//load extra information
			if(uiop.getCreationEmployee() != null) uiop.setCreationEmployee(pdEmployee.getEmployeeNameNumberDate(trans, uiop.getCreationEmployee().getID()));

			// For type 10 the treatment type comes from the product's OR pack definition instead.
			tt = uiop.getTreatmentType();
		}else{
			tt = pdProductORPack.getTreatmentTypeFromProductORPack(trans, printQueue.getProduct().getID());
		}
		// Three fields: Y plus code and description when a treatment type exists, otherwise N
		// followed by two empty fields.
		if(tt != null){
			hasTreatmentType = "Y";
			sbuf.append(",");
			sbuf.append(getTextToPrint(hasTreatmentType));
			sbuf.append(",");
			sbuf.append(getTextToPrint(tt.getCode()));
			sbuf.append(",");
			sbuf.append(getTextToPrint(tt.getDescription(language)));
		}else{
			sbuf.append(",");
			sbuf.append(getTextToPrint(hasTreatmentType));
			sbuf.append(getEmptyFields(2));
		}
		// charge number: for label types 6 and 7 from UniqueORPackSterile, for label type 10 from the sterilization run
		if((printQueue.getLabelType() == 7 || printQueue.getLabelType() == 6) && tt != null){
			UniqueORPackSterile uops = null;
			// Types 6 and 7 with a treatment type read the charge number from the unique item's
			// sterile record, if one exists. Type 10 uses the queue's sterilization run, and other
			// types get an empty field.
			if(pdUniqueORPackSterile.existUniqueORPackSterileForUniqueItem(trans, ui.getID())){
				uops = new UniqueORPackSterile(ui.getID());
				pdUniqueORPackSterile.load(trans, uops);
			}

			if(uops != null && uops.getSterilizationRun() != null){
				sbuf.append(",");
				sbuf.append(getTextToPrint(uops.getSterilizationRun().getChargeNumber()));
			}else sbuf.append(getEmptyFields(1));
		}else if(printQueue.getLabelType() == 10){
			if(printQueue.getSterilizationRun() != null){
				sbuf.append(",");
				sbuf.append(getTextToPrint(printQueue.getSterilizationRun().getChargeNumber()));
			}else sbuf.append(getEmptyFields(1));
		}else sbuf.append(getEmptyFields(1));


		// Sterilization time, temperature and sort code of the treatment type, or three empty
		// fields.
		if(tt != null){

			//  Add details 
			// Sterilize time
			sbuf.append(",");
			sbuf.append(getTextToPrint(tt.getSterilizationtime()));
			//Sterilize temperature
			sbuf.append(",");
			sbuf.append(getTextToPrint(String.valueOf(tt.getSterilizationtemperature())));

			// get the sort code from the treatment type
			sbuf.append(",");
			sbuf.append(getTextToPrint(tt.getSortcode()));
		}else{
			sbuf.append(getEmptyFields(3));
		}

		//Pack creation (DateTime)/sterilization date
		if(printQueue.getLabelType() != 10){
			// The comma is written unconditionally, so the creation date field always exists even
			// when no value follows it.
			sbuf.append(",");
			// The creation timestamp is converted to a java.sql.Date so it prints through the
			// yyyyMMdd formatter, without time.
			if(uiop != null) sbuf.append(getTextToPrint(new java.sql.Date(uiop.getCreationTimestamp().getTime())));
		}else{
			sbuf.append(",");
			if(printQueue.getSterilizationRun() != null){
				sbuf.append(getTextToPrint(printQueue.getSterilizationRun().getSterilizationDate()));
			}
		}

		//Pack creation (Employee number/Employee name)
		if(printQueue.getLabelType() != 10){
			// Employee number and name of the pack creator, or of the sterilization run's employee
			// for type 10; two empty fields when absent.
			if(uiop != null && uiop.getCreationEmployee() != null){
				sbuf.append(",");
				sbuf.append(getTextToPrint(uiop.getCreationEmployee().getEmployeeNumber()));
				sbuf.append(",");
				sbuf.append(getTextToPrint(uiop.getCreationEmployee().getName()));
			}else sbuf.append(getEmptyFields(2));
		}else{
			if(printQueue.getSterilizationRun() != null){
				if(printQueue.getSterilizationRun().getEmployee() != null){
					sbuf.append(",");
					sbuf.append(getTextToPrint(printQueue.getSterilizationRun().getEmployee().getEmployeeNumber()));
					sbuf.append(",");
					sbuf.append(getTextToPrint(printQueue.getSterilizationRun().getEmployee().getName()));
				}else sbuf.append(getEmptyFields(2));
			}else sbuf.append(getEmptyFields(2));
		}

		//  ProductEANNumber  +15
		sbuf.append(",");
		// EAN number of the loaded product, printed whether or not the product is a model.
		sbuf.append(getTextToPrint(model.getEANNumber()));

		//product description in customer language
		String secondDesc = null;
		// Reloading the product in the customer language lets the description lookup return that
		// language. The same model object is reused for the second language below.
		if(customerLanguage != null){
			pdProduct.loadInfoForPrintQueue(trans, model, customerLanguage);
			if(model.isModel()){
				secondDesc = (model.getParentProduct().getDescription(customerLanguage) == null ? null : model.getParentProduct().getDescription(customerLanguage).getDescription());
			}else{
				secondDesc = (model.getDescription(customerLanguage) == null ? null : model.getDescription(customerLanguage).getDescription());
			}	
		}
		if(secondDesc != null){
			sbuf.append(",");
			sbuf.append(getTextToPrint(secondDesc));
		}
		else sbuf.append(getEmptyFields(1));
		//product description in second language
		secondDesc = null;
		// Same lookup for the customer's second language. Each language always yields exactly one
		// field, empty when the language or description is missing.
		if(secondLanguage != null){
			pdProduct.loadInfoForPrintQueue(trans, model, secondLanguage);
			if(model.isModel()){
				secondDesc = (model.getParentProduct().getDescription(secondLanguage) == null ? null : model.getParentProduct().getDescription(secondLanguage).getDescription());
			}else{
				secondDesc = (model.getDescription(secondLanguage) == null ? null : model.getDescription(secondLanguage).getDescription());
			}	
		}
		if(secondDesc != null){
			sbuf.append(",");
			sbuf.append(getTextToPrint(secondDesc));
		}
		else sbuf.append(getEmptyFields(1));

		//  SizeDescription  +30>>customer, second
		if(customerLanguage != null){
			sbuf.append(",");
			sbuf.append(getTextToPrint(printQueue.getSizeDefinition().getDescription(customerLanguage)));
		}else sbuf.append(getEmptyFields(1));

		if(secondLanguage != null){
			sbuf.append(",");
			sbuf.append(getTextToPrint(printQueue.getSizeDefinition().getDescription(secondLanguage)));
		}else sbuf.append(getEmptyFields(1));

		// finishing method description +30>>customer, second
		if(fm != null && customerLanguage != null){
			sbuf.append(",");
			sbuf.append(getTextToPrint(fm.getDescription(customerLanguage)));
		}else sbuf.append(getEmptyFields(1));

		if(fm != null && secondLanguage != null){
			sbuf.append(",");
			sbuf.append(getTextToPrint(fm.getDescription(secondLanguage)));
		}else sbuf.append(getEmptyFields(1));

		// fabric description +30>>customer, second
		if(f != null && customerLanguage != null){
			sbuf.append(",");
			sbuf.append(getTextToPrint(f.getDescription(customerLanguage)));
		}else sbuf.append(getEmptyFields(1));

		if(f != null && secondLanguage != null){
			sbuf.append(",");
			sbuf.append(getTextToPrint(f.getDescription(secondLanguage)));
		}else sbuf.append(getEmptyFields(1));

		// treatment desc  +30>>customer, second
		if(tt != null && customerLanguage != null){
			sbuf.append(",");
			sbuf.append(getTextToPrint(tt.getDescription(customerLanguage)));
		}else sbuf.append(getEmptyFields(1));

		if(tt != null && secondLanguage != null){
			sbuf.append(",");
			sbuf.append(getTextToPrint(tt.getDescription(secondLanguage)));
		}else sbuf.append(getEmptyFields(1));

		//loop over the pack contents of the product

		if(printQueue.getLabelType() != 10){
			// Pack contents are selected by product ID and unique item ID. Type 10 labels have no
			// unique item and write fifteen empty fields instead.
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("productID", 1, printQueue.getProduct().getID(), 9);
			sc.addCondition("uniqueItemID", 1, ui.getID(), 9);

			ArrayList <PackContents> packContents = null;
			// Compression setting 2 groups contents by product; other values use the
			// label-printing query, compressed when the setting is 1.
			if(ssCompressSortLabelContent== 2){
				//A	Compress on Product (signature + subcontents are written product)
				if(AppServer.getInstance().isScansExtraloggingEnabled()) ExceptionHandlerServer.addToLog("BEFORE getCollectionForAssembleOrPackGroupByProduct:  TIME: " + dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
				packContents = pdPackContents.getCollectionForAssembleOrPackGroupByProduct(trans, sc);
				if(AppServer.getInstance().isScansExtraloggingEnabled()) ExceptionHandlerServer.addToLog("AFTER getCollectionForAssembleOrPackGroupByProduct:  TIME: " + dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
			}else{
				//N	Compress no	(pack contents do not get compressed)
				//B	Compress on label content  (all content items are written, signature are product level)																																		
				packContents = pdPackContents.getPackContentForLabelPrinting(trans, sc, ssCompressSortLabelContent==1);																																			
			}

			// Each content item writes fifteen fields. An empty list writes none, so the record
			// then ends after the treatment descriptions.
			for(int i=0; i < packContents.size(); i++){
				PackContents pc = packContents.get(i);
				sbuf.append(",");
				// Continuation marker: C for every content item but the last, which gets T. With
				// three items the markers are C, C, T.
				sbuf.append(getTextToPrint((i < packContents.size()-1 ? "C" : "T")));//C-continue,T-terminate
				sbuf.append(",");
				sbuf.append(getTextToPrint(String.valueOf(pc.getPackSequence())));
				sbuf.append(",");
				sbuf.append(getTextToPrint(pc.getProduct().getCode()));
				sbuf.append(",");
				sbuf.append(getTextToPrint(pc.getProduct().getDescription(language) != null ? pc.getProduct().getDescription(language).getDescription() : null));
				sbuf.append(",");
				sbuf.append(getTextToPrint(pc.getAmount()));
				sbuf.append(",");
				sbuf.append(getTextToPrint(pc.isUniquelyCoded() ? "Y" : "N"));
				sbuf.append(",");
				sbuf.append(getTextToPrint(pc.getRemark()));
				if(customerLanguage != null){
					sbuf.append(",");
					sbuf.append(getTextToPrint(pc.getProduct().getDescription(customerLanguage) != null ? pc.getProduct().getDescription(customerLanguage).getDescription() : null));
				}else sbuf.append(getEmptyFields(1));
				if(secondLanguage != null){
					sbuf.append(",");
					sbuf.append(getTextToPrint(pc.getProduct().getDescription(secondLanguage) != null ? pc.getProduct().getDescription(secondLanguage).getDescription() : null));
				}else sbuf.append(getEmptyFields(1));


				// When grouped by product (setting 2), the size and finishing method code fields
				// and their description fields are all written empty, keeping the fifteen-field
				// shape.
				if(ssCompressSortLabelContent== 2){
					//A	Compress on Product (signature + subcontents are written product)
					sbuf.append(getEmptyFields(1));
				}else{
					sbuf.append(",");
					sbuf.append(getTextToPrint(pc.getSizeDefinition().getCode()));
				}



				//no size descriptions when compressed on product
				if(customerLanguage != null && ssCompressSortLabelContent != 2){
					// Size descriptions are printed in customer and second language only when
					// those languages exist and contents are not grouped by product.
					sbuf.append(",");
					sbuf.append(getTextToPrint(pc.getSizeDefinition().getDescription(customerLanguage)));
				}else sbuf.append(getEmptyFields(1));

				if(secondLanguage != null && ssCompressSortLabelContent != 2){
					sbuf.append(",");
					sbuf.append(getTextToPrint(pc.getSizeDefinition().getDescription(secondLanguage)));
				}else sbuf.append(getEmptyFields(1));


				if(ssCompressSortLabelContent== 2){
					//A	Compress on Product (signature + subcontents are written product)
					sbuf.append(getEmptyFields(1));
				}else{
					sbuf.append(",");
					sbuf.append(getTextToPrint(pc.getFinishingMethod().getCode()));
				}

				//no finishing method descriptions when compressed on product
				if(customerLanguage != null && ssCompressSortLabelContent != 2){
					sbuf.append(",");
					sbuf.append(getTextToPrint(pc.getFinishingMethod().getDescription(customerLanguage)));
				}else sbuf.append(getEmptyFields(1));

				if(secondLanguage != null && ssCompressSortLabelContent != 2){
					sbuf.append(",");
					sbuf.append(getTextToPrint(pc.getFinishingMethod().getDescription(secondLanguage)));
				}else sbuf.append(getEmptyFields(1));
			}
		}else{
			//number & code &desc,amount,unique,remark-empty
			sbuf.append(getEmptyFields(15));
		}
		// CR LF ends the record; the full buffer is also logged when extra scan logging is on.
		sbuf.append("\r\n");
		if(AppServer.getInstance().isScansExtraloggingEnabled()) ExceptionHandlerServer.addToLog("AFTER getLineToPrintLabelORS:  TIME: " + dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
		if(AppServer.getInstance().isScansExtraloggingEnabled()) ExceptionHandlerServer.addToLog("Buffer for Label printing: " + sbuf);

		return sbuf;
	}


	/**
	 * Method : getLineToPrintLabel executed on the server to generate the file 
	 * for PrintQueueResidentialItem object
	 * @param trans
	 * @param printQueue - PrintQueueResidentialItem object used for generate the file
	 * @return buffer containing the file to write
	 * @throws ServerArchipelException 
	 */		
	public StringBuffer getLineToPrintLabel(Transaction trans, PrintQueueResidentialItem printQueue, LabelPrinter labelPrinter) throws ServerArchipelException{
		// Residential labels need the day list loaded here for the route day code; their type
		// letter is always R.
		initialize(trans);
		String labelCode = pdLabelLayoutEngine.getInterfaceCode(trans, printQueue.getLabelLayout().getID(), printQueue.getBusinessUnit().getID(), labelPrinter.getLabelPrintEngine().getID());
		if(labelCode != null){
			printQueue.getLabelLayout().setCode(labelCode);
		}    
		Language language = printQueue.getBusinessUnit().getPlant().getLanguage();
		// The customer is taken from the queue's client, while the client itself is reloaded by ID
		// together with its extra print data.
		Customer customer = printQueue.getClient().getCustomer();
		Client client = pdClient.getClientByID(trans, printQueue.getClient().getID());
		pdClient.loadClientExtraInfoForPrintQueue(trans, client);
		UniqueResidentialItem uri = printQueue.getUniqueResidentialItem();
		UniqueResidentialItemProduct urip = null;
		if(uri != null){
			pdUniqueResidentialItem.loadInfo(trans, uri);
			// Fills in the customer on the item's client when loading left it empty.
			if(uri.getClient().getCustomer() == null) uri.getClient().setCustomer(customer);
			urip = new UniqueResidentialItemProduct(uri.getID());
			try{
				// Loads the product assignment of the residential item. NoDataFoundException means
				// the item has none, and all eight product fields are then written empty.
				pdUniqueResidentialItemProduct.loadInfo(trans, urip, false);
				// Without a specific washing process, the product's own washing process is loaded
				// and used, and size and finishing method are loaded as well. With one, only that
				// process is loaded.
				if(urip.getSpecificWashingProcess() == null && urip.getProduct() != null){
					pdProduct.loadInfo(trans, urip.getProduct());
					pdWashingProcess.loadInfo(trans, urip.getProduct().getWashingProcess());
					urip.setSpecificWashingProcess(urip.getProduct().getWashingProcess());
					pdSizeDefinition.loadInfo(trans, urip.getSizeDefinition());
					pdFinishingMethod.loadInfo(trans, urip.getFinishingMethod());
				}else if(urip.getSpecificWashingProcess() != null){
					pdWashingProcess.loadInfo(trans, urip.getSpecificWashingProcess());
				}
			}catch(NoDataFoundException ndfe){
				urip = null;
			}		
		}

		//fill the routeStop for customer
		RouteStop routeStop = null;
		// The fourth argument here is 5, where the garment labels pass 2; only the first stop
		// returned is used.
		ArrayList <RouteStop> routeStops = pdRouteStop.getRouteStopForCustomer(trans,customer.getID(),-1,5,true, true);
		if(routeStops != null && routeStops.size()!=0)routeStop = routeStops.get(0);		
		StringBuffer sbuf = new StringBuffer(400);

		// quantity +1
		sbuf.append(getTextToPrint(printQueue.getQuantity()));
		sbuf.append(",");
		sbuf.append(getTextToPrint("R"));
		// layout code +3 
		sbuf.append(",");
		sbuf.append(getTextToPrint(printQueue.getLabelLayout().getCode()));

		// PlantID +6-60-6-30
		sbuf.append(",");
		sbuf.append( getTextToPrint(printQueue.getBusinessUnit().getPlant().getCode()));// Laundry
		sbuf.append(",");
		sbuf.append( getTextToPrint(printQueue.getBusinessUnit().getPlant().getName()));
		sbuf.append(",");
		sbuf.append( getTextToPrint(printQueue.getBusinessUnit().getCode()));
		sbuf.append(",");
		sbuf.append( getTextToPrint(printQueue.getBusinessUnit().getDescription()));

		// CustomerCode (customerId) +5
		sbuf.append(",");
		sbuf.append(getTextToPrint(customer.getNumber()));
		// CustomerName +40
		sbuf.append(",");
		sbuf.append(getTextToPrint(customer.getName()));
		// CustomerSearchName +10
		sbuf.append(",");
		sbuf.append(getTextToPrint(customer.getSearchName()));
		//customer data
		// CustomerSortCode +30 - mark on garment
		sbuf.append(",");
		sbuf.append(getTextToPrint(customer.getMarkingGarment()));

		if(routeStop != null){
			//RouteNumber +1
			sbuf.append(",");
			sbuf.append(getTextToPrint(routeStop.getRoute().getRouteNumber()));
			//RouteDay +3			
			sbuf.append(",");
			sbuf.append(getTextToPrint(getDayCode(routeStop.getRoute().getDrivingDay().getID(), language)));
			//RouteStopNumber +3
			sbuf.append(",");
			sbuf.append(getTextToPrint(routeStop.getStopNumber()));
		}else{
			sbuf.append(getEmptyFields(3));
		}

		// Resident clients print department, department description and room number from their
		// department room; other clients get three empty fields.
		if(client instanceof ClientResident){
			ClientResident cr= (ClientResident)client;
			// DepartmentNumber +5
			sbuf.append(",");
			sbuf.append(getTextToPrint(cr.getDepartmentRoom().getDepartment().getNumber()));
			// DepartmentDescription +30
			sbuf.append(",");
			sbuf.append(getTextToPrint(cr.getDepartmentRoom().getDepartment().getDescription()));
			// RoomNumber +6
			sbuf.append(",");
			sbuf.append(getTextToPrint(cr.getDepartmentRoom().getRoomNumber()));
		}else sbuf.append(getEmptyFields(3));

		if(client instanceof ClientResident){
			ClientResident cr= (ClientResident)client;
			// DistributionPointNumber +5
			sbuf.append(",");
			sbuf.append(getTextToPrint(cr.getDepartmentRoom().getDistributionPoint().getDistributionPointNumber()));
			// DistributionPointDescription +30
			sbuf.append(",");
			sbuf.append(getTextToPrint(cr.getDepartmentRoom().getDistributionPoint().getDescription()));
			// DeliveryPointCode +5
			sbuf.append(",");
			sbuf.append(getTextToPrint(cr.getDepartmentRoom().getDistributionPoint().getDeliveryPoint().getCode()));
			// DeliveryPointDescription +30
			sbuf.append(",");
			sbuf.append(getTextToPrint(cr.getDepartmentRoom().getDistributionPoint().getDeliveryPoint().getDescription()));
		}else{
			// Any client that is not a ClientResident is cast to ClientPrivatePerson.
			ClientPrivatePerson cpp = (ClientPrivatePerson)client;
			// DistributionPointNumber +5
			sbuf.append(",");
			sbuf.append(getTextToPrint(cpp.getDistributionPoint().getDistributionPointNumber()));
			// DistributionPointDescription +30
			sbuf.append(",");
			sbuf.append(getTextToPrint(cpp.getDistributionPoint().getDescription()));
			// DeliveryPointCode +5
			sbuf.append(",");
			// A private person's own delivery point takes precedence; without one, the
			// distribution point's delivery point is printed.
			sbuf.append(getTextToPrint(cpp.getDeliveryPoint() != null ? cpp.getDeliveryPoint().getCode() : cpp.getDistributionPoint().getDeliveryPoint().getCode()));
			// DeliveryPointDescription +30
			sbuf.append(",");
			sbuf.append(getTextToPrint(cpp.getDeliveryPoint() != null ? cpp.getDeliveryPoint().getDescription() : cpp.getDistributionPoint().getDeliveryPoint().getDescription()));
		}

		// ClientNumber +25
		sbuf.append(",");
		sbuf.append(getTextToPrint(client.getClientNumber()));
		// ClientName +40
		sbuf.append(",");
		sbuf.append(getTextToPrint(client.getName()));
		// ClientSearchName +15
		sbuf.append(",");
		sbuf.append(getTextToPrint(client.getSearchName()));
		// LabelName +20
		if(client instanceof ClientResident){
			ClientResident cr= (ClientResident)client;
			sbuf.append(",");
			sbuf.append(getTextToPrint(cr.getLabelName()));
		}else sbuf.append(getEmptyFields(1));
		// FirstName +15
		sbuf.append(",");
		sbuf.append(getTextToPrint(client.getFirstName()));

		// AdminNumber +10
		sbuf.append(",");
		sbuf.append(getTextToPrint(client.getAdminNumber()));
		// Eight product fields: product, size, finishing method and washing process, each as code
		// and description in the plant language.
		if(urip != null){
			// ProductCode +12, 
			sbuf.append(",");
			sbuf.append(getTextToPrint(urip.getProduct().getCode()));
			// ProductDescription +35,
			sbuf.append(",");
			sbuf.append(getTextToPrint(urip.getProduct().getDescription(language)));
			//  SizeDefinitionCode +12, 
			sbuf.append(",");
			sbuf.append(getTextToPrint(urip.getSizeDefinition().getCode()));
			//SizeDefinitionDescription +35,
			sbuf.append(",");
			sbuf.append(getTextToPrint(urip.getSizeDefinition().getDescription(language)));
			//  FinishingMethodCode +12, 
			sbuf.append(",");
			sbuf.append(getTextToPrint(urip.getFinishingMethod().getCode()));
			//  FinishingMethodDescription +35, 
			sbuf.append(",");
			sbuf.append(getTextToPrint(urip.getFinishingMethod().getDescription(language)));
			//WashingProcessCode +12
			sbuf.append(",");
			sbuf.append(getTextToPrint(urip.getSpecificWashingProcess().getCode()));
			sbuf.append(",");
			sbuf.append(getTextToPrint(urip.getSpecificWashingProcess().getDescription(language)));
		}
		else{
			sbuf.append(getEmptyFields(8));
		}
		if(uri != null){
			//PrimaryItemNumber +15
			sbuf.append(",");					
			sbuf.append(getTextToPrint(uri.getPrimaryid()));
			//Secondary ItemNumber +15
			sbuf.append(",");
			// The second item number comes from pdUniqueResidentialItem with false as its last
			// argument, next to the primary ID read directly from the item.
			sbuf.append(getTextToPrint(pdUniqueResidentialItem.getPrimaryOrSecondaryID(trans, uri.getID(), false)));
		}else{
			sbuf.append(getEmptyFields(2));
		}

		//Client Remark +25
		sbuf.append(",");
		sbuf.append(getTextToPrint(client.getRemark()));

		//Presort Number +5
		sbuf.append(",");
		sbuf.append(getTextToPrint(client.getPresortNumber()));

		// HARDCODED - MAGIC NUMBER
		sbuf.append("\r\n");

		return sbuf;
	}

	/**
	 * method when we print directly on server/lsc to delete the printQueue or set it to processed from the DB
	 * @param trans
	 * @param printQueue
	 * @param printedOK
	 * @throws ServerArchipelException
	 */
	public void actionsAfterPrintLabelDirectly(Transaction trans, IPrintQueue printQueue, boolean printedOK) throws ServerArchipelException {
		// Used when the label was printed elsewhere: a successful print marks the entry processed,
		// a failed one deletes it. No commit is done here, so the caller's transaction decides the
		// outcome.
		initialize(trans);
		// Anything that is not a PrintQueue is handled as a PrintQueueResidentialItem.
		if(printQueue instanceof PrintQueue){
			if(printedOK){
				pdPrintQueue.setPrintQueueToProcessed(trans, ((PrintQueue)printQueue).getID());
			}else{
				pdPrintQueue.remove(trans, ((PrintQueue)printQueue).getID());
			}
		}else{//PrintQueueResidentialItem
			if(printedOK){
				pdPrintQueueResidentialItem.setPrintQueueToProcessed(trans, ((PrintQueueResidentialItem)printQueue).getID());
			}else{
				pdPrintQueueResidentialItem.remove(trans, ((PrintQueueResidentialItem)printQueue).getID());
			}
		}
	}

	/**
	 * Linear search of the cached days. It returns the day's code in the given language, ?? when
	 * the day exists but has no code in that language, and an empty string when no day has the ID.
	 */
	private String getDayCode(long dayID, Language language){
		Iterator<Day> it = days.iterator();
		while(it.hasNext()){
			Day day = it.next();
			if(day.getID() == dayID){
				DescriptionObject dObj = day.getCode(language);
				if(dObj!=null) return dObj.getDescription();
				else{
					return "??";
				}
			}
		}
		return "";
	}




	/**
	 * method which adds a line to the label printer log file
	 */
	private void addToLog(String printerCode, String error)
	{
		// Lines are dropped while logFile is null, that is, before initialize has succeeded.
		if(logFile != null) logFile.add(printerCode+": "+error);		
	}


	private void addToLog(String printerCode, Throwable thr){
		// Passes the printer code, the text Error and the throwable to the log thread; nothing is
		// logged before initialize succeeds.
		if(logFile!=null) logFile.add(printerCode, "Error", "", thr);
	}

	/**
	 * method which transform any value in the format necessary to send it at the label printer (',' delimited)<br/>
	 */
	private String getTextToPrint(DescriptionObject dObj)
	{
		// A null description object prints as an empty field value.
		if(dObj == null) return "";
		return getTextToPrint(dObj.getDescription());
	}

	/**
	 * method which transform any value in the format necessary to send it at the label printer (',' delimited)<br/>
	 */
	private String getTextToPrint(java.sql.Date date)
	{
		if(date == null) return "";
		// Dates print as eight digits through the shared yyyyMMdd formatter; null prints as empty.
		return getTextToPrint(sdf.format(date));
	}


	/**
	 * method which transform any value in the format necessary to send it at the label printer (',' delimited)<br/>
	 */
	private String getTextToPrint(String text)
	{
		// Commas inside values are replaced by spaces so they cannot split a field: A,B becomes A
		// B. A null value prints as empty.
		if(text == null) return "";
		// comma's are used for delimiting, for this reason they should be stripped from the text
		return text.replace(',', ' ');
	}

	/**
	 * method which transform any value in the format necessary to send it at the label printer (',' delimited)<br/>
	 */
	private String getTextToPrint(long number)
	{
		// Also used for int and short values through widening; a number's text contains no comma.
		return "" + number;
	}

	/**
	 * method which return empty fields
	 */
	private String getEmptyFields(int noOfFields)
	{
		// Each empty field is just a leading comma: getEmptyFields(3) returns ",,," and 0 returns
		// an empty string.
		StringBuffer sbuf = new StringBuffer(noOfFields);
		for(int i = 0; i < noOfFields; i++)
		{
			sbuf.append(",");
			sbuf.append("");
		}
		return sbuf.toString();
	}

	private String blanks(int dups) {
		// Pads an empty string to dups characters with the fill character, so blanks(3) gives XXX.
		return ABSUtil.rightPad("", dups, FILLCHARFORTESTLABEL);//padding with 'X'
	}

	/**
	 * stop the thread which logs the errors
	 */
	public void closeThreads()
	{
		// Ends the log thread. logFile is not cleared, so a later initialize call still returns
		// early and does not create a new log.
		if(logFile != null) logFile.done();
	}
}
