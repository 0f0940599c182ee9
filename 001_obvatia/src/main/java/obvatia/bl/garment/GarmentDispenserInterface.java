package obvatia.bl.garment;
import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.scan.ScanService;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.IPDUniqueIdConfiguration;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDLanguage;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDInternetOrder;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.garment.IPDCustomerGarmentDispenser;
import obvatia.dal.garment.IPDGDTransaction;
import obvatia.dal.garment.IPDGarmentDispenser;
import obvatia.dal.garment.IPDGarmentDispenserMessage;
import obvatia.dal.garment.IPDImage;
import obvatia.dal.garment.IPDLocker;
import obvatia.dal.garment.IPDQualityGrade;
import obvatia.dal.garment.IPDStandardInventory;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.garment.IPDWearerFunction;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductSize;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.product.IPDSizeType;
import obvatia.dal.scan.IPDNonUniqueItem;
import obvatia.dal.scan.IPDRaggedItem;
import obvatia.dal.scan.IPDScan;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFixedInfo;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.dal.scan.IPDUniqueItemNonPool;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.nio.charset.Charset;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

	public class GarmentDispenserInterface extends MethodObject
	{

		private static final String SPACE = (String) " ";
		private static final String TAB = (String) "\t";
		public static final String CRLF = "\r\n";
		public final static String FILE_IMP_UNIMAT = "IMP_UNI.txt";
		public final static String IMPORT_DIR = "UPLOAD";
		public final static String EXPORT_DIR = "DOWNLOAD";
		public final static String PROCESSED_DIR = "Processed";
	    private Charset asciiCharset;
	    private String charsetName;


	    private ScanService scanService;
		private GarmentService garmentService;
		private HelperService helperService;
		private Session session;
		private IPDCustomer pdCustomer;
		private IPDWearerEmployment pdWearerEmployment;
		private IPDCustomerGarmentDispenser pdCustomerGarmentDispenser;
		private IPDGarmentDispenser pdGarmentDispenser;
		private IPDGDTransaction pdGDTransaction;
		private IPDQualityGrade pdQualityGrade;
		private IPDUniqueItem pdUniqueItem;
		private IPDUniqueItemFlag pdUniqueItemFlag;
		private IPDUniqueItemNonPool pdUniqueItemNonPool;
		private IPDWearer pdWearer;
		private IPDScan pdScan;
		private IPDUniqueItemFixedInfo pdUniqueItemFixedInfo;
		private IPDProductListPerCustomer pdProductListPerCustomer;
		private IPDProductSize pdProductSize;
		private IPDWearerFunction pdWearerFunction;
    	private IPDStandardInventory pdStandardInventory;
		private IPDWearerInventory pdWearerInventory;
		private IPDRaggedItem pdRaggedItem;
		private IPDWorkOrder pdWorkOrder;
		private IPDSizeDefinition pdSizeDefinition;
		private IPDNonUniqueItem pdNonUniqueItem;
		private IPDUniqueIdConfiguration pdUniqueIdConfiguration;
		private IPDDeliveryVariations pdDeliveryVariations;
		private IPDBusinessUnit pdBusinessUnit;
		private IPDStatus pdStatus;
		private IPDLocker pdLocker;
		private IPDProduct pdProduct;
		private IPDDistributionPoint pdDistributionPoint;
		private IPDDepartment pdDepartment;
		private IPDLanguage pdLanguage;
		private IPDPlant pdPlant;
		private IPDCurrency pdCurrency;
		private IPDGarmentDispenserMessage pdGarmentDispenserMessage;
		private IPDInternetOrder pdInternetOrder;
		private IPDImage pdImage;
		private IPDSizeType pdSizeType;

		ABSResourceBundle res;

		private Stay stayClean;
		private Stay stayIssue;
		private Stay staySoil;
		private Stay stayOutOfGD;
		private TransactionType transactionTypeClean;
		private TransactionType transactionTypeIssue;
		private TransactionType transactionTypeSoil;
		private TransactionType transactionTypeOutOfGD;
		private ArrayList plantCodesWithKUAModule;
		private ArrayList scanStatuses = null;

		private Plant processPlant = null;

		private ScanProcedures scanProcedures;

		private final static int TABLE_TYPE_PRODUCT = 1 ;
		private final static int TABLE_TYPE_SIZE = 2 ;

		private int interfaceType;

		protected SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
		protected SimpleDateFormat timeFormat = new SimpleDateFormat("HHmm");

		private ArrayList prodCodeIssue = null;

		private ArrayList recordsUnimat = null ;
		private long nG1;
		private long nG2;
		private ArrayList exportCustG1 = null;
		private ArrayList exportCustG2 = null;

		private ArrayList custImported = null;

		String dirPath = null;

		private boolean hasProcessedErrors = false;


		public GarmentDispenserInterface(Session session) throws ServerArchipelException
		{
			this.session = session;
			// Messages use the session language but the country of the server's default locale.
			String languageCode = session.getCurrentLanguage().getCode();
			Locale defaultLocale = Locale.getDefault();
			String country = defaultLocale.getCountry();
			languageCode = languageCode.toLowerCase();
			res = ABSResourceBundle.getBundle("ServerMessages_Res", new Locale(languageCode, country));
			try {
				// If the licence lookup fails, the error is only logged and the KUA plant list
				// stays null.
				plantCodesWithKUAModule = ServerMgr.getInstance().getPlantCodesFromLicenceHavingModule("KUA");
			}
			catch (final Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, res.getString("msgCannotFindPlantsForKUA"));
			}

			// Log files of this class go to the UpdateGarmentDispenser subfolder of the log
			// folder.
			dirPath = ABSFolders.getInstance().getLogFolder() + File.separatorChar + "UpdateGarmentDispenser";
		}

		/**
		 * The interface type selects the file layout. Types 3 and 4 use the quoted, buffered
		 * record format, and the other values use the fixed-width format with "000" and "999"
		 * lines.
		 */
		public void setInterfaceType(int interfaceType)
		{
			this.interfaceType = interfaceType;
		}

	/**
	 * Writes the selected data for one customer to I_UPLOAD.TXT under the transfer path. Failures
	 * are reported to the progress listener and the log rather than thrown, apart from what the
	 * exception handler does.
	 */
	public void exportKRData(CallbackObject progress, long customerID, String minGDCode, String maxGDCode, Date fromIssueDate, Date toIssueDate, boolean exportWearers, boolean exportGarments, boolean exportFixedInfo, boolean includeAssignedGarments) throws ServerArchipelException
	{
		Transaction trans = null;
		String path = "";
		long absLogProcessJobID = -1;
		int systemSettingLogDestination = 1;
		ScheduledProcessLogFile log = null;
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
		File dir;
		BufferedWriter file = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(session);
			Customer customer = pdCustomer.getCustomerMinimalInfo(trans, customerID);
			// The log name carries the customer number and the current timestamp, and the log goes
			// to the UpdateGarmentDispenser folder set in the constructor.
			log = new ScheduledProcessLogFile("InitialUpload_ExportFixedInfo_Customer" + customer.getNumber(), ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis())), absLogProcessJobID, systemSettingLogDestination, dirPath);
			proxyPL.startProcess();
			try
			{
				// The transfer root is a plant-level setting. Without it nothing is written and
				// the method returns, and the transaction is still released in finally.
				path =  AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "PATHFORTRANSFERGDINFO");
			}
			catch (Exception e)
			{
				proxyPL.setMessage(res.getString(" proxyPL_Message6") + " " + "PATHFORTRANSFERGDINFO" + " " + res.getString("msgnot_defined_"));
				log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message6") + " " + "PATHFORTRANSFERGDINFO" + " " + res.getString("msgnot_defined_"));
				proxyPL.endProcess(session);
				ExceptionHandlerServer.handle(e);
				return;
			}
			// The target is <root>/<customer number>/DOWNLOAD and is created when it is missing.
			// An existing file named I_UPLOAD.TXT there is overwritten, because FileWriter is
			// opened without append.
			path = path + File.separatorChar + customer.getNumber() + File.separatorChar + EXPORT_DIR ;
			dir = new File(path);
			boolean folderCreated = false;
			if(!dir.isDirectory())
			{
				folderCreated = dir.mkdirs();
				if(!folderCreated)
					throw new Exception("Failed to create file!");
			}
			path = dir.getPath();
			String fileName = path + File.separatorChar + "I_UPLOAD.TXT";
			try
			{
				file = new BufferedWriter(new FileWriter(fileName));
			}
			catch (Exception ex)
			{
				proxyPL.setMessage(res.getString("proxyPL_Message301") + " " + fileName + " " + ex.getMessage());
				log.addMessageLinePlusNewLine(res.getString("proxyPL_Message301") + " " + fileName + " " + ex.getMessage());
				proxyPL.endProcess(session);
				ExceptionHandlerServer.handle(ex);
				return;
			}

			CustomerGarmentDispenser cgd = null;

			// Only types other than 3 and 4 get the fixed-width "000" header and a loaded
			// CustomerGarmentDispenser. For types 3 and 4, cgd stays null, and it is passed as
			// null to exportFixedInfo and exportWearersKR.
			if ( interfaceType != 3 && interfaceType != 4 ){
				file.write("000");
				file.write(SPACE + SPACE);
				String hlpStr = "I_UPLOAD.TXT";
				// The file name is right-padded to 40 characters and set between double spaces to
				// keep the header fixed-width.
				hlpStr = ABSUtil.rightPad(hlpStr, 40, ' ');
				file.write(hlpStr);
				file.write(SPACE + SPACE);
				Calendar cal = Calendar.getInstance();
				// The timestamp is year, month, day, hour, minute and second concatenated. MONTH
				// is zero-based, hence the +1.
				file.write(ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.YEAR))) +
					ABSUtil.fill2chars(String.valueOf(1 + cal.get(Calendar.MONTH))) +
					ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.DAY_OF_MONTH))) +
					ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.HOUR_OF_DAY))) +
					ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MINUTE))) +
					ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.SECOND)))
				);
				file.write(CRLF);

				cgd = new CustomerGarmentDispenser(customer.getID());
				pdCustomerGarmentDispenser.loadInfo(trans, cgd);

			}

			// The three export flags are independent, and the order fixed info, wearers, garments
			// sets the record order in the file.
			if (exportFixedInfo)
				exportFixedInfo(trans, proxyPL, log, file, customerID, minGDCode, maxGDCode, fromIssueDate, toIssueDate, exportGarments, cgd);
			if (exportWearers)
			{
				exportWearersKR(trans, proxyPL, log, file, customerID, minGDCode, maxGDCode, cgd);
			}

			// interface types 3 and 4: export the garments first, then the products per wearer function
			if( ( interfaceType == 3 || interfaceType == 4 ) && exportGarments ){
				exportGarmentsKR(trans, proxyPL, log, file, customerID, minGDCode, maxGDCode, fromIssueDate, toIssueDate, includeAssignedGarments, null);

				exportProductPerWearerFunctionUnimat(trans, proxyPL, log, file, customerID);
			}

			// Types other than 3 and 4 write garments after the fixed info and wearers, using the
			// loaded cgd.
			if( exportGarments && !( interfaceType == 3 || interfaceType == 4 ) ){
				exportGarmentsKR(trans, proxyPL, log, file, customerID, minGDCode, maxGDCode, fromIssueDate, toIssueDate, includeAssignedGarments, cgd);
			}


			// Types 3 and 4 get no "999" trailer. Instead a quoted header with today's date, time
			// and record count is written, followed by the buffered records; types 1 and 2 stream
			// their records straight to the file between the "000" header and the "999" trailer.
			if ( interfaceType != 3 && interfaceType != 4 ){
				file.write("999" + CRLF);
			}else{
				// Stays 0 when nothing was buffered, so the header still appears with a count of
				// "0" and no records follow.
				int nrExportedTrans = 0 ;
				if( recordsUnimat != null && recordsUnimat.size() > 0 )
					nrExportedTrans = recordsUnimat.size();
				// header line: date, time and number of records
				file.write("\"0\",\"" + fmt.format(Calendar.getInstance().getTime()) + "\"," );
				file.write("\"" + timeFormat.format(Calendar.getInstance().getTime()) + "\",\"" + nrExportedTrans + "\"");
				file.write(CRLF);

				// write all records except the "C" ones first, then the "C" records
				if( nrExportedTrans > 0 ){
					Iterator it =  recordsUnimat.iterator();
					while ( it.hasNext() ){
						String lineUnimat = (String) it.next();
						if( !lineUnimat.startsWith( "\"C\"" ) ){
							file.write( lineUnimat );
							file.write(CRLF);
						}
					}
					it =  recordsUnimat.iterator();
					while ( it.hasNext() ){
						String lineUnimat = (String) it.next();
						if( lineUnimat.startsWith( "\"C\"" ) ){
							file.write( lineUnimat );
							file.write(CRLF);
						}
					}
				}
			}

						proxyPL.setMessage(res.getString("msgExport_Fixed_Info") + " " + customer.getNumber() + " " + res.getString("msgsuccesfully_created_in") + " " + fileName);
						log.addMessageLinePlusNewLine(res.getString("msgExport_Fixed_Info") + " " + customer.getNumber() + " " + res.getString("msgsuccesfully_created_in") + " " + fileName);

		}
		catch (ProcessCancelledException e)
		{
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			proxyPL.setMessage(res.getString(" proxyPL_Message87") + " " + e.getMessage()); 
			proxyPL.endProcess(session);
			try
			{
				log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message87") + " " + e.getMessage()); 
				return;
			}
			catch (ServerArchipelException e1)
			{
				return;
			}
		}
		finally
		{
			// The file is flushed and closed even after a failure, so partial output stays on
			// disk.
			if (file != null)
				try
				{
					file.flush();
					file.close();
				} 
				catch (Exception e)
				{
					ExceptionHandlerServer.handleWithLogOnly(e, "");
				}
			proxyPL.endProcess(session);
			if (log != null)
				try
				{
					log.end();
				} 
				catch(ServerArchipelException e)
				{
				}
				// This runs on every path, including the early returns, so each transaction
				// obtained above is handed back.
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

}
