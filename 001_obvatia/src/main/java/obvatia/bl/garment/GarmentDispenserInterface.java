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
import obvatia.bl.customer.Department;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.ProductSize;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import java.io.BufferedReader;
import java.io.FileReader;
import obvatia.bl.delivery.Status;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.util.SelectionCriteria;
import java.io.IOException;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.scan.RaggedItem;
import obvatia.bl.scan.UniqueItem;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.bl.customer.DistributionPoint;
import java.io.FileNotFoundException;
import java.util.List;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.scan.ScanMgr;
import obvatia.util.SessionCache;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Comparator;
import obvatia.bl.product.FinishingMethod;
import java.text.MessageFormat;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.HelperMgr;
import obvatia.bl.scan.ScanException;
import obvatia.exceptions.UniqueConstrainedException;
import java.util.HashMap;

	public class GarmentDispenserInterface extends MethodObject
	{

		private static final String SPACE = " ";
		private static final String TAB = "\t";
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


    /**
     * minGDCode and maxGDCode limit wearers and garments by dispenser code. fromIssueDate and
     * toIssueDate only filter garments. includeAssignedGarments is passed only to the non-pool
     * garment query. An export that writes no line leaves no file behind.
     */
    public void exportInitialABSStandardOrWKNCData(CallbackObject progress,
            long customerID, String minGDCode, String maxGDCode, Date fromIssueDate, Date toIssueDate,
            boolean exportWearers, boolean exportGarments, boolean exportFixedInfo, boolean includeAssignedGarments) throws ServerArchipelException {
        Transaction trans = null;
        String path = "";
        long absLogProcessJobID = -1;
        int systemSettingLogDestination = 1;
        ScheduledProcessLogFile log = null;
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
        BufferedWriter file = null;
        boolean exportSecondary = false;
        try {
            trans = TransactionManager.getInstance().getTransaction(session);
            Customer customer = pdCustomer.getCustomerMinimalInfo(trans, customerID);

            // The log is created before any setting is read, so the early returns and the catch
            // blocks below can always write to it. The catch block also writes to it, so a failure
            // before this point would fail again there.
            log = new ScheduledProcessLogFile(
                    "InitialUpload_ExportFixedInfo_Customer" + customer.getNumber(),
                    ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis())),
                    absLogProcessJobID, systemSettingLogDestination, dirPath);
            proxyPL.startProcess();

            // get the customer garment dispenser object
            CustomerGarmentDispenser cgd = new CustomerGarmentDispenser(customer.getID());
            // cgd is loaded here because getInterfaceI() == 6 decides later whether records 12
            // carry the customer number and whether records 20 are written at all.
            pdCustomerGarmentDispenser.loadInfo(trans, cgd);

            // get the desired path
            try {
                path = AppServer.getInstance().
                        getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "PATHFORTRANSFERGDINFO");
            } catch (Exception e) {
                // The key text starts with a space. The lookup has to match the resource key
                // exactly, so the space must stay.
                proxyPL.setMessage(res.getString(" proxyPL_Message6") + " " + "PATHFORTRANSFERGDINFO" + " " 
                                   + res.getString("msgnot_defined_"));
                log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message6") + " " + "PATHFORTRANSFERGDINFO" + " " + 
                                              res.getString("msgnot_defined_"));
                proxyPL.endProcess(session);
                ExceptionHandlerServer.handle(e);
                return;
            }

            try {
                exportSecondary = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "EXPORTSECONDARYIDCODE");
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
                // A missing EXPORTSECONDARYIDCODE setting ends the export without any message to
                // progress or log, unlike the path failure above. endProcess still runs in
                // finally.
                return;
            }

            // Files go to <PATHFORTRANSFERGDINFO>/<customer number>/DOWNLOAD. For example, base
            // /data and customer 1234 give /data/1234/DOWNLOAD.
            path += File.separatorChar + customer.getNumber() + File.separatorChar + "DOWNLOAD";

            // try to access the location; if not, try to create it
            File dir = new File(path);
            boolean folderCreated = false;
            // mkdirs() returns false when the folder cannot be made. The thrown exception is
            // reported by the generic catch below.
            if (!dir.isDirectory()) {
                folderCreated = dir.mkdirs();
                if (!folderCreated) {
                    throw new Exception("Failed to create file!");
                }
            }

            // create the file
            path = dir.getPath();

            Calendar cal = Calendar.getInstance();
            // The stamp is year, month, day, hour and minute, with Calendar's zero-based month
            // shifted by one. For example, 5 March 2024 at 09:07 gives 202403050907, so the name
            // is INIT_202403050907_1234.csv. Two runs in the same minute for the same customer
            // produce the same name, and FileWriter replaces the earlier file.
            String nameDate = ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.YEAR)))
                    + ABSUtil.fill2chars(String.valueOf(1 + cal.get(Calendar.MONTH)))
                    + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.DATE)))
                    + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)))
                    + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MINUTE)));
            String fileName = path + File.separatorChar + "INIT_" + nameDate + "_" + customer.getNumber() + ".csv";

            try {
                file = new BufferedWriter(new FileWriter(fileName));
            } catch (Exception ex) {
                // could not create file at the specified location!
                proxyPL.setMessage(res.getString("proxyPL_Message301") + " " + fileName + " " + ex.getMessage());
                log.addMessageLinePlusNewLine(res.getString("proxyPL_Message301")
                                              + " " + fileName + " " + ex.getMessage());
                proxyPL.endProcess(session);
                ExceptionHandlerServer.handle(ex);
                return;
            }

            // Four units, matching the four incrementBar calls below (fixed info, wearers,
            // pool-unrelated garments, pool-related garments).
            proxyPL.setNoOfUnitsBar(4);

            // first part = fixed information
            if (exportFixedInfo) {

                proxyPL.setMessage(res.getString("proxyPL_Message700"));
                log.addMessageLinePlusNewLine(res.getString("proxyPL_Message700"));

                // get the PLPC objects for the customer
                ArrayList plpclist = pdProductListPerCustomer.getPLPCForGDABSStandardInitialUpload(trans, customer.getID());

                if (plpclist.size() > 0) {
                    Iterator it = plpclist.iterator();
                    while (it.hasNext()) {
                        long plpcID = ((Long) it.next()).longValue();
                        ProductListPerCustomer plpc = new ProductListPerCustomer(plpcID);
                        // Each ID from the list is loaded into its own object. That means one
                        // extra load per product line.
                        pdProductListPerCustomer.load(trans, plpc);

                        String sizeType = null;
                        sizeType = pdSizeType.getSizeTypeCodeForProduct(trans, plpc.getProduct().getID());

                        // write into the file
                        file.write("10;0;" + customer.getNumber() + ";" + plpc.getProduct().getCode() + ";"
                                + plpc.getProduct().getDescription(session.getCurrentLanguage()) + ";" + sizeType + ";");

                        if (plpc.getProduct().getImage() != null) {
                            file.write("" + plpc.getProduct().getImage().getCode());
                        }
                        // Every record ends with CRLF no matter what platform the server runs on.
                        file.write("\r\n");

                        // for each size definition write lines with product
                        // sizes:
                        // record type = 12, version number=0, product
                        // number(garment number), product size number, search
                        // number

                        if (plpc.getSizeDefinition().getCode().equals("*")) {
                            ArrayList productSizes = pdProductSize.getAllProductSizes(trans, plpc.getProduct().getID());
                            if (productSizes != null && productSizes.size() > 0) {
                                Iterator iterator = productSizes.iterator();
                                while (iterator.hasNext()) {
                                    ProductSize ps = (ProductSize) iterator.next();

                                    int sequenceNumber = pdProductSize.getSequenceNumberForProductSizeWC(trans, plpc.getProduct().getCode(), ps.getCode());

                                    file.write("12;0;" + ps.getProduct().getCode() + ";" + ps.getCode() + ";" + String.valueOf(sequenceNumber)
                                            + ";");
                                    if (cgd.getInterfaceI() == 6) {
                                        file.write(String.valueOf(customer.getNumber()));
                                    }
                                    file.write("\r\n");
                                }
                            }
                        } else {
                            // For a specific size definition, only one record 12 is written.
                            // Elements 0 and 1 of the returned list fill the product and size
                            // columns, so the list is taken to hold at least two entries once it
                            // is non-empty.
                            ArrayList productSizes = pdProductSize.getProductSizeForSizeDefinition(trans, plpc.getProduct().getID(), plpc
                                    .getSizeDefinition().getID());
                            if (productSizes != null && productSizes.size() > 0) {

                                int sequenceNumber = pdProductSize.getSequenceNumberForProductSizeWC(trans, plpc.getProduct().getCode(), plpc
                                        .getSizeDefinition().getCode());

                                file.write("12;0;" + productSizes.get(0) + ";" + productSizes.get(1) + ";" + String.valueOf(sequenceNumber)
                                        + ";");
                                if (cgd.getInterfaceI() == 6) {
                                    file.write(String.valueOf(customer.getNumber()));
                                }
                                file.write("\r\n");
                            }
                        }
                    }

                } else {
                    proxyPL.setMessage("\t" + res.getString("proxyPL_Message701"));
                    log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message701"));
                }

                // write the wearer function information
                if (cgd.getInterfaceI() == 6) {
                    ArrayList<WearerFunction> wFunctions = pdWearerFunction.getWearerFunctionsForWNCInitialExport(trans, customerID);
                    if (wFunctions != null && wFunctions.size() > 0) {
                        Iterator iter = wFunctions.iterator();
                        while (iter.hasNext()) {
                            WearerFunction wf = (WearerFunction) iter.next();
                            file.write("20;" + "0" + ";" + customer.getNumber() + ";" + wf.getCode() + ";" + wf.getDescription() + ";" + 
                                            wf.getExportGDCode() + ";" + wf.getDefaultDispenseCredit() + ";" + "\r\n");
                        }
                    } else {
                        proxyPL.setMessage("\t" + res.getString("proxyPL_Message701"));
                        log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message701"));
                    }
                }
                proxyPL.incrementBar();
            } else {
                proxyPL.incrementBar();
            }

            // second part = export wearer info
            if (exportWearers) {

                proxyPL.setMessage(res.getString(" proxyPL_Message97"));
                log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message97"));

                // get the wearer employment objects for the customer with GDCodes between
                // minGDCode and maxGDCode
                ArrayList welist = pdWearerEmployment.getWEForABSStandardInitialUpload(trans, customer.getID(), minGDCode, maxGDCode);
                if (welist.size() > 0) {
                    Iterator it = welist.iterator();
                    while (it.hasNext()) {
                        long weID = ((Long) it.next()).longValue();
                        WearerEmployment we = new WearerEmployment(weID);
                        pdWearerEmployment.load(we);

                        Wearer w = new Wearer(we.getWearer().getID());
                        pdWearer.load(w);

                        file.write("30;0;" + customer.getNumber() + ";" + w.getWearerNumber() + ";" + w.getFullName() + ";"
                                + we.getGarmentDispenser().getCode() + ";");

                        // Sex becomes 0 for 'M' and 1 for anything else, including unset values.
                        if (we.getWearer().getSex() == 'M') {
                            file.write("0" + ";");
                        } else {
                            file.write("1" + ";");
                        }

                        // This field is always written as 0.
                        file.write("0" + ";");

                        if (we.getCardNumber() != null) {
                            file.write(we.getCardNumber());
                        }
                        file.write(";");

                        if (w.getFirstName() != null) {
                            file.write("" + w.getFirstName());
                        }
                        file.write(";");

                        if (we.getDistributionPoint().getDepartment() != null) {
                            file.write("" + we.getDistributionPoint().getDepartment().getNumber());
                        }
                        file.write(";");

                        // get the cost center for the current department if it has cost center
                        if (we.getDistributionPoint().getDepartment() != null) {
                            // The department is loaded in full only to get its cost center. When
                            // there is no department, both the department column and the cost
                            // center column stay empty.
                            Department d = new Department(we.getDistributionPoint().getDepartment().getID());
                            pdDepartment.load(d);

                            if (d.getCostCenter().getCode() != null) {
                                file.write("" + d.getCostCenter().getCode());
                            }
                        }
                        file.write(";");

                        // Dates equal to or after the system maximum date count as "no date" and
                        // are left empty.
                        if (w.getDateActive() != null && ABSUtil.compareSQLDates(w.getDateActive(), ABSUtil.getABSMaxDate()) < 0) {
                            file.write("" + w.getDateActive().toString());
                        }
                        file.write(";");

                        if (w.getDateInactive() != null && ABSUtil.compareSQLDates(w.getDateInactive(), ABSUtil.getABSMaxDate()) < 0) {
                            file.write("" + w.getDateInactive().toString());
                        }
                        file.write(";");

                        // A dispense credit of zero or less is written as an empty field.
                        if (we.getDispenseCredit() > 0) {
                            file.write("" + we.getDispenseCredit());
                        }
                        file.write(";");
                        if (we.getWearerFunction() != null) {
                            file.write("" + we.getWearerFunction().getCode());
                        }
                        file.write(";");

                        file.write("\r\n");

                    }

                } else {
                    proxyPL.setMessage("\t" + res.getString(" proxyPL_Message98"));
                    log.addMessageLinePlusNewLine("\t" + res.getString(" proxyPL_Message98"));
                }

                proxyPL.incrementBar();
            } else {
                proxyPL.incrementBar();
            }

            // third part = garments in circulation

            boolean isCustomerRelated = pdCustomerGarmentDispenser
                    .isRelatedPoolCustomerGarmentDispenser(trans, customerID);
            if (exportGarments && !isCustomerRelated) {

                proxyPL.setMessage(res.getString(" proxyPL_Message88"));
                log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message88"));

                ArrayList garments = pdWearerEmployment.getGarmentsInCirculationForABSStandardInitExport(trans, customerID, minGDCode,
                        maxGDCode, fromIssueDate, toIssueDate, includeAssignedGarments);
                if (garments == null || garments.size() == 0) {
                    proxyPL.setMessage("\t" + res.getString(" proxyPL_Message89"));
                    log.addMessageLinePlusNewLine("\t" + res.getString(" proxyPL_Message89"));
                } else {
                    Iterator it = garments.iterator();
                    while (it.hasNext()) {
                        UniqueItemNonPool uinp = (UniqueItemNonPool) it.next();

                        WearerEmployment we = uinp.getWearerEmployment();
                        boolean bUseSecondayID = false;
                        if (we.getGarmentDispenser() != null) {
                            bUseSecondayID = we.getGarmentDispenser().isUseSecondaryID();
                        }
                        // Secondary IDs are used if either the wearer's dispenser asks for them or
                        // the plant-wide EXPORTSECONDARYIDCODE setting is on.
                        bUseSecondayID = bUseSecondayID || exportSecondary;

                        // items without a secondary ID are skipped when exporting by secondary ID
                        if (bUseSecondayID && uinp.getSecondaryID() == null) {
                            continue; // skip iteration for this item
                        }

                        // ID
                        file.write("50;0;");
                        if (bUseSecondayID) {
                            file.write(uinp.getSecondaryID());
                        } else {
                            file.write(uinp.getPrimaryID());
                        }
                        file.write(";");

                        // secondary ID
                        if (uinp.getSecondaryID() != null && !uinp.getSecondaryID().isEmpty() && !bUseSecondayID) {
                            file.write(uinp.getSecondaryID());
                        } else if (exportSecondary) {
                            file.write(uinp.getPrimaryID());
                        }

                        file.write(";");

                        // 1 for pool items or pool dummy wearers, else 0
                        if (uinp.getPoolItem() != 1
                                && !uinp.getWearerEmployment().getWearer().isDummyForPool()) {
                            file.write("0");
                        } else {
                            file.write("1");
                        }
                        file.write(";");
                        // product
                        file.write(uinp.getProduct().getCode() + ";" + uinp.getSizeDefinition().getCode() + ";" + customer.getNumber()
                                + ";");

                        // wearer number
                        if (uinp.getWearerEmployment().getWearer().getWearerNumber() > 0)
                            file.write(uinp.getWearerEmployment().getWearer().getWearerNumber() + ";");

                        // search number field
                        file.write(uinp.getWearerEmployment().getGarmentDispenser().getCode() + ";");

                        // issue condition
                        if (uinp.isCustomerOwned()) {
                            file.write("0;");
                        } else {
                            file.write("1;");
                        }

                        // issue date
                        if (uinp.getUniqueItemFixedInfo().getLastIssueDate() != null) {
                            file.write(uinp.getUniqueItemFixedInfo().getLastIssueDate().toString());
                        }

                        file.write(";");

                        // Number of washes
                        if (uinp.getWashesTotal() >= 0) {
                            file.write("" + uinp.getWashesTotal());
                        }
                        file.write(";");
                        file.write("\r\n");
                    }
                }
                proxyPL.incrementBar();
            } else {
                proxyPL.incrementBar();
            }

            if (exportGarments && isCustomerRelated) {

                proxyPL.setMessage(res.getString(" proxyPL_Message88"));
                log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message88"));

                ArrayList uiIDs = pdWearerEmployment.getPoolItemForExportGarments(trans, customerID, minGDCode, maxGDCode, fromIssueDate, toIssueDate);
                GarmentDispenser gd = pdGarmentDispenser.getGarmentDispenserForCustomerPool(trans, customerID);
                // For pool-related customers the secondary-ID choice comes only from the
                // customer's pool dispenser. The plant setting is not consulted here.
                boolean bUseSecondayID = gd != null && gd.isUseSecondaryID();

                if (uiIDs == null || uiIDs.size() == 0) {
                    proxyPL.setMessage("\t" + res.getString(" proxyPL_Message89"));
                    log.addMessageLinePlusNewLine("\t" + res.getString(" proxyPL_Message89"));
                } else {
                    Iterator it = uiIDs.iterator();
                    while (it.hasNext()) {
                        long uniqueItemID = ((Long) it.next()).longValue();
                        UniqueItemPool uniqueItemPool = new UniqueItemPool(uniqueItemID);
                        pdUniqueItem.load(uniqueItemPool);
                        // The secondary ID lives apart from the main item data. It has to be
                        // loaded before the skip check below reads it.
                        pdUniqueItem.loadSecondaryIDInfo(trans, uniqueItemPool);

                        if (bUseSecondayID && uniqueItemPool.getSecondaryID() == null)
                            continue;

                        // record
                        file.write("50;0;");
                        if (bUseSecondayID) {
                            file.write(uniqueItemPool.getSecondaryID());
                        } else {
                            file.write(uniqueItemPool.getPrimaryID());
                        }
                        file.write(";");

                        // secondary ID
                        if (uniqueItemPool.getSecondaryID() != null && !uniqueItemPool.getSecondaryID().equals("")) {
                            if (!bUseSecondayID)
                                file.write(uniqueItemPool.getSecondaryID());
                        }
                        file.write(";");

                        // 1 for pool items, else 0
                        if (uniqueItemPool.getPoolItem() == 1) {
                            file.write("1");
                        } else {
                            file.write("0");
                        }
                        file.write(";");

                        // product
                        file.write(uniqueItemPool.getProduct().getCode() + ";" + uniqueItemPool.getSizeDefinition().getCode() + ";" + customer.getNumber() + ";");

                        // wearer (Customer POOL) number
                        if (uniqueItemPool.getDistributionPoint().getDistributionPointNumber() > 0)
                            file.write(uniqueItemPool.getDistributionPoint().getDistributionPointNumber() + ";");

                        // search number (Customer Pool) field
                        file.write(";");

                        // issue condition (0 = customer owned)
                        if (uniqueItemPool.isCustomerOwned()) {
                            file.write("0;");
                        } else {
                            file.write("1;");
                        }

                        // issue date
                        if (uniqueItemPool.getUniqueItemFixedInfo().getLastIssueDate() != null)
                            file.write(uniqueItemPool.getUniqueItemFixedInfo()
                                    .getLastIssueDate().toString());

                        file.write(";");

                        // Number of washes
                        if (uniqueItemPool.getWashesTotal() >= 0) {
                            file.write("" + uniqueItemPool.getWashesTotal());
                        }
                        file.write(";");
                        file.write("\r\n");
                    }
                }
                proxyPL.incrementBar();
            } else {
                proxyPL.incrementBar();
            }

            // close the file
            if (file != null) {
                try {
                    // The writer must be flushed and closed before the file is read back.
                    // Otherwise buffered lines would not be seen and the file could look empty.
                    file.flush();
                    file.close();
                } catch (Exception e) {
                    ExceptionHandlerServer.handleWithLogOnly(e, "");
                }
            }

            // reopen the file to check whether anything was written
            BufferedReader bf = new BufferedReader(new FileReader(fileName));
            // An empty first line means none of the enabled sections wrote a record. The empty
            // file is then deleted instead of being left for pickup.
            if (bf.readLine() == null) {
                // Delete the file if no line has been exported
                File renamedFile = new File(fileName);
                boolean removedFile = false;
                if (renamedFile.exists()) {

                    // The reader is closed before delete(), since an open handle can make the
                    // delete fail on some platforms.
                    if (bf != null) {
                        try {
                            bf.close();
                        } catch (Exception e) {
                            ExceptionHandlerServer.handleWithLogOnly(e, "");
                        }
                    }
                    removedFile = renamedFile.delete();
                    if (!removedFile) {
                        throw new Exception("Error deleting file!");
                    }
                }
            } else {
                proxyPL.setMessage(res.getString("msgExport_Fixed_Info") + " " + customer.getNumber() + " "
                                   + res.getString("msgsuccesfully_created_in") + " " + fileName);
                log.addMessageLinePlusNewLine(res.getString("msgExport_Fixed_Info") + " " + customer.getNumber() + " "
                                              + res.getString("msgsuccesfully_created_in") + " " + fileName);
            }

            // The reader is closed a second time here when the file was empty. Closing an already
            // closed reader does nothing.
            if (bf != null) {
                try {
                    bf.close();
                } catch (Exception e) {
                    ExceptionHandlerServer.handleWithLogOnly(e, "");
                }
            }

        } catch (ProcessCancelledException e) {
            // cancelled: nothing more to do
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            proxyPL.setMessage(res.getString(" proxyPL_Message87") + " " + e.getMessage());
            // endProcess runs here and again in finally, so it is called twice on failure.
            proxyPL.endProcess(session);
            try {
                log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message87")
                                              + " " + e.getMessage());
            } catch (ServerArchipelException e1) {
                //do nothing
            }
        } finally {
            proxyPL.endProcess(session);
            if (log != null) {
                try {
                    log.end();
                } catch (ServerArchipelException e) {
                    //do nothing
                }
            }
            // The transaction is released on every path, including the early returns after it was
            // taken.
            TransactionManager.getInstance().releaseTransaction(trans);
        }

    }

	
	/**
	 * Flags the gdTransactions selected 'from everything' to status Exported
	 * <br><b> The method is not using the log File because all the information needed
	 * for the selection of gdTransactions is displayed on the screen <b>
	 * 
	 * @param proxyPL
	 * @param customerID
	 * @param minGDCode
	 * @param maxGDCode
	 * @throws ServerArchipelException
	 */
	public void exportFlagAsSend(
									ProxyCallbackProgressListener proxyPL, 
									long customerID, 
									String minGDCode,
									String maxGDCode
								) throws ServerArchipelException
	{
		Transaction trans = TransactionManager.getInstance().getTransaction(session);
		
		try
		{

			//SelectionCriteria with all the criterias for the current customerID, GD Code interval, creation date up to today
			//and the possible statuses needed ("added" , "edited", "printed")
			SelectionCriteria sc = null;
			sc = new SelectionCriteria();
			sc.addCondition("customer", 1, Long.valueOf(customerID), 9 );
	 		sc.addCondition("garmentDispenserCode", 4, minGDCode, 9);
	 		sc.addCondition("garmentDispenserCode", 5, maxGDCode, 9);
			// The creation date bound is today, built from the current time, so transactions
			// created later today still fall inside it.
			java.util.Date today = new java.sql.Date(System.currentTimeMillis());
	 		sc.addCondition("creationDate", 5, today, 9);
	 				 								
			//Adding the possible statuses: "10" - "Added", "11" - "Edited", "20" - "Printed"
			ArrayList possibleStatuses = new ArrayList();
			
			// Only transactions in these three statuses are selected. Transactions already
			// exported are left out, so running this twice does not pick them up again.
			possibleStatuses.add("10");
			possibleStatuses.add("11");
			possibleStatuses.add("20");
			
			sc.addCondition("possibleStatuses", 1, possibleStatuses, 9);
			
			//Loading the gdTransactions collection with the specified criteria 
			ArrayList gdTransaction = pdGDTransaction.getCollection(trans, sc);
			
			Iterator it = gdTransaction.iterator();
			
			// Every selected transaction is moved to status "30" for "GD", looked up in the
			// session locale. The lookup is done once, outside the loop.
			Status statusExported = new Status( AppServer.getInstance().getStatusID("GD", "30", session.getLocale()) );

			while( it.hasNext() )
			{
				GDTransaction gdtransaction = (GDTransaction) it.next();
				
				//Flagging the gdTransaction to exported status
				gdtransaction.setStatus(statusExported);
				// A failed store is handled for that transaction alone and the loop goes on. The
				// commit below then saves every transaction that did store, so the run can end
				// part-way flagged.
				try
				{
					pdGDTransaction.store(trans, gdtransaction);
				}
				catch (Exception e)
				{
					ExceptionHandlerServer.handle(e);
				}
			}
	
			trans.commit();
			proxyPL.setMessage(res.getString("msgUpdateAsSent"));
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			trans.rollback();
			proxyPL.setMessage(res.getString("proxyPL_Message87") + " " + e.getMessage() );
			proxyPL.endProcess(session);
			return;
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	/**
	 * It will generate the file with all the information wich does not need to be dependent on gdTransactions
	 * 
	 * @param trans
	 * @param proxyPL
	 * @param log
	 * @param file
	 * @param customerID
	 * @param minGDCode
	 * @param maxGDCode
	 * @param fromIssueDate
	 * @param toIssueDate
	 * @param exportGarments
	 * @param cgd
	 * @throws IOException
	 * @throws ServerArchipelException
	 */
	public void exportFixedInfo(
									Transaction trans, 
									ProxyCallbackProgressListener proxyPL,
									ScheduledProcessLogFile log,
									java.io.BufferedWriter file, 
									long customerID,  
									String minGDCode,
									String maxGDCode,
									java.sql.Date fromIssueDate,
									java.sql.Date toIssueDate,
									boolean exportGarments,
									CustomerGarmentDispenser cgd
								)throws IOException, ServerArchipelException 
	{
		Customer customer = pdCustomer.getCustomerMinimalInfo(trans, customerID);
		
		proxyPL.setMessage( res.getString("proxyPL_Message700") );
		log.addMessageLinePlusNewLine(res.getString("proxyPL_Message700"));
		
		//Loading the plantLanguage; used to load the products
		long plantLanguageID = session.getCurrentBusinessUnit().getPlant().getLanguage().getID();
		
		//if the interface type is Unimat then there is no need to load certain data
		if ( interfaceType != 3 && interfaceType != 4 )
		{
			proxyPL.setMessage( "\t" + res.getString("proxyPL_Message703") );
			ArrayList garmentDispensers = pdGarmentDispenser.getGarmentDispensersForInitialUpload(trans, customerID, minGDCode, maxGDCode);
			
			//If no Garment Dispensers are found we should inform the user 
			if( garmentDispensers == null || garmentDispensers.size() == 0)
			{
				proxyPL.setMessage( "\t" + res.getString("proxyPL_Message701") );
				log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message701") );
			}
			
			// The null case is reported above but not returned from, so a null list fails here
			// with a NullPointerException. An empty list just gives a bar of zero units.
			proxyPL.setNoOfUnitsBar( garmentDispensers.size() );
			
			//Garment Dispensers will be exported first
			Iterator it = garmentDispensers.iterator();
			
			while( it.hasNext() )
			{
				GarmentDispenser gd = (GarmentDispenser) it.next();
				proxyPL.setMessage( "\t\t" + res.getString("proxyPL_Message702") + " " + gd.getDispenserNumber());
				log.addMessageLinePlusNewLine("\t\t" + res.getString("proxyPL_Message702") + " " + gd.getDispenserNumber());
				
				//Type of record - '700'
				file.write("700");
	
				// Adding the garment dispenser number, right padded with " " to 2 characters
				String hlpStr = String.valueOf(gd.getDispenserNumber());
				// This pads the dispenser number to 2 characters, but a longer number is not cut
				// and would widen the record.
				file.write(ABSUtil.rightPad(hlpStr, 2, ' '));
				
				// Adds the customer number to the 700 record, cut to 12 characters and right padded with " "
				hlpStr = String.valueOf(customer.getNumber());
				// Customer numbers longer than 12 characters are cut to 12 after a warning. A
				// 14-digit number such as 12345678901234 is written as 123456789012, keeping the
				// fixed-width "700" record at 3+2+12 characters.
				if( hlpStr.length() > 12 )
				{
					proxyPL.setMessage( "\t\t" + res.getString(" proxyPL_Message120") + " " + res.getString("proxyPL_Message712"));
					log.addMessageLinePlusNewLine("\t\t" + res.getString(" proxyPL_Message120") + " " + res.getString("proxyPL_Message712"));
					hlpStr = hlpStr.substring(0, 12);
				}
				file.write(ABSUtil.rightPad(hlpStr, 12, ' '));
				
				file.write("\r\n");
				proxyPL.incrementBar();
			}
			
			
			//Loading products per customer;
			proxyPL.setMessage( "\t" + res.getString("proxyPL_Message704") );
			ArrayList products = pdProductListPerCustomer.getPLPCForInitialUpload(trans, customerID, plantLanguageID);
			
			//If no products are found we should inform the user
			if( products == null || products.size() == 0)
			{
				proxyPL.setMessage( "\t\t" + res.getString("proxyPL_Message705") );
				log.addMessageLinePlusNewLine("\t\t" + res.getString("proxyPL_Message705") );
			}
			
			proxyPL.setNoOfUnitsBar(products.size());
			
			//First there will be exported the product record
			Iterator it1 = products.iterator();
			
			while( it1.hasNext() )
			{
				Product p = (Product) it1.next();
				String prodDesc = "";
				
				// The long description in the session language is used when it is non-empty.
				// Otherwise the short description is used, and null becomes "".
				if (p.getLongDescription(session.getCurrentLanguage()) != null
						&& p.getLongDescription(session.getCurrentLanguage()).getDescription() != null
						&& !p.getLongDescription(session.getCurrentLanguage()).getDescription().equals(""))
					prodDesc = p.getLongDescription(session.getCurrentLanguage()).getDescription();
				else
					prodDesc = p.getDescription(session.getCurrentLanguage()).getDescription();
				
				if( prodDesc == null )
					prodDesc = "";
				
				//trimming the string if it is longer than 30 characters
				if( prodDesc.length() > 30 )
				{
					prodDesc = prodDesc.substring(0, 30);
				}
				
				proxyPL.setMessage( "\t\t" + res.getString("Product") + " " + p.getCode() + " " + prodDesc );
				log.addMessageLinePlusNewLine("\t\t" + res.getString("Product") + " " + p.getCode() + " " + prodDesc );
					
				//Type of record - '100'
				file.write("100");
				
				//Product code (from the company)
				String hlpStr = p.getCode();
				file.write(ABSUtil.rightPad(hlpStr, 12, ' '));
				
				//Product description
				file.write(ABSUtil.rightPad( prodDesc , 30, ' '));
				
				file.write("\r\n");
				proxyPL.incrementBar();
			}
			
			//Then the "300" records - the sizes assigned to each product
			if( products != null && products.size() != 0 )
			{
				proxyPL.setMessage( "\t" + res.getString("proxyPL_Message706") );
				proxyPL.setNoOfUnitsBar( products.size() );
				
				Iterator it2 = products.iterator();
				while( it2.hasNext() )
				{
					Product p = (Product) it2.next();
					proxyPL.setMessage("\t\t" + res.getString("Product") + " " + p.getCode());
					log.addMessageLinePlusNewLine("\t\t" + res.getString("Product") + " " + p.getCode());
					
					long productID = p.getID();
					
					ArrayList sizes = new ArrayList();
					// Special-size products export every defined size; regular products export
					// only the sizes chosen in the customer's product list.
					if (p.isSpecialSize())	//load all sizes for specials
						sizes = pdProductSize.loadAll(trans, productID);
					else	//load only selected sizes for regulars
						sizes = pdProductListPerCustomer.getPLPCSizesForInitialUpload(trans, customerID, productID);

					if( sizes == null || sizes.size() == 0 ){
						proxyPL.setMessage( "\t\t\t" + res.getString("proxyPL_Message707") );
						log.addMessageLinePlusNewLine("\t\t\t" + res.getString("proxyPL_Message707") );
					}
					else
					{
						Iterator iSize = sizes.iterator();
						
						int sizeExported = 0;
						while( iSize.hasNext() )
						{
							SizeDefinition s = (SizeDefinition) iSize.next();

							// The "*" size code is never written as a "300" record. A product
							// whose only size is "*" gets the "no sizes" message instead.
							if (!s.getCode().equals("*"))
							{
								proxyPL.setMessage( "\t\t\t" + res.getString("proxyPL_Message722") + " " + s.getCode() );
								log.addMessageLinePlusNewLine("\t\t\t" + res.getString("proxyPL_Message722") + " " + s.getCode() );
								
								//Type of record '300'
								file.write("300");
							
								//adding the code of the product
								String hlpStr = p.getCode();
								file.write(ABSUtil.rightPad(hlpStr, 12, ' '));
								
								//Adding the size code
								hlpStr = s.getCode();
								file.write(ABSUtil.rightPad(hlpStr, 12, ' '));
							
								file.write("\r\n");
								sizeExported++;
							}
						}
						
						if( sizeExported == 0 )
						{
							proxyPL.setMessage( "\t\t\t" + res.getString("proxyPL_Message707") );
							log.addMessageLinePlusNewLine("\t\t\t" + res.getString("proxyPL_Message707") );
						}
						else
						{
							// The bar is advanced only for products that wrote at least one size,
							// so the bar may not reach its full length.
							proxyPL.incrementBar();
						}
					}
				}
			}
		}
		// Exporting the wearer functions
		
		if ( interfaceType != 3 && interfaceType != 4 )
		{
			// Loading the wearer functions according to the customerID
			proxyPL.setMessage( "\t" + res.getString("proxyPL_Message708") );
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("customer_id", 1, Long.valueOf(customerID), 9);
			
			ArrayList wearerFunctions = pdWearerFunction.getCollection(trans, sc);
			
			// If no Wearer Functions are found ithere will be an error message displayed on screen
			if( wearerFunctions == null || wearerFunctions.size() == 0 )
			{
				proxyPL.setMessage( "\t\t" + res.getString("proxyPL_Message709") );
				log.addMessageLinePlusNewLine("\t\t" + res.getString("proxyPL_Message709") );
			}
			else
			{
				proxyPL.setNoOfUnitsBar(wearerFunctions.size());
				Iterator it3 = wearerFunctions.iterator();
				while( it3.hasNext() )
				{
					WearerFunction wf = (WearerFunction) it3.next();
					
					proxyPL.setMessage( "\t\t" + res.getString("proxyPL_Message710") + " " + wf.getCode() + " " + wf.getDescription());
					log.addMessageLinePlusNewLine("\t\t" + res.getString("proxyPL_Message710") + " " + wf.getCode() + " " + wf.getDescription());
					
					//Loading the standardInventories of the wearer function
					ArrayList stdInv = pdStandardInventory.getStdInventoriesForInitialUpload(trans, wf.getID());
					
					// A wearer function with no standard inventory still gets one "200" record,
					// with an empty product code and an allowance of "00". This keeps the function
					// present in the file.
					if( stdInv == null || stdInv.size() == 0 )
					{
						//adding the wearer function code
						file.write("200");
						String hlpStr = "";
						// The export code is preferred over the function code when it is
						// non-empty. The same choice is used for every "200" record.
						if (wf.getExportGDCode() != null && !wf.getExportGDCode().equals(""))hlpStr = wf.getExportGDCode();
						else
							hlpStr = wf.getCode();
						// The function code is padded to 6 characters but not cut, so a longer
						// code shifts the later fields.
						file.write(ABSUtil.rightPad(hlpStr, 6, ' '));
						
						//adding the wearer function description
						hlpStr = wf.getDescription();
						file.write(ABSUtil.rightPad(hlpStr, 30, ' '));
						
						//adding default value (unused field) '0'
						hlpStr = "0";
						file.write(hlpStr);
						
						//adding the product code
						hlpStr = "";
						file.write(ABSUtil.rightPad(hlpStr, 12, ' '));
						
						//adding the allowance value (Dispense Count)
						hlpStr = "0";
						file.write(ABSUtil.LeftPad(hlpStr, 2, '0'));
						
						file.write("\r\n");
					}
					else
					{
						Iterator it4 = stdInv.iterator();
										
						//building the 200 record type
						while( it4.hasNext() )
						{							
							StandardInventory sy = (StandardInventory) it4.next();
							
							//adding the wearer function code
							file.write("200");
							String hlpStr = "";
							if (wf.getExportGDCode() != null && !wf.getExportGDCode().equals(""))hlpStr = wf.getExportGDCode();
							else
								hlpStr = wf.getCode();
							file.write(ABSUtil.rightPad(hlpStr, 6, ' '));
							
							//adding the wearer function description
							hlpStr = wf.getDescription();
							file.write(ABSUtil.rightPad(hlpStr, 30, ' '));
							
							//adding default value (unused field) '0'
							hlpStr = "0";
							file.write(hlpStr);
							
							//adding the product code
							hlpStr = (sy.getProduct().getLegacyProductCode()==null)?sy.getProduct().getCode():sy.getProduct().getLegacyProductCode();
							
							file.write(ABSUtil.rightPad(hlpStr, 12, ' '));
							
							//adding the allowance value (Dispense Count)
							hlpStr = String.valueOf(sy.getDispenseCredit());
							// The dispense credit is left-padded with zeros to 2 digits, so 5 is
							// written as "05".
							file.write(ABSUtil.LeftPad(hlpStr, 2, '0'));
							
							file.write("\r\n");
						}
					}
					
					proxyPL.incrementBar();
				}
			}
		}
		
		//Exporting departments and distribution points for enhanced cgds
		if ( interfaceType == 2 && cgd != null && cgd.isEnhanced())
		{
			exportDepartmentData(trans, log, customer, file);
			exportDistributionPointData(trans, log, customer, file);
		}
	}

	
	private void exportProductPerWearerFunctionUnimat( Transaction trans, 
													   ProxyCallbackProgressListener proxyPL, 
													   ScheduledProcessLogFile log, 
													   java.io.BufferedWriter file, 
													   long customerID
													 ) throws IOException, ServerArchipelException 
	{
		// This list is created on the first call only and never cleared here, so records from
		// every call are collected in it until it is written out.
		if ( recordsUnimat == null ) recordsUnimat = new ArrayList();
		
		// Loading the wearer functions according to the customerID
		proxyPL.setMessage( "\t" + res.getString("proxyPL_Message708") );
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("customer_id", 1, Long.valueOf(customerID), 9);
		
		Customer cust = null;
		try  
		{ 
			// If the customer load fails, cust stays null. getAddWearerFunction then fails on
			// customer.getID() and returns a partial record.
			cust = pdCustomer.getCustomerMinimalInfo(trans, customerID); 
		} 
		catch (Exception ex) 
		{
			ExceptionHandlerServer.handle(ex);
		}
		
		ArrayList wearerFunctions = pdWearerFunction.getCollection(trans, sc);
		
		// If no Wearer Functions are found ithere will be an error message displayed on screen
		if( wearerFunctions == null || wearerFunctions.size() == 0 )
		{
			proxyPL.setMessage( "\t\t" + res.getString("proxyPL_Message709") );
			log.addMessageLinePlusNewLine("\t\t" + res.getString("proxyPL_Message709") );
		}
		else
		{
			proxyPL.setNoOfUnitsBar(wearerFunctions.size());
			Iterator it3 = wearerFunctions.iterator();
			while( it3.hasNext() )
			{
				WearerFunction wf = (WearerFunction) it3.next();
				
				proxyPL.setMessage( "\t\t" + res.getString("proxyPL_Message710") + " " + wf.getCode() + " " + wf.getDescription());
				log.addMessageLinePlusNewLine("\t\t" + res.getString("proxyPL_Message710") + " " + wf.getCode() + " " + wf.getDescription());
				
				long wearerNr = 0;
				long wearerID = -1;
				
				// For UNIMAT there will be a dummy wearer attached to the wearer function 
				// Loading the dummy wearer to attach it to the wer function then
				if ( wf.getDummyForPoolWearer() != null )
				{
					// The dummy pool wearer stands in for the whole function. Its number and ID
					// are used for the record and for the dispenser lookup.
					wearerNr = wf.getDummyForPoolWearer().getWearerNumber();
					wearerID = wf.getDummyForPoolWearer().getID();
					
					// Loading the first garment dispenser code for the wearer
					// Or the first garment dispenser code released in case the wearer has no asigned gd
					String garmCode = pdGarmentDispenser.getFirstGarmentDispenserCodeFromWearer(trans, wearerID);
					
					// If the garmCode is null or ""; the first garment will be loaded
					if( garmCode == null || garmCode.equals(""))
						garmCode = pdGarmentDispenser.getFirstGarmentDispenserCode(trans, customerID, false);
					
					// A dispenser code that is not all digits skips the whole wearer function, so
					// none of its "A" or "C" records are written. The progress bar is still
					// advanced so its count stays in step.
					if (! ABSUtil.containsJustDigits(garmCode) )
					{
						log.addMessageLinePlusNewLine("\t" + res.getString("GarmentDisp_NotNumeric1") + " " + garmCode + " " + res.getString("GarmentDisp_NotNumeric2") );
						proxyPL.incrementBar();
						continue;
					}
					
					Wearer wearer = new Wearer();
					if ( wf.getDummyForPoolWearer() != null )	
					{
						wearer = wf.getDummyForPoolWearer();
						
						// Loading the wearer information to use it on the exported file 
						try
						{
							// If loading the wearer info fails, the failure is only logged and the
							// record is still built from the wearer as it stands.
							pdWearer.loadInfo(trans, wearer);
						}
						catch (Exception ex)
						{
							log.addMessageLinePlusNewLine("\t" + res.getString("msgErrorWhenLoadWearerInfo") + " " + wf.getDummyForPoolWearer().getWearerNumber()); 
							ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
						}
					}
					
					
					// Adding the wearer function to the exported file list
					// Will contain the following:
					// --> Format of the record for Wearer
					String hlpStr = getAddWearerFunction(wearerNr, 
														 wearer, 
														 garmCode, 
														 wf.getExportGDCode() != null && !wf.getExportGDCode().isEmpty() ? wf.getExportGDCode() : (wf.getCode() != null && !wf.getCode().isEmpty() ? wf.getCode() : ""), 
														 cust, 
														 -1, 
														 log);
					recordsUnimat.add(hlpStr);
					
					//Loading the standardInventories of the wearer function
					ArrayList stdInv = pdStandardInventory.getStdInventoriesForInitialUpload(trans, wf.getID());
					
					if ( stdInv != null && stdInv.size() > 0 )	
					{
						Iterator it4 = stdInv.iterator();
						
						//building the product/wearer function records
						while( it4.hasNext() )
						{							
							StandardInventory sy = (StandardInventory) it4.next();
							
							//adding the product code
							String prodcode = (sy.getProduct().getLegacyProductCode()==null)?sy.getProduct().getCode():sy.getProduct().getLegacyProductCode();
							// This replaces the value from the line above. The legacy product code
							// is used only when it is neither null nor empty; otherwise the
							// product code is used.
							if (sy.getProduct().getLegacyProductCode() == null || sy.getProduct().getLegacyProductCode().equals(""))prodcode = sy.getProduct().getCode();
							else 
								prodcode = sy.getProduct().getLegacyProductCode();
							
							
							// Exporting product/wearer function
							hlpStr = getAddProductWearerFunction(wf.getExportGDCode() != null && !wf.getExportGDCode().isEmpty() ? wf.getExportGDCode() : (wf.getCode() != null && !wf.getCode().isEmpty() ? wf.getCode() : ""), 
																 prodcode, 
																 garmCode, 
																 -1, 
																 log);
							recordsUnimat.add(hlpStr);
						}
					}
					
					proxyPL.incrementBar();

				}
				else
				{
					// A wearer function without a dummy pool wearer is skipped with a log line,
					// and no records are written for it.
					log.addMessageLinePlusNewLine("\t" + res.getString("WearerFunctionCode") + " " + wf.getCode() + " " + res.getString("msgErrorDummyWearer"));
					proxyPL.incrementBar();
					continue;
				}	
			}
		}
	}

	
	/**
	 * Builds the "A" record of a wearer function for Unimat
	 */
	private String getAddWearerFunction(
											long wearerNumber, 
											Wearer wer, 
											String garmDispCode, 
											String funcCode,
											Customer customer, 
											long gdID, 
											ScheduledProcessLogFile log
										) throws ServerArchipelException
	{
		// This builds a comma-separated record of quoted fields. The first field is always "A",
		// and any exception is logged and swallowed, so callers may get a truncated record.
		String hlpStr = "\"A\",";
		
		try
		{
			hlpStr = hlpStr + getWearerNumber(wearerNumber, gdID, log);
			hlpStr = hlpStr + getAdminNr(wer, gdID, log);
			hlpStr = hlpStr + getGarmDispenser(garmDispCode, gdID, log);
			hlpStr = hlpStr + getFunctionCode(funcCode, gdID, log);
			
			// Loading the description of the wearer function with the given code
			String desc = "";
			if ( funcCode != null && !funcCode.equals("") )
			{
				SelectionCriteria sc = new SelectionCriteria();
				sc.addCondition("code", 1, funcCode, 9);
				sc.addCondition("customer", 1, Long.valueOf(customer.getID()), 9);
				
				// The description comes from the first wearer function matching the code for this
				// customer. If none matches, the field is written as an empty quoted value.
				ArrayList wf = pdWearerFunction.getShortCollection(sc);
				if ( wf != null )
				{
					Iterator itwf = wf.iterator();
					if ( itwf.hasNext() )
					{
						WearerFunction wearerfunction = (WearerFunction) itwf.next();
						if ( wearerfunction.getDescription() != null )
							desc = wearerfunction.getDescription();
					}
				}
			}
			
			hlpStr = hlpStr + "\"" + desc + "\",";
			hlpStr = hlpStr + getCustNr(customer, gdID, log);
			// The "A" record ends with an empty quoted field and no trailing comma, so it needs no
			// trimming step like the "C" record does.
			hlpStr = hlpStr + "\"\"";
		}
		catch (Exception e)
		{
			try
			{
				ExceptionHandlerServer.handleWithLogOnly(e, res.getString(" proxyPL_Message87") + ABSUtil.getPrintStackTrace(0, -1));
				log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message87") + " " + e.getMessage());
			}
			catch (ServerArchipelException e1) {}
		}
		
		return hlpStr;
	}

	
	/**
	 * Builds the "C" record (product per wearer function) for Unimat
	 */
	private String getAddProductWearerFunction(
													String funcCode, 
													String prodCode, 
													String garmDispCode, 
													long gdID,
													ScheduledProcessLogFile log
												) throws ServerArchipelException
	{
		String hlpStr = "";
		
		try
		{
			hlpStr = "\"C\",";
			hlpStr = hlpStr + getProductCode(prodCode, gdID, log);
			hlpStr = hlpStr + getGarmDispenser(garmDispCode, gdID, log);
			hlpStr = hlpStr + getFunctionCode(funcCode, gdID, log);
			
			// Removing the last ","
			hlpStr = hlpStr.substring(0, hlpStr.length() - 1);
		}
		catch (Exception e)
		{
			try
			{
				ExceptionHandlerServer.handleWithLogOnly(e, res.getString(" proxyPL_Message87") + ABSUtil.getPrintStackTrace(0, -1));
				log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message87") + " " + e.getMessage());
			}
			catch (ServerArchipelException e1) {}
		}
		
		return hlpStr;
	}

    /**
     * Export wearers to garment dispenser.<br>
     * @param proxyPL - logs
     * @param customerID - customer
     * @param minGDCode - lowest dispenser
     * @param maxGDCode - highest dispenser
     * @throws ServerArchipelException
     */
    public void exportWearers(ProxyCallbackProgressListener proxyPL, long customerID, String minGDCode, String maxGDCode) throws ServerArchipelException {
        String path = "";
        Transaction trans = null;
        MyLogFile log = null;
        BufferedWriter file = null;


        int sizeCodeLength = 0;
        boolean isLTS = CustomerCode.LTS.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
        // The company short name selects the width of the size-code fields: 10 characters for the
        // LTS company, 3 for any other, applied to the three blank size-code fields written for
        // each wearer.
        if (isLTS) {
            sizeCodeLength = 10;
        } else {
            sizeCodeLength = 3;
        }

        try {
            trans = TransactionManager.getInstance().getTransaction(session);
            Customer customer = pdCustomer.getCustomerMinimalInfo(trans, customerID);
            log = new MyLogFile("InitialUpload_ExportWearers_Customer" + customer.getNumber() + "_" + ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis())));
            // Get start folder
            proxyPL.setMessage(res.getString(" proxyPL_Message97"));
            try {
                path = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "PATHFORTRANSFERGDINFO");
            } catch (Exception e) {
                proxyPL.setMessage(res.getString(" proxyPL_Message6") + " " + "PATHFORTRANSFERGDINFO" + " " + res.getString("msgnot_defined_"));
                log.write(res.getString(" proxyPL_Message6") + " " + "PATHFORTRANSFERGDINFO" + " " + res.getString("msgnot_defined_"));
                proxyPL.endProcess(session);
                ExceptionHandlerServer.handle(e);
                return;
            }

            // Add customer folder
            path += File.separatorChar + customer.getNumber() + File.separatorChar + "DOWNLOAD";

            // Open fileName

            File dir = new File(path);
            boolean folderCreated = false;
            // Existing folders are reused; when the folder is missing and cannot be created, the
            // export fails through the general catch.
            if (!dir.isDirectory()) {
                folderCreated = dir.mkdirs();
                if (!folderCreated)
                    throw new Exception("Failed to create file!");
            }
            path = dir.getPath();
            //locate file
            String fileName =  path + File.separatorChar + "Wearer.txt";
            try {
                // FileWriter overwrites any existing Wearer.txt, so each run replaces the previous
                // export.
                file = new BufferedWriter(new FileWriter(fileName));
            } catch (Exception ex) {
                proxyPL.setMessage(res.getString("proxyPL_Message301") + " " + fileName + " " + ex.getMessage());
                log.write(res.getString("proxyPL_Message301") + " " + fileName + " " + ex.getMessage());
                proxyPL.endProcess(session);
                ExceptionHandlerServer.handle(ex);
                return;
            }

            // Get data
            ArrayList employments = pdWearerEmployment.getEmploymentsWithGarmentDispenser(trans, customerID, minGDCode, maxGDCode);
            // With no rows the method returns before writing, leaving Wearer.txt created but
            // empty; the writer is closed in the finally block.
            if (employments == null || employments.size() == 0) {
                proxyPL.setMessage(res.getString(" proxyPL_Message98")); // No data found
                log.write(res.getString(" proxyPL_Message98")); // No data found
                proxyPL.endProcess(session);
                log.close();
                return;
            }

            // Write to fileName
            file.write(customer.getSearchName() + "\r\n");
            Calendar cal = Calendar.getInstance();
            // Header line is ddMMHHmm followed by the employment count padded to four digits, e.g.
            // 5 March 14:07 with 37 rows gives "0503140700037". The count is taken before wearers
            // with bad card numbers are skipped, so it can exceed the number of records written.
            file.write(ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.DATE))) +
                    ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MONTH) + 1)) +
                    ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.HOUR_OF_DAY))) +
                    ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MINUTE))) +
                    ABSUtil.LeftPad(String.valueOf(employments.size()), 4, '0') + "\r\n");

            proxyPL.setNoOfUnitsBar(employments.size());

            Iterator it = employments.iterator();
            while (it.hasNext()) {
                WearerEmployment we = (WearerEmployment) it.next();
                proxyPL.setMessage(res.getString(" proxyPL_Message71") + " " + we.getWearer().getWearerNumber()); // wearer
                log.write(res.getString(" proxyPL_Message71") + " " + we.getWearer().getWearerNumber()); // wearer
                // A null card number becomes "" here so the later length checks and padding cannot
                // fail; an empty number is written as ten zeros.
                if (we.getCardNumber() == null)
                   we.setCardNumber("");
                // Card number must contain digits only
                if (!we.getCardNumber().equals("") && !ABSUtil.containsJustDigits(we.getCardNumber())) {
                    proxyPL.setErrorMessage("\t" + res.getString(" proxyPL_ErrorMessage2") + " " + we.getCardNumber() +  " " + res.getString(" proxyPL_ErrorMessage3"));
                    log.write("\t" + res.getString(" proxyPL_ErrorMessage2") + " " + we.getCardNumber() +  " " + res.getString(" proxyPL_ErrorMessage3"));
                    continue;
                }
                // LevelFamilyCode - always 1
                file.write("1");
                // we.WearerNumber - 15 max
                file.write(ABSUtil.LeftPad(String.valueOf(we.getWearer().getWearerNumber()), 15, '0'));
                // Search names are cut to 16 characters or padded on the right with spaces,
                // keeping the record fixed-width; a null search name is not handled and ends the
                // export through the outer catch.
                if (we.getWearer().getSearchName().length() > 16) {
                    file.write(we.getWearer().getSearchName().substring(0, 16));
                    proxyPL.setMessage("\t" + res.getString(" proxyPL_Message72") + " " + we.getWearer().getSearchName() + " " + res.getString(" proxyPL_Message76")); // wearer's description  is truncated to
                    log.write("\t" + res.getString(" proxyPL_Message72") + " " + we.getWearer().getSearchName() + " " + res.getString(" proxyPL_Message76")); // wearer's description  is truncated to
                } else {file.write(ABSUtil.rightPad(we.getWearer().getSearchName(), 16, ' '));}
                // Department
                if (String.valueOf(we.getDistributionPoint().getDepartment().getNumber()).length() > 6) {
                    file.write(String.valueOf(we.getDistributionPoint().getDepartment().getNumber()).substring(0, 6));
                    proxyPL.setMessage("\t" + res.getString(" proxyPL_Message99") + " " + res.getString(" proxyPL_Message83")); // department  is truncated to
                    log.write("\t" + res.getString(" proxyPL_Message99") + " " + res.getString(" proxyPL_Message83")); // department  is truncated to
                } else {file.write(ABSUtil.rightPad(String.valueOf(we.getDistributionPoint().getDepartment().getNumber()), 6, ' '));}
                // Blank + current date (ddmmyyyy)
                file.write(ABSUtil.rightPad("", 15, ' '));
                // Record date is ddmmyyyy from the same Calendar as the header, so header and
                // every record share one timestamp; e.g. 5 March 2024 is written as 05032024.
                file.write(ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.DATE))) + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MONTH) + 1)) + String.valueOf(cal.get(Calendar.YEAR)));

                if (isLTS)
                    file.write(ABSUtil.rightPad("", 10, ' '));
                else
                    file.write("   "); // Ord code x 3

                // Parameter is 90 when all inventory lines hold personalized garments, else 00
                String hlpStr = "";
                hlpStr = "00";

                boolean is90 = false;

                // A failure while checking the inventory lines is handled and the parameter stays
                // "00", so one wearer's error does not stop the export.
                try {
                    is90 = pdWearerEmployment.isAllInvetoryLinesWithPersonalizedGarments(trans, customer.getNumber(), we.getWearer().getWearerNumber());
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }

                if (is90)
                    hlpStr = "90";

                // Dispenser number + Parameter

                file.write(ABSUtil.LeftPad(String.valueOf(we.getGarmentDispenser().getDispenserNumber()), 1, '0') + hlpStr);

                // Card numbers longer than 10 digits keep their first 10, shorter ones are
                // left-padded with zeros, e.g. "12345" becomes "0000012345".
                if (we.getCardNumber().length() > 10) {
                    file.write(we.getCardNumber().substring(0, 10));
                    proxyPL.setMessage("\t" + res.getString(" proxyPL_ErrorMessage2") + " " + we.getCardNumber() + " " + res.getString(" proxyPL_Message84")); // card number is truncated to
                    log.write("\t" + res.getString(" proxyPL_ErrorMessage2") + " " + we.getCardNumber() + " " + res.getString(" proxyPL_Message84")); // card number is truncated to
                    } else {file.write(ABSUtil.LeftPad((we.getCardNumber()), 10, '0'));}

                file.write("00"); // second parameter
                file.write(we.getWearer().getSex()); // 1 place

                // The function field is always 2 characters: blanks when there is no function,
                // otherwise the export code, falling back to the plain code when the export code
                // is null or empty.
                if (we.getWearerFunction() == null) {
                    file.write("  ");
                } else {
                    if ((we.getWearerFunction().getExportGDCode() != null) && (!we.getWearerFunction().getExportGDCode().equals(""))) {
                           if (we.getWearerFunction().getExportGDCode().length() > 2) {
                            file.write(we.getWearerFunction().getExportGDCode().substring(0, 2));
                            proxyPL.setMessage("\t" + res.getString(" proxyPL_Message85") + " " + we.getWearerFunction().getExportGDCode() + " " + res.getString(" proxyPL_Message86")); // WearerFunction.Dispensercode is truncated to
                            log.write("\t" + res.getString(" proxyPL_Message85") + " " + we.getWearerFunction().getExportGDCode() + " " + res.getString(" proxyPL_Message86")); // WearerFunction.Dispensercode is truncated to
                        } else {file.write(ABSUtil.rightPad(we.getWearerFunction().getExportGDCode(), 2, ' '));}
                       } else {
                        proxyPL.setMessage("\t" + res.getString("ExportGDCode_not_found") + " " + res.getString("ExportCodeInstead")); // ExportGDCode not found; Code instead
                        log.write("\t" + res.getString("ExportGDCode_not_found") + " " + res.getString("ExportCodeInstead")); // ExportGDCode not found; Code instead
                        // A null function code is replaced by "" on the object itself so it is
                        // written as two blanks.
                        if (we.getWearerFunction().getCode() == null) {we.getWearerFunction().setCode("");}
                        if (we.getWearerFunction().getCode().length() > 2) {
                            file.write(we.getWearerFunction().getCode().substring(0, 2));
                            proxyPL.setMessage("\t" + res.getString("WearerFunctionCode") + " " + we.getWearerFunction().getCode() + " " + res.getString(" proxyPL_Message86")); // WearerFunction.Code is truncated to
                            log.write("\t" + res.getString("WearerFunctionCode") + " " + we.getWearerFunction().getCode() + " " + res.getString(" proxyPL_Message86")); // WearerFunction.Code is truncated to
                        } else {file.write(ABSUtil.rightPad(we.getWearerFunction().getCode(), 2, ' '));}
                    }

                }

                // Three blank code fields
                file.write(ABSUtil.rightPad("", sizeCodeLength, ' '));
                file.write(ABSUtil.rightPad("", sizeCodeLength, ' '));
                file.write(ABSUtil.rightPad("", sizeCodeLength, ' '));

                file.write(" ");
                file.write("0000");

                // Wearer inactive date
                if (ABSUtil.compareSQLDates(we.getWearer().getDateInactive(), ABSUtil.getABSMaxDate()) != 0) {
                    Calendar cal2 = Calendar.getInstance();
                    cal2.setTime(we.getWearer().getDateInactive());
                    file.write(ABSUtil.fill2chars(String.valueOf(cal2.get(Calendar.DATE))) +
                            ABSUtil.fill2chars(String.valueOf(cal2.get(Calendar.MONTH) + 1)) +
                            String.valueOf(cal2.get(Calendar.YEAR)));
                } else {file.write("        "); } // no inactive date

                file.write("\r\n");
                proxyPL.incrementBar();
            }

            // Finish
            proxyPL.setMessage(res.getString("msgExport_files_for_customer") + " " + customer.getNumber() + " " + res.getString("msgcreated_succesfully_in") + " " + fileName);
            log.write(res.getString("msgExport_files_for_customer") + " " + customer.getNumber() + " " + res.getString("msgcreated_succesfully_in") + " " + fileName);
        }
        catch (ProcessCancelledException e) {
            // A cancelled process returns without ending the progress listener; the finally block
            // still closes the files and releases the transaction.
            return;
        }
        catch (Exception e) {
            proxyPL.setMessage(res.getString(" proxyPL_Message87") + " " + e.getMessage());
            proxyPL.endProcess(session);
            try {if (log != null) log.write(res.getString(" proxyPL_Message87") + " " + e.getMessage());}
                catch (IOException e1) {}
            ExceptionHandlerServer.handle(e);
        }
        finally {
            if (file != null) {
                try {file.close();}
                catch (Exception e) {ExceptionHandlerServer.handleWithLogOnly(e, "");}
            }

            if (log != null) {try {log.close();} catch (IOException e) {} }
            // Runs on every path, including the early returns, so the transaction is always given
            // back.
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

	
	public void exportWearersKR(Transaction trans, ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile log, BufferedWriter file, long customerID, String minGDCode, String maxGDCode, CustomerGarmentDispenser cgd) 
		throws IOException, ServerArchipelException
	{
		Customer customer = pdCustomer.getCustomerMinimalInfo(trans, customerID);
	
		proxyPL.setMessage(res.getString(" proxyPL_Message97"));   
		log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message97"));
		//fetching all employments that are linked to a garment dispenser
		ArrayList employments = pdWearerEmployment.getEmploymentsWithGarmentDispenser(trans, customerID, minGDCode, maxGDCode);

		if(employments!=null && employments.size()!=0){
			proxyPL.setNoOfUnitsBar(employments.size());
			Iterator it = employments.iterator();
			while(it.hasNext()){
				WearerEmployment we = (WearerEmployment)it.next();
				proxyPL.setMessage("\t" + res.getString(" proxyPL_Message71") + " " +  we.getWearer().getWearerNumber());
				log.addMessageLinePlusNewLine("\t" + res.getString(" proxyPL_Message71") + " " +  we.getWearer().getWearerNumber());
				String hlpStr = "";
				// Interface types 3 and 4 write nothing to the file here; each numeric dispenser
				// employment instead adds one string from getAddWearer to recordsUnimat.
				if (!(interfaceType==3 || interfaceType==4))
				{
					//if configured, the customer's employee number is exported instead of the wearer number
					file.write("400");
					// The customer employee number replaces the wearer number only for interface
					// type 2 with a dispenser whose wearer ID field flag is 1; the same rule is
					// repeated for the 600 lines so both record kinds carry the same key.
					boolean useAdminNumber = interfaceType==2 && cgd!=null && cgd.getUseWearerIDField()==1;
					hlpStr = useAdminNumber ? we.getWearer().getCustomerEmployeeNumber() : String.valueOf(we.getWearer().getWearerNumber());
					// Each 400 line is a fixed-width record, so field order and widths set the
					// column positions the receiver reads.
					file.write(ABSUtil.rightPad(hlpStr,12,' '));
					if (we.getCardNumber()==null) we.setCardNumber("");
					file.write(ABSUtil.rightPad(we.getCardNumber(),24,' '));
					file.write(ABSUtil.rightPad(we.getWearer().getSearchName(),40,' '));
					if (we.getWearer().getFirstName()==null) we.getWearer().setFirstName("");
					// First names longer than 20 characters are cut to 20 and a message is logged;
					// shorter names are padded to 20.
					if(we.getWearer().getFirstName().length()>20){
						file.write(we.getWearer().getFirstName().substring(0,20));
						proxyPL.setMessage("\t\t" + res.getString("proxyPL_Message711"));
						log.addMessageLinePlusNewLine("\t\t" + res.getString("proxyPL_Message711"));
					}else{
						file.write(ABSUtil.rightPad(we.getWearer().getFirstName(),20,' '));
					}
					hlpStr =  String.valueOf(customer.getNumber()).trim();
					// Customer and department numbers keep at most 12 characters; cutting them
					// still writes a full 12-character field.
					if(hlpStr.length()>12){
						file.write(ABSUtil.rightPad(hlpStr.substring(0,12),12,' '));
						proxyPL.setMessage("\t\t" + res.getString(" proxyPL_Message120") + " " + res.getString("proxyPL_Message712"));
						log.addMessageLinePlusNewLine("\t\t" + res.getString(" proxyPL_Message120") + " " + res.getString("proxyPL_Message712"));
					}else{
						file.write(ABSUtil.rightPad(hlpStr,12,' '));
					}
					hlpStr =  String.valueOf(we.getDistributionPoint().getDepartment().getNumber()).trim();
					if(hlpStr.length()>12){
						file.write(ABSUtil.rightPad(hlpStr.substring(0,12),12,' '));
						proxyPL.setMessage("\t\t" + res.getString(" proxyPL_Message99") + " " + res.getString("proxyPL_Message712"));
						log.addMessageLinePlusNewLine("\t\t" + res.getString(" proxyPL_Message99") + " " + res.getString("proxyPL_Message712"));
					}else{
						file.write(ABSUtil.rightPad(hlpStr,12,' '));
					}
					
					
					// Enhanced dispensers send the distribution point number in this 12-character
					// field; otherwise the cost center code is sent.
					if(cgd.isEnhanced()){
						hlpStr = String.valueOf(we.getDistributionPoint().getDistributionPointNumber());
					} else
					hlpStr =  we.getDistributionPoint().getCostCenter().getCode();
					file.write(ABSUtil.rightPad(hlpStr,12,' '));
					Calendar cal2 = Calendar.getInstance();
					// Dates are written as eight characters, year then two-digit month then day,
					// e.g. 2 March 2021 becomes 20210302; MONTH counts from zero, hence the 1+.
					cal2.setTime(we.getWearer().getDateActive());
					file.write(String.valueOf(cal2.get(Calendar.YEAR))+
							ABSUtil.fill2chars(String.valueOf(1+cal2.get(Calendar.MONTH)))+
							ABSUtil.fill2chars(String.valueOf(cal2.get(Calendar.DAY_OF_MONTH))));
					cal2.setTime(we.getWearer().getDateInactive());
					file.write(String.valueOf(cal2.get(Calendar.YEAR))+
							ABSUtil.fill2chars(String.valueOf(1+cal2.get(Calendar.MONTH)))+
							ABSUtil.fill2chars(String.valueOf(cal2.get(Calendar.DAY_OF_MONTH))));
					hlpStr = String.valueOf(we.getGarmentDispenser().getDispenserNumber()).trim();
					// Dispenser number and dispense credit have only two characters; a value such
					// as 123 is cut to 12 and a message is logged.
					if(hlpStr.length()>2){
						hlpStr = hlpStr.substring(0,2);
						proxyPL.setMessage("\t" + res.getString("proxyPL_Message702") + " " + res.getString(" proxyPL_Message86"));
						log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message702") + " " + res.getString(" proxyPL_Message86"));
					}
					file.write(ABSUtil.rightPad(hlpStr,2,' '));
					hlpStr = String.valueOf(we.getDispenseCredit()).trim();
					if(hlpStr.length()>2){
						hlpStr = hlpStr.substring(0,2);
						proxyPL.setMessage("\t" + res.getString("proxyPL_Message713") + " " + res.getString(" proxyPL_Message86"));
						log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message713") + " " + res.getString(" proxyPL_Message86"));
					}
					file.write(ABSUtil.rightPad(hlpStr,2,' '));
					
					// With no wearer function, six blanks are written so the line length stays
					// fixed.
					if (we.getWearerFunction()==null)
						file.write(ABSUtil.rightPad(" ",6,' '));
					else
						file.write(ABSUtil.rightPad(we.getWearerFunction().getCode(),6,' '));
					
					// Lines end with CR LF whatever the platform line separator is.
					file.write("\r\n");
				}
				else
				{
					// If the credit sum cannot be read, the error is logged and the wearer is
					// still processed with a maximum of 0.
					long maxGarmNr = 0;					
					try {
						maxGarmNr = pdWearer.getSumDispensCredit(trans, we.getWearer().getID());
					} catch (Exception ex) {
						ExceptionHandlerServer.handle(ex);
						log.addMessageLinePlusNewLine("\t"+res.getString("msgErrorWhenDetMaxNrOfGarm")+" " + we.getWearer().getFullName());
					}
					String garmCode = "";
					if(we.getGarmentDispenser()==null)
						garmCode = "";
					else 
						garmCode = we.getGarmentDispenser().getCode();
					// A dispenser code that is not all digits is logged and produces no record.
					boolean isNum = ABSUtil.containsJustDigits(garmCode);
					if(!isNum)
						log.addMessageLinePlusNewLine("\t" + res.getString("GarmentDisp_NotNumeric1") + " " + garmCode +" " + res.getString("GarmentDisp_NotNumeric2"));
					else
					{
						long deptNumber = 0;
						// The list is created lazily and never cleared here, so records add up
						// across calls on the same instance.
						if (recordsUnimat==null) recordsUnimat = new ArrayList();
						if (we.getDistributionPoint()!=null && we.getDistributionPoint().getDepartment()!=null)
							deptNumber = we.getDistributionPoint().getDepartment().getNumber(); 
						// The function's export code is used when it is non-empty; otherwise the
						// function code is used, and with no function the value is empty.
						hlpStr = getAddWearer(we.getWearer().getWearerNumber(), we.getWearer().getFullName(), we.getWearer(), deptNumber, garmCode, customer, (we.getWearerFunction()==null?"" : ((we.getWearerFunction().getExportGDCode() != null && ! we.getWearerFunction().getExportGDCode().isEmpty()) ? we.getWearerFunction().getExportGDCode() : we.getWearerFunction().getCode())), String.valueOf(we.getWearer().getSex()), log, maxGarmNr, -1, "");
						recordsUnimat.add(hlpStr);
					}
				}
				// Inventory 600 lines follow the 400 line of the same employment, only for types
				// other than 3 and 4.
				if (!(interfaceType==3 || interfaceType==4))
				{
					//fetching employments inventory
					ArrayList winv = pdWearerInventory.getWInvForInitialUpload(trans, we.getID());
					if(winv==null || winv.size()==0){
						proxyPL.setMessage("\t\t" + res.getString("proxyPL_Message714"));
						log.addMessageLinePlusNewLine("\t\t" + res.getString("proxyPL_Message714"));
					}else{
						Iterator it1 = winv.iterator();
						String prdCode = "";
						String sizeCode = "";
						while(it1.hasNext()){
							//WearerInventory has a reference to product and size definition
							WearerInventory wi = (WearerInventory)it1.next();
							prdCode = wi.getProduct().getLegacyProductCode()==null?wi.getProduct().getCode(): wi.getProduct().getLegacyProductCode();
							// A null or empty legacy product code falls back to the product code;
							// this decision overrides the value set on the line above.
							if(wi.getProduct().getLegacyProductCode()==null || wi.getProduct().getLegacyProductCode().equals("")){
								prdCode = wi.getProduct().getCode();
							}else{
								prdCode = wi.getProduct().getLegacyProductCode();
							}
							// Size falls back to its own code only when the legacy size code is
							// null, not when it is empty.
							sizeCode= wi.getSizeDefinition().getLegacySizeCode()==null?wi.getSizeDefinition().getCode():wi.getSizeDefinition().getLegacySizeCode();
							proxyPL.setMessage("\t\t" + res.getString("proxyPL_Message715")+ " " + prdCode + " " + sizeCode);
							log.addMessageLinePlusNewLine("\t\t" + res.getString("proxyPL_Message715")+ " " + prdCode + " " + sizeCode);
							file.write("600");
							boolean useAdminNumber = interfaceType==2 && cgd!=null && cgd.getUseWearerIDField()==1;
							hlpStr = useAdminNumber ? we.getWearer().getCustomerEmployeeNumber() : String.valueOf(we.getWearer().getWearerNumber());
							file.write(ABSUtil.rightPad(hlpStr,12,' '));
							file.write(ABSUtil.rightPad(prdCode,12,' '));
							file.write(ABSUtil.rightPad(sizeCode,12,' '));
							hlpStr = String.valueOf(wi.getDispenseCredit()).trim();
							if(hlpStr.length()>2){
								hlpStr = hlpStr.substring(0,2);
								proxyPL.setMessage("\t\t" + res.getString("proxyPL_Message713") + " " + res.getString(" proxyPL_Message86"));
								log.addMessageLinePlusNewLine("\t\t\t\t" + res.getString("proxyPL_Message713") + " " + res.getString(" proxyPL_Message86"));
							}
							file.write(ABSUtil.rightPad(hlpStr,2,' '));
							
							hlpStr = String.valueOf(wi.getChangesPerWeek()).trim();
							if(hlpStr.length()>2){
								hlpStr = hlpStr.substring(0,2);
								proxyPL.setMessage("\t\t\t\t" + res.getString("proxyPL_Message716") + " " + res.getString(" proxyPL_Message86"));
								log.addMessageLinePlusNewLine("\t\t\t\t" + res.getString("proxyPL_Message716") + " " + res.getString(" proxyPL_Message86"));
							}
							// Changes per week are zero-padded on the left, e.g. 5 becomes 05,
							// while other numeric fields are padded on the right with spaces.
							file.write(ABSUtil.LeftPad(hlpStr,2,'0'));
							
							hlpStr = "0";
							// The last character is 1 for a personalized garment and 0 otherwise.
							if(wi.isPersonalizedGarment())
								hlpStr ="1";
							file.write(hlpStr);
							
							file.write("\r\n");
						}
					}	
				}
				// The bar advances once per employment, matching the unit count set from the list
				// size.
				proxyPL.incrementBar();
			}
		}else{
			proxyPL.setMessage("\t" + res.getString(" proxyPL_Message98"));
			log.addMessageLinePlusNewLine("\t" + res.getString(" proxyPL_Message98"));
		}
	}

	/**
	 * This method exports info about garments in circulation into the ASCII file Garment.txt
	 * in the customer's DOWNLOAD folder.
	 *
	 * @param proxyPL
	 *            - progress listener
	 * @param customerID
	 *            - unified customer code
	 * @param minGDCode -
	 *            minimum garment dispenser code
	 * @param maxGDCode -
	 *            maximum garment dispenser code
	 * @param fromIssueDate -
	 *            from issue date
	 * @param toIssueDate -
	 *            to issue date
	 * @throws ServerArchipelException
	 */
	public void exportGarments(ProxyCallbackProgressListener proxyPL, long customerID, String minGDCode,
			String maxGDCode, Date fromIssueDate, Date toIssueDate) throws ServerArchipelException {
		String path = "";
		Transaction trans = null;
		MyLogFile log = null;
		BufferedWriter file = null;
		try {
			boolean isLTS = CustomerCode.LTS.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());

			boolean isBOH = CustomerCode.BOH.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
			boolean isVOS = CustomerCode.VOS.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
			// The ID code field is 16 characters wide for the LTS, BOH and VOS companies and 15
			// for every other company; longer IDs are cut and shorter ones are zero-padded on the
			// left.
			int IDCodeLength = (isLTS || isBOH || isVOS) ? 16 : 15;
			// Only LTS gets a 10-character size code field; all others get 3. The three blank
			// filler fields near the end of each record use the same width, so the record length
			// depends on the company.
			int sizeCodeLength = isLTS ? 10 : 3;

			trans = TransactionManager.getInstance().getTransaction(session);

			// find customer info
			Customer customer = pdCustomer.getCustomerMinimalInfo(trans, customerID);
			log = new MyLogFile("InitialUpload_ExportGarments_Customer" +
					customer.getNumber() + res.getString("KEY3") +
					ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis())));
			log.write(res.getString("msgProcess_started_on") + " " + new java.util.Date());
			proxyPL.setMessage(res.getString(" proxyPL_Message88"));
			log.write(res.getString(" proxyPL_Message88"));
			boolean exportSecondary = false;
			try {
				path = AppServer.getInstance().getStringSettingValue(
						session.getCurrentBusinessUnit().getPlant(),
						"PATHFORTRANSFERGDINFO");
			} catch (Exception e) {
				proxyPL.setMessage(res.getString(" proxyPL_Message6") + " "
						+ "PATHFORTRANSFERGDINFO" + " "
						+ res.getString("msgnot_defined_"));
				proxyPL.endProcess(session);
				log.write(res.getString(" proxyPL_Message6") + " "
						+ "PATHFORTRANSFERGDINFO" + " "
						+ res.getString("msgnot_defined_"));
				ExceptionHandlerServer.handle(e);
				return;
			}
			try {
				exportSecondary = AppServer.getInstance().getBooleanSettingValue(
						session.getCurrentBusinessUnit().getPlant(),
						"EXPORTSECONDARYIDCODE");
			} catch (Exception e) {
				proxyPL.setMessage(res.getString(" proxyPL_Message6") + " "
						+ "EXPORTSECONDARYIDCODE" + " "
						+ res.getString("msgnot_defined_"));
				log.write(res.getString(" proxyPL_Message6") + " "
						+ "EXPORTSECONDARYIDCODE" + " "
						+ res.getString("msgnot_defined_"));
				proxyPL.endProcess(session);
				ExceptionHandlerServer.handle(e);
				return;
			}
			// Output goes to <PATHFORTRANSFERGDINFO>/<customer number>/DOWNLOAD, and the folder is
			// created if it is missing.
			path += File.separatorChar + customer.getNumber() + File.separatorChar + "DOWNLOAD";
			File dir = new File(path);
			boolean folderCreated = false;
			if (!dir.isDirectory()) {
				folderCreated = dir.mkdirs();
				if (!folderCreated) {
					throw new Exception("Failed to create file!");
				}
			}
			path = dir.getPath();
			String fileName = path + File.separatorChar + "Garment.txt";
			// create file
			try {
				// FileWriter truncates any existing Garment.txt, so an earlier export is
				// overwritten before the garment query runs.
				file = new BufferedWriter(new FileWriter(fileName));
			} catch (Exception ex) {
				proxyPL.setMessage(res.getString("proxyPL_Message301") + " " + fileName + " " + ex.getMessage());
				proxyPL.endProcess(session);
				log.write(res.getString("proxyPL_Message301") + " " + fileName + " " + ex.getMessage());
				ExceptionHandlerServer.handle(ex);
				return;
			}

			ArrayList garments = pdWearerEmployment.getGarmentsInCirculation(
					trans, customerID, minGDCode, maxGDCode,
					fromIssueDate, toIssueDate);
			// When there are no garments the method returns before anything is written, so
			// Garment.txt is left open and empty, the transaction is never committed, and
			// endProcess is not called on this path.
			if (garments == null || garments.size() == 0) {
				proxyPL.setMessage(res.getString(" proxyPL_Message89"));
				log.write(res.getString(" proxyPL_Message89"));
				return;
			}
			// write head line -- customer's name
			file.write(customer.getSearchName() + "\r\n");
			// write second line - date, time and number of garments
			Calendar cal = Calendar.getInstance();
			// Second header line is DDMMHHmm plus the garment count zero-padded to 4 digits, e.g.
			// 5 March 14:07 with 37 garments gives "050314070037"; Calendar months are 0-based,
			// hence the 1 +.
			file.write(ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)))
					+ ABSUtil.fill2chars(String.valueOf(1 + cal.get(Calendar.MONTH)))
					+ ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)))
					+ ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MINUTE)))
					+ ABSUtil.LeftPad(String.valueOf(garments.size()), 4, '0')
					+ "\r\n");
			proxyPL.setNoOfUnitsBar(garments.size());
			String prdCode = "";
			String sizeCode = "";
			Iterator it = garments.iterator();
			long prevWearer = -1;
			UniqueItemNonPool ui;
			while (it.hasNext()) {
				ui = (UniqueItemNonPool)it.next();
				// A wearer message is logged only when the wearer number changes, so it appears
				// once per run of consecutive garments for the same wearer.
				if (prevWearer != ui.getWearerEmployment().getWearer().getWearerNumber()) {
					proxyPL.setMessage(res.getString(" proxyPL_Message71")+" "+ui.getWearerEmployment().getWearer().getWearerNumber());
					log.write(res.getString(" proxyPL_Message71")+" "+ui.getWearerEmployment().getWearer().getWearerNumber());
					prevWearer = ui.getWearerEmployment().getWearer().getWearerNumber();
				}
				// With EXPORTSECONDARYIDCODE on, a garment with a null or empty secondary ID is
				// skipped, but the bar still advances so the progress count matches
				// garments.size() from the header.
				if (exportSecondary && (ui.getSecondaryID() == null || ui.getSecondaryID().equals(""))) {
					proxyPL.setMessage("\t"+res.getString(" proxyPL_Message92") +
							" " + ui.getPrimaryID()	+ "." + res.getString("Line_not_exported"));
					log.write("\t"+res.getString(" proxyPL_Message92") +
							" " + ui.getPrimaryID()	+ "." + res.getString("Line_not_exported"));
					proxyPL.incrementBar();
					continue;
				}
				if (exportSecondary) {
					proxyPL.setMessage("\t"+res.getString(" proxyPL_Message94")+
							" " + ui.getSecondaryID());
					log.write("\t"+res.getString(" proxyPL_Message94")+
							" " + ui.getSecondaryID());
				} else {
					proxyPL.setMessage("\t"+res.getString(" proxyPL_Message90")+
							" " + ui.getPrimaryID());
					log.write("\t"+res.getString(" proxyPL_Message90")+
							" " + ui.getPrimaryID());
				}
				// Every garment record starts with record type "2". The field widths below are
				// fixed because the receiving side reads by column position.
				file.write("2");
				// write the wearer number
				file.write(ABSUtil.LeftPad(String.valueOf(ui.getWearerEmployment().getWearer().getWearerNumber()), 15, '0'));
				String hlpStr = ui.getWearerEmployment().getWearer().getSearchName();
				if (hlpStr.length() > 16) {
					hlpStr = hlpStr.substring(0, 16);
				}
				file.write(ABSUtil.rightPad(hlpStr, 16, ' '));
				// write the garment type
				prdCode = (ui.getProduct().getLegacyProductCode() == null) ?
						ui.getProduct().getCode() : ui.getProduct().getLegacyProductCode();
				// An empty legacy product code falls back to the product code just like a null one
				// does; this overrides the conditional assigned just above.
				if (ui.getProduct().getLegacyProductCode() == null
						|| ui.getProduct().getLegacyProductCode().equals("" ))
					prdCode = ui.getProduct().getCode();
				else
					prdCode = ui.getProduct().getLegacyProductCode();
				// The garment type field is a fixed 6 characters, e.g. "ABCDEFGH" is written as
				// "ABCDEF" and reported as truncated, while "AB" becomes "AB    ".
				if (prdCode.length() > 6) {
					file.write(prdCode.substring(0, 6));
					proxyPL.setMessage("\t"+res.getString(" proxyPL_Message91") + " " + prdCode + " " +
							res.getString(" proxyPL_Message83"));
					log.write("\t"+res.getString(" proxyPL_Message91") + " " + prdCode + " " +
							res.getString(" proxyPL_Message83"));
				} else {
					file.write(ABSUtil.rightPad(prdCode, 6, ' '));
				}
				// write the ID Code
				if	(!exportSecondary) {
					if (ui.getPrimaryID().length() > IDCodeLength) {
						file.write(ui.getPrimaryID().substring(0,IDCodeLength));
						proxyPL.setMessage("\t"+res.getString(" proxyPL_Message90")+
								" " + ui.getPrimaryID() + " " +
								res.getString(" proxyPL_Message93_2") + IDCodeLength + res.getString(" proxyPL_Message93_3") + IDCodeLength + " " + res.getString(" proxyPL_Message93_4"));
						log.write("\t"+res.getString(" proxyPL_Message90")+
								" " + ui.getPrimaryID() + " " +
								res.getString(" proxyPL_Message93_2") + IDCodeLength + res.getString(" proxyPL_Message93_3") + IDCodeLength + " " + res.getString(" proxyPL_Message93_4"));
					} else {
						file.write(ABSUtil.LeftPad(ui.getPrimaryID(), IDCodeLength, '0'));
					}
				} else {
					if (ui.getSecondaryID().length() > IDCodeLength) {
						file.write(ui.getSecondaryID().substring(0,IDCodeLength));
						proxyPL.setMessage("\t"+res.getString(" proxyPL_Message94")+
								" " + ui.getSecondaryID() + " " +
								res.getString(" proxyPL_Message93_2") + IDCodeLength + res.getString(" proxyPL_Message93_3") + IDCodeLength + " " + res.getString(" proxyPL_Message93_4"));
						log.write("\t"+res.getString(" proxyPL_Message94")+
								" " + ui.getSecondaryID() + " " +
								res.getString(" proxyPL_Message93_2") + IDCodeLength + res.getString(" proxyPL_Message93_3") + IDCodeLength + " " + res.getString(" proxyPL_Message93_4"));
					} else {
						file.write(ABSUtil.LeftPad(ui.getSecondaryID(), IDCodeLength, '0'));
					}
				}
				// write the last issue date
				if (ui.getUniqueItemFixedInfo().getLastIssueDate() == null ) {
					// A garment with no last issue date gets today's date instead, so this field
					// is never empty.
					cal.setTime(new Timestamp(System.currentTimeMillis()));
				} else {
					cal.setTime(ui.getUniqueItemFixedInfo().getLastIssueDate());
				}
				// The issue date is written as DDMMYYYY, e.g. 5 March 2024 gives "05032024".
				file.write(ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.DAY_OF_MONTH))) +
						ABSUtil.fill2chars(String.valueOf(1 + cal.get(Calendar.MONTH))) +
						String.valueOf(cal.get(Calendar.YEAR)));
				// write the size code
				sizeCode = (ui.getSizeDefinition().getLegacySizeCode() == null) ?
						ui.getSizeDefinition().getCode() : ui.getSizeDefinition().getLegacySizeCode();
				if (sizeCode.length() > sizeCodeLength) {
					file.write(sizeCode.substring(0,sizeCodeLength));
					proxyPL.setMessage("\t"+res.getString(" proxyPL_Message95") + " " + sizeCode + " "
							+ res.getString(" proxyPL_Message96"));
					log.write("\t"+res.getString(" proxyPL_Message95") + " " + sizeCode + " "
							+ res.getString(" proxyPL_Message96"));
				} else {
					file.write(ABSUtil.rightPad(sizeCode, sizeCodeLength,' '));
				}
				// garment dispenser number, followed by "90" when all inventory lines have personalized garments
				hlpStr = "";
				// The flag stays "00" when the lookup throws; the error is handled and that record
				// is still written.
				hlpStr = "00";
				boolean is90 = false;
				try {
					// This lookup runs once per garment, not once per wearer, even when
					// consecutive garments belong to the same wearer.
					is90 = pdWearerEmployment.isAllInvetoryLinesWithPersonalizedGarments(trans, customer.getNumber(), ui.getWearerEmployment().getWearer().getWearerNumber());
				} catch (Exception ex) {
					ExceptionHandlerServer.handle(ex);
				}
				if (is90) {
					hlpStr = "90";
				}
				// A padding length of 1 only ensures at least one digit; a dispenser number with
				// more digits is written in full, which shifts every following column.
				file.write(ABSUtil.LeftPad(String.valueOf(ui.getWearerEmployment().getGarmentDispenser().getDispenserNumber()), 1, '0') +
						hlpStr);
				// fixed filler fields
				file.write("0000000000");
				file.write("00");
				file.write(" ");
				file.write("  ");
				file.write(ABSUtil.rightPad("", sizeCodeLength,' '));
				file.write(ABSUtil.rightPad("", sizeCodeLength,' '));
				file.write(ABSUtil.rightPad("", sizeCodeLength,' '));
				file.write(ui.getUniqueItemFixedInfo().getQualityGrade().isNewGarment() ? "N" : "G");
				file.write(ABSUtil.LeftPad(String.valueOf(ui.getWashesTotal()), 4, '0'));
				file.write("        ");
				file.write("\r\n");
				proxyPL.incrementBar();
			}
			trans.commit();
			proxyPL.setMessage(res.getString("msgExport_files_for_customer")+" "+customer.getNumber()+" "+res.getString("msgcreated_succesfully_in")+" "+fileName);
			log.write(res.getString("msgExport_files_for_customer")+" "+customer.getNumber()+" "+res.getString("msgcreated_succesfully_in")+" "+fileName);
		} catch (ProcessCancelledException ex) {
			return;
		} catch (Exception ex) {
			proxyPL.setMessage(res.getString(" proxyPL_Message87")+" "+ex.getMessage());
			proxyPL.endProcess(session);
			try {
				if (log != null) {
					log.write(res.getString(" proxyPL_Message87")+" "+ex.getMessage());
				}
			} catch (IOException e) {
			}
			ExceptionHandlerServer.handle(ex);
			return;
		} finally {
			if (file != null) {
				try {
					file.close();
				} catch (Exception ex) {
					ExceptionHandlerServer.handleWithLogOnly(ex, "");
				}
			}
			if (log != null) {
				try {
					log.close();
				} catch (IOException e) {
				}
			}
			// The transaction is released on every path, including the early returns taken inside
			// the try block.
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Delegates to the full overload of exportGarmentsKR.
	 */
	public void exportGarmentsKR(Transaction trans, ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile log,
			BufferedWriter file, long customerID, String minGDCode,
			String maxGDCode, Date fromIssueDate, Date toIssueDate) throws IOException, ServerArchipelException {
		exportGarmentsKR(trans, proxyPL, log, file, customerID, minGDCode,
				maxGDCode, fromIssueDate, toIssueDate, false, null);
	}

	

	/**
	 * Export of the garments in circulation of a customer for a KR garment dispenser
	 * 
	 * @throws IOException
	 * @throws ServerArchipelException 
	 */
	public void exportGarmentsKR(Transaction trans,
			ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile log, BufferedWriter file, long customerID, 
			String minGDCode, String maxGDCode,
			Date fromIssueDate, Date toIssueDate, boolean includeAssigned,CustomerGarmentDispenser cgd) throws IOException, ServerArchipelException {

		Customer customer = pdCustomer.getCustomerMinimalInfo(trans, customerID);
		proxyPL.setMessage(res.getString(" proxyPL_Message88"));
		log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message88"));
		prodCodeIssue = new ArrayList();
		boolean exportSecondary = false;
		try {
			// If the setting cannot be read, the export for this customer stops before any garment
			// is read or written.
			exportSecondary = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "EXPORTSECONDARYIDCODE");
		} catch (Exception e) {
			proxyPL.setMessage(res.getString(" proxyPL_Message6") + " " + "EXPORTSECONDARYIDCODE" + " " + res.getString("msgnot_defined_"));
			log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message6") + " " + "EXPORTSECONDARYIDCODE" + " " + res.getString("msgnot_defined_"));
			ExceptionHandlerServer.handle(e);
			return;
		}
		
		ArrayList garments = pdWearerEmployment.getGarmentsInCirculation(trans, customerID,   
				minGDCode, maxGDCode,
				fromIssueDate, toIssueDate, includeAssigned);
		
		//If no garments to issue
		if (garments == null || garments.size() == 0){
			proxyPL.setMessage("\t" + res.getString(" proxyPL_Message89"));
			log.addMessageLinePlusNewLine("\t" + res.getString(" proxyPL_Message89"));
			return;
		}
		
		// recordsUnimat is created only once and never cleared here, so records from earlier calls
		// on the same object are kept and added to.
		if (recordsUnimat == null)
			recordsUnimat = new ArrayList();
		Customer cust = null;
		
		try {
			cust = pdCustomer.getCustomerMinimalInfo(trans, customerID);
		} catch (Exception ex){
			ExceptionHandlerServer.handle(ex);
		}
		proxyPL.setNoOfUnitsBar(garments.size());
		Iterator it = garments.iterator();
		long prevWearer = -1;
		
		String prdCode = "";
		String sizeCode = "";
		
		while (it.hasNext()) {
			UniqueItemNonPool ui = (UniqueItemNonPool) it.next();
			// Garments are expected grouped by wearer; the wearer heading is logged only when the
			// wearer number changes from the previous garment.
			if (prevWearer != ui.getWearerEmployment().getWearer().getWearerNumber()){
				proxyPL.setMessage("\t" + res.getString(" proxyPL_Message71") + " " + ui.getWearerEmployment().getWearer().getWearerNumber());
				log.addMessageLinePlusNewLine("\t" + res.getString(" proxyPL_Message71") + " " + ui.getWearerEmployment().getWearer().getWearerNumber());
			prevWearer = ui.getWearerEmployment().getWearer().getWearerNumber();
			}
			
			// With EXPORTSECONDARYIDCODE on, a garment without a secondary ID produces no record;
			// the bar is still incremented so the count matches the size set by setNoOfUnitsBar.
			if (exportSecondary &&  (ui.getSecondaryID() == null || ui.getSecondaryID().equals(""))){
				proxyPL.setMessage("\t" + res.getString(" proxyPL_Message92") + " " +  ui.getPrimaryID() + "." + res.getString("Line_not_exported"));
				log.addMessageLinePlusNewLine("\t" + res.getString(" proxyPL_Message92") + " " +  ui.getPrimaryID() + "." + res.getString("Line_not_exported"));
				proxyPL.incrementBar();
				continue;
			} else if (exportSecondary){
				proxyPL.setMessage("\t" +res.getString(" proxyPL_Message94") + " " + ui.getSecondaryID());
				log.addMessageLinePlusNewLine("\t" + res.getString(" proxyPL_Message94") + " " + ui.getSecondaryID());
			} else {
				proxyPL.setMessage("\t\t" + res.getString(" proxyPL_Message90") + " " + ui.getPrimaryID());
				log.addMessageLinePlusNewLine("\t\t" + res.getString(" proxyPL_Message90") + " " + ui.getPrimaryID());
			}
			
			// prdCode uses the legacy product code when it is non-null and non-empty, otherwise
			// the product code; the next if/else decides the final value, so an empty legacy code
			// falls back to the product code.
			prdCode = ui.getProduct().getLegacyProductCode() == null? ui.getProduct().getCode(): ui.getProduct().getLegacyProductCode();
			if (ui.getProduct().getLegacyProductCode() != null && !ui.getProduct().getLegacyProductCode().equals(""))
				prdCode = ui.getProduct().getLegacyProductCode();
			else
				prdCode = ui.getProduct().getCode();
			
			// Unlike the product code, an empty (non-null) legacy size code is kept as is and
			// written as a blank 12-character field.
			sizeCode = ui.getSizeDefinition().getLegacySizeCode() == null? ui.getSizeDefinition().getCode(): ui.getSizeDefinition().getLegacySizeCode();
			
			// interface types 3 and 4 collect issue records instead of writing file lines
			if (interfaceType == 3 || interfaceType == 4) {

				prdCode = ui.getProduct().getLegacyProductCode() == null? ui.getProduct().getCode(): ui.getProduct().getLegacyProductCode();
				String expID = ui.getPrimaryID(); 
				if (exportSecondary){
					expID = ui.getSecondaryID();
				}
				if (ui.getProduct().getLegacyProductCode() != null && !ui.getProduct().getLegacyProductCode().equals(""))
					prdCode = ui.getProduct().getLegacyProductCode();
				else
					prdCode = ui.getProduct().getCode();

				// Issue records are built only for dispensers whose code is all digits; any other
				// dispenser code is logged and its garment is skipped, though the progress bar
				// still advances.
				if (ABSUtil.containsJustDigits(ui.getWearerEmployment().getGarmentDispenser().getCode())){
					String hlpStr = getIssueGarmentsToWearer(trans, ui.getWearerEmployment().getWearer().getWearerNumber(),
							ui.getWearerEmployment().getWearer(), expID, prdCode, sizeCode, ui.getWearerEmployment().getGarmentDispenser().getCode(), cust, -1, ui.getProduct().getCode(), log);
					recordsUnimat.add(hlpStr);
					// prodCodeIssue keeps each product code once, however many garments carry it.
					if (!prodCodeIssue.contains(prdCode))
						prodCodeIssue.add(prdCode);
				} else {
					log.addMessageLinePlusNewLine("\t" + res.getString("GarmentDisp_NotNumeric1") + " " + ui.getWearerEmployment().getGarmentDispenser().getCode() + " " +  res.getString("GarmentDisp_NotNumeric2"));
				}
				proxyPL.incrementBar();
				continue;
			}
			
			// Fixed-width record: "500", two 24-character IDs, 12-character product, size, wearer
			// and customer fields, a 2-character dispenser number, then CRLF. That gives 3 + 48 +
			// 48 + 2 = 101 characters before the line end.
			file.write("500"); // record number
			String hlpStr="";
			
			if (exportSecondary){
				hlpStr = ui.getSecondaryID(); // itemIdentifier
				file.write(ABSUtil.rightPad(hlpStr, 24, ' '));

				hlpStr = ui.getPrimaryID(); // itemIdentifier
				file.write(ABSUtil.rightPad(hlpStr, 24, ' '));
			} else {
				hlpStr = ui.getPrimaryID(); // itemIdentifier
				file.write(ABSUtil.rightPad(hlpStr, 24, ' '));

				hlpStr = ""; // itemIdentifier
				file.write(ABSUtil.rightPad(hlpStr, 24, ' '));
			}
			
			file.write(ABSUtil.rightPad(prdCode, 12, ' '));

			file.write(ABSUtil.rightPad(sizeCode, 12, ' '));
			
			// For a pool dummy wearer, the garment with sequence number 2 is written with a blank
			// wearer field.
			if (ui.getWearerEmployment().getWearer().isDummyForPool() && ui.getGarmentSequenceNumber() == 2 )
				hlpStr = "";
			else {
				// The customer employee number replaces the wearer number only for interface type
				// 2 when the dispenser settings ask for the wearer ID field.
				boolean useAdminNumber = interfaceType == 2 && cgd != null && cgd.getUseWearerIDField() == 1;
				hlpStr = useAdminNumber ? ui.getWearerEmployment().getWearer().getCustomerEmployeeNumber()
					: String.valueOf(ui.getWearerEmployment().getWearer().getWearerNumber());
			}
			file.write(ABSUtil.rightPad(hlpStr, 12, ' '));

			hlpStr = String.valueOf(customer.getNumber());
			file.write(ABSUtil.rightPad(hlpStr, 12, ' '));

			hlpStr = String.valueOf(ui.getWearerEmployment().getGarmentDispenser()
					.getDispenserNumber()).trim();
			// The dispenser field holds 2 characters, so a longer number is cut, e.g. "123"
			// becomes "12", and a warning is logged.
			if (hlpStr.length() > 2) {
				hlpStr = hlpStr.substring(0, 2);
				proxyPL.setMessage("\t" + res.getString("proxyPL_Message702") + " " + res.getString(" proxyPL_Message86"));
				log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message702") + " " + res.getString(" proxyPL_Message86"));
			}
			
			file.write(ABSUtil.rightPad(hlpStr, 2, ' '));
			file.write("\r\n");
			proxyPL.incrementBar();
		}
		// Commits only after every line is written or collected; the early returns above leave
		// without committing.
		trans.commit();
	}

	/**
	 * Export to Garment Dispenser
	 * 
	 * @throws ServerArchipelException 
	 */
	public void exportToGarmentDispenser(Transaction trans, PlantProcess plantprocess) throws ServerArchipelException {
		AbsLogProcessJob absLogProcessJob = plantprocess.getAbsLogProcessJob();
		long absLogProcessJobID = -1;
		int systemSettingLogDestination = 1;
		
		ScheduledProcessLogFile log = null;
        
        try {
    		int chset = 0;
    		try {
    			chset = AppServer.getInstance().getIntSettingValue(plantprocess.getPlant(),  "EXPORTCHARSET");
    		} catch (Exception ex){
    			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting EXPORTCHARSET");
    			chset = 0;
    		}
    		// Failure to read EXPORTCHARSET falls back to setting value 0 instead of aborting the
    		// export.
    		charsetName = ABSUtil.getCharsetForSystemSetting(chset);
			asciiCharset 	= Charset.forName(charsetName);

        	processPlant = plantprocess.getPlant();
        	
    		if (absLogProcessJob != null){
    	         absLogProcessJobID = absLogProcessJob.getID();
    	         // With a job attached, the destination is 2 when the job also writes to a file,
    	         // otherwise 0; without a job it stays 1.
    	         systemSettingLogDestination = absLogProcessJob.isWriteAlsoInFile() ? 2 : 0;
    		}
            log = new ScheduledProcessLogFile("ExportGarmentDispenser", ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis())),absLogProcessJobID ,systemSettingLogDestination){
            	   @Override
            	   public void addMessageLine(String msg, int priority, boolean addNewLine) throws ServerArchipelException {
            		   // When a message contains the text of proxyPL_Message871, the current stack
            		   // trace is also written to the server log.
            		   if (msg != null && msg.indexOf(res.getString(" proxyPL_Message871")) >= 0)
            		   ExceptionHandlerServer.addToLog(new Timestamp(System.currentTimeMillis()) + " " + ABSUtil.getPrintStackTrace(0, -1 ));
            		   
            		   super.addMessageLine( msg,  priority,  addNewLine);
            	   }
            	   
            };
			
    		// The five exports run in this order on one transaction; an exception in any of them
    		// rolls back the whole transaction and skips the ones after it.
    		exportToLCTGarmentDispenser(trans,log,  plantprocess);
    		exportToKRGarmentDispenser(trans,  log,  plantprocess);
    		exportToUNIMATGarmentDispenser(trans, log,  plantprocess);
    		exportABSStandardGarmentDispenser(trans,log,  plantprocess);
    		exportWalkAndClosetGarmentDispenser(trans,log,  plantprocess);

		} catch (Exception e) {
			trans.rollback();
			try {
				// An error while logging the failure is ignored so that the original exception
				// still gets handled.
				log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message87") + " " + e.getMessage());
			} catch (ServerArchipelException e1) {
			}
			ExceptionHandlerServer.handle(e);
			return;
		} finally {
			// The log is closed on every path, including failures, as long as it was created.
			if (log != null) {
				try {
					log.end(true);
				} catch (ServerArchipelException e) {
				}
			}
		}
	}

	/**
	 * Enhanced names use a lowercase "s" plus a full timestamp with seconds, e.g.
	 * s20240305143012.dat. The classic name encodes the month in one character, so it stays short.
	 */
	private String getKRFileName(boolean isEnhanced){
		if (isEnhanced){
			String result = "s";
			result = result + new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
			return result + ".dat";
		}
		String result = "S";
		Calendar cal= Calendar.getInstance();
		int month = cal.get(Calendar.MONTH) + 1;
		// Months 1-9 are written as digits and 10, 11 and 12 as A, B and C. For example, 5 March
		// 09:07 gives S3050907.TXT, so names repeat within the same minute and again each year.
		if( month < 10 ){
			result = result + String.valueOf(month);
		} else
		if( month == 10 ){
			result = result + "A";
		} else
		if( month == 11 ){
			result = result + "B"; 
		} else{
			result = result + "C";
		}
			
		result = result 
			+ ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)))
			+ ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)))
			+ ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MINUTE)));
		return result + ".TXT";
	}

	
	// !!! CustomersToExport can be one or several
	// customers and process logging should give
	// details per customer !!!
	public void exportToKRGarmentDispenser(Transaction trans, ScheduledProcessLogFile log, PlantProcess plantprocess) throws ServerArchipelException {
		
		// Every transaction that is handled, whether written, filtered out or errored, gets this
		// status stored. The only exceptions are type 90, types that fall to the default branch,
		// and lines dropped by a continue.
		Status statusExported = new Status(AppServer.getInstance().getStatusID("GD", "20", session.getLocale()));
		
		String errorMsg = null;
		
		long nrTransExportedAll = 0;
		long nrTransAll = 0;
		long nrErrorsAll = 0;
		
		try {
			boolean exportSecondary = false;
			String path;
			// The sentinel "-1" means "no fixed code". Record 400 then writes the looked-up
			// dispenser number instead of the setting value.
			String ssGarmentDispenserFixCode = "-1";
			
			// errorMsg is set before each lookup so the catch reports the setting that was being
			// read. The third lookup does not reset it, so a failure there is reported under
			// EXPORTSECONDARYIDCODE.
			try {
				errorMsg = res.getString(" proxyPL_Message6") + " " + 
							
							"PATHFORTRANSFERGDINFO" + " "+ res.getString("msgnot_defined_");
				path = AppServer.getInstance().getStringSettingValue(plantprocess.getPlant(), "PATHFORTRANSFERGDINFO");
				
				errorMsg = res.getString(" proxyPL_Message6") + " " + 
				
				"EXPORTSECONDARYIDCODE" + " "+ res.getString("msgnot_defined_");
				exportSecondary = AppServer.getInstance().getBooleanSettingValue(plantprocess.getPlant(), "EXPORTSECONDARYIDCODE");
				
				ssGarmentDispenserFixCode = AppServer.getInstance().getStringSettingValue(plantprocess.getPlant(), "GARMENTSDISPENSERFIXCODE");
			} catch (Exception e) {
				log.addMessageLinePlusNewLine(errorMsg, 3);
				ExceptionHandlerServer.handle(e);
				return;
			}
			
			// java.sql.Date is used here so that it can be compared with customer.getDateActive()
			// through compareSQLDates.
			java.util.Date now = new Date(System.currentTimeMillis());
			
			ArrayList customers = pdCustomerGarmentDispenser.getCustomersToExport(trans, plantprocess.getPlant().getID(), 2, 2);
			if (customers == null || customers.size() == 0) {
				return;
			}

			for (Iterator it = customers.iterator(); it.hasNext();) {
				
				// Check if interface for customer allows dates for export
 
				ArrayList gdNATransactions = new ArrayList();
				
				Customer customer = (Customer)it.next();
				log.addMessageLinePlusNewLine(res.getString("Customer") + " "+customer.getNumber() + " " + res.getString("msgInterfaceKR"));
				
				// A customer whose active date is still in the future is skipped, and no file is
				// created for them.
				if(ABSUtil.compareSQLDates(customer.getDateActive(), now)>0) {
					log.addMessageLinePlusNewLine("\t" + res.getString("msgNoExportInterfaceDate") + " " + customer.getDateActive());
					continue;
				}
				
				// Not for database SMG: recalled non-pool items get a return to stock or rag transaction
				if (!"SMG".equals(AppServer.getInstance().getDatabaseCode())) {
					ArrayList uiRecall = pdUniqueItem.getNonPoolItemsForRecall(trans,customer.getID());			
					if(uiRecall!=null && uiRecall.size() > 0){
						for(Iterator uiRecallIt = uiRecall.iterator(); uiRecallIt.hasNext(); ){
							UniqueItemNonPool ui = (UniqueItemNonPool)uiRecallIt.next();
							pdWearerEmployment.createGDTransactionForReturnToStockOrRag(trans, ui.getBusinessUnit(), ui.getWearerEmployment(), ui, ui.getSizeDefinition(), null, false);
						}
					}
				}
				
				// The file is still written when the list is empty: it then holds just the header
				// and the 999 trailer.
				ArrayList transactions = pdGDTransaction.getCollectionToExport(trans, customer.getID(), 2);
				if (transactions == null || transactions.size() == 0) {
					log.addMessageLinePlusNewLine("\t" + res.getString("There_are_no2"));
				} 
				nrTransAll += transactions.size();
				
				// Each customer writes to <path>/<customer number>/DOWNLOAD, and the folder is
				// created when it does not exist. If creation fails, the exception goes to the
				// outer catch, which rolls back the whole run.
				String path2 = path + File.separatorChar + customer.getNumber() + File.separatorChar + "DOWNLOAD";

				// Check if directory path exists if no, create !
				File dir = new File(path2);
				boolean folderCreated = false;
				if (!dir.isDirectory()) {
					folderCreated = dir.mkdirs();
					if(!folderCreated)
						throw new Exception("Failed to create file!");
				}
				
				// Set the path to the new created directory
				path2 = dir.getPath();
				
				CustomerGarmentDispenser cgd = new CustomerGarmentDispenser(customer.getID());
				pdCustomerGarmentDispenser.loadInfo(trans, cgd);
				
				String fileNameKR = getKRFileName(cgd.isEnhanced());
				
				String fileName = path2 + File.separatorChar + fileNameKR;				
				File tempKRFile = null;
				
				// The file is first written under a temporary name in the same directory and
				// renamed in the finally block, so readers never see a partial file. The prefix is
				// the base name up to and including the dot. For example, "ABC.dat" gives the
				// prefix "ABC." and a temporary file like "ABC.123.tmp".
				if(cgd.isEnhanced()){
					tempKRFile = File.createTempFile(fileNameKR.substring(0,fileNameKR.indexOf(".dat")+1), ".tmp",dir);
				} else {
					tempKRFile = File.createTempFile(fileNameKR.substring(0,fileNameKR.indexOf(".TXT")+1), ".TMP", dir);
				}
					
				BufferedWriter file = null;
				boolean fileComplete = false;
				
				try {
					
					// create and open the file
					try {
						// If the file cannot be opened, this customer is skipped. The finally
						// block still runs but does nothing, because file is null.
						file = new BufferedWriter(new FileWriter(tempKRFile));
					} catch (Exception ex) {
						log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message301") + " " + fileName + " " + ex.getMessage());
						ExceptionHandlerServer.handle(ex);
						continue;
					}
					// Header record "000" holds the file name padded to 40 characters and a
					// timestamp built from two-character parts, with the month counted from 1.
					file.write("000");
					file.write("  "); 
					String hlpStr = fileNameKR;
					hlpStr = ABSUtil.rightPad(hlpStr, 40, ' ');
					file.write(hlpStr);
					file.write("  ");
					Calendar cal = Calendar.getInstance();
					file.write(ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.YEAR))) + 
								ABSUtil.fill2chars(String.valueOf(1+cal.get(Calendar.MONTH))) + 
								ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.DAY_OF_MONTH))) + 
								ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.HOUR_OF_DAY))) + 
								ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MINUTE))) + 
								ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.SECOND))));
					file.write("\r\n");
					
					//----------------------------------------------------------------------------
					// create a reference collection to check if current transaction type 
					// has to be exported or skipped; we do this, because for enhanced
					// interface, we export now 600 and 601 transaction types
					// if a customer is recorded as not enhanced then the 600 and 601
					// transaction types are excluded
					ArrayList<Integer> transactionsExcludedFromExportToGD = new ArrayList<Integer>();
					// Dispenser records 400 and 401 (types 10 to 14) are left out when
					// isExportToGD is off. Entitlement records 600 and 601 (types 50 to 52) also
					// need the enhanced flag.
					if (!cgd.isExportToGD()) {
						transactionsExcludedFromExportToGD.add(11);
						transactionsExcludedFromExportToGD.add(10);
						transactionsExcludedFromExportToGD.add(14);
						transactionsExcludedFromExportToGD.add(13);
						transactionsExcludedFromExportToGD.add(12);
					}
					if (!cgd.isExportToGD() || !cgd.isEnhanced()) {
						transactionsExcludedFromExportToGD.add(51);
						transactionsExcludedFromExportToGD.add(50);
						transactionsExcludedFromExportToGD.add(52);
					}
					
					//----------------------------------------------------------------------------
	
					long nrTransExported = 0;
					long nrErrors = 0;
					long prevWearerNr = -1;
					String prdCode = "";
					String sizeCode = "";
					
					// Go through transactions
					for (Iterator it2 = transactions.iterator(); it2.hasNext();) {
						GDTransaction gdTrans = (GDTransaction) it2.next();
						
						// Type 90 lines are not written. They are collected and marked as exported
						// in bulk after the file is done.
						if (gdTrans.getGdTransactionType() == 90) {
							gdNATransactions.add(gdTrans.getID());
							continue;
						}
						
						// The wearer number is logged once per run of consecutive lines for the
						// same wearer. This depends on the query returning transactions grouped by
						// wearer.
						if (prevWearerNr != gdTrans.getWearerNumber()) {
							log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message71") + " " + gdTrans.getWearerNumber());
							prevWearerNr = gdTrans.getWearerNumber();
						}
						
						// With both isExportToGD and isEnhanced on, nothing is excluded; otherwise
						// the exclusion list decides. A line that fails this test is not written,
						// but its status is still set to exported below.
						if ((cgd.isExportToGD() && cgd.isEnhanced()) || transactionsExcludedFromExportToGD == null || !transactionsExcludedFromExportToGD.contains(gdTrans.getGdTransactionType())) {
							switch (gdTrans.getGdTransactionType()) {
								case 10:
								case 11:
								case 14:
									long dispenserNr = 0;
									if (gdTrans.getGarmentDispenserCode() != null && !gdTrans.getGarmentDispenserCode().equals(""))
										try {
											// A dispenser code that does not resolve drops the
											// line and counts an error. An empty code leaves
											// dispenserNr at 0.
											dispenserNr = HelperService.getIDByCode(trans,"GARMENTDISPENSER","DISPENSERNUMBER","CUSTOMER_ID", customer.getID(), "CODE", gdTrans.getGarmentDispenserCode());
										} catch (ExhaustedResultSetException e) {
											log.addMessageLinePlusNewLine("\t" + res.getString("No_garment_dispenser") + " " 
													+ gdTrans.getGarmentDispenserCode() 
													+ "." + res.getString("Line_not_exported"));
											nrErrors += 1;
											continue;
										}

									file.write("400");
									// Wearer number or admin number, depending on the customer setting
									hlpStr = String.valueOf(cgd.getUseWearerIDField() == 0 ? gdTrans.getWearerNumber() : gdTrans.getAdminNr()).trim();
									if (hlpStr.length() > 12) {
										hlpStr = hlpStr.substring(0,12);
										log.addMessageLinePlusNewLine("\t" + res.getString(" proxyPL_Message136") + " " + res.getString("proxyPL_Message712"));
									}
									file.write(ABSUtil.rightPad(hlpStr,12,' '));
									hlpStr = "";
									if (gdTrans.getCardNumber() != null && !gdTrans.getCardNumber().equals(""))
										hlpStr = gdTrans.getCardNumber();
									file.write(ABSUtil.rightPad(hlpStr,24,' '));
									hlpStr = "";
									if (gdTrans.getWearerName() != null && !gdTrans.getWearerName().equals(""))
										hlpStr = gdTrans.getWearerName();
									file.write(ABSUtil.rightPad(hlpStr,40,' '));
									hlpStr = "";
									if (gdTrans.getWearerFirstName() != null && !gdTrans.getWearerFirstName().equals(""))
										hlpStr = gdTrans.getWearerFirstName();
									if (hlpStr.length() > 20)
										hlpStr = hlpStr.substring(0,20);									
									file.write(ABSUtil.rightPad(hlpStr,20,' '));
									hlpStr = String.valueOf(customer.getNumber()).trim();
									if (hlpStr.length() > 12) {
										hlpStr = hlpStr.substring(0,12);
										log.addMessageLinePlusNewLine("\t" + res.getString(" proxyPL_Message120") + " " + res.getString("proxyPL_Message712"));
									}
									file.write(ABSUtil.rightPad(hlpStr,12,' '));
									
									hlpStr = String.valueOf(gdTrans.getDepartmentNumber()).trim();
									if (hlpStr.length() > 12) {
										hlpStr = hlpStr.substring(0,12);
										log.addMessageLinePlusNewLine("\t" + res.getString(" proxyPL_Message120") + " " + res.getString("proxyPL_Message712"));
									}
									file.write(ABSUtil.rightPad(hlpStr,12,' '));
									
									// Enhanced customers get the distribution point number in this
									// 12-character slot, and other customers get the cost center
									// code.
									if(cgd.isEnhanced()){
										hlpStr = String.valueOf(pdWearerEmployment.getDistributionPointNumberForExportToGD(trans, customer.getID(), gdTrans.getGarmentDispenserCode(), gdTrans.getWearerNumber()));
									} else{
										hlpStr = pdWearerEmployment.getCostCenterCodeForInitialUpload(trans, customer.getID(), gdTrans.getGarmentDispenserCode(), gdTrans.getWearerNumber()).trim();
									}
									
									if (hlpStr.length() > 12) {
										hlpStr = hlpStr.substring(0,12);
									}
									file.write(ABSUtil.rightPad(hlpStr,12,' '));
									Calendar cal2 = Calendar.getInstance();
									if (gdTrans.getWearerDateActive() != null) {
										cal2.setTime(gdTrans.getWearerDateActive());
										// Dates are written as YYYYMMDD in 8 characters. A missing
										// date becomes 8 spaces so the later fields keep their
										// columns.
										file.write(String.valueOf(cal2.get(Calendar.YEAR)) + 
												ABSUtil.fill2chars(String.valueOf(1+cal2.get(Calendar.MONTH))) + 
												ABSUtil.fill2chars(String.valueOf(cal2.get(Calendar.DAY_OF_MONTH))));
									} else {
										file.write(ABSUtil.rightPad(" ", 8, ' '));								
									}
									if (gdTrans.getWearerDateInactive() != null) {
										cal2.setTime(gdTrans.getWearerDateInactive());
										file.write(String.valueOf(cal2.get(Calendar.YEAR)) + 
												ABSUtil.fill2chars(String.valueOf(1+cal2.get(Calendar.MONTH))) + 
												ABSUtil.fill2chars(String.valueOf(cal2.get(Calendar.DAY_OF_MONTH))));
									} else {
										file.write(ABSUtil.rightPad(" ", 8, ' '));
									}
									if(!ssGarmentDispenserFixCode.equals("-1")){									
										hlpStr = String.valueOf(ssGarmentDispenserFixCode);
									} else{
										hlpStr = String.valueOf(dispenserNr).trim();
									}
									
									// This field is only two characters wide, so a value such as
									// 123 is written as "12".
									if (hlpStr.length() > 2) {
										hlpStr = hlpStr.substring(0,2);
										log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message702") + " " + res.getString(" proxyPL_Message86"));
									}
									file.write(ABSUtil.rightPad(hlpStr,2,' '));
									
									hlpStr = String.valueOf(gdTrans.getCredit()).trim();
									if (hlpStr.length() > 2) {
										hlpStr = hlpStr.substring(0,2);
										log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message713") + " " + res.getString(" proxyPL_Message86"));
									}
									file.write(ABSUtil.rightPad(hlpStr,2,' '));
									hlpStr = "";
									if (gdTrans.getFunctionCode() != null && !gdTrans.getFunctionCode().equals(""))
										hlpStr = gdTrans.getFunctionCode();
									file.write(ABSUtil.rightPad(hlpStr,6,' '));
									file.write("\r\n");
									
									break;
								case 12:
								case 13:
									
									file.write("401");
									// Wearer number or admin number, depending on the customer setting
									hlpStr = String.valueOf(cgd.getUseWearerIDField() == 0 ? gdTrans.getWearerNumber() : gdTrans.getAdminNr()).trim();
									if (hlpStr.length() > 12) {
										hlpStr = hlpStr.substring(0,12);
										log.addMessageLinePlusNewLine("\t" + res.getString(" proxyPL_Message136") + " " + res.getString("proxyPL_Message712"));
									}
									file.write(ABSUtil.rightPad(hlpStr,12,' '));
									file.write("\r\n");
									break;
									
								case 20:
									UniqueItem ui = null;
									RaggedItem rag = null;
									
									// An item that is not found as a unique item is looked for as
									// a ragged item. It is dropped only when secondary ids are
									// being exported and neither lookup finds it.
									if (gdTrans.getPrimaryID() != null && !gdTrans.getPrimaryID().equals(""))
										try {
											ui = pdUniqueItem.getUniqueItemByIDCode(trans, gdTrans.getBusinessUnit().getID(), gdTrans.getPrimaryID());											
										} catch(Exception e){ 		
											rag = pdRaggedItem.getRaggedItem(trans, gdTrans.getPrimaryID(), gdTrans.getBusinessUnit().getID());
											if(rag==null && exportSecondary) {
												log.addMessageLinePlusNewLine("\t" + res.getString("UniqueItem_not_found") + " " 
														+ gdTrans.getPrimaryID() 
														+ "." + res.getString("Line_not_exported"));
												nrErrors += 1;
												continue;
											}
										}
									String secondaryID = "";
									secondaryID = gdTrans.getSecondaryID();
									
									// With exportSecondary, the item's secondary id replaces the
									// id carried by the transaction. Even a non-empty transaction
									// value is overwritten, unlike in record 501.
									if( exportSecondary && ui != null ){
										if((secondaryID==null || secondaryID.equals("")) &&
												(ui.getSecondaryID()==null || ui.getSecondaryID().equals(""))){
											log.addMessageLinePlusNewLine("\t" + res.getString("SecondaryId_not_found")
													+ " "	+ gdTrans.getPrimaryID() 
													+ "." + res.getString("Line_not_exported"));
											nrErrors += 1;
											continue;
										}
										secondaryID = ui.getSecondaryID();
									}
									
									if( exportSecondary && rag != null ){
										if((secondaryID==null || secondaryID.equals("")) &&
												(rag.getSecondaryID()==null || rag.getSecondaryID().equals(""))){
											log.addMessageLinePlusNewLine("\t" + res.getString("SecondaryId_not_found")
													+ " "	+ gdTrans.getPrimaryID() 
													+ "." + res.getString("Line_not_exported"));
											nrErrors += 1;
											continue;
										}
										secondaryID = rag.getSecondaryID(); 
									}
										
									long dispenserNr1 = 0;
									if (gdTrans.getGarmentDispenserCode() != null && !gdTrans.getGarmentDispenserCode().equals(""))
										try {
											dispenserNr1 = HelperService.getIDByCode(trans,"GARMENTDISPENSER","DISPENSERNUMBER","CUSTOMER_ID", customer.getID(), "CODE", gdTrans.getGarmentDispenserCode());
										} catch (ExhaustedResultSetException e) {
											log.addMessageLinePlusNewLine("\t" + res.getString("No_garment_dispenser") + " " 
													+ gdTrans.getGarmentDispenserCode() 
													+ "." + res.getString("Line_not_exported"));
											nrErrors += 1;
											continue;
										}
									file.write("500");
									hlpStr = "";
									// The first 24-character field holds the primary id, or the
									// secondary id when exportSecondary is set. In that case the
									// second field carries the primary id, and otherwise it is
									// blank.
									if (!exportSecondary) {
										if (gdTrans.getPrimaryID() == null)
											gdTrans.setPrimaryID("");
										if (gdTrans.getPrimaryID().length() > 24) { 
											hlpStr = gdTrans.getPrimaryID().substring(0,24);
											log.addMessageLinePlusNewLine("\t" + res.getString(" proxyPL_Message90") + " " + gdTrans.getPrimaryID() + " " + res.getString("proxyPL_Message721"));
										} else { 
											hlpStr = ABSUtil.rightPad(gdTrans.getPrimaryID(),24,' ');
										}
									} else {
										if (secondaryID == null)
											secondaryID = "";
										if (secondaryID.length() > 24) { 
											hlpStr = secondaryID.substring(0,24);
											log.addMessageLinePlusNewLine("\t" + res.getString(" proxyPL_Message94") + " " + secondaryID + " " + res.getString("proxyPL_Message721"));
										} else { 
											hlpStr = ABSUtil.rightPad(secondaryID,24,' ');
										}
									}
									file.write(hlpStr);

									//next field contains PrimaryID if SecondaryID is used
									hlpStr = ABSUtil.rightPad(" ", 24, ' ');
									if (exportSecondary){
										if (gdTrans.getPrimaryID() == null)
											gdTrans.setPrimaryID("");
										if (gdTrans.getPrimaryID().length() > 24) {
											hlpStr = gdTrans.getPrimaryID().substring(0,24);
											log.addMessageLinePlusNewLine("\t" + res.getString(" proxyPL_Message90") + " " + gdTrans.getPrimaryID() + " " + res.getString("proxyPL_Message721"));
										} else {
											hlpStr = ABSUtil.rightPad(gdTrans.getPrimaryID(),24,' ');
										}
									}
									file.write(hlpStr);
									hlpStr = "";
									if (gdTrans.getProductCode() != null && !gdTrans.getProductCode().equals(""))
										hlpStr = getLegacyCode(trans, gdTrans.getProductCode(),1);
									file.write(ABSUtil.rightPad(hlpStr,12,' '));									
									
									hlpStr = "";
									if (gdTrans.getSizeCode() != null && !gdTrans.getSizeCode().equals(""))
										hlpStr = getLegacyCode(trans, gdTrans.getSizeCode(),2);
									file.write(ABSUtil.rightPad(hlpStr,12,' '));
									hlpStr = "";
									// Pool dummy items are written with an empty wearer field.
									if(gdTrans.isDummyForPool()!=null && gdTrans.isDummyForPool())
										hlpStr = "";
									else{
										hlpStr = String.valueOf(cgd.getUseWearerIDField() == 0 ? gdTrans.getWearerNumber() : gdTrans.getAdminNr()).trim();
										if (hlpStr.length() > 12) {
											hlpStr = hlpStr.substring(0,12);
											log.addMessageLinePlusNewLine("\t" + res.getString(" proxyPL_Message136") + " " + res.getString("proxyPL_Message712"));
										}
									}
									file.write(ABSUtil.rightPad(hlpStr,12,' '));

									hlpStr = String.valueOf(customer.getNumber()).trim();
									if (hlpStr.length() > 12) {
										hlpStr = hlpStr.substring(0,12);
										log.addMessageLinePlusNewLine("\t" + res.getString(" proxyPL_Message120") + " " + res.getString("proxyPL_Message712"));
									}
									file.write(ABSUtil.rightPad(hlpStr,12,' '));
									
									hlpStr = String.valueOf(dispenserNr1).trim();
									if (hlpStr.length() > 2) {
										hlpStr = hlpStr.substring(0,2);
										log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message702") + " " + res.getString(" proxyPL_Message86"));
									}
									file.write(ABSUtil.rightPad(hlpStr,2,' '));
									file.write("\r\n");
									break;
								case 21:
								case 22:
								case 23:
									
									UniqueItem ui1 = null;
									RaggedItem rag1 = null;
									
									if (gdTrans.getPrimaryID() != null && !gdTrans.getPrimaryID().equals(""))
										try {
											ui1 = pdUniqueItem.getUniqueItemByIDCode(trans, gdTrans.getBusinessUnit().getID(), gdTrans.getPrimaryID());											
										} catch(Exception e){ 		
											rag1 = pdRaggedItem.getRaggedItem(trans, gdTrans.getPrimaryID(), gdTrans.getBusinessUnit().getID());
											if(rag1==null && exportSecondary) {
												log.addMessageLinePlusNewLine("\t" + res.getString("UniqueItem_not_found") + " " 
														+ gdTrans.getPrimaryID() 
														+ "." + res.getString("Line_not_exported"));
												nrErrors += 1;
												continue;
											}
										}
									
									String secondaryID1 = ""; 
									secondaryID1 = gdTrans.getSecondaryID();
									
									if( exportSecondary && ui1 != null ){
										if((secondaryID1==null || secondaryID1.equals("")) &&
												(ui1.getSecondaryID()==null || ui1.getSecondaryID().equals(""))){
											log.addMessageLinePlusNewLine("\t" + res.getString("SecondaryId_not_found")
													+ " "	+ gdTrans.getPrimaryID() 
													+ "." + res.getString("Line_not_exported"));
											nrErrors += 1;
											continue;
										}
										// For record 501, the transaction's own secondary id wins,
										// and the unique item's id is used only to fill an empty
										// value.
										if(secondaryID1==null || secondaryID1.equals("")){
											secondaryID1 = ui1.getSecondaryID();
										}
									}
									
									if( exportSecondary && rag1 != null ){
										if((secondaryID1==null || secondaryID1.equals("")) &&
												(rag1.getSecondaryID()==null || rag1.getSecondaryID().equals(""))){
											log.addMessageLinePlusNewLine("\t" + res.getString("SecondaryId_not_found")
													+ " "	+ gdTrans.getPrimaryID() 
													+ "." + res.getString("Line_not_exported"));
											nrErrors += 1;
											continue;
										}
										secondaryID1 = rag1.getSecondaryID(); 
									}					
									file.write("501");
									hlpStr = "";
									if (!exportSecondary) {
										if (gdTrans.getPrimaryID() == null)
											gdTrans.setPrimaryID("");
										if (gdTrans.getPrimaryID().length() > 24) {
											hlpStr = gdTrans.getPrimaryID().substring(0,24);
											log.addMessageLinePlusNewLine("\t" + res.getString(" proxyPL_Message90") + " " + gdTrans.getPrimaryID() + " " + res.getString("proxyPL_Message721"));
										} else {
											hlpStr = ABSUtil.rightPad(gdTrans.getPrimaryID(),24,' ');
										}
									} else {
										if (secondaryID1 == null)
											secondaryID1 = "";
										if (secondaryID1.length() > 24) {
											hlpStr = secondaryID1.substring(0,24);
											log.addMessageLinePlusNewLine("\t" + res.getString(" proxyPL_Message94") + " " + secondaryID1 + " " + res.getString("proxyPL_Message721"));
										} else {
											hlpStr = ABSUtil.rightPad(secondaryID1,24,' ');
										}
									}
									file.write(hlpStr);
									file.write("\r\n");
									break;
								case 30:
								case 31:
									if (gdTrans.getProductCode() != null && !gdTrans.getProductCode().equals("")) {
										file.write("100");
										prdCode = getLegacyCode(trans, gdTrans.getProductCode(),1);
										file.write(ABSUtil.rightPad(prdCode,12,' '));
										hlpStr = pdProductListPerCustomer.getPLPCDescriptionForInitialUpload(trans, customer.getID(), gdTrans.getProductCode(), gdTrans.getSizeCode());
										file.write(ABSUtil.rightPad(hlpStr,30,' '));
										file.write("\r\n");
								
									} else {
										log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message718") + " " + res.getString("Line_not_exported"));
										nrErrors += 1;
										continue;
									}
									
									break;
								case 32:
									if (gdTrans.getProductCode() != null && !gdTrans.getProductCode().equals("")) {
										file.write("101");
										prdCode = getLegacyCode(trans, gdTrans.getProductCode(),1);
										file.write(ABSUtil.rightPad(prdCode,12,' '));
										file.write("\r\n");
									} else {
										log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message718") + " " + res.getString("Line_not_exported"));
										nrErrors += 1;
										continue;
									}
									break;
								case 33:
									if (gdTrans.getProductCode() != null && !gdTrans.getProductCode().equals("")) {
										if (gdTrans.getSizeCode() != null && !gdTrans.getSizeCode().equals("")) {
											file.write("300");
											prdCode = getLegacyCode(trans, gdTrans.getProductCode(),1);
											file.write(ABSUtil.rightPad(prdCode,12,' '));
											sizeCode = getLegacyCode(trans, gdTrans.getSizeCode(),2);
											file.write(ABSUtil.rightPad(sizeCode,12,' '));
											file.write("\r\n");
										} else {
											log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message720") + " " + res.getString("Line_not_exported"));
											nrErrors += 1;
											continue;
										}
									} else {
										log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message718") + " " + res.getString("Line_not_exported"));
										nrErrors += 1;
										continue;
									}
									break;
								case 34:
									if (gdTrans.getProductCode() != null && !gdTrans.getProductCode().equals("")) {
										if (gdTrans.getSizeCode() != null && !gdTrans.getSizeCode().equals("")) {
											file.write("301");
											prdCode = getLegacyCode(trans, gdTrans.getProductCode(),1);
											file.write(ABSUtil.rightPad(prdCode,12,' '));
											sizeCode = getLegacyCode(trans, gdTrans.getSizeCode(),2);
											file.write(ABSUtil.rightPad(sizeCode,12,' '));
											file.write("\r\n");
										} else {
											log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message720") + " " + res.getString("Line_not_exported"));
											nrErrors += 1;
											continue;
										}
									} else {
										log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message718") + " " + res.getString("Line_not_exported"));
										nrErrors += 1;
										continue;
									}
									break;
								case 40:
								case 41:
									if (gdTrans.getFunctionCode() != null && !gdTrans.getFunctionCode().equals("")) {
										long wfID = -1;
										try {
											wfID = HelperService.getIDByCode(trans,"WEARERFUNCTION","WEARERFUNCTION_ID","CUSTOMER_ID", customer.getID(), "CODE", gdTrans.getFunctionCode());
										} catch (ExhaustedResultSetException e) {
											log.addMessageLinePlusNewLine("\t" + res.getString("No_wearerfunction") + " " 
													+ gdTrans.getFunctionCode() 
													+ "." + res.getString("Line_not_exported"));
											nrErrors += 1;
											continue;
										}
										WearerFunction wearerFunction = new WearerFunction(wfID);
										try {
											pdWearerFunction.loadInfo(trans, wearerFunction);
										} catch (ExhaustedResultSetException e) {
											log.addMessageLinePlusNewLine("\t" + res.getString("No_wearerfunction") + " " 
													+ gdTrans.getFunctionCode() 
													+ "." + res.getString("Line_not_exported"));
											nrErrors += 1;
											continue;
										}
										
										file.write("200");
										file.write(ABSUtil.rightPad(gdTrans.getFunctionCode(),6,' '));
										file.write(ABSUtil.rightPad(wearerFunction.getDescription(),30,' '));
										// The literal "0" is a one-character field between the
										// description and the product code. The credit that
										// follows is zero-padded on the left to two digits, so 5
										// becomes "05".
										file.write("0");
										if (gdTrans.getProductCode() != null && !gdTrans.getProductCode().equals("")) {
											prdCode = getLegacyCode(trans, gdTrans.getProductCode(),1);
											file.write(ABSUtil.rightPad(prdCode,12,' '));
										} else {
											file.write(ABSUtil.rightPad(" ",12,' '));
										}
										hlpStr = String.valueOf(gdTrans.getCredit()).trim();
										if (hlpStr.length() > 2) {
											hlpStr = hlpStr.substring(0,2);
											log.addMessageLinePlusNewLine("\t" + res.getString("credit") + " " + res.getString(" proxyPL_Message86"));
										}
										file.write(ABSUtil.LeftPad(hlpStr,2,'0'));
										file.write("\r\n");
	
									} else {
										log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message719") + " " + res.getString("Line_not_exported"));
										nrErrors += 1;
										continue;
									}
									break;
								case 42:
									if (gdTrans.getFunctionCode() != null && !gdTrans.getFunctionCode().equals("")) {
										file.write("201");
										file.write(ABSUtil.rightPad(gdTrans.getFunctionCode(),6,' '));
										if (gdTrans.getProductCode() != null && !gdTrans.getProductCode().equals("")) {
											prdCode = getLegacyCode(trans, gdTrans.getProductCode(),1);
											file.write(ABSUtil.rightPad(prdCode,12,' '));
										} else {
											file.write(ABSUtil.rightPad(" ",12,' '));
										}
										file.write("\r\n");
									} else {
										log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message719") + " " + res.getString("Line_not_exported"));
										nrErrors += 1;
										continue;
									}
									break;
									
									
								case 50:
								case 51:
									file.write("600");
									hlpStr = String.valueOf(cgd.getUseWearerIDField() == 0 ? gdTrans.getWearerNumber() : gdTrans.getAdminNr()).trim();
									if (hlpStr.length() > 12) {
										hlpStr = hlpStr.substring(0,12);
										log.addMessageLinePlusNewLine("\t" + res.getString(" proxyPL_Message136") + " " + res.getString("proxyPL_Message712"));
									}
									file.write(ABSUtil.rightPad(hlpStr,12,' '));
									hlpStr = "";
									if (gdTrans.getProductCode() != null && !gdTrans.getProductCode().equals(""))
										hlpStr = getLegacyCode(trans, gdTrans.getProductCode(),1);
									file.write(ABSUtil.rightPad(hlpStr,12,' '));									
									hlpStr = "";
									if (gdTrans.getSizeCode() != null && !gdTrans.getSizeCode().equals(""))
										hlpStr = getLegacyCode(trans, gdTrans.getSizeCode(),2);
									file.write(ABSUtil.rightPad(hlpStr,12,' '));
									hlpStr = String.valueOf(gdTrans.getCredit()).trim();
									if (hlpStr.length() > 2) {
										hlpStr = hlpStr.substring(0,2);
										log.addMessageLinePlusNewLine("\t" + res.getString("credit") + " " + res.getString(" proxyPL_Message86"));
									}
									file.write(ABSUtil.rightPad(hlpStr,2,' '));
									hlpStr = String.valueOf(gdTrans.getChangesPerWeek()).trim();
									if (hlpStr.length() > 2) {
										hlpStr = hlpStr.substring(0,2);
										log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message716") + " " + res.getString(" proxyPL_Message86"));
									}
									file.write(ABSUtil.LeftPad(hlpStr, 2, '0'));							
									//indicate with 1 if grant is a personalized item and 0 if not
									if(gdTrans.isPersonalizedItem()){
										hlpStr="1";
									} else{
										hlpStr="0";
									}
									if(gdTrans.isDummyForPool()!=null && gdTrans.isDummyForPool())
										hlpStr = "0";
								
									file.write(hlpStr);
	
									file.write("\r\n");						
									
									break;
								case 52:
									file.write("601");
									hlpStr = String.valueOf(cgd.getUseWearerIDField() == 0 ? gdTrans.getWearerNumber() : gdTrans.getAdminNr()).trim();
									if (hlpStr.length() > 12) {
										hlpStr = hlpStr.substring(0,12);
										log.addMessageLinePlusNewLine("\t" + res.getString(" proxyPL_Message136") + " " + res.getString("proxyPL_Message712"));
									}
									file.write(ABSUtil.rightPad(hlpStr,12,' '));
									hlpStr = "";
									if (gdTrans.getProductCode() != null && !gdTrans.getProductCode().equals(""))
										hlpStr = getLegacyCode(trans, gdTrans.getProductCode(),1);
									file.write(ABSUtil.rightPad(hlpStr,12,' '));									
									hlpStr = "";
									if (gdTrans.getSizeCode() != null && !gdTrans.getSizeCode().equals(""))
										hlpStr = getLegacyCode(trans, gdTrans.getSizeCode(),2);
									file.write(ABSUtil.rightPad(hlpStr,12,' '));
									file.write("\r\n");									
									
									break;
								// Unknown types skip the status update as well, so they stay
								// pending and come up again in the next run.
								default:
									// Other transaction types are skipped and keep their status
									continue;
							}
							nrTransExported++;
						}
						// A failure to store the status is counted as an error but does not stop
						// the file.
						try {
							gdTrans.setStatus(statusExported);
							pdGDTransaction.store(trans, gdTrans);
						}
						catch (Exception e) {
							log.addMessageLinePlusNewLine(res.getString("msgErrorChangingStatus") + " : " + gdTrans);
							nrErrors++;
						}
					}					
					// Append the transactions of the enhanced interface
					nrTransExported += exportTransactionsForEnhancedInterface(trans, log, customer, file,cgd);
					
					file.write("999\r\n");
					fileComplete = true;
					log.addMessageLinePlusNewLine("Export " + fileNameKR);
					log.addMessageLinePlusNewLine(">" + nrTransExported + res.getString("transactions_exported") + " " + nrErrors + " " + res.getString("errors_encountered_"));
					log.addMessageLinePlusNewLine("");
					log.addMessageLinePlusNewLine(res.getString("msgExport_files_for_customer") + " " + customer.getNumber() + " " + res.getString("msgcreated_succesfully_in") + " " + fileName);
					log.addMessageLinePlusNewLine("");
					if (gdNATransactions!= null && gdNATransactions.size() != 0)
						pdGDTransaction.setNAGDTransactionsExported(trans, customer.getID(), gdNATransactions,2);
					
					cgd.setLastExport(new Date(System.currentTimeMillis())); 
					cgd.setNumberTransExported((int)nrTransExported);
					// The stored error count is total minus exported. It therefore also includes
					// type 90 lines and filtered lines, and can differ from nrErrors.
					cgd.setNumberErrors((int)(transactions.size() - nrTransExported));
					pdCustomerGarmentDispenser.store(trans, cgd);
	
					nrTransExportedAll += nrTransExported;
					nrErrorsAll += nrErrors;
					
				} catch (IOException | ServerArchipelException e) {
					ExceptionHandlerServer.handleWithLogOnly(e,res.getString(" proxyPL_Message87") + ABSUtil.getPrintStackTrace(0, -1));
					log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message87") + " " + e.getMessage());
					
				}finally{
					// The temporary file is renamed only when it was written up to its 999 trailer;
					// after an error in the try the partly written file keeps its temporary name
					// and is logged as not renamed.
					if (file != null)
						try {
							file.flush();
							file.close();
							//rename temp file 
							File fileKR=new File(fileName);
							boolean isFileRenamed = false;
							if (fileComplete)
								isFileRenamed = tempKRFile.renameTo(fileKR);
							if( !isFileRenamed ){
								log.addMessageLinePlusNewLine(res.getString("fileNotRenamed") + " " + tempKRFile +"\r\n");
							}
							
						} catch(Exception e) {
							log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message871") + "..." + " " + res.getString("proxyPL_Message200")+ " " + fileNameKR
									+ "\t" + e.getMessage() +"\r\n" +  res.getString("msgFailedExportGD"));
							// A close or rename failure zeroes the exported total for all
							// customers. Together with any errors, this makes the check after
							// commit throw.
							nrTransExportedAll = 0;
							ExceptionHandlerServer.handle(e);
						}
				}
			}
			
			trans.commit();
			
		} 
		catch (Exception e) {
			trans.rollback();
			try {
				log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message87") + " " + e.getMessage());
			} catch (ServerArchipelException e1) {
				// ignore
			}			
			ExceptionHandlerServer.handle(e);
			return;
		}

		// The run fails only when there was input, nothing was exported, and errors occurred.
		// Partial errors only set the plant process status to 6.
		if (nrTransAll > 0 && nrTransExportedAll == 0 && nrErrorsAll > 0){
			throw new ServerArchipelException(res.getString("msgFailedExportGD"));
	    }
		
		if( nrErrorsAll > 0 ){
			plantprocess.setStatus(6);
		}
	}

	public int exportTransactionsForEnhancedInterface(Transaction trans, ScheduledProcessLogFile log, Customer customer,
			BufferedWriter file, CustomerGarmentDispenser cgd) throws ServerArchipelException, IOException {

		// Department and distribution point records are written only for enhanced dispensers.
		// Departments come before distribution points, so the 120 records precede the 130 records
		// in the file.
		if (!cgd.isEnhanced())
			return 0;
		int nrTransExported = 0;
		nrTransExported += exportDepartmentData(trans, log, customer, file);
		nrTransExported += exportDistributionPointData(trans, log, customer, file);
		return nrTransExported;
	}

	public int exportDistributionPointData(Transaction trans, ScheduledProcessLogFile log, Customer customer,
			BufferedWriter file) throws ServerArchipelException, IOException {
		ArrayList<DistributionPoint> distributionPointsNotExported = pdCustomerGarmentDispenser
				.getDistributionPointsNotExported(trans, customer.getID());
		// Null and empty lists both export nothing and return 0.
		if (distributionPointsNotExported == null || distributionPointsNotExported.size() == 0)
			return 0;
		int nrTransExported = 0;
		// A 130 record is fixed width: 3 + 6 + 2 + 40 + 12 + 30 + 2 + 30 + 1 = 126 characters,
		// plus CRLF. Every over-long field is cut to its width and logged, so the columns line up.
		for (DistributionPoint dp : distributionPointsNotExported) {
			file.write("130");
			String hlpStr; //Department Number (Char*6)
			hlpStr = String.valueOf(dp.getDepartment().getNumber()).trim();
			if (hlpStr.length() > 6) {
				hlpStr = hlpStr.substring(0, 6);
				log.addMessageLinePlusNewLine(
						"\t" + res.getString(" proxyPL_Message121") + " " + res.getString("proxyPL_Message83"));
			}
			file.write(ABSUtil.rightPad(hlpStr, 6, ' '));

			hlpStr = String.valueOf(dp.getDistributionPointNumber()).trim(); //DistributionPoint Number (2)
			if (hlpStr.length() > 2) {
				hlpStr = hlpStr.substring(0, 2);
				log.addMessageLinePlusNewLine(
						"\t" + res.getString("distribution_point") + " " + res.getString("Number") + " "
								+ res.getString(" proxyPL_Message86"));
			}
			file.write(ABSUtil.rightPad(hlpStr, 2, ' '));

			// The description, cost center and delivery point values are used without a null
			// check, so each must be non-null.
			hlpStr = dp.getDescription(); //DistributionPoint Description (Char*40)
			if (hlpStr.length() > 40) {
				hlpStr = hlpStr.substring(0, 40);
				log.addMessageLinePlusNewLine("\t" + res.getString("distribution_point") + " "
						+ res.getString(" proxyPL_Message148") + " " + res.getString("msgLongerThan40"));
			}
			file.write(ABSUtil.rightPad(hlpStr, 40, ' '));

			hlpStr = dp.getCostCenter().getCode(); //Cost Center Number (Char*12)
			if (hlpStr.length() > 12) {
				hlpStr = hlpStr.substring(0, 12);
				log.addMessageLinePlusNewLine("\t" + res.getString("CostCenter") + " " + res.getString("code") + " "
						+ res.getString("proxyPL_Message712"));
			}
			file.write(ABSUtil.rightPad(hlpStr, 12, ' '));

			hlpStr = dp.getCostCenter().getDescription(); //CostCenter Description (Char*30)
			if (hlpStr.length() > 30) {
				hlpStr = hlpStr.substring(0, 30);
				log.addMessageLinePlusNewLine("\t" + res.getString("CostCenter") + " "
						+ res.getString(" proxyPL_Message148") + " " + res.getString("msgLongerThan30"));
			}
			file.write(ABSUtil.rightPad(hlpStr, 30, ' '));

			hlpStr = dp.getDeliveryPoint().getCode();
			if (hlpStr.length() > 2) {
				hlpStr = hlpStr.substring(0, 2);
				log.addMessageLinePlusNewLine("\t" + res.getString("DeliveryPoint") + " " + res.getString("code") + " "
						+ res.getString(" proxyPL_Message86"));
			}
			file.write(ABSUtil.rightPad(hlpStr, 2, ' '));

			hlpStr = dp.getDeliveryPoint().getDescription();
			if (hlpStr.length() > 30) {
				hlpStr = hlpStr.substring(0, 30);
				log.addMessageLinePlusNewLine("\t" + res.getString("DeliveryPoint") + " "
						+ res.getString(" proxyPL_Message148") + " " + res.getString("msgLongerThan30"));
			}
			file.write(ABSUtil.rightPad(hlpStr, 30, ' '));

			// Active flag: "0" active, "1" inactive
			hlpStr = (dp.isActive() ? "0" : "1");
			file.write(hlpStr);
			file.write("\r\n");
			nrTransExported++;
		}
		return nrTransExported;
	}

	public int exportDepartmentData(Transaction trans, ScheduledProcessLogFile log, Customer customer,
			BufferedWriter file) throws ServerArchipelException, IOException {
		ArrayList<Department> departmentsNotExported = pdCustomerGarmentDispenser.getDepartmentsNotExported(trans,
				customer.getID());
		if (departmentsNotExported == null || departmentsNotExported.size() == 0)
			return 0;
		int nrTransExported = 0;
		// A 120 record is 3 + 6 + 40 + 1 = 50 characters plus CRLF. The number and description are
		// cut to 6 and 40 characters and padded on the right.
		for (Department dep : departmentsNotExported) {
			file.write("120");
			String hlpStr;
			//Department Number (Char*6)
			hlpStr = String.valueOf(dep.getNumber()).trim();
			if (hlpStr.length() > 6) {
				hlpStr = hlpStr.substring(0, 6);
				log.addMessageLinePlusNewLine(
						"\t" + res.getString(" proxyPL_Message121") + " " + res.getString("proxyPL_Message83"));
			}

			file.write(ABSUtil.rightPad(hlpStr, 6, ' '));

			//Department Description (Char*40)
			hlpStr = dep.getDescription();
			if (hlpStr.length() > 40) {
				hlpStr = hlpStr.substring(0, 40);
				log.addMessageLinePlusNewLine("\t" + res.getString("msgSPDepartment") + " "
						+ res.getString(" proxyPL_Message148") + " " + res.getString("msgLongerThan40"));
			}
			file.write(ABSUtil.rightPad(hlpStr, 40, ' '));

			// Active flag: "0" active, "1" inactive
			hlpStr = (dep.isActive() ? "0" : "1");
			file.write(hlpStr);
			file.write("\r\n");
			nrTransExported++;
		}

		return nrTransExported;
	}

	/**
	 * 
	 * @param transactions
	 * @param prodCode
	 * @return the first entry with 20 as GDTransactionType and with prodCode as
	 *         ProductCode, null if there is none
	 */
	private GDTransaction checkIssueProdCode(ArrayList transactions, String prodCode) {
		Iterator it = transactions.iterator();

		while (it.hasNext()) {
			GDTransaction gdTrans = (GDTransaction) it.next();
			// A null product code never matches, even when prodCode is null.
			if ((gdTrans.getGdTransactionType() == 20) && (gdTrans.getProductCode() != null
					&& gdTrans.getProductCode().equals(prodCode))) {
				return gdTrans;
			}
		}

		return null;
	}

	private String getExportStr(String strRead, int posNr) {

		String hlpStr = "";

		// Null and empty input both give the two-character quoted empty string "". Unlike the
		// getters below, this result has no trailing comma.
		if (strRead == null || strRead.equals("")) {
			hlpStr = "\"\"";
			return hlpStr;
		}

		if (strRead.length() > posNr) {
			hlpStr = "\"" + strRead.substring(0, posNr).toString() + "\"";
		} else {
			hlpStr = "\"" + strRead + "\"";
		}

		return hlpStr;
	}

	/**
	 * Gets Garment Dispenser value as String for export
	 * 
	 * @param garmDisp Garment dispenser value, number, as String
	 * @param gdID     Garment Dispenser Transaction ID; used for logging in case of
	 *                 errors
	 * @param log      Log file, used in case of exceptions (occur
	 * 
	 * @return Garment dispenser value as String, up to 3 digits
	 */
	private String getGarmDispenser(String garmDisp, long gdID, ScheduledProcessLogFile log)
			throws ServerArchipelException {

		String hlpStr = "";
		// The value is cut to 3 characters whatever it holds. The length check below only logs and
		// does not change the result. "1234" exports as "123", and a null value exports as "".
		hlpStr = getExportStr(garmDisp, 3) + ",";
		String gdStr = "";

		if (gdID != -1L) {
			gdStr = gdID + ": ";
		}

		try {
			if (garmDisp != null && !garmDisp.equals("") && garmDisp.length() > 3) {
				log.addMessageLinePlusNewLine("\t" + gdStr + res.getString("GarmentDisp_NotNumeric1") + " " + garmDisp
						+ " " + res.getString("GarmentDisp_BigValue"));
			}
		} catch (Exception e) {
			try {
				ExceptionHandlerServer.handleWithLogOnly(e,
						res.getString(" proxyPL_Message87") + ABSUtil.getPrintStackTrace(0, -1));
				log.addMessageLinePlusNewLine(gdStr + res.getString(" proxyPL_Message87") + " " + e.getMessage());
			} catch (Exception e1) {
			}
		}

		return hlpStr;
	}

	/**
	 * Gets Function Code value as String for export
	 * 
	 * @param funcCode Function Code value as String
	 * @param gdID     Garment Dispenser Transaction ID; used for logging in case of
	 *                 errors
	 * @param log      Log file, used in case of exceptions (occur
	 * 
	 * @return Function Code value as String (2 Digit)
	 */
	private String getFunctionCode(String funcCode, long gdID, ScheduledProcessLogFile log)
			throws ServerArchipelException {

		String hlpStr = "";
		String gdStr = "";

		if (gdID != -1L) {
			gdStr = gdID + ": ";
		}

		try {
			if (funcCode != null) {
				funcCode = funcCode.trim();
				// A non-numeric code becomes an empty field instead of being cut. For example "AB"
				// gives "", while "123" gives "12".
				if (!ABSUtil.containsJustDigits(funcCode) && !funcCode.equals("")) {
					hlpStr = "\"\",";
				} else {
					if (funcCode.length() > 2) {
						hlpStr = "\"" + funcCode.substring(0, 2) + "\",";
					} else {
						hlpStr = "\"" + funcCode + "\",";
					}
				}
			} else {
				hlpStr = "\"\",";
			}
		} catch (Exception e) {
			try {
				ExceptionHandlerServer.handleWithLogOnly(e,
						res.getString(" proxyPL_Message87") + ABSUtil.getPrintStackTrace(0, -1));
				log.addMessageLinePlusNewLine(gdStr + res.getString(" proxyPL_Message87") + " " + e.getMessage());
			} catch (ServerArchipelException ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			}
		}

		return hlpStr;
	}

	/**
	 * Gets Primary ID value as String for export
	 * 
	 * @param primaryID Primary ID value as String
	 * @param gdID      Garment Dispenser Transaction ID; used for logging in case of
	 *                  errors
	 * @param log       Log file, used in case of exceptions (occur
	 * 
	 * @return Primary ID value as String, up to 15 digits
	 */
	private String getPrimaryID(String primaryID, long gdID, ScheduledProcessLogFile log) {

		String hlpStr = "\"\",";
		String gdStr = "";
		if (gdID != -1L) {
			gdStr = gdID + ": ";
		}

		try {
			if (primaryID == null) {
				hlpStr = "\"\",";
			} else if (primaryID.length() > 15) {
				// Primary IDs longer than 15 characters are cut to 15 and logged. Product codes
				// over 10 characters are cut to 10 in the same way.
				hlpStr = "\"" + primaryID.substring(0, 15) + "\",";
				log.addMessageLinePlusNewLine("\t" + gdStr + res.getString("PrimaryID_BigStr1") + " " + primaryID + " "
						+ res.getString("PrimaryID_BigStr2"));
			} else {
				hlpStr = "\"" + primaryID + "\",";
			}
		} catch (Exception e) {
			try {
				ExceptionHandlerServer.handleWithLogOnly(e,
						res.getString(" proxyPL_Message87") + ABSUtil.getPrintStackTrace(0, -1));
				log.addMessageLinePlusNewLine(gdStr + res.getString(" proxyPL_Message87") + " " + e.getMessage());
			} catch (ServerArchipelException e1) {
			}
		}

		return hlpStr;
	}

	/**
	 * Gets Product Code value as String for export
	 * 
	 * @param prodCode Product Code value as String
	 * @param gdID     Garment Dispenser Transaction ID; used for logging in case of
	 *                 errors
	 * @param log      Log file, used in case of exceptions (occur
	 * 
	 * @return Product Code value as String, up to 10 digits
	 */
	private String getProductCode(String prodCode, long gdID, ScheduledProcessLogFile log) {

		String hlpStr = "\"\",";
		String gdStr = "";
		if (gdID != -1L) {
			gdStr = gdID + ": ";
		}

		try {
			if (prodCode == null || prodCode.equals("")) {
				hlpStr = "\"\",";
			} else {
				if (prodCode.length() > 10) {
					hlpStr = "\"" + prodCode.substring(0, 10) + "\",";
					log.addMessageLinePlusNewLine("\t" + gdStr + res.getString("ProductCode_BigStr1") + " " + prodCode
							+ " " + res.getString("ProductCode_BigStr2"));
				} else {
					hlpStr = "\"" + prodCode + "\",";
				}
			}
		} catch (Exception e) {
			try {
				ExceptionHandlerServer.handleWithLogOnly(e,
						res.getString(" proxyPL_Message87") + ABSUtil.getPrintStackTrace(0, -1));
				log.addMessageLinePlusNewLine(gdStr + res.getString(" proxyPL_Message87") + " " + e.getMessage());
			} catch (ServerArchipelException e1) {
			}
		}

		return hlpStr;
	}

	/**
	 * Gets Wearer Number value as String for export
	 * 
	 * @param wearerNr Wearer Number value
	 * @param gdID     Garment Dispenser Transaction ID; used for logging in case of
	 *                 errors
	 * @param log      Log file, used in case of exceptions (occur
	 * 
	 * @return Wearer Number value as String, up to 15 digits
	 */
	private String getWearerNumber(long wearerNr, long gdID, ScheduledProcessLogFile log)
			throws ServerArchipelException {

		String hlpStr = "\"\",";
		String gdStr = "";
		if (gdID != -1L) {
			gdStr = gdID + ": ";
		}

		String swearerNr;
		try {
			swearerNr = String.valueOf(wearerNr).trim();
			// Only a long with more than 15 characters is cut. A positive long has at most 19
			// digits, so the leading 15 digits are kept.
			if (swearerNr.length() > 15) {
				hlpStr = "\"" + swearerNr.substring(0, 15).toString() + "\",";
				log.addMessageLinePlusNewLine("\t" + gdStr + res.getString("WearerNr_BigStr") + " " + swearerNr + " "
						+ res.getString("ProductCode_BigStr2"));
			} else {
				hlpStr = "\"" + swearerNr + "\",";
			}
		} catch (Exception e) {
			try {
				ExceptionHandlerServer.handleWithLogOnly(e,
						res.getString(" proxyPL_Message87") + ABSUtil.getPrintStackTrace(0, -1));
				log.addMessageLinePlusNewLine(gdStr + res.getString(" proxyPL_Message87") + " " + e.getMessage());
			} catch (ServerArchipelException e1) {
			}
		}

		return hlpStr;
	}

	/**
	 * Gets AdminNr value as String for export: either CustomerEmployeeNumber, or
	 * WearerNumber when there is no CustomerEmployeeNumber
	 * 
	 * @param wearer Wearer
	 * @param gdID   Garment Dispenser Transaction ID; used for logging in case of
	 *               errors
	 * @param log    Log file, used in case of exceptions (occur
	 * 
	 * @return (Employee) AdminNr value as String
	 */
	private String getAdminNr(Wearer wearer, long gdID, ScheduledProcessLogFile log) throws ServerArchipelException {

		String hlpStr = "\"\",";
		String gdStr = "";
		if (gdID != -1L) {
			gdStr = gdID + ": ";
		}
		gdStr += res.getString("msgWarning") + ": ";

		try {
			if (wearer != null) {
				// A null or empty employee number falls back to the wearer number. A null wearer
				// gives "" and a warning line.
				if (wearer.getCustomerEmployeeNumber() == null || wearer.getCustomerEmployeeNumber().equals("")) {
					hlpStr = "\"" + wearer.getWearerNumber() + "\",";
				} else {
					hlpStr = "\"" + wearer.getCustomerEmployeeNumber() + "\",";
				}
			} else {
				log.addMessageLinePlusNewLine("\t" + gdStr + res.getString("msgSPWearer") + " "
						+ res.getString("msgNoAdminNr"));
			}
		} catch (Exception e) {
			try {
				ExceptionHandlerServer.handleWithLogOnly(e,
						res.getString(" proxyPL_Message87") + ABSUtil.getPrintStackTrace(0, -1));
				log.addMessageLinePlusNewLine(gdStr + res.getString(" proxyPL_Message87") + " " + e.getMessage());
			} catch (ServerArchipelException e1) {
			}
		}

		return hlpStr;
	}

	/**
	 * Gets Customer Number value as String for export
	 * 
	 * @param cust Customer
	 * @param gdID Garment Dispenser Transaction ID; used for logging in case of
	 *             errors
	 * @param log  Log file, used in case of exceptions (occur
	 * 
	 * @return Customer Number value as String
	 */
	private String getCustNr(Customer cust, long gdID, ScheduledProcessLogFile log) throws ServerArchipelException {

		String hlpStr = "\"\",";
		String gdStr = "";
		if (gdID != -1L) {
			gdStr = gdID + ": ";
		}

		try {
			if (cust != null) {
				String custNr = String.valueOf(cust.getNumber()).trim();

				hlpStr = "\"" + custNr + "\",";
			} else {
				hlpStr = "\"\",";
			}
		} catch (Exception e) {
			try {
				ExceptionHandlerServer.handleWithLogOnly(e,
						res.getString(" proxyPL_Message87") + ABSUtil.getPrintStackTrace(0, -1));
				log.addMessageLinePlusNewLine(gdStr + res.getString(" proxyPL_Message87") + " " + e.getMessage());
			} catch (ServerArchipelException e1) {
			}
		}

		return hlpStr;
	}

	/**
	 * Set garment dispenser transaction status to the given exported status
	 * 
	 * @param gdTrans        Garment dispenser transaction
	 * @param statusExported Status: EXPORTED
	 * 
	 * @return True if status was set, false otherwise
	 */
	private boolean addGDTrans(Transaction trans, GDTransaction gdTrans, MyLogFile log, Status statusExported)
			throws ServerArchipelException {

		boolean statusUpd = false;

		try {
			// The status becomes exported only when the dispenser code is all digits. A store
			// failure is logged and returns false, so the transaction keeps its state in memory
			// but is not reported as exported.
			if (ABSUtil.containsJustDigits(gdTrans.getGarmentDispenserCode())) {
				try {
					gdTrans.setStatus(statusExported);
					pdGDTransaction.store(trans, gdTrans);
					statusUpd = true;
				} catch (Exception e) {
					log.write(res.getString("msgErrorChangingStatus") + " : " + gdTrans);
				}
			}
		} catch (Exception e) {
			try {
				ExceptionHandlerServer.handleWithLogOnly(e,
						res.getString(" proxyPL_Message87") + ABSUtil.getPrintStackTrace(0, -1));
				log.write(res.getString(" proxyPL_Message87") + " " + e.getMessage());
			} catch (IOException e1) {
			}
		}

		return statusUpd;
	}

	/**
	 * Get Secondary ID
	 * 
	 * @param gdTrans Garment dispenser transaction
	 * @param trans   Transaction
	 * 
	 * @return Secondary ID String associated with the transaction
	 */
	private String getSecondaryID(GDTransaction gdTrans, Transaction trans) {

		String strID = "";
		strID = gdTrans.getSecondaryID();

		// An empty secondary ID on the transaction is filled from the unique item found by primary
		// ID. Without a primary ID, the empty or null value is returned as it is.
		if (strID == null || strID.equals("")) {
			UniqueItem ui = null;
			RaggedItem rag = null;

			if (gdTrans.getPrimaryID() != null && !gdTrans.getPrimaryID().equals("")) {
				/** Search in unique items */
				try {
					ui = pdUniqueItem.getUniqueItemByIDCode(trans, gdTrans.getBusinessUnit().getID(),
							gdTrans.getPrimaryID());
					if (ui != null) {
						strID = ui.getSecondaryID();
					}
				} catch (Exception e) {
					try {
						/** Search in ragged rack */

						rag = pdRaggedItem.getRaggedItem(trans, gdTrans.getPrimaryID(),
								gdTrans.getBusinessUnit().getID());
						// This second lookup only runs when the unique-item lookup threw an
						// exception, not when it returned null. strID is still empty here, so a
						// ragged item's secondary ID fills it.
						if (rag != null && strID.equals("")) {
							strID = rag.getSecondaryID();
						}
					} catch (Exception e1) {
					}
				}
			}
		}

		return strID;
	}

	/**
	 * Check if secondary ID is valid.
	 * 
	 * @param exportSecondary True: there is a secondary ID on the unique item False
	 *                        : there is no secondary ID on the unique item
	 * @param gdTrans         Garment Dispenser Transaction
	 * @param trans           Transaction
	 * 
	 * @return True if secondary ID is valid, false otherwise.
	 * 
	 *         A secondary ID is considered valid if it exists in the case it is
	 *         necessary.
	 */
	private boolean isValidSecondaryID(boolean exportSecondary, GDTransaction gdTrans, Transaction trans) {

		if (gdTrans == null)
			return false;
		/**
		 * Return false only if this is a transaction of type 20 to 23, secondary IDs are
		 * exported (exportSecondary is true) and no secondary ID can be found.
		 */
		if ((gdTrans.getGdTransactionType() == 20
				|| gdTrans.getGdTransactionType() == 21
				|| gdTrans.getGdTransactionType() == 22
				|| gdTrans.getGdTransactionType() == 23)
				&& (exportSecondary == true)) {
			String strID = getSecondaryID(gdTrans, trans);
			if (strID != null && !strID.equals(""))
				return true;
			else
				return false;
		} else
			return true;

	}

	/**
	 * G1 and G2 are written independently of each other, so a failure on G1 does not stop G2.
	 */
	private void exportInterfaceType(String pathFile, ScheduledProcessLogFile log) {

		exportInInterfaceTypeFile(nG1, "G1", exportCustG1, pathFile, log);
		exportInInterfaceTypeFile(nG2, "G2", exportCustG2, pathFile, log);
	}

	private void exportInInterfaceTypeFile(long nRecord, String intType, ArrayList arrayRecord, String dirPath,
			ScheduledProcessLogFile log) {

		BufferedWriter writer = null;
		// Writes the G1 or G2 summary to <dirPath>/<intType>/DOWNLOAD/EXP2UNI.TXT. Each customer's
		// rows are read from <dirPath>/<custNr>/DOWNLOAD/EXP2UNI.TXT, so those per-customer files
		// must already exist when this runs.
		String pathFile = dirPath + File.separatorChar + intType + File.separatorChar + "DOWNLOAD";

		File dir = new File(pathFile);

		try {
			boolean folderCreated = false;
			if (!dir.isDirectory()) {
				folderCreated = dir.mkdirs();
				if (!folderCreated) {
					throw new IOException("Failed to create file!");
				}
			}

			/** Prepare file for export */
			pathFile = dir.getPath();
			pathFile += (File.separatorChar + "EXP2UNI.TXT");
			writer = new BufferedWriter(new FileWriter(pathFile));
			// Write header
			writer.write("\"0\",\""
					+ fmt.format(Calendar.getInstance().getTime()) + "\",");
			// The header is "0", date yyyyMMdd, time HHmm and the record count. For example
			// "0","20240131","0945","12" on one line, ending in CRLF.
			writer.write("\"" + timeFormat.format(Calendar.getInstance().getTime()) + "\",\"" + nRecord + "\"");
			writer.write("\r\n");

			// The records come from arrayRecord only when nRecord is positive. With a zero count
			// the file holds just the header, whatever arrayRecord contains.
			if (nRecord > 0L) {

				Iterator itCust = arrayRecord.iterator();
				while (itCust.hasNext()) {
					// Each element must be a boxed Long customer number. Any other type throws
					// ClassCastException, which is not caught here.
					long custNr = (Long) itCust.next();
					String pathCustFile = dirPath + File.separatorChar + String.valueOf(custNr) + File.separatorChar
							+ "DOWNLOAD" + File.separatorChar + "EXP2UNI.TXT";

					BufferedReader input = null;
					try {
						input = new BufferedReader(new FileReader(pathCustFile));

						String line = null; // not declared within while loop
						/*
						 * readLine is a bit quirky : it returns the content of a line MINUS the newline.
						 * it returns null only for the END of the stream. it returns an empty String if
						 * two newlines appear in a row.
						 */
						boolean firstLine = true;
						while ((line = input.readLine()) != null) {
							// Every per-customer file starts with its own "0" header. Skipping
							// that first line keeps a single header, the one written above, in the
							// combined file.
							if (firstLine) // skip first line, it is header"0"
							{
								firstLine = false;
								continue;
							}
							writer.write(line);
							writer.write("\r\n");
						}
					} catch (FileNotFoundException ex) {
						try {
							log.addMessageLinePlusNewLine(
									res.getString("msgErrorFileNotFound_") + " " + pathCustFile);
						} catch (ServerArchipelException e) {
						}
					} catch (IOException ex) {
						try {
							log.addMessageLinePlusNewLine(res.getString("msgErrorRead") + " " + pathCustFile);
						} catch (ServerArchipelException e) {
						}
					} finally {
						try {
							if (input != null) {
								// flush and close both "input" and its underlying FileReader
								input.close();
							}
						} catch (IOException ignored) {
						}
					}
				}
			}
		} catch (IOException ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrorWrite"));
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (IOException ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrorWrite"));
			}
		}
	}

    /**
     * Exports the pending garment dispenser transactions of each customer of the plant in UNIMAT format
     * into the customer's download folder.
     */
    public void exportToUNIMATGarmentDispenser(Transaction trans, ScheduledProcessLogFile log, PlantProcess plantprocess) throws ServerArchipelException {
        // Status "20" of type "GD" is the one given to every transaction that passes the checks in
        // the status loop.
        Status statusExported = new Status(AppServer.getInstance().getStatusID("GD", "20", session.getLocale()));
        String errorMsg = null;
        List<String> wearerFunction = null;
        String functionCode = null;
        try {
            processPlant = plantprocess.getPlant();
            String path = "";
            boolean exportSecondary = false;
            try {
                // The error text is built before the lookup so the catch block can log which
                // setting failed. Any failure here ends the whole run before anything is exported.
                errorMsg = res.getString(" proxyPL_Message6") + " " + "PATHFORTRANSFERGDINFO" + " " + res.getString("msgnot_defined_");
                path = AppServer.getInstance().getStringSettingValue(plantprocess.getPlant(), "PATHFORTRANSFERGDINFO");
            } catch (Exception ex) {
                log.addMessageLinePlusNewLine(errorMsg, 3);
                ExceptionHandlerServer.handle(ex);
                return;
            }
            try {
                errorMsg = res.getString(" proxyPL_Message6") + " " + "EXPORTSECONDARYIDCODE" + " " + res.getString("msgnot_defined_");
                exportSecondary = AppServer.getInstance().getBooleanSettingValue(plantprocess.getPlant(), "EXPORTSECONDARYIDCODE");
            } catch (Exception ex) {
                log.addMessageLinePlusNewLine(errorMsg, 3);
                ExceptionHandlerServer.handle(ex);
                return;
            }
            // Only the date part matters here, because compareSQLDates compares it against the
            // customer's active date.
            java.util.Date now = new Date(System.currentTimeMillis());
            ArrayList customers;
            Iterator it;
            String hlpStr;
            // The per-interface totals are reset for every run. They accumulate over all customers
            // and are written by exportInterfaceType after the commit.
            exportCustG1 = new ArrayList();
            exportCustG2 = new ArrayList();
            nG1 = 0;
            nG2 = 0;
            // Only customers returned for this plant are processed. An empty or null result ends
            // the run with a message and no commit.
            customers = pdCustomerGarmentDispenser.getCustomersToExport(trans, plantprocess.getPlant().getID(), 3, 4);
            if (customers == null || customers.size() == 0) {
                log.addMessageLinePlusNewLine(res.getString("There_are_no1"));
                return;
            } else {
                it = customers.iterator();
                while (it.hasNext()) {
                    ArrayList gdNATransactions = new ArrayList();
                    Customer customer = (Customer) it.next();
                    // Association type 4 marks check-in customers. They get in-circulation lines
                    // (record "9") instead of recall lines (record "3"), and their unique items
                    // are updated after export.
                    if (customer.getAssociationType() == 4) {
                        log.addMessageLinePlusNewLine(res.getString("Customer") + " " + customer.getNumber() + " " + res.getString("msgInterfaceUnimatCheckIn"));
                    } else {
                        log.addMessageLinePlusNewLine(res.getString("Customer") + " " + customer.getNumber() + " " + res.getString("msgInterfaceUnimat"));
                    }
                    // Customers whose active date is still in the future are logged and skipped.
                    // Nothing is written for them and no status is changed.
                    if (ABSUtil.compareSQLDates(customer.getDateActive(), now) > 0) {
                        log.addMessageLinePlusNewLine("\t" + res.getString("msgNoExportInterfaceDate") + " " + customer.getDateActive());
                        continue;
                    }
                    String path2 = path + File.separatorChar + customer.getNumber() + File.separatorChar + "DOWNLOAD";
                    File dir = new File(path2);
                    boolean folderCreated = false;
                    if (!dir.isDirectory()) {
                        folderCreated = dir.mkdirs();
                        if (!folderCreated) {
                            throw new IOException("Failed to create file!");
                        }
                    }
                    path2 = dir.getPath();
                    getKRFileName(true);
                    //now we should define the name of the file where we are going to dump the transactions.
                    String fileName = path2 + File.separatorChar + "EXP2UNI.TXT";
                    //open a new file system
                    BufferedWriter file = null;
                    File F = new File(fileName);
                    if (!F.exists()) {
                            // The export file is only ever replaced, never appended to. When no
                            // EXP2UNI.TXT is present, updateExportCreatedToSent runs for this
                            // customer before the new file is written. When the file is still
                            // there, that update is skipped and the file is overwritten by the
                            // FileWriter below.
                            pdGDTransaction.updateExportCreatedToSent(trans, customer.getID(), plantCodesWithKUAModule);
                            log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_UnimatFileNotExists"));
                        } else {
                            log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_UnimatFileExists"));
                        }

                        try {
                            file = new BufferedWriter(new FileWriter(fileName));
                        } catch (Exception ex) {
                            log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message301") + " " + fileName + " " + ex.getMessage());
                            ExceptionHandlerServer.handle(ex);
                            // If the file cannot be opened, the customer is skipped entirely. Its
                            // export statistics are not updated and its NA transactions are not
                            // marked. Status changes are not made either, because those happen
                            // inside the following block.
                            continue;
                        }
                        try {
                            long nrTransExported = 0;
                            int nrErrors = 0;
                            ArrayList leftTransaction = new ArrayList();
                            ArrayList transactions = pdGDTransaction.getCollectionToExport(trans, customer.getID(), 1);
                            if (transactions != null && transactions.size() > 0) {
                                Iterator it2 = transactions.iterator();
                                while (it2.hasNext()) {
                                    GDTransaction gdTrans = (GDTransaction) it2.next();
                                    // These transaction types are never written to the file. Their
                                    // IDs are collected in gdNATransactions, and the whole batch
                                    // is marked by setNAGDTransactionsExported near the end of the
                                    // customer's export. They bypass the status update in the next
                                    // loop.
                                    if (gdTrans.getGdTransactionType() == 90
                                            || gdTrans.getGdTransactionType() == 50
                                            || gdTrans.getGdTransactionType() == 51
                                            || gdTrans.getGdTransactionType() == 52
                                            || gdTrans.getGdTransactionType() == 30
                                            || gdTrans.getGdTransactionType() == 31
                                            || gdTrans.getGdTransactionType() == 32
                                            || gdTrans.getGdTransactionType() == 33
                                            || gdTrans.getGdTransactionType() == 34) {
                                        gdNATransactions.add(gdTrans.getID());
                                    } else {
                                        // A type 40 transaction with a product code is paired with
                                        // a matching transaction from the same batch by
                                        // checkIssueProdCode. Both go into leftTransaction, and
                                        // the contains checks keep either from being added twice.
                                        // Without a match in the batch, the transaction is kept
                                        // only if isFoundTransaction finds the product code in the
                                        // database.
                                        if (gdTrans.getGdTransactionType() == 40 && gdTrans.getProductCode() != null && !gdTrans.getProductCode().equals("")) {
                                            GDTransaction issueTrans = checkIssueProdCode(transactions, gdTrans.getProductCode());
                                            if (issueTrans != null) {
                                                if (!leftTransaction.contains(issueTrans)) {
                                                    leftTransaction.add(issueTrans);
                                                }
                                                if (!leftTransaction.contains(gdTrans)) {
                                                    leftTransaction.add(gdTrans);
                                                }
                                            } else {
                                                   if (!pdGDTransaction.isFoundTransaction(trans, gdTrans.getProductCode())) {
                                                        log.addMessageLinePlusNewLine("\t" + gdTrans.getID() + ": " + res.getString("msgAddproduct") + " " + gdTrans.getProductCode() + " " + res.getString("msgToFunction") + " " + gdTrans.getFunctionCode() + " " + res.getString("msgNotExportNoIssueForThisProduct"));
                                                   //if the parent transaction is not found, the current transaction will not be exported and it will not get the EXPORTED status.
                                                   continue;
                                                   }
                                            }
                                        }
                                        if (!leftTransaction.contains(gdTrans)) {
                                            leftTransaction.add(gdTrans);
                                        }
                                    }
                                }
                            }

                            ArrayList removeLeftTransaction = new ArrayList();
                            long initialTransNr = leftTransaction.size();
                            Iterator it2 = leftTransaction.iterator();
                            //set Garment Dispenser Transaction status in the DB
                            while (it2.hasNext()) {
                                GDTransaction gdTrans = (GDTransaction) it2.next();
                                // This condition must stay identical to the ones in the counting
                                // loop and the writing loop. A transaction gets the exported
                                // status only when all of these hold. Its secondary ID is valid.
                                // Either its function code is one or two digits, or its type is
                                // not 40, 41 or 42. Its garment dispenser code is all digits. A
                                // transaction that fails stays in leftTransaction without a status
                                // change, so it is counted as an error below.
                                if (isValidSecondaryID(exportSecondary, gdTrans, trans) && ((gdTrans.getFunctionCode() != null
                                        && !gdTrans.getFunctionCode().equals("")
                                        && gdTrans.getFunctionCode().trim().length() <= 2 && ABSUtil.containsJustDigits(gdTrans.getFunctionCode().trim())) || (gdTrans.getGdTransactionType() != 40
                                        && gdTrans.getGdTransactionType() != 41
                                        && gdTrans.getGdTransactionType() != 42)) && ABSUtil.containsJustDigits(gdTrans.getGarmentDispenserCode())) {
                                    try {
                                        gdTrans.setStatus(statusExported);
                                        pdGDTransaction.store(trans, gdTrans);
                                    } catch (Exception ex) {
                                        log.addMessageLinePlusNewLine(res.getString("msgErrorChangingStatus") + " : " + gdTrans);
                                        // A transaction whose status could not be stored is
                                        // dropped from leftTransaction below, so no line is
                                        // written for it. It still counts as one error.
                                        removeLeftTransaction.add(gdTrans);
                                        nrErrors++;
                                    }
                                }
                            }
                            //remove leftTransactions that couldn't change their status..
                            if (removeLeftTransaction != null && removeLeftTransaction.size() > 0) {
                                Iterator it3 = removeLeftTransaction.iterator();
                                while (it3.hasNext()) {
                                    GDTransaction gdTrans = (GDTransaction) it3.next();
                                    leftTransaction.remove(gdTrans);
                                }
                            }

                            //check if the created tranasctions can actually be exported
                            it2 = leftTransaction.iterator();
                            while (it2.hasNext()) {
                                GDTransaction gdTrans = (GDTransaction) it2.next();

                                // This pass only counts errors for the statistics and the header.
                                // Nothing is removed here, and the writing loop repeats the same
                                // checks to decide what is skipped.
                                if (!isValidSecondaryID(exportSecondary, gdTrans, trans)) {
                                    nrErrors++;
                                    continue; //no data exported but export should be continued
                                }

                                else if ((gdTrans.getFunctionCode() != null && !gdTrans.getFunctionCode().equals("")
                                        && gdTrans.getFunctionCode().trim().length() <= 2 && ABSUtil.containsJustDigits(gdTrans.getFunctionCode().trim())) || (gdTrans.getGdTransactionType() != 40
                                        && gdTrans.getGdTransactionType() != 41
                                        && gdTrans.getGdTransactionType() != 42)) 
                                {
                                    if (!ABSUtil.containsJustDigits(gdTrans.getGarmentDispenserCode())) {
                                        nrErrors++;
                                    }
                                }
                                else {
                                    nrErrors++;
                                }
                            }
                            nrTransExported = leftTransaction.size();
                            //count the unique items to recall
                            ArrayList arrayRecall = null;
                            //not for check-in customers
                            if (customer.getAssociationType() != 4) {
                                arrayRecall = pdUniqueItem.getNonPoolItemsForUnimat(trans, null, customer.getID());
                                if (arrayRecall != null && arrayRecall.size() > 0) {
                                    it2 = arrayRecall.iterator();
                                    while (it2.hasNext()) {
                                        String primaryID = (String) it2.next();
                                        String garmCode = (String) it2.next();
                                        String secID = (String) it2.next();
                                        if (!ABSUtil.containsJustDigits(garmCode)) {
                                            nrErrors++;
                                        } else if (exportSecondary && (secID == null || secID.equals(""))) {
                                            nrErrors++;
                                        }
                                    }
                                    // getNonPoolItemsForUnimat returns a flat list of primary ID,
                                    // garment dispenser code and secondary ID, repeated. The loop
                                    // reads three elements per line. A list whose size is not a
                                    // multiple of 3 would make next() throw
                                    // NoSuchElementException.
                                    nrTransExported += arrayRecall.size() / 3; //every line has 3 elements
                                }
                            }
                            //count Unique Items In Circ for CheckIn - orders
                            ArrayList arrayUniqueItemInCirc = new ArrayList();
                            if (customer.getAssociationType() == 4) {
                                arrayUniqueItemInCirc = pdUniqueItem.getNonPoolItemsForUnimatCheckIn(trans, null, customer.getID());
                                if (arrayUniqueItemInCirc != null && arrayUniqueItemInCirc.size() > 0) {
                                    it2 = arrayUniqueItemInCirc.iterator();
                                    while (it2.hasNext()) {
                                        String primaryID = (String) it2.next();
                                        String garmCode = (String) it2.next();
                                        String dateOutScan = (String) it2.next();
                                        String secID = (String) it2.next();
                                        if (!ABSUtil.containsJustDigits(garmCode)) {
                                            nrErrors++;
                                        } else if (exportSecondary && (secID == null || secID.equals(""))) {
                                            nrErrors++;
                                        }
                                    }
                                    // Here each in-circulation item takes four elements: primary
                                    // ID, garment code, out-scan date and secondary ID. Example:
                                    // 12 elements give 3 lines.
                                    nrTransExported += arrayUniqueItemInCirc.size() / 4; //every line has 4 elements
                                }
                            }

                            // This is the count placed in the header line. It is the kept
                            // transactions plus the recall and in-circulation lines, minus every
                            // error counted above. Example: 10 kept transactions plus 6 recall
                            // elements (2 lines), with 3 errors, gives 9. The result can be zero
                            // or negative, and the header is written with it anyway.
                            nrTransExported = nrTransExported - (long) nrErrors;
                            if (nrTransExported <= 0) {
                                log.addMessageLinePlusNewLine("\t" + res.getString("NoLinesExported"));
                            }
                            // count exported lines and customers per interface type G1/G2

                            int interfaceType = pdGarmentDispenser.getInterfaceTypeGarmentDispenser(trans, customer.getID());
                            // Customers with an interface type other than 1 or 2 are exported but
                            // do not appear in either total.
                            if (interfaceType == 1) {
                                nG1 = nG1 + nrTransExported;
                                exportCustG1.add(Long.valueOf(customer.getNumber()));
                            }

                            if (interfaceType == 2) {
                                nG2 = nG2 + nrTransExported;
                                exportCustG2.add(Long.valueOf(customer.getNumber()));
                            }

                            //writte the header
                            file.write("\"0\",\"" + fmt.format(Calendar.getInstance().getTime()) + "\",");
                            // The header line is "0", then the date as yyyyMMdd, the time as HHmm,
                            // and the line count, each quoted and separated by commas.
                            file.write("\"" + timeFormat.format(Calendar.getInstance().getTime()) + "\",\"" + nrTransExported + "\"");
                            file.write("\r\n");
                            hlpStr = "";
                            it2 = leftTransaction.iterator();
                            while (it2.hasNext()) {
                                GDTransaction gdTrans = (GDTransaction) it2.next();
                                wearerFunction = null;
                                //Handle each transaction depending on its type
                                if (!ABSUtil.containsJustDigits(gdTrans.getGarmentDispenserCode())) {
                                    log.addMessageLinePlusNewLine("\t" + gdTrans.getID() + ": " + res.getString("GarmentDisp_NotNumeric1") + " " + gdTrans.getGarmentDispenserCode() + " " + res.getString("GarmentDisp_NotNumeric2"));
                                } else if ((gdTrans.getFunctionCode() != null && !gdTrans.getFunctionCode().equals("")
                                       && gdTrans.getFunctionCode().trim().length() <= 2 && ABSUtil.containsJustDigits(gdTrans.getFunctionCode().trim())) || (gdTrans.getGdTransactionType() != 40
                                       && gdTrans.getGdTransactionType() != 41
                                       && gdTrans.getGdTransactionType() != 42)) {
                                    if (!isValidSecondaryID(exportSecondary, gdTrans, trans)) {
                                        log.addMessageLinePlusNewLine("\t" + res.getString("SecondaryId_not_found") + " " + gdTrans.getPrimaryID() + "." + res.getString("Line_not_exported"));
                                        continue;
                                    }

                                    Wearer wer = null;
                                    // A wearer ID of -1 means no wearer was found for this number.
                                    // The wearer then stays null and the dispense credit stays 0.
                                    long wearerID = -1;
                                    try {
                                        wearerID = HelperService.getIDByCode(trans, "WEARER", "WEARER_ID", "CUSTOMER_ID", customer.getID(), "WEARERNUMBER", gdTrans.getWearerNumber());
                                    } catch (ExhaustedResultSetException erse) {
                                        wearerID = -1;
                                        ExceptionHandlerServer.handleWithLogOnly(erse, "");
                                    }
                                    long maxGarmNr = 0;
                                    if (wearerID > 0) {
                                        wer = new Wearer(wearerID);
                                        try {
                                            pdWearer.loadInfo(trans, wer);
                                            maxGarmNr = pdWearer.getSumDispensCredit(trans, wearerID);
                                        } catch (Exception ex) {
                                            ExceptionHandlerServer.handle(ex);
                                            log.addMessageLinePlusNewLine("\t" + gdTrans.getID() + ": " + res.getString("msgErrorWhenLoadWearerInfo") + " " + gdTrans.getWearerName());
                                        }
                                    }
                                    switch (gdTrans.getGdTransactionType()) {
                                        case 10:
                                        case 14:
                                            //Retrieve function if wearer is found..
                                            if (customer != null && customer.getID() > 0 && gdTrans.getWearerNumber() > 0) {
                                                wearerFunction = pdWearer.getWearerFunctionForGarmentDispenserExport(trans, customer.getID(), gdTrans.getWearerNumber());
                                            }
                                            functionCode = null;
                                            
                                            if (wearerFunction == null || wearerFunction.isEmpty()) {
                                                // when no function is retrieved we have to take the one coming with the transaction.
                                                functionCode = gdTrans.getFunctionCode();
                                            } else {
                                                // The function code comes from the first non-empty
                                                // entry of the wearer's function list, checked in
                                                // order. If the list is empty or both of the first
                                                // two entries are empty, the transaction's own code
                                                // is used. A non-empty list with only one element
                                                // would make get(1) throw.
                                                if (wearerFunction.get(0) != null && !wearerFunction.get(0).isEmpty()) {
                                                            functionCode = wearerFunction.get(0);
                                                } else if (wearerFunction.get(1) != null && !wearerFunction.get(1).isEmpty()) {
                                                    functionCode = wearerFunction.get(1);
                                                } else {
                                                    functionCode = gdTrans.getFunctionCode();
                                                }
                                            }
                                            hlpStr = getAddWearer(gdTrans.getWearerNumber(), gdTrans.getWearerName() != null ? gdTrans.getWearerName() : "", 
                                            wer, gdTrans.getDepartmentNumber(), gdTrans.getGarmentDispenserCode(), customer, functionCode, 
                                            gdTrans.getSex(), log, maxGarmNr, gdTrans.getID(), gdTrans.getAdminNr() != null ? gdTrans.getAdminNr() : "");
                                            file.write(hlpStr);
                                            file.write("\r\n");
                                            break;
                                        case 11:
                                        case 12:
                                        case 13:
                                            if (gdTrans.getGdTransactionType() == 11) {
                                                hlpStr = "\"5\",";
                                            }
                                            if (gdTrans.getGdTransactionType() == 12 || gdTrans.getGdTransactionType() == 13) {
                                                hlpStr = "\"7\",";
                                            }
                                            hlpStr = hlpStr + getWearerNumber(gdTrans.getWearerNumber(), gdTrans.getID(), log);
                                            if (wer == null) {
                                                // With no wearer loaded, the admin number is used if
                                                // present, otherwise the wearer number.
                                                hlpStr = hlpStr + "\"" + (gdTrans.getAdminNr() == null ? "" + gdTrans.getWearerNumber() : gdTrans.getAdminNr()) + "\",";
                                            } else {
                                                if (gdTrans.getGdTransactionType() == 11) {
                                                    // For type 11 the old admin number takes precedence
                                                    // over the current one, and an empty field is
                                                    // written when both are null.
                                                    hlpStr = hlpStr + "\"" + (gdTrans.getOldAdminNumber() != null ? gdTrans.getOldAdminNumber() : (gdTrans.getAdminNr() != null ? gdTrans.getAdminNr() : "")) + "\",";
                                                } else {
                                                    hlpStr = hlpStr + getAdminNr(wer, gdTrans.getID(), log);
                                                }
                                            }
                                            if (gdTrans.getGdTransactionType() == 11) {
                                                hlpStr = hlpStr + getExportStr(wer != null ? gdTrans.getWearerName() : "", 40) + ",";
                                                // For type 11 the old garment dispenser number is
                                                // preferred. The new one appears further on only if
                                                // it differs.
                                                hlpStr = hlpStr + "\"" + (gdTrans.getOldGDNumber() != null ? gdTrans.getOldGDNumber() : gdTrans.getGarmentDispenserCode()) + "\",";
                                            } else {
                                                hlpStr = hlpStr + getGarmDispenser(gdTrans.getGarmentDispenserCode(), gdTrans.getID(), log);
                                            }
                                            if (gdTrans.getGdTransactionType() == 11) {
                                                hlpStr = hlpStr + getFunctionCode(gdTrans.getFunctionCode(), gdTrans.getID(), log);
                                                hlpStr = hlpStr + "\"" + gdTrans.getSex() + "\",";
                                            }

                                            hlpStr = hlpStr + getCustNr(customer, gdTrans.getID(), log);
                                            if (gdTrans.getGdTransactionType() == 12
                                                || gdTrans.getGdTransactionType() == 13) {
                                                // Types 12 and 13 end after the customer number, so
                                                // the trailing comma added by getCustNr is removed.
                                                hlpStr = hlpStr.substring(0, hlpStr.length() - 1);
                                            }
                                            if (gdTrans.getGdTransactionType() == 11) {
                                                if (gdTrans.getDepartmentNumber() > 999) {
                                                    log.addMessageLinePlusNewLine("\t" + gdTrans.getID() + ": " + res.getString("Dept_BigValue") + " " + gdTrans.getDepartmentNumber() + " " + res.getString("GarmentDisp_BigValue"));
                                                    // Department numbers above 999 are cut to their
                                                    // first three digits, and a warning is logged.
                                                    // Example: 1234 is written as "123".
                                                    hlpStr = hlpStr + "\"" + ((String.valueOf(gdTrans.getDepartmentNumber())).trim()).substring(0, 3) + "\",";
                                                } else {
                                                    hlpStr = hlpStr + "\"" + ((String.valueOf(gdTrans.getDepartmentNumber())).trim()) + "\",";
                                                }
                                                // The dispense credit is cut the same way. Example:
                                                // 2500 is written as "250".
                                                if (maxGarmNr > 999) {
                                                    log.addMessageLinePlusNewLine("\t" + gdTrans.getID() + ": " + res.getString("MaxNrOfGarm") + " " + maxGarmNr + " " + res.getString("GarmentDisp_BigValue"));
                                                    hlpStr = hlpStr + "\"" + String.valueOf(maxGarmNr).substring(0, 3) + "\"";
                                                } else {
                                                    hlpStr = hlpStr + "\"" + maxGarmNr + "\"";
                                                }
                                            }
                                            if (gdTrans.getGdTransactionType() == 11) {
                                                hlpStr = hlpStr + ",\"\",";
                                                // The current dispenser code is written only when an
                                                // old number exists and differs from it. Otherwise
                                                // the field is empty.
                                                if (gdTrans.getOldGDNumber() != null && gdTrans.getGarmentDispenserCode() != null && !gdTrans.getOldGDNumber().equals(gdTrans.getGarmentDispenserCode())) {
                                                    hlpStr = hlpStr + "\"" + gdTrans.getGarmentDispenserCode() + "\",";
                                                } else {
                                                    hlpStr = hlpStr + "\"\",";
                                                }
                                                hlpStr = hlpStr + "\"\",";
                                                hlpStr = hlpStr + "\"" + (gdTrans.getAdminNr() != null ? gdTrans.getAdminNr() : "") + "\"";
                                                hlpStr = hlpStr.substring(0, hlpStr.length());
                                            }
                                            file.write(hlpStr);
                                            file.write("\r\n");
                                            break;
                                        case 20:
                                            String strID = "";
                                            // The item is identified by its secondary ID when
                                            // EXPORTSECONDARYIDCODE is set, and by its primary ID
                                            // otherwise.
                                            if (exportSecondary) {
                                                strID = getSecondaryID(gdTrans, trans);
                                            } else {
                                                strID = gdTrans.getPrimaryID();
                                            }
                                            hlpStr = getIssueGarmentsToWearer(trans, gdTrans.getWearerNumber(), wer, strID, gdTrans.getProductCode(), gdTrans.getSizeCode(), gdTrans.getGarmentDispenserCode(), customer, gdTrans.getID(), gdTrans.getProductCode(), log);
                                            file.write(hlpStr);
                                            file.write("\r\n");
                                            break;
                                        case 21:
                                        case 22:
                                        case 23:
                                            String secID = "";
                                            if (exportSecondary) {
                                                secID = getSecondaryID(gdTrans, trans);
                                            } else {
                                                secID = gdTrans.getPrimaryID();
                                            }
                                            hlpStr = "\"4\",";
                                            hlpStr = hlpStr + getPrimaryID(secID, gdTrans.getID(), log);
                                            hlpStr = hlpStr + getGarmDispenser(gdTrans.getGarmentDispenserCode(), gdTrans.getID(), log);
                                            // The trailing comma after the last field is dropped,
                                            // and record "4" ends with the dispenser code.
                                            hlpStr = hlpStr.substring(0, hlpStr.length() - 1);
                                            file.write(hlpStr);
                                            file.write("\r\n");
                                            break;
                                        case 40:
                                        case 41:
                                            //Retrieve function if wearer is found..
                                            if (customer != null && customer.getID() > 0 && gdTrans.getWearerNumber() > 0) {
                                                wearerFunction = pdWearer.getWearerFunctionForGarmentDispenserExport(trans, customer.getID(), gdTrans.getWearerNumber());
                                            }
                                            functionCode = null;
                                            
                                            if (wearerFunction == null || wearerFunction.isEmpty()) {
                                                // when no function is retrieved we have to take the one coming with the transaction.
                                                functionCode = gdTrans.getFunctionCode();
                                            } else {
                                                 // This uses the same precedence as for types 10 and
                                                 // 14: the first non-empty list entry, otherwise the
                                                 // transaction's function code.
                                                 if (wearerFunction.get(0) != null && !wearerFunction.get(0).isEmpty()) {
                                                            functionCode = wearerFunction.get(0);
                                                } else if (wearerFunction.get(1) != null && !wearerFunction.get(1).isEmpty()) {
                                                    functionCode = wearerFunction.get(1);
                                                } else {
                                                    functionCode = gdTrans.getFunctionCode();
                                                }
                                            }
                                            // Without a product code, a wearer-function line is
                                            // written. With one, a product-to-function line is
                                            // written instead.
                                            if (gdTrans.getProductCode() == null || gdTrans.getProductCode().equals("")) {
                                                hlpStr = getAddWearerFunction(gdTrans.getWearerNumber(), wer, gdTrans.getGarmentDispenserCode(), functionCode, customer, gdTrans.getID(), log);
                                                file.write(hlpStr);
                                                file.write("\r\n");

                                            } else {
                                                hlpStr = getAddProductWearerFunction(functionCode, gdTrans.getProductCode(), gdTrans.getGarmentDispenserCode(), gdTrans.getID(), log);
                                                file.write(hlpStr);
                                                file.write("\r\n");
                                            }
                                            break;
                                        case 42:
                                            // Type 42 writes record "D" when a product code is
                                            // present, and record "B" (dispenser and function
                                            // only) otherwise.
                                            if (gdTrans.getProductCode() != null && !gdTrans.getProductCode().equals("")) {
                                            	hlpStr = "\"D\",";
                                                
                                            	hlpStr = hlpStr + getProductCode(gdTrans.getProductCode(), gdTrans.getID(), log);
                                            	hlpStr = hlpStr + getGarmDispenser(gdTrans.getGarmentDispenserCode(), gdTrans.getID(), log);
                                            	hlpStr = hlpStr + getFunctionCode(gdTrans.getFunctionCode(), gdTrans.getID(), log);
                                            	
                                            	hlpStr = hlpStr.substring(0, hlpStr.length() - 1);
                                            	file.write(hlpStr);
                                               	file.write("\r\n");
                                            } else {
                                            	hlpStr = "\"B\",";
                                            	hlpStr = hlpStr + getGarmDispenser(gdTrans.getGarmentDispenserCode(), gdTrans.getID(), log);
                                              	hlpStr = hlpStr + getFunctionCode(gdTrans.getFunctionCode(), gdTrans.getID(), log);
                                              	
                                              	hlpStr = hlpStr.substring(0, hlpStr.length() - 1);
                                              	file.write(hlpStr);
                                              	file.write("\r\n");
                                            }
                                    }
                                } else {
                                    // These lines only explain in the log why the function code
                                    // blocked the export. Nothing is written to the file for such
                                    // a transaction.
                                    if (gdTrans.getFunctionCode() != null && !gdTrans.getFunctionCode().equals("")) {
                                        if (gdTrans.getFunctionCode().trim().length() > 2 || !ABSUtil.containsJustDigits(gdTrans.getFunctionCode().trim())) {
                                            log.addMessageLinePlusNewLine("\t" + gdTrans.getID() + ": " + res.getString("FuncCode_NotNumeric") + " " + res.getString("msgInvalid"));
                                        }
                                    } else {
                                        log.addMessageLinePlusNewLine("\t" + gdTrans.getID() + ": " + res.getString("FuncCode_NotNumeric") + " " + res.getString("msgIsEmpty"));
                                    }
                                }
                            }
                            //write UniqueItems
                            if (arrayRecall != null && arrayRecall.size() != 0) {
                                it2 = arrayRecall.iterator();
                                while (it2.hasNext()) {
                                    String primaryID = (String) it2.next();
                                    String gcode = (String) it2.next();
                                    String secID = (String) it2.next();
                                    if (!ABSUtil.containsJustDigits(gcode)) {
                                        log.addMessageLinePlusNewLine("\t" + res.getString("GarmentDisp_NotNumeric1") + " " + gcode + " " + res.getString("GarmentDisp_NotNumeric2"));
                                    } else if (exportSecondary && (secID == null || secID.equals(""))) {
                                        log.addMessageLinePlusNewLine("\t" + res.getString("SecondaryId_not_found") + " " + primaryID + "." + res.getString("Line_not_exported"));
                                    } else {
                                        hlpStr = "\"3\",";
                                        // The item is identified by its secondary ID when
                                        // secondary export is on, and by its primary ID otherwise.
                                        if (!exportSecondary) {
                                            hlpStr = hlpStr + getPrimaryID(primaryID, -1, log);
                                        } else {
                                            hlpStr = hlpStr + getPrimaryID(secID, -1, log);
                                        }
                                        hlpStr = hlpStr + getGarmDispenser(gcode, -1, log);
                                        hlpStr = hlpStr.substring(0, hlpStr.length() - 1);
                                        file.write(hlpStr + "\r\n");
                                    }
                                }
                            }

                            //write In Circ Unique Items for CheckIn - orders
                            if (customer.getAssociationType() == 4 && arrayUniqueItemInCirc != null && arrayUniqueItemInCirc.size() != 0) {
                                Iterator itUI = arrayUniqueItemInCirc.iterator();
                                while (itUI.hasNext()) {
                                    String primaryID = (String) itUI.next();
                                    String garmCode = (String) itUI.next();
                                    String dateOutScan = (String) itUI.next();
                                    String secID = (String) itUI.next();

                                    if (!ABSUtil.containsJustDigits(garmCode)) {
                                        log.addMessageLinePlusNewLine("\t" + res.getString("GarmentDisp_NotNumeric1") + " " + garmCode + " " + res.getString("GarmentDisp_NotNumeric2"));
                                    } else if (exportSecondary && (secID == null || secID.equals(""))) {
                                        log.addMessageLinePlusNewLine("\t" + res.getString("SecondaryId_not_found") + " " + primaryID + "." + res.getString("Line_not_exported"));
                                    } else {
                                        hlpStr = "\"9\",";
                                        if (!exportSecondary) {
                                            hlpStr = hlpStr + getPrimaryID(primaryID, -1, log);
                                        } else {
                                            hlpStr = hlpStr + getPrimaryID(secID, -1, log);
                                        }
                                        hlpStr = hlpStr + getGarmDispenser(garmCode, -1, log);
                                        // Record "9" ends with the out-scan date and keeps no
                                        // trailing comma, so no substring is needed.
                                        hlpStr = hlpStr + "\"" + dateOutScan + "\"";
                                        file.write(hlpStr + "\r\n");
                                    }
                                }
                            }

                            //mark the NA transactions as exported
                            if (gdNATransactions != null && gdNATransactions.size() != 0) {
                                pdGDTransaction.setNAGDTransactionsExported(trans, customer.getID(), gdNATransactions, 3);
                            }
                            //update the customer's export statistics
                            CustomerGarmentDispenser cgd = new CustomerGarmentDispenser(customer.getID());
                            pdCustomerGarmentDispenser.loadInfo(trans, cgd);
                            cgd.setLastExport(new Date(System.currentTimeMillis()));
                            // The long count is cast to int for storage. Negative values from the
                            // error subtraction are stored as they are.
                            cgd.setNumberTransExported((int) nrTransExported);
                            cgd.setNumberErrors(nrErrors);
                            pdCustomerGarmentDispenser.store(trans, cgd);
                            if (customer.getAssociationType() == 4) {
                                // This runs only for check-in customers, after their
                                // in-circulation items have been written.
                                pdUniqueItem.updateToCleanInGarmDisp(trans, customer.getID());
                            }
                        } finally {
                            // The file is always closed, even when writing fails, and a close
                            // error is only logged.
                            if (file != null) {
                                try {
                                    file.close();
                                } catch (Exception ex) {
                                    ExceptionHandlerServer.handleWithLogOnly(ex, "");
                                }
                            }
                        }
                    
                }
            }
            // All customers share one commit. The catch below rolls back the whole run, so a
            // failure for a later customer also undoes the status changes made for earlier ones.
            // Files already written stay on disk.
            trans.commit();

            exportInterfaceType(path, log);

            return;
        } catch (IOException | ServerArchipelException e) {
            trans.rollback();
            try {
                log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message87") + " " + e.getMessage());
            } catch (ServerArchipelException ex) {
            }
            ExceptionHandlerServer.handle(e);
            return;
        }
    }

	/**
	 * Returns one export record for adding a wearer: record type "1" followed by quoted,
	 * comma-separated fields. On any exception the error is only logged and the partial string
	 * built so far is returned.
	 */
	private String getAddWearer(long wearerNr, String wName, 
			Wearer w, long deptNr, String garmDispCode,
			Customer cust, String functionCode, String sex, 
			ScheduledProcessLogFile log, long maxGarmNr, long gdID, String adminNr) throws ServerArchipelException
	{
		String hlpStr = "";
		try
		{
			hlpStr = "\"" + "1\",";	//1: add wearer
			// get wearerNumber
			hlpStr += getWearerNumber(wearerNr, gdID, log);
			// A caller-supplied admin number is used when gdID is set; otherwise it is looked up
			// from the wearer.
			if(gdID!=-1)
				hlpStr += "\"" + adminNr + "\",";
			else
				hlpStr += getAdminNr(w, gdID, log);
			hlpStr += getExportStr(wName, 40) + ",";
			hlpStr += getGarmDispenser(garmDispCode, gdID, log);
			hlpStr += getFunctionCode(functionCode, gdID, log);
			hlpStr += "\"" + sex + "\",";
			hlpStr += getCustNr(cust, gdID, log);
			// Fields over three digits keep only the first three digits and are logged, e.g. dept
			// 12345 is exported as "123", not its last digits.
			if(deptNr > 999)
			{
				log.addMessageLinePlusNewLine("\t" + res.getString("Dept_BigValue") + " " + deptNr + " " + res.getString("GarmentDisp_BigValue"));
				hlpStr += "\"" + String.valueOf(deptNr).trim().substring(0,3) + "\",";
			}
			else
				hlpStr += "\"" + String.valueOf(deptNr).trim() + "\",";
			if(maxGarmNr > 999)
			{
				log.addMessageLinePlusNewLine("\t" + res.getString("MaxNrOfGarm") + " " + maxGarmNr);
				// The last field has no trailing comma, since it ends the record.
				hlpStr += "\"" + String.valueOf(maxGarmNr).substring(0, 3) + "\"";
			}
			else
				hlpStr += "\"" + maxGarmNr + "\"";
		}
		catch(Exception e)
		{
			try
			{
				ExceptionHandlerServer.handleWithLogOnly(e, res.getString(" proxyPL_Message87") + ABSUtil.getPrintStackTrace(0,-1));
				log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message87") + " " + e.getMessage());
			}
			catch(ServerArchipelException ex)
			{
				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			}
		}
		return hlpStr;
	}

	private String getIssueGarmentsToWearer(Transaction trans, long wearerNr, 
			Wearer w, String primaryID, String prodCode, 
			String sizeCode, String garmDispCode, 
			Customer cust, long gdID, String orgProdCode, ScheduledProcessLogFile log) throws ServerArchipelException
	{
		String hlpStr = "";
		long prodID;
		try
		{
			hlpStr = "\"" + "2\",";	//2: issue garments to wearer
			// get wearerNumber
			hlpStr += getWearerNumber(wearerNr, gdID, log);
			hlpStr += getAdminNr(w, gdID, log);
			hlpStr += getPrimaryID(primaryID, gdID, log);
			hlpStr += getProductCode(prodCode, gdID, log);
			prodID = -1;
			// A failed lookup leaves prodID at -1, so the description field is exported empty
			// rather than aborting the record.
			if(orgProdCode != null && !orgProdCode.equals(""))
			{
				try
				{
					prodID = HelperService.getIDByCode(trans,"PRODUCT_LINK","CODE","PRODUCT_LINK_ID",orgProdCode);
				}
				catch(Exception e){
					prodID = -1;
					if(gdID!=-1)
						log.addMessageLinePlusNewLine("\t" + gdID + ": " + res.getString("ProdDesc") + " " + orgProdCode);
					else
						log.addMessageLinePlusNewLine("\t" + res.getString("ProdDesc") + " " + orgProdCode);
				}
			}
			if(prodID != -1)
			{
				// determine plant language:
				long plantLanguageID=-1;
				// Without a process plant the session's business-unit plant supplies the language;
				// its info is loaded only when its language is not yet set.
				if(this.processPlant==null)
				{
					try
					{
						if(session.getCurrentBusinessUnit()!=null && session.getCurrentBusinessUnit().getPlant()!=null)
						{
							if(session.getCurrentBusinessUnit().getPlant().getLanguage()==null)
								this.pdPlant.loadInfo(trans, session.getCurrentBusinessUnit().getPlant());
							plantLanguageID = session.getCurrentBusinessUnit().getPlant().getLanguage().getID();
						}
					}
					catch(Exception e)
					{
						// session not present, when method is executed manually
						log.addMessageLinePlusNewLine("\t" + res.getString("msgErrProcessPlant") +  " started manually ");
					}
				}
				else
				{
					try
					{
						if(this.processPlant.getLanguage()==null)
							this.pdPlant.loadInfo(trans, this.processPlant);
						plantLanguageID = this.processPlant.getLanguage().getID();
					}
					catch(Exception e)
					{
						log.addMessageLinePlusNewLine("\t" + res.getString("msgErrProcessPlant"));
					}
				}
				
				// When no plant language is found, an empty description is written so the field
				// count stays fixed.
				if(plantLanguageID!=-1)
					hlpStr += "\"" + this.pdProduct.getLinkDescription(trans, prodID, plantLanguageID) + "\",";
				else
					hlpStr += "\"" + "" + "\",";
			}
			else
				hlpStr += "\"" + "" + "\",";
			// A null size writes an empty field; longer sizes are cut to 4 chars, e.g. "XXXXL"
			// becomes "XXXX".
			if(sizeCode == null)
				hlpStr += "\"" + "" + "\",";
			else if(sizeCode.length() > 4)
			{
				hlpStr += "\"" + sizeCode.substring(0,4) + "\",";
				if(gdID!=-1)
					log.addMessageLinePlusNewLine("\t" + gdID + ": " + res.getString("SizeCode_BigStr1") + " " + sizeCode + " " + res.getString("SizeCode_BigStr2"));
				else
					log.addMessageLinePlusNewLine("\t" + res.getString("SizeCode_BigStr1") + " " + sizeCode + " " + res.getString("SizeCode_BigStr2"));
			}
			else
				hlpStr += "\"" + sizeCode + "\",";
			hlpStr += getGarmDispenser(garmDispCode, gdID, log);
			hlpStr += getCustNr(cust, gdID, log);
			hlpStr += "\"" + "\",\"" + "\",\"" + "\",\"" + "\"";
		}
		catch(Exception e)
		{
			try
			{
				ExceptionHandlerServer.handleWithLogOnly(e, res.getString(" proxyPL_Message87") + ABSUtil.getPrintStackTrace(0,-1));
				log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message87") + " " + e.getMessage());
			}
			catch(ServerArchipelException ex)
			{
			}
		}
		return hlpStr;
	}

	/**
	 * Counts the transactions that would be exported, applying the same skip rules: excluded
	 * types, unknown dispenser code, grade check failure, unknown item, and, when exportSecondary
	 * is set, no secondary ID on either the transaction or the item.
	 */
	private int getNrOfTransactionsOK(Transaction trans, Customer customer, ArrayList transactions, ArrayList grades, boolean exportSecondary) throws ServerArchipelException
	{
		int numberOfTransactionsOK=0;
		Iterator it3 = transactions.iterator();
		while(it3.hasNext())
		{
			GDTransaction gdTrans = (GDTransaction)it3.next();
			//ignore given transactions types
			if(gdTrans.getGdTransactionType()==31 
					|| gdTrans.getGdTransactionType()==32 
					|| gdTrans.getGdTransactionType()==33 
					|| gdTrans.getGdTransactionType()==34
					|| gdTrans.getGdTransactionType()==40 
					|| gdTrans.getGdTransactionType()==41 
					|| gdTrans.getGdTransactionType()==42 
					|| gdTrans.getGdTransactionType()==50
					|| gdTrans.getGdTransactionType()==51
					|| gdTrans.getGdTransactionType()==52)
			{
				continue;	
			}
			long dispenserNr=0;
			if(gdTrans.getGarmentDispenserCode()== null || gdTrans.getGarmentDispenserCode().equals(""))
				dispenserNr=0;
			else
			{
				try{
				// A dispenser code not found for this customer skips the transaction; an empty
				// code counts as dispenser 0.
				dispenserNr = HelperService.getIDByCode(trans,"GARMENTDISPENSER","DISPENSERNUMBER","CUSTOMER_ID",new Long(customer.getID()),"CODE",gdTrans.getGarmentDispenserCode());
				}
				catch(ExhaustedResultSetException e)
				{
					continue;
				}
			}
			boolean isNewGrade=false;
			try{
				isNewGrade=isGradeNew(gdTrans.getGradeCode(), grades);
			}
			catch(Exception e)
			{
				continue;
			}				
			UniqueItem ui=null;
			RaggedItem rag=null;
			// A primary ID not found as a unique item is looked up as a ragged item; if neither
			// exists the transaction is skipped. With no primary ID both stay null and the
			// secondary-ID checks are not applied.
			if(gdTrans.getPrimaryID() != null && !gdTrans.getPrimaryID().equals(""))
			try{
				ui = this.pdUniqueItem.getUniqueItemByIDCode(trans, gdTrans.getBusinessUnit().getID(), gdTrans.getPrimaryID());	
			}
			catch(Exception e)
			{
				rag = this.pdRaggedItem.getRaggedItem(trans, gdTrans.getPrimaryID(), gdTrans.getBusinessUnit().getID());
				if(rag == null)
					continue;
			}
			String secondaryID = "";
			secondaryID = gdTrans.getSecondaryID();
			if(exportSecondary && ui!=null)
			{
				// With a known item, the count needs a secondary ID on the transaction or the
				// item; the item's value then overrides the transaction's.
				if((secondaryID==null || secondaryID.equals("")) && (ui.getSecondaryID()==null || ui.getSecondaryID().equals("")))
					continue;
				else
					secondaryID = ui.getSecondaryID();
			}
			if(exportSecondary && rag!=null)
			{
				if((secondaryID==null || secondaryID.equals("")) && (rag.getSecondaryID()==null || rag.getSecondaryID().equals("")))
					continue;
				else
					secondaryID = rag.getSecondaryID();
			}
			numberOfTransactionsOK++;
		}
		return numberOfTransactionsOK;
	}

    
    
    /** Exports the garment dispenser transactions of the plant's customers to export files.
     * @param trans the transaction to use
     * @param log The log file to write to.
     * @param plantprocess the plant process to use
     */
    public void exportToLCTGarmentDispenser(Transaction trans, ScheduledProcessLogFile log, PlantProcess plantprocess) throws ServerArchipelException {
        Status statusExported = new Status(AppServer.getInstance().getStatusID("GD", "20", session.getLocale()));
        String errorMsg = null;
        
        try {
			boolean isLTS = CustomerCode.LTS.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
			boolean isBOH = CustomerCode.BOH.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
			boolean isVOS = CustomerCode.VOS.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
			// Width of the garment ID field, in both Exp2gd.txt and Garmflag.txt: 16 chars for
			// LTS, BOH and VOS, 15 for everyone else. Longer IDs are cut and logged as errors;
			// shorter ones are padded.
			int IDCodeLength = (isLTS || isBOH || isVOS) ? 16 : 15;
			// Width of the size field and of the three empty l2, l3 and l4 fields: 10 chars for
			// LTS and 3 for the rest.
			int sizeCodeLength = (isLTS) ? 10 : 3;
			// Fixed record width used to pad the two header lines: 105 for BOH and VOS, 133 for
			// LTS, and 104 for every other company. The 132 branch is never reached, because it
			// needs isLTS to be false inside a branch where only isLTS can be true.
			int totalLength = (isLTS || isBOH || isVOS) ? ((isBOH || isVOS) ? 105 : ((isLTS) ? 133 : 132)) : 104;
			
			String path, IPDRule;
			boolean exportSecondary = false;
			
			//get path for storing export files
			try {
				IPDRule="PATHFORTRANSFERGDINFO";
				errorMsg=res.getString(" proxyPL_Message6")+" "+IPDRule+" "+res.getString("msgnot_defined_");
				path = AppServer.getInstance().getStringSettingValue(plantprocess.getPlant(),IPDRule);

				//get exportSecondary rule
				IPDRule="EXPORTSECONDARYIDCODE";
				errorMsg=res.getString(" proxyPL_Message6")+" "+IPDRule+" "+res.getString("msgnot_defined_");
				exportSecondary = (Boolean)AppServer.getInstance().getBooleanSettingValue(plantprocess.getPlant(),IPDRule);
			} catch (Exception e) {
				log.addMessageLinePlusNewLine(errorMsg, 3);
				ExceptionHandlerServer.handle(e);
				// If either setting is missing, the run stops before any customer is processed.
				// errorMsg names the rule that was being read at the moment of failure.
				return;
			}
			
			java.util.Date now = new java.sql.Date(System.currentTimeMillis());

			//first select all the customers to export this day
			ArrayList customers = pdCustomerGarmentDispenser.getCustomersToExport(trans, plantprocess.getPlant().getID(), 1, 1);
			if (customers == null || customers.size() == 0) return;
			
			//preload grade code
			ArrayList grades = pdQualityGrade.getCollection(trans,null);

			//for each customer, get all his transactions that have to be exported and export them					
			for (Iterator it = customers.iterator();it.hasNext();) {
				// These counters are reset for each customer. The prevWearer values start at -1 so
				// the first transaction always counts as a new wearer. prevWearerErr limits the
				// pool-wearer warning to one per wearer across a run of consecutive transactions.
				long nrTransExported=0, nrErrors=0, prevWearerNr=-1, nrFlags=0, nrErrorsFlags=0, prevWearerErr=-1;
				ArrayList gdNATransactions = new ArrayList();//transactions for non applicable wearers
				Customer customer=(Customer)it.next();
				log.addMessageLinePlusNewLine(res.getString("Customer")+" "+customer.getNumber()+" "+res.getString("msgInterfaceLCT"));
				// A customer whose active date is still in the future is skipped. Its transactions
				// stay unexported until that date arrives.
				if (ABSUtil.compareSQLDates(customer.getDateActive(), now)>0) {
					log.addMessageLinePlusNewLine("\t"+res.getString("msgNoExportInterfaceDate")+" "+customer.getDateActive());
					continue;
				}
				//get transactions to export for this customer
				ArrayList transactions=pdGDTransaction.getCollectionToExport(trans, customer.getID(), 1);
				if (transactions == null || transactions.size()==0) {
					log.addMessageLinePlusNewLine("\t"+res.getString("There_are_no2"));
					continue;
				}
				
				//idCodes of garments
				ArrayList idCodes = new ArrayList();
				
				//make directory and work further with it
				String path2 = path+File.separatorChar+customer.getNumber()+File.separatorChar+"DOWNLOAD";
				File dir = new File(path2);
				boolean folderCreated = false;
				if (!dir.isDirectory()) {
					folderCreated = dir.mkdirs();
					if (!folderCreated) {
						// This exception is caught by the outer handler, which rolls back the
						// whole transaction. Customers already processed lose their status
						// updates, but the files they wrote stay on disk.
						throw new Exception("Failed to create file!");
					}
				} 
				
				path2=dir.getPath();
				//now create the export file
				String fileName = path2+File.separatorChar+"Exp2gd.txt";
				BufferedWriter file = null;
				BufferedWriter fileGarm = null;
				try {
					try {
						file = new BufferedWriter(new FileWriter(fileName));
					} catch (Exception ex) {
						log.addMessageLinePlusNewLine("\t"+res.getString("proxyPL_Message301")+" "+fileName+" "+ex.getMessage());
						ExceptionHandlerServer.handle(ex);
						// A file that cannot be opened skips only this customer. Its transactions
						// keep their status and are picked up again on the next run. The finally
						// block still closes whichever writer was opened.
						continue;
					}

					try {
						fileGarm = new BufferedWriter(new FileWriter(path2+File.separatorChar+"Garmflag.txt"));
					} catch (Exception ex) {
						log.addMessageLinePlusNewLine("\t"+res.getString("proxyPL_Message301")+" "+path2+File.separatorChar+"Garmflag.txt"+" "+ex.getMessage());
						ExceptionHandlerServer.handle(ex);
						continue;
					}

					//write first line - searchname of customer
					file.write(ABSUtil.rightPad(customer.getSearchName(), totalLength,' ')+"\r\n");
					//write another line = date_time_nr_transactions
					Calendar cal = Calendar.getInstance();
					//count first the number of transactions OK
					int noOfTransactionsOK = getNrOfTransactionsOK(trans,customer,transactions,grades,exportSecondary);
					// Second header line: day, month, hour and minute as two digits each, then the
					// count of exportable transactions left-padded with zeros to 4. At 9:05 on 3
					// March with 27 transactions it is "030309050027". A count above 9999 makes
					// the field longer than 4 chars.
					String hlpp = ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)))+ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MONTH)+1))+ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)))+ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MINUTE)))+ABSUtil.LeftPad(String.valueOf(noOfTransactionsOK), 4,'0');
					file.write(ABSUtil.rightPad(hlpp, totalLength,' ')+"\r\n");

					//now export each transaction for this customer
					for (Iterator it2=transactions.iterator();it2.hasNext();) {
						GDTransaction gdTrans = (GDTransaction)it2.next();
						
						//these transaction types are not exported, only marked as exported afterwards
						if (gdTrans.getGdTransactionType() == 31 ||
								gdTrans.getGdTransactionType() == 32 ||
								gdTrans.getGdTransactionType() == 33 ||
								gdTrans.getGdTransactionType() == 34 ||
								gdTrans.getGdTransactionType() == 40 ||
								gdTrans.getGdTransactionType() == 41 ||
								gdTrans.getGdTransactionType() == 42 ||
								gdTrans.getGdTransactionType() == 50 ||
								gdTrans.getGdTransactionType() == 51 ||
								gdTrans.getGdTransactionType() == 52 ) {
							gdNATransactions.add(Long.valueOf(gdTrans.getID()));
							continue;
						}
						
						if (prevWearerNr!=gdTrans.getWearerNumber()) {
							//only for first transactions of the wearer
							log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message71")+" "+gdTrans.getWearerNumber());
							prevWearerNr = gdTrans.getWearerNumber();
						}

						if (gdTrans.getGdTransactionType() == 20) {
							//check the wearer number against the pool setting of the wearer
							long wearerID = -1;
							try {
								wearerID = HelperService.getIDByCode(trans, "WEARER", "WEARER_ID", "CUSTOMER_ID", Long.valueOf(customer.getID()), "WEARERNUMBER", Long.valueOf(gdTrans.getWearerNumber()));
							} catch (ExhaustedResultSetException ex) {
								ExceptionHandlerServer.handleWithLogOnly(ex,"");
							}
							// The pool check only warns and adds to the error count; the line is
							// still exported. A pool wearer is expected to have a number starting
							// with "999", and any other wearer must not.
							if (wearerID>0) {
								Wearer wer = new Wearer(wearerID);
								try {
									pdWearer.loadInfo(trans, wer);
								} catch (Exception ex) {
									ExceptionHandlerServer.handle(ex);
								}
								//wearer number beginning with 999 => pool wearer
								if (wer.isDummyForPool()) {//should contain WEARERID beginning with '999'
									//check and write warning if invalid
									String wearerNrAsString = String.valueOf(gdTrans.getWearerNumber());
									boolean wearerValid = false;
									if (wearerNrAsString.length()>3 && wearerNrAsString.substring(0,3).equals("999"))
										wearerValid = true;
									if (!wearerValid && prevWearerErr!=gdTrans.getWearerNumber()) { 
										log.addMessageLinePlusNewLine("\t"+res.getString("msgPoolWearer")+" "+gdTrans.getWearerNumber()+" "+res.getString("msgPoolWearer1"));
										nrErrors++;
										prevWearerErr = gdTrans.getWearerNumber();
									}
								
								} else {//wearer should _NOT_ contain WEARERID beginning with '999'
									//check and write warning if invalid
									String wearerNrAsString = String.valueOf(gdTrans.getWearerNumber());
									boolean wearerInValid = false;
									if (wearerNrAsString.length()>3 && wearerNrAsString.substring(0,3).equals("999"))
										wearerInValid = true;
									if (wearerInValid && prevWearerErr!=gdTrans.getWearerNumber()) { 
										log.addMessageLinePlusNewLine("\t"+res.getString("msgPoolWearer2")+" "+gdTrans.getWearerNumber()+" "+res.getString("msgPoolWearer3"));
										nrErrors++;
										prevWearerErr = gdTrans.getWearerNumber();
									}									
								}
								
							}//if (wearer valid)
						}
						
						long dispenserNr = 0;//garment dispenser nr
						if (gdTrans.getGarmentDispenserCode()!=null && !gdTrans.getGarmentDispenserCode().equals("")) {
							try {
								dispenserNr=HelperService.getIDByCode (trans, "GARMENTDISPENSER", "DISPENSERNUMBER", "CUSTOMER_ID", Long.valueOf(customer.getID()), "CODE", gdTrans.getGarmentDispenserCode());
							} catch (ExhaustedResultSetException e) {
								log.addMessageLinePlusNewLine("\t"+res.getString("No_garment_dispenser")+" "+gdTrans.getGarmentDispenserCode()+"."+res.getString("Line_not_exported"));
								nrErrors++;
								// An unknown dispenser code skips the line, and the transaction is
								// neither stored nor marked. An empty code leaves dispenserNr at
								// 0.
								continue;
							}
						}

						boolean isNewGrade = false;
						try
                        { 
						    isNewGrade = isGradeNew(gdTrans.getGradeCode(),grades);
						}
						catch (Exception e) {
							log.addMessageLinePlusNewLine("\t"+res.getString("No_qualitygrade_found")+" "+gdTrans.getGradeCode()+"."+res.getString("Line_not_exported"));
							nrErrors++;
							continue;
						}
						
						//load uniqueItem to copy flags for HMF files
						UniqueItem ui = null;
						RaggedItem rag = null;
						//load uniqueItem based on primaryID
						if (gdTrans.getPrimaryID()!=null && !gdTrans.getPrimaryID().equals("")) {
							try {
								ui = pdUniqueItem.getUniqueItemByIDCode(trans,gdTrans.getBusinessUnit().getID(),gdTrans.getPrimaryID());
							} catch (Exception e) {
								//try loading this item from raggeditem if not found in uniqueitem
								rag=pdRaggedItem.getRaggedItem(trans,gdTrans.getPrimaryID(),gdTrans.getBusinessUnit().getID());
								// A garment missing from both the unique items and the ragged
								// items only stops the line when secondary IDs are exported.
								// Otherwise the line is still written using the primary ID.
								if (rag==null) {
									//not found...write error - there is no id code or it cannot be found in DB
									if (exportSecondary) {
										log.addMessageLinePlusNewLine("\t"+res.getString("UniqueItem_not_found")+" "+gdTrans.getPrimaryID()+"."+res.getString("Line_not_exported"));
										nrErrors++;
										continue;
									}
								} 
							}
						}

						//secondaryID - try taking data from unique item or from gdtransaction;
						String secondaryID = "";
						secondaryID = gdTrans.getSecondaryID();
						if (exportSecondary && ui!=null) {
							if ((secondaryID==null || secondaryID.equals("")) && (ui.getSecondaryID()==null || ui.getSecondaryID().equals(""))) {
									log.addMessageLinePlusNewLine("\t"+res.getString("SecondaryId_not_found")+" "+gdTrans.getPrimaryID()+"."+res.getString("Line_not_exported"));
									nrErrors++;
									// When exportSecondary is set, the secondary ID from the
									// unique item replaces the one on the transaction, even if
									// that value is empty, provided the transaction supplied one.
									// The line is skipped only when both sources are empty.
									continue;
							} else secondaryID = ui.getSecondaryID();
						}

						if (exportSecondary && rag!=null) {
							if ((secondaryID==null || secondaryID.equals("")) && (rag.getSecondaryID()==null || rag.getSecondaryID().equals(""))) {		
								log.addMessageLinePlusNewLine("\t"+res.getString("SecondaryId_not_found")+" "+gdTrans.getPrimaryID()+"."+res.getString("Line_not_exported"));
								nrErrors++;
								continue;
							} else secondaryID = rag.getSecondaryID();
						}

						//write transactions data...
						//1.Transaction type
						file.write(GDTransaction.getExportGDTransactionType(gdTrans.getGdTransactionType()));
						//2.Wearer number
						file.write(ABSUtil.LeftPad(String.valueOf(gdTrans.getWearerNumber()),15,'0'));
						//3.wearer name [16]
						//log a warning for error and cut the wearer name to first 16 chars
						if (gdTrans.getWearerName() == null) gdTrans.setWearerName("");
						if (gdTrans.getWearerName().length()>16) {
							file.write(gdTrans.getWearerName().substring(0,16));
							log.addMessageLinePlusNewLine("\t"+res.getString(" proxyPL_Message72")+" "+gdTrans.getWearerName()+" "+res.getString(" proxyPL_Message76"));
							nrErrors++;
						} else {
							file.write(ABSUtil.rightPad(gdTrans.getWearerName(),16,' '));
						}
						
						//4.Article number
						String prdCode = "";
						// For types 10-14 the department number fills the 6-char article field in
						// place of the product's legacy code.
						if (gdTrans.getGdTransactionType() == 10 || gdTrans.getGdTransactionType() == 11 || gdTrans.getGdTransactionType() == 14 || gdTrans.getGdTransactionType() == 13 || gdTrans.getGdTransactionType() == 12) {
							//for these types the department number is written as article nr
							if (String.valueOf(gdTrans.getDepartmentNumber()).length()>6) {
								file.write(String.valueOf(gdTrans.getDepartmentNumber()).substring(0,6));
								log.addMessageLinePlusNewLine("\t"+res.getString(" proxyPL_Message99")+" "+res.getString(" proxyPL_Message83"));
								nrErrors++;
							} else file.write(ABSUtil.rightPad(String.valueOf(gdTrans.getDepartmentNumber()),6,' '));
						} else {
							prdCode = getLegacyCode(trans, gdTrans.getProductCode(),1);
							if (prdCode != null) {
								if (prdCode.length()>6) {
                                    file.write(prdCode.substring(0,6));
								    log.addMessageLinePlusNewLine("\t"+res.getString(" proxyPL_Message91")+" "+res.getString(" proxyPL_Message83"));
								    nrErrors++;
			                    } else file.write(ABSUtil.rightPad(prdCode,6,' '));
		                    } else {
								file.write(ABSUtil.rightPad(" ",6,' '));
								log.addMessageLinePlusNewLine("\t"+res.getString(" proxyPL_Message91")+" "+res.getString("is_not_filled_"));
								nrErrors++;
		                    }
						}
						//5.Garment ID - IDCodeLength chars
						if (!exportSecondary) {
							if (gdTrans.getPrimaryID()==null) gdTrans.setPrimaryID("");
							//log a warning for error and cut the primary id code to first IDCodeLength chars
							if (gdTrans.getPrimaryID().length()>IDCodeLength) {
								file.write(gdTrans.getPrimaryID().substring(0,IDCodeLength));
								log.addMessageLinePlusNewLine("\t"+res.getString(" proxyPL_Message90")+" "+gdTrans.getPrimaryID()+" "+res.getString(" proxyPL_Message93_2")+IDCodeLength+res.getString(" proxyPL_Message93_3")+IDCodeLength+" "+res.getString(" proxyPL_Message93_4"));
								nrErrors++;
							} else file.write(ABSUtil.LeftPad(gdTrans.getPrimaryID(),IDCodeLength,'0'));
						} else {
							if (secondaryID==null) secondaryID = "";
							//log a warning for error and cut the secondary id code to first IDCodeLength chars
							if (secondaryID.length()>IDCodeLength) {
								file.write(secondaryID.substring(0,IDCodeLength));
								log.addMessageLinePlusNewLine("\t"+res.getString(" proxyPL_Message94")+" "+secondaryID+" "+res.getString(" proxyPL_Message93_2")+IDCodeLength+res.getString(" proxyPL_Message93_3")+IDCodeLength+" "+res.getString(" proxyPL_Message93_4"));
								nrErrors++;
							} else file.write(ABSUtil.LeftPad(secondaryID,IDCodeLength,'0'));
						}
						//6.Date of transaction ddmmyyyy
						cal = Calendar.getInstance();
						cal.setTime(gdTrans.getCreationDate());
						file.write(ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.DAY_OF_MONTH))) + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MONTH)+1)) + String.valueOf(cal.get(Calendar.YEAR)));
						//7.Size of the garment [sizeCodeLength]
						String sizeCode = "";
						if (gdTrans.getSizeCode()==null) gdTrans.setSizeCode("");
						// Unlike the product code, the size code's legacy value is used without a
						// null check.
						sizeCode = getLegacyCode(trans, gdTrans.getSizeCode(),2);
						
						if (sizeCode.length()>sizeCodeLength) { //cut the sizecode
							file.write(sizeCode.substring(0,sizeCodeLength));
							log.addMessageLinePlusNewLine("\t"+res.getString(" proxyPL_Message95")+" "+sizeCode+" "+res.getString(" proxyPL_Message96"));
							nrErrors++;
						} else file.write(ABSUtil.rightPad(sizeCode,sizeCodeLength,' '));
						//8.Garment dispenser number + flag - personalized garments or not
						String hlpStr = "";
						hlpStr = "00";
						boolean is90 = false;
						try {
							is90= pdWearerEmployment.isAllInvetoryLinesWithPersonalizedGarments(trans, customer.getNumber(), gdTrans.getWearerNumber());
						} catch (Exception e) {
							//catch any error
							ExceptionHandlerServer.handle(e);
						}
						if (is90) hlpStr = "90";
						// Dispenser number followed by "90" when all of the wearer's inventory
						// lines hold personalized garments, otherwise "00". LeftPad to width 1
						// does not cut, so a dispenser number of 12 yields "1290" and shifts every
						// field after it.
						file.write(ABSUtil.LeftPad(String.valueOf(dispenserNr),1,'0')+hlpStr);

						//9.RFIDcardnr [10]
						if (gdTrans.getCardNumber()==null) gdTrans.setCardNumber("");
						//log a warning for error and cut the RFIDcard to first 10 chars
						if (gdTrans.getCardNumber().length()>10) {
							file.write(gdTrans.getCardNumber().substring(0,10));
							log.addMessageLinePlusNewLine("\t"+res.getString(" proxyPL_ErrorMessage2")+" "+gdTrans.getCardNumber()+" "+res.getString(" proxyPL_Message84"));
							nrErrors++;
						} else file.write(ABSUtil.LeftPad(gdTrans.getCardNumber(),10,' '));

						//10. area where to place garment
						file.write("00");
						//11. SEX
						if (gdTrans.getSex()!=null) file.write(gdTrans.getSex());
						else file.write(" ");
						//12. Function code
						if (gdTrans.getFunctionCode()==null) gdTrans.setFunctionCode("");
						//log a warning for error and cut the function code to first 2 chars
						if (gdTrans.getFunctionCode().length()>2) {
							file.write(gdTrans.getFunctionCode().substring(0,2));
							log.addMessageLinePlusNewLine("\t"+res.getString(" proxyPL_Message85")+" "+gdTrans.getFunctionCode()+" "+res.getString(" proxyPL_Message86"));
							nrErrors++;
						} else file.write(ABSUtil.rightPad(gdTrans.getFunctionCode(),2,' '));
						
						//13. l2, l3, l4
						file.write(ABSUtil.rightPad("",sizeCodeLength,' '));
						file.write(ABSUtil.rightPad("",sizeCodeLength,' '));
						file.write(ABSUtil.rightPad("",sizeCodeLength,' '));
						//14. grade: new or not
						if (gdTrans.getGradeCode()!=null && !gdTrans.getGradeCode().equals(""))
							file.write(isNewGrade ? "N" : "G");
						else file.write(" ");
						//15. nr of washings
						file.write(ABSUtil.LeftPad(String.valueOf(gdTrans.getNumberOfWashings()),4,'0'));
						//16. date inactive
						if (gdTrans.getWearerDateInactive()!=null && ABSUtil.compareSQLDates(gdTrans.getWearerDateInactive(), ABSUtil.getABSMaxDate())!=0) {
							cal = Calendar.getInstance();
							cal.setTime(gdTrans.getWearerDateInactive());
							file.write(ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.DAY_OF_MONTH))) + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MONTH)+1)) + String.valueOf(cal.get(Calendar.YEAR)));
						} else file.write("        ");
						//newLine
						file.write("\r\n");

						nrTransExported++;
						
						//copy the flags from this uniqueItem to HMF - if uniqueItem exists and not yet exported
						String idCode = (exportSecondary) ? secondaryID : gdTrans.getPrimaryID();
						// Each ID code gets its flags written to Garmflag.txt only once per
						// customer, even when several transactions refer to the same garment.
						// Garments found only as a ragged item (ui is null) never get flag lines.
						if (ui!=null && !idCodes.contains(idCode)) {//uniqueItem exists and not yet exported
							idCodes.add(idCode);
							ArrayList flags = pdUniqueItemFlag.loadAll(trans,ui.getID(), true);
							if (flags!=null && flags.size()>0) {
								for (Iterator itF=flags.iterator();itF.hasNext();) {
									UniqueItemFlag uif = (UniqueItemFlag)itF.next();
									if (uif.isExportToGarmentDispenser()) {
										//export this garment to HMF file - idCode, flag...
										if (idCode.length()>IDCodeLength) {
											fileGarm.write(idCode.substring(0,IDCodeLength));
											log.addMessageLinePlusNewLine("\t\t"+res.getString(" proxyPL_Message90")+" "+idCode+" "+res.getString(" proxyPL_Message93_2")+IDCodeLength+res.getString(" proxyPL_Message93_3")+IDCodeLength+" "+res.getString(" proxyPL_Message93_4"));
											nrErrorsFlags++;
										} else 
											fileGarm.write(ABSUtil.rightPad(idCode, IDCodeLength, ' '));
										//export code of the flag for the legacy system
										if (uif.getExportGDCode()!=null && !uif.getExportGDCode().equals("")) {
											if (uif.getExportGDCode().length()>2) {//log a warning and cut first 2 chars
												log.addMessageLinePlusNewLine("\t\t"+res.getString("Flag_export_code")+" "+uif.getExportGDCode()+" "+res.getString("bigger_than_2_Export"));
												nrErrorsFlags++;
												fileGarm.write(uif.getExportGDCode().substring(0,2));
											} else fileGarm.write(ABSUtil.rightPad(uif.getExportGDCode(),2,' '));
										} else {//no legacy flag code found in flag...so take the flag code and write it instead
											log.addMessageLinePlusNewLine("\t\t"+res.getString("Flag_export_code_not")+" "+uif.getCode()+" "+res.getString("instead_"));
											nrErrorsFlags++;
											if (uif.getCode().length()>2) {//log a warning and cut first 2 chars
												log.addMessageLinePlusNewLine("\t\t"+res.getString("Flag_code")+" "+uif.getCode()+" "+res.getString("bigger_than_2_Export"));
												nrErrorsFlags++;
												fileGarm.write(uif.getCode().substring(0,2));
											} else fileGarm.write(ABSUtil.rightPad(uif.getCode(),2,' '));
										}
										fileGarm.write("\r\n");
										nrFlags++;
									}
								}
							}
						}					
						
						//finally mark this transaction as exported to GD
						gdTrans.setStatus(statusExported);
						pdGDTransaction.store(trans, gdTrans);
					}
					//line with EOF
					fileGarm.write("\r\n");

					log.addMessageLinePlusNewLine("Export "+"exp2gd"+".txt");
					log.addMessageLinePlusNewLine(">"+nrTransExported+res.getString("transactions_exported")+" "+nrErrors+" "+res.getString("errors_encountered_"));
					log.addMessageLinePlusNewLine("Export "+"garmflag"+".txt");
					log.addMessageLinePlusNewLine(">"+nrFlags+res.getString("flags_exported_")+" "+nrErrorsFlags+" "+res.getString("errors_encountered_"));
					log.addMessageLinePlusNewLine("");
					log.addMessageLinePlusNewLine(res.getString("msgExport_files_for_customer")+" "+customer.getNumber()+" "+res.getString("msgcreated_succesfully_in")+" "+fileName);
					log.addMessageLinePlusNewLine("");
					
					//mark transactions for not applicable wearers as exported
					if (gdNATransactions!=null && gdNATransactions.size()!=0)
						pdGDTransaction.setNAGDTransactionsExported(trans,customer.getID(), gdNATransactions,1);
					
					//update info for customer garment dispenser
					CustomerGarmentDispenser cgd = new CustomerGarmentDispenser(customer.getID());
					pdCustomerGarmentDispenser.loadInfo(trans,cgd);
					cgd.setLastExport(new java.sql.Date(System.currentTimeMillis()));
					cgd.setNumberTransExported((int)nrTransExported);
					// Skipped transactions (types 31-52) count as errors here too, because
					// transactions.size() still includes them. This figure can therefore differ
					// from nrErrors, which counts logged problems, and a line may be cut yet still
					// exported.
					cgd.setNumberErrors((int)(transactions.size()-nrTransExported));
							
					pdCustomerGarmentDispenser.store(trans, cgd);
				} finally {
					try {
						if (file!=null)
							file.close();
					} catch (Exception e) {
						ExceptionHandlerServer.handleWithLogOnly(e,"");
					}
					try {
						if (fileGarm!=null)
							fileGarm.close();
					} catch (Exception e) {
						ExceptionHandlerServer.handleWithLogOnly(e,"");
					}
						
				}
			}
			// One commit covers every customer, and any exception rolls all of them back together.
			trans.commit();

		} catch (Exception e) {
			trans.rollback();
			try {
				log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message87")+" "+e.getMessage());
			} catch (ServerArchipelException e1) {
			}
			ExceptionHandlerServer.handle(e);
		}
		
	}

    /**
     * Exports the pending garment dispenser transactions of each customer of the plant
     * to CSV files and records the outcome per customer.
     */
    public void exportABSStandardGarmentDispenser(Transaction trans, ScheduledProcessLogFile log, PlantProcess plantprocess) throws ServerArchipelException {
        // Every line written to the file gets this status. Looking it up once before the loop
        // keeps the number of status lookups down to one.
        Status statusExported = new Status(AppServer.getInstance().getStatusID("GD",
                "20",
                session.getLocale()));
        // errorMsg is set just before each setting is read. If a read throws, the catch can then
        // log which setting is missing.
        String errorMsg = null;
        long nrTransExportedAll = 0;
        long nrTransAll = 0;
        long nrErrorsAll = 0;
        try {
            boolean exportSecondary = false;
            String path;
            try {
                // This message names PATHFORTRANSFERGDINFO. It is only used if the next line
                // throws.
                errorMsg = res.getString(" proxyPL_Message6") + " " + "PATHFORTRANSFERGDINFO" + " " + res.getString("msgnot_defined_");
                path = AppServer.getInstance().getStringSettingValue(plantprocess.getPlant(), "PATHFORTRANSFERGDINFO");
                errorMsg = res.getString(" proxyPL_Message6") + " " + "EXPORTSECONDARYIDCODE" + " " + res.getString("msgnot_defined_");
                // When this plant-wide flag is on, every line is exported by its secondary ID. It
                // is OR-ed with each dispenser's own flag further down.
                exportSecondary = AppServer.getInstance().getBooleanSettingValue(plantprocess.getPlant(), "EXPORTSECONDARYIDCODE");
            } catch (Exception e) {
                // A missing or unreadable setting stops the whole run before any file or
                // transaction is touched. Nothing is committed or rolled back here.
                log.addMessageLinePlusNewLine(errorMsg, 3);
                ExceptionHandlerServer.handle(e);
                return;
            }

            // Holds only today's date, so the interface start date can be compared against it.
            java.util.Date now = new java.sql.Date(System.currentTimeMillis());
            java.util.ArrayList customers = pdCustomerGarmentDispenser.getCustomersToExport(trans, plantprocess.getPlant().getID(), 5, 5);
            // When no customer is due, the method returns without calling commit.
            if ((customers == null) || (customers.size() == 0)) {
                return;
            }
            java.util.Iterator it = customers.iterator();
            while (it.hasNext()) {
                // Type 90 transactions are never written to the file. Their IDs are collected
                // here, per customer, and marked exported in one call after the file is done.
                java.util.ArrayList gdNATransactions = new java.util.ArrayList();
                Customer customer = (Customer)it.next();
                log.addMessageLinePlusNewLine(res.getString("Customer") + " " + customer.getNumber() + " " + res.getString("msgInterfaceABSStandard"));
                //check interface date
                if (ABSUtil.compareSQLDates(customer.getDateActive(), now) > 0) {
                    log.addMessageLinePlusNewLine("\t" + res.getString("msgNoExportInterfaceDate") + " " + customer.getDateActive());
                } else {
                    CustomerGarmentDispenser cgd = new CustomerGarmentDispenser(customer.getID());
                    pdCustomerGarmentDispenser.loadInfo(trans, cgd);
                    java.util.ArrayList transactions = pdGDTransaction.getCollectionToExport(trans, customer.getID(),
                            5);
                    if ((transactions == null) || (transactions.size() == 0)) {
                        log.addMessageLinePlusNewLine("\t" + res.getString("There_are_no2"));
                    } else {
                        // Counted as soon as the transactions are fetched, even if the file can't
                        // be opened later.
                        nrTransAll = nrTransAll + transactions.size();
                        String path2 = path + File.separatorChar + customer.getNumber() + File.separatorChar + "DOWNLOAD";
                        File dir = new File(path2);
                        boolean folderCreated = false;
                        // If the directory can't be created, the exception goes past the inner
                        // catch, which only takes ServerArchipelException and IOException. It
                        // reaches the outer catch, which rolls back every customer processed so
                        // far.
                        if (!(dir.isDirectory())) {
                            folderCreated = dir.mkdirs();
                            if (!folderCreated) {
                                throw new Exception("Failed to create file!");
                            }
                        }
                        path2 = dir.getPath();
                        Calendar cal = Calendar.getInstance();
                        // The time stamp has minute precision, as yyyyMMddHHmm. Two runs for the
                        // same customer within the same minute produce the same file name, and
                        // FileWriter overwrites the earlier file.
                        String nameDate = ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.YEAR))) + ABSUtil.fill2chars(String.valueOf(1 +
                                cal.get(Calendar.MONTH))) + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.DATE))) + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.HOUR_OF_DAY))) + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MINUTE)));
                        String fileNameABSStandard = "Exp2gd_" + customer.getNumber() + "_" + nameDate + ".csv";
                        String fileName = path2 + File.separatorChar + fileNameABSStandard;
                        BufferedWriter file = null;
                        try {
                            try {
                                // FileWriter truncates any existing file with this name.
                                file = new BufferedWriter(new FileWriter(fileName));
                            } catch (Exception ex) {
                                log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message301") + " " + fileName + " " +
                                        ex.getMessage());
                                ExceptionHandlerServer.handle(ex);
                                // If the file can't be opened, the customer is skipped. The
                                // finally block still runs, but file is null there. Its
                                // transactions keep their old status, and no counts are stored for
                                // the customer.
                                continue;
                            }
                            java.util.Iterator it2 = transactions.iterator();
                            long nrTransExported = 0;
                            long nrTransactionRead = 0;
                            long nrErrors = 0;
                            while (it2.hasNext()) {
                                GDTransaction gdTrans = (GDTransaction)it2.next();
                                long dispenserNr;
                                // A null element is skipped. It isn't counted as read or as an
                                // error.
                                if (gdTrans != null) {
                                   // Type 90 lines take no part in the file or in the per-line
                                   // store below.
                                   if (gdTrans.getGdTransactionType()==90) {
                                        gdNATransactions.add(Long.valueOf(gdTrans.getID()));
                                        continue;
                                    }
                                    long dispenserID = 0;
                                    // Looking up the dispenser ID serves only to read its own
                                    // secondary-ID flag. An unknown dispenser code is counted as
                                    // an error, and the line stays unexported and unstored.
                                    if ((gdTrans.getGarmentDispenserCode() != null) && !gdTrans.getGarmentDispenserCode().equals("")) {
                                        try {
                                            dispenserID = HelperService.getIDByCode(trans, "GARMENTDISPENSER",
                                                    "GARMENTDISPENSER_ID", "CUSTOMER_ID", Long.valueOf(customer.getID()), "CODE",
                                                    gdTrans.getGarmentDispenserCode());
                                        } catch (ExhaustedResultSetException e) {
                                            log.addMessageLinePlusNewLine("\t" + res.getString("No_garment_dispenser") + " " +
                                                    gdTrans.getGarmentDispenserCode() +
                                                    "." + res.getString("Line_not_exported"));
                                            nrErrors++;
                                            continue;
                                        }
                                    }
                                    boolean bUseSecondayID = false;
                                    if (dispenserID > 0) {
                                        GarmentDispenser gd = new GarmentDispenser(dispenserID);
                                        if (gd != null) {
                                            pdGarmentDispenser.loadInfo(trans, gd);
                                            bUseSecondayID = gd.isUseSecondaryID();

                                        }
                                    }
                                    // A line uses its secondary ID when either the dispenser asks
                                    // for it or the plant setting EXPORTSECONDARYIDCODE is on.
                                    bUseSecondayID = bUseSecondayID || exportSecondary;

                                    switch (gdTrans.getGdTransactionType()) {
                                        case 10:
                                        case 11:
                                        case 14:
                                            // Types 10, 11 and 14 are employee lines. A line is
                                            // only written when isDummyForPool is explicitly
                                            // false. A null or true value writes nothing, yet the
                                            // transaction is still marked exported and counted.
                                            if ((gdTrans.isDummyForPool() != null) && gdTrans.isDummyForPool().booleanValue()
                                                    == false) {
                                                //employee line
                                                dispenserNr = 0;
                                                if ((gdTrans.getGarmentDispenserCode() != null) &&
                                                        !gdTrans.getGarmentDispenserCode().equals("")) {
                                                    try {
                                                        // This is a second lookup with the same code, this
                                                        // time for DISPENSERNUMBER. The result is never
                                                        // written to the file.
                                                        dispenserNr = HelperService.getIDByCode(trans,
                                                                "GARMENTDISPENSER",
                                                                "DISPENSERNUMBER",
                                                                "CUSTOMER_ID",
                                                                Long.valueOf(customer.getID()),
                                                                "CODE",
                                                                gdTrans.getGarmentDispenserCode());
                                                    } catch (ExhaustedResultSetException e) {
                                                        log.addMessageLinePlusNewLine("\t" +
                                                                res.getString("No_garment_dispenser") +
                                                                " " + gdTrans.getGarmentDispenserCode() +
                                                                "." + res.getString("Line_not_exported"));
                                                        nrErrors++;
                                                        continue;
                                                    }
                                                }
                                                // Record type 30 is used for transaction types 10
                                                // and 14, and 32 for type 11. After it come the
                                                // transaction ID, customer number, wearer number,
                                                // wearer name and dispenser code.
                                                file.write((((gdTrans.getGdTransactionType() ==
                                                        10) || (gdTrans.getGdTransactionType() == 14)) ? "30;" : "32" + ";") +
                                                        gdTrans.getID() + ";" + customer.getNumber() +
                                                        ";" +
                                                        gdTrans.getWearerNumber() + ";" + gdTrans.getWearerName() + ";" +
                                                        gdTrans.getGarmentDispenserCode() + ";");
                                                // Sex is written as 0 when it is "M" and 1 for any
                                                // other value. A null sex throws a
                                                // NullPointerException, and the outer catch then
                                                // rolls back the whole run.
                                                if (gdTrans.getSex().equals("M")) {
                                                    file.write("0" + ";");
                                                } else {
                                                    file.write("1" + ";");
                                                }
                                                //fixed code, always 0
                                                file.write("0" + ";");
                                                if (gdTrans.getCardNumber() != null) {
                                                    file.write(gdTrans.getCardNumber());
                                                }
                                                file.write(";");
                                                if (gdTrans.getWearerFirstName() != null) {
                                                    file.write(gdTrans.getWearerFirstName());
                                                }
                                                file.write(";");
                                                // Numeric fields are left empty when they are not
                                                // positive. The separator is always written, so the
                                                // column count stays the same.
                                                if (gdTrans.getDepartmentNumber() > 0) {
                                                    file.write("" + gdTrans.getDepartmentNumber());
                                                }
                                                file.write(";");
                                                if (gdTrans.getCostCenterCode() != null) {
                                                    file.write("" + gdTrans.getCostCenterCode());
                                                }
                                                file.write(";");
                                                if (gdTrans.getWearerDateActive() != null) {
                                                    // A date equal to or later than the ABS maximum date
                                                    // stands for "no date". It is written as an empty
                                                    // field.
                                                    if (ABSUtil.compareSQLDates(gdTrans.getWearerDateActive(),
                                                            ABSUtil.getABSMaxDate()) < 0) {
                                                        file.write(gdTrans.getWearerDateActive().toString());
                                                    }
                                                }
                                                file.write(";");
                                                if (gdTrans.getWearerDateInactive() != null) {
                                                    if (ABSUtil.compareSQLDates(gdTrans.getWearerDateInactive(),
                                                            ABSUtil.getABSMaxDate())
                                                            < 0) {
                                                        file.write(gdTrans.getWearerDateInactive().toString());
                                                    }
                                                }
                                                file.write(";");
                                                if (gdTrans.getCredit() > 0) {
                                                    file.write("" + gdTrans.getCredit());
                                                }
                                                file.write(";");
                                                if (gdTrans.getFunctionCode() != null) {
                                                    file.write("" + gdTrans.getFunctionCode());
                                                }
                                                file.write(";");
                                                file.write("\r\n");
                                            }
                                            // Reached both after writing the line and when it is
                                            // skipped as a dummy or null pool line.
                                            gdTrans.setStatus(statusExported);
                                            nrTransExported++;
                                            break;
                                        case 12:
                                            // delete employee
                                            file.write("31;" + gdTrans.getID() + ";" +
                                                    customer.getNumber() + ";"
                                                    + gdTrans.getWearerNumber() + "\r\n");

                                            gdTrans.setStatus(statusExported);
                                            nrTransExported++;
                                            break;
                                        case 20:
                                            //add unique code
                                            UniqueItem ui = null;
                                            RaggedItem rag = null;
                                            // Type 20 (add unique code): the primary ID is first
                                            // looked up as a unique item. Any exception from that
                                            // lookup sends it to the ragged item lookup instead.
                                            if ((gdTrans.getPrimaryID() != null) && !gdTrans.getPrimaryID().equals("")) {
                                                try {
                                                    ui = pdUniqueItem.getUniqueItemByIDCode(trans,
                                                            gdTrans.getBusinessUnit().getID(),
                                                            gdTrans.getPrimaryID());
                                                } catch (Exception e) {
                                                    rag = pdRaggedItem.getRaggedItem(trans, gdTrans.getPrimaryID(),
                                                            gdTrans.getBusinessUnit().getID());
                                                    // A missing item only drops the line when a
                                                    // secondary ID is needed. Otherwise the line is
                                                    // exported using the primary ID alone.
                                                    if ((rag == null) && bUseSecondayID) {
                                                        log.addMessageLinePlusNewLine("\t" +
                                                                res.getString("UniqueItem_not_found") + " " +
                                                                gdTrans.getPrimaryID() + "." +
                                                                res.getString("Line_not_exported"));
                                                        nrErrors++;
                                                        continue;
                                                    }

                                                }
                                            }
                                            String secondaryID = "";
                                            secondaryID = gdTrans.getSecondaryID();
                                            // The secondary ID stored on the transaction comes
                                            // first, and the item's own ID is only a fallback.
                                            // When both are empty the line is dropped as an error.
                                            if (bUseSecondayID && (ui != null)) {
                                                if (((secondaryID == null) || secondaryID.equals("")) &&
                                                        ((ui.getSecondaryID() == null) || ui.getSecondaryID().equals(""))) {
                                                    log.addMessageLinePlusNewLine("\t" +
                                                            res.getString("SecondaryId_not_found") + " " +
                                                            gdTrans.getPrimaryID() + "." +
                                                            res.getString("Line_not_exported"));
                                                    nrErrors++;
                                                    continue;
                                                } else if ((secondaryID == null) || secondaryID.equals("")) {
                                                    secondaryID = ui.getSecondaryID();
                                                }
                                            }
                                            if (bUseSecondayID && (rag != null)) {
                                                if (((secondaryID == null) || secondaryID.equals("")) &&
                                                        ((rag.getSecondaryID() == null) || rag.getSecondaryID().equals(""))) {
                                                    log.addMessageLinePlusNewLine("\t" +
                                                            res.getString("SecondaryId_not_found") + " " +
                                                            gdTrans.getPrimaryID() + "." +
                                                            res.getString("Line_not_exported"));
                                                    nrErrors++;
                                                    continue;
                                                } else if ((secondaryID == null) || secondaryID.equals("")) {
                                                    secondaryID = rag.getSecondaryID();
                                                }
                                            }

                                            // Record type 50. The first ID field holds the
                                            // secondary ID when bUseSecondayID is set, and the
                                            // primary ID otherwise.
                                            file.write("50;" + gdTrans.getID() + ";");
                                            if (!bUseSecondayID) {
                                                file.write(gdTrans.getPrimaryID());
                                            } else {
                                                // This can still be null when bUseSecondayID is set
                                                // but no item was found. If the ragged lookup
                                                // returned nothing, the line is skipped earlier. If
                                                // the transaction had no primary ID, nothing was
                                                // looked up, and Writer.write(null) then throws a
                                                // NullPointerException.
                                                file.write(secondaryID);

                                            }
                                            file.write(";");
                                            // The second ID field holds the other ID. With
                                            // primary-ID export it gets the secondary ID, if there
                                            // is one. With the plant-wide secondary mode it gets
                                            // the primary ID. A dispenser-only secondary mode
                                            // leaves it empty.
                                            if (!(secondaryID == null) && !secondaryID.equals("") && !bUseSecondayID) {
                                                file.write(secondaryID);
                                            } else if (exportSecondary) {
                                                file.write(gdTrans.getPrimaryID());
                                            }
                                            file.write(";");
                                            // The flags are inverted: 0 means personalized or
                                            // customer owned, and 1 means not.
                                            if (gdTrans.isPersonalizedItem()) {
                                                file.write("0" + ";");
                                            } else {
                                                file.write("1" + ";");
                                            }
                                            file.write(gdTrans.getProductCode() + ";" + gdTrans.getSizeCode() + ";" +
                                                    customer.getNumber() + ";");
                                            // A wearer number is written only for personalized
                                            // items that have a positive wearer number.
                                            if ((gdTrans.getWearerNumber() > 0) && gdTrans.isPersonalizedItem()) {
                                                file.write((gdTrans.getWearerNumber() + ""));
                                            }
                                            file.write(";");
                                            file.write(gdTrans.getGarmentDispenserCode() + ";");
                                            if (gdTrans.isCustomerOwned()) {
                                                file.write("0" + ";");
                                            } else {
                                                file.write("1" + ";");
                                            }
                                            file.write(gdTrans.getLastIssueDate() + ";");
                                            // A negative number of washings means it is unknown,
                                            // and the field is left empty. Zero is written.
                                            if (gdTrans.getNumberOfWashings() >= 0) {
                                                file.write(gdTrans.getNumberOfWashings() + "");
                                            }
                                            file.write(";");
                                            file.write("\r\n");
                                            gdTrans.setStatus(statusExported);
                                            nrTransExported++;
                                            break;
                                        case 21:
                                        case 22:
                                        case 23:
                                            // Types 21, 22 and 23 resolve their IDs in the same
                                            // way as type 20, but write a short record: the record
                                            // type, transaction ID and one ID.
                                            UniqueItem ui1 = null;
                                            RaggedItem rag1 = null;
                                            if ((gdTrans.getPrimaryID() != null) && !gdTrans.getPrimaryID().equals("")) {
                                                try {
                                                    ui1 = pdUniqueItem.getUniqueItemByIDCode(trans,
                                                            gdTrans.getBusinessUnit().getID(),
                                                            gdTrans.getPrimaryID());
                                                } catch (Exception e) {
                                                    rag1 = pdRaggedItem.getRaggedItem(trans, gdTrans.getPrimaryID(),
                                                            gdTrans.getBusinessUnit().getID());
                                                    if ((rag1 == null) && bUseSecondayID) {
                                                        log.addMessageLinePlusNewLine("\t" +
                                                                res.getString("UniqueItem_not_found") + " " +
                                                                gdTrans.getPrimaryID() + "." +
                                                                res.getString("Line_not_exported"));
                                                        nrErrors++;
                                                        continue;
                                                    }

                                                }
                                            }
                                            String secondaryID1 = "";
                                            secondaryID1 = gdTrans.getSecondaryID();

                                            if (bUseSecondayID && (ui1 != null)) {
                                                if (((secondaryID1 == null) || secondaryID1.equals("")) &&
                                                        ((ui1.getSecondaryID() == null) || ui1.getSecondaryID().equals(""))) {
                                                    log.addMessageLinePlusNewLine("\t" +
                                                            res.getString("SecondaryId_not_found") + " " +
                                                            gdTrans.getPrimaryID() + "." +
                                                            res.getString("Line_not_exported"));
                                                    nrErrors++;
                                                    continue;
                                                } else if ((secondaryID1 == null) || secondaryID1.equals("")) {
                                                    secondaryID1 = ui1.getSecondaryID();
                                                }
                                            }
                                            if (bUseSecondayID && (rag1 != null)) {
                                                if (((secondaryID1 == null) || secondaryID1.equals("")) &&
                                                        ((rag1.getSecondaryID() == null) || rag1.getSecondaryID().equals(""))) {
                                                    log.addMessageLinePlusNewLine("\t" +
                                                            res.getString("SecondaryId_not_found") + " " +
                                                            gdTrans.getPrimaryID() + "." +
                                                            res.getString("Line_not_exported"));
                                                    nrErrors++;
                                                    continue;
                                                } else if ((secondaryID1 == null) || secondaryID1.equals("")) {
                                                    secondaryID1 = rag1.getSecondaryID();
                                                }
                                            }

                                            // Transaction type 21 is written as record 51, 22 as
                                            // 52 and 23 as 53.
                                            if (gdTrans.getGdTransactionType() == 21) {
                                                file.write("51;");
                                            }
                                            if (gdTrans.getGdTransactionType() == 22) {
                                                file.write("52;");
                                            }
                                            if (gdTrans.getGdTransactionType() ==
                                                    23) {
                                                file.write("53;");
                                            }
                                            file.write(gdTrans.getID() + ";");
                                            if (!bUseSecondayID) {
                                                file.write(gdTrans.getPrimaryID());
                                            } else {
                                                file.write(secondaryID1);

                                            }
                                            file.write(";");
                                            file.write("\r\n");
                                            gdTrans.setStatus(statusExported);
                                            nrTransExported++;
                                            break;

                                        case 30:
                                            // Product lines (types 30, 32 and 33) need a product
                                            // code. Without one, the line is counted as an error
                                            // and isn't stored, so it is picked up again by the
                                            // next run.
                                            if ((gdTrans.getProductCode() != null) &&
                                                    !gdTrans.getProductCode().equals("")) {
                                                file.write("10;" +
                                                        gdTrans.getID() + ";" + customer.getNumber() + ";" +
                                                        gdTrans.getProductCode() +
                                                        ";" + gdTrans.getProductDescription() + ";" + gdTrans.getSizeCode() + ";");

                                                // export the image code of the product
                                                String imageCode = pdImage.getImageCodeForProduct(trans, gdTrans.getProductCode());
                                                file.write(imageCode + ";");
                                                file.write("\r\n");
                                                gdTrans.setStatus(statusExported);
                                                nrTransExported++;
                                            } else {
                                                log.addMessageLinePlusNewLine("\t" +
                                                        res.getString("proxyPL_Message718") +
                                                        " " + res.getString("Line_not_exported"));
                                                nrErrors++;
                                                continue;
                                            }
                                            break;
                                        case 32:
                                            if ((gdTrans.getProductCode() != null) &&
                                                    !gdTrans.getProductCode().equals("")) {
                                                file.write("11;" + gdTrans.getID() + ";" +
                                                        customer.getNumber() +
                                                        ";" + gdTrans.getProductCode() +
                                                        ";" + "\r\n");
                                                gdTrans.setStatus(statusExported);
                                                nrTransExported++;
                                            } else {
                                                log.addMessageLinePlusNewLine("\t" +
                                                        res.getString("proxyPL_Message718") +
                                                        " " +
                                                        res.getString("Line_not_exported"));
                                                nrErrors++;
                                                continue;
                                            }
                                            break;
                                        case 33:
                                            if ((gdTrans.getProductCode() != null) &&
                                                    !gdTrans.getProductCode().equals("")) {
                                                file.write("12;" + gdTrans.getID() + ";" +
                                                        gdTrans.getProductCode() + ";" + gdTrans.getSizeCode() + ";");
                                                int sequenceNumber = pdProductSize.getSequenceNumberForProductSizeWC(trans,
                                                        gdTrans.getProductCode(),
                                                        gdTrans.getSizeCode());
                                                // A sequence number of zero or less is written as an
                                                // empty field.
                                                if (sequenceNumber > 0) {
                                                    file.write(sequenceNumber + ";" + "\r\n");
                                                } else {
                                                    file.write(";" + "\r\n");
                                                }

                                                gdTrans.setStatus(statusExported);
                                                nrTransExported++;
                                            } else {
                                                log.addMessageLinePlusNewLine("\t" +
                                                        res.getString("proxyPL_Message718") +
                                                        " " +
                                                        res.getString("Line_not_exported"));
                                                nrErrors++;
                                                continue;
                                            }
                                            break;
                                        default:
                                            // Unknown types are not written to the file. They get
                                            // status 60, and they still get an export date and are
                                            // stored, so the next run does not pick them up again.
                                            String msg = "\t" + res.getString("Transaction_not") +
                                                    " " + " - transaction type : " +
                                                    gdTrans.getGdTransactionType() + "." +
                                                    res.getString("Line_not_exported");
                                            int priority = 5;
                                            log.addMessageLinePlusNewLine(msg, priority);
                                            gdTrans.setStatus(new Status(AppServer.getInstance().getStatusID("GD",
                                                    "60",
                                                    session.getLocale())));
                                    }
                                    // Every line that reaches this point gets an export date and
                                    // is stored, whether it was written or not. If the store
                                    // fails, the line is counted as an error, but the loop goes
                                    // on.
                                    try {
                                        gdTrans.setExportDate(new java.sql.Date(System.currentTimeMillis()));
                                        nrTransactionRead++;
                                        pdGDTransaction.store(trans, gdTrans);
                                    } catch (Exception e) {
                                        log.addMessageLinePlusNewLine(res.getString("msgErrorChangingStatus") + " : " + gdTrans);
                                        nrErrors++;
                                    }
                                }

                            }
                            //export non pool uniques for recall
                            java.util.ArrayList uiRecall = pdUniqueItem.getNonPoolItemsForRecall(trans, customer.getID());
                            if ((uiRecall != null) && (uiRecall.size() > 0)) {
                                java.util.Iterator uiRecallIt = uiRecall.iterator();
                                while (uiRecallIt.hasNext()) {
                                    UniqueItemNonPool ui = (UniqueItemNonPool)uiRecallIt.next();
                                    WearerEmployment we = ui.getWearerEmployment();
                                    pdWearerEmployment.load(we);
                                    boolean bUseSecondayID = false;
                                    if (we.getGarmentDispenser() != null) {
                                        GarmentDispenser gd = we.getGarmentDispenser();
                                        bUseSecondayID = gd.isUseSecondaryID();

                                    }
                                    // A recall item is left out when its dispenser uses secondary
                                    // IDs and the item has none.
                                    if (bUseSecondayID && (ui.getSecondaryID() == null)) {
                                        continue;
                                    }
                                    file.write("60;");
                                    if (bUseSecondayID) {
                                        file.write(ui.getSecondaryID());
                                    } else {
                                        file.write(ui.getPrimaryID());
                                    }
                                    file.write(";" + "\r\n");
                                }
                            }
                            // Items scanned in since the plant process last ran go into a second
                            // file, ABSSCANS_<customer>_<time stamp>.csv, in the same folder.
                            java.util.ArrayList uiInscan = pdUniqueItem.getNonPoolItemsForInscanTransaction(trans,
                                    customer.getID(),
                                    plantprocess.getLastRun());
                            if ((uiInscan != null) && (uiInscan.size() > 0)) {
                                // This produces the same time stamp as the main file, because cal
                                // is not re-read.
                                nameDate = ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.YEAR))) + ABSUtil.fill2chars(String.valueOf(1 +
                                        cal.get(Calendar.MONTH))) + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.DATE))) + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.HOUR_OF_DAY))) + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MINUTE)));
                                String fileNameABSScans = "ABSSCANS_" + customer.getNumber() + "_" +
                                        nameDate + ".csv";
                                String fileNameScans = path2 + File.separatorChar + fileNameABSScans;
                                BufferedWriter bf = null;
                                try {
                                    // If this file can't be opened, bf stays null, and the first
                                    // write then throws a NullPointerException. That exception
                                    // escapes the customer catch and rolls back the whole run.
                                    bf = new BufferedWriter(new FileWriter(fileNameScans));
                                } catch (Exception ex) {
                                    log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message301") + " " + fileNameScans + " " +
                                            ex.getMessage());
                                    ExceptionHandlerServer.handle(ex);
                                }

                                java.util.Iterator uiInscanIt = uiInscan.iterator();
                                while (uiInscanIt.hasNext()) {
                                    long uinpID = ((Long)uiInscanIt.next()).longValue();
                                    UniqueItemNonPool uinp = new UniqueItemNonPool(uinpID);
                                    pdUniqueItem.load(uinp);
                                    pdUniqueItemNonPool.loadInfo(trans, uinp);
                                    WearerEmployment we = uinp.getWearerEmployment();
                                    pdWearerEmployment.load(we);
                                    boolean bUseSecondayID = false;
                                    if (we.getGarmentDispenser() != null) {
                                        GarmentDispenser gd = we.getGarmentDispenser();
                                        bUseSecondayID = gd.isUseSecondaryID();
                                    }
                                    // An inscan item is left out when its dispenser uses
                                    // secondary IDs and the item has none.
                                    if (bUseSecondayID && (uinp.getSecondaryID() == null)) {
                                        continue;
                                    }
                                    bf.write("200;");
                                    if (bUseSecondayID) {
                                        bf.write(uinp.getSecondaryID());
                                    } else {
                                        bf.write(uinp.getPrimaryID());
                                    }
                                    bf.write(";" + uinp.getLastInScanDate().toString() + ";" + "\r\n");
                                }

                                if (bf != null) {
                                    try {
                                        bf.flush();
                                        bf.close();

                                    } catch (Exception e2) {
                                        log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message871") + "..." + " " +
                                                res.getString("proxyPL_Message200") + " " + fileNameScans + "\t" +
                                                e2.getMessage() + "\r\n" + res.getString("msgFailedExportGD"));
                                        // A failed close resets the run-wide exported count to
                                        // zero. Counts from later customers are still added on
                                        // top.
                                        nrTransExportedAll = 0;
                                        ExceptionHandlerServer.handle(e2);
                                    }
                                }
                            }

                            // Read counts every stored line, including dropped dummy lines and
                            // lines of unknown type. Exported counts only lines marked with
                            // statusExported.
                            log.addMessageLinePlusNewLine(">" + nrTransactionRead +
                                    res.getString("msgTransactionRead") +
                                    nrTransExported +
                                    res.getString("transactions_exported") + " " + nrErrors + " " +
                                    res.getString("errors_encountered_"));
                            log.addMessageLinePlusNewLine("");
                            log.addMessageLinePlusNewLine(res.getString("msgExport_files_for_customer") + " " +
                                    customer.getNumber() +
                                    " " + res.getString("msgcreated_succesfully_in") + " " + fileName);
                            log.addMessageLinePlusNewLine("");
                            //process garment dispenser NA transactions
                            if ((gdNATransactions != null) && (gdNATransactions.size() != 0)) {
                                pdGDTransaction.setNAGDTransactionsExported(trans, customer.getID(), gdNATransactions,
                                        5);
                            }

                            cgd.setLastExport(new java.sql.Date(System.currentTimeMillis()));
                            cgd.setNumberTransExported((int)nrTransExported);
                            // The stored error count is the total minus the exported lines. It
                            // includes NA, unknown and dummy-skipped lines, so it can differ from
                            // nrErrors, which is what gets logged.
                            cgd.setNumberErrors((int)(transactions.size() - nrTransExported));
                            pdCustomerGarmentDispenser.store(trans, cgd);
                            nrTransExportedAll = nrTransExportedAll + nrTransExported;

                            nrErrorsAll = nrErrorsAll + nrErrors;
                        } catch (ServerArchipelException | IOException e) {
                            ExceptionHandlerServer.handleWithLogOnly(e, res.getString(" proxyPL_Message87") + ABSUtil.getPrintStackTrace(0, -1));
                            log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message87") + " " + e.getMessage());
                        } finally {
                            // The writer is closed for every path that opened it, including the
                            // continue paths and exception paths.
                            if (file != null) {
                                try {
                                    file.flush();
                                    file.close();
                                } catch (Exception e2) {
                                    log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message871") + "..." + " " + res.getString("proxyPL_Message200") + " " + fileName + "\t" +
                                            e2.getMessage() + "\r\n" + res.getString("msgFailedExportGD"));
                                    nrTransExportedAll = 0;
                                    ExceptionHandlerServer.handle(e2);
                                }
                            }
                        }
                    }

                }
            }
            // A single commit covers every customer's status changes, NA marks and dispenser
            // statistics.
            trans.commit();
        } catch (Exception e) {
            // Any failure that isn't caught per customer undoes every customer's database changes.
            // Files already written stay on disk.
            trans.rollback();
            try {
                log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message87") + " " + e.getMessage());
            } catch (ServerArchipelException e1) {
            }
            ExceptionHandlerServer.handle(e);
        }

    }

    /**
     * Preconditions are that session, res and the pd* data objects are set before the call. On any
     * uncaught exception the whole transaction is rolled back, so no status, export date or
     * customer counter written during the run is kept.
     */
    public void exportWalkAndClosetGarmentDispenser(Transaction trans, ScheduledProcessLogFile log, PlantProcess plantprocess) throws ServerArchipelException {

        // This status is looked up once and set on every transaction written to the file. Unknown
        // types get a separate status looked up in the default branch.
        Status statusExported = new Status(AppServer.getInstance().getStatusID("GD", "20", session.getLocale()));
        String errorMsg = null;

        long nrTransExportedAll = 0;
        long nrErrorsAll = 0;

        try {
            String path = "";
            boolean exportSecondary = false;

            try {
                // errorMsg is prepared before each setting lookup. If the lookup throws, the log
                // then names the setting that failed.
                errorMsg = res.getString(" proxyPL_Message6") + " " + "PATHFORTRANSFERGDINFO" + " " + res.getString("msgnot_defined_");
                path = AppServer.getInstance().getStringSettingValue(plantprocess.getPlant(), "PATHFORTRANSFERGDINFO");

                errorMsg = res.getString(" proxyPL_Message6") + " " + "EXPORTSECONDARYIDCODE" + " " + res.getString("msgnot_defined_");
                exportSecondary = AppServer.getInstance().getBooleanSettingValue(plantprocess.getPlant(), "EXPORTSECONDARYIDCODE");

            } catch (Exception e) {
                log.addMessageLinePlusNewLine(errorMsg, 3);
                ExceptionHandlerServer.handle(e);
                // A missing setting ends the run before any file is written. This path does not
                // reach the commit or the rollback below.
                return;
            }

            // java.sql.Date holds the current moment here and is compared with each customer's
            // activation date below.
            java.util.Date now = new Date(System.currentTimeMillis());

            // An empty or null result ends the run without creating the folder or the file.
            ArrayList customers = pdCustomerGarmentDispenser.getCustomersToExport(trans, plantprocess.getPlant().getID(), 6, 6);

            if (customers == null || customers.size() == 0) {
                return;
            }

            // Export files always go into a DOWNLOAD subfolder of the configured path. The folder
            // is created if it is missing.
            File dir = new File(path + File.separatorChar + "DOWNLOAD");
            boolean folderCreated = false;

            if (!dir.isDirectory()) {
                folderCreated = dir.mkdirs();

                if (!folderCreated) {
                    // This exception is caught by the outer handler, which rolls back and logs the
                    // message.
                    throw new Exception("Failed to create file!");
                }
            }

            Calendar cal = Calendar.getInstance();
            // The timestamp gives the file name minute resolution, for example 2024-03-05 09:07
            // becomes "202403050907". Two runs in the same minute for the same plant use the same
            // name, and FileWriter overwrites the earlier file.
            String nameDate = ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.YEAR)))
                    + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MONTH) + 1))
                    + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)))
                    + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)))
                    + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MINUTE)));

            String fileName = path + File.separatorChar + "DOWNLOAD" + File.separatorChar + "Exp2WNC" + "_" + plantprocess.getPlant().getCode() + "_" + nameDate + ".csv";

            BufferedWriter file = null;
            try {
                // If opening the file fails, it is only logged and file stays null. The first
                // write then throws NullPointerException, which the per-customer catch does not
                // cover, so the outer handler rolls back everything.
                file = new BufferedWriter(new FileWriter(fileName));
            } catch (Exception ex) {
                log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message301") + " " + fileName + " " + ex.getMessage());
                ExceptionHandlerServer.handle(ex);
            }

            Iterator it = customers.iterator();

            while (it.hasNext()) {

                // Type 90 IDs are collected per customer and marked in one call after that
                // customer's loop, instead of being stored one by one.
                ArrayList gdNATransactions = new ArrayList();

                Customer customer = (Customer) it.next();

                log.addMessageLinePlusNewLine(res.getString("Customer") + " " + customer.getNumber() + " " + res.getString("msgInterfaceWalkNCloset"));

                // Customers whose activation date lies in the future are skipped entirely. Their
                // transactions stay unexported for a later run.
                if (ABSUtil.compareSQLDates(customer.getDateActive(), now) > 0) {
                    log.addMessageLinePlusNewLine("\t" + res.getString("msgNoExportInterfaceDate") + " " + customer.getDateActive());
                    continue;
                }

                CustomerGarmentDispenser cgd = new CustomerGarmentDispenser(customer.getID());
                // The per-customer export record is loaded before processing so that its counters
                // can be overwritten and stored at the end.
                pdCustomerGarmentDispenser.loadInfo(trans, cgd);

                ArrayList transactions = pdGDTransaction.getCollectionToExport(trans, customer.getID(), 6);

                if (transactions == null || transactions.size() == 0) {
                    log.addMessageLinePlusNewLine("\t" + res.getString("There_are_no2"));
                    continue;
                }

                // An IOException or ServerArchipelException skips the rest of this customer, and
                // counters and the type 90 marking are not stored for it. Changes already stored
                // in the shared transaction remain and are committed with the rest.
                try {

                    Iterator it2 = transactions.iterator();

                    long nrTransExported = 0;
                    long nrTransactionRead = 0;
                    long nrErrors = 0;

                    while (it2.hasNext()) {

                        GDTransaction gdTrans = (GDTransaction) it2.next();
                        if (gdTrans != null) {

                            // Type 90 never writes a line and never goes through the store call
                            // below. Only the bulk call after the loop changes these rows.
                            if (gdTrans.getGdTransactionType() == 90) {
                                gdNATransactions.add(new Long(gdTrans.getID()));
                                // marked as exported after the loop via setNAGDTransactionsExported
                                continue;
                            }

                            long dispenserId = 0;

                            // When the dispenser code is blank, dispenserId stays 0 and the
                            // secondary-ID flag stays false. When the code is unknown, the line is
                            // skipped, counted as an error, and the transaction is not stored, so
                            // it stays pending.
                            if (gdTrans.getGarmentDispenserCode() != null && !gdTrans.getGarmentDispenserCode().equals("")) {
                                try {
                                    dispenserId = HelperService.getIDByCode(trans, "GARMENTDISPENSER", "GARMENTDISPENSER_ID",
                                            "CUSTOMER_ID", new Long(customer.getID()), "CODE", gdTrans.getGarmentDispenserCode());
                                } catch (ExhaustedResultSetException e) {
                                    log.addMessageLinePlusNewLine("\t" + res.getString("No_garment_dispenser") + " " + gdTrans.getGarmentDispenserCode() + "." + res.getString("Line_not_exported"));
                                    nrErrors++;
                                    continue;
                                }
                            }

                            boolean bUseSecondayID = false;
                            if (dispenserId > 0) {
                                GarmentDispenser gd = new GarmentDispenser(dispenserId);

                                if (gd != null) {
                                    pdGarmentDispenser.loadInfo(trans, gd);
                                    bUseSecondayID = gd.isUseSecondaryID();
                                }
                            }

                            // Each case writes one record, sets the exported status and counts it.
                            // A `continue` inside a case skips the store below, so that
                            // transaction is left unchanged for the next run.
                            switch (gdTrans.getGdTransactionType()) {
                                case 10:
                                case 11:
                                case 14:

                                    // A null dummy flag, or a dummy-for-pool transaction, writes
                                    // no line but is still marked exported and counted.
                                    if (gdTrans.isDummyForPool() != null && !gdTrans.isDummyForPool()) {

                                        long dispenserNr = 0;

                                        // This lookup repeats the earlier one with DISPENSERNUMBER
                                        // as the result column. dispenserNr is not written to the
                                        // line.
                                        if (gdTrans.getGarmentDispenserCode() != null && !gdTrans.getGarmentDispenserCode().equals("")) {
                                            try {
                                                dispenserNr = HelperService.getIDByCode(trans, "GARMENTDISPENSER", "DISPENSERNUMBER",
                                                        "CUSTOMER_ID",   new Long(customer.getID()), "CODE", gdTrans.getGarmentDispenserCode());
                                            } catch (ExhaustedResultSetException e) {
                                                log.addMessageLinePlusNewLine("\t" + res.getString("No_garment_dispenser") + " " + gdTrans.getGarmentDispenserCode() + "." + res.getString("Line_not_exported"));
                                                nrErrors++;
                                                continue;
                                            }
                                        }

                                        // Types 10 and 14 produce record 30, and type 11 produces
                                        // record 32. The rest of the layout is the same.
                                        file.write("" + ((gdTrans.getGdTransactionType() == 10 || gdTrans.getGdTransactionType() == 14) ? "30;" : "32;"));

                                        file.write(gdTrans.getID() + ";"
                                                + customer.getNumber() + ";"
                                                + gdTrans.getWearerNumber() + ";"
                                                + gdTrans.getWearerName() + ";"
                                                + gdTrans.getGarmentDispenserCode() + ";");

                                        // sex: 0 for male, 1 otherwise
                                        if (gdTrans.getSex().equals("M")) {
                                            file.write("0;");
                                        } else {
                                            file.write("1;");
                                        }

                                        // This field is always written as 0.
                                        file.write("0;");

                                        // Optional fields are left empty between their separators
                                        // when missing, so column positions stay fixed.
                                        if (gdTrans.getCardNumber() != null)
                                        {
                                            file.write(gdTrans.getCardNumber());
                                        }

                                        file.write(";");

                                        if (gdTrans.getWearerFirstName() != null) {
                                            file.write(gdTrans.getWearerFirstName());
                                        }

                                        file.write(";");

                                        if (gdTrans.getDepartmentNumber() > 0) {
                                            file.write("" + gdTrans.getDepartmentNumber());
                                        }

                                        file.write(";");

                                        if (gdTrans.getCostCenterCode() != null) {
                                            file.write("" + gdTrans.getCostCenterCode());
                                        }

                                        file.write(";");

                                        // Dates equal to or after the application maximum date
                                        // mean "no date" and are written as an empty field.
                                        if (gdTrans.getWearerDateActive() != null && ABSUtil.compareSQLDates(gdTrans.getWearerDateActive(), ABSUtil.getABSMaxDate()) < 0) {
                                            file.write("" + gdTrans.getWearerDateActive().toString());
                                        }

                                        file.write(";");

                                        if (gdTrans.getWearerDateInactive() != null && ABSUtil.compareSQLDates(gdTrans.getWearerDateInactive(), ABSUtil.getABSMaxDate()) < 0) {
                                            file.write(gdTrans.getWearerDateInactive().toString());
                                        }

                                        file.write(";");

                                        // A credit of zero or less is written as an empty field.
                                        if (gdTrans.getCredit() > 0) {
                                            file.write("" + gdTrans.getCredit());
                                        }

                                        file.write(";");

                                        if (gdTrans.getFunctionCode() != null) {
                                            file.write("" + gdTrans.getFunctionCode());
                                        }

                                        file.write(";");

                                        file.write("\r\n");
                                    }

                                    // This also runs for dummy-pool transactions that wrote no
                                    // line.
                                    gdTrans.setStatus(statusExported);

                                    nrTransExported++;

                                    break;

                                case 12:

                                    // Record 31 has only four fields and no trailing separator,
                                    // unlike the other records.
                                    file.write("31;"
                                            + gdTrans.getID() + ";"
                                            + customer.getNumber() + ";"
                                            + gdTrans.getWearerNumber() + "\r\n");

                                    gdTrans.setStatus(statusExported);
                                    nrTransExported++;

                                    break;

                                case 20:

                                    UniqueItem ui = null;
                                    RaggedItem rag = null;

                                    // The lookup is tried as a unique item first. Any exception
                                    // from it falls back to a ragged item with the same ID code.
                                    if (gdTrans.getPrimaryID() != null && !gdTrans.getPrimaryID().equals("")) {
                                        try {
                                            ui = pdUniqueItem.getUniqueItemByIDCode(trans, gdTrans.getBusinessUnit().getID(), gdTrans.getPrimaryID());
                                        } catch (Exception e) {
                                            rag = pdRaggedItem.getRaggedItem(trans, gdTrans.getPrimaryID(), gdTrans.getBusinessUnit().getID());
                                            // A missing ragged item skips the line only when
                                            // EXPORTSECONDARYIDCODE is set. Otherwise export
                                            // continues with neither item found.
                                            if (rag == null && exportSecondary) {
                                                log.addMessageLinePlusNewLine("\t" + res.getString("UniqueItem_not_found") + " " + gdTrans.getPrimaryID() + "." + res.getString("Line_not_exported"));
                                                nrErrors++;
                                                continue;
                                            }
                                        }
                                    }

                                    // The initial "" is replaced at once, so secondaryID can be
                                    // null from here on.
                                    String secondaryID = "";
                                    secondaryID = gdTrans.getSecondaryID();

                                    // With secondary IDs in use, the transaction's own value is
                                    // preferred and the item's value is the fallback. If both are
                                    // empty, the line is skipped as an error.
                                    if (bUseSecondayID) {
                                        if (ui != null) {
                                            if ((secondaryID == null || secondaryID.equals(""))
                                                    && (ui.getSecondaryID() == null || ui.getSecondaryID().equals(""))) {
                                                log.addMessageLinePlusNewLine("\t" + res.getString("SecondaryId_not_found") + " " + gdTrans.getPrimaryID() + "." + res.getString("Line_not_exported"));
                                                nrErrors++;
                                                continue;
                                            }
                                            if (secondaryID == null || secondaryID.equals("")) {
                                                secondaryID = ui.getSecondaryID();
                                            }
                                        }

                                        if (rag != null) {
                                            if ((secondaryID == null || secondaryID.equals(""))
                                                    && (rag.getSecondaryID() == null || rag.getSecondaryID().equals(""))) {
                                                log.addMessageLinePlusNewLine("\t" + res.getString("SecondaryId_not_found") + " " + gdTrans.getPrimaryID() + "." + res.getString("Line_not_exported"));
                                                nrErrors++;
                                                continue;
                                            }
                                            if (secondaryID == null || secondaryID.equals("")) {
                                                secondaryID = rag.getSecondaryID();
                                            }
                                        }
                                    }

                                    file.write("50;"
                                            + gdTrans.getID() + ";");

                                    // If the flag is set but both the transaction value and the
                                    // item value are null because no item was found, the primary
                                    // ID is written instead.
                                    if (bUseSecondayID && secondaryID != null) {
                                        file.write(secondaryID);
                                    } else {
                                        file.write(gdTrans.getPrimaryID());
                                    }
                                    file.write(";");

                                    // The secondary ID gets its own column only when it is not
                                    // already written in the ID column.
                                    if (secondaryID != null && !secondaryID.equals("") && !bUseSecondayID) {
                                        file.write(secondaryID);
                                    }

                                    file.write(";");

                                    // Flags are inverted here: 0 means personalized and 1 means
                                    // not. The same applies to customer-owned below.
                                    if (gdTrans.isPersonalizedItem()) {
                                        file.write("0;");
                                    } else {
                                        file.write("1;");
                                    }
                                    file.write(gdTrans.getProductCode() + ";"
                                            + gdTrans.getSizeCode() + ";"
                                            + customer.getNumber() + ";");

                                    // The wearer number is written only for personalized items
                                    // with a positive number.
                                    if (gdTrans.getWearerNumber() > 0) {
                                        if (gdTrans.isPersonalizedItem()) {
                                            file.write("" + gdTrans.getWearerNumber());
                                        }
                                    }
                                    file.write(";");

                                    file.write(gdTrans.getGarmentDispenserCode() + ";");

                                    if (gdTrans.isCustomerOwned()) {
                                        file.write("0;");
                                    } else {
                                        file.write("1;");
                                    }

                                    file.write(gdTrans.getLastIssueDate() + ";");

                                    // Zero washings is written as 0, and negative counts are left
                                    // empty.
                                    if (gdTrans.getNumberOfWashings() >= 0) {
                                        file.write("" + gdTrans.getNumberOfWashings());

                                    }
                                    file.write(";");
                                    file.write("\r\n");

                                    gdTrans.setStatus(statusExported);
                                    nrTransExported++;

                                    break;

                                case 21:
                                case 22:

                                    UniqueItem ui1 = null;
                                    RaggedItem rag1 = null;

                                    // The item lookup and secondary-ID resolution are the same as
                                    // for type 20.
                                    if (gdTrans.getPrimaryID() != null && !gdTrans.getPrimaryID().equals("")) {
                                        try {
                                            ui1 = pdUniqueItem.getUniqueItemByIDCode(trans, gdTrans.getBusinessUnit().getID(), gdTrans.getPrimaryID());
                                        } catch (Exception e) {
                                            rag1 = pdRaggedItem.getRaggedItem(trans, gdTrans.getPrimaryID(), gdTrans.getBusinessUnit().getID());
                                            if (rag1 == null && exportSecondary) {
                                                log.addMessageLinePlusNewLine("\t" + res.getString("UniqueItem_not_found") + " " + gdTrans.getPrimaryID() + "." + res.getString("Line_not_exported"));
                                                nrErrors++;
                                                continue;
                                            }
                                        }
                                    }

                                    String secondaryID1 = "";
                                    secondaryID1 = gdTrans.getSecondaryID();

                                    if (bUseSecondayID) {
                                        if (ui1 != null) {
                                            if ((secondaryID1 == null || secondaryID1.equals(""))
                                                    && (ui1.getSecondaryID() == null || ui1.getSecondaryID().equals(""))) {
                                                log.addMessageLinePlusNewLine("\t" + res.getString("SecondaryId_not_found") + " " + gdTrans.getPrimaryID() + "." + res.getString("Line_not_exported"));
                                                nrErrors++;
                                                continue;
                                            }
                                            if (secondaryID1 == null || secondaryID1.equals("")) {
                                                secondaryID1 = ui1.getSecondaryID();
                                            }
                                        }

                                        if (rag1 != null) {
                                            if ((secondaryID1 == null || secondaryID1.equals(""))
                                                    && (rag1.getSecondaryID() == null || rag1.getSecondaryID().equals(""))) {
                                                log.addMessageLinePlusNewLine("\t" + res.getString("SecondaryId_not_found") + " " + gdTrans.getPrimaryID() + "." + res.getString("Line_not_exported"));
                                                nrErrors++;
                                                continue;
                                            }
                                            if (secondaryID1 == null || secondaryID1.equals("")) {
                                                secondaryID1 = rag1.getSecondaryID();
                                            }
                                        }
                                    }

                                    // Type 21 produces record 51 and type 22 produces record 52.
                                    // Both share the rest of the layout.
                                    if (gdTrans.getGdTransactionType() == 21) {
                                        file.write("51;");
                                    }

                                    if (gdTrans.getGdTransactionType() == 22) {
                                        file.write("52;");
                                    }

                                    file.write("" + gdTrans.getID() + ";");

                                    // As for type 20, a null secondaryID1 (no item found) writes
                                    // the primary ID instead.
                                    if (bUseSecondayID && secondaryID1 != null) {
                                        file.write(secondaryID1);
                                    } else {
                                        file.write(gdTrans.getPrimaryID());
                                    }
                                    file.write(";");
                                    // The transaction is the loop's customer's (its own customer
                                    // holds only the ID), so that customer's number is written.
                                    file.write(customer.getNumber() + ";");
                                    file.write("\r\n");

                                    gdTrans.setStatus(statusExported);
                                    nrTransExported++;

                                    break;

                                case 24:
                                    file.write("70;"
                                            + gdTrans.getID() + ";");

                                    // A set flag with a null transaction secondary ID falls back
                                    // to the primary ID. No item lookup is done for this type.
                                    if (bUseSecondayID && gdTrans.getSecondaryID() != null) {
                                        file.write(gdTrans.getSecondaryID());
                                    } else {
                                        file.write(gdTrans.getPrimaryID());
                                    }

                                    file.write(";"
                                            + customer.getNumber() + ";"
                                            + gdTrans.getBatchNumber() + ";"
                                            + gdTrans.getBatchDate() + ";"
                                            + gdTrans.getProductCode() + ";"
                                            + gdTrans.getSizeCode() + ";"
                                            + gdTrans.getNumberOfWashings() + ";");

                                    if (gdTrans.isPersonalizedItem()) {
                                        file.write("0;");
                                    } else {
                                        file.write("1;");
                                    }

                                    if (gdTrans.getWearerNumber() > 0) {
                                        file.write("" + String.valueOf(gdTrans.getWearerNumber()));
                                    }

                                    file.write(";");
                                    file.write("\r\n");

                                    gdTrans.setStatus(statusExported);
                                    nrTransExported++;

                                    break;

                                case 30:

                                    // Types 30, 32 and 33 need a product code. Without one, the
                                    // line is skipped, counted as an error and left pending.
                                    if (gdTrans.getProductCode() == null || gdTrans.getProductCode().equals("")) {
                                        log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message718") + " "
                                                + res.getString("Line_not_exported"));
                                        nrErrors++;
                                        continue;
                                    }

                                    file.write("10;"
                                            + gdTrans.getID() + ";"
                                            + customer.getNumber() + ";"
                                            + gdTrans.getProductCode() + ";"
                                            + gdTrans.getProductDescription() + ";"
                                            + gdTrans.getSizeCode() + ";");

                                    // The image code is written as returned, so a null result
                                    // appears as the text "null".
                                    String imageCode = pdImage.getImageCodeForProduct(trans, gdTrans.getProductCode());

                                    file.write(imageCode + ";");
                                    file.write("\r\n");

                                    gdTrans.setStatus(statusExported);
                                    nrTransExported++;

                                    break;

                                case 32:

                                    if (gdTrans.getProductCode() == null || gdTrans.getProductCode().equals("")) {
                                        log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message718") + " " + res.getString("Line_not_exported"));
                                        nrErrors++;
                                        continue;
                                    }

                                    file.write("11;"
                                            + gdTrans.getID() + ";"
                                            + customer.getNumber() + ";"
                                            + gdTrans.getProductCode() + ";"
                                            + "\r\n");

                                    gdTrans.setStatus(statusExported);
                                    nrTransExported++;

                                    break;

                                case 33:

                                    if (gdTrans.getProductCode() == null || gdTrans.getProductCode().equals("")) {
                                        log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message718") + " " + res.getString("Line_not_exported"));
                                        nrErrors++;
                                        continue;
                                    }

                                    file.write("12;"
                                            + gdTrans.getID() + ";"
                                            + gdTrans.getProductCode() + ";"
                                            + gdTrans.getSizeCode() + ";");

                                    int sequenceNumber = pdProductSize.getSequenceNumberForProductSizeWC(trans, gdTrans.getProductCode(), gdTrans.getSizeCode());

                                    // A sequence number of zero or less is written as an empty
                                    // field.
                                    if (sequenceNumber > 0) {
                                        file.write(sequenceNumber + ";"
                                                + customer.getNumber() + ";"
                                                + "\r\n");
                                    } else {
                                        file.write(";"
                                                + customer.getNumber() + ";"
                                                + "\r\n");
                                    }

                                    gdTrans.setStatus(statusExported);
                                    nrTransExported++;

                                    break;

                                case 40:

                                    file.write("20;"
                                            + gdTrans.getID() + ";"
                                            + customer.getNumber() + ";"
                                            + gdTrans.getFunctionCode() + ";");

                                    String functionDesc = pdWearerFunction.getWearerFunctionDescriptionForCustomer(trans, customer.getID(), gdTrans.getFunctionCode());

                                    // A missing function description falls back to the function
                                    // code, so the column is never empty.
                                    if (functionDesc != null) {
                                        file.write(functionDesc + ";");
                                    } else {
                                        file.write(gdTrans.getFunctionCode() + ";");
                                    }

                                    file.write((gdTrans.getProductCode() != null ? gdTrans.getProductCode() : "") + ";"
                                            + gdTrans.getCredit() + ";"
                                            + "\r\n");

                                    gdTrans.setStatus(statusExported);
                                    nrTransExported++;

                                    break;

                                case 41:

                                    file.write("22;"
                                            + gdTrans.getID() + ";"
                                            + customer.getNumber() + ";"
                                            + gdTrans.getFunctionCode() + ";");

                                    String functionDsc = pdWearerFunction.getWearerFunctionDescriptionForCustomer(trans, customer.getID(), gdTrans.getFunctionCode());

                                    if (functionDsc != null) {
                                        file.write(functionDsc + ";");
                                    } else {
                                        file.write(gdTrans.getFunctionCode() + ";");
                                    }

                                    file.write((gdTrans.getProductCode() != null ? gdTrans.getProductCode() : "") + ";"
                                            + gdTrans.getCredit() + ";"
                                            + "\r\n");

                                    gdTrans.setStatus(statusExported);
                                    nrTransExported++;

                                    break;

                                case 42:

                                    file.write("21;"
                                            + gdTrans.getID() + ";"
                                            + customer.getNumber() + ";"
                                            + gdTrans.getFunctionCode() + ";"
                                            + (gdTrans.getProductCode() != null ? gdTrans.getProductCode() : "") + ";"
                                            + "\r\n");

                                    gdTrans.setStatus(statusExported);
                                    nrTransExported++;

                                    break;

                                case 92:

                                    //200;{ID};{item ID code};{creation date};{customernumber};
                                    file.write("200;"
                                            + gdTrans.getID() + ";");

                                    if (bUseSecondayID && gdTrans.getSecondaryID() != null) {
                                        file.write(gdTrans.getSecondaryID());
                                    } else {
                                        file.write(gdTrans.getPrimaryID());
                                    }
                                    file.write(";"
                                            + gdTrans.getCreationDate().toString() + ";"
                                            + customer.getNumber() + ";");

                                    file.write("\r\n");

                                    gdTrans.setStatus(statusExported);
                                    nrTransExported++;

                                    break;

                                default:
                                    // Unknown types are not counted as exported or as errors, but
                                    // they are stored with status 60. That means they will not be
                                    // picked up again as pending.
                                    String msg = "\t" + res.getString("Transaction_not");
                                    msg = msg + " " + " - transaction type : " + gdTrans.getGdTransactionType() + "." + res.getString("Line_not_exported");
                                    int priority = 5;
                                    log.addMessageLinePlusNewLine(msg, priority);
                                    gdTrans.setStatus(new Status(AppServer.getInstance().getStatusID("GD", "60", session.getLocale())));
                                    break;
                            }

                            // Every transaction that reaches this point gets an export date and is
                            // stored, including unknown types. A failed store is counted as an
                            // error and processing continues.
                            try {
                                gdTrans.setExportDate(new Date(System.currentTimeMillis()));
                                nrTransactionRead++;

                                pdGDTransaction.store(trans, gdTrans);

                            } catch (Exception e) {
                                log.addMessageLinePlusNewLine(res.getString("msgErrorChangingStatus") + " : " + gdTrans);
                                nrErrors++;
                            }
                        }
                    }

                    log.addMessageLinePlusNewLine(">" + nrTransactionRead + res.getString("msgTransactionRead") + nrTransExported + res.getString("transactions_exported") + " " + nrErrors + " " + res.getString("errors_encountered_"));
                    log.addMessageLinePlusNewLine("");
                    log.addMessageLinePlusNewLine(res.getString("msgExport_files_for_customer") + " " + customer.getNumber() + " " + res.getString("msgcreated_succesfully_in") + " " + fileName);
                    log.addMessageLinePlusNewLine("");

                    // mark the collected type 90 transactions as exported
                    if(gdNATransactions != null && gdNATransactions.size() != 0)
                        pdGDTransaction.setNAGDTransactionsExported(trans, customer.getID(), gdNATransactions, 6);
                    
                    // Because of this calculation, type 90 transactions, dummy-free unknown types
                    // and skipped lines all count toward NumberErrors. For example, 10
                    // transactions with 7 exported gives 3, even if nrErrors is 1.
                    cgd.setLastExport(new Date(System.currentTimeMillis()));
                    // The long counters are narrowed to int. Values above Integer.MAX_VALUE would
                    // wrap.
                    cgd.setNumberTransExported((int) nrTransExported);
                    cgd.setNumberErrors((int) (transactions.size() - nrTransExported));

                    pdCustomerGarmentDispenser.store(trans, cgd);

                    nrTransExportedAll += nrTransExported;
                    nrErrorsAll += nrErrors;

                } catch (ServerArchipelException | IOException e) {
                    ExceptionHandlerServer.handleWithLogOnly(e, res.getString(" proxyPL_Message87") + ABSUtil.getPrintStackTrace(0, -1));
                    log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message87") + " " + e.getMessage());
                    continue;
                }
            }

            // The file is closed only after all customers, since they all share the one file.
            if (file != null) {
                try {
                    file.flush();
                    file.close();
                } catch (Exception e) {
                    log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message871") + "..." + " " + res.getString("proxyPL_Message200") + " " + fileName + "\t" + e.getMessage() + "\r\n" + res.getString("msgFailedExportGD"));
                    // A failed close only resets the running total. This total is not used
                    // afterwards, and the commit still runs.
                    nrTransExportedAll = 0;
                    ExceptionHandlerServer.handle(e);
                }
            }

            // One commit covers all customers. The file on disk is not removed if this commit
            // fails.
            trans.commit();

        } catch (Exception e) {
            // The rollback undoes every status and counter change, but an export file already
            // written stays on disk.
            trans.rollback();
            try {
                log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message87") + " " + e.getMessage());
            } catch (ServerArchipelException e1) {
            }
            ExceptionHandlerServer.handle(e);
        }
    }

    /**
     * Returns true when the code is null or empty, without consulting the grade list. Otherwise
     * the first grade whose code matches decides; if none matches, an exception is thrown rather
     * than a default being assumed.
     */
    public boolean isGradeNew(String code, ArrayList grades) throws Exception {
        if (code == null || code.equals(""))
            return true;

        Iterator it = grades.iterator();
        while (it.hasNext()) {
            QualityGrade qg = (QualityGrade)it.next();
            if (qg.getCode().equals(code))
                return qg.isNewGarment();
        }
        throw new Exception(res.getString("No_grade_found"));
    }

    private boolean deleteWearerForGD(Transaction trans, String transaction, Object personalNumber, long customerID,
                                      boolean isImportWearerTrans, ScheduledProcessLogFile log, int crtLine, String importLine,
                                      int userWearerIDField) throws IOException, ServerArchipelException {
        // Deleting a wearer is only permitted by the wearer-import transaction; for any other
        // caller the line is logged as an error and nothing is touched.
        if (!isImportWearerTrans) {
            writeImportError(log, crtLine, importLine, transaction, res.getString("msgDeleteWearerNotAllowed"));
            return false;
        }

        long newWearerID = -1;
        try {
            // A userWearerIDField of 0 means the personal number is matched against WEARERNUMBER
            // and must be a Long; any other value matches CUSTOMEREMPLOYEENUMBER and needs a
            // String. A mismatched type fails with a ClassCastException, which is not caught here.
            if (userWearerIDField == 0)
                newWearerID = HelperService.getIDByCode(trans, "WEARER", "WEARER_ID", "CUSTOMER_ID", customerID, "WEARERNUMBER", (Long)personalNumber);
            else
                newWearerID = HelperService.getIDByCode(trans, "WEARER", "WEARER_ID", "CUSTOMER_ID", customerID, "CUSTOMEREMPLOYEENUMBER", (String)personalNumber);
        }
        catch (ExhaustedResultSetException erse) {
            newWearerID = -1;
            writeImportError(log, crtLine, importLine, transaction, res.getString("msgDeleteWearer"));
            return false;
        }

        // has the wearer an employment with a garment dispenser?
        long weID = -1;
        // Only an employment tied to a garment dispenser is considered; an id of zero or below
        // means there is none, so the wearer is left in place.
        weID = pdWearerEmployment.getWearerEmploymentIDWithGD(trans, newWearerID);
        if (weID <= 0) {
            writeImportError(log, crtLine, importLine, transaction, res.getString("msgDeleteWearer1"));
            return false;
        }

        // verificare ca nu are articole predate (circ / de serie)
        if (pdWearer.hasWearerInvetoriesInCirc(trans, newWearerID, weID)) {
            writeImportError(log, crtLine, importLine, transaction, res.getString("msgDeleteWearer2"));
            return false;
        }

        // check that no wearer inventory has outstanding work orders
        ArrayList inventories = null;
        // Scanning stops at the first inventory with outstanding work orders, because one such
        // inventory is enough to refuse the delete.
        inventories = pdWearerInventory.getInfoWearerInventory(trans, weID);
        if (inventories != null) {
            if (inventories.size() > 0) {
                Iterator it = inventories.iterator();
                boolean found = false;
                WearerInventory wi;
                while (it.hasNext() && !found) {
                    wi = (WearerInventory) it.next();
                    found = wearerHasOutstandingWorkorders(trans, weID, wi);
                }
                if (found) {
                    writeImportError(log, crtLine, importLine, transaction, res.getString("msgDeleteWearer3"));
                    return false;
                }
            }
        }

        // all checks passed, now delete the wearer employment and the wearer
        try {
            // When the delete fails, the whole transaction is rolled back, including earlier work
            // done in it, and the line is reported as rejected.
            garmentService.deleteWearerEmploymentAndWearer(trans, weID, true);
        } catch (ServerArchipelException ex) {
            writeImportError(log, crtLine, importLine, transaction, ex.getMessage());
            trans.rollback();
            return false;
        }
        // The line still counts as imported if other employments remain; the trailing true flags
        // the message differently from the rejections above.
        if (pdWearerEmployment.getNumberOfEmployments(trans, newWearerID) != 0)
            writeImportError(log, crtLine, importLine, transaction, res.getString("msgDeleteWearer4"), true);

        // The wearer is reloaded after the delete so the garment budget check runs against its
        // current state, marked with an inactive change date.
        Wearer wearer = new Wearer(newWearerID);
        pdWearer.load(wearer);
        wearer.setChangeDateInactive(true);
        pdWearer.checkGarmentBudgetTransaction(trans, wearer, -1);

        return true;
    }

    /**
     * Writes a log under the UpdateGarmentDispenser subfolder of the log folder. Any file with the
     * same name is overwritten, and each write is flushed at once.
     */
    private class MyLogFile {
        OutputStreamWriter log;

        public MyLogFile(String fileName) throws Exception {
            String path = ABSFolders.getInstance().getLogFolder() + File.separatorChar + "UpdateGarmentDispenser";
            File dir = new File(path);
            boolean folderCreated = false;

            if (!dir.isDirectory()) {
                // mkdir creates only the last folder, so the configured log folder itself must
                // already exist.
                folderCreated = dir.mkdir();

                if (!folderCreated)
                    throw new Exception("Error creating folder!");
            }

            path = dir.getPath();
            // create log file
            log = new OutputStreamWriter(new FileOutputStream(path+File.separatorChar+fileName+".log", false));
            log.write(res.getString("msgProcess_started_on")+" "+(new java.util.Date()));
            log.write("\r\n");
            log.flush();
        }

        public MyLogFile(String fileName, String firstLine) throws Exception {
            String path = ABSFolders.getInstance().getLogFolder()+File.separatorChar+"UpdateGarmentDispenser";
            File dir = new File(path);
            boolean folderCreated = false;

            if (!dir.isDirectory()) {
                folderCreated = dir.mkdir();

                if (!folderCreated)
                    throw new Exception("Error creating folder!");
            }

            path = dir.getPath();
            // create log file
            log = new OutputStreamWriter(new FileOutputStream(path+File.separatorChar+fileName+".log", false), asciiCharset);
            log.write("*");
            log.write("\r\n");
            log.write(firstLine);
            log.write("\r\n");
            log.write(res.getString("msgStartedAt")+" "+(new java.util.Date()));
            log.write("\r\n");
            log.flush();
        }

        public void write(String s) throws IOException {
            log.write(s);
            log.write("\r\n");
            log.flush();
        }

        public void close() throws IOException {
            log.close();
        }

        public OutputStreamWriter getLogFile() {
            return log;
        }
    }

    /**
     * Caches the statuses selected by the type condition for scan processing. It always returns an
     * empty string, which callers treat as success.
     */
    private String initScanningData(Transaction trans, PlantProcess plantprocess) throws Exception {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("type", 1, "UI", 1);

        scanStatuses = pdStatus.getCollection(sc);
        return "";
    }

    /**
     * Runs the garment dispenser import for every configured customer, then the shared
     * Walk'n'Closet and Unimat imports. Errors are logged rather than thrown. The charset and the
     * stay and transaction-type fields set here are used by the helpers during this run.
     */
    public void importFromGarmentDispenser(Transaction trans, PlantProcess plantprocess) throws ServerArchipelException {
        AbsLogProcessJob absLogProcessJob = plantprocess.getAbsLogProcessJob();
        long absLogProcessJobID = -1;
        int systemSettingLogDestination = 1;

        ScheduledProcessLogFile log = null;
        String errorMsg = "";
        try {
            int chset = 0;
            try {
                // If the EXPORTCHARSET setting cannot be read, the code falls back to 0 and uses
                // whatever charset ABSUtil maps that value to.
                chset = AppServer.getInstance().getIntSettingValue(plantprocess.getPlant(), "EXPORTCHARSET");
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting EXPORTCHARSET");
                chset = 0;
            }
            charsetName = ABSUtil.getCharsetForSystemSetting(chset);
            asciiCharset = Charset.forName(charsetName);

            if ( absLogProcessJob != null ) {
                absLogProcessJobID = absLogProcessJob.getID();
                // Log destination: with no job the value stays 1, a job that also writes to file
                // gives 2, and any other job gives 0.
                systemSettingLogDestination = absLogProcessJob.isWriteAlsoInFile() ? 2 : 0;
            }
            log = new ScheduledProcessLogFile("ImportGarmentDispenser", ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis())), absLogProcessJobID, systemSettingLogDestination, dirPath);
            log.addMessageLinePlusNewLine(res.getString("msgUpdateLogImpGD"));

            String path;
            File file = null;

            scanProcedures = new ScanProcedures(session, plantprocess, trans);

            boolean isExportSecondary = false;
            boolean hasKuaAdvanced = false;

            // stays and transaction types used by the import
            stayClean = new Stay(AppServer.getInstance().getStayID(1, 22, session.getLocale())); // Type = 1; IDCode = 22
            stayIssue = new Stay(AppServer.getInstance().getStayID(1, 23, session.getLocale()));// Type = 1; IDCode = 23
            staySoil = new Stay(AppServer.getInstance().getStayID(1, 25, session.getLocale())); // Type = 1; IDCode = 25
            stayOutOfGD = new Stay(AppServer.getInstance().getStayID(1, 24, session.getLocale())); // Type = 1; IDCode = 24
            transactionTypeClean = new TransactionType(AppServer.getInstance().getTransactionTypeID("70", session.getLocale()));
            transactionTypeIssue = new TransactionType(AppServer.getInstance().getTransactionTypeID("71", session.getLocale()));
            transactionTypeSoil = new TransactionType(AppServer.getInstance().getTransactionTypeID("73", session.getLocale()));
            transactionTypeOutOfGD = new TransactionType(AppServer.getInstance().getTransactionTypeID("72", session.getLocale()));

            // errorMsg is set before each lookup so that, when an exception occurs, the catch
            // block logs which setting was missing.
            errorMsg = res.getString(" proxyPL_Message6") + " " + "PATHFORTRANSFERGDINFO" + " " + res.getString("msgnot_defined_");
            path = AppServer.getInstance().getStringSettingValue(plantprocess.getPlant(), "PATHFORTRANSFERGDINFO") + File.separatorChar;

            errorMsg = res.getString(" proxyPL_Message6") + " " + "EXPORTSECONDARYIDCODE" + " " + res.getString("msgnot_defined_");
            isExportSecondary = AppServer.getInstance().getBooleanSettingValue(plantprocess.getPlant(), "EXPORTSECONDARYIDCODE");

            // hasModule returning 0 means the module is present.
            hasKuaAdvanced = ServerMgr.getInstance().hasModule(plantprocess.getPlant().getCode(), "KUAADVANCED") == 0 ? true : false;
            if (hasKuaAdvanced) {
                errorMsg = this.initScanningData(trans, plantprocess);
                if (!errorMsg.equals("")) {
                    throw new Exception(errorMsg);
                }
            }

            this.processPlant = plantprocess.getPlant();

            file = new File(path);
            // A missing transfer folder ends the run after logging. The finally block still closes
            // the log.
            if (!file.isDirectory()) {
                errorMsg = res.getString("msgFolder") + " " + path + " " + res.getString("msgnot_defined_");
                log.addMessageLinePlusNewLine(errorMsg, 3);
                return;
            }

            ArrayList customers = pdCustomerGarmentDispenser.getCustomersForImportingGarmentDispenser(trans);
            if (customers==null|| customers.size()==0)
                customers = new ArrayList();

            boolean existsUnimatImport = false;
            boolean existWalkNClosetCGD = false;
            Iterator it = customers.iterator();
            while(it.hasNext()) {
                Customer c = (Customer)it.next();
                // This per-customer value overwrites the setting read above. The Walk'n'Closet and
                // Unimat imports after the loop therefore receive the last customer's value, or
                // the setting itself if there were no customers.
                isExportSecondary = pdGarmentDispenser.hasGarmentDispenserForSecondaryID(trans, c.getID());
                importGDForCustomer(trans, log, path, c, isExportSecondary, hasKuaAdvanced, plantprocess);
                int interfacetType = pdCustomerGarmentDispenser.getCGDInterfaceType(trans, c.getID());
                // Interface types 3 and 4 share a single Unimat import, and type 6 a single
                // Walk'n'Closet import. Each runs once after the loop, however many customers use
                // it.
                if (interfacetType == 3 || interfacetType == 4)
                    existsUnimatImport = true;
                if (interfacetType == 6)
                    existWalkNClosetCGD = true;
            }
            if (existWalkNClosetCGD)
                importGDForWalkNCloset(trans, log, path, isExportSecondary, plantprocess);

            if (existsUnimatImport) {
                // G1 and G2 are separate subfolders under the transfer path, each holding its own
                // UPLOAD folder.
                importGDForUnimat(trans, log, path, isExportSecondary, hasKuaAdvanced, plantprocess, "G1");
                importGDForUnimat(trans, log, path, isExportSecondary, hasKuaAdvanced, plantprocess, "G2");
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            log.addMessageLinePlusNewLine(errorMsg, 3);
        } finally {
            // The asterisk is written before the null check, so if the log could not be created,
            // this line throws instead of ending the log.
            log.addMessageLinePlusNewLine("*");
            if (log!=null) {
                log.end(true);
            }
            SessionCache.setSessionVariable(ScanMgr.class,"plantProcess",null);
            // Clears the plant process cached for this run so a later session does not reuse it.
            scanProcedures.setPlantProcess(null);
        }
    }

    /**
     * Imports IMP_UNI.txt from <path><sIntType>/UPLOAD, then moves it to Processed under a
     * timestamped name, e.g. IMP_UNI_<timestamp>.txt. A missing folder or file is only logged.
     */
    protected void importGDForUnimat(Transaction trans, ScheduledProcessLogFile log, String innitialPath, boolean isExportSecondary, boolean hasKuaAdvanced, PlantProcess plantprocess, String sIntType) throws Exception {
        ArrayList pairImportedAndErrors;
        String errorMsg = "";
        File file = null;
        String path = null;
        boolean findFile = false;

        try {
            path = innitialPath+sIntType+File.separatorChar+"UPLOAD";
            file = new File(path);
            File renamedFile = null;

            if ( !file.exists() || !file.isDirectory() ) {
                log.addMessageLinePlusNewLine(res.getString("msgWrongDir")+" "+path+"."+res.getString("msgNoFilesReceived"));
                return;
            }

            // make sure the folder for processed files exists
            File processedDir = new File(innitialPath+sIntType+File.separatorChar+"Processed");
            boolean folderCreated = false;
            // Processed is created as a single folder, so this needs the sIntType folder to
            // already exist, which it does once UPLOAD was found.
            if (!processedDir.exists() || !processedDir.isDirectory()) {
                folderCreated = processedDir.mkdir();
                if (!folderCreated)
                    throw new Exception("Failed to create dir!");
            }

            long noOfImportedLines = 0;
            long noOfErrors = 0;
            long noOfImportedLinesPerFile = 0;
            String fileName = "IMP_UNI.txt";

            file = new File(path+File.separatorChar+fileName);
        if ( !file.exists() )
        {
                log.addMessageLinePlusNewLine(res.getString("msgFile")+" "+path+File.separatorChar+fileName);
            return;
        }

            log.addMessageLinePlusNewLine(res.getString("msgImport")+" "+path+File.separatorChar+fileName);

            pairImportedAndErrors = importGDUnimatInformation(trans, log, path+File.separatorChar+fileName, isExportSecondary, null, null, hasKuaAdvanced);

            // all records of the file have been read, so it is moved to the processed folder below

            noOfImportedLinesPerFile = 0;
            if (pairImportedAndErrors != null) {
                // The result list holds the imported count, the rejected count and the read count
                // at indexes 0, 1 and 2, stored as Integers.
                noOfImportedLinesPerFile = ((Integer)pairImportedAndErrors.get(0)).intValue();
                noOfImportedLines += noOfImportedLinesPerFile;
                noOfErrors += ((Integer)pairImportedAndErrors.get(1)).intValue();
                int noErrorsPerFile = ((Integer)pairImportedAndErrors.get(1)).intValue();
                int noReaded = ((Integer)pairImportedAndErrors.get(2)).intValue();

                log.addMessageLineOnlyInASCIIfile("");
                log.addMessageLinePlusNewLine(String.valueOf(noReaded) + " " +res.getString("lines_readed"));
                log.addMessageLinePlusNewLine(String.valueOf(noOfImportedLinesPerFile) + " " +res.getString("lines_imported"));
                log.addMessageLinePlusNewLine(String.valueOf(noErrorsPerFile) + " " +res.getString("lines_rejected"));
                log.addMessageLineOnlyInASCIIfile("");
            }

            // The file is moved even when some lines were rejected. A failed move is only logged,
            // so the same file would be imported again on the next run.
            try {
                renamedFile = new File(innitialPath+sIntType+File.separatorChar+"Processed"+File.separatorChar+fileName.substring(0, fileName.lastIndexOf("."))+"_"+(ABSUtil.getTimestampToString( new Timestamp(System.currentTimeMillis())))+".txt");

                errorMsg = res.getString("msgUnableToMove")+" "+fileName+" "+res.getString("msgToDir")+" "+"Processed";

                boolean removedFile = false;
                // An existing target with the same timestamped name is removed first, because
                // renameTo may fail when the target exists.
                if (renamedFile != null && renamedFile.exists()) {
                    removedFile = renamedFile.delete();
                    if (!removedFile) {
                        throw new Exception("Error deleting file!");
                    }
                }
                boolean renamingFile = false;
                renamingFile = file.renameTo(renamedFile);
                if (!renamingFile) {
                    throw new Exception("Error renaming file!");
                }
                log.addMessageLinePlusNewLine(res.getString("Original_file_is_")+" "+renamedFile);
            } catch (Exception e) {
                // just log the error
                log.addMessageLinePlusNewLine(errorMsg, 3);
            }

        } catch (Exception e) {
            // Failures outside the move, such as being unable to create Processed, roll back the
            // caller's transaction.
            log.addMessageLinePlusNewLine(errorMsg, 3);
            ExceptionHandlerServer.handle(e);
            trans.rollback();
        } finally {
            log.addMessageLineOnlyInASCIIfile(" ");
        }
    }

	/**
	 * Import all the information for a Customer from files and save it to DB.
	 * 
	 * @param trans
	 *            Transaction used for the import.
	 * @param log
	 *            Process log file that has been run.
	 * @param innitialPath
	 *            The root folder holding the customers' import folders.
	 * @param customer
	 *            Customer to import for.
	 * @param isExportSecondary
	 *            Passed on to the import of the single files.
	 * @param hasKuaAdvanced
	 *            Passed on to the import of the single files.
	 * @param plantprocess
	 *            The running plant process.
	 * @throws Exception
	 */
	protected void importGDForCustomer(Transaction trans, ScheduledProcessLogFile log, String innitialPath,
			Customer customer, boolean isExportSecondary, boolean hasKuaAdvanced, PlantProcess plantprocess)
			throws Exception {

		// Error message to be displayed if any error occurs
		String errorMsg = "";
		// A flag that is set to true when an import file is found for the
		// customer
		boolean findFile = false;

		try {

			String strCustomerNumber = String.valueOf(customer.getNumber());
			// get the customer
			pdCustomer.loadInfo(trans, customer);

			BusinessUnit bu = customer.getDefaultBU();

			// get interface type
			CustomerGarmentDispenser customerGarmentDispenser = new CustomerGarmentDispenser(customer.getID());
			// errorMsg is set before each risky step so that the outer catch logs the message for
			// the step that failed.
			errorMsg = res.getString("msgGarmDispNotSet") + " " + strCustomerNumber;
			try {
				// A customer without a dispenser record throws here, and the import quietly stops
				// for that customer with no log entry.
				pdCustomerGarmentDispenser.loadInfo(trans, customerGarmentDispenser);
			} catch (Exception e) {
				// no garment dispenser set for this customer
				return;
			}

			// -- print the interface type and general separator
			setInterfaceType(customerGarmentDispenser.getInterfaceI());
			String strInterfaceType = "";
			// Interface 6 stops the import before anything is logged, and interfaces 3 and 4 only
			// get a header here, since no import branch below handles them. Any other value logs
			// an empty interface name.
			switch (customerGarmentDispenser.getInterfaceI()) {
			case 1:
				strInterfaceType = res.getString("msgInterfaceLCT");
				break;
			case 2:
				strInterfaceType = res.getString("msgInterfaceKR");
				break;
			case 3:
				strInterfaceType = res.getString("msgInterfaceUnimat");
				break;
			case 4:
				strInterfaceType = res.getString("msgInterfaceUnimatCheckIn");
				break;
			case 5:
				strInterfaceType = res.getString("msgInterfaceABSStandard");
				break;
			case 6:
				return;
			}
			log.addMessageLinePlusNewLine("");
			log.addMessageLinePlusNewLine(
					">>>" + res.getString("Customer") + " " + strCustomerNumber + " " + customer.getName() + " "
							+ strInterfaceType);
			log.addMessageLinePlusNewLine("");

			// define import folders
			String path = innitialPath + strCustomerNumber + File.separatorChar + "UPLOAD" + File.separatorChar;
			File file = new File(path);
			File renamedFile = null;

			// if the directory exists the process continues
			if (file.exists() && file.isDirectory()) {

				// create processed folder
				File processedDir = new File(innitialPath + strCustomerNumber + File.separatorChar + "Processed");
				boolean folderCreated = false;
				// The Processed folder must exist before any file is moved into it; if it cannot
				// be created, the whole customer import is aborted through the outer catch.
				if (!processedDir.exists() || !processedDir.isDirectory()) {
					folderCreated = processedDir.mkdir();
					if (!folderCreated)
						throw new Exception("Failed to create dir!");
				}

				long noOfImportedLines = 0;
				long noOfErrors = 0;
				long noOfImportedLinesPerFile = 0;
				ArrayList pairImportedAndErrors = null;

				// IMPLEMENT IMPORT FOR EACH INTERFACE
				if (customerGarmentDispenser.getInterfaceI() == 1) {// LCT Interface
					// ---- IMP_GD.txt
					file = new File(path + File.separatorChar + "IMP_GD.txt");
					if (!file.exists())
						log.addMessageLinePlusNewLine(res.getString("msgFile") + " " + path + File.separatorChar
								+ "IMP_GD.txt");
					else {
						// The plant language is loaded only when it is missing, and it is then
						// filled out before it is switched into the session.
						if (processPlant.getLanguage() == null)
							pdPlant.loadInfo(trans, processPlant);
						pdLanguage.loadInfo(trans, processPlant.getLanguage());
						// The session language is changed to the plant language only for the two
						// set-up calls and is restored straight afterwards, so the log messages
						// keep the user's language.
						Language l = session.getCurrentLanguage();
						session.setCurrentLanguage(processPlant.getLanguage());
						SessionCache.setSessionVariable(ScanMgr.class, "plantProcess", plantprocess);
						scanProcedures.setPlantProcess(plantprocess);
						session.setCurrentLanguage(l);
						findFile = true;

						log.addMessageLinePlusNewLine(res.getString("msgImport") + " " + "IMP_GD.txt");
						log.addMessageLinePlusNewLine("");

						/**
						 * Find configuration for unique ids generation for the
						 * current customer.
						 */
						ArrayList idConfigurations = null;
						SelectionCriteria sc = new SelectionCriteria();
						sc.addCondition("packageType", 1, Integer.valueOf(1), 9);
						sc.addCondition("generateIDCodes", 1, Boolean.valueOf(true), 9);
						// The unique-id configuration is looked up for the customer's default
						// business unit. If the lookup fails, only a log entry is written and the
						// import runs with no configuration.
						sc.addCondition("businessUnit", 1, Long.valueOf(customer.getDefaultBU().getID()), 9);
						try {
							idConfigurations = pdUniqueIdConfiguration.getCollection(trans, sc);
						} catch (Exception e) {
							ExceptionHandlerServer.handleWithLogOnly(e, res.getString("msgFailToRetrieveIDConfig"));
							idConfigurations = null;
						}

						// Determine the ID generation configuration
						UniqueIdConfiguration idConfig = null;
						if (idConfigurations != null && idConfigurations.size() > 0) {
							Iterator it = idConfigurations.iterator();
							// The first configuration that generates id codes is used; any others
							// are ignored.
							while (it.hasNext() && idConfig == null) {
								UniqueIdConfiguration config = (UniqueIdConfiguration) it.next();
								if (config.isGenerateIDCodes())
									idConfig = config;
							}
						}

						// import from IMP_GD
						pairImportedAndErrors = importGDWearerInformation(trans, log, path + File.separatorChar + "IMP_GD.txt",
								customer, customerGarmentDispenser, isExportSecondary, idConfig);
						noOfImportedLinesPerFile = 0;
						if (pairImportedAndErrors != null) {
							// The import result lists imported lines, rejected lines and read
							// lines at indexes 0, 1 and 2; the wearer import may add counts from
							// index 3 on.
							noOfImportedLinesPerFile = ((Integer) pairImportedAndErrors.get(0)).intValue();
							noOfImportedLines += noOfImportedLinesPerFile;
							noOfErrors += ((Integer) pairImportedAndErrors.get(1)).intValue();
							int noErrorsPerFile = ((Integer) pairImportedAndErrors.get(1)).intValue();
							int noReaded = ((Integer) pairImportedAndErrors.get(2)).intValue();
							// import file and display message
							// succesfully/wrong format
							log.addMessageLinePlusNewLine("");
							log.addMessageLinePlusNewLine(
									String.valueOf(noReaded) + " " + res.getString("lines_readed"));
							log.addMessageLinePlusNewLine(
									String.valueOf(noOfImportedLinesPerFile) + " " + res.getString("lines_imported"));
							log.addMessageLinePlusNewLine(
									String.valueOf(noErrorsPerFile) + " " + res.getString("lines_rejected"));
							log.addMessageLinePlusNewLine("");

							// addition
							if (pairImportedAndErrors.size() > 3) {
								int addOpOk = ((Integer) pairImportedAndErrors.get(3)).intValue();
								int changeOpOk = ((Integer) pairImportedAndErrors.get(4)).intValue();
								int deleteOpOk = ((Integer) pairImportedAndErrors.get(5)).intValue();
								int issueOpOk = ((Integer) pairImportedAndErrors.get(6)).intValue();
								int ragOpOk = ((Integer) pairImportedAndErrors.get(7)).intValue();
								log.addMessageLineOnlyInASCIIfile("");
								log.addMessageLinePlusNewLine(String.valueOf(addOpOk) + " " + res.getString("msgAddedWearers"));
								log.addMessageLinePlusNewLine(
										String.valueOf(changeOpOk) + " " + res.getString("msgChangedWearers"));
								log.addMessageLinePlusNewLine(
										String.valueOf(deleteOpOk) + " " + res.getString("msgDeletedWearers"));
								log.addMessageLinePlusNewLine(String.valueOf(issueOpOk) + " " + res.getString("msgTotalIssue"));
								log.addMessageLinePlusNewLine(String.valueOf(ragOpOk) + " " + res.getString("msgTotalRagged"));
								log.addMessageLinePlusNewLine("");
							}
						}

						try {
							renamedFile = new File(innitialPath + strCustomerNumber + File.separatorChar + "Processed"
									+ File.separatorChar + "IMP_GD_"
									+ ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis())) + ".txt");

							errorMsg = res.getString("msgUnableToMove") + " " + "IMP_GD.txt" + " " + res.getString("msgToDir")
									+ " " + "Processed";

							// delete existing one
							boolean removedFile = false;
							if (renamedFile.exists()) {
								removedFile = renamedFile.delete();
								if (!removedFile)
									throw new Exception("Error deleting file!");
							}

							boolean renamingFile = false;
							renamingFile = file.renameTo(renamedFile);
							if (!renamingFile)
								throw new Exception("Error renaming file!");

							// advise user of the process
							log.addMessageLinePlusNewLine(res.getString("Original_file_is_") + " " + renamedFile);

						} catch (Exception e) {
							// if it can't move the file to the processed folder
							// it will issue a message.
							log.addMessageLinePlusNewLine(errorMsg, 3);
						}
					}

					// ---- GD_CLEAN.txt
					file = new File(path + File.separatorChar + "GD_CLEAN.txt");
					if (!file.exists()) {
						// if the file doesn't exist it will just issue a
						// message.
						log.addMessageLinePlusNewLine(res.getString("msgFile") + " " + path + File.separatorChar + "GD_CLEAN.txt");
					} else {
						findFile = true;

						log.addMessageLinePlusNewLine(res.getString("msgImport") + " " + "GD_CLEAN.txt");
						log.addMessageLinePlusNewLine("");

						// import from GD_CLEAN
						pairImportedAndErrors = importGDInformation(trans, log, path + File.separatorChar + "GD_CLEAN.txt",
								customer, 0, isExportSecondary, stayClean,
								transactionTypeClean, hasKuaAdvanced, customerGarmentDispenser.isProcessOutscan(),
								customerGarmentDispenser.isProcessInscan(), bu, plantprocess.getPlant(), customerGarmentDispenser.getNoRegularOutscan() > 0);
						noOfImportedLinesPerFile = 0;
						if (pairImportedAndErrors != null) {
							noOfImportedLinesPerFile = ((Integer) pairImportedAndErrors.get(0)).intValue();
							noOfImportedLines += noOfImportedLinesPerFile;
							noOfErrors += ((Integer) pairImportedAndErrors.get(1)).intValue();
							int noErrorsPerFile = ((Integer) pairImportedAndErrors.get(1)).intValue();
							int noReaded = ((Integer) pairImportedAndErrors.get(2)).intValue();
							// import file and display message
							// succesfully/wrong format
							log.addMessageLinePlusNewLine("");
							log.addMessageLinePlusNewLine(
									String.valueOf(noReaded) + " " + res.getString("lines_readed"));
							log.addMessageLinePlusNewLine(
									String.valueOf(noOfImportedLinesPerFile) + " " + res.getString("lines_imported"));
							log.addMessageLinePlusNewLine(
									String.valueOf(noErrorsPerFile) + " " + res.getString("lines_rejected"));
							log.addMessageLinePlusNewLine("");
						}

						try {
							renamedFile = new File(innitialPath + strCustomerNumber + File.separatorChar + "Processed"
									+ File.separatorChar + "GD_CLEAN_"
									+ ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis())) + ".txt");

							errorMsg = res.getString("msgUnableToMove") + " " + "GD_CLEAN.txt" + " " + res.getString("msgToDir")
									+ " " + "Processed";

							// delete existing one
							boolean removedFile = false;
							if (renamedFile.exists()) {
								removedFile = renamedFile.delete();
								if (!removedFile)
									throw new Exception("Error deleting file!");
							}

							boolean renamingFile = false;
							renamingFile = file.renameTo(renamedFile);
							if (!renamingFile)
								throw new Exception("Error renaming file!");

							// advise user of the process
							log.addMessageLinePlusNewLine(res.getString("Original_file_is_") + " " + renamedFile);

						} catch (Exception e) {
							// if it can't move the file to the processed folder
							// it will issue a message.
							log.addMessageLinePlusNewLine(errorMsg, 3);
						}
					}

					// ---- GD_ISSUE.txt
					file = new File(path + File.separatorChar + "GD_ISSUE.txt");
					if (!file.exists()) {
						// if the file doesn't exist it will just issue a
						// message.
						log.addMessageLinePlusNewLine(res.getString("msgFile") + " " + path + File.separatorChar + "GD_ISSUE.txt");
					} else {
						findFile = true;

						log.addMessageLinePlusNewLine(res.getString("msgImport") + " " + "GD_ISSUE.txt");
						log.addMessageLinePlusNewLine("");

						// import from GD_ISSUE
						pairImportedAndErrors = importGDInformation(trans, log, path + File.separatorChar + "GD_ISSUE.txt",
								customer, 1, isExportSecondary, stayIssue,
								transactionTypeIssue, hasKuaAdvanced, customerGarmentDispenser.isProcessOutscan(),
								customerGarmentDispenser.isProcessInscan(), bu, plantprocess.getPlant(), customerGarmentDispenser.getNoRegularOutscan() > 0);
						noOfImportedLinesPerFile = 0;
						if (pairImportedAndErrors != null) {
							noOfImportedLinesPerFile = ((Integer) pairImportedAndErrors.get(0)).intValue();
							noOfImportedLines += noOfImportedLinesPerFile;
							noOfErrors += ((Integer) pairImportedAndErrors.get(1)).intValue();
							int noErrorsPerFile = ((Integer) pairImportedAndErrors.get(1)).intValue();
							int noReaded = ((Integer) pairImportedAndErrors.get(2)).intValue();
							// import file and display message
							// succesfully/wrong format
							log.addMessageLineOnlyInASCIIfile("");
							log.addMessageLinePlusNewLine(
									String.valueOf(noReaded) + " " + res.getString("lines_readed"));
							log.addMessageLinePlusNewLine(
									String.valueOf(noOfImportedLinesPerFile) + " " + res.getString("lines_imported"));
							log.addMessageLinePlusNewLine(
									String.valueOf(noErrorsPerFile) + " " + res.getString("lines_rejected"));
							log.addMessageLineOnlyInASCIIfile("");
						}

						try {
							renamedFile = new File(innitialPath + strCustomerNumber + File.separatorChar + "Processed"
									+ File.separatorChar + "GD_ISSUE_"
									+ ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis())) + ".txt");

							errorMsg = res.getString("msgUnableToMove") + " " + "GD_ISSUE.txt" + " " + res.getString("msgToDir")
									+ " " + "Processed";

							// delete existing one
							boolean removedFile = false;
							if (renamedFile.exists()) {
								removedFile = renamedFile.delete();
								if (!removedFile)
									throw new Exception("Error deleting file!");
							}

							boolean renamingFile = false;
							renamingFile = file.renameTo(renamedFile);
							if (!renamingFile)
								throw new Exception("Error renaming file!");

							// advise user of the process
							log.addMessageLinePlusNewLine(res.getString("Original_file_is_") + " " + renamedFile);

						} catch (Exception e) {
							// if it can't move the file to the processed folder
							// it will issue a message.
							log.addMessageLinePlusNewLine(errorMsg, 3);
						}
					}

					// ---- GD_SOIL.txt
					file = new File(path + File.separatorChar + "GD_SOIL.txt");
					if (!file.exists()) {
						// if the file doesn't exist it will just issue a
						// message.
						log.addMessageLinePlusNewLine(res.getString("msgFile") + " " + path + File.separatorChar + "GD_SOIL.txt");
					} else {
						findFile = true;

						log.addMessageLinePlusNewLine(res.getString("msgImport") + " " + "GD_SOIL.txt");
						log.addMessageLinePlusNewLine("");
						log.addMessageLinePlusNewLine("");

						// import from GD_SOIL
						pairImportedAndErrors = importGDInformation(trans, log, path + File.separatorChar + "GD_SOIL.txt",
								customer, 2, isExportSecondary, staySoil,
								transactionTypeSoil, hasKuaAdvanced, customerGarmentDispenser.isProcessOutscan(),
								customerGarmentDispenser.isProcessInscan(), bu, plantprocess.getPlant(), customerGarmentDispenser.getNoRegularOutscan() > 0);
						noOfImportedLinesPerFile = 0;
						if (pairImportedAndErrors != null) {
							noOfImportedLinesPerFile = ((Integer) pairImportedAndErrors.get(0)).intValue();
							noOfImportedLines += noOfImportedLinesPerFile;
							noOfErrors += ((Integer) pairImportedAndErrors.get(1)).intValue();
							int noErrorsPerFile = ((Integer) pairImportedAndErrors.get(1)).intValue();
							int noReaded = ((Integer) pairImportedAndErrors.get(2)).intValue();
							// import file and display message
							// succesfully/wrong format
							log.addMessageLineOnlyInASCIIfile("");
							log.addMessageLinePlusNewLine(
									String.valueOf(noReaded) + " " + res.getString("lines_readed"));
							log.addMessageLinePlusNewLine(
									String.valueOf(noOfImportedLinesPerFile) + " " + res.getString("lines_imported"));
							log.addMessageLinePlusNewLine(
									String.valueOf(noErrorsPerFile) + " " + res.getString("lines_rejected"));
							log.addMessageLineOnlyInASCIIfile("");
						}

						try {
							renamedFile = new File(innitialPath + strCustomerNumber + File.separatorChar + "Processed"
									+ File.separatorChar + "GD_SOIL_"
									+ ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis())) + ".txt");

							errorMsg = res.getString("msgUnableToMove") + " " + "GD_SOIL.txt" + " " + res.getString("msgToDir")
									+ " " + "Processed";

							// delete existing one
							boolean removedFile = false;
							if (renamedFile.exists()) {
								removedFile = renamedFile.delete();
								if (!removedFile)
									throw new Exception("Error deleting file!");
							}

							boolean renamingFile = false;
							renamingFile = file.renameTo(renamedFile);
							if (!renamingFile)
								throw new Exception("Error renaming file!");

							// advise user of the process
							log.addMessageLinePlusNewLine(res.getString("Original_file_is_") + " " + renamedFile);

						} catch (Exception e) {
							// if it can't move the file to the processed folder
							// it will issue a message.
							log.addMessageLinePlusNewLine(errorMsg, 3);
						}
					}

				} else if (
				// KR Interface
				customerGarmentDispenser.getInterfaceI() == 2) {
					// --- skip TMP entries
					FilenameFilter fileNameFilter = new FilenameFilter() {

						// Only an entry whose whole name is TMP, in any case, is skipped; anything
						// else found in the folder is passed on to the name check below.
						public boolean accept(File dir, String name) {
							if (name.toUpperCase().equals("TMP"))
								return false;
							return true;
						}
					};

					/**
					 * The files are imported in the order they were last
					 * modified, oldest first.
					 */
					File[] importFiles = file.listFiles(fileNameFilter);
					// Sorting by last-modified time makes older files import before newer ones, so
					// later transactions in a newer file apply on top of earlier ones.
					Arrays.sort(importFiles, new Comparator<File>() {
						public int compare(File f1, File f2) {
							return Long.compare(f1.lastModified(), f2.lastModified());
						}
					});

					for (int idx = 0; idx < importFiles.length; idx++) {
						String importFileName = importFiles[idx].getName();
						boolean invalidImportFileName = true;

						// The .txt name is only valid for a dispenser that is not enhanced;
						// IMPORTKR.dat is accepted in either case because the || binds outside the
						// && clause.
						if ((!customerGarmentDispenser.isEnhanced()
								&& "IMPORTKR.txt".equalsIgnoreCase(importFileName))
								|| "IMPORTKR.dat".equalsIgnoreCase(importFileName)) {
							invalidImportFileName = false;
						} else if (importFileName.length() == 19 && importFileName.startsWith("r")
								&& importFileName.endsWith(".dat")) {
							invalidImportFileName = false;
							// check importFileName is a valid date time
							String maskImportFileName = "yyyyMMddHHmmss";
							SimpleDateFormat sdfImportFileName = new SimpleDateFormat(maskImportFileName);
							// SimpleDateFormat is lenient by default, so a name such as
							// r20231345... would parse by rolling over into a later date;
							// formatting the parsed date again and comparing it with the input
							// rejects any stamp that is not an exact, real date and time.
							try {
								// For a 19-character name "r" + 14 digits + ".dat", this takes
								// characters 1 to 14, the yyyyMMddHHmmss part.
								String s = importFileName.substring(1, maskImportFileName.length() + 1);
								java.util.Date d = sdfImportFileName.parse(s);
								String s2 = sdfImportFileName.format(d);
								if (!s.equals(s2))
									invalidImportFileName = true;
							} catch (ParseException pEx) {
								invalidImportFileName = true;
							}
						}

						// A file with an invalid name is left in UPLOAD, not moved, so it is
						// reported again on every run until it is renamed or removed.
						if (invalidImportFileName) {
							log.addMessageLinePlusNewLine(
									res.getString("msgInvalidFileName") + " " + path + File.separatorChar + importFileName);
							// Status 3 is set for a bad file name, and also below when errors
							// occur and no line was imported; status 6 is used when errors occur
							// but some lines were imported.
							plantprocess.setStatus(3);
							continue;
						}
						File importFile = new File(file.getPath(), importFileName);

						// set find file
						findFile = true;

						// import from file
						log.addMessageLinePlusNewLine(res.getString("msgImport") + " " + importFileName);
						if (customerGarmentDispenser.getInterfaceI() == 2) {
							pairImportedAndErrors = importGDInformation(trans, log, path + File.separatorChar + importFileName,
									customer, 3, isExportSecondary, null, null, hasKuaAdvanced,
									customerGarmentDispenser.isProcessOutscan(),
									customerGarmentDispenser.isProcessInscan(), bu, plantprocess.getPlant(), customerGarmentDispenser.getNoRegularOutscan() > 0);
							if (pairImportedAndErrors != null) {
								int importLineCounter = (Integer) pairImportedAndErrors.get(0);
								// hasProcessedErrors is a field and is not reset in this method,
								// so its value comes from the import calls and may carry over from
								// an earlier file.
								if (hasProcessedErrors) {
									if (importLineCounter == 0) {
										plantprocess.setStatus(3);
									} else {
										plantprocess.setStatus(6);
									}
								}
							}
						}
						noOfImportedLinesPerFile = 0;
						if (pairImportedAndErrors != null) {
							noOfImportedLinesPerFile = ((Integer) pairImportedAndErrors.get(0)).intValue();
							// assign total
							noOfImportedLines += noOfImportedLinesPerFile;
							// assign errors
							int noErrorsPerFile = ((Integer) pairImportedAndErrors.get(1)).intValue();
							noOfErrors += noErrorsPerFile;
							// number readed
							int noReaded = ((Integer) pairImportedAndErrors.get(2)).intValue();
							// import file and display message
							// succesfully/wrong format
							log.addMessageLineOnlyInASCIIfile("\r\n");
							log.addMessageLinePlusNewLine(
									String.valueOf(noReaded) + " " + res.getString("lines_readed"));
							log.addMessageLinePlusNewLine(
									String.valueOf(noOfImportedLinesPerFile) + " " + res.getString("lines_imported"));
							log.addMessageLinePlusNewLine(
									String.valueOf(noErrorsPerFile) + " " + res.getString("lines_rejected"));
							log.addMessageLineOnlyInASCIIfile("\r\n");
						}

						try {
							// The time-stamped name keeps several files of the same base name
							// apart in Processed; an existing file with the same stamp is deleted
							// first because renameTo fails if the target exists on some platforms.
							renamedFile = new File(innitialPath + strCustomerNumber + File.separatorChar + "Processed"
									+ File.separatorChar + importFileName.substring(0, importFileName.lastIndexOf("."))
									+ "_" + ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis()))
									+ ".dat");

							errorMsg = res.getString("msgUnableToMove") + " " + importFileName + " " + res.getString("msgToDir")
									+ " " + "Processed";

							// delete existing one
							boolean removedFile = false;
							if (renamedFile.exists()) {
								removedFile = renamedFile.delete();
								if (!removedFile)
									throw new Exception("Error deleting file!");
							}

							boolean renamingFile = false;
							// importFile is moved, not file, because in this branch file still
							// points to the UPLOAD directory itself.
							renamingFile = importFile.renameTo(renamedFile);
							if (!renamingFile)
								throw new Exception("Error renaming file!");

							// advise user of the process
							log.addMessageLinePlusNewLine(res.getString("Original_file_is_") + " " + renamedFile);

						} catch (Exception e) {
							// if it can't move the file to the processed folder
							// it will issue a message.
							log.addMessageLinePlusNewLine(errorMsg, 3);
						}
					}
				} else if (
				// ABS Standard Interface
				customerGarmentDispenser.getInterfaceI() == 5) {
					String fileName = "";
					File directoryForLogs = new File(path);

					try {
						// mkdir returns false and does not throw when the folder already exists;
						// the catch only logs an unexpected failure.
						directoryForLogs.mkdir();

					} catch (Exception ex) {
						ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
					}

					File[] listOfLogFiles = directoryForLogs.listFiles();
					String fileNamePL = "processlog";
					// listFiles returns null if the path is not a readable directory, so a failed
					// mkdir leads to a NullPointerException here, which the outer handler catches.
					if (listOfLogFiles.length == 0) {
						// if the file doesn't exist it will just issue a
						// message.
						log.addMessageLinePlusNewLine(
								res.getString("msgFile") + " " + path + File.separatorChar + fileNamePL);
					} else {
						try {
							for (File fileIt : listOfLogFiles) {
								if (fileIt.isFile()) {
									boolean isErrorImportingLogFile = false;
									fileNamePL = fileIt.getName();
									if (fileNamePL.toLowerCase().contains("processlog")) {
										File filePL = new File(fileNamePL);
										BufferedReader bufferedReader = null;
										errorMsg = "";
										long transactionID = 0;
										int crtLine = 0;
										log.addMessageLinePlusNewLine(res.getString("msgImport") + " " + fileNamePL);
										FileInputStream readingfile = new FileInputStream(path + File.separatorChar + filePL);
										bufferedReader = new BufferedReader(
												new InputStreamReader(readingfile, asciiCharset));

										String importLine = null;
										try {
											while ((importLine = bufferedReader.readLine()) != null) {
												try {
													crtLine++;
													// The limit -1 keeps trailing empty fields, so a
													// line ending in ";;" still yields every column and
													// the index reads below stay in range.
													String[] importline = importLine.split(";", -1);
													int i = 0;
													// Field order is transaction id; code; priority;
													// notification id; field index; remark. The first
													// three are required, and a parse failure there
													// aborts the line.
													transactionID = Long.parseLong(importline[i++]);
													String transactionCode = importline[i++];
													int priority = Integer.parseInt(importline[i++]);
													String uniqueNotificationID = "";
													// Each optional field advances i whether or not it
													// is empty, so the following fields keep their
													// column positions.
													if (importline[i] != null && !importline[i].trim().equals(""))
														uniqueNotificationID = importline[i++];
													else
														i++;
													long fieldIndex = -1;
													if (importline[i] != null && !importline[i].trim().equals(""))
														fieldIndex = Long.parseLong(importline[i++]);
													else
														i++;
													String gdtremark = "";
													if (importline[i] != null && !importline[i].trim().equals(""))
														gdtremark = importline[i++];
													else
														i++;

													long garmentDispenserMessageID = -1;
													// A notification code that is not stored yet gets a
													// new interface-5 message with the remark as its
													// text; a code that is known is attached to the
													// transaction instead.
													if (uniqueNotificationID != null
															&& !uniqueNotificationID.equals("")) {
														garmentDispenserMessageID = pdGarmentDispenserMessage
																.getGDMForCode(trans, uniqueNotificationID);
														if (garmentDispenserMessageID < 0) {
															GarmentDispenserMessage gdm = new GarmentDispenserMessage();
															gdm.setInterfaceType(5);
															gdm.setCode(uniqueNotificationID);
															gdm.setMessage(gdtremark);
															gdm.setDescription(gdtremark);
															pdGarmentDispenserMessage.create(trans, gdm);
															garmentDispenserMessageID = gdm.getID();
														} else {
															GarmentDispenserMessage garmDM = new GarmentDispenserMessage(
																	garmentDispenserMessageID);
															pdGarmentDispenserMessage.load(trans, garmDM);
															GDTransaction gdtransac = new GDTransaction(transactionID);
															pdGDTransaction.load(trans, gdtransac);
															gdtransac.setGarmentDispenserMessage(garmDM);
															pdGDTransaction.store(trans, gdtransac);
														}

													}

													// Each line is committed on its own, so a failing
													// line is rolled back alone and the lines before it
													// stay stored.
													pdGDTransaction.updateGDTransactionForABSExport(trans, transactionID, priority,
															garmentDispenserMessageID, fieldIndex, gdtremark);
													trans.commit();
												} catch (ServerArchipelException ex) {
													ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
													trans.rollback();
												}

											}

										} catch (IOException | ServerArchipelException e) {

											writeImportError(log, crtLine, importLine, String.valueOf(transactionID),
													res.getString("msgLineFormat"));
											isErrorImportingLogFile = true;
											ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
											trans.rollback();
										} finally {
											try {
												if (bufferedReader != null) {
													bufferedReader.close();
												}

											} catch (IOException ioe) {
												ExceptionHandlerServer.handle(ioe);
											}
										}

										// The customer number is taken from the file name as the
										// text between the first and second underscore, e.g.
										// processlog_1234_x.txt gives 1234. A name without two
										// underscores throws, and the outer catch then stops
										// processing the remaining files.
										String custNumber = fileNamePL.substring(fileNamePL.indexOf("_") + 1);
										custNumber = custNumber.substring(0, custNumber.indexOf("_"));
										// Integer.parseInt limits the number to int range, even
										// though it is stored in a long.
										long customerNumber = Integer.parseInt(custNumber);
										// This runs after the file has been read, so transactions
										// that did not appear in the log are updated only once all
										// its lines are handled.
										pdGDTransaction.updateGDTTransactionNotInImportTransactionsFile(trans,
												customerNumber);
										trans.commit();

										try {
											renamedFile = new File(innitialPath + strCustomerNumber + File.separatorChar
													+ "Processed" + File.separatorChar
													+ ""
															+ fileNamePL
																	.substring(0, fileNamePL.lastIndexOf(".")) + "_"
													+ ABSUtil.getTimestampToString(
															new Timestamp(System.currentTimeMillis()))
													+ (isErrorImportingLogFile ? ".ERR": ".OK"));

											errorMsg = res.getString("msgUnableToMove") + " " + fileNamePL + " "
													+ res.getString("msgToDir") + " " + "Processed";

											// delete existing one
											boolean removedFile = false;
											if (renamedFile.exists()) {
												removedFile = renamedFile.delete();
												if (!removedFile)
													throw new Exception("Error deleting file!");
											}

											boolean renamingFile = false;
											renamingFile = fileIt.renameTo(renamedFile);
											if (!renamingFile)
												throw new Exception("Error renaming file!");

											// advise user of the process
											log.addMessageLinePlusNewLine(
													res.getString("Original_file_is_") + " " + renamedFile);

											// make sure the upload folder still exists
											try {
												directoryForLogs.mkdir();

											} catch (Exception ex) {
												ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
											}
										} catch (Exception e) {
											// if it can't move the file to the
											// processed folder
											// it will issue a message.
											log.addMessageLinePlusNewLine(errorMsg, 3);
										}
									} else if (fileNamePL.toLowerCase().contains("gd2abs")
											|| (fileNamePL.toLowerCase().contains("gdscans"))) {
										file = new File(path, fileNamePL);
										fileName = fileNamePL;
									}
								}
							}

						} catch (Exception e) {
							ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
						}
					}

					// When no gd2abs or gdscans file was found, file still points to the UPLOAD
					// directory, which is no file: the return just below then skips the import
					// and storing the import counts.
					if (!file.isFile()) {
						// if the file doesn't exist it will just issue a
						// message.
						log.addMessageLinePlusNewLine(
								res.getString("msgFile") + " " + path + File.separatorChar + fileName);
						return;
					} else {
						findFile = true;

						// import the gd2abs / gdscans file
						log.addMessageLinePlusNewLine(res.getString("msgImport") + " " + fileName);

						/**
						 * Find configuration for unique ids generation for the
						 * current customer.
						 */
						ArrayList idConfigurations = null;
						SelectionCriteria sc = new SelectionCriteria();
						sc.addCondition("packageType", 1, Integer.valueOf(1), 9);
						sc.addCondition("generateIDCodes", 1, Boolean.valueOf(true), 9);
						sc.addCondition("businessUnit", 1, Long.valueOf(customer.getDefaultBU().getID()), 9);
						try {
							idConfigurations = pdUniqueIdConfiguration.getCollection(trans, sc);
						} catch (Exception e) {
							ExceptionHandlerServer.handleWithLogOnly(e, res.getString("msgFailToRetrieveIDConfig"));
							idConfigurations = null;
						}

						// Determine the ID generation configuration
						UniqueIdConfiguration idConfig = null;
						if (idConfigurations != null && idConfigurations.size() > 0) {
							Iterator it = idConfigurations.iterator();
							while (it.hasNext() && idConfig == null) {
								UniqueIdConfiguration config = (UniqueIdConfiguration) it.next();
								if (config.isGenerateIDCodes())
									idConfig = config;
							}
						}

						// import from file
						pairImportedAndErrors = importGDInformationForABSStandardInterface(trans, log,
								path + File.separatorChar + fileName, customer, customerGarmentDispenser, isExportSecondary, idConfig);
						noOfImportedLinesPerFile = 0;
						if (pairImportedAndErrors != null) {
							noOfImportedLinesPerFile = ((Integer) pairImportedAndErrors.get(0)).intValue();
							noOfImportedLines += noOfImportedLinesPerFile;
							noOfErrors += ((Integer) pairImportedAndErrors.get(1)).intValue();
							int noErrorsPerFile = ((Integer) pairImportedAndErrors.get(1)).intValue();
							int noReaded = ((Integer) pairImportedAndErrors.get(2)).intValue();
							// import file and display message
							// succesfully/wrong format
							log.addMessageLinePlusNewLine("");
							log.addMessageLinePlusNewLine(
									String.valueOf(noReaded) + " " + res.getString("lines_readed"));
							log.addMessageLinePlusNewLine(
									String.valueOf(noOfImportedLinesPerFile) + " " + res.getString("lines_imported"));
							log.addMessageLinePlusNewLine(
									String.valueOf(noErrorsPerFile) + " " + res.getString("lines_rejected"));
							log.addMessageLinePlusNewLine("");

							// addition
							if (pairImportedAndErrors.size() > 3) {
								int addOpOk = ((Integer) pairImportedAndErrors.get(3)).intValue();
								int changeOpOk = ((Integer) pairImportedAndErrors.get(4)).intValue();
								int deleteOpOk = ((Integer) pairImportedAndErrors.get(5)).intValue();
								int issueOpOk = ((Integer) pairImportedAndErrors.get(6)).intValue();
								log.addMessageLineOnlyInASCIIfile("");
								log.addMessageLinePlusNewLine(String.valueOf(addOpOk) + " " + res.getString("msgAddedWearers"));
								log.addMessageLinePlusNewLine(
										String.valueOf(changeOpOk) + " " + res.getString("msgChangedWearers"));
								log.addMessageLinePlusNewLine(
										String.valueOf(deleteOpOk) + " " + res.getString("msgDeletedWearers"));
								log.addMessageLinePlusNewLine(
										String.valueOf(issueOpOk) + " " + res.getString("msgTotalIssue"));
								log.addMessageLinePlusNewLine("");
							}
						}

						try {
							renamedFile = new File(innitialPath + strCustomerNumber + File.separatorChar + "Processed"
									+ File.separatorChar + fileName.substring(0, fileName.lastIndexOf("."))
									
									+ "_" + ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis()))
									
									+ ".txt");

							errorMsg = res.getString("msgUnableToMove") + " " + fileName + " " + res.getString("msgToDir")
									+ " " + "Processed";

							// delete existing one
							boolean removedFile = false;
							if (renamedFile.exists()) {
								removedFile = renamedFile.delete();
								if (!removedFile)
									throw new Exception("Error deleting file!");
							}

							boolean renamingFile = false;
							renamingFile = file.renameTo(renamedFile);
							if (!renamingFile)
								throw new Exception("Error renaming file!");

							// advise user of the process
							log.addMessageLinePlusNewLine(res.getString("Original_file_is_") + " " + renamedFile);

						} catch (Exception e) {
							// if it can't move the file to the processed folder
							// it will issue a message.
							log.addMessageLinePlusNewLine(errorMsg, 3);
						}
					}
				}

				// nothing to store when no import file was found
				if (!findFile) {
					return;
				}

				// save this timestamp and info regarding number of imported
				// files.
				customerGarmentDispenser.setLastImport(new Date(System.currentTimeMillis()));
				// The running totals are longs and are cast to int when stored; they would wrap if
				// they went past the int range.
				customerGarmentDispenser.setNumberTransImported((int) noOfImportedLines);
				customerGarmentDispenser.setNumberErrors((int) noOfErrors);
				pdCustomerGarmentDispenser.storeInfo(trans, customerGarmentDispenser);

				// the Unimat interfaces keep their transactions in created
				// status
				if (customerGarmentDispenser.getInterfaceI() != 3
						&& customerGarmentDispenser.getInterfaceI() != 4)
				pdGDTransaction.updateExportCreatedToSent(trans, customer.getID(), plantCodesWithKUAModule);
				trans.commit();

			} else {
				// if the folder doesn't exist then it will issue a message
				// with this.
				log.addMessageLinePlusNewLine(
						res.getString("msgWrongDir") + " " + path + "." + res.getString("msgNoFilesReceived"));
				return;
			}

		} catch (Exception e) {
			// A failure anywhere not handled on its own logs the current step's message, then
			// rolls back every change not yet committed. Earlier per-line commits in the ABS
			// Standard branch stay in place.
			log.addMessageLinePlusNewLine(errorMsg, 3);
			ExceptionHandlerServer.handle(e);
			trans.rollback();
			return;
		} finally {
			// The finally block always writes a line break to the ASCII log, so the next
			// customer's section starts on a new line even after an early return.
			log.addMessageLineOnlyInASCIIfile("\r\n");
		}
	}

	/**
	 * Imports every file whose name contains "processlog" from the given directory, then every
	 * WNCScans_*.csv file. Each file is moved to the Processed subdirectory with a timestamp
	 * suffix afterwards.
	 */
	protected void importGDForWalkNCloset(Transaction trans, ScheduledProcessLogFile log, String initialPath, boolean isExportSecondary, PlantProcess plantprocess) throws Exception {
		String errorMsg = "";
		try {
			File file = new File(initialPath);
			File renamedFile = null;
			long noOfImportedLines = 0;
			long noOfErrors = 0;
			long noOfImportedLinesPerFile = 0;
			ArrayList pairImportedAndErrors = null;

			/*
			 * Import the process log files; the customer number is taken from
			 * the file name, between the first and the second '_'
			 */
			File directoryForLogs = new File(initialPath);
			try {
				// mkdir on an existing directory just returns false; the result is not checked.
				directoryForLogs.mkdir();
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			}

			File[] listOfLogFiles = directoryForLogs.listFiles();
			String fileNamePL="processlog";

			// listFiles returns null when the path is not a readable directory, which fails here
			// and is caught by the outer handler.
			if (listOfLogFiles.length == 0) {
				
				log.addMessageLinePlusNewLine(res.getString("msgFile") + " " + initialPath + File.separatorChar + fileNamePL);

			} else {
				try {
					for (File fileIt : listOfLogFiles) {

						if (fileIt.isFile()) {
							// Set only when reading the file fails; it selects the .ERR suffix
							// instead of .OK when the file is moved.
							boolean isErrorImportingLogFile=false;
							fileNamePL = fileIt.getName();
							if (fileNamePL.toLowerCase().contains("processlog")) {
								File filePL = new File(fileNamePL);
								BufferedReader bufferedReader = null;
								String importLine = null;
								errorMsg = "";
								long transactionID = 0;
								int crtLine = 0;

								log.addMessageLinePlusNewLine(res.getString("msgImport") + " "+ fileNamePL);
								FileInputStream readingfile = new FileInputStream(initialPath + File.separatorChar+ filePL);
								bufferedReader = new BufferedReader(new InputStreamReader(readingfile, asciiCharset));
								try {
									while ((importLine = bufferedReader.readLine()) != null) {
										try {
											crtLine++;

											String[] importline =
												 importLine.split(";", -1);
											int i = 0;

											// Line format: transaction ID;transaction code;priority;unique notification ID;field index;remark

											String str=importline[i++];
											// A line without a transaction ID is reported and
											// skipped; the rest of the file still imports.
											if (str==null || str.isEmpty()) {
												writeImportError(log, crtLine, importLine, "", res.getString("msgInvalidTransactionID"),false);
												continue;
											}
											transactionID = Long.parseLong(str);
											String transactionCode = importline[i++];
											int priority =Integer.parseInt(importline[i++]);
											String uniqueNotificationID="";
											if (importline[i] != null
													&& !importline[i].trim().equals("")) {
												uniqueNotificationID =importline[i++];
											}
											else i++;
											long fieldIndex = -1;
											if (importline[i] != null
													&& !importline[i].trim().equals("")) {
												fieldIndex =Long.parseLong(importline[i++]);
											}
											else i++;
											
											
											String gdtremark="";
											if (importline[i] != null
													&& !importline[i].trim()
															.equals("")) {
												gdtremark = importline[i++];
											}
											else i++;
											
											long garmentDispenserMessageID=-1;
											
											// A notification ID that has no message yet creates
											// one with interface type 5. An existing message is
											// linked to the transaction only if a GDTransaction
											// with that ID exists.
											if (uniqueNotificationID!=null && !uniqueNotificationID.equals(""))
											{
												garmentDispenserMessageID = pdGarmentDispenserMessage.getGDMForCode(trans,uniqueNotificationID);
												if (garmentDispenserMessageID < 0) {
													GarmentDispenserMessage gdm = new GarmentDispenserMessage();
													gdm.setInterfaceType(5);
													gdm.setCode(uniqueNotificationID);
													if (gdtremark.length()>0)
														gdm.setMessage(gdtremark.substring(0, gdtremark.length() -1));
													gdm.setDescription(gdtremark);
													
													pdGarmentDispenserMessage.create(trans, gdm);
													garmentDispenserMessageID = gdm.getID();
												}
												else
												{
													GarmentDispenserMessage garmDM =new GarmentDispenserMessage(garmentDispenserMessageID);
													pdGarmentDispenserMessage.load(trans,garmDM);
													GDTransaction gdtransac =new GDTransaction(transactionID);
													long gdID=-1;
													try{
														gdID = HelperService.getIDByCode(trans, "GDTransaction", "GDTransaction_ID", "GDTransaction_ID", transactionID);

													}catch (ExhaustedResultSetException e) {
														gdID=-1;
														String pattern= res.getString("msgGarmentTransactionNotExists");
														MessageFormat messageForm = new MessageFormat("");
														messageForm.applyPattern(pattern);
														writeImportError(log, crtLine, importLine, transactionID+"",  messageForm.format(new String[] {String.valueOf(transactionID)}));
													}	
													if (gdID>0)
													{
														pdGDTransaction.load(trans,gdtransac);
														gdtransac.setGarmentDispenserMessage(garmDM);
														pdGDTransaction.store(trans, gdtransac);
													}
												}
											}

											pdGDTransaction.updateGDTransactionForABSExport(
													 trans, 
													 transactionID,  
													 priority,  
													 garmentDispenserMessageID, fieldIndex,
													 gdtremark);
											// Each line commits on its own, so a failure rolls
											// back only the line being processed.
											trans.commit();
										} catch (ServerArchipelException ex) {
											ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
											trans.rollback();
										}
									}
									
								} catch (IOException | ServerArchipelException e) {
									// Reached on a read failure or a server error thrown outside
									// the per-line handler. Parse errors such as
									// NumberFormatException and a short line's
									// ArrayIndexOutOfBounds are not caught here; they leave the
									// loop and go to the outer handler.
									writeImportError(log, crtLine, importLine, String.valueOf(transactionID), res.getString("msgLineFormat"));
									isErrorImportingLogFile = true;
									ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
									trans.rollback();
								} finally {
									try {
										if (bufferedReader != null)
											bufferedReader.close();
									} catch (IOException ioe) {
										ExceptionHandlerServer.handle(ioe);
									}
								}

								
								// The customer number lies between the first and the second '_'.
								// For example "processlog_1234_x.txt" gives 1234. A name without a
								// second '_' throws, and the rest of the log files are skipped.
								String custNumber = fileNamePL.substring(fileNamePL.indexOf("_") + 1);
								custNumber = custNumber.substring(0,custNumber.indexOf("_"));
								long customerNumber = Integer.parseInt(custNumber);
								// Runs after the whole file, even when reading it failed part way.
								pdGDTransaction.updateGDTTransactionNotInImportTransactionsFile(trans,customerNumber);

								trans.commit();
								
								
								try {
									// rename original file
									renamedFile = new File(initialPath + File.separatorChar + "Processed" + File.separatorChar
											+ fileNamePL.substring(0, fileNamePL.lastIndexOf("."))
											+ "_"
											+ ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis()))
											+ (isErrorImportingLogFile? ".ERR"
													: ".OK"));

									errorMsg = res.getString("msgUnableToMove") + " " + fileNamePL + " "
											+ res.getString("msgToDir") + " " + "Processed";
									boolean removedFile = false;
									// Any earlier file with the same target name is removed first,
									// since renameTo can fail when the target exists.
									if (renamedFile.exists()) {
										removedFile = renamedFile.delete();
										if (removedFile == false)
											throw new Exception("Error deleting file!");
									}
									boolean renamingFile = false;
									// renameTo returns false rather than throwing, so it is turned
									// into an exception to reach the "unable to move" message.
									renamingFile = fileIt.renameTo(renamedFile);
									if (renamingFile == false)
										throw new Exception("Error renaming file!");

									log.addMessageLinePlusNewLine(res.getString("Original_file_is_")
											+ " " + renamedFile);
									try {
										directoryForLogs.mkdir();
									} catch (Exception ex) {
										ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
									}
								} catch (Exception e) {
									log.addMessageLinePlusNewLine(errorMsg,
											3);
								}
							}
						}
					}

				} catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
				}
			}

			File directoryForScans = new File(initialPath);
			// Listed again because processed log files have been moved out of this directory by
			// now.
			File[] listOfScanFiles = directoryForScans.listFiles();
			ArrayList<String> listOfScanFilesToBeProcessed = new ArrayList<String>();

			for (File scanFile : listOfScanFiles) {
				if (scanFile.isFile()) {
					String scanFileName = scanFile.getName();
					if (scanFileName.startsWith("WNCScans_") && scanFileName.endsWith(".csv")) {
						listOfScanFilesToBeProcessed.add(scanFileName);
					}
				}
			}

			for (String scanFileName : listOfScanFilesToBeProcessed) {
				file = new File(initialPath + File.separatorChar + scanFileName);
				log.addMessageLinePlusNewLine(res.getString("msgImport") + " " + scanFileName);
				
				pairImportedAndErrors = importGDInfoForWNCInterface(trans,
						log, initialPath + File.separatorChar + scanFileName,
						isExportSecondary);// 0: imported
				noOfImportedLinesPerFile = 0;
				// The result list holds: 0 imported, 1 errors, 2 lines read, and, when it has more
				// than three entries, 3 added, 4 cancelled, 5 surplus, 6 changed code.
				if (pairImportedAndErrors != null) { 
					noOfImportedLinesPerFile = ((Integer) pairImportedAndErrors
							.get(0)).intValue();
					noOfImportedLines += noOfImportedLinesPerFile;
					noOfErrors += ((Integer) pairImportedAndErrors.get(1))
							.intValue(); // 1: no of errors

					int noErrorsPerFile = ((Integer) pairImportedAndErrors
							.get(1)).intValue();
					int noReaded = ((Integer) pairImportedAndErrors.get(2))
					.intValue(); 
					log.addMessageLinePlusNewLine("");
					log.addMessageLinePlusNewLine(noReaded + " "
							+ res.getString("lines_readed"));
					log.addMessageLinePlusNewLine(noOfImportedLinesPerFile + " "
							+ res.getString("lines_imported"));
					log.addMessageLinePlusNewLine(noErrorsPerFile + " "
							+ res.getString("lines_rejected"));
					log.addMessageLinePlusNewLine("");					
					// These extra counts are read but not logged.
					if (pairImportedAndErrors.size()>3)
					{
						int noGdAdded = ((Integer) pairImportedAndErrors
								.get(3)).intValue();
						int noGDCancelled = ((Integer) pairImportedAndErrors
								.get(4)).intValue();
						int noGDSurplus = ((Integer) pairImportedAndErrors
								.get(5)).intValue();
						int noGdChangeCode = ((Integer) pairImportedAndErrors
								.get(6)).intValue();
						log.addMessageLinePlusNewLine("");
					}
				}

				try {
					// rename original file
					renamedFile = new File(initialPath + File.separatorChar
							+ "Processed" + File.separatorChar
							+ scanFileName.substring(0, scanFileName.lastIndexOf("."))
							+ "_"
							+ ABSUtil.getTimestampToString(new Timestamp(System
									.currentTimeMillis())) + ".txt");

					errorMsg = res.getString("msgUnableToMove") + " " + scanFileName + " "
							+ res.getString("msgToDir") + " " + "Processed";
					boolean removedFile = false;
					if (renamedFile.exists()) {
						removedFile = renamedFile.delete();
						if (removedFile == false)
							throw new Exception("Error deleting file!");
					}
					boolean renamingFile = false;
					renamingFile = file.renameTo(renamedFile);
					if (renamingFile == false)
						throw new Exception("Error renaming file!");

					log.addMessageLinePlusNewLine(res.getString("Original_file_is_")
							+ " " + renamedFile);
				} catch (Exception e) {
					log.addMessageLinePlusNewLine(errorMsg,
							3);
				}
			}

			// Final commit for anything left open by the scan file imports.
			trans.commit();

		} catch (Exception e) {
			// errorMsg holds the last message set, which may belong to an earlier step.
			log.addMessageLinePlusNewLine(errorMsg,
					3);
			ExceptionHandlerServer.handle(e);
			trans.rollback();
		} finally {
			log.addMessageLineOnlyInASCIIfile(" ");
		}
	}

	private Date getDateFromString(String str) {
		// Defaults to modulo 9, the DDMMYYYY reading of the string.
		return getDateFromString(str, 9);
	}

	private Date getDateFromString(String str, int modulo) {
		if ((str == null) || str.trim().equals(""))
			return null;

		int i = 0;
		switch (modulo) {
			case 8 : {
				i = 4;
				break;
			}
			case 9 : {
				i = 0;
				break;
			}
			default : {
				i = 0;
				break;
			}
		}
		int year = 0, month = 0, day = 0;
		try {
			Calendar cal = Calendar.getInstance();
			String datePart = null;
			Integer partValue = null;

			// Offsets are taken modulo the format length. With modulo 9 and i=0 the year comes
			// from 4..8, month from 2..4 and day from 0..2 (DDMMYYYY). With modulo 8 and i=4 the
			// year is (8%8..12%8) = 0..4, month 6..8, day 4..6 (YYYYMMDD).
			datePart = str.substring((4 + i) % modulo, (8 + i) % modulo);
			partValue = Integer.valueOf(datePart);
			year = partValue.intValue();

			// Out-of-range parts give null rather than an exception; any parse failure is also
			// caught below and gives null.
			if (year < 1900 || year > 9999)
				return null;

			cal.set(Calendar.YEAR, year);

			// The end index is not reduced modulo, so with modulo 8 it is 8, not 0; reducing it
			// would give substring(6, 0) and throw.
			datePart = str.substring((2 + i) % modulo, 4 + i);
			partValue = Integer.valueOf(datePart);
			month = partValue.intValue();
			if (month < 1 || month > 12)
				return null;
			// ABS month -> JAVA month
			cal.set(Calendar.MONTH, ABSUtil.fromABSToJavaMonth(partValue
					.intValue()));

			int maxDayOfMonth = ABSUtil.getMaxDayOfMonth(year, ABSUtil
					.fromABSToJavaMonth(month));

			datePart = str.substring((0 + i) % modulo, (2 + i) % modulo);
			partValue = Integer.valueOf(datePart);
			day = partValue.intValue();
			if (day < 1 || day > maxDayOfMonth)
				return null;
			cal.set(Calendar.DAY_OF_MONTH, day);

			return new java.sql.Date(cal.getTime().getTime());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns 0 when there are no lines or no product. Size and finishing method must not be null
	 * once a line matches the product.
	 */
	private int getAmountFromWorkOrderLines(ArrayList workOrdersLines, Product product, SizeDefinition size,
			FinishingMethod fin, boolean freeAmount) {
		if (workOrdersLines == null || workOrdersLines.size() == 0)
			return 0;

		if (product == null)
			return 0;
		int amount = 0;
		Iterator it = workOrdersLines.iterator();

		while (it.hasNext()) {
			WorkOrderLine line = (WorkOrderLine) it.next();
			// Lines whose reason code has inventory trigger 5 count only toward the free amount;
			// all other lines count only toward the regular amount.
			if ((freeAmount && line.getReasonCode().getInventoryTrigger() != 5)
					|| (!freeAmount && line.getReasonCode().getInventoryTrigger() == 5))
				continue;

			if (line.getProduct().getID() != product.getID())
				continue;
			if ((line.getSizeDefinition().getID() != size.getID())) {
				continue;
			}
			if ((line.getFinishingMethod().getID() != fin.getID())) {
				continue;
			}
			// Outstanding amount is ordered minus filled minus cancelled, e.g. 10 - 6 - 1 = 3; the
			// sum over matching lines may be zero or negative.
			amount += line.getQuantityOrdered() - line.getQuantityFilled() - line.getQuantityCancelled();

		}

		return amount;
	}

	/**
	 * True when the wearer has a positive outstanding amount for the inventory item's product,
	 * size and finishing method, checking free lines first and regular lines only if the free
	 * amount is not positive.
	 */
	private boolean wearerHasOutstandingWorkorders(Transaction trans, long wearerEmplID, WearerInventory wi)
			throws ServerArchipelException {
		ArrayList workOrdersLines = null;

		try {
			// A failed lookup is handled here and treated as no work orders, so the method then
			// returns false.
			workOrdersLines = pdWorkOrder.getAmountsCollection(trans, wearerEmplID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}

		if (workOrdersLines == null || workOrdersLines.size() <= 0)
			return false;
		int amnt = 0;
		boolean bool = false;

		// check the free amount first, then the regular amount
		amnt = getAmountFromWorkOrderLines(workOrdersLines, wi.getProduct(), 
				wi.getSizeDefinition(), 	wi.getFinishingMethod(), true);
		bool = amnt > 0;

		if (!bool) {
			amnt = getAmountFromWorkOrderLines(workOrdersLines, wi.getProduct(), 
					wi.getSizeDefinition(), wi.getFinishingMethod(), false);
		}
		bool = amnt > 0;
		if (bool)
			return true;
		else
			return false;
	}

	/**
	 * Import GarmentDispenser Wearer Information.
	 * For Add a Wearer: Error when Wearer Exists, Wrong Department, no active Department for the Customer,
	 * Wrong Dispenser Number, Wearer Name not filled. Warning when the FunctionCode is not found.
	 * For Change a Wearer: Error when Wearer not Exists, no active Department for the Customer, Wrong Dispenser Number.
	 * For Delete a Wearer: see deleteWearerForGD.
	 * For Issue Garment: Error when Customer.IssueGarment.Flag is not yet set, no reason code, Wearer not found or inactive,
	 * Product, Size or Product List per Customer not found.
	 * For DeleteGarment:  The Customer.IssueGarment.Flag must be set and the garment must be in circulation at the wearer.
	 * Returns the number of imported lines, rejected lines, total lines and successful operations per type,
	 * or null when the file cannot be read.
	 */
	private ArrayList importGDWearerInformation (Transaction trans, ScheduledProcessLogFile log, String path, Customer customer,
				CustomerGarmentDispenser customerGarmentDispenser, boolean isExportSecondary, UniqueIdConfiguration idConfig) throws ServerArchipelException {
		BufferedReader bufferedReader = null;
		String errorMsg = ""; //errors which should be displayed to the user
		int position;
		int crtLine = 0;
		Date date, inactiveDate;
		String transaction = "";
		int noOfImportedLines = 0;

		String code, dateStr, cardNumber, functionCode, sex, size, wearerName;
		String prodDep;
		int dipenserNrPosition;

		Long wearerNumber;
		String dateInactive;
		int noWashings1Position;
		int addOpOk = 0;
		int changeOpOk = 0;
		int deleteOpOk = 0;
		int issueOpOk = 0;
		int ragOpOk = 0;
		boolean isNumeric;

		ArrayList pairSuccessError = null;

		try {

			File file = new File(path);
			FileInputStream readingFile = new FileInputStream(file);
			bufferedReader = new BufferedReader(new InputStreamReader(readingFile, asciiCharset));

			String importLine = null;

			try {

				while ((importLine = bufferedReader.readLine()) != null) {
					crtLine ++;
					//The first two lines of the input file are skipped
					if (crtLine == 1 || crtLine == 2) {
						continue;
					}
					boolean isLTS = CustomerCode.LTS.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
					boolean isBOH = CustomerCode.BOH.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
					boolean isVOS = CustomerCode.VOS.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
					// The ID code field is 15 characters wide for most companies and 16 for LTS,
					// BOH and VOS. Every later field shifts by one position for those three.
					int IDCodeLength = (!isLTS && !isBOH && !isVOS) ? 15 : 16;
					// The size field, and the three skipped size fields further on, are 10
					// characters wide for LTS and 3 for everyone else. This alone widens an LTS
					// record by 28 characters.
					int sizeCodeLength = isLTS ? 10 : 3;
					// Worked totals: default 1+15+16+6+15+8+3+3+10+2+1+2+9+1+4+8 = 104. BOH/VOS
					// have a one-character-wider ID code, giving 105. LTS has a 16-character ID
					// code and 10-character size fields, giving
					// 1+15+16+6+16+8+10+3+10+2+1+2+30+1+4+8 = 133.
					int totalLength = (!isLTS && !isBOH && !isVOS) ? 104 : (!isBOH && !isVOS) ? (isLTS ? 133 : 132) : 105;
					// Any other length is rejected before parsing, so every substring below stays
					// within the line. The first character is still logged as the transaction when
					// the line is not empty.
					if (importLine.length() != totalLength) {
						if (importLine.length() >= 1) {
							transaction = importLine.substring(0, 1);
						}
						else {
							transaction = "";
						}
						writeImportError(log, crtLine, importLine, transaction, res.getString("msgLineLengthNotOk"));
						continue;
					}
					// Field offsets from here on are cumulative. Each substring advances position,
					// so reordering or resizing one field shifts all the fields after it.
					position = 0;
					code = importLine.substring(0, ++position); // l -> Transaction Code; position=1
					transaction = code;

					if(code.equals("1")){
						transaction = res.getString("addNewWearerGDTrans");
					}
					else if(code.equals("5")){
						transaction = res.getString("changeWearerGDTrans");;
					}
					else if(code.equals("7")){
						transaction = res.getString("deleteWearerGDTrans");
					}
					else if(code.equals("2")){
						transaction = res.getString("transIssueGarment");
					}
					else if(code.equals("3") || code.equals("4")){
						transaction = res.getString("transDeleteGarment");
					}
					else {
						transaction = "";
						writeImportError(log, crtLine, importLine, res.getString("Unknown"), res.getString("Transaction_not"));
						continue;
					}
					// Wearer number spans positions 1 to 16. Long.valueOf throws on a blank or
					// non-numeric value. That exception is not caught per line: it ends the whole
					// import and the method returns null.
					errorMsg = res.getString("msgWrongWearer") + " " + importLine.substring(position, position+=15);
					wearerNumber =  Long.valueOf(importLine.substring(position-15, position).trim()); // l -> Wearer Number; 15 characters; Position = 16;
					wearerName = importLine.substring(position, position+= 16).trim(); // l -> Wearer Name; max. 16 characters, Position = 32;
					prodDep =""; // can contain the Name or Number of the Department
					// Positions 32 to 38 hold a department number or name for wearer lines. For
					// issue lines the same field is used as the product code.
					prodDep = importLine.substring(position, position+= 6).trim(); //l -> Department;6 characters; position=38
					Long departmentNumber = null;
					// Default layout offsets: ID 38-53, date 53-61, size 61-64, dispenser 64-67,
					// card 67-77, sex 79, function 80-82, grade 91, washings 92-96, inactive date
					// 96-104. LTS: ID 38-54, date 54-62, size 62-72, dispenser 72-75, card 75-85,
					// sex 87, function 88-90, grade 120, washings 121-125, inactive date 125-133.
					String idCode = importLine.substring(position, position+= IDCodeLength).trim(); //l - > Bar code / ID nr. Length depends of the company. position=53 for all companies except LTS, BOH and VOS where 54;
					dateStr = importLine.substring(position, position+=8).trim(); // l -> Booking Date; 8 characters, position= 61 for all companies except LTS, BOH and VOS where it is 62;
					date = getDateFromString(dateStr);
					size = importLine.substring(position, position+=sizeCodeLength).trim(); //l -> Size; 3 characters (10 for LTS)
					// The dispenser field's start is remembered so the add and change branches can
					// reread it after position has moved past it.
					dipenserNrPosition = position;
					importLine.substring(position, position+=3).trim(); //l -> not used; 3 characters
					cardNumber = importLine.substring(position, position+=10).trim();		//l -> Card Number; 10 characters
					position+=2; // l -> ignore 2 characters
					// Sex is a single character and is later read with charAt(0). A blank sex
					// field trims to an empty string, and charAt(0) then throws.
					sex = importLine.substring(position, ++position).trim(); //l -> Sex; 1 character
					functionCode = importLine.substring(position, position+=2).trim();  //l -> Function; 2 characters
					// Three size fields are skipped, 9 characters in total by default or 30 for
					// LTS.
					position+=(3*sizeCodeLength); //l -> skip three size fields
					String gradeType = importLine.substring(position, ++position).trim(); //l -> Grade type; 1 character
					// The washings offset is remembered because only issue lines parse this field,
					// and they do so later.
					noWashings1Position = position;
					importLine.substring(position, position+=4).trim(); //l -> No Washings 1st; 4 characters
					dateInactive = importLine.substring(position, position+=8).trim(); 	//l -> Date InActive; 8 characters
					inactiveDate = getDateFromString(dateInactive);

					// Add wearer. The wearer number must not already exist for this customer. A
					// department is resolved by number, by description, or by falling back to the
					// customer's first active department.
					if (code.equals("1")) { // add new wearer
						if (customerGarmentDispenser.isImportWearerTrans() == false) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgCreateWearerNotAllowed"));
							continue;
						}
						long newWearerID = -1;
						try {
							newWearerID = HelperService.getIDByCode(trans, "WEARER", "WEARER_ID", "CUSTOMER_ID", customer.getID(), "WEARERNUMBER", wearerNumber);
						} catch (ExhaustedResultSetException erse) {
							newWearerID = -1;
						}
						if (newWearerID != -1) { // the Wearer exists
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgWearerExists"));
							continue;
						}
						long depID = -1;
						isNumeric = ABSUtil.containsJustDigits(prodDep);
						boolean isActiveDep = false;
						// The department is looked up by number only when the field is all digits.
						// Otherwise it is matched against the description, which also covers an
						// empty field.
						if (!prodDep.trim().equals("") && isNumeric) {
							errorMsg = res.getString("msgWrongDepartment") + " " + importLine.substring(32, 38);
							// Fixed positions 32 to 38 are the same span that prodDep was read
							// from.
							departmentNumber =   Long.valueOf(importLine.substring(32, 38).trim()); // Department is a Number
							try {
								depID = HelperService.getIDByCode(trans, "DEPARTMENT", "DEPARTMENT_ID", "CUSTOMER_ID", customer.getID(), "DEPARTMENTNUMBER", departmentNumber); // search department
							} catch (ExhaustedResultSetException erse) {
								depID = -1;
								writeImportError(log, crtLine, importLine, transaction, res.getString("msgDepartmentDoesNotExists"));
								continue;
							}
						}
						else {
							try {
								depID = HelperService.getIDByCode(trans, "DEPARTMENT", "DEPARTMENT_ID", "CUSTOMER_ID", customer.getID(), "DESCRIPTION", prodDep); // search department
							} catch (ExhaustedResultSetException erse) {
								depID = -1;
							}

							// A failed description lookup falls back to the first active
							// department without any warning. A department found this way is
							// already active, so isActiveDep skips the activity check below.
							if (depID <=0) { // try to get the 'First' active department set up for customer
								try {
									depID = pdDepartment.getFirstDepartmentOfCustomer(trans, customer.getID(), true);
									isActiveDep = true;
								} catch (ExhaustedResultSetException erse) {
									depID = -1;
									writeImportError(log, crtLine, importLine, transaction, res.getString("msgNoDepartmentFoundForCustomer"));
									continue;
								}
							}
						}

						if (!isActiveDep) {
							Department depart = new Department(depID);
							pdDepartment.loadInfo(trans, depart);
							// An inactive department found by number or description is replaced by
							// the first active one. The replacement is only logged as a warning,
							// so the line still imports.
							if (!depart.isActive()) {
								// try to get the 'First' active department set up for customer
								try {
									depID = pdDepartment.getFirstDepartmentOfCustomer(trans, customer.getID(), true);
								} catch (ExhaustedResultSetException erse) {
									depID = -1;
									writeImportError(log, crtLine, importLine, transaction, res.getString("msgNoDepartmentFoundForCustomer"));
									continue;
								}
								Department depart2 = new Department(depID);
								pdDepartment.loadInfo(trans, depart2);
								writeImportError(log, crtLine, importLine, transaction, res.getString("msgDepartmentInactive") + depart2.getNumber(), true);
							}
						}

						errorMsg = res.getString("msgWrongDispenserNumber") + " " + importLine.substring(dipenserNrPosition, dipenserNrPosition + 3);
						// Only the first character of the three-character dispenser field is
						// parsed, so dispenser numbers are limited to a single digit. A non-digit
						// there throws and ends the import.
						Integer dispNr = Integer.valueOf(importLine.substring(dipenserNrPosition, dipenserNrPosition + 1).trim()); // Search Garment dispenser by DispenserNumber
						long gdID = -1;
						try {
							gdID = HelperService.getIDByCode(trans, "GARMENTDISPENSER", "GARMENTDISPENSER_ID", "CUSTOMER_ID", customer.getID(), "DISPENSERNUMBER", dispNr);
						} catch (ExhaustedResultSetException e) {
							gdID = -1;
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgWrongDispenserNumberForCust"));
							continue;
						}
						long wfID = -1;
						// The function code is matched first against EXPORTGDCODE and then against
						// CODE. If neither matches, the wearer is created without a function and a
						// warning is logged.
						if (functionCode != null && !functionCode.trim().equals("")) {
							try {
								wfID = HelperService.getIDByCode(trans, "WEARERFUNCTION", "WEARERFUNCTION_ID", "CUSTOMER_ID", customer.getID(), "EXPORTGDCODE", functionCode); //search the Wearer Function
							} catch (ExhaustedResultSetException e) {
								wfID = -1;
								try {
									wfID =	HelperService.getIDByCode(trans, "WEARERFUNCTION", "WEARERFUNCTION_ID", "CUSTOMER_ID", customer.getID(), "CODE", functionCode); //search the Wearer Function
								} catch (ExhaustedResultSetException ex) {
									wfID = -1;
								}
							}
						}
						if (wfID ==-1) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgWrongWearerFunction"), true); // with warning
						}

						if (wearerName == null || wearerName.trim().equals("")) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgWrongWearerName"));
							continue;
						}
						Wearer w = new Wearer();
						w.setCustomer(customer);
						w.setFullName(wearerName);
						w.setWearerNumber(wearerNumber);

						// A missing booking date means active from today. A missing inactive date
						// means the maximum ABS date, so the wearer stays active indefinitely.
						if (date == null) {
							w.setDateActive(new Date(System.currentTimeMillis())); //actual date
						} else {
							w.setDateActive(date);
						}
						if (inactiveDate == null) {
							w.setDateInactive(ABSUtil.getABSMaxDate()); //active for ever
						}
						else {
							w.setDateInactive(inactiveDate);
						}
						w.setDummyForPool(false);
						w.setSex(sex.charAt(0));
						w.setCustomerEmployeeNumber(null);
						w.setEmblemName(null);
						w.setSearchName(wearerName);
						w.setFlag(null);
						w.setFlagStartDate(null);
						// The first name and search name both receive the full name from the file,
						// because the record has only one name field.
						w.setFirstName(wearerName);
						w.setCustomerEmployeeNumber(cardNumber);
						WearerEmployment we = new WearerEmployment();
						we.setWearer(w);
						// A new wearer always gets employment sequence 1.
						we.setSequenceNumber ((short)1);
						we.setFlag(null);
						we.setDeliveryPoint(null); // optional
						we.setGarmentDispenser(new GarmentDispenser(gdID));
						we.setLocker(null); //optional
						long dipID = -1;
						DistributionPoint dip = null;
						try {
							// The employment is attached to the first distribution point of the
							// department. A department without one rejects the line before
							// anything is written.
							dipID = helperService.getFirstID(trans, "DISTRIBUTIONPOINT", "DISTRIBUTIONPOINT_ID", "DEPARTMENT_ID", depID);
							dip = new DistributionPoint(dipID);
							pdDistributionPoint.loadInfo(trans, dip);
							pdDepartment.loadInfo(trans, dip.getDepartment());
						} catch (ExhaustedResultSetException ex) {
							dipID = -1;
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgNoDIPFoundForDepartment"));
							continue;
						}
						we.setDistributionPoint(dip);
						we.setWearerFunction(wfID == -1 ? null : new WearerFunction(wfID));

						// Dispense credit stays 0 on the employment because credit is tracked per
						// wearer inventory. Issue lines create inventories with credit 1.
						we.setDispenseCredit(0); // the credit is stored in the wearer inventory
						we.setFlagStartDate(null);
						we.setCardNumber(cardNumber);
						// The wearer is created before the employment that references it.
						pdWearer.createInfo(trans, w);
						pdWearerEmployment.createInfo(trans, we);
						addOpOk++;
					}

					// Change wearer. The wearer must exist and already have an employment linked
					// to a garment dispenser.
					if (code.equals("5")) { // change wearer
						if (customerGarmentDispenser.isImportWearerTrans() == false) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgChangeWearerNotAllowed"));
							continue;
						}
						long newWearerID = -1;
						try {
							newWearerID = HelperService.getIDByCode(trans, "WEARER", "WEARER_ID", "CUSTOMER_ID", customer.getID(), "WEARERNUMBER", wearerNumber);
						} catch (ExhaustedResultSetException erse) {
							newWearerID = -1;
						}
						if (newWearerID == -1) { // the Wearer does not exist
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgChangeWearer"));
							continue;
						}
						Wearer w = new Wearer(newWearerID);
						pdWearer.loadInfo(trans, w);
						// The old active and inactive dates are kept so that inventories can be
						// realigned after the update.
						Date dateActiveWearer = w.getDateActive();
						Date dateInactiveWearer = w.getDateInactive();
						long depID = -1;
						// A blank department field leaves depID at -1. The distribution point on
						// the employment is then left unchanged.
						if (!prodDep.trim().equals("")) {
							isNumeric = ABSUtil.containsJustDigits(prodDep);
							if (isNumeric) {
								errorMsg = res.getString("msgWrongDepartment") + " " + importLine.substring(32, 38);
								departmentNumber =  Long.valueOf(importLine.substring(32, 38).trim()); // Department
								try {
									depID = HelperService.getIDByCode(trans, "DEPARTMENT", "DEPARTMENT_ID", "CUSTOMER_ID", customer.getID(), "DEPARTMENTNUMBER", departmentNumber); // search department
								} catch (ExhaustedResultSetException erse) {
									depID = -1;
								}
							}
							else {
								try {
									depID = HelperService.getIDByCode(trans, "DEPARTMENT", "DEPARTMENT_ID", "CUSTOMER_ID", customer.getID(), "DESCRIPTION", prodDep); // search department
								} catch (ExhaustedResultSetException erse) {
									depID = -1;
								}
							}
							Department depart = null;
							if (depID != -1) {
								depart = new Department(depID);
								pdDepartment.loadInfo(trans, depart);
							}
							if (depID == -1 || depart == null || !depart.isActive()) {
								// try to get the 'First' active department set up for customer
								try {
									depID = pdDepartment.getFirstDepartmentOfCustomer(trans, customer.getID(), true);
								} catch (ExhaustedResultSetException erse) {
									depID = -1;
									writeImportError(log, crtLine, importLine, transaction, res.getString("msgNoDepartmentFoundForCustomer"));
									continue;
								}
								if (depID == -1) {
									writeImportError(log, crtLine, importLine, transaction, res.getString("msgChangeWearer1"));
									continue;
								}
								Department depart2 = new Department(depID);
								pdDepartment.loadInfo(trans, depart2);
								writeImportError(log, crtLine, importLine, transaction, res.getString("msgDepartmentInactive") + depart2.getNumber(), true);
							}
						}
						long wfID = -1;
						errorMsg = res.getString("msgWrongDispenserNumber") + " " + importLine.substring(dipenserNrPosition, dipenserNrPosition + 3);
						Integer dispNr = Integer.valueOf(importLine.substring(dipenserNrPosition, dipenserNrPosition + 1).trim()); // Search Garment dispenser by DispenserNumber
						long gdID = -1;
						try {
							gdID = HelperService.getIDByCode(trans, "GARMENTDISPENSER", "GARMENTDISPENSER_ID", "CUSTOMER_ID", customer.getID(), "DISPENSERNUMBER", dispNr);
						} catch (ExhaustedResultSetException e) {
							gdID = -1;
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgChangeWearer2"));
							continue;
						}
						long weID = -1;
						weID = pdWearerEmployment.getWearerEmploymentIDWithGD(trans, newWearerID);
						if (weID <= 0) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgSPWearer") + " " + res.getString("msgNotWithGD"));
							continue;
						}
						// Moving the inactive date earlier than the stored one is allowed but
						// logged as a warning.
						if (inactiveDate != null && ABSUtil.compareSQLDates(inactiveDate, w.getDateInactive()) < 0) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgChangeWearer3"), true);
						}
						boolean dateWarningGiven = false;
						// A booking date of today or later only replaces the active date when the
						// wearer has no inventory in circulation. Otherwise a warning is logged.
						if (date != null && ABSUtil.compareSQLDates(date, new Date(System.currentTimeMillis())) >= 0) {
							if (pdWearer.hasWearerInvetoriesInCirc(trans, newWearerID, -1)) {
								writeImportError(log, crtLine, importLine, transaction, res.getString("msgChangeWearer4"), true);
								dateWarningGiven = true;
							}
							else {
								w.setDateActive(date);
							}
						}
						if (!dateWarningGiven && date != null && ABSUtil.compareSQLDates(date, dateActiveWearer) != 0) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgChangeWearer5"), true);
						}
						// Any booking date that differs from the stored active date is applied
						// here, including the case just warned about. In practice, the checks
						// above only decide which warning is logged.
						if (date != null && ABSUtil.compareSQLDates(date, dateActiveWearer) != 0) {
							w.setDateActive(date);
						}
						w.setFullName(wearerName);
						// A blank inactive date resets the wearer to the maximum ABS date. It is
						// not kept at the stored value.
						w.setDateInactive(inactiveDate == null ? ABSUtil.getABSMaxDate() : inactiveDate);
						w.setSex(sex.charAt(0));
						w.setSearchName(wearerName);
						w.setCustomerEmployeeNumber(cardNumber);

						WearerEmployment we = new WearerEmployment(weID);
						pdWearerEmployment.loadInfo(trans, we);
						we.setGarmentDispenser(new GarmentDispenser(gdID));

						if (depID != -1) {
							DistributionPoint dp = null;
							try {
								long dipID = helperService.getFirstID(trans, "DISTRIBUTIONPOINT", "DISTRIBUTIONPOINT_ID", "DEPARTMENT_ID", depID);
								dp = new DistributionPoint(dipID);
								pdDistributionPoint.loadInfo(trans, dp);
								pdDepartment.loadInfo(trans, dp.getDepartment());
							} catch (ExhaustedResultSetException ex) {
								writeImportError(log, crtLine, importLine, transaction, res.getString("msgNoDIPFoundForDepartment"));
								continue;
							}
							we.setDistributionPoint(dp);
						}
						if (functionCode != null && !functionCode.trim().equals("")) {
							try {
								wfID = HelperService.getIDByCode(trans, "WEARERFUNCTION", "WEARERFUNCTION_ID", "CUSTOMER_ID", customer.getID(), "EXPORTGDCODE", functionCode); //search the Wearer Function
							} catch (ExhaustedResultSetException e) {
								wfID = -1;
								try {
									wfID =	HelperService.getIDByCode(trans, "WEARERFUNCTION", "WEARERFUNCTION_ID", "CUSTOMER_ID", customer.getID(), "CODE", functionCode); //search the Wearer Function
								} catch (ExhaustedResultSetException ex) {
									wfID = -1;
								}
							}
						}
						if (wearerName == null || wearerName.trim().equals("")) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgWrongWearerName"));
							continue;
						}
						we.setWearerFunction(wfID == -1 ? null : new WearerFunction(wfID));
						we.setCardNumber(cardNumber);
						we.setWearer(w);
						pdWearer.storeInfo(trans, w);
						pdWearerEmployment.storeInfo(trans, we);
						//update inventory for GDWearer
						if (ABSUtil.compareSQLDates(dateActiveWearer, w.getDateActive()) != 0 || ABSUtil.compareSQLDates(dateInactiveWearer, w.getDateInactive()) != 0) {
							pdWearerInventory.updateInventoriesForGDWearer(trans, w.getID(), w.getDateActive(), w.getDateInactive(), dateActiveWearer, dateInactiveWearer);
						}
						changeOpOk++;
					}

					// Delete wearer. deleteWearerForGD performs the checks and writes its own
					// error lines, so a false return only skips this line.
					if (code.equals("7")) { // delete wearer
						if (!deleteWearerForGD(trans, transaction, wearerNumber, customer.getID(), customerGarmentDispenser.isImportWearerTrans(), log, crtLine, importLine, 0)) {
							continue;
						}
						deleteOpOk++;
					}

					// Issue garment. This needs garment import allowed, a reason code, an ID code
					// length and a booking date, plus an existing, not-yet-inactive wearer with a
					// dispenser employment.
					if (code.equals("2")) { // Issue Garment

						if (customerGarmentDispenser.isImportGarmTrans() == false) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentNotAllowed"));
							continue;
						}

						if (customerGarmentDispenser.getImportReasonCode() == null) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentNotAllowedNoReason"));
							continue;
						}

						if (customerGarmentDispenser.getImportIDCodeLength() <= 0) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentIDCodeNotFilled"));
							continue;
						}

						if (date == null) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentDate"));
							continue;
						}

						errorMsg = res.getString("msgWrongNoOfWashings") + " " + importLine.substring(noWashings1Position, noWashings1Position + 4);
						// A blank or non-numeric washings field throws NumberFormatException,
						// which ends the whole import.
						int noOfWashings = Integer.parseInt(importLine.substring(noWashings1Position, noWashings1Position + 4).trim());

						long newWearerID = -1;
						try {
							newWearerID = HelperService.getIDByCode(trans, "WEARER", "WEARER_ID", "CUSTOMER_ID", customer.getID(), "WEARERNUMBER", wearerNumber);
						} catch (ExhaustedResultSetException erse) {
							newWearerID = -1;
						}
						if (newWearerID <= 0) { // the Wearer does not exist
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentNoWearer"));
							continue;
						}

						Wearer w = new Wearer(newWearerID);
						pdWearer.loadInfo(trans, w);
						Date dateActiveWearer = w.getDateActive();
						Date dateInactiveWearer = w.getDateInactive();

						// A wearer whose inactive date is before today is rejected. One who
						// becomes active only in the future is accepted, with a warning if the
						// booking date precedes that start.
						if (ABSUtil.compareSQLDates(dateInactiveWearer, new Date(System.currentTimeMillis())) < 0) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentWearerInactive"));
							continue;
						}

						if (ABSUtil.compareSQLDates(dateActiveWearer, new Date(System.currentTimeMillis())) > 0) {
							if (ABSUtil.compareSQLDates(date, dateActiveWearer) < 0) {
								writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentWearerInactive1"), true);
							}
						}

						long weID = -1;
						weID = pdWearerEmployment.getWearerEmploymentIDWithGD(trans, newWearerID);
						if (weID <= 0) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentNoWEWithGD"));
							continue;
						}

						// Longer ID codes keep only their rightmost characters. Example: with a
						// configured length of 8, "0000123456789ABC" becomes "56789ABC".
						if (idCode.length() > customerGarmentDispenser.getImportIDCodeLength()) {
							idCode = idCode.substring(idCode.length() - customerGarmentDispenser.getImportIDCodeLength(), idCode.length());
						}
						// check the ID code against the configured unique ID range (1 = numeric, 2 = hexadecimal, 3 = alphanumeric)
						boolean inRange = false;
						if (idConfig != null && idCode != null && idCode.trim().length() > 0) {
							int format = idConfig.getFormat();
							switch (format) {
							case 1: {
								inRange = (idConfig.getLength() == idCode.length() &&
													idConfig.getMinimumRange().compareTo(idCode) <= 0 &&
													idConfig.getMaximumRange().compareTo(idCode) >= 0 &&
													ABSUtil.containsJustDigits(idCode));
								break;
							}
							case 2 : {
								inRange = true;
								if (inRange && !ABSUtil.isHexaNumeric(idCode)) {
									inRange = false;
								}
								if (inRange && (idConfig.getLength() != idCode.length())) {
									inRange = false;
								}
								if (inRange) {
									try {
										// Parsing a bound or a code that does not fit in a signed
										// long throws. The exception is logged and the code is
										// treated as out of range.
										long minRangeLong = Long.parseLong(idConfig.getMinimumRange(), 16);
										long maxRangeLong = Long.parseLong(idConfig.getMaximumRange(), 16);
										long idCodeLong = Long.parseLong(idCode, 16);
										inRange = (minRangeLong <= idCodeLong && idCodeLong <= maxRangeLong);
									}
									catch (Exception e) {
										ExceptionHandlerServer.handleWithLogOnly(e, "");
										inRange = false;
									}
								}
								break;
							}
							case 3 : {
								inRange = (idConfig.getLength() == idCode.length() &&
													idConfig.getMinimumRange().compareTo(idCode) <= 0 &&
													idConfig.getMaximumRange().compareTo(idCode) >= 0);
								break;
							}
							}
						}
						// The line is rejected when inRange is true.
						if (inRange){
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentNotInRange"));
							continue;
						}

						// The last two flags choose whether the code is looked up as a primary or
						// a secondary ID, following isExportSecondary.
						long uniqueItemID = pdUniqueItem.getUniqueItemID(trans, idCode, false, false, !isExportSecondary, isExportSecondary);
						UniqueItem uniqueItem = null;
						// An ID code that is already known always rejects the line. The message
						// differs depending on whether the item is a non-pool item of this wearer,
						// a non-pool item of another wearer, or a pool item.
						if (uniqueItemID > 0) {
							if (pdUniqueItem.uniqueItemNonPoolExists(trans, uniqueItemID)) {
								uniqueItem = new UniqueItemNonPool(uniqueItemID);
								pdUniqueItemNonPool.loadInfo(trans, (UniqueItemNonPool) uniqueItem);
								pdWearerEmployment.loadRelatedInfo(trans, ((UniqueItemNonPool)uniqueItem).getWearerEmployment());
								long wNr = ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getWearer().getWearerNumber();
								long cNr = ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getWearer().getCustomer().getNumber();

								if (wNr == wearerNumber.longValue() && cNr == customer.getNumber()) {
									writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentSameWearer"));
									continue;
								} else {
									pdUniqueItem.loadInfo(trans, uniqueItem);
									if (uniqueItem.getStatus() != null) {
										pdStatus.loadInfo(trans, uniqueItem.getStatus());
									}
									errorMsg = res.getString("msgIssueGarmentAnotherWearer")
											+ " " + cNr
											+ res.getString("msgIssueGarmentAnotherWearer1")
											+ " " + wNr
											+ (uniqueItem.getProduct() == null ? ""
													: res.getString("msgIssueGarmentAnotherWearer2") + " " + uniqueItem.getProduct().getCode())
											+ (uniqueItem.getStatus() == null ? ""
													: res.getString("msgIssueGarmentAnotherWearer3")+ " "
													+ (uniqueItem.getStatus().getDescription(processPlant.getLanguage()) != null ? uniqueItem.getStatus().getDescription(processPlant.getLanguage()).getDescription() : ""));
									writeImportError(log, crtLine, importLine, transaction, errorMsg);
									continue;
								}

							} else {
								errorMsg = res.getString("msgUniqueitem") + " "
										+ (isExportSecondary ? res.getString("msgSecondary") : res.getString("msgPrimary"))
										+ " " + idCode + " " + res.getString("msgNonPoolItem");
									writeImportError(log, crtLine, importLine, transaction, errorMsg);
									continue;
							}
						}

						long prodID = -1;

						//look first for product by legacy code, then by code
						try {
							prodID = HelperService.getIDByCode(trans, "PRODUCT", "LEGACYPRODUCTCODE", "PRODUCT_ID", prodDep);
						} catch (ExhaustedResultSetException erse) {
							prodID = -1;
						}
						if (prodID == -1) {
							try {
								prodID = HelperService.getIDByCode(trans, "PRODUCT", "CODE", "PRODUCT_ID", prodDep);
							} catch (ExhaustedResultSetException erse) {
								prodID = -1;
							}
						}
						if (prodID == -1 || prodDep.trim().equals("")) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentNoProduct"));
							continue;
						}
						Product product = new Product(prodID);
						pdProduct.loadInfo(trans, product);

						if (!product.isActive()) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentProductNotActive"));
							continue;
						}
						// Only products whose merchandise type is 2 can be issued through the
						// dispenser.
						if (product.getTypeOfMerchandise() != 2) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentProductNotGarment"));
							continue;
						}
						long sizeID = -1;
						//look first for size by legacy code, then by code
						try {
							sizeID = HelperService.getIDByCode(trans, "SIZEDEFINITION", "LEGACYSIZECODE", "SIZEDEFINITION_ID", size);
						} catch (ExhaustedResultSetException erse) {
							sizeID = -1;
						}
						// The size is matched the same way, first by legacy code and then by code.
						if (sizeID == -1) {
							try {
								sizeID = HelperService.getIDByCode(trans, "SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", size);
							} catch (ExhaustedResultSetException erse) {
								sizeID = -1;
							}
						}
						if (sizeID == -1 || size.trim().equals("")) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentNoSize"));
							continue;
						}
						long prodSizeSeq = -1;
						// The product must be defined in that size. Here the sequence number
						// merely serves as a presence check.
						try {
							prodSizeSeq = HelperService.getIDByCode(trans, "PRODUCTSIZE", "SEQUENCENUMBER", "PRODUCT_ID", prodID, "SIZEDEFINITION_ID", sizeID);
						} catch (ExhaustedResultSetException erse) {
							prodSizeSeq = -1;
						}
						if (prodSizeSeq == -1) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentNoProductSize"));
							continue;
						}
						ProductListPerCustomer plpc = null;
						// The customer's product list entry is looked up as of the booking date.
						// It supplies the finishing method and emblem for a new inventory and its
						// ID for the issue.
						plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, date, customer.getID(), prodID, sizeID, -1);
						if (plpc == null) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentNoPLPC"));
							continue;
						}
						SizeDefinition sizeDefinition = new SizeDefinition(sizeID);
						pdSizeDefinition.loadInfo(trans, sizeDefinition);

						WearerEmployment we =  new WearerEmployment(weID);
						pdWearerEmployment.loadInfo(trans, we);
						long wiID =-1;
						WearerInventory wi =  new WearerInventory();
						// A wearer inventory is reused when one exists for this product, size and
						// employment. Otherwise one is created with max 1, credit 1, active from
						// the booking date until the wearer's inactive date.
						try {
							wiID = HelperService.getIDByCode(trans, "WEARERINVENTORY", "WEARERINVENTORY_ID", "PRODUCT_ID", prodID, "SIZEDEFINITION_ID", sizeID, "WEAREREMPLOYMENT_ID", weID);
						} catch (ExhaustedResultSetException erse) {
							wi = new WearerInventory();
							wi.setProduct(product);
							wi.setSizeDefinition(new SizeDefinition(sizeID));
							wi.setFinishingMethod(plpc.getFinishingMethod());
							wi.setWearerEmployment(new WearerEmployment(weID));
							wi.setEmblemTemplate(plpc.getEmblemTemplate());
							wi.setSpecialGrade(null);
							wi.setMaxFreeOfCharge(0);
							wi.setChangesPerWeek(1);
							wi.setCircInventory(0);
							wi.setFreeOfChargerQty(0);
							wi.setMaxInventory(1); // default
							wi.setDateActive(date);
							wi.setDateInActive(dateInactiveWearer);
							wi.setSwingSuitStatus((short)0);
							wi.setSeason(null);
							wi.setReturnedQty(0);
							wi.setQtyToBeReturnedReplacement(0);
							wi.setQtyToBeReturnedDecreaseMax(0);
							wi.setTemporaryRentStopStartDate(null);
							wi.setTemporaryRentStopEndDate(null);
							wi.setRemark(null);
							wi.setDispenseCredit(1);
							wi.setPersonalizedGarment(true);
							try {
								wiID = pdWearerInventory.createInfo(trans, wi);
							} catch (Exception ex) {
								errorMsg = res.getString("msgIssueGarmentNoWearerInventory") + " " + wearerNumber  + "/" + we.getSequenceNumber() + "/" + product.getCode() + "/" + sizeDefinition.getCode();
								writeImportError(log, crtLine, importLine, transaction, errorMsg);
								// A failed inventory creation rolls back the transaction, which
								// discards only this line's work because earlier lines are already
								// committed.
								trans.rollback();
								continue;
							}
						}

						// The ID is set on wi in both paths, so the reused and new inventories are
						// both loaded fresh here.
						wi.setID(wiID);
						pdWearerInventory.loadInfo(trans, wi);

						long qgID = -1;
						// Grade type "N" selects the conversion quality grade for true; any other
						// value selects the one for false. The same grade is passed twice to the
						// issue call.
						if (gradeType != null && gradeType.equals("N"))
							qgID = pdQualityGrade.getQualityGradeForConversion(trans, true);
						else
							qgID = pdQualityGrade.getQualityGradeForConversion(trans, false);

						if (qgID <= 0) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentNoQualityGrade"));
							continue;
						}

						try {
							errorMsg = "Fail to issue";
							// The item is issued with the booking-line washings and the wearer's
							// inactive date, under the customer's default business unit and the
							// dispenser's import reason code.
							scanService.issueNonPoolItemDirect(trans, noOfWashings, null, -1, wiID, customer.getDefaultBU().getID(), true, customerGarmentDispenser.getImportReasonCode().getID(), qgID, qgID, 0, null, dateInactiveWearer, null, false, false, true, true, idCode, 1, null, null, -1, -1, false, 0.0, false, null, null, null, null, null, false, null, we.getID(), customer.getID(), plpc.getID(), null, -1, null, true);
							issueOpOk++;
						} catch (ServerArchipelException ex) {
							writeImportError(log, crtLine, importLine, transaction, ex.getMessage());
							trans.rollback();
							continue;
						}
					}

					// Codes 3 and 4 are handled the same way: the item is scrapped (ragged) with
					// the dispenser's rag reason.
					if (code.equals("3") || code.equals("4")) { // Delete / Scrap  GD Garment
						if (customerGarmentDispenser.isImportGarmTrans() == false) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgDeleteGarmentNotAllowed"));
							continue;
						}

						if (customerGarmentDispenser.getImportIDCodeLength() <= 0) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentIDCodeNotFilled"));
							continue;
						}

						// The ID code is trimmed to the configured length the same way as for
						// issues, so both transaction types find the same item.
						if (idCode.length() > customerGarmentDispenser.getImportIDCodeLength()) {
							idCode = idCode.substring(idCode.length() - customerGarmentDispenser.getImportIDCodeLength(), idCode.length());
						}
						long uniqueItemID = pdUniqueItem.getUniqueItemID(trans, idCode, false, false, !isExportSecondary, isExportSecondary);
						if (uniqueItemID <= 0) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgDeleteGarmentIDCodeDoesNotExists"));
							continue;
						}
						UniqueItem uniqueItem = null;
						if (!pdUniqueItem.uniqueItemNonPoolExists(trans, uniqueItemID)){ // Unique item does not exist or UniqueItem is not NonPoolItem
							errorMsg = res.getString("msgUniqueitem") + " " +
								(isExportSecondary ? res.getString("msgSecondary") : res.getString("msgPrimary")) + " " + idCode +
								" " + res.getString("msgNonPoolItem");
							writeImportError(log, crtLine, importLine, transaction, errorMsg);
							continue;
						}
						uniqueItem =  new UniqueItemNonPool(uniqueItemID);
						try {
							pdUniqueItemNonPool.loadInfo(trans, (UniqueItemNonPool)uniqueItem);
							pdWearerEmployment.loadRelatedInfo(trans, ((UniqueItemNonPool)uniqueItem).getWearerEmployment());
						} catch (Exception ex) {
							ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
							writeImportError(log, crtLine, importLine, transaction, ex.getMessage());
							continue;
						}
						long wNr = ((UniqueItemNonPool)uniqueItem).getWearerEmployment().getWearer().getWearerNumber();
						long cNr = ((UniqueItemNonPool)uniqueItem).getWearerEmployment().getWearer().getCustomer().getNumber();

						// The item must belong to this customer and to this wearer number. The
						// customer is checked first so that the more specific message is logged.
						if (cNr != customer.getNumber()) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgDeleteGarmentAnotherWearer2"));
							continue;
						}

						if (wNr != wearerNumber.longValue()) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgDeleteGarmentAnotherWearer"));
							continue;
						}

						pdUniqueItem.loadInfo(trans, uniqueItem);
						if (uniqueItem.getStatus() != null) {
							pdStatus.loadInfo(trans, uniqueItem.getStatus());
						}

						// Only items with status type "UI" and code "20" count as in circulation.
						if (uniqueItem.getStatus() == null || !uniqueItem.getStatus().getStatusType().equals("UI") ||
								!uniqueItem.getStatus().getCode().equals("20")){ // not in circulation
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgDeleteGarmentNotInCirc"));
							continue;
						}
						uniqueItem.setUniqueItemFixedInfo(new UniqueItemFixedInfo(uniqueItem.getID()));
						pdUniqueItemFixedInfo.loadInfo(trans, uniqueItem.getUniqueItemFixedInfo());

						// Customer and currency are loaded only for items without lease weeks,
						// because only those items need them for the rag.
						if (uniqueItem.getLeaseWeeks() == null && uniqueItem.getCustomer() != null) {
							pdCustomer.loadInfo(trans, uniqueItem.getCustomer());
							pdCurrency.loadInfo(trans, uniqueItem.getCustomer().getCurrency());
						}
						try {
							scanProcedures.ragUniqueItem(trans, false, uniqueItem, uniqueItem.getSizeDefinition(), 0.0, 0.0, 0, customerGarmentDispenser.getImportRagReason(), null, null, customerGarmentDispenser.getImportReasonCode());
							ragOpOk++;
						} catch (Exception ex) {
							ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
							writeImportError(log, crtLine, importLine, transaction, ex.getMessage());
							trans.rollback();
							continue;
						}

					}

					// Reached only when the line passed its branch, since every rejection above
					// uses continue. Rejected lines are therefore neither counted nor committed.
					noOfImportedLines ++;
					// Committing per line keeps every accepted line even if a later line fails.
					trans.commit();

				}
			}
			catch (IOException|ServerArchipelException e) {
				writeImportError(log, crtLine, importLine, transaction, res.getString("msgLineFormat"));
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
				trans.rollback();
			}
		}
		catch (FileNotFoundException e) {
			errorMsg = res.getString("msgImportFile")+" "+path+" "+res.getString("msgnot_found_1");
			log.addMessageLinePlusNewLine(errorMsg, 3);
			return null;
		}
		catch (ServerArchipelException ex) {
			errorMsg = res.getString("msgFailReadImportFile")+" "+path;
			log.addMessageLinePlusNewLine(errorMsg, 3);
			return null;
		}
		catch(Exception exx) {
			ExceptionHandlerServer.handleWithLogOnly(exx, "");
			return null;
		}
		finally {
			try {
				if(bufferedReader != null){
					bufferedReader.close();
				}
			}
			catch (IOException ioe) {
				ExceptionHandlerServer.handle(ioe);
			}
			// Result order: imported, rejected, total, then adds, changes, deletes, issues and
			// rags. The two header lines are excluded. Example: 12 lines read with 7 imported
			// gives 7, 3, 10.
			pairSuccessError = new ArrayList();
			pairSuccessError.add(Integer.valueOf(noOfImportedLines));
			pairSuccessError.add(Integer.valueOf(crtLine - noOfImportedLines - 2));
			pairSuccessError.add(Integer.valueOf(crtLine - 2));
			pairSuccessError.add(Integer.valueOf(addOpOk));
			pairSuccessError.add(Integer.valueOf(changeOpOk));
			pairSuccessError.add(Integer.valueOf(deleteOpOk));
			pairSuccessError.add(Integer.valueOf(issueOpOk));
			pairSuccessError.add(Integer.valueOf(ragOpOk));
		}
		return pairSuccessError;
	}

    
    /**
     * Reads a semicolon-separated garment dispenser import file line by line and applies each line
     * inside the given transaction. Each line is committed on its own. On success it returns seven
     * counts in this order: imported lines, failed lines, lines read, wearers added, wearers
     * changed, wearers deleted, garments issued. It returns null when the file cannot be opened or
     * read.
     */
    private	ArrayList importGDInformationForABSStandardInterface(Transaction trans, ScheduledProcessLogFile log, String path, 
            Customer customer, CustomerGarmentDispenser customerGarmentDispenser, 
            boolean isExportSecondary, UniqueIdConfiguration idConfig) throws ServerArchipelException {		
        BufferedReader bufferedReader = null;
        String errorMsg = "";
        String transaction = "";
        int noOfImportedLines = 0;
        int crtLine = 0;

        int addOpOk = 0, 
            changeOpOk = 0, 
            deleteOpOk = 0,
            issueOpOk = 0,
            ragOpOk = 0;
        
        ArrayList pairSuccessError = null;
        try {
            File file = new File(path);
            FileInputStream readingfile = new FileInputStream(file);
            bufferedReader = new BufferedReader(new InputStreamReader(readingfile, asciiCharset));
            String importLine = null;
            try {
                // A line that is skipped with continue is not committed and not counted as
                // imported. Any exception that escapes a line is caught outside this loop, so it
                // ends the import of the remaining lines. Lines committed before that point stay
                // stored.
                while ((importLine = bufferedReader.readLine()) != null) {
                    crtLine++;
                    int position = 0;
                    // A split limit of 0 drops trailing empty fields. A line whose last fields are
                    // empty therefore yields a shorter array, and reading past its end throws.
                    // That throw ends the loop through the outer catch.
                    String[] importline = importLine.split(";", 0);
                    
                    // Set the transaction description
                    String code = importline[0];
                    // The raw code is kept as the description until a known code replaces it. An
                    // unknown code clears it again before the error is written.
                    transaction = code;
                    if (code.equals("30"))
                        transaction = res.getString("addNewWearerGDTrans");
                    else if (code.equals("31"))
                        transaction = res.getString("deleteWearerGDTrans");
                    else if (code.equals("32"))
                        transaction = res.getString("changeWearerGDTrans");
                    else if (code.equals("50"))
                        transaction = res.getString("transIssueGarment");
                    else if (code.equals("100"))
                        transaction = res.getString("transGarmLoadInDispenser");
                    else if (code.equals("110"))
                        transaction = res.getString("transGarmIssuedToWearer");
                    else if (code.equals("111"))
                        transaction = res.getString("transGarmUnloadedByDispenser");
                    else if (code.equals("120"))
                        transaction = res.getString("transGarmSoilScanKIA");
                    else {
                        // An unknown transaction code only skips this line. Later lines are still
                        // read.
                        transaction = "";
                        writeImportError(log, crtLine, importLine, 
                            res.getString("Unknown"), res.getString("Transaction_not"));
                        continue;
                    }
                    // 30 - add a new wearer for the garment dispenser
                    if (code.equals("30")) {
                        // Field 0 is the transaction code, so the fields of this record are read
                        // from index 1 onwards. The order of the reads must match the record
                        // layout of code 30.
                        int i = 1;
                        String transactionNumber 	= importline[i++];
                        // The label number is parsed only so that a non-numeric value throws. Its
                        // value is not used.
                        Long.parseLong(importline[i++]);		// Label Nr (= PrimairID)
                        long wearerNumber   = Long.parseLong(importline[i++]);
                        String wearerName           = importline[i++];
                        String unit                 = importline[i++];
                        String sex                  = importline[i++];
                        long garmentType  = Long.parseLong(importline[i++]);
                        String cardNumber           = importline[i++];
                        String firstName            = importline[i++];
                        String prodDep                 = importline[i++];				
                        long departmentNumber = -1;
                        if (prodDep == null)
                            prodDep = "";						
                        String costCenter           = importline[i++];		
                        
                        /* Start Date */
                        Date startDate = new Date(System.currentTimeMillis());
                        // An empty start date means the wearer starts today. The index still
                        // advances past the empty field, so the fields after it stay aligned.
                        if (importline[i] == null || importline[i].trim().equals("")) {
                            i++;
                        } else {
                            String dateString = importline[i++];
                            // The three dash-separated parts are joined in the order first, third,
                            // second before they are parsed as an 8-character value. For example,
                            // "2024-05-11" becomes "20241105".
                            String[] dateSplit = dateString.split("-", 0);
                            startDate = getDateFromString(String.valueOf(dateSplit[0] + dateSplit[2] + dateSplit[1]), 8);
                        }
                        
                        /* End Date */
                        Date endDate = ABSUtil.getABSMaxDate();
                        if (importline[i] == null || importline[i].trim().equals("")) {
                            i++;
                        } else {
                            String dateString = importline[i++];
                            String[] dateSplit = dateString.split("-", 0);
                            endDate = getDateFromString(String.valueOf(dateSplit[0] + dateSplit[2] + dateSplit[1]), 8);
                        }
                                        
                        String credit               = importline[i++];
                        String functionCode         = importline[i++];
                        // The permission check runs only after all fields are parsed. A malformed
                        // line therefore still fails in the outer catch, even when wearer import
                        // is not allowed.
                        if (!customerGarmentDispenser.isImportWearerTrans()) {	
                            writeImportError(log, crtLine, importLine, transaction,
                            res.getString("msgCreateWearerNotAllowed"));
                            continue;
                        }
                        
                        //check if the wearer exists
                        long newWearerID = -1;
                        try {
                            // A wearer number must be new for this customer. The lookup throwing
                            // means no wearer exists, so -1 is kept as "not found".
                            newWearerID = HelperService.getIDByCode(trans, "WEARER", "WEARER_ID", "CUSTOMER_ID", Long.valueOf(customer.getID()), "WEARERNUMBER", Long.valueOf(wearerNumber));
                        } catch (ExhaustedResultSetException erse) {
                            newWearerID = -1;
                        }
                        if (newWearerID != -1) {
                            writeImportError(log, crtLine, importLine, transaction,
                                    res.getString("msgWearerExists"));
                            continue;			
                        }
                        
                        //find the department
                        long depID = -1;
                        boolean isNumeric = ABSUtil.containsJustDigits(prodDep);
                        boolean isActiveDep = false;
                        // An empty or non-numeric department value is matched against the
                        // department description. If that match fails, the first active department
                        // of the customer is used instead.
                        if (prodDep.trim().equals("") || !isNumeric) {
                            try {
                                    depID = HelperService.getIDByCode(trans, "DEPARTMENT", "DEPARTMENT_ID", "CUSTOMER_ID", Long.valueOf(customer.getID()), "DESCRIPTION", prodDep);
                            } catch (ExhaustedResultSetException erse) {
                                    depID = -1;					
                            }
                            if (depID <= 0) {
                                    try {
                                            depID = pdDepartment.getFirstDepartmentOfCustomer(trans, customer.getID(), true);
                                            // The fallback lookup asks for an active department.
                                            // The active check below can therefore be skipped for
                                            // it.
                                            isActiveDep = true;
                                    } catch (ExhaustedResultSetException erse) {
                                            depID = -1;
                                            writeImportError(log, crtLine, importLine, transaction,
                                                    res.getString("msgNoDepartmentFoundForCustomer"));
                                            continue;
                                    }
                            }				
                        } else {
                            // A purely numeric department value is matched against the department
                            // number. Unlike a description, a number that is not found rejects the
                            // line.
                            departmentNumber = Long.parseLong(prodDep);
                            try {
                                    depID = HelperService.getIDByCode(trans, "DEPARTMENT", "DEPARTMENT_ID", "CUSTOMER_ID", Long.valueOf(customer.getID()), "DEPARTMENTNUMBER", Long.valueOf(departmentNumber));
                            } catch (ExhaustedResultSetException erse) {
                                    depID = -1;
                                    writeImportError(log, crtLine, importLine, transaction,
                                                    res.getString("msgDepartmentDoesNotExists"));
                                    continue;
                            }
                        }
                        // A department that was found but is inactive is replaced by the
                        // customer's first active department. The extra true argument on the
                        // message keeps the line going, so the wearer is still created there.
                        if (!isActiveDep) {
                            Department depart = new Department(depID);
                            pdDepartment.loadInfo(trans, depart);
                            if (!depart.isActive()) {
                                try {
                                        depID = pdDepartment.getFirstDepartmentOfCustomer(trans, customer.getID(), true);
                                } catch (ExhaustedResultSetException erse) {
                                        depID = -1;
                                        writeImportError(log, crtLine, importLine, transaction,
                                                res.getString("msgNoDepartmentFoundForCustomer"));
                                        continue;
                                }

                                Department depart2 = new Department(depID);
                                pdDepartment.loadInfo(trans, depart2);	
                                writeImportError(log, crtLine, importLine, transaction,
                                    res.getString("msgDepartmentInactive") + depart2.getNumber(), true);
                            }
                        }

                        //find the garment dispenser
                        long gdID = -1;
                        try {
                            // Here the dispenser is looked up by CODE, while the change record
                            // (32) uses DISPENSERNUMBER. The unit field must be numeric, or the
                            // Long conversion throws and ends the file.
                            gdID = HelperService.getIDByCode(trans, "GARMENTDISPENSER", "GARMENTDISPENSER_ID", "CUSTOMER_ID", 
                                    Long.valueOf(customer.getID()), "CODE", Long.valueOf(unit));
                        } catch (ExhaustedResultSetException e) {
                            gdID = -1;
                            writeImportError(log, crtLine, importLine, transaction,
                                    res.getString("msgWrongDispenserNumberForCust"));
                            continue;		
                        }		

                        //find the wearer function	
                        long wfID = -1;
                        // A function code is matched on EXPORTGDCODE first and then on CODE.
                        if (functionCode != null && !functionCode.trim().equals("")) {
                            try {
                                wfID = HelperService.getIDByCode(trans, "WEARERFUNCTION", "WEARERFUNCTION_ID", "CUSTOMER_ID", Long.valueOf(customer.getID()), "EXPORTGDCODE", functionCode);
                            } catch (ExhaustedResultSetException e) {
                                wfID = -1;
                                
                                try {
                                    wfID = HelperService.getIDByCode(trans, "WEARERFUNCTION", "WEARERFUNCTION_ID", "CUSTOMER_ID", Long.valueOf(customer.getID()), "CODE", functionCode);
                                } catch (ExhaustedResultSetException ex) {
                                    wfID = -1;
                                }
                            }			
                        }
                        
                        // An unknown or empty function only produces a message. The wearer is
                        // still stored, without a function.
                        if (wfID == -1) {
                            writeImportError(log, crtLine, importLine, transaction,
                                    res.getString("msgWrongWearerFunction"), true);
                        }

                        // The name check comes after all the lookups, so a line with several
                        // problems reports the lookup failure first.
                        if (wearerName == null || wearerName.trim().equals("")) {
                            writeImportError(log, crtLine, importLine, transaction,
                                    res.getString("msgWrongWearerName"));
                            continue;
                        }
                        
                        Wearer w = new Wearer();
                        w.setFullName(wearerName);
                        w.setWearerNumber(wearerNumber);
                        w.setCustomer(customer);
                        w.setRemark(null);
                        w.setDateInactive(endDate);
                        w.setDateActive(startDate);
                        // Garment type 0 marks the wearer as a dummy for pool use. Any other value
                        // creates a normal wearer.
                        w.setDummyForPool(garmentType == 0 ? true : false);
                        // The sex field must be at least one character, or charAt throws and ends
                        // the file.
                        w.setSex(sex.charAt(0));
                        w.setCustomerEmployeeNumber(null);
                        w.setEmblemName(null);
                        w.setSearchName(wearerName);
                        w.setFlag(null);
                        w.setFlagStartDate(null);
                        // The wearer name is also stored as the first name. The parsed firstName
                        // field is not used.
                        w.setFirstName(wearerName);
                        w.setDateActive(startDate);
                        w.setDateInactive(endDate);

                        WearerEmployment we = new WearerEmployment();
                        we.setWearer(w);
                        // A new wearer always gets employment sequence number 1.
                        we.setSequenceNumber((short) 1);
                        we.setFlag(null);
						
                        we.setDeliveryPoint(null);

                        we.setGarmentDispenser(new GarmentDispenser(gdID));
                        we.setLocker(null);

                        long dipID = -1;
                        DistributionPoint dip = null;
                        try {
                            // The wearer is attached to the first distribution point of the
                            // resolved department. A department without one rejects the line
                            // before anything is stored.
                            dipID = helperService.getFirstID(trans, "DISTRIBUTIONPOINT", "DISTRIBUTIONPOINT_ID", "DEPARTMENT_ID", depID);
                            dip = new DistributionPoint(dipID);
                            pdDistributionPoint.loadInfo(trans, dip);
                            pdDepartment.loadInfo(trans, dip.getDepartment());
                        } catch (ExhaustedResultSetException ex) {
                            dipID = -1;
                            writeImportError(log, crtLine, importLine, transaction,
                                    res.getString("msgNoDIPFoundForDepartment"));
                            continue;
                        }

                        we.setDistributionPoint(dip);

                        we.setWearerFunction((wfID == -1) ? null : new WearerFunction(wfID));
                        we.setDispenseCredit(0);
                        we.setFlagStartDate(null);
                        we.setCardNumber(cardNumber);

                        // The wearer is created before the employment, which references it through
                        // setWearer.
                        pdWearer.createInfo(trans, w);
                        pdWearerEmployment.createInfo(trans, we);
                        addOpOk++;
                    }
                    // 31 - delete a wearer for the garment dispenser
                    if (code.equals("31")) {
                        int i = 1;
                        String transactionNumber 	= importline[i++];
                        // The label number is converted only to check that it is numeric.
                        Long.valueOf(importline[i++]).longValue();	// Label Nr
                        long wearerNumber       	= Long.valueOf(importline[i++]).longValue();
                        if (!customerGarmentDispenser.isImportWearerTrans()) {	
                            writeImportError(log, crtLine, importLine, transaction,
                                    res.getString("msgDeleteWearerNotAllowed"));
                            continue;
                        }
                        //check if the wearer exists
                        long newWearerID = -1;
                        try {
                            // Deleting requires an existing wearer. A missing one rejects the
                            // line.
                            newWearerID = HelperService.getIDByCode(trans, "WEARER", "WEARER_ID", "CUSTOMER_ID", Long.valueOf(customer.getID()), "WEARERNUMBER", Long.valueOf(wearerNumber));
                        } catch (ExhaustedResultSetException erse) {
                            newWearerID = -1;
                            writeImportError(log, crtLine, importLine, transaction,
                                    res.getString("msgDeleteWearer"));
                            continue;
                        }
                        long weID = -1;				
                        // Only an employment that is linked to a garment dispenser can be deleted
                        // through this interface. Zero or a negative value means there is none.
                        weID = pdWearerEmployment.getWearerEmploymentIDWithGD(trans, newWearerID);
                        if (weID <= 0L) {
                            writeImportError(log, crtLine, importLine, transaction,
                                    res.getString("msgDeleteWearer1"));
                            continue;
                        }

                        // Deletion is refused while the wearer still has inventory in circulation.
                        if (pdWearer.hasWearerInvetoriesInCirc(trans, newWearerID, weID)) {
                            writeImportError(log, crtLine, importLine, transaction,
                                    res.getString("msgDeleteWearer2"));
                            continue;
                        }

                        //check if there are any unclosed workorders for the wearer
                        ArrayList inventories = null;
                        inventories = pdWearerInventory.getInfoWearerInventory(trans, weID);
                        if (inventories != null && inventories.size() > 0) {
                            Iterator it = inventories.iterator();
                            boolean found = false;
                            WearerInventory wi;
                            // The search stops at the first wearer inventory with outstanding
                            // workorders. One such inventory is enough to refuse the delete.
                            while (it.hasNext() && !found) {
                                wi = (WearerInventory) it.next();
                                if (wearerHasOutstandingWorkorders(trans, weID, wi))
                                    found = true;				
                            }
                            if (found) {
                                writeImportError(log, crtLine, importLine, transaction,
                                        res.getString("msgDeleteWearer3"));
                                continue;
                            }
                        }
                        try {
                            garmentService.deleteWearerEmploymentAndWearer(trans, weID, true);
                        } catch (ServerArchipelException ex) {
                            writeImportError(log, crtLine, importLine, transaction,
                                    ex.getMessage());
                            // The rollback discards any partial delete of this line before the
                            // next line is read.
                            trans.rollback();
                            continue;
                        }

                        // The wearer can keep other employments after this one is deleted. That is
                        // reported with the extra true argument, and the line still counts as a
                        // successful delete.
                        if (pdWearerEmployment.getNumberOfEmployments(trans, newWearerID) != 0) {
                            writeImportError(log, crtLine, importLine, transaction,
                                    res.getString("msgDeleteWearer4"), true);
                        }
                        deleteOpOk++;
                    }
                    // 32 - change wearer for the garment dispenser
                    if (code.equals("32")) {
                        int i = 1;
                        String transactionNumber 	= importline[i++];
                        Long.valueOf(importline[i++]).longValue();	// Label Nr				
                        long wearerNumber       	= Long.valueOf(importline[i++]).longValue();
                        String wearerName           = importline[i++];
                        String unit                 = importline[i++];
                        String sex                  = importline[i++];
                        Long.valueOf(importline[i++]).longValue();	// garment type
                        // In the change record the card number is optional. An empty field leaves
                        // it null, which later clears both the employee number and the card
                        // number.
                        String cardNumber = null;
                        if (importline[i] == null || importline[i].trim().equals(""))
                            i++;
                        else
                            cardNumber              = importline[i++];

                        String firstName            = importline[i++];
                        String prodDep                 = importline[i++];				
                        long departmentNumber = -1;
                        if (prodDep == null)
                            prodDep = "";						
                        String costCenter           = importline[i++];
                        
                        /* Start Date */
                        Date startDate = new Date(System.currentTimeMillis());
                        if (importline[i] == null || importline[i].trim().equals("")) {
                            i++;
                        } else {
                            String dateString = importline[i++];
                            String[] dateSplit = dateString.split("-", 0);
                            startDate = getDateFromString(String.valueOf(dateSplit[0] + dateSplit[2] + dateSplit[1]), 8);
                        }
                        
                        /* End Date */
                        Date endDate = ABSUtil.getABSMaxDate();
                        if (importline[i] == null || importline[i].trim().equals("")) {
                            i++;
                        } else {
                            String dateString = importline[i++];
                            String[] dateSplit = dateString.split("-", 0);
                            endDate = getDateFromString(String.valueOf(dateSplit[0] + dateSplit[2] + dateSplit[1]), 8);
                        }
                                        
                        String credit               = importline[i++];
                        String functionCode         = importline[i++];
                        if (!customerGarmentDispenser.isImportWearerTrans()) {	
                            writeImportError(log, crtLine, importLine, transaction,
                                    res.getString("msgChangeWearerNotAllowed"));
                            continue;
                        }
                        //check if the wearer exists
                        long newWearerID = -1;
                        try {
                            newWearerID = HelperService.getIDByCode(trans, "WEARER", "WEARER_ID", "CUSTOMER_ID", Long.valueOf(customer.getID()), "WEARERNUMBER", Long.valueOf(wearerNumber));
                        } catch (ExhaustedResultSetException erse) {
                            newWearerID = -1;
                        }
                        if (newWearerID == -1) {
                            writeImportError(log, crtLine, importLine, transaction,
                                    res.getString("msgChangeWearer"));
                            continue;
                        }
                        
                        Wearer w = new Wearer(newWearerID);
                        pdWearer.loadInfo(trans, w);
                        
                        Date dateActiveWearer = w.getDateActive();
                        Date dateInactiveWearer = w.getDateInactive();
                        
                        long depID = -1;
                        // An empty department keeps the current distribution point of the
                        // employment. A given department that is unknown or inactive falls back to
                        // the customer's first active department, with a message.
                        if (!prodDep.trim().equals("")) {
                            boolean isNumeric = ABSUtil.containsJustDigits(prodDep);
                            if (isNumeric) {
                                // errorMsg is set here but not written for this line.
                                errorMsg = res.getString("msgWrongDepartment") + " " + prodDep;
                                departmentNumber = Long.valueOf(prodDep);
                                try {
                                    depID = HelperService.getIDByCode(trans, "DEPARTMENT", "DEPARTMENT_ID", "CUSTOMER_ID", Long.valueOf(customer.getID()), "DEPARTMENTNUMBER", Long.valueOf(departmentNumber));
                                } catch (ExhaustedResultSetException erse) {
                                    depID = -1;
                                }
                            } else {
                                try {
                                    depID = HelperService.getIDByCode(trans, "DEPARTMENT", "DEPARTMENT_ID", "CUSTOMER_ID", Long.valueOf(customer.getID()), "DESCRIPTION", prodDep);
                                } catch (ExhaustedResultSetException erse) {
                                    depID = -1;					
                                }
                            }
                            Department depart = null;
                            if (depID != -1) {
                                depart = new Department(depID);
                                pdDepartment.loadInfo(trans, depart);
                            }
                            if (depID == -1 || depart == null || !depart.isActive()) {
                                try {
                                    depID = pdDepartment.getFirstDepartmentOfCustomer(trans, customer.getID(), true);
                                } catch (ExhaustedResultSetException erse) {
                                    depID = -1;
                                    writeImportError(log, crtLine, importLine, transaction,
                                            res.getString("msgNoDepartmentFoundForCustomer"));
                                    continue;
                                }
                                if (depID == -1) {
                                    writeImportError(log, crtLine, importLine, transaction,
                                            res.getString("msgChangeWearer1"));
                                    continue;
                                }
                                Department depart2 = new Department(depID);
                                pdDepartment.loadInfo(trans, depart2);	
                                writeImportError(log, crtLine, importLine, transaction,
                                    res.getString("msgDepartmentInactive") + depart2.getNumber(), true);
                            }
                        }
                        
                        //find the garment dispenser
                        long gdID = -1;
                        try {
                            // For a change, the dispenser is matched on DISPENSERNUMBER, not on
                            // CODE as for a new wearer.
                            gdID = HelperService.getIDByCode(trans, "GARMENTDISPENSER", "GARMENTDISPENSER_ID", "CUSTOMER_ID", Long.valueOf(customer.getID()), "DISPENSERNUMBER", Long.valueOf(unit));
                        } catch (ExhaustedResultSetException e) {
                            gdID = -1;
                            writeImportError(log, crtLine, importLine, transaction,
                                    res.getString("msgChangeWearer2"));
                            continue;
                        }		
                        
                        //Find the wearer employment ID and load it
                        long weID = -1;
                        weID = pdWearerEmployment.getWearerEmploymentIDWithGD(trans, newWearerID);
                        if (weID <= 0L) {
                            writeImportError(log, crtLine, importLine, transaction,
                                    res.getString("msgSPWearer") + " " + res.getString("msgNotWithGD"));
                            continue;
                        } 
                        // An end date earlier than the stored inactive date only produces a
                        // message. The new end date is still stored below.
                        if (endDate != null && ABSUtil.compareSQLDates(endDate, w.getDateInactive()) < 0) {
                            writeImportError(log, crtLine, importLine, transaction,
                                    res.getString("msgChangeWearer3"), true);
                        }
                        
                        boolean dateWarningGiven = false;
                        // A start date of today or later is refused while inventory is in
                        // circulation. This path gives the one date message and keeps the old
                        // start date for the moment.
                        if (startDate != null && ABSUtil.compareSQLDates(startDate, new Date(System.currentTimeMillis())) >= 0) {
                            if (pdWearer.hasWearerInvetoriesInCirc(trans, newWearerID, -1L)) {
                                writeImportError(log, crtLine, importLine, transaction,
                                        res.getString("msgChangeWearer4"), true);
                                dateWarningGiven = true;
                            } else
                                w.setDateActive(startDate);
                        }
                        // A start date that differs from the stored one is reported unless the
                        // circulation message was already given.
                        if  (dateWarningGiven == false && startDate != null && ABSUtil.compareSQLDates(startDate, dateActiveWearer) != 0) {
                            writeImportError(log, crtLine, importLine, transaction,
                                    res.getString("msgChangeWearer5"), true);                        
                        }
                        // Any start date that differs from the stored one is applied here. This
                        // includes the case the circulation check declined above.
                        if (startDate != null && ABSUtil.compareSQLDates(startDate, dateActiveWearer) != 0)
                            w.setDateActive(startDate);
                        
                        w.setFullName(wearerName);
                        w.setDateInactive((endDate == null) ? ABSUtil.getABSMaxDate() : endDate);
                        w.setSex(sex.charAt(0));
                        w.setSearchName(wearerName);
                        // The card number is written to the wearer's customer employee number as
                        // well as to the employment card number.
                        w.setCustomerEmployeeNumber(cardNumber);

                        WearerEmployment we = new WearerEmployment(weID);
                        pdWearerEmployment.loadInfo(trans, we);
                        we.setGarmentDispenser(new GarmentDispenser(gdID));

                        if (depID != -1) {
                            DistributionPoint dp = null;
                            try {
                                long dipID = helperService.getFirstID(trans, "DISTRIBUTIONPOINT", "DISTRIBUTIONPOINT_ID", "DEPARTMENT_ID", depID);
                                dp = new DistributionPoint(dipID);
                                pdDistributionPoint.loadInfo(trans, dp);
                                pdDepartment.loadInfo(trans, dp.getDepartment());
                            } catch (ExhaustedResultSetException ex) {
                                writeImportError(log, crtLine, importLine, transaction,
                                    res.getString("msgNoDIPFoundForDepartment"));
                                continue;
                            }

                            we.setDistributionPoint(dp);
                        } 
                        long wfID = -1;						
                        if (functionCode != null && !functionCode.trim().equals("")) {
                            try {
                                wfID = HelperService.getIDByCode(trans, "WEARERFUNCTION", "WEARERFUNCTION_ID", "CUSTOMER_ID", Long.valueOf(customer.getID()), "EXPORTGDCODE", functionCode);
                            } catch (ExhaustedResultSetException e) {
                                wfID = -1;
                                try {
                                    wfID = HelperService.getIDByCode(trans, "WEARERFUNCTION", "WEARERFUNCTION_ID", "CUSTOMER_ID", Long.valueOf(customer.getID()), "CODE", functionCode);
                                } catch (ExhaustedResultSetException ex) {
                                    wfID = -1;
                                }
                            }			
                        }
                        if (wearerName == null || wearerName.trim().equals("")) {
                            writeImportError(log, crtLine, importLine, transaction,
                                    res.getString("msgWrongWearerName"));
                            continue;
                        }

                        we.setWearerFunction((wfID == -1) ? null : new WearerFunction(wfID));
                        we.setCardNumber(cardNumber);

                        we.setWearer(w);

                        // The wearer and the employment are stored before the inventories are
                        // adjusted. The adjustment below compares the dates stored before the
                        // change with the new ones.
                        pdWearer.storeInfo(trans, w);
                        pdWearerEmployment.storeInfo(trans, we);
                        // Wearer inventories are updated only when the active or inactive date
                        // actually changed. The old dates are passed so the update can tell what
                        // moved.
                        if ((ABSUtil.compareSQLDates(dateActiveWearer, w.getDateActive()) != 0)|| 
                            (ABSUtil.compareSQLDates(dateInactiveWearer, w.getDateInactive()) != 0))
                                pdWearerInventory.updateInventoriesForGDWearer(trans, w.getID(), w.getDateActive(), 
                                w.getDateInactive(), dateActiveWearer, dateInactiveWearer);
                        changeOpOk++;
                    }
                    // 50 - issue garmet
                    if (code.equals("50")) {
                        int i = 1;
                        String transactionNumber 	= importline[i++];
                        // The primary ID code may be longer than the configured import length. It
                        // is shortened further down.
                        String idCode           	= importline[i++];		// primair ID code
                        String secondaryID          = importline[i++];
                        // The transaction code and the wearer employment number are parsed only so
                        // that non-numeric values throw.
                        Integer.parseInt(importline[i++]);	// transaction code
                        String productCode       	= importline[i++];
                        String size             	= importline[i++];
                        Long.parseLong(importline[i++]);	// wearer employment number
                        String wearerNo        	= importline[i++];
                        long wearerNumber   = -1;
                        // An empty wearer number stays -1, which cannot match a wearer, so the
                        // line is rejected with the no-wearer message.
                        if (wearerNo != null && !wearerNo.trim().equals(""))
                            wearerNumber = Long.parseLong(wearerNo);           			
                        String unit       	= importline[i++];
                        String coglog         	= importline[i++];
                        
                        String dateString = importline[i++];
                        String[] dateSplit = dateString.split("-", 0);
                        Date date = getDateFromString(String.valueOf(dateSplit[0] + dateSplit[2] + dateSplit[1]), 8);
                        
                        String noOfW = importline[i++];
                        // An empty washing count means 0 washings.
                        int noOfWashings = 0;
                        if (noOfW != null && !noOfW.trim().equals(""))
                            noOfWashings = Integer.parseInt(noOfW);
                        String gradeType = null;

                        if (!customerGarmentDispenser.isImportGarmTrans()) {
                            writeImportError(log, crtLine, importLine, transaction,
                                    res.getString("msgIssueGarmentNotAllowed"));
                            continue;
                        }
                        // Issuing needs an import reason code and a positive ID code length on the
                        // dispenser setup. Both are checked before any database lookup.
                        if (customerGarmentDispenser.getImportReasonCode() == null) {
                            writeImportError(log, crtLine, importLine, transaction,
                                    res.getString("msgIssueGarmentNotAllowedNoReason"));
                            continue;
                        }
			if (customerGarmentDispenser.getImportIDCodeLength() <= 0) {
                            writeImportError(log, crtLine, importLine, transaction,
                                    res.getString("msgIssueGarmentIDCodeNotFilled"));
                            continue;
			}
                        if (date == null) {
                            writeImportError(log, crtLine, importLine, transaction,
                                    res.getString("msgIssueGarmentDate"));
                            continue;
                        } 
                        //check if the wearer exists
                        long newWearerID = -1;
                        try {
                            newWearerID = HelperService.getIDByCode(trans, "WEARER", "WEARER_ID", "CUSTOMER_ID", Long.valueOf(customer.getID()), "WEARERNUMBER", Long.valueOf(wearerNumber));
                        } catch (ExhaustedResultSetException erse) {
                            newWearerID = -1;
                        }
                        if (newWearerID <= 0L) {
                            writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentNoWearer"));
                            continue;
                        }
                        
                        Wearer w = new Wearer(newWearerID);
                        pdWearer.loadInfo(trans, w);
                        
                        Date dateActiveWearer = w.getDateActive();
                        Date dateInactiveWearer = w.getDateInactive();
                        
                        //Check if the wearer is active
                        if (ABSUtil.compareSQLDates(dateInactiveWearer, new Date(System.currentTimeMillis())) < 0) {
                            writeImportError(log, crtLine, importLine, transaction, 
                                    res.getString("msgIssueGarmentWearerInactive"));
                            continue;
                        } if (ABSUtil.compareSQLDates(dateActiveWearer, new Date(System.currentTimeMillis())) > 0 && 
                            ABSUtil.compareSQLDates(date, dateActiveWearer) < 0) {
                            writeImportError(log, crtLine, importLine, transaction, 
                                    res.getString("msgIssueGarmentWearerInactive1"), true);
                        }
                        
                        long weID = -1;
                        weID = pdWearerEmployment.getWearerEmploymentIDWithGD(trans, newWearerID);
                        if (weID <= 0L) {
                            writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentNoWEWithGD"));
                            continue;
                        } 						
                        // Only the rightmost configured number of characters is kept. For example,
                        // a 10-character code with length 8 keeps characters 3 to 10.
                        if (idCode.length() > customerGarmentDispenser.getImportIDCodeLength())
                            idCode = idCode.substring(idCode.length()- customerGarmentDispenser.getImportIDCodeLength(), idCode.length());
                        // The code is searched as a primary or as a secondary ID, depending on
                        // isExportSecondary.
                        long uniqueItemID = pdUniqueItem.getUniqueItemID(trans, idCode, false, false, !isExportSecondary, isExportSecondary);
                        UniqueItem uniqueItem = null;
                        // An item that already exists is never issued again. If it belongs to this
                        // wearer, the line is rejected as a duplicate. If it belongs to another
                        // wearer, the message names that wearer, the product and the status. A
                        // pool item is rejected as well.
                        if (uniqueItemID > 0) {
                            if (pdUniqueItem.uniqueItemNonPoolExists(trans, uniqueItemID)) {
                                uniqueItem = new UniqueItemNonPool(uniqueItemID);
                                pdUniqueItemNonPool.loadInfo(trans, (UniqueItemNonPool) uniqueItem);
                                pdWearerEmployment.loadRelatedInfo(trans, ((UniqueItemNonPool) uniqueItem).getWearerEmployment());
                                long wNr = ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getWearer().getWearerNumber();
                                long cNr = ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getWearer().getCustomer().getNumber();
                                if (wNr == wearerNumber && cNr == customer.getNumber()) {
                                    writeImportError(log, crtLine, importLine, transaction,
                                            res.getString("msgIssueGarmentSameWearer"));
                                    continue;		
                                } else {
                                    pdUniqueItem.loadInfo(trans, uniqueItem);
									
                                    if (uniqueItem.getStatus() != null)
                                        pdStatus.loadInfo(trans, uniqueItem.getStatus());
                                    errorMsg = res.getString("msgIssueGarmentAnotherWearer") + " " + cNr + 
                                        res.getString("msgIssueGarmentAnotherWearer1") + " " + wNr + 
                                        ((uniqueItem.getProduct() == null) ? "" : res.getString("msgIssueGarmentAnotherWearer2") + " " + uniqueItem.getProduct().getCode()) + 
                                        ((uniqueItem.getStatus() == null) ? "" : res.getString("msgIssueGarmentAnotherWearer3") + " " + 
                                        (uniqueItem.getStatus().getDescription(processPlant.getLanguage()) != null ? uniqueItem.getStatus().
                                        getDescription(processPlant.getLanguage()).getDescription() : ""));
                                    writeImportError(log, crtLine, importLine, transaction,
                                            errorMsg);
                                    continue;
                                }
                            } else {
                                errorMsg = res.getString("msgUniqueitem") + " " + 
                                    (isExportSecondary ? res.getString("msgSecondary") : res.getString("msgPrimary")) 
                                    + " " + idCode + " " + res.getString("msgNonPoolItem");
                                writeImportError(log, crtLine, importLine, transaction,
                                            errorMsg);
                                continue;
                            }
                        }
                        
                        long prodID = -1;
                        try {
                            // The product code is matched on the legacy code first and then on the
                            // normal code. An empty code is rejected even if a lookup matched it.
                            prodID = HelperService.getIDByCode(trans, "PRODUCT", "LEGACYPRODUCTCODE", "PRODUCT_ID", productCode);
                        } catch (ExhaustedResultSetException erse) {
                            prodID = -1;
                        }

                        if (prodID == -1) {
                            try {
                                prodID = HelperService.getIDByCode(trans, "PRODUCT", "CODE", "PRODUCT_ID", productCode);
                            } catch (ExhaustedResultSetException erse) {
                                prodID = -1;
                            }
                        }
                        
                        if (prodID == -1 || productCode.trim().equals("")) {
                            writeImportError(log, crtLine, importLine, transaction, 
                                    res.getString("msgIssueGarmentNoProduct"));
                            continue;
                        }
            
                        Product product = new Product(prodID);
                        pdProduct.loadInfo(trans, product);
                        if (!product.isActive()) {
                            writeImportError(log, crtLine, importLine, transaction,
                                    res.getString("msgIssueGarmentProductNotActive"));
                            continue;
                        }
                        // type of merchandise 2: garment
                        if (product.getTypeOfMerchandise() != 2) {
                            writeImportError(log, crtLine, importLine, transaction,
                                    res.getString("msgIssueGarmentProductNotGarment"));
                            continue;
                        }
                        long sizeID = -1;
                        try {
                            // The size is resolved in the same order, legacy size code first and
                            // then the normal code.
                            sizeID = HelperService.getIDByCode(trans, "SIZEDEFINITION", "LEGACYSIZECODE", "SIZEDEFINITION_ID", size);
                        } catch (ExhaustedResultSetException erse) {
                            sizeID = -1;
                        }

                        if (sizeID == -1) {
                            try {
                                sizeID = HelperService.getIDByCode(trans, "SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", size);
                            } catch (ExhaustedResultSetException erse) {
                                sizeID = -1;
                            }
                        }
                        
                        if (sizeID == -1 || size.trim().equals("")) {
                            writeImportError(log, crtLine, importLine, transaction, 
                                    res.getString("msgIssueGarmentNoSize"));
                            continue;
                        }	
                        
                        long prodSizeSeq = -1;
                        try {
                            // The product must be defined in this size. Otherwise there is no
                            // product size sequence and the line is rejected.
                            prodSizeSeq = HelperService.getIDByCode(trans, "PRODUCTSIZE", "SEQUENCENUMBER", "PRODUCT_ID",  Long.valueOf(prodID), "SIZEDEFINITION_ID", Long.valueOf(sizeID));
                        } catch (ExhaustedResultSetException erse) {
                            prodSizeSeq = -1;
                        }
                
                        if (prodSizeSeq == -1) {
                            writeImportError(log, crtLine, importLine, transaction, 
                                    res.getString("msgIssueGarmentNoProductSize"));
                            continue;
                        }
                        
                        //Check if product list per customer exists
                        ProductListPerCustomer plpc = null;
                        // The customer's product list entry must be valid on the issue date, not
                        // on today's date.
                        plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, date, customer.getID(), prodID, 
                            sizeID, -1L);
                        if (plpc == null) {
                            writeImportError(log, crtLine, importLine, transaction,
                                    res.getString("msgIssueGarmentNoPLPC"));
                            continue;
                        }
                        SizeDefinition sizeDefinition = new SizeDefinition(sizeID);
                        pdSizeDefinition.loadInfo(trans, sizeDefinition);
                        
                        WearerEmployment we = new WearerEmployment(weID);
                        pdWearerEmployment.loadInfo(trans, we);
                        
                        long wiID = -1;
                        WearerInventory wi = new WearerInventory();
                        // The wearer inventory for this product, size and employment is reused
                        // when it exists. Otherwise one is created with a maximum inventory of 1
                        // and a dispense credit of 1, valid from the issue date to the wearer's
                        // inactive date.
                        try {
                            wiID = HelperService.getIDByCode(trans, "WEARERINVENTORY", "WEARERINVENTORY_ID", "PRODUCT_ID", Long.valueOf(prodID), "SIZEDEFINITION_ID", Long.valueOf(sizeID), "WEAREREMPLOYMENT_ID", Long.valueOf(weID));
                        } catch (ExhaustedResultSetException erse) {
                            wi = new WearerInventory();
                            wi.setProduct(product);
                            wi.setSizeDefinition(new SizeDefinition(sizeID));
                            wi.setFinishingMethod(plpc.getFinishingMethod());
                            wi.setWearerEmployment(new WearerEmployment(weID));
                            wi.setEmblemTemplate(plpc.getEmblemTemplate());
                            wi.setSpecialGrade(null);
                            wi.setMaxFreeOfCharge(0);
                            wi.setChangesPerWeek(1);
                            wi.setCircInventory(0);
                            wi.setFreeOfChargerQty(0);
                            wi.setMaxInventory(1);
                            wi.setDateActive(date);
                            wi.setDateInActive(dateInactiveWearer);
                            wi.setSwingSuitStatus((short)0);
                            wi.setSeason(null);
                            wi.setReturnedQty(0);
                            wi.setQtyToBeReturnedReplacement(0);
                            wi.setQtyToBeReturnedDecreaseMax(0);   
                            wi.setTemporaryRentStopStartDate(null);
                            wi.setTemporaryRentStopEndDate(null);
                            wi.setRemark(null);
                            wi.setDispenseCredit(1);
                            wi.setPersonalizedGarment(true);
                            try {
                                wiID = pdWearerInventory.createInfo(trans, wi);
                            } catch (Exception ex) {
                                errorMsg = res.getString("msgIssueGarmentNoWearerInventory") + " " + wearerNumber + "/" +
                                    we.getSequenceNumber() + "/" + product.getCode() + "/" + sizeDefinition.getCode();
                                writeImportError(log, crtLine, importLine, transaction, errorMsg);
                                // A failed inventory creation rolls back this line before moving
                                // on.
                                trans.rollback();
                                continue;
                            }
                        }
                        wi.setID(wiID);
                        pdWearerInventory.loadInfo(trans, wi);
                        long qgID = -1;
                        // A grade type of "N" selects the conversion quality grade for new
                        // garments. Any other value, including null, selects the other one.
                        if (gradeType != null && gradeType.equals("N"))
                            qgID = pdQualityGrade.getQualityGradeForConversion(trans, true);
                        else
                            qgID = pdQualityGrade.getQualityGradeForConversion(trans, false);
                        if (qgID <= 0L) {
                            writeImportError(log, crtLine, importLine, transaction, 
                                    res.getString("msgIssueGarmentNoQualityGrade"));
                            continue;
                        }
                        try {
                            errorMsg = "Fail to issue";
                            // The item is issued directly to the employment with the dispenser's
                            // import reason code. The same quality grade is passed twice, and
                            // validity runs until the wearer's inactive date.
                            scanService.issueNonPoolItemDirect(trans, noOfWashings, null, -1L, wiID, 
                                customer.getDefaultBU().getID(), true, customerGarmentDispenser.getImportReasonCode().getID(), 
                                qgID, qgID, 0, null, dateInactiveWearer, null, false, false, true, true, idCode, 1, null, 
                                null, -1L, -1L, false, 0.0, false, null, null, null, null, null, false, null, we.getID(), customer.getID(),
                                plpc.getID(), null, -1L, null);
                            issueOpOk++;
                        } catch (ServerArchipelException ex) {
                            writeImportError(log, crtLine, importLine, transaction,
                            ex.getMessage());
                            // An issue failure rolls back the inventory created for this line as
                            // well.
                            trans.rollback();
                            continue;
                        }
                    }	
                    // 100 - load in the garment dispenser
		    // 110 - issued to wearer
                    // 111 - unloaded from the garment dispenser
                    // 120 - soiled
                    if (code.equals("100") || code.equals("110") || code.equals("111") || code.equals("120") ) {
                        int i = 1;
                        // Records 100 to 120 share the ID code and the date as fields 1 and 2.
                        // Only 100, 110 and 120 carry a third field: the unit, the wearer number
                        // and the flag code.
                        String idCode           = importline[i++];		// primair ID code
                        
                        String dateString = importline[i++];
                        String[] dateSplit = dateString.split("-", 0);
                        Date date = getDateFromString(String.valueOf(dateSplit[0] + dateSplit[2] + dateSplit[1]), 8);

                        String unit 		= null;
                        long wearerNumber = -1;
                        String flagCode = null;
                        if (code.equals("100"))
                            unit       = importline[i++];
                        if (code.equals("110"))
                            wearerNumber = Long.valueOf(importline[i++]);
                        if (code.equals("120"))
                            flagCode = importline[i++];
                        
			if (idCode.length() > customerGarmentDispenser.getImportIDCodeLength())
                            idCode = idCode.substring(idCode.length()- customerGarmentDispenser.getImportIDCodeLength(), idCode.length());
					
			long uniqueItemID = pdUniqueItem.getUniqueItemID(trans, idCode, false, false, !isExportSecondary, 
						isExportSecondary);
			UniqueItem uniqueItem = null;
			// An unknown garment throws instead of continuing. This ends the import of the rest of
			// the file.
			if (uniqueItemID <= 0) {
                            writeImportError(log, crtLine, importLine, transaction,
                                res.getString("msgGarmentNotInDatabase"));
                            throw new Exception();	
                        } if (!pdUniqueItem.uniqueItemNonPoolExists(trans, uniqueItemID) && code.equals("100")) {
                            errorMsg = res.getString("msgGarmentNotLoadInDispenser");
                            writeImportError(log, crtLine, importLine, transaction,
                                errorMsg);
                            continue;
                        } else {
                            uniqueItem = new UniqueItemNonPool(uniqueItemID);
                            pdUniqueItem.loadInfo(trans, uniqueItem);			
                            //Set the automatic flag if it's not set yet
                            ArrayList uiFlags = null;
                            // On a soil scan with a flag code, the automatic flag for the garment
                            // dispenser event is used first. If there is none, the flag given by
                            // its code is used.
                            if (code.equals("120") && flagCode != null && !flagCode.trim().equals("")) {
				long flagID = -1;
				try {
                                    flagID = HelperService.getIDByCode(trans, "AUTOMATICFLAG", "AUTOMATICFLAG_ID", "FLAGTYPE", Integer.valueOf(1), "EVENT", "Garment Dispenser");
                                } catch (ExhaustedResultSetException erse) {
                                    try {
                                        // The message is prepared before the lookup by code, so it
                                        // is the text written if that lookup fails.
                                        errorMsg = res.getString("msgFlag") + " " + flagCode + " " + res.getString("msgdoesnotexist");
                                        flagID = HelperService.getIDByCode(trans, "FLAG", "CODE", "FLAG_ID", flagCode);
                                    } catch (ExhaustedResultSetException erse1) {
                                        writeImportError(log, crtLine, importLine, transaction,
                                            errorMsg);
                                    }
				}
                                // A flag is added only when the item does not already carry it, so
                                // repeated soil scans do not duplicate it.
                                if (flagID != -1) {
                                    try {
                                        HelperService.getIDByCode(trans, "UNIQUEITEMFLAG", "UNIQUEITEM_ID", "UNIQUEITEM_ID", Long.valueOf(uniqueItemID), "FLAG_ID", Long.valueOf(flagID));
                                    } catch (ExhaustedResultSetException erse) {
                                        UniqueItemFlag uif = new UniqueItemFlag(flagID);
                                        uif.setStartDate(new java.sql.Date(date.getTime()));
                                        uif.setDbFlag('I');

                                        uiFlags = new ArrayList();
                                        uiFlags.add(uif);
                                        uniqueItem.setAllUniqueItemFlags(uiFlags);
                                    }
				}
                            }
                            // Each record code sets its own stay. The stay change date and the
                            // last scan date take the file date, not the current time.
                            if (code.equals("100"))
                                uniqueItem.setStay(stayClean);
                            if (code.equals("110"))
                                uniqueItem.setStay(stayIssue);
                            if (code.equals("111"))
                                uniqueItem.setStay(stayOutOfGD);
                            if (code.equals("120"))
                                uniqueItem.setStay(staySoil);
                            uniqueItem.setStayChangeDate(new Timestamp(date.getTime()));
                            uniqueItem.setLastScanDate(new Timestamp(date.getTime()));	
                            uniqueItem.setPrevStay(uniqueItem.getPrevStay());
                            try {
                                pdUniqueItem.storeInfo(trans, uniqueItem);
                            } catch (Exception e) {
                                errorMsg = e.getMessage();
                                ExceptionHandlerServer.handle(e);
                                // A failure storing the item is rethrown, so it ends the import of
                                // the rest of the file.
                                throw e;
                            }
                            UniqueItemNonPool uniqueItemNonPool = (UniqueItemNonPool) uniqueItem;
                            pdUniqueItemNonPool.loadInfo(trans, uniqueItemNonPool);
                            if (uniqueItemNonPool.getWearerEmployment() != null) {
                                try {
                                    // A failure loading the owner only logs a message. The scan is
                                    // still created.
                                    pdWearerEmployment.loadJustInfo(trans, uniqueItemNonPool.getWearerEmployment());
                                    pdWearer.loadInfo(trans, uniqueItemNonPool.getWearerEmployment().getWearer());
                                } catch (Exception e) {
                                    errorMsg = res.getString("msgLoadWearerEmployment");
                                    ExceptionHandlerServer.handleWithLogOnly(e, errorMsg);
                                }
                            }
                            // Store the new Scan
                            Scan scan = new Scan();
                            try {
                                errorMsg = null;
                                scan.setBusinessUnit(uniqueItem.getBusinessUnit());
                                scan.setPrimaryID(uniqueItem.getPrimaryID());
                                scan.setUniqueItemLink(new UniqueItemLink(uniqueItemID));
                                scan.setScanTimestamp(new Timestamp(date.getTime()));
                                scan.setSecondaryID(uniqueItem.getSecondaryID());
                                scan.setCustomerLink(new CustomerLink(customer.getID()));
                                if (uniqueItemNonPool.getWearerEmployment() != null && scan.getWearerEmploymentLink() == null) {
                                    scan.setWearerEmploymentLink(
                                            new WearerEmploymentLink(uniqueItemNonPool.getWearerEmployment().getID()));
                                }
                                if (uniqueItemNonPool.getWearerEmployment().getDistributionPoint() != null) {
                                    scan.setDistributionPointLink(
                                    new DistributionPointLink(uniqueItemNonPool.getWearerEmployment().getDistributionPoint().getID()));
                                }
                                scan.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
                                scan.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));
                                if (code.equals("100")) {
                                    scan.setStay(stayClean);
                                    scan.setTransactionType(transactionTypeClean);
                                }
                                if (code.equals("110")) {
                                    scan.setStay(stayIssue);
                                    scan.setTransactionType(transactionTypeIssue);
                                    // For an issue to a wearer, the wearer number is recorded as
                                    // the scan's batch number.
                                    scan.setBatchnumber(String.valueOf(wearerNumber));
                                }
                                if (code.equals("111")) {
                                    scan.setStay(stayOutOfGD);
                                    scan.setTransactionType(transactionTypeOutOfGD);
                                }
                                if (code.equals("120")) {
                                    scan.setStay(staySoil);
                                    scan.setTransactionType(transactionTypeSoil);
                                }
                                scan.setPrevStay(uniqueItem.getPrevStay());
                                scan.setScanStation(null);
                                scan.setStatus(uniqueItem.getStatus());
                                scan.setIssueDate(null);
                                scan.setDaysLate(0);
                                scan.setReasonCode(null);
                                scan.setRoute(null);
                                scan.setCustomerOwned(uniqueItem.isCustomerOwned());
                                if (uniqueItem.getUniqueItemFixedInfo() != null)
                                    scan.setQualityGrade(uniqueItem.getUniqueItemFixedInfo().getQualityGrade());
								
                                // Year, week and day number come from the file date, so the scan
                                // is filed under the period in which it happened.
                                scan.setYear(ABSUtil.getYearNumberOfWeek(date));
                                scan.setWeek(ABSUtil.getWeekNumber(date));
                                scan.setDayNo(ABSUtil.getABSDayOfWeek(date));
                                // The duplicate-scan text is prepared just before the create. A
                                // failure in create then reports the primary ID and timestamp.
                                errorMsg = res.getString("msgScanExists") + " " + scan.getPrimaryID() + 
                                    ", " + res.getString("msgTimestamp") + " " + scan.getScanTimestamp();
                                pdScan.create(trans, scan);
                            } catch (Exception e) {
                                // A failed scan is only logged. The line still counts as imported
                                // and is committed with the item's new stay.
                                errorMsg = errorMsg == null ? e.getMessage() : errorMsg;
                                ExceptionHandlerServer.handle(e);
                            }
                        }
                    }
                    noOfImportedLines++;
                    // Committing after every line keeps each successful line stored even if a
                    // later line fails.
                    trans.commit();
                } 
            } catch (Exception e) {   
		// This is reached by any exception from a line. It reports the line being read, rolls it
		// back and stops reading further lines.
		writeImportError(log, crtLine, importLine, transaction,
                    res.getString("msgLineFormat"));
                ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
                trans.rollback();
            }
	} catch (FileNotFoundException e) {
            // These catches return null. The finally block still closes the reader, but the counts
            // it builds are not returned.
            errorMsg = res.getString("msgImportFile") + " " + path + " " + res.getString("msgnot_found_1");
            log.addMessageLinePlusNewLine(errorMsg, 3);
            return null;
	} catch (ServerArchipelException ex) {
            errorMsg = res.getString("msgFailReadImportFile") + " "+ path;
            log.addMessageLinePlusNewLine(errorMsg, 3);
            return null;
        } catch (Exception exx) {
            ExceptionHandlerServer.handleWithLogOnly(exx, "");
            return null;
	} finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException ioe) {
		ExceptionHandlerServer.handle(ioe);
            }
        
            pairSuccessError = new ArrayList();
            pairSuccessError.add(Integer.valueOf(noOfImportedLines));
            // Failed lines are all lines read minus the imported ones. For example, 10 lines read
            // with 7 imported gives 3.
            pairSuccessError.add(Integer.valueOf(crtLine - noOfImportedLines));
            pairSuccessError.add(Integer.valueOf(crtLine));
            pairSuccessError.add(Integer.valueOf(addOpOk));
            pairSuccessError.add(Integer.valueOf(changeOpOk));
            pairSuccessError.add(Integer.valueOf(deleteOpOk));
            pairSuccessError.add(Integer.valueOf(issueOpOk));
            
	}
	return pairSuccessError;
    }

	/**
	 * Imports one dispenser file. Lines starting with 110 record an issue, 120 a soil scan and 150
	 * a stock count; any other code is logged and skipped. isExportSecondary selects whether the
	 * first field is matched as a primary or a secondary ID.
	 */
	private ArrayList importGDInfoForWNCInterface(Transaction trans,
		ScheduledProcessLogFile log, String path, boolean isExportSecondary)
		throws ServerArchipelException
	{
		BufferedReader bufferedReader = null;
		String errorMsg = "";
		String transaction = "";
		int noOfImportedLines = 0;
		int crtLine = 0;
		//per-operation counters
		int addOpOk = 0;
		int changeOpOk = 0;
		int deleteOpOk = 0;
		int issueOpOk = 0;
		int ragOpOk = 0;

		ArrayList pairSuccessError = null;
		try {

			File file = new File(path);

			FileInputStream readingfile = new FileInputStream(file);

			bufferedReader = new BufferedReader(new InputStreamReader(readingfile, this.asciiCharset));
			
			//read line
			String importLine = null;
			try {
				// Every line that succeeds is committed on its own. Any exception inside this loop
				// leaves it, so the remaining lines of the file are not read.
				while ((importLine = bufferedReader.readLine()) != null) {
					crtLine++;
					int position = 0;
					// A trailing empty field is dropped by split with limit 0, so the field-count
					// checks below see only non-empty trailing values.
					String[] importline = importLine.split(";", 0);
					String code = importline[0];
					transaction = code;

					switch (code) {
						case "110" :
							transaction = res.getString("transGarmIssuedToWearer");
							break;
							
						case "120" :
							transaction = res.getString("transGarmSoilScanKIA");
							break;

						case "150" :
							transaction = res.getString("transStockCount");
							break;
												
						default :
							transaction = "";
							// An unknown code is logged and skipped without a commit and without
							// counting the line as imported.
							writeImportError(log, crtLine, importLine, res.getString("Unknown"), res.getString("Transaction_not"));
							continue;
					}

					if (code.equals("110") || code.equals("120")) {
						int i = 1;
						String idCode = importline[i++];
						String dateString = importline[i++];

						String[] dateSplit = dateString.split("-", 0);
						// The date field is split on "-". The parts a-b-c are joined as a, then
						// the first two characters of c, then b, into the 8-character form
						// expected by getDateFromString. Any text after those two characters of c
						// is ignored.
						Date date = getDateFromString(String.valueOf(dateSplit[0] + dateSplit[2].substring(0, 2) + dateSplit[1]), 8);
						String unit = null;
						long wearerNumber = -1;
						String flagCode = null;
						if (code.equals("100"))
							 unit = importline[i++];
						// The wearer number is read only when at least one more field follows it.
						// Otherwise it stays -1 and is written to the scan as "-1".
						if (code.equals("110") && i < importline.length - 1)
							 wearerNumber = Long.parseLong(importline[i++]);
						if (code.equals("120") && i < importline.length - 1)
							 flagCode = importline[i++];
						
						//first get the unique item, check if exists
						long uniqueItemID = pdUniqueItem.getUniqueItemID(trans, idCode, false, false, !isExportSecondary, isExportSecondary);
						UniqueItem uniqueItem = null;
						if (uniqueItemID <= 0) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgGarmentNotInDatabase"));
							// This is thrown on purpose to reach the outer catch. That catch logs
							// a line format error, rolls back the current line and stops the
							// import.
							throw new Exception();
						}

						//only non-pool garments can be loaded in the dispenser
						if (!pdUniqueItem.uniqueItemNonPoolExists(trans, uniqueItemID) && code.equals("100")) {
							errorMsg = res.getString("msgGarmentNotLoadInDispenser");
							writeImportError(log, crtLine, importLine, transaction, errorMsg);
							continue;
						}
						if (pdUniqueItem.isPoolItem(trans, uniqueItemID))
							uniqueItem = new UniqueItemPool(uniqueItemID);
						else
							uniqueItem = new UniqueItemNonPool(uniqueItemID);
						pdUniqueItem.loadInfo(trans, uniqueItem);

						CustomerGarmentDispenser customerGarmentDispenser = null; //customer
						long custID = -1;
						long distrPointID = -1;
						DistributionPoint dp = null;
						if (uniqueItem instanceof UniqueItemNonPool && ((UniqueItemNonPool) uniqueItem).getWearerEmployment() != null
							&& ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDistributionPoint() != null) {
							distrPointID = uniqueItem.getDistributionPointID();
						} else if (uniqueItem instanceof UniqueItemPool && ((UniqueItemPool) uniqueItem).getDistributionPoint() != null) {
							distrPointID = uniqueItem.getDistributionPointID();
						}
						// When the item has no current distribution point through its wearer
						// employment or pool assignment, the last distribution point it was seen
						// at is used.
						if (distrPointID <= 0 && uniqueItem.getLastDistributionPoint() != null) {
							distrPointID = uniqueItem.getLastDistributionPoint().getID();
						}
						if (distrPointID > 0) {
							dp = new DistributionPoint(distrPointID);
							pdDistributionPoint.load(trans, dp);
						}
						
						if (uniqueItem != null) {
							custID = pdUniqueItemNonPool.getCustomerForUINP(trans, uniqueItemID);
							// A negative customer ID means none is linked to the item, so the
							// customer of the distribution point's department is used instead.
							if (custID < 0 && dp != null) { //take the customer from last distribution point
								pdDepartment.load(trans, dp.getDepartment());
								if (dp.getDepartment() != null && dp.getDepartment().getCustomer() != null)
									custID = dp.getDepartment().getCustomer().getID();
							}
							//get the customer garment dispenser
							customerGarmentDispenser = new CustomerGarmentDispenser(custID);
							pdCustomerGarmentDispenser.load(trans, customerGarmentDispenser);
						}
						
						//for a soil scan, attach the garment dispenser flag if not yet present
						ArrayList uiFlags = null;
						if (code.equals("120") && flagCode != null && !flagCode.trim().equals("")) {
							long flagID = -1;
							try {
								// An automatic flag for garment dispenser events takes priority.
								// The flag code from the line is looked up only when no such flag
								// exists. The error message is prepared beforehand so it can be
								// logged if that second lookup also fails.
								flagID = HelperService.getIDByCode(trans, "AUTOMATICFLAG", "AUTOMATICFLAG_ID", "FLAGTYPE", Integer.valueOf(1), "EVENT", "Garment Dispenser");
							} catch (ExhaustedResultSetException erse) {
								try {
									errorMsg = res.getString("msgFlag") + " " + flagCode + " " + res.getString("msgdoesnotexist");
									flagID = HelperService.getIDByCode(trans, "FLAG", "CODE", "FLAG_ID", flagCode);
								} catch (ExhaustedResultSetException erse1) {
									writeImportError(log, crtLine, importLine, transaction, errorMsg);
								}
							}
							if (flagID != -1) {
								try {
									// This lookup is only an existence check. Its result is
									// ignored, and an ExhaustedResultSetException means the flag
									// is not yet linked and must be added.
									HelperService.getIDByCode(trans, "UNIQUEITEMFLAG", "UNIQUEITEM_ID", "UNIQUEITEM_ID", Long.valueOf(uniqueItemID), "FLAG_ID", Long.valueOf(flagID));
									// flag already linked to this unique item
								} catch (ExhaustedResultSetException erse) {
									UniqueItemFlag uif = new UniqueItemFlag(flagID);
									uif.setStartDate(new Date(date.getTime()));
									// The 'I' flag marks the link for insertion when the unique
									// item is stored.
									uif.setDbFlag('I');
									uiFlags = new ArrayList();
									uiFlags.add(uif);									
									uniqueItem.setAllUniqueItemFlags(uiFlags);
								}
							}
						}
						
						
						// update the stay of the unique item
						if (code.equals("110")) {
							uniqueItem.setStay(stayIssue);
						}
						if (code.equals("120")) {
							uniqueItem.setStay(staySoil);
						}

						// The stay change and last scan dates come from the line's date, not the
						// import time.
						uniqueItem.setStayChangeDate(new Timestamp(date.getTime()));
						uniqueItem.setLastScanDate(new Timestamp(date.getTime()));
						uniqueItem.setPrevStay(uniqueItem.getPrevStay());
						// update uniqueitem
						try {
							pdUniqueItem.storeInfo(trans, uniqueItem);
						} catch(Exception e) {
							errorMsg = e.getMessage();
							ExceptionHandlerServer.handle(e);
							// A failed store is rethrown, so the line is rolled back and the
							// import stops.
							throw e;
						}
						
						// create a scan for after update scan
						
						WearerEmployment we = null;
						if (!(uniqueItem instanceof UniqueItemPool)) {
							UniqueItemNonPool uniqueItemNonPool = (UniqueItemNonPool) uniqueItem;
							pdUniqueItemNonPool.loadInfo(trans, uniqueItemNonPool);
							if (uniqueItemNonPool.getWearerEmployment() != null) {
								try {
									// load the wearer employment and the wearer
									pdWearerEmployment.loadJustInfo(trans, uniqueItemNonPool.getWearerEmployment());
								  pdWearer.loadInfo(trans, uniqueItemNonPool.getWearerEmployment().getWearer());
									we = uniqueItemNonPool.getWearerEmployment();
								} catch (Exception e) {
									errorMsg = res.getString("msgLoadWearerEmployment");
									ExceptionHandlerServer.handleWithLogOnly(e, errorMsg);
								}
							}
						}
						Scan scan = new Scan();
						try {
							// Reset so that a failure before the message below is set reports the
							// exception's own message.
							errorMsg = null;
							scan.setBusinessUnit(uniqueItem.getBusinessUnit());
							scan.setPrimaryID(uniqueItem.getPrimaryID());
							scan.setUniqueItemLink(new UniqueItemLink(uniqueItemID));
							scan.setScanTimestamp(new Timestamp(date.getTime()));
							scan.setSecondaryID(uniqueItem.getSecondaryID());
							if (we != null && scan.getWearerEmploymentLink() == null)
								scan.setWearerEmploymentLink(new WearerEmploymentLink(we.getID()));
								
								scan.setDistributionPointLink(distrPointID > 0 ? new DistributionPointLink(distrPointID) : null);
							scan.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
							scan.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));						
							if (code.equals("110")) {
								scan.setStay(stayIssue);
								scan.setTransactionType(transactionTypeIssue);
								scan.setBatchnumber(""+wearerNumber);
							}
							if (code.equals("120")) {
								scan.setStay(staySoil);
								scan.setTransactionType(transactionTypeSoil);
							}
							scan.setPrevStay(uniqueItem.getPrevStay());
							scan.setScanStation(null);
							scan.setStatus(uniqueItem.getStatus());
							scan.setIssueDate(null);
							scan.setDaysLate(0);
							scan.setReasonCode(null);
							scan.setRoute(null);
							scan.setCustomerOwned(uniqueItem.isCustomerOwned());
							if (uniqueItem.getUniqueItemFixedInfo() != null)
								scan.setQualityGrade(uniqueItem.getUniqueItemFixedInfo().getQualityGrade());
							scan.setYear(ABSUtil.getYearNumberOfWeek(date));
							scan.setWeek(ABSUtil.getWeekNumber(date));
							scan.setDayNo(ABSUtil.getABSDayOfWeek(date));
							// Set just before create, so a failure in create is reported as an
							// existing scan for this primary ID and timestamp. A failed scan does
							// not abort the line. The item update above is still committed.
							errorMsg = res.getString("msgScanExists") + " " + scan.getPrimaryID() +", " + res.getString("msgTimestamp") + " " + scan.getScanTimestamp();
						  pdScan.create(trans, scan);
						 
						} catch (Exception e) {
							errorMsg = (errorMsg == null ? e.getMessage() : errorMsg);
							ExceptionHandlerServer.handle(e);
						}
						
						//an issued pool garment with general pool ordering generates a delivery variation
						if (code.equals("110") && customerGarmentDispenser.getGeneralPoolOrdering() == 1 && uniqueItem.getPoolItem() == 1) {
							GarmentDispenser gd = null;
							if (pdCustomerGarmentDispenser.existsCGDForCustomer(trans, custID, -1)) {
								gd = pdGarmentDispenser.getGarmentDispenserForDeliveryPoint(trans, custID,dp.getDeliveryPoint().getID());
							}
							if (distrPointID > 0) {
								boolean ssAddORSToExistingPN = AppServer.getInstance().getBooleanSettingValue(this.session.getCurrentBusinessUnit().getPlant(), "ADDORSTOEXISTINGPN");
								boolean addToExistingPN = (uniqueItem.getProduct().getPackType() == 2 ? ssAddORSToExistingPN : false);
								// Delivery variations are dated with the import time, not the date
								// on the line.
								Date deliveryDate = new Date(System.currentTimeMillis());
								DeliveryVariations dv = pdDeliveryVariations.getDeliveryVariationsForIssuePool(trans, distrPointID, uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID(), deliveryDate);
								if (dv == null) {
									dv = new DeliveryVariations();
									dv.setDistributionPoint(new DistributionPoint(distrPointID));
									dv.setProduct(new Product(uniqueItem.getProduct().getID()));
									dv.setSizeDefinition(new SizeDefinition(uniqueItem.getSizeDefinition().getID()));
									dv.setFinishingMethod(new FinishingMethod(uniqueItem.getFinishingMethod().getID()));
									dv.setDeliveryDate(deliveryDate);
									dv.setAmount(1);
									dv.setFixedAmount(false);
									dv.setProcessed(false);
									dv.setCauseNote(null);
									dv.setPackingNote(null);
									dv.setOrigin(6);
									dv.setSoilCountSubType(0);
									dv.setAdjustmentReason(null);
									dv.setUpdateRentQty(false);
									// gd is assigned only when the customer has a customer garment
									// dispenser.
									dv.setReference(gd.getCode());
									dv.setAddToExistingPN(addToExistingPN);
									dv.setSystemUserID(0L);
									pdDeliveryVariations.create(trans, dv);
								} else {
									// Each further issued pool garment for the same point,
									// product, size, finishing and date raises the existing
									// variation's amount by one instead of creating a new one.
									dv.setAmount(dv.getAmount() + 1);
									dv.setUpdateRentQty(false);
									dv.setReference(gd.getCode());
									dv.setAddToExistingPN(addToExistingPN);
									dv.setSystemUserID(0L);
									pdDeliveryVariations.store(trans, dv);
								}
							}
					}
						//update the import statistics of the customer garment dispenser
						customerGarmentDispenser.setLastImport(new java.sql.Date(System.currentTimeMillis()));
						// These counts are taken before the current line is counted. For example,
						// after 3 imported lines the 4th line stores 3 imported and 0 errors.
						customerGarmentDispenser.setNumberTransImported(noOfImportedLines);
						customerGarmentDispenser.setNumberErrors(crtLine - noOfImportedLines);
						pdCustomerGarmentDispenser.storeInfo(trans, customerGarmentDispenser);
					}
					
					if (code.equals("150")) { //stock count
						int i = 1;
						String idCode = importline[i++];
						String qtyString = importline[i++];
						// the quantity is only checked for its format
						Long.parseLong(qtyString);
						String dateString = importline[i++];
						String[] dateSplit = dateString.split("-", 0);
						// Unlike issue and soil lines, the whole third date part is used here. It
						// must therefore be exactly two characters to give an 8-character date.
						Date countDate = getDateFromString(String.valueOf(dateSplit[0] + dateSplit[2] + dateSplit[1]), 8);
						
						String productCode = importline[i++];

						String sizeCode = null;
						
						long uniqueItemID = pdUniqueItem.getUniqueItemID(trans, idCode, false, false, !isExportSecondary, isExportSecondary);
						UniqueItem uniqueItem = null;
						if (uniqueItemID <= 0) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgGarmentNotInDatabase"));
							throw new Exception();
						}
						// Stock counts are processed only for non-pool items.
						if (!pdUniqueItem.uniqueItemNonPoolExists(trans, uniqueItemID)) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgGarmentNotInDatabase"));
							continue;
						}
						uniqueItem = new UniqueItemNonPool(uniqueItemID);
						pdUniqueItemNonPool.load(trans, (UniqueItemNonPool) uniqueItem);
						
						DistributionPoint dp = null;
						if(uniqueItem.getDistributionPointID()>0){
							dp = new DistributionPoint(uniqueItem.getDistributionPointID());
							pdDistributionPoint.load(trans, dp);
						} else {
							UniqueItemNonPool uinp = ((UniqueItemNonPool) uniqueItem);
							pdUniqueItemNonPool.load(trans,uinp );
							// This fallback requires the item to have a wearer employment with a
							// distribution point.
							dp = new DistributionPoint(uinp.getWearerEmployment().getDistributionPoint().getID());
						}
					
						
						pdInternetOrder.processImportStockCountTransaction(trans, uniqueItem, dp, countDate, productCode, sizeCode);
						}
					// Reached only by lines that passed every step, so crtLine minus this count
					// gives the skipped and failed lines.
					noOfImportedLines++;
					trans.commit();
				}

			} catch (Exception e) {
				writeImportError(log, crtLine, importLine, transaction, res.getString("msgLineFormat"));
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage()); 
				// Only the line being processed is rolled back. Earlier lines are already
				// committed.
				trans.rollback();
			}

		} catch (FileNotFoundException e) {
			errorMsg = res.getString("msgImportFile") + " " + path + " "+res.getString("msgnot_found_1");
			log.addMessageLinePlusNewLine(errorMsg, 3);
			return null;
		} catch (ServerArchipelException ex) {
			errorMsg = res.getString("msgFailReadImportFile") + " " + path;
			log.addMessageLinePlusNewLine(errorMsg, 3);
			return null;
		} catch (Exception exx) {
			ExceptionHandlerServer.handleWithLogOnly(exx, "");
			return null;
		} finally {
			try {
				if (bufferedReader != null)
					bufferedReader.close();
			} catch (IOException ioe) {
				ExceptionHandlerServer.handle(ioe);
			}
			// Result layout is imported count, error count, total lines read, then the add,
			// change, delete and issue counters. The catch blocks above return null, so callers
			// receive this list only when they are not reached.
			pairSuccessError = new ArrayList();
			pairSuccessError.add(Integer.valueOf(noOfImportedLines));
			pairSuccessError.add(Integer.valueOf(crtLine - noOfImportedLines));
			pairSuccessError.add(Integer.valueOf(crtLine));
			
			pairSuccessError.add(Integer.valueOf(addOpOk));
			pairSuccessError.add(Integer.valueOf(changeOpOk));
			pairSuccessError.add(Integer.valueOf(deleteOpOk));
			pairSuccessError.add(Integer.valueOf(issueOpOk));
		}
		return pairSuccessError;
	}

  /**
   * Imports one garment-dispenser file, line by line, in fixed-width format. Each successful line
   * is committed on its own, and a failing line is rolled back on its own. importType selects the
   * layout: 0 is clean in, 1 is desk-scan issue, 2 is soiled in, 3 is a KR file. A KR file carries
   * a transaction number per line and can also maintain wearers (400/401) and wearer inventories
   * (600/601). Returns [imported, failed, total], or null when the file cannot be opened or read.
   */
  private ArrayList importGDInformation(Transaction trans, ScheduledProcessLogFile log, String path, Customer customer,
      int importType, boolean isExportSecondary, Stay stay, TransactionType transactionType, boolean hasKuaAdvanced,
      boolean processTransAsOutscan, boolean processTransAsInscan, BusinessUnit custBU, Plant plant,
      boolean noRegularOutscan)
      throws ServerArchipelException
  {
     // type: 0-clean in; 1-desk scan issue to; 2-soiled in; 3-(only) KR
     
     boolean importClean = (importType == 0);
     boolean importIssue = (importType == 1);
     boolean importSoil = (importType == 2);
     boolean importKR = (importType == 3);      

    ArrayList pairSuccessError = null;

    String idCode = null;
    String flagCode = null;
    String dateTime = null;

    Object personalNumber = null;
    Long customerNumber = null;
    java.sql.Timestamp timeStamp = null;

    int crtLine = 0;
    int noOfImportedLines = 0;
    int noOfImportedFlags = 0;
    BufferedReader bufferedReader = null;
    String errorMsg = "";

    String transaction = "";  // transaction description, taken from the resource bundle
    boolean lastLineOK = false;
    try
    {
      bufferedReader = new BufferedReader(new FileReader(path));
      String importLine = null;

      // The company short name is compared without regard to case. For these three companies every
      // fixed-width offset in the non-KR layouts shifts by one position. For example, a clean line
      // grows from 31 to 32 characters, and the id code takes 16 characters instead of 15.
      final boolean isLTS = CustomerCode.LTS.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
      final boolean isBOH = CustomerCode.BOH.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
      final boolean isVOS = CustomerCode.VOS.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
      int positionsToAdd = (isLTS || isBOH || isVOS) ? 1 : 0;
      int defaultEmblemNameSS = AppServer.getInstance().getIntSettingValue(plant, "DEFAULTEMBLEMNAME");

      hasProcessedErrors = false;
      try
      {
        // crtLine counts every physical line, including headers and the trailer. The totals in the
        // finally block are derived from it.
        while ((importLine = bufferedReader.readLine()) != null)
        {
          crtLine++;

          // The first line is always a header. Non-KR files have a second header line; KR files do
          // not.
          if (crtLine == 1)
          {
            continue;
          }
          if (!importKR && crtLine == 2)
          {
            continue;
          }
          
          // In KR files "999" marks the end of the file. It is counted as read but never imported.
          if (importKR && importLine.trim().equals("999"))
          {
        	lastLineOK = true;
            continue;
          }
        	  
          lastLineOK = false;

          // These are the only transaction numbers accepted in KR files. Non-KR files take their
          // type from importType, and their first three characters are ignored for that purpose.
          ArrayList posibleTrans = new ArrayList();
          posibleTrans.add("001");
          posibleTrans.add("002");
          posibleTrans.add("003");
          posibleTrans.add("004");
          posibleTrans.add("400");
          posibleTrans.add("401");
          posibleTrans.add("600");
          posibleTrans.add("601");

          // A line shorter than three characters throws here. That exception is caught by the
          // outer handler, which aborts the rest of the file.
          String transNr = importLine.substring(0, 3);
          if (importKR && !posibleTrans.contains(importLine.substring(0, 3)))
          {
            writeImportError(log, crtLine, importLine, res.getString("Unknown"), res.getString("Transaction_not"));
            continue;
          }

          // transaction description, taken from the resource bundle
          transaction = transNr;
          // In a non-KR file the import type wins over whatever the first three characters happen
          // to be, so the description matches the file type.
          if (transNr.equals("001") || importClean)
          {
            transaction = res.getString("Clean_in_garment");
          }
          else if (transNr.equals("002") || importIssue)
          {
            transaction = res.getString("Desk_scan_issue_to");
          }
          else if (transNr.equals("003"))
          {
            transaction = res.getString("Out_of_garment");
          }
          else if (transNr.equals("004") || importSoil)
          {
            transaction = res.getString("Soiled_in_garment");
          }
          else if (transNr.equals("400"))
          {
            transaction = res.getString("Import_wearers");
          }
          else if (transNr.equals("401"))
          {
            transaction = res.getString("delete_wearers");
          }
          else if (transNr.equals("600"))
          {
            transaction = res.getString("create_update_wearer_inventories");
          }
          else if (transNr.equals("601"))
          {
            transaction = res.getString("delete_wearer_inventories");
          }

          // Every substring offset used below depends on this check, so any change to the field
          // layout must be matched here. KR lengths: 400 is 161, 001 is 77, 002/003/004 are 101,
          // and 401/600/601 are not length checked. Because 401/600/601 skip the check, their
          // substring calls can throw on short lines; that exception is caught by the outer catch.
          if (((importClean || importSoil) && (importLine.length() != (31 + positionsToAdd)))
              || (importIssue && (importLine.length() != (45 + positionsToAdd)))
              || (importKR && (transNr.equals("400") && (importLine.length() != 161)))
              || (importKR && (transNr.equals("001") && (importLine.length() != 77)))
              || (importKR && !(transNr.equals("001")) && !(transNr.equals("400")) && !(transNr.equals("600"))
              && !(transNr.equals("401")) && !(transNr.equals("601")) && importLine.length() != 101))
          {
            writeImportError(log, crtLine, importLine, transaction, res.getString("msgLineLengthNotOk"));
            continue;
          }

          // The dispenser configuration is reloaded for every line, so each line's checks use the
          // current settings.
          CustomerGarmentDispenser customerGarmentDispenser = new CustomerGarmentDispenser(customer.getID());
          pdCustomerGarmentDispenser.loadInfo(trans, customerGarmentDispenser);
          // Wearer and inventory transactions need both the import-wearer setting and the enhanced
          // setting; otherwise the line is rejected.
          if ((!customerGarmentDispenser.isImportWearerTrans() || !customerGarmentDispenser.isEnhanced())
              && (transNr.equals("400") || transNr.equals("401") || transNr.equals("600") || transNr.equals("601")))
          {
            writeImportError(log, crtLine, importLine, transaction,
                res.getString("msgCustomerNotConfiguredForImportWearer"), true);
            continue;
          }

          try
          {

            if (transNr.equals("400") || transNr.equals("401") || transNr.equals("600") || transNr.equals("601"))
            {
              // wearer and wearer inventory transactions are handled below
            }
            else
            {
              if (importKR)
              {
                if (transNr.equals("001"))
                {
                  errorMsg = res.getString("msgWrongCustomer") + " " + importLine.substring(3, 15);
                  // -1 marks a customer number that did not parse. The number is compared with the
                  // item's actual customer further down.
                  customerNumber = ABSUtil.toLong(importLine.substring(3, 15).trim(), -1);
                  if (customerNumber == -1)
                  {
                    writeImportError(log, crtLine, importLine, transaction, errorMsg);
                    continue; // invalid customer number;
                  }

                  idCode = importLine.substring(39, 63).trim();
                  dateTime = importLine.substring(63, 77);
                }
                else
                {
                  errorMsg = res.getString("msgWrongCustomer") + " " + importLine.substring(3, 15);
                  customerNumber = ABSUtil.toLong(importLine.substring(3, 15).trim(), -1);
                  if (customerNumber == -1)
                  {
                    writeImportError(log, crtLine, importLine, transaction, errorMsg);

                    continue; // invalid customer number;
                  }

                  errorMsg = res.getString("msgWrongWearer") + " " + importLine.substring(27, 39);

                  String line = importLine.substring(27, 39).trim();
                  personalNumber = readPersonalNumber(line, customerGarmentDispenser);
                  // An empty personal number is rejected only when the field held text, which
                  // means the configured wearer-number format did not parse. A blank field is
                  // logged but the line continues.
                  if (isEmptyPersonalNumber(personalNumber, customerGarmentDispenser))
                  {
                    if (line != null && !line.isEmpty())
                    {
                      errorMsg = res.getString("msgCustomerSetUseWearer") + " " + importLine.substring(27, 39);
                      writeImportError(log, crtLine, importLine, transaction, errorMsg);
                      continue;
                    }
                    writeImportError(log, crtLine, importLine, transaction, errorMsg);
                  }

                  idCode = importLine.substring(63, 87).trim();
                  dateTime = importLine.substring(87, 101);
                }
              }
              else
              {
                // Non-KR layout: the id code is 15 characters (16 with the shifted layout).
                // Clean/soil lines are then followed by a 2-character flag and a 14-character
                // timestamp.
                idCode = importLine.substring(0, 15 + positionsToAdd).trim();

                if (importClean || importSoil)
                {
                  flagCode = importLine.substring(15 + positionsToAdd, 17 + positionsToAdd);
                  dateTime = importLine.substring(17 + positionsToAdd, 31 + positionsToAdd);
                }
                else
                {
                  // Issue layout: the wearer number is 14 characters at 17 when shifted, and 15
                  // characters at 15 otherwise. The timestamp follows in both cases.
                  if (isLTS || isBOH || isVOS)
                  {
                    errorMsg = res.getString("msgWrongWearer") + " " + importLine.substring(17, 31);
                    personalNumber = readPersonalNumber(importLine.substring(17, 31).trim(), customerGarmentDispenser);
                    dateTime = importLine.substring(31, 45);
                  }
                  else
                  {
                    errorMsg = res.getString("msgWrongWearer") + " " + importLine.substring(15, 30);
                    personalNumber = readPersonalNumber(importLine.substring(15, 30).trim(), customerGarmentDispenser);
                    dateTime = importLine.substring(30, 44);
                  }
                  if (isEmptyPersonalNumber(personalNumber, customerGarmentDispenser))
                  {
                    writeImportError(log, crtLine, importLine, transaction, errorMsg);
                    continue; // invalid wearer number;
                  }
                }
              }

              long uniqueItemID = -1;
              // The id code is looked up as a secondary id when exporting secondary, and as a
              // primary id otherwise.
              uniqueItemID = pdUniqueItem.getUniqueItemID(trans, idCode, false, false, !isExportSecondary,
                  isExportSecondary);
              if (uniqueItemID <= 0)
              {
                errorMsg = res.getString("msgUniqueitem") + " "
                    + (isExportSecondary ? res.getString("msgSecondary") : res.getString("msgPrimary")) + " " + idCode
                    + " " + res.getString("msgdoesnotexist");
                writeImportError(log, crtLine, importLine, transaction, errorMsg);

                continue; // scan for a non-existing UniqueItem
              }
              errorMsg = res.getString("msgWrongDateTime") + " " + dateTime;
              java.util.Date utilDate = null;
              try
              {
                // KR timestamps are parsed with a different format from the one used by the other
                // files.
                if (importKR)
                {
                  timeStamp = ABSUtil.getTimestampFromString2(dateTime);
                }
                else
                {
                  timeStamp = ABSUtil.getTimestampFromString(dateTime);
                }
                utilDate = new java.util.Date(timeStamp.getTime());
              }
              catch (Exception exx)
              {
                writeImportError(log, crtLine, importLine, transaction, errorMsg);

                continue; // invalid DateTimeStamp;
              }

              errorMsg = "";
              int poolItem = pdUniqueItem.getPoolItem(trans, uniqueItemID);
              // only items of pool type 2 are processed
              if (poolItem != 2)
              {

                errorMsg = res.getString("msgUniqueitem") + " "
                    + (isExportSecondary ? res.getString("msgSecondary") : res.getString("msgPrimary")) + " " + idCode
                    + " ";
                switch (poolItem)
                {
                  case 0:
                    errorMsg += res.getString("msgIsStockItem");
                    break;
                  case 1:
                    errorMsg += res.getString("msgIsPoolItem");
                    break;
                  case 3:
                    errorMsg += res.getString("msgIsORPackItem");
                    break;
                }
                writeImportError(log, crtLine, importLine, transaction, errorMsg);

                continue;
              }

              UniqueItem uniqueItem = null;
              if (!pdUniqueItem.uniqueItemNonPoolExists(trans, uniqueItemID))
              {
                errorMsg = res.getString("msgUniqueitem") + " "
                    + (isExportSecondary ? res.getString("msgSecondary") : res.getString("msgPrimary")) + " " + idCode
                    + " " + res.getString("msgNonPoolItem");
                writeImportError(log, crtLine, importLine, transaction, errorMsg);

                continue; // scan for a POOL-PACK-OE-ITEM
              }
              uniqueItem = new UniqueItemNonPool(uniqueItemID);

              ArrayList uiFlags = null;
              long flagID;
              // Soil flags are matched first by their export code and then by their plain code. A
              // flag that is already present on the item is not added again.
              if (importSoil) // add flag to unique items
              {
                if (flagCode != null && !flagCode.trim().equals(""))
                {
                  flagID = -1;
                  try
                  {
                    flagID = HelperService.getIDByCode(trans, "FLAG", "EXPORTGDCODE", "FLAG_ID", flagCode);
                  }
                  catch (ExhaustedResultSetException erse)
                  {
                    try
                    {
                      errorMsg = res.getString("msgFlag") + " " + flagCode + " " + res.getString("msgdoesnotexist");
                      flagID = HelperService.getIDByCode(trans, "FLAG", "CODE", "FLAG_ID", flagCode);
                    }
                    catch (ExhaustedResultSetException erse2)
                    {
                      // An unknown flag only logs an error; the line is still imported, just
                      // without the flag.
                      writeImportError(log, crtLine, importLine, transaction, errorMsg);
                    }
                  }
                  if (flagID != -1)
                  {
                    try
                    {
                      HelperService.getIDByCode(trans, "UNIQUEITEMFLAG", "UNIQUEITEM_ID", "UNIQUEITEM_ID", uniqueItemID,
                          "FLAG_ID", flagID);
                    }
                    catch (ExhaustedResultSetException erse)
                    {
                      UniqueItemFlag uif = new UniqueItemFlag(flagID);
                      uif.setStartDate(new Date(timeStamp.getTime()));
                      uif.setDbFlag('I');
                      uiFlags = new ArrayList();
                      uiFlags.add(uif);
                      uniqueItem.setAllUniqueItemFlags(uiFlags);
                    }
                  }
                }
              }

              pdUniqueItem.loadInfo(trans, uniqueItem);
              pdUniqueItemNonPool.loadInfo(trans, (UniqueItemNonPool) uniqueItem);

              if (importKR)
              {
                pdWearerEmployment.loadRelatedInfo(trans, ((UniqueItemNonPool) uniqueItem).getWearerEmployment());

                Customer cust = pdCustomer.getCustomerMinimalInfo(trans, uniqueItem.getCustomer().getID());
                // A KR line must name the customer the item actually belongs to.
                if (cust.getNumber() != customerNumber)
                {
                  writeImportError(log, crtLine, importLine, transaction, res.getString("msgWrongCustomer2"));

                  continue;
                }
              }

              uniqueItem.setUniqueItemFixedInfo(new UniqueItemFixedInfo(uniqueItem.getID()));
              pdUniqueItemFixedInfo.load(trans, uniqueItem.getUniqueItemFixedInfo());

              pdUniqueItem.loadSecondaryIDInfo(trans, uniqueItem);

              // --- OUTSCAN UNIQUE FOR KUA ---
              UniqueItem uiOutScan = null;
              boolean hasOutScan = false;
              // The outscan item is prepared before the stay is changed, and the outscan itself is
              // only processed after the wearer checks have passed.
              if (hasKuaAdvanced && processTransAsOutscan && (importIssue || (importKR && transNr.equals("002"))))
              {
                try
                {
                  scanProcedures.getUniqueItemForOutScan(trans, uniqueItem, log);
                  hasOutScan = true;
                }
                catch (ScanException ex)
                {
                  hasOutScan = false;
                  writeImportError(log, crtLine, importLine, transaction, res.getString("msgOutScanNotProcessed")
                      + " " + ex.getMessage());
                  continue;
                }
                catch (Exception e)
                {
                  hasOutScan = false;
                  errorMsg = e.getMessage();
                  ExceptionHandlerServer.handle(e);
                  // Rethrowing here skips the per-line catch for any non-ScanException that is not
                  // an IOException or ServerArchipelException, and ends the whole import through
                  // the outer catch.
                  throw e;
                }
              }

              loadBusinessUnit(trans, uniqueItem);
              // --- INSCAN FOR SOILED ---
              UniqueItem uiInScan = null;
              boolean hasInScan = false;
              if (hasKuaAdvanced && processTransAsInscan && (importSoil || (importKR && transNr.equals("004"))))
              {
                try
                {
                  scanProcedures.getUniqueItemForInScan(trans, uniqueItem, log);
                  hasInScan = true;
                }
                catch (ScanException ex)
                {
                  hasInScan = false;
                  writeImportError(log, crtLine, importLine, transaction, res.getString("msgInScanNotProcessed") + " "
                      + ex.getMessage());
                  continue;
                }
                catch (Exception e)
                {
                  hasInScan = false;
                  errorMsg = e.getMessage();
                  ExceptionHandlerServer.handle(e);
                  throw e;
                }
              }

              // --- LOAD THE WEARER EMPLOYMENT AND WEARER
              UniqueItemNonPool uniqueItemNonPool = (UniqueItemNonPool) uniqueItem;
              pdUniqueItemNonPool.loadInfo(trans, uniqueItemNonPool);

              if (uniqueItemNonPool.getWearerEmployment() != null)
              {
                try
                {
                  pdWearerEmployment.loadJustInfo(trans, uniqueItemNonPool.getWearerEmployment());
                  pdWearer.loadInfo(trans, uniqueItemNonPool.getWearerEmployment().getWearer());
                }
                catch (Exception e)
                {
                  errorMsg = res.getString("msgLoadWearerEmployment");
                  ExceptionHandlerServer.handleWithLogOnly(e, errorMsg);
                }
              }
              Scan scan = new Scan();

              long newWearerID = -1;
              long newWearerEmploymentID = -1;
              String msg;

              // Issue lines and KR lines other than 001 must name a wearer. The item's current
              // wearer must either be that wearer, or be a pool dummy that is then reassigned.
              if ((importIssue || importKR) && (!importKR || (importKR && !(transNr.equals("001")))))
              {

                msg = res.getString("msgWearer");
                try
                {
                  if (customerGarmentDispenser.useWearerNumber())
                  {
                    newWearerID = HelperService.getIDByCode(trans, "WEARER", "WEARER_ID", "CUSTOMER_ID",
                        customer.getID(), "WEARERNUMBER", (Long) personalNumber);
                  }
                  else
                  {
                    msg += " " + res.getString("withAdminNumber");
                    newWearerID = HelperService.getIDByCode(trans, "WEARER", "WEARER_ID", "CUSTOMER_ID",
                        customer.getID(), "CUSTOMEREMPLOYEENUMBER", (String) personalNumber);
                  }
                }
                catch (Exception e)
                {
                  newWearerID = -1;
                  // A wearer that cannot be found is only accepted when the item currently belongs
                  // to a pool dummy wearer.
                  if (!uniqueItemNonPool.getWearerEmployment().getWearer().isDummyForPool())
                  {
                    writeImportError(
                        log,
                        crtLine,
                        importLine,
                        transaction,
                        msg + " " + personalNumber + " " + res.getString("msgForCust") + " " + customer.getNumber()
                            + " " + res.getString("msgdoesnotexist"));

                    continue; // try to issue to a nonexisting wearer
                  }
                }

                if (newWearerID != uniqueItemNonPool.getWearerEmployment().getWearer().getID())
                {
                  if (!uniqueItemNonPool.getWearerEmployment().getWearer().isDummyForPool())
                  {
                    writeImportError(
                        log,
                        crtLine,
                        importLine,
                        transaction,
                        res.getString("msgWearer") + " "
                            + uniqueItemNonPool.getWearerEmployment().getWearer().getWearerNumber() + " "
                            + res.getString("msgForCust") + " " + customer.getNumber() + " "
                            + res.getString("msgIsNotPool"));

                    continue; // trying to issue to an item not in the pool
                  }
                  else
                  // issuing to a pool item
                  {
                    // if true issue is done for uniqueitem known in KUA, though wearer does not belong
                    // to the same customer, but is a pool item
                    if (newWearerID == -1)
                    {
                      newWearerEmploymentID = pdWearerEmployment.getWearerEmploymentIDWithGD(trans, uniqueItemNonPool
                          .getWearerEmployment().getWearer().getID());
                    }
                    else
                    {
                      newWearerEmploymentID = pdWearerEmployment.getWearerEmploymentIDWithGD(trans, newWearerID);
                    }
                    // When the reassignment fails, only a warning is written. The scan keeps the
                    // dummy wearer employment that is set further below.
                    if (newWearerEmploymentID != -1)
                    {
                      uniqueItem.setLastWearerEmploymentLink(new WearerEmploymentLink(newWearerEmploymentID));
                      scan.setWearerEmploymentLink((uniqueItemNonPool.getLastWearerEmploymentLink()));
                    }
                    else
                    {
                      writeImportError(
                          log,
                          crtLine,
                          importLine,
                          transaction,
                          msg + " " + personalNumber + " " + res.getString("msgIsNotUsingGD") + " "
                              + res.getString("msgScanLinkedToPool") + " "
                              + uniqueItemNonPool.getWearerEmployment().getWearer().getWearerNumber() + " "
                              + uniqueItemNonPool.getWearerEmployment().getWearer().getFullName(), true);
                    }

                    if (newWearerID == -1)
                    {
                      writeImportError(
                          log,
                          crtLine,
                          importLine,
                          transaction,
                          res.getString("msgWearerPoolForGD") + " "
                              + uniqueItemNonPool.getWearerEmployment().getWearer().getWearerNumber() + " "
                              + uniqueItemNonPool.getWearerEmployment().getWearer().getFullName(), true);
                    }
                  }
                }
              }

              // process outscan for KUA
              if (hasOutScan)
              {
                try
                {

                  if (!noRegularOutscan)
                  {
                    // The outscan is time-stamped two seconds after the line's own timestamp. This
                    // presumably orders it after the scan created below for the same item, and
                    // avoids clashing with it on the unique constraint of item plus timestamp.
                    scanProcedures.processGDOutScan(trans, uniqueItem, true, uniqueItem.getBusinessUnit(), new Timestamp(
                        timeStamp.getTime() + (2 * 1000)), newWearerEmploymentID);
                  }
                  else if (uniqueItemNonPool.getWearerEmployment().getWearer().isDummyForPool())
                  {
                    // Just generate delivery scan, do not make other changes on uniqueitem!
                    scanProcedures.createDeliveryScanBeforeReturnToStockUniqueItem(trans, uniqueItemNonPool);
                  }

                }
                catch (UniqueConstrainedException uex)
                {
                  errorMsg = res.getString("msgScanExists") + " " + uniqueItem.getPrimaryID() + ", "
                      + res.getString("msgTimestamp") + " " + timeStamp;
                  ExceptionHandlerServer.handle(uex);
                  throw uex;

                }
                catch (Exception e)
                {
                  errorMsg = e.getMessage();
                  ExceptionHandlerServer.handle(e);
                  throw e;
                }

              }
              // The previous stay is saved before it is overwritten, so the scan can record the
              // transition between them.
              uniqueItem.setPrevStay(uniqueItem.getStay());
              if (!importKR)
              {
                uniqueItem.setStay(stay);
              }
              else
              {
                if (transNr.equals("001"))
                {
                  uniqueItem.setStay(stayClean);
                  transactionType = transactionTypeClean; // transaction type clean in KUA
                }
                else if (transNr.equals("002"))
                {
                  uniqueItem.setStay(stayIssue);
                  transactionType = transactionTypeIssue; // transaction type desk scan issue

                }
                else if (transNr.equals("003"))
                {
                  uniqueItem.setStay(stayOutOfGD);
                  transactionType = transactionTypeOutOfGD; // transaction type out of GD in KUA
                }
                else if (transNr.equals("004"))
                {
                  uniqueItem.setStay(staySoil);
                  transactionType = transactionTypeSoil; // transaction type soiled in KUA
                }
              }
              uniqueItem.setStayChangeDate(timeStamp);
              uniqueItem.setLastScanDate(timeStamp);

              try
              {
                pdUniqueItem.storeInfo(trans, uniqueItem);
              }
              catch (Exception e)
              {
                errorMsg = e.getMessage();
                ExceptionHandlerServer.handle(e);
                throw e;
              }

              if (uiFlags != null)
              {
                try
                {
                  pdUniqueItemFlag.storeAll(trans, uniqueItemID, uiFlags);
                  noOfImportedFlags++;
                }
                catch (Exception e)
                {
                  errorMsg = e.getMessage();
                  ExceptionHandlerServer.handle(e);
                  throw e;
                }
              }

              try
              {
                errorMsg = null;
                // The scan uses the customer's default business unit, not the business unit of the
                // item.
                scan.setBusinessUnit(customer.getDefaultBU()); // add Business unit
                scan.setScanStation(null);
                scan.setScanTimestamp(timeStamp);
                scan.setPrimaryID(uniqueItem.getPrimaryID());
                scan.setUniqueItemLink(new UniqueItemLink(uniqueItemID));
                scan.setSecondaryID(uniqueItem.getSecondaryID());
                scan.setCustomerLink(new CustomerLink(customer.getID()));
                if (uniqueItemNonPool.getWearerEmployment().getDistributionPoint() != null)
                {
                  scan.setDistributionPointLink(new DistributionPointLink(uniqueItemNonPool.getWearerEmployment()
                      .getDistributionPoint().getID()));
                }
                // update wearerEmployment ID, if necessary
                if (uniqueItemNonPool.getWearerEmployment() != null && scan.getWearerEmploymentLink() == null)
                {
                  scan.setWearerEmploymentLink(new WearerEmploymentLink(uniqueItemNonPool.getWearerEmployment().getID()));
                }
                scan.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
                scan.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));
                scan.setStatus(uniqueItem.getStatus());
                scan.setStay(uniqueItem.getStay());
                scan.setPrevStay(uniqueItem.getPrevStay());
                scan.setIssueDate(null);
                scan.setReasonCode(null);
                scan.setCustomerOwned(uniqueItem.isCustomerOwned());
                scan.setYear(ABSUtil.getYearNumberOfWeek(utilDate));
                scan.setWeek(ABSUtil.getWeekNumber(utilDate));
                scan.setDayNo(ABSUtil.getABSDayOfWeek(utilDate));
                if (uniqueItem.getUniqueItemFixedInfo() != null)
                {
                  scan.setQualityGrade(uniqueItem.getUniqueItemFixedInfo().getQualityGrade());
                }
                scan.setTransactionType(transactionType);
                errorMsg = res.getString("msgScanExists") + " " + scan.getPrimaryID() + ", "
                    + res.getString("msgTimestamp") + " " + scan.getScanTimestamp();
                // errorMsg is set to "scan exists" only just before create, so a failure in create
                // reports a duplicate scan. A failure in any earlier setter reports the exception
                // message instead, because errorMsg is still null at that point. The exception is
                // swallowed, so the line is still committed without its scan.
                pdScan.create(trans, scan);
              }
              catch (Exception e)
              {
                errorMsg = (errorMsg == null) ? e.getMessage() : errorMsg;
                ExceptionHandlerServer.handle(e);
              }

              if (hasInScan)
              {
                try
                {
                  scanProcedures.processGDInScan(trans, uniqueItem, custBU, timeStamp);
                }
                catch (UniqueConstrainedException uex)
                {
                  errorMsg = res.getString("msgScanExists") + " " + uniqueItem.getPrimaryID() + ", "
                      + res.getString("msgTimestamp") + " " + timeStamp;
                  ExceptionHandlerServer.handle(uex);
                  throw uex;

                }
                catch (Exception e)
                {
                  errorMsg = e.getMessage();
                  ExceptionHandlerServer.handle(e);
                  throw e;
                }

              }
            }

            String name;
            if (transNr.equals("400"))
            {
              // Layout 400: wearer number at 3-15, card at 15-39, name at 39-79, first name at
              // 79-99, customer at 99-111, department at 111-123. Then distribution point at
              // 123-135, start and end dates (yyyyMMdd) at 135-151, dispenser at 151-153, credit
              // at 153-155, function at 155-161.
              personalNumber = readPersonalNumber(importLine.substring(3, 15).trim(), customerGarmentDispenser);
              // This uses the customer number from the line, not the customer passed in; a
              // non-numeric value throws and aborts the import.
              customerNumber = Long.valueOf(importLine.substring(99, 111).trim());
              String depNo = importLine.substring(111, 123).trim();

              Customer cu = pdCustomer.getCustomerInfoByNumber(trans, customerNumber);
              Department dep = pdDepartment.getDepartmentByNumberForGD(trans, cu.getID(), depNo);

              long depID = -1;
              DistributionPoint distributionPoint;

              // An unknown department falls back to the customer's first department, with a
              // warning.
              if (dep == null) // get the first customer department
              {
                writeImportError(log, crtLine, importLine, transaction,
                    res.getString("msgDepartmentNotFoundForCustomerUsingFirstDep"), true);
                try
                {
                  log.addMessageLinePlusNewLine(res.getString("msgGettingFirstDepartment"), 1);
                  depID = pdDepartment.getFirstDepartmentOfCustomer(trans, cu.getID(), true);
                }
                catch (ExhaustedResultSetException erse)
                {
                  depID = -1;
                  writeImportError(log, crtLine, importLine, transaction,
                      res.getString("msgNoDepartmentFoundForCustomer"));
                  continue;
                }
                if (depID > 0)
                {
                  dep = new Department(depID);
                  pdDepartment.loadInfo(trans, dep);
                }
              }
              if (customerGarmentDispenser.isEnhanced())
              {

                String distributionPointString = importLine.substring(123, 135).trim();
                long distributionPointNumber = ABSUtil.toLong(distributionPointString, -1);
                long distributionPointID = -1;

                // the distribution point is looked up by department, which already belongs to the customer
                if (distributionPointNumber > 0)
                {
                  try
                  {
                    distributionPointID = HelperService.getIDByCode(trans, "DISTRIBUTIONPOINT", "DISTRIBUTIONPOINT_ID",
                        "DEPARTMENT_ID", dep.getID(), "DISTRIBUTIONPOINTNUMBER", distributionPointNumber, "ACTIVE",
                        "Y");

                  }
                  catch (ExhaustedResultSetException e)
                  {
                    distributionPointID = -1;
                  }
                }
                if (distributionPointID > 0)
                {
                  distributionPoint = new DistributionPoint(distributionPointID);
                  distributionPoint.setDepartment(dep);
                }
                else
                // Use first distribution point of the department
                {
                  String msg = res.getString("msgDistributionPoint") + " " + distributionPointString + " "
                      + res.getString("msdDoesNotExistOrInactive");
                  writeImportError(log, crtLine, importLine, transaction, msg, true);
                  // The fallback takes the first distribution point of the department. An empty
                  // list would throw.
                  distributionPoint = (DistributionPoint) pdDistributionPoint.getAllLinkDistributionPointsForDepartment(
                      customerNumber, dep.getNumber()).get(0);
                  msg = res.getString("msgUsing") + " " + distributionPoint.getDistributionPointNumber() + " "
                      + res.getString("instead_");
                  writeImportError(log, crtLine, importLine, transaction, msg, true);
                }
              }
              else
              {
                distributionPoint = (DistributionPoint) pdDistributionPoint.getAllLinkDistributionPointsForDepartment(
                    customerNumber, dep.getNumber()).get(0);
              }

              String dispenserCode = importLine.substring(151, 153).trim();
              GarmentDispenser gd = pdGarmentDispenser.getGarmentDispenserForCode(trans, cu.getID(), dispenserCode);

              if (gd == null)
              {
                writeImportError(log, crtLine, importLine, transaction, res
                    .getString("msgGarmentDispenserDoNotExist")); // can't find garment dispenser
                continue; // try to import wearer to a nonexisting garment dispenser
              }

              String functionCode = importLine.substring(155, 161).trim();
              long idFunction = pdWearerFunction.getWearerFunctionIDForCode(trans, cu.getID(), functionCode);

              if (idFunction == -1)
              {
                // functionCode not needed, only a warning
                writeImportError(log, crtLine, importLine, transaction, res.getString("msgFunctionDoesNotExists"),
                    true);
              }

              if (customerGarmentDispenser.isImportWearerTrans() && customerGarmentDispenser.isEnhanced())
              {
                long id = -1;
                if (customerGarmentDispenser.useWearerNumber())
                {
                  id = pdWearer.getWearerByNumber(trans, cu.getID(), (Long) personalNumber);
                }
                else
                {
                  try
                  {
                    id = HelperService.getIDByCode(trans, "WEARER", "WEARER_ID", "CUSTOMER_ID", cu.getID(),
                        "CUSTOMEREMPLOYEENUMBER", (String) personalNumber);
                  }
                  catch (ExhaustedResultSetException e)
                  {
                    id = -1;
                  }
                }
                Wearer wearer = new Wearer(id);
                if (id != -1)
                {
                  pdWearer.loadInfo(trans, wearer);
                  pdWearer.loadDetails(trans, wearer);
                }

                name = importLine.substring(39, 79).trim();
                wearer.setFullName(name);
                if (wearer.getFullName().equals(""))
                {
                  wearer.setFullName(String.valueOf(personalNumber));
                  writeImportError(log, crtLine, importLine, transaction, res.getString("msgNoWearerFullName"), true);
                }
                // The search name is the last word of the name. A name with trailing whitespace
                // gives an empty last word, so the personal number is used instead, cut to 19
                // characters when it is longer than 20.
                String[] nameSplited = name.split("\\s");
                String searchName = nameSplited[nameSplited.length - 1];
                if (searchName.equals(""))
                {
                  searchName = String.valueOf(personalNumber);
                  if (searchName.length() > 20)
                  {
                    searchName = searchName.substring(0, 19);
                  }
                }
                wearer.setSearchName(searchName.toUpperCase());

                wearer.setCustomer(cu);
                // Setting 1 uses the first word as emblem name, setting 0 leaves the emblem name
                // unset, and any other value uses the full name.
                if (defaultEmblemNameSS == 1)
                {
                  wearer.setEmblemName(nameSplited[0]);
                }
                else if (defaultEmblemNameSS != 0)
                {
                  wearer.setEmblemName(name);
                }
                wearer.setFirstName(importLine.substring(79, 99).trim());

                try
                {
                  Date dateActive = ABSUtil.getDate(importLine.substring(135, 143).trim(), "yyyyMMdd");
                  if (dateActive == null)
                  {
                    wearer.setDateActive(new Date(System.currentTimeMillis()));
                  }
                  else
                  {
                    wearer.setDateActive(dateActive);
                  }
                }
                catch (Exception e)
                {
                  wearer.setDateActive(new Date(System.currentTimeMillis()));
                }

                try
                {
                  Date dateEnd = ABSUtil.getDate(importLine.substring(143, 151).trim(), "yyyyMMdd");
                  if (dateEnd == null)
                  {
                    wearer.setDateInactive(ABSUtil.getABSMaxDate());
                  }
                  else
                  {
                    wearer.setDateInactive(dateEnd);
                    if (id != -1)
                    {
                      wearer.setChangeDateInactive(true);
                      wearer.setRemoveResValueFromUI(true);

                      // An end date of today or earlier releases the wearer's lockers. The row is
                      // skipped if new or in-progress work orders exist.
                      if (ABSUtil.compareSQLDates(wearer.getDateInactive(), new Date(System.currentTimeMillis())) <= 0)
                      {
                        releaseLockers(trans, wearer.getWearerEmployments());

                        ArrayList wolist = pdWorkOrder.getNewWorkOrdersForWearer(trans, wearer.getID());
                        boolean inProgressWO = pdWorkOrder.existsInProgressWorkOrdersForWearer(trans, wearer.getID());
                        if (inProgressWO || (wolist != null && wolist.size() > 0))
                        {
                          writeImportError(log, crtLine, importLine, transaction, res
                              .getString("msgQuitNotPossibleSkipRow"));
                          continue;
                        }
                      }
                      garmentService.updateWearerAndLockerOnTrans(trans, wearer, false, true, false, true, false);
                    }
                  }
                }
                catch (IOException | ServerArchipelException e)
                {
                  wearer.setDateInactive(ABSUtil.getABSMaxDate());
                }

                WearerEmployment wemp = null;

                // create a new Wearer/WearerEmployment when the wearer does not exist yet
                if (id == -1) // not found
                {
                  if (customerGarmentDispenser.useWearerNumber())
                  {
                    wearer.setWearerNumber((Long) personalNumber);
                    wearer.setCustomerEmployeeNumber(null);
                  }
                  else
                  {
                    wearer.setCustomerEmployeeNumber((String) personalNumber);
                    wearer.setWearerNumber(garmentService.getDefaultNewWearerNumber(trans, cu.getID(), true));
                  }

                  wearer.setSex('M');
                  wearer.setDummyForPool(false);
                  wearer.setRemark(null);
                  wearer.setFlag(null);
                  wearer.setFlagStartDate(null);
                  wearer.setGarmentsBudgetChangeDate(null);

                  wemp = new WearerEmployment(-1);

                  wearer.setWearerEmployments(new ArrayList(1));
                  wearer.getWearerEmployments().add(wemp);
                }
                // Only the first employment is updated, and it is always given sequence number 1.
                if (wearer.getWearerEmployments() != null && wearer.getWearerEmployments().size() > 0)
                {
                  wemp = (WearerEmployment) wearer.getWearerEmployments().get(0);

                  wemp.setCardNumber(importLine.substring(15, 39).trim());

                  String dispenseCredit = importLine.substring(153, 155).trim();
                  if ("".equals(dispenseCredit))
                  {
                    writeImportError(log, crtLine, importLine, transaction, res
                        .getString("msgDispenseCreditNotEntered"), true);
                  }
                  wemp.setDispenseCredit(ABSUtil.toInt(dispenseCredit, 0));
                  wemp.setDistributionPoint(distributionPoint);
                  if (idFunction != -1)
                  {
                    wemp.setWearerFunction(new WearerFunction(idFunction));
                  }
                  else
                  {
                    wemp.setWearerFunction(null);
                  }
                  wemp.setGarmentDispenser(gd);
                  releaseLockers(trans, wearer.getWearerEmployments());
                  if (id == -1)
                  {
                    wemp.setDbFlag('I');
                  }
                  else
                  {
                    wemp.setDbFlag('U');
                  }
                  wemp.setSequenceNumber((short) 1);
                  wemp.setWearer(wearer);
                }

                if (id == -1)
                {
                  pdWearer.create(trans, wearer);
                }
                else
                {
                  pdWearer.store(trans, wearer);
                }

              }

            }
            else if (transNr.equals("401"))
            {
              personalNumber = readPersonalNumber(importLine.substring(3, 15).trim(), customerGarmentDispenser);

              if (!deleteWearerForGD(trans, transaction, personalNumber, customer.getID(),
                  customerGarmentDispenser.isImportWearerTrans(), log, crtLine, importLine,
                  customerGarmentDispenser.getUseWearerIDField()))
              {
                continue;
              }
            }
            else if (transNr.equals("600"))
            {
              personalNumber = readPersonalNumber(importLine.substring(3, 15).trim(), customerGarmentDispenser);
              String productCode = importLine.substring(15, 27).trim();
              String sizeCode = importLine.substring(27, 39).trim();
              // -999 marks a field that could not be parsed. A missing credit defaults to 0, and a
              // missing personal-fixed flag defaults to 1 (personalized).
              int dispenseCredit = ABSUtil.toInt(importLine.substring(39, 41).trim(), -999);
              if (dispenseCredit == -999)
              {
                writeImportError(log, crtLine, importLine, transaction,
                    res.getString("msgDispenseCreditNotEntered"), true);
                dispenseCredit = 0;
              }
              int personalFixed = ABSUtil.toInt(importLine.substring(43, 44).trim(), -999);
              if (personalFixed == -999)
              {
                writeImportError(log, crtLine, importLine, transaction, res.getString("msgPersonalFixedNotEntered"),
                    true);
                personalFixed = 1;
              }

              long wearerEmploymentID = -1;
              ProductListPerCustomer plpc = null;
              WearerInventory wi = null;
              Wearer wearer = pdWearer.getWearerByNumberGD(trans, customer.getNumber(), personalNumber, customerGarmentDispenser
                  .getUseWearerIDField());
              if (wearer != null)
              {
                wearerEmploymentID = pdWearerEmployment.getFirstSequenceNumberWearerEmploymentForWearer(trans,
                    wearer.getID());
                if (wearerEmploymentID > -1)
                {
                  plpc = pdProductListPerCustomer.getProductListPerCustomerForGD(trans, customer.getNumber(),
                      productCode, sizeCode);
                  if (plpc != null)
                  {
                    wi = pdWearerInventory.getWearerInventoryForGD(trans, customer.getNumber(), personalNumber,
                        productCode, sizeCode, plpc.getFinishingMethod().getID(), customerGarmentDispenser
                            .getUseWearerIDField());
                    if (wi != null)
                    {
                      pdWearerInventory.updateWearerInventoryForGD(trans, wi.getID(), dispenseCredit,
                          personalFixed == 1 ? "Y" : "N");

                    }
                    else
                    {
                      wi = new WearerInventory();
                      wi.setWearerEmployment(new WearerEmployment(wearerEmploymentID));
                      wi.setProduct(plpc.getProduct());
                      // A "*" size in the product list means any size, so the concrete size is
                      // taken from the line's size code.
                      if ("*".equals(plpc.getSizeDefinition().getCode()))
                      {
                        wi.setSizeDefinition(new SizeDefinition(HelperMgr.getIdByCode("SIZEDEFINITION", "CODE",
                            "SIZEDEFINITION_ID", sizeCode)));
                      }
                      else
                      {
                        wi.setSizeDefinition(plpc.getSizeDefinition());
                      }
                      wi.setFinishingMethod(plpc.getFinishingMethod());
                      wi.setDateActive(new Date(System.currentTimeMillis()));
                      wi.setDateInActive(wearer.getDateInactive());
                      wi.setMaxInventory(0);
                      wi.setCircInventory(0);
                      wi.setMaxFreeOfCharge(0);
                      wi.setFreeOfChargerQty(0);
                      wi.setDispenseCredit(dispenseCredit);
                      wi.setPersonalizedGarment(personalFixed == 1);
                      pdWearerInventory.create(trans, wi);
                    }

                  }
                  else
                  {
                    writeImportError(log, crtLine, importLine, transaction, res
                        .getString("productListPerCustomerNotFound")
                        + " " + productCode + " " + res.getString("andSize") + " " + sizeCode);
                  }
                }
                else
                {
                  writeImportError(log, crtLine, importLine, transaction, res.getString("wearerEmploymentNotFound"));
                }
              }
              else
              {
                String msgWearer = customerGarmentDispenser.useWearerNumber() ? res.getString("wearerNumber") : res
                    .getString("msgWearer")
                    + " " + res.getString("withAdminNumber");
                writeImportError(log, crtLine, importLine, transaction, msgWearer + " " + personalNumber + " "
                    + res.getString("txtNotFound"));
              }

            }
            else if (transNr.equals("601"))
            {
              personalNumber = readPersonalNumber(importLine.substring(3, 15).trim(), customerGarmentDispenser);
              String productCode = importLine.substring(15, 27).trim();
              String sizeCode = importLine.substring(27, 39).trim();

              long wearerEmploymentID = -1;
              ProductListPerCustomer plpc = null;
              WearerInventory wi = null;
              Wearer wearer = pdWearer.getWearerByNumberGD(trans, customer.getNumber(), personalNumber, customerGarmentDispenser
                  .getUseWearerIDField());
              if (wearer != null)
              {
                wearerEmploymentID = pdWearerEmployment.getFirstSequenceNumberWearerEmploymentForWearer(trans,
                    wearer.getID());
                if (wearerEmploymentID > -1)
                {
                  plpc = pdProductListPerCustomer.getProductListPerCustomerForGD(trans, customer.getNumber(),
                      productCode, sizeCode);
                  if (plpc != null)
                  {
                    wi = pdWearerInventory.getWearerInventoryForGD(trans, customer.getNumber(), personalNumber,
                        productCode, sizeCode, plpc.getFinishingMethod().getID(), customerGarmentDispenser
                            .getUseWearerIDField());
                    if (wi != null)
                    {
                      ArrayList<Long> inventories = new ArrayList<Long>();
                      inventories.add(wi.getID());
                      // Deleting an inventory only ends it as of today; the row itself is kept.
                      pdWearerInventory.updateWearerInventoriesDateInactive(trans, inventories, new Date(System
                          .currentTimeMillis()));
                    }
                    else
                    {
                      writeImportError(log, crtLine, importLine, transaction, res
                          .getString("wearerInventoryNotFound"));
                    }
                  }
                  else
                  {
                    writeImportError(log, crtLine, importLine, transaction, res
                        .getString("productListPerCustomerNotFound")
                        + " " + productCode + " " + res.getString("andSize") + " " + sizeCode);
                  }
                }
                else
                {
                  writeImportError(log, crtLine, importLine, transaction, res.getString("wearerEmploymentNotFound"));
                }
              }
              else
              {
                String msgWearer = customerGarmentDispenser.useWearerNumber() ? res.getString("wearerNumber") : res
                    .getString("msgWearer")
                    + " " + res.getString("withAdminNumber");
                writeImportError(log, crtLine, importLine, transaction, msgWearer + " " + personalNumber + " "
                    + res.getString("txtNotFound"));
              }
            }

            // Commit happens per line, so earlier lines persist even if a later line aborts the
            // import.
            trans.commit();
            noOfImportedLines++;
          }
          catch (IOException ioe)
          {
            writeImportError(log, crtLine, importLine, transaction, errorMsg);
            ExceptionHandlerServer.handleWithLogOnly(ioe, "");
            trans.rollback();
          }
          catch (ServerArchipelException ex)
          {
            writeImportError(log, crtLine, importLine, transaction, errorMsg);
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
            trans.rollback();
          }
        }
        if (importKR)
        {
          log.addMessageLineOnlyInASCIIfile("\r\n");
          if (lastLineOK)
          {
            errorMsg = res.getString("msgLastLineOK");
          	log.addMessageLinePlusNewLine(errorMsg);
          }
          else
          {
            errorMsg = res.getString("msgLastLineNotOK");
          	log.addMessageLinePlusNewLine(errorMsg);
          }
        }
      }
      catch (Exception e)
      {
        String msg = e.getMessage();
        if (msg != null)
        {
          msg = msg.replaceAll("\r\n", " ");
          msg = msg.replaceAll("\r", " ");
          msg = msg.replaceAll("\n", " ");
        }
        writeImportError(log, crtLine, importLine, transaction, msg);
        ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
        trans.rollback();
      }
    }
    catch (FileNotFoundException e)
    {
      errorMsg = res.getString("msgImportFile") + " " + path + " " + res.getString("msgnot_found_1");
      log.addMessageLinePlusNewLine(errorMsg, 3);
      return null;
    }
    catch (ServerArchipelException ex)
    {
      errorMsg = res.getString("msgFailReadImportFile") + " " + path;
      log.addMessageLinePlusNewLine(errorMsg, 3);
      return null;
    }
    catch (Exception exx)
    {
      ExceptionHandlerServer.handleWithLogOnly(exx, "");
      return null;
    }
    finally
    {
      try
      {
        if (bufferedReader != null)
        {
          bufferedReader.close();
        }
      }
      catch (IOException ioe)
      {
        ExceptionHandlerServer.handle(ioe);
      }

      // Two lines are deducted as header for every import type. For KR only one header line is
      // skipped, but the last line "999" also never commits, so it is deducted in its place. When
      // that trailer is absent, only the single header is deducted.
      int nrLinesHeader = 2;
      // lastLineOK only holds if the very last line read was "999"; any later line resets it. A
      // "999" followed by more data is therefore treated as a file without a trailer.
      if (importKR && !lastLineOK)
      {
    	  nrLinesHeader = 1;
      }
      // The finally block still builds the counts when the inner catch has swallowed an exception.
      // It does not override the null returned from the outer catches, because the return there
      // has already been evaluated and the value of pairSuccessError is not used.
      pairSuccessError = new ArrayList();
      pairSuccessError.add(Integer.valueOf(noOfImportedLines));
      // The failure count is derived, not tallied: every counted non-header line that did not
      // commit counts as failed. For example, 12 lines read with 2 header lines and 7 commits
      // gives 7 succeeded, 3 failed and 10 processed. The list order is always success, failure,
      // total.
      pairSuccessError.add(Integer.valueOf((crtLine - nrLinesHeader) - noOfImportedLines));
      pairSuccessError.add(Integer.valueOf(crtLine - nrLinesHeader));
    }

    return pairSuccessError;
  }

	// ----------------- readPersonalNumber ---------------------
	private Object readPersonalNumber(	String _str,
										CustomerGarmentDispenser customerGarmentDispenser)
	{
		// -1 marks an empty or non-numeric wearer number when numbers are used.
		long wearerNumber=-1;
		
		if ((_str !=null)&&(!_str.isEmpty()))
		{
			try {
			      wearerNumber=Long.parseLong(_str);
			} catch (NumberFormatException t) { wearerNumber=-1; }
			if (customerGarmentDispenser.useWearerNumber()) return (Long)wearerNumber;
			                                                return _str;
		}
		else
		{
			if (customerGarmentDispenser.useWearerNumber()) return (Long)wearerNumber;
			                                                return "";
		}
    }

	// ----------------- isEmptyPersonalNumber ---------------------
	private boolean isEmptyPersonalNumber(	Object _obj,
											CustomerGarmentDispenser customerGarmentDispenser)
	{
		// The object must come from readPersonalNumber with the same dispenser setting, or the
		// cast fails.
		if (customerGarmentDispenser.useWearerNumber()) return (((Long)_obj)==-1);
		                                                return (((String)_obj).isEmpty());
    }

	private String getStrUnimat(int prev,int next,String impLine)
	{
				  if (prev <  0)                 return("");
				  if (prev+2>   impLine.length()) return ("");
				  if ((impLine==null)||(impLine.equals(""))) return ("");
				  // Returns the trimmed text between prev+2 and next-1; prev=3, next=10 gives
				  // characters 5 to 8.
				  if ((next<   1)||(prev+2>=next-1)) return ("");
					          else            return(impLine.substring(prev+2,next-1).trim());
	}

	
   /**
    * Accumulates per customer, reusing contractWeeksLeft as the line count and custInterfaceID as
    * the error count.
    */
   private void addCustlines(long custID, long nrLines,long nrError)
   {
		Customer c= new Customer(custID);
		if (custImported == null)
		{
			custImported = new ArrayList();
			c.setContractWeeksLeft(nrLines);
			c.setCustInterfaceID(nrError);
			custImported.add(c);
		}
		else{
			// Matching relies on Customer equality for the same id.
			if (custImported.contains(c))
			{
				int index=custImported.indexOf(c);
				Customer cobj=(Customer)custImported.get(index);
				c.setContractWeeksLeft(cobj.getContractWeeksLeft()+nrLines);
				c.setCustInterfaceID(cobj.getCustInterfaceID()+nrError);
				// The merged entry is removed and appended, so an updated customer moves to the
				// end of the list.
				custImported.remove(cobj);
				custImported.add(c);
			}else{
					c.setContractWeeksLeft(nrLines);
					c.setCustInterfaceID(nrError);
					custImported.add(c);
				}
			}
	}

	
	private void writeCustomerImportError(ScheduledProcessLogFile log,Customer customer) throws IOException, ServerArchipelException
	{
		// The blank lines frame the message in the ASCII file only.
		log.addMessageLineOnlyInASCIIfile("");
		log.addMessageLinePlusNewLine(">>>"
							   +res.getString("Customer")
							   +" "
							   +customer.getNumber()
							   +" "
							   +customer.getName());
		log.addMessageLineOnlyInASCIIfile("");
	}

    /**
     * Imports one dispenser file and returns [imported lines, failed lines, data lines], or null
     * if the file cannot be opened or read. Each accepted line is committed on its own, so lines
     * before a failing line stay stored.
     */
    private ArrayList importGDUnimatInformation(Transaction trans, ScheduledProcessLogFile log, 
												String path, 
												boolean interfaceType, 
												Stay stay, 
												TransactionType transactionType,
												boolean hasKuaAdvanced) throws ServerArchipelException
	{
    	BusinessUnit custBU = null;
    	Customer customer = null;
    	Iterator itCust;
    	ArrayList pairSuccessError = null;
		String idCode = null;
		String flagCode = null;
		String artCode = null;
		String dateTime = null;
		String dateReturned = null;
		String timeReturned = null;
		String dateIssue = null;
		String timeIssue = null;
		String dateReceived = null;
		String timeReceived = null;
		Long wearerNumber = null;
		Long customerNumber = null;
		String containerId = null;
		String unimat = null;
		String admNumber = null;
		String deptNumber = null;
		String sizeCode = null;
		Timestamp timeStamp = null;
		int crtLine = 0;
		int noOfImportedLines = 0;
		int noOfImportedFlags = 0;
		
        // The header line is left out of the line counts in the returned list.
        int nrLinesHeader = 1;

		BufferedReader bufferedReader = null;
        String errorMsg = "";
        String transaction= "";
        int nrOfRecords = 0;
        String hlpStr = null;
		
        try
        {
            bufferedReader = new BufferedReader(new FileReader(path));
			String importLine = null;
        	try
        	{
        		while ((importLine = bufferedReader.readLine()) != null)
        		{
       				crtLine ++;
        			int lastIndex = 0;
        			int prevIndex = 0;
        			// The first line is the header. It is never treated as a transaction line.
        			if (crtLine == 1)
        			{
        				//header line: the number of records follows the third comma
        				lastIndex = importLine.indexOf(",", 2);
        				prevIndex = lastIndex;
        				lastIndex = importLine.indexOf(",", lastIndex + 1);
            			prevIndex = lastIndex;
        				lastIndex = importLine.indexOf(",", lastIndex + 1);
            			// Everything after the third comma is taken as the record count. A count
            			// that is not a number makes parseInt throw, and the outer handler then
            			// ends the whole import.
            			String recordStr = getStrUnimat(lastIndex, importLine.length(), importLine);
            			errorMsg = res.getString("msgWrongRecordNr") + " " + getStrUnimat(lastIndex, importLine.length(), importLine);
        				nrOfRecords = Integer.parseInt(recordStr);
            			// The header's count includes the header line itself. So a header value of
            			// 5 with 4 data lines gives 4 == crtLine - 1 at the end.
            			nrOfRecords --;
        				continue;
        			}
        			ArrayList posibleTrans = new ArrayList();
        			posibleTrans.add("1");
        			posibleTrans.add("2");
        			posibleTrans.add("3");
        			// The transaction number is the single character at index 1. Only 1 (soiled),
        			// 2 (issue) and 3 (clean) are handled.
        			String transNr = importLine.substring(1,2);
        			if (!posibleTrans.contains(importLine.substring(1,2)))
        			{
        				//skip lines without a known transaction nr
            			writeImportError(log, crtLine, importLine, res.getString("Unknown"), res.getString("Transaction_not"));
            			continue;
        			}
        			// The readable transaction name is used only in error log entries.
        			transaction = transNr; 
        			if(transNr.equals("3"))
        			{
        				transaction = res.getString("Clean_in_garment");
        			}
        			else if (transNr.equals("2"))
        			{
        				transaction = res.getString("Desk_scan_issue_to");
        			}
        			else if (transNr.equals("1"))
        			{
        				transaction = res.getString("Soiled_in_garment");
        			}
        			
        			try {
        			
            			// The ID code starts at index 3 and ends at the first comma found from
            			// index 5 on. The remaining fields are read comma by comma, so their order
            			// must match the file layout for each transaction number.
            			lastIndex = importLine.indexOf(",", 5);
        				idCode = getStrUnimat(3, lastIndex, importLine);
            			prevIndex = lastIndex;
            			lastIndex = importLine.indexOf(",", lastIndex + 1);
            			
            			if (transNr.equals("1"))
            			{
                			flagCode = getStrUnimat(prevIndex, lastIndex, importLine);
                			prevIndex = lastIndex;
                			lastIndex = importLine.indexOf(",", lastIndex + 1);
                			dateReturned = getStrUnimat(prevIndex, lastIndex, importLine);
                			prevIndex = lastIndex;
                			lastIndex = importLine.indexOf(",", lastIndex + 1);
                			timeReturned = getStrUnimat(prevIndex, lastIndex, importLine);
                			dateTime = dateReturned + timeReturned;
                			prevIndex = lastIndex;
                			lastIndex = importLine.indexOf(",", lastIndex + 1);
                			containerId = getStrUnimat(prevIndex, lastIndex, importLine);
                			prevIndex = lastIndex;
                			lastIndex = importLine.indexOf(",", lastIndex + 1);
                			unimat = getStrUnimat(prevIndex, lastIndex, importLine);
            			}
            			if (transNr.equals("2"))
            			{
                			artCode = getStrUnimat(prevIndex, lastIndex, importLine);
                			prevIndex = lastIndex;
                			lastIndex = importLine.indexOf(",", lastIndex + 1);
                			// errorMsg is set before each parse that can fail, so the catch blocks
                			// below log the value that could not be read.
                			errorMsg = res.getString("msgWrongCustomer") + " " + getStrUnimat(prevIndex, lastIndex, importLine);
                			customerNumber = Long.parseLong(getStrUnimat(prevIndex, lastIndex, importLine));
                			prevIndex = lastIndex;
                			lastIndex = importLine.indexOf(",", lastIndex + 1);
                			admNumber = getStrUnimat(prevIndex, lastIndex, importLine);
                			prevIndex = lastIndex;
                			lastIndex = importLine.indexOf(",", lastIndex + 1);
                			dateIssue = getStrUnimat(prevIndex, lastIndex, importLine);
                			prevIndex = lastIndex;
                			lastIndex = importLine.indexOf(",", lastIndex + 1);
                			timeIssue = getStrUnimat(prevIndex, lastIndex, importLine);
                			dateTime = dateIssue + timeIssue;
                			prevIndex = lastIndex;
                			lastIndex = importLine.indexOf(",", lastIndex + 1);
                			unimat = getStrUnimat(prevIndex, lastIndex, importLine);
                			prevIndex = lastIndex;
                			lastIndex = importLine.indexOf(",", lastIndex + 1);
                			deptNumber = getStrUnimat(prevIndex, lastIndex, importLine);
                			prevIndex = lastIndex;
                			lastIndex = importLine.indexOf(",", lastIndex + 1);
                			sizeCode = getStrUnimat(prevIndex, lastIndex, importLine);
                			prevIndex = lastIndex;
                			// The wearer number is the last field, so it runs to the end of the
                			// line.
                			String wearerStr = getStrUnimat(prevIndex, importLine.length(), importLine);
			                errorMsg = res.getString("msgWrongWearer") + " " + wearerStr;
			                wearerNumber = Long.parseLong(wearerStr);
            			}
            			if (transNr.equals("3"))
            			{
                			artCode = getStrUnimat(prevIndex, lastIndex, importLine);
                			prevIndex = lastIndex;
                			lastIndex = importLine.indexOf(",", lastIndex + 1);
                			dateReceived = getStrUnimat(prevIndex, lastIndex, importLine);
                			prevIndex = lastIndex;
                			lastIndex = importLine.indexOf(",", lastIndex + 1);
                			timeReceived = getStrUnimat(prevIndex, lastIndex, importLine);
                			dateTime = dateReceived + timeReceived;
                			prevIndex = lastIndex;
                			lastIndex = importLine.indexOf(",", lastIndex + 1);
                			unimat = getStrUnimat(prevIndex, lastIndex, importLine);
                			prevIndex = lastIndex;
                			lastIndex = importLine.indexOf(",", lastIndex + 1);
                			sizeCode = getStrUnimat(prevIndex, lastIndex, importLine);
            			}
            			
            			// The last two flags follow interfaceType. When interfaceType is true the
            			// code is looked up as a secondary ID, otherwise as a primary ID, which
            			// matches the wording of the error messages below.
            			long uniqueItemID = pdUniqueItem.getUniqueItemID(trans, idCode, false, false, !interfaceType, interfaceType);
            			if (uniqueItemID > 0)
            			{
                			
            				errorMsg = res.getString("msgWrongDateTime") + " " + dateTime;
            				java.util.Date utilDate=null;
            				// A date or time that cannot be parsed only skips this line, and
            				// nothing is stored for it.
            				try {
            					timeStamp = ABSUtil.getTimestampFromString2(dateTime);
            					utilDate = new java.util.Date(timeStamp.getTime());
            				} catch (Exception exx) {
                				writeImportError(log, crtLine, importLine, transaction, errorMsg);
            					continue;
            				}
            				errorMsg = "";
            				UniqueItem uniqueItem = null;
            				// Only non-pool items are processed. Other items are logged and
            				// skipped.
            				if (pdUniqueItem.uniqueItemNonPoolExists(trans, uniqueItemID))
            				{
		                		uniqueItem = new UniqueItemNonPool(uniqueItemID);
	            				ArrayList uiFlags = null;
	            				pdUniqueItem.loadInfo(trans, uniqueItem);
	            				pdUniqueItemNonPool.loadInfo(trans, (UniqueItemNonPool)uniqueItem);
	            				pdWearerEmployment.loadRelatedInfo(trans, ((UniqueItemNonPool)uniqueItem).getWearerEmployment());
	            				customer = pdCustomer.getCustomerMinimalInfo(trans, uniqueItem.getCustomer().getID());
            					// Only issue lines carry a customer number. For those lines it
            					// must match the item's customer.
            					if (transNr.equals("2"))
            					{
	            					if (customer.getNumber() != customerNumber)
	            					{
			                			writeImportError(log, crtLine, importLine, transaction, res.getString("msgWrongCustomer2"));
			                			// The first count is successful lines and the second is
			                			// failed lines, kept per customer and written back after
			                			// the loop.
			                			addCustlines(customer.getID(), 0, 1);
	                					continue;
	            					}
            					}
	            				
            					CustomerGarmentDispenser customerGarmentDispenser = new CustomerGarmentDispenser(customer.getID());
        						custBU = customer.getDefaultBU();
            					// Set in advance so that a failed dispenser load is reported with
            					// the customer number.
            					errorMsg = res.getString("msgGarmDispNotSet") + " " + customer.getNumber();
	            				pdCustomerGarmentDispenser.loadInfo(trans, customerGarmentDispenser);
	            				setInterfaceType(customerGarmentDispenser.getInterfaceI()); 
	            				boolean processTransAsOutscan = customerGarmentDispenser.isProcessOutscan();
	            				boolean noRegularOutscan = false;
	            				if (customerGarmentDispenser.getNoRegularOutscan() > 0)
	            				{
	            					noRegularOutscan = true;
	            				}
	            				boolean processTransAsInscan = customerGarmentDispenser.isProcessInscan();
            					uniqueItem.setUniqueItemFixedInfo(new UniqueItemFixedInfo(uniqueItem.getID()));
	            				pdUniqueItemFixedInfo.load(trans, uniqueItem.getUniqueItemFixedInfo());
	            				pdUniqueItem.loadSecondaryIDInfo(trans, uniqueItem);
		            			
		            			
		            			UniqueItem uiOutScan = null;
		            			boolean hasOutScan = false;
		            			// The garment outscan needs the advanced option, the dispenser's
		            			// outscan setting, and an issue line. A ScanException skips only
		            			// this line; any other error is rethrown.
		            			if (hasKuaAdvanced && processTransAsOutscan && transNr.equals("2"))
		            			{	//Garmentoutscan need to be processed
		            				try {
		            					scanProcedures.getUniqueItemForOutScan(trans, uniqueItem, log);
		            					hasOutScan = true;
		            				}
		                			catch (ScanException ex) {
	                					hasOutScan = false;
	                					writeImportError(log, crtLine, importLine, transaction, res.getString("msgOutScanNotProcessed") + " "  + ex.getMessage(), customer);
	                					addCustlines(customer.getID(), 0, 1);
			                			continue;
	                				}
	            					catch (Exception e) {
	                					hasOutScan = false;
	                					errorMsg = e.getMessage();
	    								ExceptionHandlerServer.handle(e);
	                					addCustlines(customer.getID(), 0, 1);
	    								throw e;
	                				}
		            			}
		            			
		            			UniqueItem uiInScan = null;
		            			boolean hasInScan = false;
		            			// The garment inscan needs the advanced option, the dispenser's
		            			// inscan setting, and a soiled line. It is run only after the scan
		            			// record has been created.
		            			if (hasKuaAdvanced && processTransAsInscan && transNr.equals("1"))
		            			{	//Garmentinscan need to be processed
		            				try {
		            					scanProcedures.getUniqueItemForInScan(trans, uniqueItem, log);
		            					hasInScan = true;
		            				}
		            				catch (ScanException ex) {
	                					hasInScan = false;
	                					writeImportError(log, crtLine, importLine, transaction, res.getString("msgInScanNotProcessed") + " "  + ex.getMessage(), customer);
	                					addCustlines(customer.getID(), 0, 1);
			                			continue;
	                				}
	                				catch (Exception e) {
	                					hasInScan = false;
	                					errorMsg = e.getMessage();
	    								ExceptionHandlerServer.handle(e);
            							addCustlines(customer.getID(), 0, 1);
	    								throw e;
	                				}
		                		}
								UniqueItemNonPool uniqueItemNonPool = (UniqueItemNonPool)uniqueItem;
		        				pdUniqueItemNonPool.loadInfo(trans, uniqueItemNonPool);
			            		if (uniqueItemNonPool.getWearerEmployment() != null)
			            		{
			            			pdWearerEmployment.loadJustInfo(trans, uniqueItemNonPool.getWearerEmployment());
			            			pdWearer.loadInfo(trans, uniqueItemNonPool.getWearerEmployment().getWearer());
			            		}
		            			Scan scan = new Scan();

			            		long newWearerEmploymentID = -1l; 
		                		// The wearer number is only read from issue lines, so this block
		                		// runs only for transaction 2.
		                		if (wearerNumber != null)
		                		{
									long newWearerID = -1;
			            			try {
										newWearerID = HelperService.getIDByCode(trans, "WEARER", "WEARER_ID", "CUSTOMER_ID", customer.getID(), "WEARERNUMBER", wearerNumber);
			            			} catch (Exception e) {
			            				newWearerID = -1;
			            				if (!uniqueItemNonPool.getWearerEmployment().getWearer().isDummyForPool())
	                					{
			                				writeImportError(log, crtLine, importLine, transaction, res.getString("msgWearer") + " " + wearerNumber + " " + res.getString("msgForCust") + " " + customer.getNumber() + " " + res.getString("msgdoesnotexist"), customer);
	                						addCustlines(customer.getID(), 0, 1);
			                				continue;
			            				}
			            			}
			                		if (newWearerID != uniqueItemNonPool.getWearerEmployment().getWearer().getID())
			                		{
			                			//wearer id for scanned item is not same as the imported wearer's
                						if (!uniqueItemNonPool.getWearerEmployment().getWearer().isDummyForPool())
                						{
	                						writeImportError(log, crtLine, importLine, transaction, res.getString("msgWearer") + " " + uniqueItemNonPool.getWearerEmployment().getWearer().getWearerNumber() + " " + res.getString("msgForCust") + " " + customer.getNumber() + " " + res.getString("msgIsNotPool"), customer);
                							addCustlines(customer.getID(), 0, 1);
					                	continue;
				                	}
			                			//using pool => look for wearer that uses this garment dispenser
                						if (newWearerID == -1)
                						{
		                					newWearerEmploymentID  = pdWearerEmployment.getWearerEmploymentIDWithGD(trans, uniqueItemNonPool.getWearerEmployment().getWearer().getID());									
                						}
                						else
                						{
		                					newWearerEmploymentID  = pdWearerEmployment.getWearerEmploymentIDWithGD(trans, newWearerID);									
                						}
                						// -1 means no employment with a dispenser was found. The
                						// scan then falls back to the item's current employment
                						// below and a warning is logged, but the line is still
                						// imported.
                						if (newWearerEmploymentID != -1)
                						{
	                						uniqueItem.setLastWearerEmploymentLink(new WearerEmploymentLink(newWearerEmploymentID));
	                						scan.setWearerEmploymentLink(uniqueItemNonPool.getLastWearerEmploymentLink());
                						}
                						else
                						{
		                					writeImportError(log, crtLine, importLine, transaction, res.getString("msgWearer") + " " + wearerNumber.longValue() + " " + res.getString("msgIsNotUsingGD") + " " + res.getString("msgScanLinkedToPool") + " " + uniqueItemNonPool.getWearerEmployment().getWearer().getWearerNumber() + " " + uniqueItemNonPool.getWearerEmployment().getWearer().getFullName(), true, customer);
                						}
                						if (newWearerID == -1)
                						{
				                		writeImportError(log, crtLine, importLine, transaction, res.getString("msgWearerPoolForGD") + " " + uniqueItemNonPool.getWearerEmployment().getWearer().getWearerNumber() + " " + uniqueItemNonPool.getWearerEmployment().getWearer().getFullName(), true, customer);
                						}
				                	}
			                		
		                		}
		            			
		            			if (hasOutScan)
		            			{
			                		try {
			                			// When regular outscans are turned off, only pool-dummy
			                			// items get a delivery scan.
			                			if (!noRegularOutscan)
			                				scanProcedures.processGDOutScan(trans, uniqueItem, true, custBU, timeStamp, newWearerEmploymentID);
			                			else if (uniqueItemNonPool.getWearerEmployment().getWearer().isDummyForPool())
			                			{
			                				scanProcedures.createDeliveryScanBeforeReturnToStockUniqueItem(trans, uniqueItemNonPool);
			                			}
			                		}
		                			catch (UniqueConstrainedException uex) {
		                				errorMsg = res.getString("msgScanExists") + " " + uniqueItem.getPrimaryID() + ", " + res.getString("msgTimestamp") + " " + timeStamp;
		                				ExceptionHandlerServer.handle(uex);
            							addCustlines(customer.getID(), 0, 1);
		        			            throw uex;
		                			}
	            					catch (Exception e) {
		                				errorMsg = e.getMessage();
		    							ExceptionHandlerServer.handle(e);
            							addCustlines(customer.getID(), 0, 1);
		    							throw e;
		                			}
		            			}
                				
			                	// Flags are only set for soiled lines that have a non-blank flag
			                	// code. The code itself is kept as the flag's free text.
			                	if (transNr.equals("1") && flagCode != null && !flagCode.trim().equals(""))
			                	{
			                		//get Flag
	                				long flagID = -1l;
			                		//set flag on item
			                		try {
					            		long autoFlagID = HelperService.getIDByCode(trans, "AUTOMATICFLAG", "AUTOMATICFLAG_ID", "FLAGTYPE", Integer.valueOf(1), "EVENT", "Garment Dispenser");
					            		Flag flag = garmentService.getFlagForAutomaticFlagID(trans, autoFlagID);
	            						if (flag != null)
	            							flagID = flag.getID();
			                		} catch (ExhaustedResultSetException e) {
			                			//no automatic flag connected to the garment dispenser event: nothing to set
			                		}
	                				if (flagID != -1l)
	                				{
			                			try {
			                				// This lookup succeeds if the item already has this
			                				// flag. In that case nothing is added, so importing
			                				// the same line twice does not set the flag twice.
			                				HelperService.getIDByCode(trans, "UNIQUEITEMFLAG", "UNIQUEITEM_ID", "UNIQUEITEM_ID", uniqueItemID, "FLAG_ID", flagID);
			                			} catch (ExhaustedResultSetException erse)
		                				{
			                				//flag not yet set on this item
			                				UniqueItemFlag uif = new UniqueItemFlag(flagID);
					                        // The flag starts on the return date of the line.
					                        java.sql.Date date = getSQLDateFromString(dateReturned);
					                        uif.setStartDate(date);
					                        uif.setFreeText(flagCode);
					                        uif.setSystemUserID(trans.getSysUserID());
					                        uif.setDbFlag('I');
					                        if (uiFlags == null)
					                        	uiFlags = new ArrayList();
							        		uiFlags.add(uif);
			                			}
	                				}
			                	}
			                	
			                	// The previous stay must be saved before the stay is changed,
			                	// because the scan record copies both values.
			                	uniqueItem.setPrevStay(uniqueItem.getStay());
	            				if(transNr.equals("3"))
	            				{
	            					//garment is clean
	            					uniqueItem.setStay(stayClean);
	            					// This overwrites the transactionType parameter, so the value
	            					// passed in by the caller is not used for processed lines.
	            					transactionType = transactionTypeClean;
	            				}
	            				else if (transNr.equals("2"))
	            				{
	            					//garment is issued
	            					uniqueItem.setStay(stayIssue);
	            					transactionType = transactionTypeIssue;
	            				}
	            				else if (transNr.equals("1"))
	            				{
	            					//garment is soiled
	            					uniqueItem.setStay(staySoil);
	            					transactionType = transactionTypeSoil;
	            				}
	            				uniqueItem.setStayChangeDate(timeStamp);
	            				uniqueItem.setLastScanDate(timeStamp);
                				
			                	try {
			                		pdUniqueItem.storeInfo(trans, uniqueItem);
			                	}
								catch (Exception e) {
										errorMsg = e.getMessage();
										ExceptionHandlerServer.handle(e);
                						addCustlines(customer.getID(), 0, 1);
					    				throw e;
								}
                				// The line counts as imported once the item is stored. Flag and
                				// scan failures after this point are rethrown without adding an
                				// error count.
                				noOfImportedLines = noOfImportedLines + 1;
            					addCustlines(customer.getID(), 1, 0);
                				if (uiFlags != null)
                				{
				                	try {
				                		pdUniqueItemFlag.storeAll(trans, uniqueItemID, uiFlags);
                						// This counts lines that had flags stored, not the number
                						// of flags.
                						noOfImportedFlags = noOfImportedFlags + 1;
									}
									catch (Exception e) {
											errorMsg = e.getMessage();
											ExceptionHandlerServer.handle(e);
					    					throw e;
									}
                				}
                				
                				scan.setBusinessUnit(uniqueItem.getBusinessUnit());
                				scan.setScanStation(null);
								scan.setScanTimestamp(timeStamp);
								scan.setPrimaryID(uniqueItem.getPrimaryID());
								scan.setUniqueItemLink(new UniqueItemLink(uniqueItemID));
								scan.setSecondaryID(uniqueItem.getSecondaryID());
			            		scan.setCustomerLink(new CustomerLink(customer.getID()));
			            		if (uniqueItemNonPool.getWearerEmployment().getDistributionPoint() != null)
			            			scan.setDistributionPointLink(new DistributionPointLink(uniqueItemNonPool.getWearerEmployment().getDistributionPoint().getID()));
			            		// A wearer employment chosen in the pool logic above takes
			            		// precedence over the item's own employment.
			            		if (uniqueItemNonPool.getWearerEmployment() != null && scan.getWearerEmploymentLink() == null)
			            			scan.setWearerEmploymentLink(new WearerEmploymentLink(uniqueItemNonPool.getWearerEmployment().getID()));
			            		scan.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
			            		scan.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));
		                		scan.setStatus(uniqueItem.getStatus());
		                		scan.setStay(uniqueItem.getStay());
		                		scan.setPrevStay(uniqueItem.getPrevStay());
		                		scan.setIssueDate(null);
		                		scan.setReasonCode(null);
		                		scan.setCustomerOwned(uniqueItem.isCustomerOwned());
		                		// Year, week and day number all come from the scan timestamp of
		                		// the line.
		                		scan.setYear(ABSUtil.getYearNumberOfWeek(utilDate));
		                		scan.setWeek(ABSUtil.getWeekNumber(utilDate));
		                		scan.setDayNo(ABSUtil.getABSDayOfWeek(utilDate));
		                		if (uniqueItem.getUniqueItemFixedInfo() != null)
		                			scan.setQualityGrade(uniqueItem.getUniqueItemFixedInfo().getQualityGrade());
		                		scan.setTransactionType(transactionType);
		                		// Set before create so that a duplicate scan is reported with its
		                		// ID and timestamp.
		                		errorMsg = res.getString("msgScanExists") + " " + scan.getPrimaryID() + ", " + res.getString("msgTimestamp") + " " + scan.getScanTimestamp();
				                pdScan.create(trans, scan);
			                	
			                	if (hasInScan)
		            			{				                		
			                		try {
			                			scanProcedures.processGDInScan(trans, uniqueItem, custBU, timeStamp); 
			                		}
		                			catch (UniqueConstrainedException uex) {
		                				errorMsg = res.getString("msgScanExists") + " " + uniqueItem.getPrimaryID() + ", " + res.getString("msgTimestamp") + " " + timeStamp;
		                				ExceptionHandlerServer.handle(uex);
        			                    throw uex;
		                			}
	            					catch (Exception e) {
		                				errorMsg = e.getMessage();
		    							ExceptionHandlerServer.handle(e);
		    							throw e;
		                			}
		            			}
		                		
                				// Each line is committed by itself. A later failure only rolls
                				// back the uncommitted line.
                				trans.commit();
		                		
            				}
            				else
            				{
            					//=> wrong uniqueitem type ==> uniqueitem is not a non-pool item
                				errorMsg = res.getString("msgUniqueitem") + " " + (interfaceType ? res.getString("msgSecondary") : res.getString("msgPrimary")) + " " + idCode + " " + res.getString("msgNonPoolItem");
                				writeImportError(log, crtLine, importLine, transaction, errorMsg);
            				}
            			}
        				else
        				{
                			errorMsg = res.getString("msgUniqueitem") + " " + (interfaceType ? res.getString("msgSecondary") : res.getString("msgPrimary")) + " " + idCode + " " + res.getString("msgdoesnotexist");
                			writeImportError(log, crtLine, importLine, transaction, errorMsg);
        				}
        			}
        			catch (IOException ioe)
        			{
        				writeImportError(log, crtLine, importLine, transaction, errorMsg, customer);
        				trans.rollback();
            			continue;
        			}
            		catch (ServerArchipelException e) {
        				writeImportError(log, crtLine, importLine, transaction, errorMsg, customer);
        				trans.rollback();
            			continue;
            		}
        		}

        		// Failing to update the dispenser statistics is logged but does not change the
        		// returned counts.
        		try {
        			errorMsg = res.getString("msgUpdateCustGarmDispenser");
        			itCust = custImported.iterator();
        			while (itCust.hasNext())
        			{
        				Customer c = (Customer)(itCust.next());
        				CustomerGarmentDispenser cgd = new CustomerGarmentDispenser(c.getID());
        				pdCustomerGarmentDispenser.loadInfo(trans, cgd);
        				// The last-import date is the server's current date, not a date taken from
        				// the file.
        				cgd.setLastImport(new java.sql.Date(System.currentTimeMillis()));
        				//contractWeeksLeft holds the number of imported transactions, custInterfaceID the number of failed ones
        				cgd.setNumberTransImported((int)c.getContractWeeksLeft());
        				cgd.setNumberErrors((int)c.getCustInterfaceID());
        				pdCustomerGarmentDispenser.storeInfo(trans, cgd);
        			}
        		} catch (Exception e) {
            		writeImportError(log, crtLine, importLine, transaction, res.getString("errorMsg"));
                	ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
            	}

        		// The file is reported as complete only if the number of data lines read equals
        		// the header count minus one.
        		if(nrOfRecords == crtLine - 1)
        		{
        			errorMsg = res.getString("msgLastLineOK");
        			log.addMessageLinePlusNewLine(errorMsg);
        		}
        		else
        		{
        			errorMsg = res.getString("msgReadNotOK");
        			log.addMessageLinePlusNewLine(errorMsg);
        		}
        	}
        	catch (Exception e)
        	{
        		writeImportError(log, crtLine, importLine, transaction, res.getString("msgLineFormat"));
            	ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
            	trans.rollback();
            }
        }
		catch (FileNotFoundException e)
		{
			errorMsg = res.getString("msgImportFile") + " " + path + " " + res.getString("msgnot_found_1");
			log.addMessageLinePlusNewLine(errorMsg, 3);
			// The finally block still runs, but null is returned because finally does not return a
			// value.
			return null;
		}
		catch (ServerArchipelException ex)
		{
			//DAO exception
			errorMsg = res.getString("msgFailReadImportFile") + " " + path;
			log.addMessageLinePlusNewLine(errorMsg, 3);
			return null;
			
		} catch (Exception exx)
		{
			ExceptionHandlerServer.handleWithLogOnly(exx, "");
			return null;
		}
		finally
		{
			try
			{
				if (bufferedReader != null)
				{
					bufferedReader.close();
				}
			}
			catch (IOException ioe)
			{
				ExceptionHandlerServer.handle(ioe);
			}
			// For example, 11 lines read with 7 imported gives [7, 3, 10]. An empty file gives
			// crtLine 0 and therefore negative counts.
			nrLinesHeader=1;
			pairSuccessError = new ArrayList();
			pairSuccessError.add(new Integer(noOfImportedLines));
			pairSuccessError.add(new Integer(crtLine - nrLinesHeader - noOfImportedLines));
			pairSuccessError.add(new Integer(crtLine - nrLinesHeader));
		}
		return pairSuccessError;
	}

    private void writeImportError(ScheduledProcessLogFile log, int nrLine, String line, String transaction, String rejectedReason, Customer customer) throws IOException, ServerArchipelException
    {
        // The customer block is written before the line details so the error entry follows its
        // customer heading.
        writeCustomerImportError(log, customer);
        writeImportError(log, nrLine, line, transaction, rejectedReason, false);
    }

    private void writeImportError(ScheduledProcessLogFile log, int nrLine, String line, String transaction, String rejectedReason, boolean isWarning, Customer customer) throws IOException, ServerArchipelException
    {
        writeCustomerImportError(log, customer);
        writeImportError(log, nrLine, line, transaction, rejectedReason, isWarning);
    }

    private void writeImportError(MyLogFile log, int nrLine, String line, String transaction, String rejectedReason, boolean isWarning) throws IOException
    {
        if (isWarning)
        {
            log.write(ABSUtil.rightPad(res.getString("Warning_in_line"), 30,' ') + " : " + String.valueOf(nrLine));
        }
        else
        {
            log.write(ABSUtil.rightPad(res.getString("Error_in_line"), 30,' ') + " : " + String.valueOf(nrLine));
        }
        log.write(ABSUtil.rightPad(res.getString("Original_line"), 30,' ') + " : " + line);
        log.write(ABSUtil.rightPad(res.getString("Transaction"), 30,' ') + " : " + transaction);

        if (isWarning)
        {
            log.write(ABSUtil.rightPad(res.getString("Warning_Mgs"), 30,' ') + " : " + rejectedReason);
        }
        else
        {
            log.write(ABSUtil.rightPad(res.getString("Rejected_Reason"), 30,' ') + " : " + rejectedReason);
        }
        log.write("");
    }

    private void writeImportError(ScheduledProcessLogFile log, int nrLine, String line, String transaction, String rejectedReason) throws IOException, ServerArchipelException
    {
        writeImportError(log, nrLine, line, transaction, rejectedReason, false);
    }

    private void writeImportError(ScheduledProcessLogFile log, int nrLine, String line, String transaction, String rejectedReason, boolean isWarning) throws IOException, ServerArchipelException
    {
        // Warnings never clear an earlier error: once set by an error, the flag stays true for the
        // rest of this object's life.
        hasProcessedErrors = !isWarning ? true : hasProcessedErrors;

        // The blank separator goes only to the ASCII file; the numeric second argument on the
        // lines below is passed as 2 for warnings and 3 for errors.
        log.addMessageLineOnlyInASCIIfile("\r\n");

        if (isWarning)
        {
            log.addMessageLinePlusNewLine(ABSUtil.rightPad(res.getString("Warning_in_line"), 30,' ') + " : " + String.valueOf(nrLine),2);
        }
        else
        {
            log.addMessageLinePlusNewLine(ABSUtil.rightPad(res.getString("Error_in_line"), 30,' ') + " : " + String.valueOf(nrLine),3);
        }
        log.addMessageLinePlusNewLine(ABSUtil.rightPad(res.getString("Original_line"), 30,' ') + " : " + line);
        log.addMessageLinePlusNewLine(ABSUtil.rightPad(res.getString("Transaction"), 30,' ') + " : " + transaction);

        if (isWarning)
        {
            log.addMessageLinePlusNewLine(ABSUtil.rightPad(res.getString("Warning_Mgs"), 30,' ') + " : " + rejectedReason,2);
        }
        else
        {
            log.addMessageLinePlusNewLine(ABSUtil.rightPad(res.getString("Rejected_Reason"), 30,' ') + " : " + rejectedReason,3);
        }
    }

    // lowest sequence number not yet used by any garment of the wearer inventory
    private int getNextSequenceWI(Transaction trans, long wearerInventoryID)
    throws ServerArchipelException
    {
        // Gaps count as free numbers: the first number from 1 up that neither list holds is
        // returned. With used sequences {1,2,4} (three garments) the loop returns 3.
        ArrayList nuSequences = pdNonUniqueItem.getUsedSequencesWI(trans, wearerInventoryID);
        ArrayList uSequences = pdUniqueItemNonPool.getUsedSequencesWI(trans, wearerInventoryID);
        int totGarments = nuSequences.size() + uSequences.size();
        for (int i = 1; i <= totGarments; i++)
        {
            if ((!uSequences.contains(i)) &&
                    (!nuSequences.contains(i)))
            {
                return i;
            }
        }
        // Only reached when 1..total are all taken, so the next number after the count is unused.
        // No garments gives 1.
        return totGarments + 1;
    }

    private Status getStatus(String code)
    {
        // Statuses must be loaded before any lookup; an empty or null list is treated as a setup
        // fault and thrown rather than returning null.
        if ((scanStatuses == null) || (scanStatuses.size() == 0))
        {
            throw new UnsupportedOperationException("No SCAN STATUS FOUND !!!");
        }

        for (Iterator it = scanStatuses.iterator(); it.hasNext();)
        {
            Status status = (Status) it.next();
            if (status.getCode().equals(code))
            {
                return status;
            }
        }
        // An unknown code throws instead of returning null, so callers never get a null status.
        throw new IllegalArgumentException("No SCAN STATUS of code " + code + " FOUND !!!");
    }

    private String getLegacyCode(Transaction trans, String code, int table)
    {
        // Null and empty codes are returned as they came in, without a database lookup.
        if (code == null || code.equals(""))
        {
            return code;
        }

        String rtn = "";
        String[] codeFld =
        {
                "CODE"
        };
        String[] codeVal =
        {
                code
        };
        String tableName = "";
        String fldName = "";
        // Table 1 maps product codes; every other value maps size codes.
        if (table == 1)
        {
            tableName = "PRODUCT";
            fldName   = "LEGACYPRODUCTCODE";
        }
        else
        {
            tableName = "SIZEDEFINITION";
            fldName   = "LEGACYSIZECODE";
        }

        try
        {
            rtn = (String)HelperService.getObjectByCode(trans, tableName, fldName, 1, codeFld, codeVal);
        }
        catch (Exception ex)
        {
            rtn = "";
        }
        // A missing or empty legacy value also falls back to the given code, so the result is
        // never empty for a non-empty input.
        if (rtn == null || rtn.equals(""))
        {
            rtn = code;
        }

        return rtn;
    }

    public void releaseLockers(Transaction trans, ArrayList employmentList)
    {
        if(employmentList == null || employmentList.size() <= 0)
            return;

        WearerEmployment firstWe = null;
        // Picks the employment with sequence 1; if none has it, the last element of the list is
        // used.
        for (Iterator it = employmentList.iterator(); it.hasNext(); )
        {
            firstWe = (WearerEmployment) it.next();
            if(firstWe.getSequenceNumber() == 1){
                break;
            }
        }
        if(firstWe.getLocker()!=null){
            boolean noWeLinked = true;
            for (Iterator it = employmentList.iterator(); it.hasNext(); )
            {
                WearerEmployment we = (WearerEmployment) it.next();
                // The locker is freed only if no other employment in the list points at the same
                // locker ID.
                if(we.getSequenceNumber() != 1 && we.getLocker().getID() == firstWe.getLocker().getID()){
                    noWeLinked = false;
                    break;
                }
            }
            if(noWeLinked){
                // Status 1 is set together with clearing the connected wearer employment; a store
                // failure is only logged and the reference is still cleared below.
                firstWe.getLocker().setLockerStatus((short) 1);
                firstWe.getLocker().setConnectedWearerEmp(null);
                try
                {
                    pdLocker.store(trans, firstWe.getLocker());
                }
                catch (Exception e)
                {
                    ExceptionHandlerServer.handleWithLogOnly(e,e.getMessage());
                }
            }
            // The link on the employment is removed even when the locker stays in use by another
            // employment.
            firstWe.setLocker(null);

        }
    }

    /**
     * Cache of loaded business units keyed by ID, shared by every item this object loads, so each
     * unit and its plant are read once.
     */
    private HashMap<Long, BusinessUnit> allBus = new HashMap<Long, BusinessUnit>();

    private void loadBusinessUnit(Transaction trans,UniqueItem ui) throws ServerArchipelException
    {
        long buId = ui.getBusinessUnit().getID();
        Long key = new Long(buId);
        BusinessUnit value = allBus.get(key);
        if(value == null)
        {
            value = new BusinessUnit(buId);
            pdBusinessUnit.loadInfo(trans,value);

            pdPlant.loadInfo(trans,value.getPlant());

            allBus.put(key,value);
        }
        // The item is given the cached instance, so items of the same unit share one object.
        ui.setBusinessUnit(value);
    }

    private Date getSQLDateFromString(String input)
    {
        java.util.Date result = null;
        // Expects eight digits such as 20240131. The format is lenient by default, so out-of-range
        // parts roll over instead of failing; unparseable text yields null.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        try
        {
            result = df.parse(input);
        }
        catch (ParseException pex)
        {
            result = null;
        }

        if (result != null)
        {
            java.util.Calendar cal = java.util.Calendar.getInstance();
            cal.setTime(result);
            return new java.sql.Date(cal.getTime().getTime());
        }
        else
        {
            return null;
        }
    }
}
