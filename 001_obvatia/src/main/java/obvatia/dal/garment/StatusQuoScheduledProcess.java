package obvatia.dal.garment;

import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.ContractService;
import obvatia.bl.garment.StockRoomService;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDProcess;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDARTransactionCommission;
import obvatia.dal.billing.IPDARTransactionDetail;
import obvatia.dal.billing.IPDCommissionDetail;
import obvatia.dal.billing.IPDEmployeeTurnoverGroup;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLineType;
import obvatia.dal.billing.IPDPlantTurnoverGroup;
import obvatia.dal.billing.IPDSQCommission;
import obvatia.dal.billing.IPDTurnoverGroup;
import obvatia.dal.customer.IPDContract;
import obvatia.dal.customer.IPDContractsPerCustomer;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDResidualValueScheme;
import obvatia.dal.customer.IPDTemporaryDeliveryStop;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDEmployee;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.product.IPDSupplierProductPrice;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.plant.BusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.UniqueConstrainedException;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.SQWearer;
import obvatia.bl.garment.WearerFunction;
import obvatia.exceptions.ExhaustedResultSetException;
import java.util.Collections;
import obvatia.bl.garment.SQSetInCirculation;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.SQItemInCirculation;
import java.sql.SQLException;
import java.util.Calendar;
import obvatia.bl.garment.SQStockQuantity;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.util.SelectionCriteria;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.garment.SQMatInCirculation;
import obvatia.bl.garment.SQLease;
import obvatia.bl.garment.SQLeaseDetail;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.garment.SQStockCharge;
import obvatia.bl.garment.SQOnSiteInventory;
import java.util.Collection;
import java.util.HashMap;
import obvatia.bl.garment.SQCostsPBA;
import java.util.Locale;
import obvatia.dal.PersistenceDelegate;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.SQCommission;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.plant.Employee;
import obvatia.bl.billing.ARTransactionCommission;
import obvatia.bl.billing.ARTransactionDetail;
import obvatia.bl.billing.CommissionDetail;
import obvatia.bl.billing.EmployeeTurnoverGroup;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.customer.Contract;
import obvatia.bl.customer.ContractsPerCustomer;

public class StatusQuoScheduledProcess extends MethodObject {

	ABSResourceBundle res = null;
	private Session             session;
	private ContractService  contractService;
	private StockRoomService stockRoomService;
	// Other PDs
	private IPDStatusQuoHeader pdStatusQuoHeader;
	private IPDSQItemInCirculation pdSQItemInCirculation;
	private IPDSQSetInCirculation pdSQSetsInCirculation;
	private IPDSQMatInCirculation pdSQMatsInCirculation;
	private IPDSupplierProductPrice pdSupplierProductPrice;
	private IPDSQWearer pdSQWearer;
	private IPDSQCostsPBA pdSQCostsPBA;
	private IPDSizeDefinition pdSizeDefinition;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDResidualValueScheme pdResidualValueScheme;
	private IPDStockRoom pdStockRoom;
	private IPDStockDefinitionPerItem pdStockDefinitionPerItem;
	private IPDStockReservationPerGrade pdStockReservationPerGrade;
	private IPDSQStockQuantity           pdSQStockQuantity;
	private IPDCommissionDetail pdCommissionDetail;
	private PricesPDHelper      pdPrices;
	private static final int SQ_RESIDUAL_VALUE = -5;
	private IPDSQLease pdSQLease;
	private IPDSQStockCharge pdSQStockCharge;
	private IPDUniqueItem pdUniqueItem;
	private IPDCustomer pdCustomer;
	private IPDSQOnSiteInventory pdSQOnSiteInventory;
	private IPDBusinessUnit      pdBusinessUnit;
	private IPDPlant      pdPlant;
	private IPDCountry  pdCountry;
	private IPDCurrency   pdCurrency;
	private IPDProcess  pdProcess;
	private IPDARTransaction      pdARTransaction;
	private IPDSQCommission pdSQCommission;
	private IPDARTransactionCommission pdARTransactionCommission;
	private IPDARTransactionDetail pdARTransactionDetail;
	private IPDPlantTurnoverGroup pdPlantTurnoverGroup;
	private IPDInvoiceHeader     pdInvoiceHeader;
	private IPDTurnoverGroup     pdTurnoverGroup;
	private IPDTemporaryDeliveryStop pdTemporaryDeliveryStop;
	private IPDContractsPerCustomer pdContractsPerCustomer;
	private IPDInvoiceLineType pdInvoiceLineType;
	private IPDEmployee pdEmployee;
	private IPDContract pdContract;

	private int debugLevel;
	private String plantCode="";
	private String dbo="";

	private long sizeStarID =-1;
	private String[] descriptionSQ = new String[17];
	private String absBEGIN="abs(";
	private String absEND=")";
	private boolean checkInvoicedBU = true;
	private boolean storeNonUniquePerLocation;
	private int commissionExtension;

	boolean sqItemsInCirc_DBA=false;
	private IPDEmployeeTurnoverGroup pdEmployeeTurnoverGroup;


	/**
	 * Loads the localized SQ messages for the session's locale. The invoiced-BU setting is read
	 * only when the session has a current business unit; otherwise checkInvoicedBU keeps its
	 * default of true until runSQ sets it.
	 */
	public StatusQuoScheduledProcess(Session session) throws ServerArchipelException{
		this.session = session;
		// init. resource bundle with translated error messages
		this.res = ABSResourceBundle.getBundle("SQMessages_Res",session.getLocale());
		// Other PD
		this.pdPrices = new PricesPDHelper();
		//System Setting: check the invoicedBU, retrieved on process level
		if(session.getCurrentBusinessUnit() != null) {
			checkInvoiceBu(session.getCurrentBusinessUnit().getPlant());
		}

	}

//----------------------------------------------------------------------------------------------	
    public void runSQ(Transaction trans, PersistentObject obj) throws ServerArchipelException {
        
    	//System Setting: check the invoicedBU, retrieved on process level
    	checkInvoiceBu(((PlantProcess)obj).getPlant());
    	
    	PlantProcess plantprocess =(PlantProcess)obj;
    	ScheduledProcessLogFile logOk = null;
    	ScheduledProcessLogFile logFailed =null;
    	boolean runFromInvoiceGeneration = false;
    	long customerID = -1;
    	this.plantCode = plantprocess.getPlant().getCode();

        // Server type 1 gets "dbo." as the schema prefix and loses the "abs(" ... ")" wrapper, so
        // any SQL built from dbo, absBEGIN and absEND must read correctly both with and without
        // these parts.
        if(ServerMgr.getInstance().getServerType() == 1 ){
        	dbo  = "dbo.";
        	absBEGIN ="";
        	absEND="";
        }

		long absLogProcessJobID = -1;
    	int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(plantprocess.getPlant());
    	// The job ID is looked up only for a log destination above -1 other than 1. Otherwise it
    	// stays -1, and that is what the OK log receives.
    	if(settingLogDestination > -1 && settingLogDestination != ScheduledProcessLogFile.LOG_DESTINATION_FILE ){
        	AbsLogProcessJob absLogProcessJob = plantprocess.getAbsLogProcessJob();
            if(absLogProcessJob != null) {
            	absLogProcessJobID = absLogProcessJob.getID();
            }
    	}
    	logOk = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(),
    			ABSUtil.getTimestampToString(plantprocess.getLastRun()),null,3,absLogProcessJobID,settingLogDestination);
    	logOk.addMessageLinePlusNewLine("");
        logOk.addMessageLinePlusNewLine("SystemSetting : CheckInvoiceBu = " + String.valueOf(this.checkInvoicedBU), 5);
    	// The failed log always gets job ID -1 and destination 1, whatever the plant setting says,
    	// unlike the OK log.
    	logFailed = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(),
    			ABSUtil.getTimestampToString(plantprocess.getLastRun()),"_Failed",3,-1L,1);

    	// A missing or unreadable setting does not stop the run. It is written to both logs at
    	// level 3, and the value falls back to false.
    	try{
    		this.storeNonUniquePerLocation = (AppServer.getInstance().getBooleanSettingValue(plantprocess.getPlant(),"STORENONUNIQUEPERLOCATION") );
    	}catch(Exception e){
    		logFailed.addMessageLinePlusNewLine("System Setting STORENONUNIQUEPERLOCATION not found for plant " +plantprocess.getPlant().getCode(), 3 );
    		logOk.addMessageLinePlusNewLine("System Setting STORENONUNIQUEPERLOCATION not found for plant " +plantprocess.getPlant().getCode(), 3 );
    		this.storeNonUniquePerLocation = false;
    	}

    	// This setting falls back to 0 the same way when it can't be read, so commission handling
    	// later in the run always has a defined value.
    	try{
    		this.commissionExtension = (AppServer.getInstance().getIntSettingValue(plantprocess.getPlant(),"COMMISSIONEXTENSION") );
    	}catch(Exception e){
    		logFailed.addMessageLinePlusNewLine("System Setting COMMISSIONEXTENSION not found for plant " +plantprocess.getPlant().getCode(), 3 );
    		logOk.addMessageLinePlusNewLine("System Setting COMMISSIONEXTENSION not found for plant " +plantprocess.getPlant().getCode(), 3 );
    		this.commissionExtension = 0;
    	}
    	
    	
    	// This path always passes runFromInvoiceGeneration false and customer ID -1, so the shared
    	// overload gets no single customer.
    	runSQ(trans,plantprocess,logOk, logFailed, runFromInvoiceGeneration,customerID);

    	// Both logs are closed only on a normal return. If the shared run throws, end() is not
    	// reached here.
    	logOk.end();
    	logFailed.end();

    }
    
    /**
     * Entry point used by invoicing for one customer. It builds a PlantProcess in memory with ID
     * 23 and process 23, stamped with the current time and tied to the session's current business
     * unit's plant. It therefore needs a current business unit on the session.
     */
    public void runSQLeaseFromInvoicing(Transaction trans, long customerID) throws ServerArchipelException {

        
    	// The fixed 23 ties this run to the same process record whose log file name is used below.
    	PlantProcess plantprocess = new PlantProcess(23L);
    	plantprocess.setLastRun(new Timestamp(System.currentTimeMillis()));
    	plantprocess.setProcess(new obvatia.bl.applicationaccess.Process(23L));
    	plantprocess.setPlant(session.getCurrentBusinessUnit().getPlant());
        
    	ScheduledProcessLogFile logOk=null;
    	ScheduledProcessLogFile logFailed=null;
    	boolean runFromInvoiceGeneration = true;

    	this.plantCode = plantprocess.getPlant().getCode();

    	// Unlike the scheduled path, this log gets the "_Ok" suffix. It also takes the plant's log
    	// destination without a job ID.
    	logOk = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(),
    			ABSUtil.getTimestampToString(plantprocess.getLastRun()),"_Ok",3,
    			ScheduledProcessLogFile.getSettingLogDestination(plantprocess.getPlant()));
    	logOk.addMessageLinePlusNewLine("");
    	logFailed = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(),
    			ABSUtil.getTimestampToString(plantprocess.getLastRun()),"_Failed",3,
    			ScheduledProcessLogFile.getSettingLogDestination(plantprocess.getPlant()));

    	this.runSQ(trans,plantprocess,logOk, logFailed, runFromInvoiceGeneration, customerID);

    	logOk.end();
    	logFailed.end();

    }
    
//----------------------------------------------------------------------------------------------
    
    
    public void runExportInvoicesToEtra(Transaction trans, PlantProcess plantprocess) throws Exception {

		Connection conn = trans.getConnection();
		CallableStatement stmt = null;

		try{
			stmt = conn.prepareCall("{? = call Pack_EtraExport_Rus.Export( ? )}");
			stmt.registerOutParameter(1,Types.DOUBLE);
			stmt.setLong(2, plantprocess.getID());
			stmt.execute();
			stmt.getDouble(1);

		}finally{
			// The statement is closed even when the call fails. The connection belongs to the
			// transaction and stays open.
			DbUtils.close(stmt);
		}
    }
    

    /**
     * Does the status quo of a plant process for all process/invoice business unit pairs of the plant.
     *
     * @param runFromInvoiceGeneration: Indicates whether method is called from Invoice Generation
     * @param customerID: passed on to the lease status quo
     * @throws ServerArchipelException
     */
    private void runSQ(Transaction trans, PlantProcess plantprocess, ScheduledProcessLogFile logOk, ScheduledProcessLogFile
            logFailed, boolean runFromInvoiceGeneration, long customerID) throws ServerArchipelException
    {
        Connection conn = trans.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtPLPC= null;

        ResultSet rs = null;

        // The status quo is dated on the plant process's last run time, not on the current time.
        // The same date is used for the existence check, the header and the summaries.
        Date sqDate = new Date(plantprocess.getLastRun().getTime());
        int sqType = 1;
        StatusQuoHeader sqHeader = null;
        // This is the lower bound used when no earlier run is found. It is replaced only for type
        // 4 (when process and invoice unit are the same) and for type 8. It is reset for each
        // unit pair, so a date found for one pair is not used for the following pairs.
        Timestamp prevRunDate = new Timestamp(ABSUtil.getDateFromYearMonthDay(1900, 1, 1).getTime());

        BusinessUnit processBU = null;
        BusinessUnit invoiceBU = null;

        int countSQResidualValueOK = 0;
        int countSQResidualValueFailed = 0;
        long countSQLeaseCirc = 0;
        long countSQLeaseStock = 0;
        long countSQLeaseChangedCO = 0;
        long countSQLeasePrice = 0;
        long countSQStockChargeCustomerOwned = 0;
        long countSQStockChargeLease = 0;

        // This is looked up on every call and stored in the field, so it reflects the current size
        // definition data.
        sizeStarID = pdSizeDefinition.getSizeStarID(trans);

        // Description
        fillDescriptionSQ(pdProcess.getCollection(trans, null), descriptionSQ);

        // Find out which process was called
        switch ((int) plantprocess.getProcess().getID())
        {
            case 1:
                sqType = 1;
                break;
            case 2:
                sqType = 2;
                break;
            case 3:
                sqType = 3;
                break;
            case 4:
                sqType = 4;
                break;
            case 5:
                sqType = -5;
                break;
            case 6:
                sqType = 7;
                break;
            case 7:
                sqType = 13;
                break;
            case 88:
                sqType = 16;
                break;
            case 51:
                sqType = 12;
                break;
            case 23:
                sqType = 5;
                break;
            case 24:
                sqType = 6;
                break;
            case 36:
                sqType = 9;
                break;
            case 30:
                sqType = 8;
                break;
            case 89: // Items in circulation as DBA
                sqType = 1;
                // This field is never set back to false in this method. Once process 89 has run on
                // this object, later type 1 runs through the same instance also take the DBA path.
                sqItemsInCirc_DBA = true;
                break;
            case 38:
                sqType = 11;
                break;
            case 39:
                sqType = 10;
                break;
            case 71:
                sqType = 14;
                break;
            case 72:
                sqType = 15;
                break;
            case 124:
                sqType = 1000;
                break;
        }

        // On wearer level
        boolean sqOnWearerLevel = false;
        // Each optional setting below is read in its own try block. A failed read is reported but
        // not rethrown, so the setting keeps its default of false or 0 and the run continues.
        try
        {
            sqOnWearerLevel = AppServer.getInstance().getBooleanSettingValue(plantprocess.getPlant(), "SQONWEARERLEVEL");
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex, res.getString("msgSQ_1"), res.getString("msgSQError_getting") + " " +
                    "SQONWEARERLEVEL" + " " + res.getString("systemsetting_"), false, true, session, null);
        }

        // SetOnWearerLevel
        boolean sqSetOnWearerLevel = false;
        try
        {
            sqSetOnWearerLevel = AppServer.getInstance().getBooleanSettingValue(plantprocess.getPlant(), "SQSETONWEARERLEVEL");
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex, res.getString("msgSQ_1"), res.getString("msgSQError_getting") + " " +
                    "SQSETONWEARERLEVEL" + " " + res.getString("systemsetting_"), false, true, session, null);
        }
        // Set compressed on size
        boolean sqCompressedOnSize = AppServer.getInstance().getBooleanSettingValue(plantprocess.getPlant(), "SQSETCOMPRESSSIZES");

        // Replacements
        boolean invoiceReplacements = false;
        try
        {
            invoiceReplacements = AppServer.getInstance().getBooleanSettingValue(plantprocess.getPlant(), "INVOICEREPLACEMENTS");
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex, res.getString("msgSQ_1"), res.getString("msgSQError_getting") + " " +
                    "INVOICEREPLACEMENTS" + " " + res.getString("systemsetting_"), false, true, session, null);
        }

        // Freeze Residual Value
        boolean sqFreezeResidualValue = false;
        try
        {
            sqFreezeResidualValue = AppServer.getInstance().getBooleanSettingValue(plantprocess.getPlant(), "FREEZERESVALUEQUITWEARER");
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex, res.getString("msgSQ_1"), res.getString("msgSQError_getting") + " " +
                    "FREEZERESVALUEQUITWEARER" + " " + res.getString("systemsetting_"), false, true, session, null);
        }

        // Debug Level
        debugLevel = AppServer.getInstance().getIntSettingValue(plantprocess.getPlant(), "DEBUG_LEVEL");

        // Substitutes
        boolean invoiceSubstitutes = false;
        try
        {
            invoiceSubstitutes = AppServer.getInstance().getBooleanSettingValue(plantprocess.getPlant(), "INVOICESUBSTITUTES");
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex, res.getString("msgSQ_1"), res.getString("msgSQError_getting") + " " +
                    "INVOICESUBSTITUTES" + " " + res.getString("systemsetting_"), false, true, session, null);
        }

        // Keep SQInfo
        int keepSQInfo = 0;
        try
        {
            keepSQInfo = AppServer.getInstance().getIntSettingValue(plantprocess.getPlant(), "KEEPSQINFO");
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex, res.getString("msgSQ_1"), res.getString("msgSQError_getting") + " " +
                    "KEEPSQINFO"
                    + " " + res.getString("systemsetting_"), false, true, session, null);
        }

        // Detailed Keep SQInfo
        int keepDetailedSQInfo = 0;
        try
        {
            keepDetailedSQInfo = AppServer.getInstance().getIntSettingValue(plantprocess.getPlant(), "KEEPDETAILEDSQINFO");
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex, res.getString("msgSQ_1"), res.getString("msgSQError_getting") + " " +
                    "KEEPDETAILEDSQINFO" + " " + res.getString("systemsetting_"), false, true, session, null);
        }

        // Update Weekincirculation when Cogchg/week is mixed with max cogchg and week=max
        boolean updateWICW = (AppServer.getInstance().getBooleanSettingValue(plantprocess.getPlant(), "CHARGEWASHCOGCHG/WEEK") &&
                AppServer.getInstance().getIntSettingValue(plantprocess.getPlant(), "CHANGESWEEKRELATEDTOMAX") == 2);

        // Charge lockers in use
        int chargeLockersInUse = 0;
        try
        {
            chargeLockersInUse = AppServer.getInstance().getIntSettingValue(plantprocess.getPlant(), "CHARGELOCKERSINUSE");
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex, res.getString("msgSQ_1"), res.getString("msgSQError_getting") + " " +
                    "CHARGELOCKERSINUSE" + " " + res.getString("systemsetting_"), false, true, session, null);
        }

        // Loop over all process/invoiceBU pairs for a Plant
        boolean atLeastOneSQWasRun = false;

        try
        {
            // Compress
            if (sqType == 10 ||
                    sqType == 11)
            {

                switch (sqType)
                {
                    // Compress sets and items.
                    case 10:

                        // Compression runs for argument 1 and then for argument 2, in that order,
                        // with the same detailed-info setting.
                        compressSQItemsAndSetsInCirculation(trans, 1, logOk, logFailed, keepDetailedSQInfo);

                        compressSQItemsAndSetsInCirculation(trans, 2, logOk, logFailed, keepDetailedSQInfo);

                        break;

                    case 11:

                        // Clean up, keep some info.
                        cleanUpSQ(trans, logOk, logFailed, keepSQInfo);

                        break;
                }
            }
            else if (sqType != 16)
            {

                // Reset the circulation totals of the plant's products
                if (sqType == 1 || sqType == 14)
                {
                    String updTPPCNoMixedChgs1 =
                            "update productlistpercustomer plpc\n" +
                                    "set plpc.totalincirculation = 0, plpc.totalincirculationcharged = 0\n" +
                                    "   where 2 = (select p.typeofmerchandise\n" +
                                    "              from product p\n" +
                                    "             where plpc.product_id = p.product_id)\n" +
                                    "   and exists (select 1 \n" +
                                    "from product p, productgroup pg, customeractivities ca, businessunit bu\n" +
                                    "where p.product_id = plpc.product_id\n" +
                                    "and pg.productgroup_id = p.productgroup_id\n" +
                                    "and pg.activity_id = ca.activity_id\n" +
                                    "and ca.customer_id = plpc.customer_id\n" +
                                    "and ca.processbusinessunit_id = bu.businessunit_id\n" +
                                    "and bu.plant_id = ? )";

                    stmtPLPC = conn.prepareStatement(updTPPCNoMixedChgs1);
                    stmtPLPC.setLong(1, plantprocess.getPlant().getID());
                }


                // Pairs are selected through the process unit's plant, so an invoice unit of
                // another plant can appear. Distinct stops a pair that several customers share
                // from being processed twice.
                String strSQL =
                        "select distinct a.processbusinessunit_id, a.invoicebusinessunit_id, b.code, c.code  " +
                                "from customeractivities a, businessunit b, businessunit c  " +
                                "where a.processbusinessunit_id = b.businessunit_id and        a.invoicebusinessunit_id = c.businessunit_id and        b.plant_id = ?";

                stmt = conn.prepareStatement(strSQL);
                stmt.setLong(1, plantprocess.getPlant().getID());

                rs = stmt.executeQuery();

                boolean first = true; // Only first time !
                while (rs.next())
                {
                    processBU = new BusinessUnit(rs.getLong(1));
                    invoiceBU = new BusinessUnit(rs.getLong(2));
                    processBU.setCode(rs.getString(3));
                    invoiceBU.setCode(rs.getString(4));
                    prevRunDate = new Timestamp(ABSUtil.getDateFromYearMonthDay(1900, 1, 1).getTime());

                    logOk.addMessageLinePlusNewLine("");
                    logOk.addMessageLinePlusNewLine(res.getString("msgStatusQuo_BU") + " " + processBU.getCode() + "/" + invoiceBU.getCode());

                    long sqHeaderID = -1;

                    // Check existence.
                    if (sqType == 1 ||
                            sqType == 7 ||
                            sqType == 14 ||
                            sqType == 15)
                    {
                        sqHeaderID = pdStatusQuoHeader.existsStatusQuoForDate(trans, plantprocess.getPlant(),
                                new Date(plantprocess.getLastRun().getTime()), plantprocess.getFrequency(),
                                sqType, invoiceBU.getID(), processBU.getID(), -1L, -2L);
                    }
                    else
                    {
                        sqHeaderID = pdStatusQuoHeader.existsStatusQuoForDate(trans, plantprocess.getPlant(),
                                new Date(plantprocess.getLastRun().getTime()), plantprocess.getFrequency(),
                                sqType, invoiceBU.getID(), processBU.getID());
                    }

                    // Set date for quantity SQ.
                    if (sqType == 4 && processBU.getID() == invoiceBU.getID())
                    {
                        try
                        {
                            Timestamp timestamp = getPreviousSQRun(trans, processBU.getID(), invoiceBU.getID(), sqType);
                            if (timestamp != null)
                                prevRunDate = timestamp;
                        }
                        catch (Exception e)
                        {
                            ExceptionHandlerServer.handle(e);
                        }
                    }

                    // Dateprev. for On Site Inventory
                    if (sqType == 8)
                    {
                        try
                        {
                            Timestamp timestamp = getPreviousSQRun(trans, processBU.getID(), invoiceBU.getID(), sqType);
                            if (timestamp != null)
                                prevRunDate = timestamp;
                        }
                        catch (Exception e)
                        {
                            ExceptionHandlerServer.handle(e);
                        }
                    }

                    // By default, save SQ header. Depending on SQ type
                    // and settings below, set it true or false.
                    boolean save = true;

                    if (sqType == -5 ||
                            sqType == 13 ||
                            (sqType == 1 && sqItemsInCirc_DBA) ||
                            sqType == 1000)
                    {
                        save = false;
                    }

                    // Load the existing statusquoheader.
                    if (sqHeaderID > -1 && (sqType == 1 ||
                            sqType == 7 ||
                            sqType == 14 ||
                            sqType == 15)
                    )
                    {
                        sqHeader = new StatusQuoHeader(sqHeaderID);
                        pdStatusQuoHeader.loadInfo(trans, sqHeader);
                    }

                    // Statusquoheader already exists.
                    if ((sqType == 5 && sqHeaderID > -1) ||
                            (
                                    (sqType == 1 ||
                                            sqType == 7 ||
                                            sqType == 14 ||
                                            sqType == 15
                                    ) && sqHeaderID > -1))
                    {
                        if (sqType == 5)
                        {
                            sqHeader = new StatusQuoHeader(sqHeaderID);
                            pdStatusQuoHeader.loadInfo(trans, sqHeader);
                        }

                        if (sqType != 5)
                        {
                            // Types 1 and 7 move from sub type 1 to 2, and types 14 and 15 move
                            // from sub type 0 to 2. No data is recreated, and the pair is skipped.
                            if ((sqType == 1 ||
                                    sqType == 7) && (sqHeader.getSubType() == 1))
                            {
                                sqHeader.setSubType(2);
                                pdStatusQuoHeader.store(trans, sqHeader);
                                continue;
                            }
                            else if (
                                    (sqType == 14 ||
                                            sqType == 15) && sqHeader.getSubType() == 0)
                            {
                                sqHeader.setSubType(2);
                                pdStatusQuoHeader.store(trans, sqHeader);
                                continue;
                            }
                            else
                            {
                                logOk.addMessageLinePlusNewLine(res.getString("msgStatusQuo_was_run"));
                                continue;
                            }
                        }
                    }
                    else
                    {
                        // For all other types, any existing header means this pair has already
                        // been done for this date.
                        if (sqHeaderID > -1)
                        {
                            logOk.addMessageLinePlusNewLine(res.getString("msgStatusQuo_was_run"));
                            continue;
                        }
                        // Try to create statusquoheader.
                        try
                        {
                            // No statusquoheader for residual value history
                            if ((sqType != 1000))
                            {
                                // Normal items in circulation and type 14 always store their
                                // header. Other types pass save, so the DBA items run gets an
                                // unsaved header.
                                if (
                                        (sqType == 1 && !sqItemsInCirc_DBA) ||
                                                sqType == 14)
                                    sqHeader = createSQHeader(trans, processBU, invoiceBU, sqType, sqDate, true, plantprocess.getAbsLogProcessJob());
                                else
                                    sqHeader = createSQHeader(trans, processBU, invoiceBU, sqType, sqDate, save, plantprocess.getAbsLogProcessJob());
                            }
                        }
                        catch (UniqueConstrainedException uce)
                        {
                            logOk.addMessageLinePlusNewLine(res.getString("msgStatusQuo_was_run"));
                            continue;
                        }
                    }

                    // Reset the circulation totals once, before the first SQ is done.
                    if (first)
                    {
                        if (sqType == 1 || sqType == 14)
                        {
                            stmtPLPC.executeUpdate();
                            stmtPLPC.close();
                            trans.commit();
                            first = false;
                        }
                    }

                    // Do the SQ
                    switch (sqType)
                    {
                        case -5:
                            // The residual value run is refused when the history module is
                            // present, and the history run (1000) requires it, so only one of the
                            // two works on a plant. plantCode holds the plant code only after a
                            // type 7 summary has run on this object.
                            if (AppServer.getInstance().hasModule(plantCode, "RESIDUALVALUEHISTORY"))
                            {
                                logFailed.addMessageLinePlusNewLine(res.getString("msgRESIDUALVALUEHISTORYModule"));
                                break;
                            }

                            writeLogSQResidualValueBegin(logOk, sqHeader);
                            int[] result = runSQResidualValue(trans, sqHeader, logOk, sqFreezeResidualValue, plantprocess);
                            countSQResidualValueOK += result[0];
                            countSQResidualValueFailed += result[1];
                            break;

                        case 1:
                        case 14:

                            if (sqItemsInCirc_DBA)
                                createSQItemsInCirculation(trans, sqHeader, logOk, logFailed, sqOnWearerLevel, invoiceReplacements, invoiceSubstitutes, plantprocess.getPlant(), true);
                            else
                                createSQItemsInCirculation(trans, sqHeader, logOk, logFailed, sqOnWearerLevel, invoiceReplacements, invoiceSubstitutes, plantprocess.getPlant());

                            // The variation update reads the rows created just above, so it must
                            // come after the create call.
                            updateVariationSQItemsInCirculation(trans, sqHeader);

                            atLeastOneSQWasRun = true;
                            logOk.addMessageLinePlusNewLine(res.getString("msgStatusQuo_run_OK"));

                            break;

                        case 2:
                            createSQSetsInCirculation(trans, sqHeader, logOk, logFailed, sqSetOnWearerLevel, sqCompressedOnSize, updateWICW, plantprocess.getPlant());
                            updateVariationSQSetsInCirculation(trans, sqHeader, sqSetOnWearerLevel);
                            break;

                        case 3:
                            createSQWearer(trans, sqHeader, chargeLockersInUse, logOk, logFailed);
                            updateVariationSQWearer(trans, sqHeader);
                            break;

                        case 4:
                            createSQQuantity(trans, sqHeader, logOk, logFailed, prevRunDate);
                            break;

                        case 5:
                            // Results are indexed as circulation, stock, changed customer owned
                            // and price. They add up across all pairs for the lease summary.
                            long[] resultLease = createSQLease(trans, sqHeader, logOk, logFailed, runFromInvoiceGeneration, customerID);
                            countSQLeaseCirc += resultLease[0];
                            countSQLeaseStock += resultLease[1];
                            countSQLeaseChangedCO += resultLease[2];
                            countSQLeasePrice += resultLease[3];
                            break;

                        case 6:
                            long[] resultStockCharge = createSQStockCharge(trans, sqHeader, logOk, logFailed);
                            countSQStockChargeCustomerOwned += resultStockCharge[0];
                            countSQStockChargeLease += resultStockCharge[1];
                            break;

                        case 7:
                        case 15:
                            createSQMatsInCirculation(trans, plantprocess.getPlant(), sqHeader, logOk, logFailed);
                            updateVariationSQMatsInCirculation(trans, sqHeader);
                            break;

                        case 8:
                            // A date is passed containing the date of the last run of SQ
                            updateSQOnSiteInventory(trans, sqHeader, new Date(prevRunDate.getTime()));
                            break;

                        case 9:
                            createSQCostsPBA(trans, sqHeader, logOk, logFailed);
                            break;

                        case 12:
                            // Commission extension 0 selects the basic commission status quo. Any
                            // other value selects the extension.
                            if (commissionExtension == 0)
                                createSQCommission(trans, sqHeader, logOk, logFailed);
                            else
                                createSQCommissionExtension(trans, sqHeader, logOk, logFailed);
                            break;

                        case 13:
                            createSQMaxItemsInCirculation(trans, sqHeader, logOk, logFailed);
                            atLeastOneSQWasRun = true;
                            logOk.addMessageLinePlusNewLine(res.getString("msgStatusQuo_run_OK"));
                            break;

                        case 1000:
                            if (!AppServer.getInstance().hasModule(plantCode, "RESIDUALVALUEHISTORY"))
                            {
                                logFailed.addMessageLinePlusNewLine(res.getString("msgNoRESIDUALVALUEHISTORYModule"));
                                break;
                            }

                            runSQResidualValueHistory(trans, sqHeader, logOk, logFailed,
                                    plantprocess.getAbsLogProcessJob().getID());

                            break;
                    }

                    if (save)
                    {
                        // Delete Statusquo Header if no data was writen to disk.
                        if (!deleteSQHeader(trans, sqHeader))
                        {
                            // Update Statusquo Header
                            updateSQHeader(trans, sqHeader);

                            atLeastOneSQWasRun = true;
                            logOk.addMessageLinePlusNewLine(res.getString("msgStatusQuo_run_OK"));
                        }
                        else
                            logOk.addMessageLinePlusNewLine(res.getString("msgStatusQuo_no_data"), 2);

                        logOk.addMessageLinePlusNewLine("");
                    }

                }

                // Write summaries to log.
                if (atLeastOneSQWasRun)
                {
                    logOk.addMessageLinePlusNewLine("");
                    logOk.addMessageLinePlusNewLine(res.getString("msgStatusQuo_summary"));
                    logOk.addMessageLinePlusNewLine("");

                    switch (sqType)
                    {
                        case -5:
                            writeLogSQResidualValueEnd(logOk, countSQResidualValueOK, countSQResidualValueFailed);
                            break;

                        case 1:
                            writeLogSQItemsInCirculation(trans, plantprocess.getPlant().getID(), sqType, sqDate, logOk);
                            break;

                        case 2:
                            writeLogSQSetsInCirculation(trans, plantprocess.getPlant().getID(), sqType, sqDate, logOk);
                            break;

                        case 3:
                            writeLogSQWearer(trans, plantprocess.getPlant().getID(), sqType, sqDate, logOk);
                            break;

                        case 4:
                            writeLogSQQuantity(trans, plantprocess.getPlant().getID(), sqType, sqDate, logOk);
                            break;

                        case 5:
                            writeLogSQLease(logOk, countSQLeaseCirc, countSQLeaseStock, countSQLeaseChangedCO, countSQLeasePrice);
                            break;

                        case 6:
                            writeLogSQStockCharge(logOk, countSQStockChargeCustomerOwned, countSQStockChargeLease);
                            break;

                        case 7:
                            // This is the only place plantCode is set in this method.
                            plantCode = plantprocess.getPlant().getCode();
                            writeLogSQMatsInCirculation(trans, plantprocess.getPlant().getID(), sqType, sqDate, logOk);
                            break;

                        case 9:
                            writeLogSQCostsPBA(trans, plantprocess.getPlant().getID(), sqType, sqDate, logOk);
                            break;

                        case 13:
                            writeLogSQMaxItemsInCirculation(trans, plantprocess.getPlant().getID(), sqType, sqDate, logOk);
                            break;
                    }
                }
            }
            else
            {
                // Fill the AR aging for every business unit of the plant
                ArrayList businessUnits = pdBusinessUnit.getAllBusinessUnitsOfPlant(trans, plantprocess.getPlant().getID());
                if (businessUnits != null && businessUnits.size() != 0)
                {
                    Iterator it = businessUnits.iterator();
                    while (it.hasNext())
                    {
                        BusinessUnit bu = (BusinessUnit) it.next();
                        processBU = bu;
                        invoiceBU = bu;

                        logOk.addMessageLinePlusNewLine("");
                        logOk.addMessageLinePlusNewLine(res.getString("msgStatusQuo_BU") + " " + processBU.getCode() + "/" + invoiceBU.getCode());

                        long sqHeaderID = -1;
                        // This lookup result is replaced by the created header's ID below. An
                        // earlier run is detected only through the unique constraint during header
                        // creation.
                        sqHeaderID = pdStatusQuoHeader.existsStatusQuoForDate(trans, plantprocess.getPlant(),
                                new Date(plantprocess.getLastRun().getTime()), plantprocess.getFrequency(),
                                sqType, invoiceBU.getID(), processBU.getID(), -1L, -2L);

                        try
                        {
                            sqHeader = createSQHeader(trans, processBU, invoiceBU, sqType, sqDate, true, plantprocess.getAbsLogProcessJob());
                        }
                        catch (UniqueConstrainedException uce)
                        {
                            logOk.addMessageLinePlusNewLine(res.getString("msgStatusQuo_was_run"));
                            continue;
                        }

                        sqHeaderID = sqHeader.getID();
                        // The aging procedure gets the header, the transaction's system user and
                        // the process job ID, and it commits per unit. Units done before a failure
                        // stay committed.
                        if (sqHeaderID > 0)
                        {
                            CallableStatement stmtARAging = null;
                            try
                            {
                                stmtARAging = conn.prepareCall("{call FILLSQARAGING(?, ?, ?)}");
                                stmtARAging.setLong(1, sqHeaderID);
                                long sysUserID = trans.getSysUserID();
                                stmtARAging.setLong(2, sysUserID);
                                stmtARAging.setLong(3, plantprocess.getAbsLogProcessJob().getID());
                                stmtARAging.execute();
                                trans.commit();
                            }
                            finally
                            {
                                if (stmtARAging != null)
                                    stmtARAging.close();
                            }
                        }
                    }
                }
                else
                {
                    // With no business units, the message goes to both logs, and nothing is
                    // created.
                    logOk.addMessageLinePlusNewLine(res.getString("msgSQ_24"), 3);
                    logFailed.addMessageLinePlusNewLine(res.getString("msgSQ_24"), 3);
                }
            }

        }
        catch (Exception ex)
        {
            // Log exception
            if (logFailed != null && processBU != null && invoiceBU != null)
            {
                logOk.addMessageLinePlusNewLine(res.getString("msgSQ_2") + " " + processBU.getID() + "/" + invoiceBU.getID() + "/" + sqDate, 3);
                logFailed.addMessageLinePlusNewLine(res.getString("msgSQ_2") + " " + processBU.getID() + "/" + invoiceBU.getID() + "/" + sqDate, 3);
            }

            ExceptionHandlerServer.handleWithLogOnly(ex, "Error");

            // Rollback transaction
            trans.rollback();

            // Only ServerArchipelException reaches the caller. Any other exception is logged, then
            // ends the method normally after the rollback.
            if (ex instanceof ServerArchipelException)
            {
                ServerArchipelException sae = (ServerArchipelException) ex;
                throw sae;
            }
        }
        finally
        {
            try
            {
                // This runs on every path. Closing stmtPLPC again after the close following its
                // update is allowed by JDBC.
                DbUtils.close(rs, stmt);
                if (stmtPLPC != null)
                    stmtPLPC.close();
            }
            catch (Exception ex)
            {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }

    /**
	 * 	Creates a status quo header for the given business units, type and date
	 *  and stores it if requested.
 	 */
	private StatusQuoHeader createSQHeader(Transaction trans, BusinessUnit processBU, BusinessUnit invoiceBU, int sqType, Date sqDate, boolean save, AbsLogProcessJob absLogProcessJob) throws ServerArchipelException {
		StatusQuoHeader sqHeader = new StatusQuoHeader(-1L);
		
		sqHeader.setSubType(0);
		
		//...Some requested types are stored as another type, partly with subtype 1.
		if(sqType == 14) {
			sqHeader.setSubType(1);
			sqType = 1;
		}

		if(sqType == 15) {
			sqHeader.setSubType(1);
			sqType = 7;
		}

		if(sqType == 16) {

			sqType = 14;
		}
		
		sqHeader.setProcessBusinessUnit(processBU);
		
		// Without the invoice check the header is invoiced to the process business unit.
		if(checkInvoicedBU) {
			sqHeader.setInvoiceBusinessUnit(invoiceBU);
		}
		else {
			sqHeader.setInvoiceBusinessUnit(processBU);
		}
		
		sqHeader.setStatusQuoDate(sqDate);
		sqHeader.setStatusQuoType(sqType);
		sqHeader.setTotalQuantity(0);
		
		sqHeader.setYear(ABSUtil.getYearNumberOfWeek(sqDate));
		sqHeader.setMonth(ABSUtil.getMonthNumber(sqDate));
		sqHeader.setWeek(ABSUtil.getWeekNumber(sqDate));

		sqHeader.setAbsLogProcessJob(absLogProcessJob);
		
		// When save is false the header keeps ID -1 and is not written.
		if(save) {
			pdStatusQuoHeader.createInfo(trans, sqHeader);
		}	
		
		return sqHeader;
	}

	/**
	 * 	Deletes a status quo header if it has no child records.
 	 */
	private boolean deleteSQHeader(Transaction trans, StatusQuoHeader sqHeader) throws ServerArchipelException {
		Connection conn = trans.getConnection();
		PreparedStatement stmt = null;
		String table = null;
		boolean result = false;
		
		try{
			// Only types with a child table can be deleted; for any other type the table stays
			// null, nothing is run and false is returned.
			switch(sqHeader.getStatusQuoType()) {
				case 1:
					table = "sqitemincirculation";
					break;
					
				case 2:
					table = "SQSETINCIRCULATION";
					break;	
					
				case 3:
					table = "sqwearer";
					break;	
					
				case 4:			
					table = "sqstockquantity";
					break;	
			
				case 5:
					table = "sqlease";
					break;
					
				case 6:
					table = "SQSTOCKCHARGE";
					break;
					
				case 7:
					table = "SQMATINCIRCULATION";
					break;			

				case 8:
					table = "SQONSITEINVENTORY";
					break;			

				case 9:
					table = "SQCOSTSPBA";
					break;			
	
				case 12:
					table = "SQCOMMISSION";
					break;			


				default:
					break;
			}					
			
			if(table != null) {
				// The header is removed only when no line of its type refers to it, so a header
				// with lines is kept and false is returned.
				stmt = conn.prepareStatement("delete from statusquoheader where statusquoheader_id = ? and " +
						"			not exists (select line.statusquoheader_id " +
						"                  from " + table + " line " +
						"								where line.statusquoheader_id = statusquoheader.statusquoheader_id)");
				
				stmt.setLong(1,sqHeader.getID());
	
				result = (stmt.executeUpdate() > 0);
			}	
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			// Errors while closing are ignored so they cannot hide the original outcome.
			try { DbUtils.close(stmt); } catch (Exception ex) {}
		}
		
		return result;
	}

	
	/**
	 * 	Updates a status quo header with the total of quantities of its child records.
 	 */
	private void updateSQHeader(Transaction trans, StatusQuoHeader sqHeader) throws ServerArchipelException {
		Connection conn = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try{
			switch(sqHeader.getStatusQuoType()) {
				case 1:
					// With sqItemsInCirc_DBA set, no statement is prepared for type 1 and the
					// total is not updated.
					if (!sqItemsInCirc_DBA)
                        stmt = conn.prepareStatement("select sum(totalcircinv) from sqitemincirculation where statusquoheader_id = ?");
					break;
					
				case 2:
					stmt = conn.prepareStatement("select sum(TOTALCIRCINV)+ sum(FREECIRCINV) from SQSETINCIRCULATION where statusquoheader_id = ?");
					break;
					
				case 3:
					stmt = conn.prepareStatement("select sum(activewearers) from sqwearer where statusquoheader_id = ?");
					break;
					
				case 4:
					stmt = conn.prepareStatement("select sum(qtyonstock) from sqstockquantity where statusquoheader_id = ?");
					break;
					
				case 5:
					stmt = conn.prepareStatement("select sum(quantity) from SQLEASE where statusquoheader_id = ?");
					break;
					
				case 6:
					stmt = conn.prepareStatement("select sum(quantity) from SQSTOCKCHARGE where statusquoheader_id = ?");
					break;
			
				case 7:
					stmt = conn.prepareStatement("select sum(qtyRented)+sum(qtyFreeSeason)+sum(qtyRentStop) from SQMATINCIRCULATION where statusquoheader_id = ?");
					break;			

				case 8:
					stmt = conn.prepareStatement("select sum(averageinventoryqty) from SQONSITEINVENTORY where statusquoheader_id = ?");
					break;			

				case 9:
					stmt = conn.prepareStatement("select sum(processedqty) + sum(circulatinginventory) + sum(soldqty) from SQCOSTSPBA where statusquoheader_id = ?");
					break;			

	
				default:
					break;
			}	
			
			if(stmt != null) {
				stmt.setLong(1,sqHeader.getID());
					
				rs = stmt.executeQuery();
				
				// An aggregate query always returns one row; a sum over no lines is null and
				// getInt reads it as 0.
				if (!rs.next())
					throw new ExhaustedResultSetException(res.getString("No_data_found"));
					
				// The sum is added to the existing total rather than replacing it, so calling this
				// twice counts the lines twice.
				sqHeader.setTotalQuantity(sqHeader.getTotalQuantity() + rs.getInt(1));
	
				pdStatusQuoHeader.storeInfo(trans, sqHeader);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try { DbUtils.close(rs,stmt); } catch (Exception ex) {}
		}
	}

	
	/**
	 * 	Creates the employment status quo records (SQWearer).
 	 */
	private void createSQWearer(Transaction trans, StatusQuoHeader sqHeader, int chargeLockersInUse, ScheduledProcessLogFile logOk, ScheduledProcessLogFile logFailed) throws ServerArchipelException {
		Connection conn = trans.getConnection();
		PreparedStatement stmtCustomer = null;
		PreparedStatement stmtDip = null;
		PreparedStatement stmtWearer = null;
		ResultSet rsCustomer = null;
		ResultSet rsDip = null;
		ResultSet rsWearer = null;
		long customerID = 0;
		long dipID = 0;
		long wearerFunctionID = 0;
		ArrayList sqWearerList = new ArrayList();
		SQWearer auxSQWearer = new SQWearer();
		DistributionPoint auxDip = new DistributionPoint();
		WearerFunction auxWearerFunction = new WearerFunction();
		auxSQWearer.setDistributionPoint(auxDip);
		boolean firstWearerOfCustomer = true;
		long wearerID = 0;
		long prevWearerID = -1;
		long lockerID = 0;
		Date dateActive = null;
		Date dateInactive = null;
		boolean weHasGarments = true;
		long[] lockersPerWearer = new long[5];
		// Status used to count unique items in circulation when lockers are charged by use.
		long statusInCirculationID = AppServer.getInstance().getStatusID("UI", "20", session.getLocale());
		int countItemsInCirc = 0;
		
		try{
			//...Statement to retrieve the customer IDs.
			stmtCustomer = conn.prepareStatement("select ca.customer_id, min(ca.processbusinessunit_id), min(ca.invoicebusinessunit_id) " +
					"	from wearer w, customeractivities ca " +
					"	where w.customer_id = ca.customer_id and " +
					"				ca.processbusinessunit_id = ? "
						+ (checkInvoicedBU ? " and ca.invoicebusinessunit_id = ? " : "") +
					"	group by ca.customer_id, ca.activity_id, ca.processbusinessunit_id " +
					"	having ca.activity_id = (select min(cx.activity_id) " +
					"                           from customeractivities cx " +
					"								where cx.customer_id = ca.customer_id) and " +
					"					ca.processbusinessunit_id = (select min(cy.processbusinessunit_id) " +
					"                                       from customeractivities cy " +
					"							            where cy.customer_id = ca.customer_id and " +
					"									            cy.activity_id = ca.activity_id)");
			
			//...Statement to retrieve the distribution points IDs of a customer.
			stmtDip = conn.prepareStatement("select distinct we.distributionpoint_id, dip.department_id, we.wearerfunction_id " +
					"	from wearer w, weareremployment we, distributionpoint dip " +
					"	where w.wearer_id = we.wearer_id and " +
					"       we.distributionpoint_id = dip.distributionpoint_id and " +
					"       w.customer_id = ?");
			
			//...Statement to retrieve the wearer employments of a customer.
			stmtWearer = conn.prepareStatement("select we.distributionpoint_id, we.weareremployment_id, w.wearer_id, " +
					"				w.dateactive, w.dateinactive, l.locker_id, " +
					"				coalesce((select sum( case wi.circinventory+wi.freeofchargeqty when 0 then 0 else 1 end ) " +
					"					from wearerinventory wi where wi.weareremployment_id = we.weareremployment_id), 0), " +
					"				we.wearerfunction_id " 
					+ (chargeLockersInUse == 1 ? 
					"				, (select count(nui.nonuniqueitem_id) from nonuniqueitem nui, wearerinventory wi " +
					"					  where we.locker_id is not null and  " +
					"						  		nui.wearerinventory_id = wi.wearerinventory_id and  " +
					"							  	wi.weareremployment_id = we.weareremployment_id) countNUI, " +
					"				  (select count(ui.uniqueitem_id) from uniqueitem ui, uniqueitemnonpool uinp " +
					"					  where we.locker_id is not null and " +
					"						  		ui.uniqueitem_id = uinp.uniqueitem_id and " +
					"							  	uinp.weareremployment_id = we.weareremployment_id and " +
					"								  ui.status_id = ?) countUI "
					: "") +
					"	from weareremployment we left outer join locker l on we.locker_id = l.locker_id  " +
					"      , wearer w " +
					"	where we.wearer_id = w.wearer_id and  " +
					"				w.customer_id = ? " +
					"	order by w.wearer_id, we.sequencenumber");
			
			stmtCustomer.setLong(1, sqHeader.getProcessBusinessUnit().getID());

			// The invoice business unit is bound only when the extra condition was added to the
			// customer query above.
			if(checkInvoicedBU) {
				stmtCustomer.setLong(2, sqHeader.getInvoiceBusinessUnit().getID());
			}
			
			rsCustomer = stmtCustomer.executeQuery();
			
			while(rsCustomer.next()) {
				// All per-customer state is reset here; sqWearerList holds the groups of only the
				// current customer before they are stored.
				firstWearerOfCustomer = true;
				sqWearerList.clear();
				customerID = rsCustomer.getLong(1);
				
				stmtDip.setLong(1, customerID);
				rsDip = stmtDip.executeQuery();
				
				while(rsDip.next()) {
					SQWearer sqWearer = new SQWearer();
					
					sqWearer.setCustomer(new Customer(customerID));
					sqWearer.setDistributionPoint(new DistributionPoint(rsDip.getLong(1)));
					sqWearer.setDepartment(new Department(rsDip.getLong(2)));

					wearerFunctionID = rsDip.getLong(3);
					
					// The function is only set when the column is not null, so groups without a
					// function keep a null function for sorting and matching.
					if(!rsDip.wasNull()) {
						sqWearer.setWearerFunction(new WearerFunction(rsDip.getLong(3)));
					}
	
					sqWearer.setStatusQuoHeader(sqHeader);
					sqWearerList.add(sqWearer);
				}
				
				Collections.sort(sqWearerList, new SQWearerComparator(null));
					
				// The in-circulation status parameter comes first only when the locker subqueries
				// are part of the statement, so the customer ID shifts from parameter 1 to 2.
				int idx = 1;
				
				if(chargeLockersInUse == 1) {
					stmtWearer.setLong(idx++, statusInCirculationID);
				}	
				
				stmtWearer.setLong(idx++, customerID);

				rsWearer = stmtWearer.executeQuery();
				
				while (rsWearer.next()) {
					dipID = rsWearer.getLong(1);
					rsWearer.getLong(2);
					wearerID = rsWearer.getLong(3);
					dateActive = rsWearer.getDate(4);
					dateInactive = rsWearer.getDate(5);
					lockerID = rsWearer.getLong(6);
					// Column 7 counts inventory lines whose circulating plus free quantity is not
					// zero, e.g. lines with 3 and 0 give 1, so the employment has garments.
					weHasGarments = (rsWearer.getLong(7) > 0);
					wearerFunctionID = rsWearer.getLong(8);

					if(chargeLockersInUse == 1) {
						countItemsInCirc =  rsWearer.getInt(9) + rsWearer.getInt(10);
					}
					else {
						countItemsInCirc =  1;
					}
					
					// The locker slots are reset only when the wearer changes, so a locker shared
					// by several employments of one wearer is counted once. Each wearer can track
					// at most five distinct lockers; a sixth is still counted but not remembered,
					// so it may be counted again on a later row.
					if(prevWearerID != wearerID) {
						for(int i = 0;i < lockersPerWearer.length;i++) {
							lockersPerWearer[i] = -1;
						}
					}
					
					// A wearer is active when the status quo date lies between the active and
					// inactive dates, both ends inclusive.
					boolean activeWearer = (ABSUtil.compareSQLDates(dateActive, sqHeader.getStatusQuoDate()) <= 0 && ABSUtil.compareSQLDates(sqHeader.getStatusQuoDate(), dateInactive) <= 0);
					
					auxDip.setID(dipID);

					// A function ID below 1 (including a null column read as 0) is treated as no
					// function, so the probe matches groups without a function.
					if(wearerFunctionID < 1) {
						auxSQWearer.setWearerFunction(null);
					}
					else {
						auxWearerFunction.setID(wearerFunctionID);
						auxSQWearer.setWearerFunction(auxWearerFunction);
					}

					// The binary search only works because the list was sorted with an equal
					// comparator just above; the probe reuses one mutable SQWearer whose
					// distribution point and function are overwritten per row. A negative index
					// means no matching group, so the employment is not counted at all.
					int index = Collections.binarySearch(sqWearerList, auxSQWearer, new SQWearerComparator(null));

					if(index >= 0) {
						SQWearer sq = (SQWearer)sqWearerList.get(index);
						
						// Rows come ordered by wearer and sequence number, so only the first row
						// of each wearer counts towards the wearer totals; later employments of
						// the same wearer only add to the employment totals. The
						// firstWearerOfCustomer check keeps the first row of a new customer from
						// matching the last wearer of the previous one.
						if(!firstWearerOfCustomer && wearerID == prevWearerID) {
							//...Do nothing, just count the employment regardless if active or not.
							;
						}
						else { 
							//...This is the first employment of the wearer, count if he/she is active.
							if(activeWearer) {
								sq.setActiveWearers(1 + sq.getActiveWearers());
							}

							if(!activeWearer) {
								sq.setInactiveWearers(1 + sq.getInactiveWearers());
							}
						
							if(activeWearer && weHasGarments) {
								sq.setActiveWearersWithGarments(1 + sq.getActiveWearersWithGarments());
							}
						}							
						
						//...Count if employment is active.
						if(activeWearer) {
							sq.setActiveEmployments(1 + sq.getActiveEmployments());
						}
						
						//...Count if employment is active and has garments.
						if(activeWearer && weHasGarments) {
							sq.setActiveEmploymentsWithGarments(1 + sq.getActiveEmploymentsWithGarments());
						}	
						
						//...Count if employment is not active.
						if(!activeWearer) {
							sq.setInactiveEmployments(1 + sq.getInactiveEmployments());
						}
	
						if(activeWearer && sq.getWearerFunction() != null) {
							if(sq.getWearerFunction().getID() == wearerFunctionID) {
								sq.setActiveWearersWithFunction(1 + sq.getActiveWearersWithFunction());
							}							
						}
											
						// A locker counts as in use only if the employment has a locker and, when
						// lockers are charged by use, at least one item is in circulation for it;
						// otherwise the count is fixed at 1 so any assigned locker counts.
						if(lockerID > 0 && countItemsInCirc > 0) {
							int ind = -1;
	
							for(int i = 0;i < lockersPerWearer.length;i++) {
								if(lockersPerWearer[i] == lockerID) {
									ind = i;
									break;
								}
							}
								
							if(ind == -1) {
								for(int i = 0;i < lockersPerWearer.length;i++) {
									if(lockersPerWearer[i] == -1) {
										lockersPerWearer[i] = lockerID;
										break;
									}
								}
								
								sq.setLockersInUse(1 + sq.getLockersInUse());
							}
						}	
						
						firstWearerOfCustomer = false;
						prevWearerID = wearerID;
						
					}
				}
				
				if (sqWearerList != null && sqWearerList.size() > 0) {
					Iterator it = sqWearerList.iterator();
					
					while (it.hasNext()) {
						SQWearer currentSQWearer = (SQWearer) it.next();
						try{
							pdSQWearer.createInfo(trans, currentSQWearer);
						} catch(Exception e) {							
							ExceptionHandlerServer.addToLog("Fail to create sqWearer "+currentSQWearer);							
							
							//...Close the statements before passing the error on.
							if (stmtCustomer != null) {
								stmtCustomer.close();
							}

							if (stmtDip != null) {
								stmtDip.close();
							}
							
							if (stmtWearer != null) {
								stmtWearer.close();
							}
							
							throw e;
						}
					}
				}
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				if (rsCustomer != null) {
				    rsCustomer.close();
				}

				if (rsDip != null) {
				    rsDip.close();
				}

				if (rsWearer != null) {
				    rsWearer.close();
				}

			    if (stmtCustomer != null) {
			        stmtCustomer.close();
			    }

			    if (stmtDip != null) {
			        stmtDip.close();
			    }
			    
			    if (stmtWearer != null) {
			        stmtWearer.close();
			    }
			}
			catch(Exception ex) {
			}
		}
	}

    /**
     * Write the status quo of the items in circulation to the log.
     */
    private void writeLogSQItemsInCirculation(Transaction trans, long plantID, int sqType, Date sqDate,
								  ScheduledProcessLogFile logOk) throws ServerArchipelException{
		
		Connection conn = trans.getConnection();
		PreparedStatement stmt = null;	
		PreparedStatement stmtAux = null;	
		ResultSet rs = null;
		ResultSet rsAux = null;
		long auxQtyBeyondLifeTime = 0;
		long auxVariationQtyBeyondLifeTime = 0;
		
		// The auxiliary query has to run before the main one because its two totals are added into
		// the rented-per-piece line of the main output.
		try {

			// pieces beyond their lifetime that are still charged after depreciation
			stmtAux = conn.prepareStatement("select coalesce(sum(beyondlifetimecirc), 0), coalesce(sum(variationbeyondlifetimecirc), 0) " + 
			                                "\tfrom statusquoheader a, sqitemincirculation b, businessunit c " +
			                                "\twhere a.statusquoheader_id = b.statusquoheader_id and " +
						                    "\t\t\t\ta.processbusinessunit_id = c.businessunit_id and " +
						                    "\t\t\t\tc.plant_id = ? and a.statusquotype = ? and a.statusquodate = ? and " + 
			                                "       b.beyondlifetimecirc > 0 and b.chargeafterdepreciation = 'Y' ");
			stmtAux.setLong(1,plantID);
			stmtAux.setInt(2,sqType);
			stmtAux.setDate(3,sqDate);
			rsAux = stmtAux.executeQuery();
			// An aggregate query with no group by always returns exactly one row, so next() is not
			// checked; coalesce turns an empty match into 0 rather than null.
			rsAux.next();
			auxQtyBeyondLifeTime = rsAux.getLong(1);
			auxVariationQtyBeyondLifeTime = rsAux.getLong(2);
			
			stmt = conn.prepareStatement("select sum(maxinv), sum(totalcircinv), sum(qtyrentedperpiece), sum(qtyrentedother), " + 
											"\t\t\t\tsum(freeissuedcircinv), sum(cogcircinv), sum(freeseasoncircinv), sum(beyondlifetimecirc), " +
											"\t\t\t\tsum(variationmaxinv), sum(variationtotalcircinv), sum(variationrentedperpiece), sum(variationrentedother), " + 
											"\t\t\t\tsum(variationfreeissuedcircinv), sum(variationcogcircinv), sum(variationfreeseasoncircinv), " +
			                                "       sum(variationbeyondlifetimecirc), " +
			                                "       sum(qtycustomerrentstop), sum(qtyrentstop), " +
			                                "       sum(variationqtycustomerrentstop), sum(variationqtyrentstop), " +
			                                "       sum(qtyrentemblem), sum(variationqtyrentemblem), " +
			                                "       sum(qtyreplacement), sum(variationqtyreplacement), " +
			                                "       sum(qtyassigned), sum(variationqtyassigned), " +
			                                "       sum(qtyrenteddepositstock), sum(variationrenteddepositstock), " +
			                                "       sum(qtysubstitute), sum(variationqtysubstitute) " +
											"\tfrom statusquoheader a, sqitemincirculation b, businessunit c " +
											"\twhere a.statusquoheader_id = b.statusquoheader_id and " +
											"\t\t\t\ta.processbusinessunit_id = c.businessunit_id and " +
											"\t\t\t\tc.plant_id = ? and a.statusquotype = ? and a.statusquodate = ? ");
			stmt.setLong(1,plantID);
			stmt.setInt(2,sqType);
			stmt.setDate(3,sqDate);
			rs = stmt.executeQuery();
			// This aggregate always yields one row, but without coalesce the sums are null when no
			// status quo matches, and getLong then reads them as 0, so an empty plant, type or
			// date logs all zeros.
			rs.next();
			logOk.addLineSQ("",res.getString("msgColCurrent"), res.getString("msgColVariation"));
			logOk.addLineSQ(res.getString("msgSQ_3"), String.valueOf(rs.getLong(1)),String.valueOf(rs.getLong(9)));
			logOk.addLineSQ(res.getString("msgSQ_4"), String.valueOf(rs.getLong(2)),String.valueOf(rs.getLong(10)));
			// The per-piece rented figure gets the beyond-lifetime pieces still charged after
			// depreciation added on, from the first query; the variation column gets the matching
			// variation sum. Example: 120 rented per piece plus 8 beyond lifetime logs 128.
			logOk.addLineSQ(res.getString("msgSQ_5"), String.valueOf(rs.getLong(3) + auxQtyBeyondLifeTime),String.valueOf(rs.getLong(11) + auxVariationQtyBeyondLifeTime));
			logOk.addLineSQ(res.getString("msgSQ_6"), String.valueOf(rs.getLong(4)),String.valueOf(rs.getLong(12)));
			logOk.addLineSQ(res.getString("msgSQ_7"), String.valueOf(rs.getLong(5)),String.valueOf(rs.getLong(13)));
			logOk.addLineSQ(res.getString("msgSQ_8"), String.valueOf(rs.getLong(6)),String.valueOf(rs.getLong(14)));
			logOk.addLineSQ(res.getString("msgSQ_9"), String.valueOf(rs.getLong(7)),String.valueOf(rs.getLong(15)));
			logOk.addLineSQ(res.getString("msgSQ_10"), String.valueOf(rs.getLong(8)),String.valueOf(rs.getLong(16)));
			// Columns 17 to 20 are paired crosswise: the current values are 17 and 18, the
			// variations 19 and 20, matching the order in the select list.
			logOk.addLineSQ(res.getString("msgSQ_101"), String.valueOf(rs.getLong(17)),String.valueOf(rs.getLong(19)));
			logOk.addLineSQ(res.getString("msgSQ_102"), String.valueOf(rs.getLong(18)),String.valueOf(rs.getLong(20)));
			logOk.addLineSQ(res.getString("msgSQ_103"), String.valueOf(rs.getLong(21)),String.valueOf(rs.getLong(22)));
			logOk.addLineSQ(res.getString("msgSQ_104"), String.valueOf(rs.getLong(23)),String.valueOf(rs.getLong(24)));
			// Rows are written out of column order: columns 27 and 28 go under msgSQ_115 before
			// columns 25 and 26 under msgSQ_114. Keep each label paired with its column pair, not
			// with the order of the select list.
			logOk.addLineSQ(res.getString("msgSQ_115"), String.valueOf(rs.getLong(27)),String.valueOf(rs.getLong(28)));
			logOk.addLineSQ(res.getString("msgSQ_114"), String.valueOf(rs.getLong(25)),String.valueOf(rs.getLong(26)));
			logOk.addLineSQ(res.getString("msgSQ_116"), String.valueOf(rs.getLong(29)),String.valueOf(rs.getLong(30)));
			
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			// Each result set is closed before its statement. A failing close skips the remaining
			// closes in this block.
			try {
				DbUtils.close(rs);
				if (rsAux!=null) rsAux.close();
				DbUtils.close(stmt);
				if (stmtAux!=null) stmtAux.close();
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
	}

    
    /**
     * Write the status quo of the sets in circulation to the log.
     */
    private void writeLogSQSetsInCirculation(Transaction trans, long plantID, int sqType, Date sqDate,
							  	 ScheduledProcessLogFile logOk) throws ServerArchipelException{
    	
    	Connection conn = trans.getConnection();
		PreparedStatement stmt = null;	
		ResultSet rs = null;
		
		try {
    		
    		stmt = conn.prepareStatement("select sum(numberemploymentscharge), sum(variationemploymentscharge), " +
    		                             "sum(numberemploymentsfree) , sum(variationemploymentsfree), " + 
										 "  sum(maxinv), sum(variationmaxinv), " + 
										 " sum(totalcircinv) , sum(variationtotalcircinv), " +
										 " sum(freemaxinv),  sum(variationfreemaxinv), " +
										 "  sum(freecircinv),  sum(variationfreecircinv), " +
										 "sum(numberemploymentsrentstop), sum(variationemploymentsrentstop), " +
										 "sum(numberemplcustrentstop), sum(variationemplcustrentstop) " +
										 "from statusquoheader a, SQSETINCIRCULATION b, businessunit c " +
										 " where a.statusquoheader_id = b.statusquoheader_id and " +
										 " a.processbusinessunit_id = c.businessunit_id and " +
										 " c.plant_id = ? and a.statusquotype = ? and a.statusquodate = ? " );
    		stmt.setLong(1, plantID);
			stmt.setInt(2,sqType);
			stmt.setDate(3,sqDate);
			rs = stmt.executeQuery();
			rs.next();
			logOk.addLineSQ("",res.getString("msgColCurrent"), res.getString("msgColVariation"));
			logOk.addLineSQ(res.getString("msgSQ_11"),String.valueOf(rs.getLong(1)),String.valueOf(rs.getLong(2)));
			logOk.addLineSQ(res.getString("msgSQ_12"),String.valueOf(rs.getLong(3)),String.valueOf(rs.getLong(4)));
			logOk.addLineSQ(res.getString("msgSQ_13"),String.valueOf(rs.getLong(5)),String.valueOf(rs.getLong(6)));	
			logOk.addLineSQ(res.getString("msgSQ_14"),String.valueOf(rs.getLong(7)),String.valueOf(rs.getLong(8)));	
			logOk.addLineSQ(res.getString("msgSQ_15"),String.valueOf(rs.getLong(9)),String.valueOf(rs.getLong(10)));
			logOk.addLineSQ(res.getString("msgSQ_16"),String.valueOf(rs.getLong(11)),String.valueOf(rs.getLong(12)));
			logOk.addLineSQ(res.getString("msgSQ_161"),String.valueOf(rs.getLong(13)),String.valueOf(rs.getLong(14)));
			logOk.addLineSQ(res.getString("msgSQ_162"),String.valueOf(rs.getLong(15)),String.valueOf(rs.getLong(16)));
			
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				// Errors while closing are ignored here, unlike in the items method.
				DbUtils.close(rs, stmt);	        
			} catch (Exception ex) {				
			}
		}
    }

    /**
     * Write the status quo of the stock quantities to the log.
     */
    private void writeLogSQQuantity(Transaction trans, long plantID, int sqType, Date sqDate,
									ScheduledProcessLogFile logOk) throws ServerArchipelException{
    	
    	Connection conn = trans.getConnection();
		PreparedStatement stmt = null;	
		ResultSet rs = null;
    	    	
		try {
			
			stmt = conn.prepareStatement("select sum(qtynew), sum(qtyused), sum(qtynewreserved), sum(qtyusedreserved), " +
											"  sum(qtyordered)," +
											"sum(qtyassignednew)," +
											"sum(qtyassignedused)," +
											"sum(qtysalenew),sum(qtysaleused)," +
											"sum(qtyreceivednew),sum(qtyreceivedused)," +
											"sum(qtyreturnedfromcircnew),sum(qtyreturnedfromcircused)," +
											"sum(qtyragfromstocknew),sum(qtyragfromstockused)," +
											"sum(qtyreturntosuppliernew),sum(qtyreturntosupplierused)" +
											"from statusquoheader a, sqstockquantity b, businessunit c " +
											" where a.statusquoheader_id = b.statusquoheader_id and " +
											" a.processbusinessunit_id = c.businessunit_id and " +
											" c.plant_id = ? and a.statusquotype = ? and a.statusquodate = ? ");
			stmt.setLong(1, plantID);
			stmt.setInt(2,sqType);
			stmt.setDate(3,sqDate);
			rs = stmt.executeQuery();
			rs.next();
	        logOk.addMessageLinePlusNewLine(res.getString("msgSQ_25"));
			// rightPad of a single dash to 77 characters draws the rule across the full table
			// width.
			logOk.addMessageLinePlusNewLine(ABSUtil.rightPad("-",77,'-'));
			// The header has no colon, so its column titles sit one character to the left of the
			// values below them.
			logOk.addMessageLinePlusNewLine(ABSUtil.rightPad(res.getString("msgSQ_26"),43,' ') + ABSUtil.rightPad(res.getString("msgSQ_27"),13,' ') + ABSUtil.rightPad(res.getString("msgSQ_28"),21,' '));
			logOk.addMessageLinePlusNewLine(ABSUtil.rightPad("-",77,'-'));
			logOk.addMessageLinePlusNewLine(ABSUtil.rightPad(res.getString("msgSQ_29"),43,' ') + ":" + ABSUtil.rightPad(String.valueOf(rs.getLong(1)),13,' ') + ABSUtil.rightPad(String.valueOf(rs.getLong(2)),21,' '));
			logOk.addMessageLinePlusNewLine(ABSUtil.rightPad(res.getString("msgSQ_30"),43,' ') + ":" + ABSUtil.rightPad(String.valueOf(rs.getLong(3)),13,' ') + ABSUtil.rightPad(String.valueOf(rs.getLong(4)),21,' '));
			// The ordered quantity has no second value, so this row fills only the first column.
			logOk.addMessageLinePlusNewLine(ABSUtil.rightPad(res.getString("msgSQ_31"),43,' ') + ":" + ABSUtil.rightPad(String.valueOf(rs.getLong(5)),13,' '));
			logOk.addMessageLinePlusNewLine(ABSUtil.rightPad(res.getString("msgSQ_32"),43,' ') + ":" + ABSUtil.rightPad(String.valueOf(rs.getLong(6)),13,' ') + ABSUtil.rightPad(String.valueOf(rs.getLong(7)),21,' '));
			logOk.addMessageLinePlusNewLine(ABSUtil.rightPad(res.getString("msgSQ_33"),43,' ') + ":" + ABSUtil.rightPad(String.valueOf(rs.getLong(8)),13,' ') + ABSUtil.rightPad(String.valueOf(rs.getLong(9)),21,' '));
			logOk.addMessageLinePlusNewLine(ABSUtil.rightPad(res.getString("msgSQ_34"),43,' ') + ":" + ABSUtil.rightPad(String.valueOf(rs.getLong(10)),13,' ') + ABSUtil.rightPad(String.valueOf(rs.getLong(11)),21,' '));
			logOk.addMessageLinePlusNewLine(ABSUtil.rightPad(res.getString("msgSQ_35"),43,' ') + ":" + ABSUtil.rightPad(String.valueOf(rs.getLong(12)),13,' ') + ABSUtil.rightPad(String.valueOf(rs.getLong(13)),21,' '));
			logOk.addMessageLinePlusNewLine(ABSUtil.rightPad(res.getString("msgSQ_36"),43,' ') + ":" + ABSUtil.rightPad(String.valueOf(rs.getLong(14)),13,' ') + ABSUtil.rightPad(String.valueOf(rs.getLong(15)),21,' '));
			logOk.addMessageLinePlusNewLine(ABSUtil.rightPad(res.getString("msgSQ_37"),43,' ') + ":" + ABSUtil.rightPad(String.valueOf(rs.getLong(16)),13,' ') + ABSUtil.rightPad(String.valueOf(rs.getLong(17)),21,' '));
			logOk.addMessageLinePlusNewLine(ABSUtil.rightPad("-",77,'-'));
			
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				DbUtils.close(rs, stmt);	        
			} catch (Exception ex) {				
			}
		}         
    }

    
    /**
     * Write the status quo of the wearers to the log.
     */
    private void writeLogSQWearer(Transaction trans, long plantID, int sqType, Date sqDate,
			  	 ScheduledProcessLogFile logOk) throws ServerArchipelException{
    	
    	Connection conn = trans.getConnection();
		PreparedStatement stmt = null;	
		ResultSet rs = null;
    	
		try {
			
			stmt = conn.prepareStatement("select sum(activewearers), sum(variationactivewearers), " +
											"sum(activewearerswithgarm), sum(variationactivewearerswithgarm), " +
											"  sum(inactivewearers), sum(variationinactivewearers), " + 
											" sum(activeemployments), sum(variationactiveemployments), " + 
											"sum(activeemploymentswithgarm), sum(variationactiveemploywithgarm), " + 
											"sum(inactiveemployments), sum(variationinactiveemployments), " +
											"sum(lockersinuse),  sum(variationlockersinuse), " +
                                            "sum(activewearerswithfunction), sum(variationactivewearerswithfunc) " + 
											"from statusquoheader a, sqwearer b, businessunit c " +
											" where a.statusquoheader_id = b.statusquoheader_id and " +
											" a.processbusinessunit_id = c.businessunit_id and " +
											" c.plant_id = ? and a.statusquotype = ? and a.statusquodate = ? " );  
			stmt.setLong(1, plantID);
			stmt.setInt(2,sqType);
			stmt.setDate(3,sqDate);
			rs = stmt.executeQuery();
			rs.next();
			// The header label is an empty string padded to 45 characters, so the column titles
			// sit above the values.
			logOk.addLineSQ(ABSUtil.rightPad("",45,' '),res.getString("msgColCurrent"), res.getString("msgColVariation"));
			logOk.addLineSQ(ABSUtil.rightPad(res.getString("msgSQ_17"),45,' '),String.valueOf(rs.getLong(1)),String.valueOf(rs.getLong(2)));
			logOk.addLineSQ(ABSUtil.rightPad(res.getString("msgSQ_18"),45,' '),String.valueOf(rs.getLong(3)),String.valueOf(rs.getLong(4)));
			logOk.addLineSQ(ABSUtil.rightPad(res.getString("msgSQ_19"),45,' '),String.valueOf(rs.getLong(5)),String.valueOf(rs.getLong(6)));	
			logOk.addLineSQ(ABSUtil.rightPad(res.getString("msgSQ_20"),45,' '),String.valueOf(rs.getLong(7)),String.valueOf(rs.getLong(8)));
			logOk.addLineSQ(ABSUtil.rightPad(res.getString("msgSQ_21"),45,' '),String.valueOf(rs.getLong(9)),String.valueOf(rs.getLong(10)));	
			logOk.addLineSQ(ABSUtil.rightPad(res.getString("msgSQ_22"),45,' '),String.valueOf(rs.getLong(11)),String.valueOf(rs.getLong(12)));
			logOk.addLineSQ(ABSUtil.rightPad(res.getString("msgSQ_23"),45,' '),String.valueOf(rs.getLong(13)),String.valueOf(rs.getLong(14)));
			// msgSQ_38 follows msgSQ_23 and belongs to the last two columns, the active wearers
			// with function.
			logOk.addLineSQ(ABSUtil.rightPad(res.getString("msgSQ_38"),45,' '),String.valueOf(rs.getLong(15)),String.valueOf(rs.getLong(16)));
			
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				DbUtils.close(rs, stmt);	        
			} catch (Exception ex) {				
			}
		}
    }

   /**
    * Recomputes changesperweek as maxinventory minus the number of customer-owned items in
    * circulation, for example 5 - 3 = 2. Only rows that have at least one such item and a
    * billing-method-1 product line with changesperweek 'Y' are changed.
    */
   private void updateWearerInventories(Transaction trans, StatusQuoHeader sqHeader) throws ServerArchipelException
   {
      Connection conn = trans.getConnection();
      PreparedStatement stmt = null;
      try
      {
         String sqlStatement = "update wearerinventory "+
            "set changesperweek = maxinventory - "+
            "(select count(*) "+
            "from uniqueitemnonpool uinp, uniqueitem ui "+
            "where uinp.wearerinventory_id = wearerinventory.wearerinventory_id and "+
            "uinp.uniqueitem_id = ui.uniqueitem_id and "+
            "ui.customerowned = 'Y' and "+
            "ui.status_id = ?) "+
            "where exists (select we.weareremployment_id "+
            "from weareremployment we, wearer w, productlistpercustomer plpc "+
            "where we.weareremployment_id = wearerinventory.weareremployment_id and "+
            "we.wearer_id = w.wearer_id and "+
            "plpc.productlistpercustomer_id = "+
            PDProductListPerCustomer.getSelectPLPCStatement("w.customer_id",
                                                            "wearerinventory.product_id",
                                                            "wearerinventory.sizedefinition_id",
                                                            "?", "wearerinventory.finishingmethod_id", "?")+" and "+
                                   "plpc.billingmethod = 1 and "+
                                   "plpc.changesperweek = 'Y' and "+
                                   "plpc.chargewashesonlyforcog = ? and "+
                                   getSQLExistsActivitiesProcessOrInvoiced("wearerinventory.product_id",
                                                                           "w.customer_id",
                                                                           "?","?")+" ) and "+
            "exists (select uinp.uniqueitem_id "+
            "from uniqueitemnonpool uinp, uniqueitem ui "+
            " where uinp.wearerinventory_id = wearerinventory.wearerinventory_id and "+
            "uinp.uniqueitem_id = ui.uniqueitem_id and "+
            "ui.customerowned = 'Y' and "+
            "ui.status_id = ?)";

         // Status "20" of the "UI" group is used both in the SET subquery and in the final EXISTS,
         // so the same ID is bound twice.
         long statusInCircID = AppServer.getInstance().getStatusID("UI","20", session.getLocale());
         stmt = conn.prepareStatement(sqlStatement);
         // Bind order must follow the placeholders in sqlStatement exactly, including the ones
         // emitted by getSelectPLPCStatement. A new "?" anywhere shifts every later index.
         int row = 1;
         stmt.setLong(row++, statusInCircID);
         stmt.setDate(row++, sqHeader.getStatusQuoDate());
         stmt.setDate(row++, sqHeader.getStatusQuoDate());
         stmt.setLong(row++, sizeStarID);
         stmt.setDate(row++, sqHeader.getStatusQuoDate());
         stmt.setDate(row++, sqHeader.getStatusQuoDate());
         stmt.setInt(row++, 3);
         stmt.setLong(row++, sqHeader.getProcessBusinessUnit().getID());

         // The invoiced business unit placeholder exists only when checkInvoicedBU is set, so it
         // is bound only then. Otherwise the last index would point to the wrong parameter.
         if(checkInvoicedBU)
            stmt.setLong(row++, sqHeader.getInvoiceBusinessUnit().getID());

         stmt.setLong(row++, statusInCircID);
         stmt.executeUpdate();
      }
      catch(Exception ex)
      {
         ExceptionHandlerServer.handle(ex);
      }
      finally
      {
         try { DbUtils.close(stmt); } catch(Exception ex){}
      }
   }

   /**
    * Writes one SQSetInCirculation row per result row, running the query once for each customer
    * the business units process and invoice. When updateWICW is set, wearer inventories are
    * recalculated first so the query sees the new changesperweek.
    */
   private void createSQSetsInCirculation(Transaction trans,
                                          StatusQuoHeader sqHeader,
                                          ScheduledProcessLogFile logOk,
                                          ScheduledProcessLogFile logFailed,
                                          boolean sqSetOnWearerLevel,
                                          boolean sqCompressedOnSize,
                                          boolean updateWICW,
                                          Plant plant) throws ServerArchipelException
   {
      if(updateWICW)
         updateWearerInventories(trans, sqHeader);


      SQSetInCirculation sq = new SQSetInCirculation();
      Connection conn = trans.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      int inactivePLPC = 0;
      ArrayList customers = null;
      Customer currentCustomer = null;


      try
      {
         // If the setting cannot be read, inactivePLPC stays 0, and the query then uses the
         // variant without the DATEINACTIVE check.
         inactivePLPC = AppServer.getInstance().getIntSettingValue(plant, "SQINACTIVEPLPC");
      }
      catch(Exception ex)
      {
         ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
      }

      try
      {
         customers = pdCustomer.getAllCustomersProcessedAndInvoicedByBU(trans,
                                sqHeader.getProcessBusinessUnit().getID(),
                                checkInvoicedBU ? sqHeader.getInvoiceBusinessUnit().getID() : -1);
      }
      catch(Exception ex)
      {
         ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
      }
      // A failed or empty customer lookup leaves nothing to iterate, so no rows are created.
      if(customers == null)
         customers = new ArrayList();

      Iterator it = customers.iterator();

      try
      {
         // The statement is prepared once and re-bound for each customer. Only the customer ID
         // changes between runs.
         stmt = prepareSQSetsInCirculation(conn, sqSetOnWearerLevel, sqCompressedOnSize, inactivePLPC);
         while(it.hasNext())
         {
            // The dialect-specific binds come first, because their placeholders sit in the select
            // list ahead of the temporary rent-stop subquery.
            int param = 1;

            if(ServerMgr.getInstance().getServerType() == 0)
                param = getBindSQSetsInCirculationOracle(stmt, param, sqHeader);
            else
                param = getBindSQSetsInCirculationMSSql(stmt, param, sqHeader);

            // Year and week feed f_isinyearweeklifespan in the rent-stop count subquery.
            stmt.setInt(param++, sqHeader.getYear());
            stmt.setInt(param++, sqHeader.getWeek());
            // This date is for "? between wi.dateactive and wi.dateinactive".
            stmt.setDate(param++, sqHeader.getStatusQuoDate());
            stmt.setLong(param++, sqHeader.getProcessBusinessUnit().getID());

            if(checkInvoicedBU)
               stmt.setLong(param++, sqHeader.getInvoiceBusinessUnit().getID());

            // In compressed mode, the first coalesce branch needs DATEACTIVE and DATEINACTIVE
            // dates before the size-star placeholder.
            if(sqCompressedOnSize)
            {
               stmt.setDate(param++, sqHeader.getStatusQuoDate());
               stmt.setDate(param++, sqHeader.getStatusQuoDate());
            }
            stmt.setLong(param++, sizeStarID);
            stmt.setDate(param++, sqHeader.getStatusQuoDate());

            // This is the same as sqCompressedOnSize || inactivePLPC == 2. Both SQL variants then
            // have a DATEINACTIVE placeholder right after DATEACTIVE.
            if((!sqCompressedOnSize && inactivePLPC == 2) || sqCompressedOnSize)
               stmt.setDate(param++, sqHeader.getStatusQuoDate());

            // Status of the unique-item branch of the union, followed by the startrentdate of the
            // non-unique branch.
            stmt.setLong(param++, AppServer.getInstance().getStatusID("UI","20", session.getLocale()));
            stmt.setDate(param++, sqHeader.getStatusQuoDate());
            currentCustomer = (Customer)it.next();
            // The customer is bound last to match "and d.customer_id = ?".
            stmt.setLong(param++, currentCustomer.getID());

            rs = stmt.executeQuery();

            try
            {
               // The same sq instance is reused for every row, so fillDefaultValues resets it
               // before each fill.
               while(rs.next())
               {
                  sq.fillDefaultValues();
                  sq.setStatusQuoHeader(sqHeader);
                  sq.setCustomer(new Customer(rs.getLong(1)));
                  sq.setDepartment(new Department(rs.getLong(2)));
                  sq.setDistributionPoint(new DistributionPoint(rs.getLong(3)));
                  sq.setProduct(new Product(rs.getLong(4)));
                  sq.setSizeDefinition(new SizeDefinition(rs.getLong(5)));
                  sq.setFinishingMethod(new FinishingMethod(rs.getLong(6)));
                  sq.setChangesPerWeek(rs.getInt(7));
                  sq.setMaxInv(rs.getLong(8));
                  sq.setTotalCircInv(rs.getLong(9));
                  // A set with no circulating inventory is recorded with zero changes per week.
                  if(sq.getTotalCircInv() == 0)
                     sq.setChangesPerWeek(0);
                  sq.setFreeMaxInv(rs.getLong(10));
                  sq.setFreeCircInv(rs.getLong(11));
                  long countWearerInv = rs.getLong(12);
                  long countCharge = rs.getLong(13);
                  long countWearerInvRentStop = rs.getLong(14);
                  long countCustomerRentStop = rs.getLong(15);

                  sq.setNumberEmplCustRentStop(countCustomerRentStop);
                  sq.setNumberEmploymentsCharge(countCharge);
                  sq.setNumberEmploymentsRentStop(countWearerInvRentStop);
                  // Free employments are what remain after charged and both kinds of rent stop.
                  // For example, 10 - 4 - 1 - 2 = 3.
                  sq.setNumberEmploymentsFree(countWearerInv - countCharge - countCustomerRentStop - countWearerInvRentStop);
                  // Column 16 is selected only when grouping on wearer level, so it is read only
                  // then.
                  if(sqSetOnWearerLevel)
                  {
                     sq.setWearerEmployment(new WearerEmployment(rs.getLong(16)));
                  }
                  else
                     sq.setWearerEmployment(null);
                  pdSQSetsInCirculation.create(trans, sq);

               } // end WHILE next

            } // end TRY

            catch(ExhaustedResultSetException exc) { }
            catch(Exception ex) { ExceptionHandlerServer.handle(ex); }
         }// end while

      }
      catch(Exception ex)
      {
         ExceptionHandlerServer.handle(ex);
      }
      finally
      {
         try
         {
            if(rs != null)
               rs.close();
            if(stmt != null)
               stmt.close();
         }
         catch (Exception exc){}
      }
   }

   /**
    * Builds an EXISTS clause that requires a customer activity for the product's group in the
    * given processing business unit. When checkInvoicedBU is set, it also requires the given
    * invoicing business unit. The arguments are inserted as SQL text, so the callers pass column
    * names or "?".
    */
   private String getSQLExistsActivitiesProcessOrInvoiced(
                                String product,
                                String customer,
                                String processedBU,
                                String invoicedBU)
   {
      if(checkInvoicedBU)
         return "exists (\tselect g.customer_id \n"+
                "         from product e, productgroup f, customeractivities g \n"+
                "         where "+product+" = e.product_id and  \n"+
                "               e.productgroup_id = f.productgroup_id and  \n"+
                "               "+absBEGIN+"f.activity_id"+absEND+" = "+
                      absBEGIN+"g.activity_id"+absEND+" and   \n"+

                "               "+customer+" = g.customer_id and  \n"+
                "               g.processbusinessunit_id = "+processedBU+" and   \n"+

                "               g.invoicebusinessunit_id = "+invoicedBU+" ) ";
      else
         return "exists ("+
                "  select g.customer_id \n"+
                "         from product e, productgroup f, customeractivities g \n"+
                "         where "+product+" = e.product_id and  \n"+
                "               e.productgroup_id = f.productgroup_id and  \n"+
                "               "+absBEGIN+"f.activity_id"+absEND+" = "+
                      absBEGIN+"g.activity_id"+absEND+" and   \n"+

                "               "+customer+" = g.customer_id and  \n"+

                "               g.processbusinessunit_id = "+processedBU+" ) ";

   }

   /**
    * Builds the per-customer circulation query. Its placeholder order is what
    * createSQSetsInCirculation binds against, so any change here must be mirrored there.
    */
   private PreparedStatement prepareSQSetsInCirculation(Connection conn,
                                                        boolean sqSetOnWearerLevel,
                                                        boolean sqCompressedOnSize,
                                                        int inactivatePLPC)
      throws Exception
   {

      String sqlStatement = "";
      if(!sqCompressedOnSize)
      {
            // The select-list order is fixed: createSQSetsInCirculation reads columns 1 to 16 by
            // position. The dialect-specific fragment must supply columns 13 to 15 and end so that
            // the rent-stop count follows as column 15 or the last count.
            sqlStatement = "select d.customer_id, d.department_id, we.distributionpoint_id, wi.product_id, wi.sizedefinition_id, wi.finishingmethod_id, \n "+
                           "wi.changesperweek, sum(wi.maxinventory), sum (wi.circinventory), sum(wi.maxfreeofcharge), sum(wi.freeofchargeqty),  \n"+
                           "count(wi.wearerinventory_id), \n"+
                           (ServerMgr.getInstance().getServerType() == 0 ? getSQSetsInCirculationOracle() : getSQSetsInCirculationMSSql())+
                           "(select count(t.temporarygarmentrentstop_id) from temporarygarmentrentstop t \n"+
                           "           where t.customer_id = d.customer_id and \n"+
                           "                 "+dbo+"f_isinyearweeklifespan(startyear, startweek, ?, ?, endyear, endweek) = 1) \n"+

                           (sqSetOnWearerLevel ? ", wi.weareremployment_id " : "")+"\n"+
                    "from wearerinventory wi, weareremployment we, distributionpoint dp, department d \n"+
                    "where ? between wi.dateactive and wi.dateinactive and  \n"+
                    "wi.weareremployment_id = we.weareremployment_id and \n"+
                    "we.distributionpoint_id = dp.distributionpoint_id and \n"+
                    "dp.department_id = d.department_id and  \n"+
                    getSQLExistsActivitiesProcessOrInvoiced("wi.product_id", "d.customer_id", "?","?")+
                    " and "+
                    "wi.circinventory > 0 and  \n"+

                    (inactivatePLPC != 2 ?
                     " exists ( select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER \n"+
                     "where  CUSTOMER_ID = d.customer_id and PRODUCT_ID = wi.product_id and \n"+
                     "(SIZEDEFINITION_ID = wi.sizedefinition_id or SIZEDEFINITION_ID = ?) and \n"+
                     "FINISHINGMETHOD_ID = wi.finishingmethod_id and \n"+
                     "PRODUCTLISTPERCUSTOMER.DATEACTIVE <= ? and \n"+
                     "billingmethod = 1 \n" :

                     " exists ( select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER \n"+
                     "where  CUSTOMER_ID = d.customer_id and PRODUCT_ID = wi.product_id and \n"+
                     "(SIZEDEFINITION_ID = wi.sizedefinition_id or SIZEDEFINITION_ID = ?) and \n"+
                     "FINISHINGMETHOD_ID = wi.finishingmethod_id and \n"+
                     "PRODUCTLISTPERCUSTOMER.DATEACTIVE <= ? and \n"+
                     "(PRODUCTLISTPERCUSTOMER.DATEINACTIVE >= ? )"+
                     "and billingmethod = 1 \n" )+
                     ") and "+
                     "exists (select ui.uniqueitem_id from uniqueitemnonpool uinp, uniqueitem ui  \n"+
                                "             where uinp.wearerinventory_id = wi.wearerinventory_id and \n"+
                                "                   uinp.uniqueitem_id = ui.uniqueitem_id and \n"+
                                "                   ui.status_id = ? \n"+
                                "        union all \n"+
                                "        select nui.nonuniqueitem_id from nonuniqueitem nui \n"+
                     "              where nui.wearerinventory_id = wi.wearerinventory_id and \n"+
                     "                    nui.startrentdate <= ? ) \n"+
                     "       and d.customer_id = ? \n"+
                     "group by d.customer_id, d.department_id, we.distributionpoint_id, \n"+
                     "      "+(sqSetOnWearerLevel ? "wi.weareremployment_id, " : "")+"\n"+
                     "      wi.product_id , "+
                              "wi.sizedefinition_id, "+
                              "wi.finishingmethod_id "+
                              ", wi.changesperweek";
      }

      else   // sq compressed
      {
            // Compressed mode groups by the matched product line's size rather than the
            // inventory's size. Inventories covered by a size-star line therefore collapse into
            // one set, and changesperweek is summed.
            sqlStatement = "select d.customer_id, d.department_id, we.distributionpoint_id, wi.product_id, plpc.sizedefinition_id, wi.finishingmethod_id, \n"+
                           "sum(wi.changesperweek), sum(wi.maxinventory), sum (wi.circinventory), sum(wi.maxfreeofcharge), sum(wi.freeofchargeqty),  \n"+
                           "count(wi.wearerinventory_id), \n"+
                           (ServerMgr.getInstance().getServerType() == 0 ? getSQSetsInCirculationOracle() : getSQSetsInCirculationMSSql())+
                           "(select count(t.temporarygarmentrentstop_id) from temporarygarmentrentstop t \n"+
                           "  \t\t\t\t\twhere t.customer_id = d.customer_id and \n"+
                           "\t\t\t\t\t\t\t\t\t"+dbo+"f_isinyearweeklifespan(startyear, startweek, ?, ?, endyear, endweek) = 1) \n"+
                           (sqSetOnWearerLevel ? ", wi.weareremployment_id " : "")+"\n"+
                    "from wearerinventory wi, weareremployment we, distributionpoint dp, department d, productlistpercustomer plpc \n"+
                    "where ? between wi.dateactive and wi.dateinactive and  \n"+
                    "wi.weareremployment_id = we.weareremployment_id and \n"+
                    "we.distributionpoint_id = dp.distributionpoint_id and \n"+
                    "dp.department_id = d.department_id and  \n"+
                    getSQLExistsActivitiesProcessOrInvoiced("wi.product_id", "d.customer_id", "?","?")+
                    " and "+
                    "wi.circinventory > 0 and  \n"+
                    "plpc.productlistpercustomer_id = coalesce(\n"+
                     "(select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER \n"+
                     "where  CUSTOMER_ID = d.customer_id and PRODUCT_ID = wi.product_id and \n"+
                     "SIZEDEFINITION_ID = wi.sizedefinition_id and \n"+
                     "FINISHINGMETHOD_ID = wi.finishingmethod_id and \n"+
                     "PRODUCTLISTPERCUSTOMER.DATEACTIVE <= ? and \n"+
                     "PRODUCTLISTPERCUSTOMER.DATEINACTIVE >= ?), \n"+
                     "(select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER \n"+
                     "where CUSTOMER_ID = d.customer_id and PRODUCT_ID = wi.product_id and \n"+
                     "SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = wi.finishingmethod_id and \n"+
                     "PRODUCTLISTPERCUSTOMER.DATEACTIVE <= ? and \n"+
                     "PRODUCTLISTPERCUSTOMER.DATEINACTIVE >= ?)) and \n"+
                      "plpc.billingmethod = 1 and "+
                     "exists (select ui.uniqueitem_id from uniqueitemnonpool uinp, uniqueitem ui  \n"+
                                "             where uinp.wearerinventory_id = wi.wearerinventory_id and \n"+
                                "                   uinp.uniqueitem_id = ui.uniqueitem_id and \n"+
                                "                   ui.status_id = ? \n"+
                                "        union all \n"+
                                "        select nui.nonuniqueitem_id from nonuniqueitem nui \n"+
                     "              where nui.wearerinventory_id = wi.wearerinventory_id and \n"+
                     "                    nui.startrentdate <= ? ) \n"+
                     "\t\t\t\tand d.customer_id = ? \n"+
                     "group by d.customer_id, d.department_id, we.distributionpoint_id, \n"+
                     "      "+(sqSetOnWearerLevel ? "wi.weareremployment_id, " : "")+"\n"+
                     "      wi.product_id , "+
                              "plpc.sizedefinition_id, "+
                              "wi.finishingmethod_id"+
                              ", wi.changesperweek";
      }

      return conn.prepareStatement(sqlStatement);
   }

    
    /**
     * Oracle column fragment appended into a larger select, producing two sums per group: the
     * count of inventory lines chargeable at the status quo date, and the count inside a temporary
     * rent stop. It relies on aliases wi and d from the enclosing query and takes five
     * placeholders, bound by getBindSQSetsInCirculationOracle.
     */
    private String getSQSetsInCirculationOracle()
    {
        return(
        " sum((select count(w.wearerinventory_id) \n" +
        "   \tfrom wearerinventory w \n" +
        "\t    where w.wearerinventory_id = wi.wearerinventory_id and \n" +
        "\t\t\t\t\t(not (? between w.temporaryrentstopstartdate and w.temporaryrentstopenddate) or \n" +
        "\t\t\t\t\t      (nvl(w.temporaryrentstopstartdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') and nvl(w.temporaryrentstopenddate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy'))) and \n" +
        "\t\t\t\t\tnot exists (select t.temporarygarmentrentstop_id from temporarygarmentrentstop t \n" +
        "\t\t\t  \t\t\t\t\t\t\twhere t.customer_id = d.customer_id and \n" +
        "\t\t\t\t\t\t\t\t\t\t\tf_isinyearweeklifespan(startyear, startweek, ?, ?, endyear, endweek) = 1) " +
        "and    (w.season_id is null or " +
        "exists " +
        "   (select s.season_id " +
        "    from season s, seasonweek sw where sw.season_id = s.season_id\r\n" +
        "            and s.season_id = w.season_id\r\n" +
        "            and sw.weeknumber = ?) or " +
        "exists\r\n" +
        "        (select 1\r\n" +
        "           from productlistpercustomer plpc,\r\n" +
        "                wearer                 wr,\r\n" +
        "                weareremployment       we\r\n" +
        "          where we.weareremployment_id = w.weareremployment_id\r\n" +
        "            and we.wearer_id = wr.wearer_id\r\n" +
        "            and plpc.customer_id = wr.customer_id\r\n" +
        "            and plpc.product_id = w.product_id\r\n" +
        "            and (plpc.sizedefinition_id = w.sizedefinition_id or\r\n" +
        "                plpc.sizedefinition_id =\r\n" +
        "                (select s.sizedefinition_id\r\n" +
        "                    from sizedefinition s\r\n" +
        "                   where s.code = '*'))\r\n" +
        "            and plpc.finishingmethod_id = w.finishingmethod_id\r\n" +
        "            and plpc.dateactive < sysdate\r\n" +
        "            and plpc.dateinactive > sysdate\r\n" +
        "            and plpc.seasonalrent in (0, 2))) )),  " +
    
        " sum((select count(w.wearerinventory_id) \n" +
        "   \tfrom wearerinventory w \n" +
        "\t    where w.wearerinventory_id = wi.wearerinventory_id and \n" +
        "\t\t\t\t\t\t? between w.temporaryrentstopstartdate and w.temporaryrentstopenddate)), " +
        "\n");
    }

    
    /**
     * Binds the five placeholders of the Oracle fragment in textual order: date, year, week for
     * the rent-stop lifespan check, week again for the season-week match, then the date for the
     * rent-stop count. Returns the next free index so the caller can keep binding after the
     * fragment.
     */
    private int getBindSQSetsInCirculationOracle(PreparedStatement stmt, int firstParam, StatusQuoHeader sqHeader)
            throws java.sql.SQLException
    {
        int param = firstParam;
        stmt.setDate(param++, sqHeader.getStatusQuoDate());
        stmt.setInt(param++, sqHeader.getYear());
        stmt.setInt(param++, sqHeader.getWeek());
        stmt.setInt(param++, sqHeader.getWeek());
        stmt.setDate(param++, sqHeader.getStatusQuoDate());
        return(param);
    }

    
    /**
     * SQL Server form of the same two sums, pushed into database functions, with four placeholders
     * and the same wi and d aliases expected from the outer query.
     */
    private String getSQSetsInCirculationMSSql()
    {
        return("sum(dbo.SQSETSINCIRCULATION_QTYCHARGE(wi.wearerinventory_id, d.customer_id, ?, ?, ?)), \n" +
               "sum(dbo.SQSETSINCIRCULATION_QTYRENTSTOP(wi.wearerinventory_id, ?)), \n");
    }

    
    /**
     * Same contract as the Oracle binder but with four parameters, because the functions need the
     * week only once. The two fragments are not interchangeable; the binder must match the
     * fragment used.
     */
    private int getBindSQSetsInCirculationMSSql(PreparedStatement stmt, int firstParam, StatusQuoHeader sqHeader)
            throws java.sql.SQLException
    {
        int param = firstParam;
        stmt.setDate(param++, sqHeader.getStatusQuoDate());
        stmt.setInt(param++, sqHeader.getYear());
        stmt.setInt(param++, sqHeader.getWeek());
        stmt.setDate(param++, sqHeader.getStatusQuoDate());
        return(param);
    }

    
    /**
     * Fills the variation columns of this header's SQSETINCIRCULATION rows against the most recent
     * other header of the same business unit and type. Without an earlier header, every variation
     * equals the current value. Every step's errors go to ExceptionHandlerServer instead of
     * propagating.
     */
    private void updateVariationSQSetsInCirculation(Transaction trans, StatusQuoHeader sqHeader, boolean sqSetOnWearerLevel)
            throws ServerArchipelException
    {
        Connection conn = trans.getConnection();
        PreparedStatement stmt = null, stmtCurrAndPrev = null, stmtPrev = null, stmtCurr = null, stmtUpd = null;
        ResultSet rs = null, rsCurrAndPrev = null, rsPrev = null, rsCurr = null;
        SQSetInCirculation sq = new SQSetInCirculation();
        boolean oldSQHeaderFound = false;
        long oldSQHeaderID = 0;
        
        try
        {
            // Prepared once and reused for both the current-and-previous pass and the current-only
            // pass. Parameter order is the six variation columns, the two rent-stop variations,
            // user, timestamp, then the row id.
            stmtUpd = conn.prepareStatement("update SQSETINCIRCULATION \tset  VARIATIONEMPLOYMENTSCHARGE\t = ?,  \t\t\t VARIATIONEMPLOYMENTSFREE\t  = ?,   \t\t\t VARIATIONMAXINV\t  = ? , \t\t\t VARIATIONTOTALCIRCINV\t  = ?,   \t\t\t VARIATIONFREEMAXINV\t  = ?,  \t\t\t VARIATIONFREECIRCINV\t  = ?,         variationemplcustrentstop = ?,       variationemploymentsrentstop = ?,       systemuser_id = ?, timestamp = ? \twhere SQSETINCIRCULATION_ID = ?");
            
            // search previous SQHeader based on business unit and SQ date
            stmt = conn.prepareStatement("select x.statusquoheader_id from statusquoheader x " +
                    "\twhere x.statusquoheader_id != ? and " +
                    "\t\t\t\tx.processbusinessunit_id = ? and  " + (checkInvoicedBU ? 
                        " x.invoicebusinessunit_id = ? and  " : "") +
                    "\t\t\t\tx.statusquotype = ? " +
                    "\torder by x.statusquodate desc");
            stmt.setLong(1, sqHeader.getID());
            stmt.setLong(2, sqHeader.getProcessBusinessUnit().getID());
            int idx = 3;
            if (checkInvoicedBU)
            {
                // Falls back to the process business unit when no invoice unit is set, so the
                // filter never binds null.
                stmt.setLong(idx++, sqHeader.getInvoiceBusinessUnit() != null
                        ? sqHeader.getInvoiceBusinessUnit().getID() : sqHeader.getProcessBusinessUnit().getID());
            }
            stmt.setInt(idx++, sqHeader.getStatusQuoType());
            rs = stmt.executeQuery();
            
            oldSQHeaderFound = false;
            try
            {
                // Only the first row is used; ordering by date descending makes it the latest
                // earlier header. An empty result is turned into ExhaustedResultSetException and
                // swallowed, leaving oldSQHeaderFound false.
                if (rs.next())
                {
                    oldSQHeaderID = rs.getLong(1);
                    oldSQHeaderFound = true;
                }
                else
                {
                    throw new ExhaustedResultSetException("No Old SQHeader Found");
                }
            }
            catch (ExhaustedResultSetException erse)
            {
            }
            catch (Exception e)
            {
                ExceptionHandlerServer.handle(e);
            }
            
            // change and create SQSetInCirculation
            if ( oldSQHeaderFound )
            {
                // Three queries: rows present in both headers, rows only in the previous one, and
                // rows only in the current one. Column 1 of the first and third is the row id,
                // columns 2 to 9 the eight variations in update order.
                stmtCurrAndPrev = prepareVariationSQSetsCurrentAndPrevious(conn, sqSetOnWearerLevel);
                stmtPrev = prepareVariationSQSetsPrevious(conn, sqSetOnWearerLevel);
                stmtCurr = prepareVariationSQSetsCurrent(conn, sqSetOnWearerLevel);
                
                // Current header first, then old, here and for stmtCurr; stmtPrev below takes them
                // the other way round.
                stmtCurrAndPrev.setLong(1, sqHeader.getID());
                stmtCurrAndPrev.setLong(2, oldSQHeaderID);
                rsCurrAndPrev = stmtCurrAndPrev.executeQuery();
                try
                {
                    while(rsCurrAndPrev.next())
                    {
                        stmtUpd.setLong(1, rsCurrAndPrev.getLong(2));
                        stmtUpd.setLong(2, rsCurrAndPrev.getLong(3));
                        stmtUpd.setLong(3, rsCurrAndPrev.getLong(4));
                        stmtUpd.setLong(4, rsCurrAndPrev.getLong(5));
                        stmtUpd.setLong(5, rsCurrAndPrev.getLong(6));
                        stmtUpd.setLong(6, rsCurrAndPrev.getLong(7));
                        stmtUpd.setLong(7, rsCurrAndPrev.getLong(8));
                        stmtUpd.setLong(8, rsCurrAndPrev.getLong(9));
                        stmtUpd.setLong(9, trans.getSysUserID());
                        stmtUpd.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
                        stmtUpd.setLong(11, rsCurrAndPrev.getLong(1));
                        stmtUpd.executeUpdate();
                    }
                }
                catch (Exception e2)
                {
                    ExceptionHandlerServer.handle(e2);
                }
                
                stmtPrev.setLong(1, oldSQHeaderID);
                stmtPrev.setLong(2, sqHeader.getID());
                rsPrev = stmtPrev.executeQuery();
                try
                {
                    while(rsPrev.next())
                    {
                        // The same sq object is reused per row; loadInfo overwrites it, so every
                        // field must be reset before createInfo.
                        sq.setID(rsPrev.getLong(1));
                        pdSQSetsInCirculation.loadInfo(trans, sq);
                        // A row that vanished since the previous status quo is copied onto the new
                        // header with all counts zero and each variation the negated old count,
                        // e.g. old max inventory 12 gives variation -12.
                        sq.setStatusQuoHeader(sqHeader);
                        sq.setVariationEmploymentsCharge(-sq.getNumberEmploymentsCharge());
                        sq.setNumberEmploymentsCharge(0);
                        sq.setVariationEmploymentsFree(-sq.getNumberEmploymentsFree());
                        sq.setNumberEmploymentsFree(0);
                        sq.setVariationMaxInv(-sq.getMaxInv());
                        sq.setMaxInv(0);
                        sq.setVariationFreeMaxInv(-sq.getFreeMaxInv());
                        sq.setFreeMaxInv(0);
                        sq.setVariationFreeCircInv(-sq.getFreeCircInv());
                        sq.setFreeCircInv(0);
                        sq.setVariationTotalCircInv(-sq.getTotalCircInv());
                        sq.setTotalCircInv(0);
                        sq.setVariationEmplCustRentStop(-sq.getNumberEmplCustRentStop());
                        sq.setNumberEmplCustRentStop(0);
                        sq.setVariationEmploymentsRentStop(-sq.getNumberEmploymentsRentStop());
                        sq.setNumberEmploymentsRentStop(0);
                        pdSQSetsInCirculation.createInfo(trans, sq);
                    }
                }
                catch (ExhaustedResultSetException erse)
                {
                }
                catch (Exception e)
                {
                    ExceptionHandlerServer.handle(e);
                }
                
                stmtCurr.setLong(1, sqHeader.getID());
                stmtCurr.setLong(2, oldSQHeaderID);
                rsCurr = stmtCurr.executeQuery();
                try
                {
                    while(rsCurr.next())
                    {
                        stmtUpd.setLong(1, rsCurr.getLong(2));
                        stmtUpd.setLong(2, rsCurr.getLong(3));
                        stmtUpd.setLong(3, rsCurr.getLong(4));
                        stmtUpd.setLong(4, rsCurr.getLong(5));
                        stmtUpd.setLong(5, rsCurr.getLong(6));
                        stmtUpd.setLong(6, rsCurr.getLong(7));
                        stmtUpd.setLong(7, rsCurr.getLong(8));
                        stmtUpd.setLong(8, rsCurr.getLong(9));
                        stmtUpd.setLong(9, trans.getSysUserID());
                        stmtUpd.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
                        stmtUpd.setLong(11, rsCurr.getLong(1));
                        stmtUpd.executeUpdate();
                    }
                }
                catch (Exception e)
                {
                    ExceptionHandlerServer.handle(e);
                }
            }
            // no previous SQ found, so the variations are the current values
            else
            {
                // With no previous header there is nothing to subtract from, so the variation is
                // the full current count, e.g. 7 chargeable employments gives variation 7.
                stmtCurr = conn.prepareStatement("select sqsetincirculation_id from sqsetincirculation " +
                 " where statusquoheader_id = ?");
                stmtCurr.setLong(1, sqHeader.getID());
                rsCurr = stmtCurr.executeQuery();
                try
                {
                    while(rsCurr.next())
                    {
                        sq.setID(rsCurr.getLong(1));
                        pdSQSetsInCirculation.loadInfo(trans, sq);
                  
                        sq.setVariationEmploymentsCharge(sq.getNumberEmploymentsCharge());
                        sq.setVariationEmploymentsFree(sq.getNumberEmploymentsFree());
                        sq.setVariationMaxInv(sq.getMaxInv());
                        sq.setVariationFreeMaxInv(sq.getFreeMaxInv());
                        sq.setVariationFreeCircInv(sq.getFreeCircInv());
                        sq.setVariationTotalCircInv(sq.getTotalCircInv());
                        sq.setVariationEmplCustRentStop(sq.getNumberEmplCustRentStop());
                        sq.setVariationEmploymentsRentStop(sq.getNumberEmploymentsRentStop());

                        pdSQSetsInCirculation.storeInfo(trans, sq);
                        
                    }
                }
                catch (ExhaustedResultSetException erse)
                {
                }
                catch (Exception e)
                {
                    ExceptionHandlerServer.handle(e);
                }
            }
        }
        catch (Exception e)
        {
           ExceptionHandlerServer.handle(e);
        }
        finally
        {
            // Any close error is ignored so one failure does not stop the others, and the
            // exception from the main block is not replaced.
            try
            {
                DbUtils.close(rs);
                if (rsCurrAndPrev != null) rsCurrAndPrev.close();
                if (rsPrev != null) rsPrev.close();
                if (rsCurr != null) rsCurr.close();
                DbUtils.close(stmt);
                if (stmtUpd != null) stmtUpd.close();
                if (stmtCurrAndPrev != null) stmtCurrAndPrev.close();
                if (stmtPrev != null) stmtPrev.close();
                if (stmtCurr != null) stmtCurr.close();
            }
            catch (Exception e)
            {
            }
        }
    }

    
    /**
     * Runs the database procedure that builds the status quo items for a header and stores the id
     * it returns on sqHeader. Returns false on failure after writing the message to both logs with
     * level 3.
     */
    private boolean createSQItemsInCirculation(Transaction trans, StatusQuoHeader sqHeader, ScheduledProcessLogFile logOk,
            ScheduledProcessLogFile logFailed, boolean sqOnWearerLevel, boolean invoiceReplacements, boolean invoiceSubstitutes, Plant plant, boolean isPLSQLProcedure)
            throws ServerArchipelException
    {
        Connection conn = trans.getConnection();
        java.sql.CallableStatement stmt = null;
        boolean returnValue = true;
        boolean useRentOnStock = false;
        // Each module or setting lookup is isolated: a failure is only logged and leaves the
        // default (false or 0), so the procedure still runs with that option off.
        try
        {
            useRentOnStock = AppServer.getInstance().hasModule(plant.getCode(), "RENTONSTOCK");
        }
        catch (Exception e)
        {
             ExceptionHandlerServer.handleWithLogOnly(e, "Error");
        }
        
        int inactivePLPC = 0;
        try
        {
            inactivePLPC = AppServer.getInstance().getIntSettingValue(plant, "SQINACTIVEPLPC");
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error");
        }
        
        boolean useRentBasedOnReturnWeeks = false;
        try
        {
            useRentBasedOnReturnWeeks = AppServer.getInstance().hasModule(plant.getCode(), "RENTBASEDONRETURNWEEKS");
        }
        catch (Exception e)
        {
             ExceptionHandlerServer.handleWithLogOnly(e, "Error");
        }
        
        boolean settlementActive = false;
        try
        {
            settlementActive = AppServer.getInstance().getBooleanSettingValue(plant, "SETTLEMENTACTIVE");
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error");
        }
        
        boolean chargeReplacedProduct = false;
        try
        {
            chargeReplacedProduct = AppServer.getInstance().getBooleanSettingValue(plant, "CHARGEREPLACEDPRODUCT");
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error getting system setting CHARGEREPLACEDPRODUCT");
        }
        
        try
        {
            // Twenty placeholders; the first is the output id, the rest positional inputs.
            // Booleans are passed as 1 or 0 since the procedure takes numbers.
            stmt = conn.prepareCall("{call PACK_SQItemsInCirculation.createSQItemsInCirculation(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}");
            stmt.registerOutParameter(1, java.sql.Types.INTEGER);
            stmt.setLong(2, sqHeader.getProcessBusinessUnit().getID());
            // Without checkInvoicedBU the process unit is sent as the invoice unit as well; with
            // it, getInvoiceBusinessUnit must be non-null, unlike the fallback used in
            // updateVariationSQSetsInCirculation.
            if (!checkInvoicedBU)
            {
                stmt.setLong(3, sqHeader.getProcessBusinessUnit().getID());
            }
            else
            {
                stmt.setLong(3, sqHeader.getInvoiceBusinessUnit().getID());
            }
            stmt.setDate(4, sqHeader.getStatusQuoDate());
            stmt.setInt(5, sqHeader.getYear());
            stmt.setInt(6, sqHeader.getWeek());
            stmt.setInt(7, sqHeader.getMonth());
            stmt.setInt(8, sqHeader.getSubType());
            stmt.setLong(9, trans.getSysUserID());
            stmt.setInt(10, (checkInvoicedBU ? 1 : 0));
            stmt.setInt(11, (useRentOnStock ? 1 : 0));
            stmt.setInt(12, inactivePLPC);
            stmt.setLong(13, plant.getID());
            stmt.setLong(14, (invoiceReplacements ? 1 : 0));
            stmt.setLong(15, (invoiceSubstitutes ? 1 : 0));
            stmt.setLong(16, (sqOnWearerLevel ? 1 : 0));
            stmt.setLong(17, (useRentBasedOnReturnWeeks ? 1 : 0));
            stmt.setLong(18, (settlementActive ? 1 : 0));
            stmt.setLong(19, (chargeReplacedProduct ? 1 : 0));
            // 0 is sent when no log process job is attached.
            stmt.setLong(20, sqHeader.getAbsLogProcessJob() != null ? sqHeader.getAbsLogProcessJob().getID() : 0);
            stmt.execute();
            // Overwrites the header id with the one produced by the procedure; later variation
            // work uses sqHeader.getID() and therefore depends on this.
            sqHeader.setID(stmt.getLong(1));
        }
        catch (Exception e)
        {
            returnValue = false;
            logOk.addMessageLinePlusNewLine(e.getMessage(), 3);
            logFailed.addMessageLinePlusNewLine(e.getMessage(), 3);
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
        return(returnValue);
    }

    /**
     * Builds the status quo items in circulation for one header from several sources in turn:
     * wearer inventory stock, unique items, warehouse pools, wearer pools, optional rent on stock,
     * and return rent. It then updates the PLPC totals. Each later pass loads and adds to rows
     * written by an earlier pass.
     */
    @SuppressWarnings({"unchecked"})
    private void createSQItemsInCirculation(Transaction trans,
                                            StatusQuoHeader sqHeader,
                                            ScheduledProcessLogFile logOk,
                                            ScheduledProcessLogFile logFailed,
                                            boolean sqOnWearerLevel,
                                            boolean invoiceReplacements,
                                            boolean invoiceSubstitutes,
                                            Plant plant) throws ServerArchipelException
	{
	Connection conn = trans.getConnection();

	//Statements
	java.sql.PreparedStatement stmtA = null;
	java.sql.PreparedStatement stmtPLPC = null;
	java.sql.PreparedStatement stmtB = null;
	java.sql.PreparedStatement stmtC = null;
	java.sql.PreparedStatement stmtD = null;
	java.sql.PreparedStatement stmtFinMeth = null;
	java.sql.PreparedStatement idStmt = null;
	java.sql.PreparedStatement stmtB2 = null;
    java.sql.PreparedStatement stmtB3 = null;
    java.sql.PreparedStatement stmtReturnRent = null;
    String idSqlStmt="";
	java.sql.PreparedStatement stmtStoreInfo = null;
	java.sql.ResultSet rsA = null;
	java.sql.ResultSet rsB = null;
	java.sql.ResultSet rsC = null;
	java.sql.ResultSet rsB2 = null;
    java.sql.ResultSet rsB3 = null;
    java.sql.ResultSet rsReturnRent = null;

	//Booleans
	boolean foundPLPC = false;

	//Objects
	Customer customer = new Customer();
	Department dep = new Department();
	DistributionPoint dip = new DistributionPoint();
	WearerEmployment we = new WearerEmployment();
	Product product = new Product();
	SizeDefinition size = new SizeDefinition();
	FinishingMethod finMeth = new FinishingMethod();
	EmblemTemplate emblemTemplate = new EmblemTemplate();
	SQItemInCirculation sqItem = new SQItemInCirculation();

	//Longs
	long weID = 0; 
	long seasonTypeID = 0; 
	long sqItemID = 0;
	long emblemTemplateID = 0;
	long countCustomerRentStop = 0;
	long countWearerInvRentStop = 0;
	long qtyRentStop = 0;
	long countQtyReplacement = 0;
	long countQtySubstitute = 0;
	long countQtyRentDepositStock = 0;
	long countQtyAssigned = 0;
	long countQtyLease = 0;
	long countQtyFreeSeason = 0;
	long countQtyFullyAmortized = 0;

    // Integers
    int billingMeth = 0;    //billing method
    int percAfterDeprec = 0;
    int inventoryBillingType = 0;
    int seasonalRent = 0;

	//Booleans
	boolean isActive = false;
	boolean depositStockAllowed = false;

	//counters
	long countNUI = 0;
	long countFreeNUI = 0;
	long countUI = 0;
	long countCustomerOwnedUI = 0;
	long countExtraGarmentUI = 0;
    long countFullRentUI = 0;
	  //Get the Status IDs
	long statusInCirculationID = AppServer.getInstance().getStatusID("UI",
	    "20", session.getLocale());
	long statusAssignedID = AppServer.getInstance().getStatusID("UI", "30",
	    session.getLocale());

    //PLPC
    ArrayList plpc = new ArrayList(2);

    long flagReplacementID = -1;
    Flag flagReplacement = null;
    try
    	{
    	// Auto flags 4 and 12 are used as the replacement and substitute flags. A failed lookup
    	// leaves the ID at -1.
    	flagReplacement = AppServer.getInstance().getAutoFlag(trans, 4,
                                          session != null && session.getCurrentBusinessUnit() != null && session.getCurrentBusinessUnit().getPlant() != null?
                                          session.getCurrentBusinessUnit().getPlant().getID() : -1);
    	}   	
	catch (Exception ex) 
		{
		ExceptionHandlerServer.handleWithLogOnly(ex, "Error");	
		}
    	
    if(flagReplacement!= null)
    	{
        flagReplacementID = flagReplacement.getID();
    	}
    long stayDepositStockID = AppServer.getInstance().getStayID(1, 37, session.getLocale());
    long stayOutscanAtCustomerID = AppServer.getInstance().getStayID(1, 20, session.getLocale());
    long flagSubstituteID = -1;
    Flag flagSubstitute = null;
    
    try
    {
    flagSubstitute = AppServer.getInstance().getAutoFlag(trans, 12
                                        ,session != null && session.getCurrentBusinessUnit() != null && session.getCurrentBusinessUnit().getPlant() != null
                                        ? session.getCurrentBusinessUnit().getPlant().getID() : -1);
    }
	catch (Exception ex)
		{
		ExceptionHandlerServer.handleWithLogOnly(ex, "Error");	
		}
  
    if(flagSubstitute!= null)
    	{
    	flagSubstituteID = flagSubstitute.getID();
    	}
    
    long sysUserID = session.getSysUserProfile().getID();

    boolean useRentOnStock=false;
	try
		{
		useRentOnStock = AppServer.getInstance().hasModule(plant.getCode(), "RENTONSTOCK");
		} 
	catch (Exception ex)
		{
		ExceptionHandlerServer.handleWithLogOnly(ex, "Error");	
		}

	boolean useRentBasedOnReturnWeeks=false;
	try {
		useRentBasedOnReturnWeeks = AppServer.getInstance().hasModule(plant.getCode(), "RENTBASEDONRETURNWEEKS");
	} catch (Exception ex) 
		{
		ExceptionHandlerServer.handleWithLogOnly(ex, "Error");	
		}
	
    boolean settlementActive=false;
    try {
        settlementActive = AppServer.getInstance().getBooleanSettingValue(plant,"SETTLEMENTACTIVE");
    } catch (Exception ex) {
		ExceptionHandlerServer.handleWithLogOnly(ex, "Error");	
    }
    
	int inactivePLPC = 0;
	try 
		{		
		inactivePLPC = AppServer.getInstance().getIntSettingValue(plant, "SQINACTIVEPLPC");
		} 
	catch (Exception ex)
		{
		ExceptionHandlerServer.handleWithLogOnly(ex, "Error");	
		}
    
	int underUseMethod = 0;
	try 
		{		
		underUseMethod = AppServer.getInstance().getIntSettingValue(plant, "UNDERUSEMETHOD");
		} 
	catch (Exception ex)
		{
		ExceptionHandlerServer.handleWithLogOnly(ex, "Error");	
		}
		
	int bm3MaxInvReduceDeposit = 0;//Default value of the setting
	try {
		bm3MaxInvReduceDeposit = AppServer.getInstance().getIntSettingValue(plant,"BM3MAXINVREDUCEDEPOSIT");
	} catch (Exception ex) {
        ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
    }		

	try
	    {
        stmtA = prepareSQItemInCircOnWearerInventory(conn, sqOnWearerLevel);
		stmtB = prepareSQItemInCircOnUniqueItem(conn, sqOnWearerLevel);
        stmtB2 = prepareSQItemInCircOnUniqueItemPool(conn);
        stmtB3 = prepareSQItemInCircOnUniqueItemPoolDummy(conn);

		if(useRentOnStock)
			{
			stmtC = prepareSQItemInCircOnUniqueItemForRent(conn, sqOnWearerLevel);
			// idSqlStmt is the base SQL for the key lookup. The fallback code after a failed
			// insert appends a wearer condition to it.
			idSqlStmt = prepareSQItemIDOnUniqueItemForRent(conn);
			}

		if(useRentBasedOnReturnWeeks && !settlementActive)
			{
            stmtReturnRent = prepareSQItemInCircForReturnRent(conn,sqOnWearerLevel,inactivePLPC);
            idSqlStmt = prepareSQItemIDOnUniqueItemForRent(conn);
			}

		stmtD = prepareSQTotalItemsInCirculationInThePLPC(conn);

		stmtPLPC = prepareActivePLPC(conn, inactivePLPC);

		stmtFinMeth = prepareWearerInventoryFinishingMethod(conn, sqOnWearerLevel);
		if(ServerMgr.getInstance().getServerType() != 0)
			{
			stmtStoreInfo = prepareStoreInfoSQItemInCirculation(conn);	
			}

		/************************************************
		 Create sqItems on wearer level with stock items
		 per product in the wearer's inventory
		 ************************************************/
		int param = 1;
		if (ServerMgr.getInstance().getServerType() == 0) {
            param = getBindSQItemInCircOnWearerInventoryOracle(stmtA, param, sqHeader, flagReplacementID, flagSubstituteID);
        } else {
            param = getBindSQItemInCircOnWearerInventoryMSSql(stmtA, param, sqHeader, flagReplacementID, flagSubstituteID);
		}
		// The bind order must match the placeholders of the statement built by
		// prepareSQItemInCircOnWearerInventory. The invoice business unit is bound only when
		// checkInvoicedBU is true.
		stmtA.setLong(param++, sqHeader.getProcessBusinessUnit().getID()); // To check if the Process business unit for stock items

		if (checkInvoicedBU)
			{
			stmtA.setLong(param++, sqHeader.getInvoiceBusinessUnit().getID());
			}
		
		rsA = stmtA.executeQuery();

		try
			{
			while (rsA.next())
				{									
				// The same sqItem, customer, department and other objects are reused for every
				// row. Each row resets them before they are filled in.
				sqItem.fillDefaultValues();
				param = 1;
				sqItem.setStatusQuoHeader(sqHeader);
				// yearWeek is year*100 plus week, so year 2000 week 7 gives 200007.
				sqItem.setYearWeek(sqHeader.getYear() * 100 + sqHeader.getWeek());
				
				dep.setID(rsA.getLong(param++)); //1
				dip.setID(rsA.getLong(param++)); //2
				
				weID = rsA.getLong(param++); //3
				if(rsA.wasNull())
					{
					sqItem.setWearerEmployment(null);
					}
				else
					{
					we.setID(weID);
					sqItem.setWearerEmployment(we);
					}

				product.setID(rsA.getLong(param++)); //4
				size.setID(rsA.getLong(param++)); //5
				finMeth.setID(rsA.getLong(param++)); //6

				sqItem.setCustomer(customer);
				sqItem.setDepartment(dep);
				sqItem.setDistributionPoint(dip);
				sqItem.setProduct(product);
				sqItem.setSizeDefinition(size);
				sqItem.setFinishingMethod(finMeth);

				customer.setID(rsA.getLong(param++)); //7
				customer.setNumber(rsA.getLong(param++)); //8
				product.setCode(rsA.getString(param++)); //9
				size.setCode(rsA.getString(param++)); //10
				finMeth.setCode(rsA.getString(param++)); //11
				// -999 marks a null column, for the emblem and for the sqItem ID alike.
				emblemTemplateID = rsA.getLong(param++); //12 emblem
				if (rsA.wasNull())
					{
					emblemTemplateID = -999;
					}
				
				sqItem.setMaxInv(rsA.getLong(param++)); //13 maxstock
				sqItem.setChangesPerWeek(rsA.getLong(param++)); //14 changeweek
				sqItem.setMaxFreeInv(rsA.getLong(param++)); //15 maxfree

				countNUI = rsA.getLong(param++); //16 NUI
				countQtyAssigned = rsA.getLong(param++); //17 assigned
				countFreeNUI = rsA.getLong(param++); //18 freeNUI 
				countCustomerRentStop = rsA.getLong(param++); //19 Customer Rent Stop
				countWearerInvRentStop = rsA.getLong(param++); //20 RentStop overrule
				countQtyFreeSeason = rsA.getLong(param++); //21 SeasonType
                countQtyReplacement = rsA.getLong(param++); //22 replacement products
                countQtySubstitute = rsA.getLong(param++); //23 substitute products
				
				//Get the active PLPC
				foundPLPC = false;

				try
					{
					foundPLPC = getActivePLPC(trans, stmtPLPC, plpc, sqHeader.getWeek(), customer,
					    product, size, finMeth, sizeStarID,
					    sqHeader.getStatusQuoDate(), true, logOk, logFailed,
					    inactivePLPC);
					
					if (foundPLPC)
						{
						// PLPC list layout: 0 billing method, 1 season type, 2 emblem template, 3
						// deposit stock allowed (Y/N), 4 percentage after depreciation, 5 active
						// (Y/N), 6 inventory billing type, 7 seasonal rent.
						billingMeth = ((Integer) plpc.get(0)).intValue(); 
						seasonTypeID = ((Long) plpc.get(1)).longValue(); 
						if (!sqOnWearerLevel)
							{
							// Without wearer-level status quo, the emblem comes from the PLPC
							// rather than from the wearer inventory.
							emblemTemplateID = ((Long) plpc.get(2)).longValue(); 
							}
						percAfterDeprec = ((Integer) plpc.get(4)).intValue(); 
						isActive = ((String) plpc.get(5)).equals("Y"); //Active
						inventoryBillingType = ((Integer) plpc.get(6)).intValue();
                        seasonalRent = ((Integer) plpc.get(7)).intValue();//seasonRent
						}
					else
						{
						isActive = false;	
						}
					}
				catch (Exception ex)
					{
					// A PLPC lookup failure is reported but does not stop the loop. The values
					// from the previous row then stay in effect.
					ExceptionHandlerServer.handle(ex);
					}
				//Set the emblem
				if (emblemTemplateID != -999)
					{
					emblemTemplate.setID(emblemTemplateID);
					sqItem.setEmblemTemplate(emblemTemplate);
					}
				else
					{
					sqItem.setEmblemTemplate(null);	
					}
				
				if (foundPLPC)
					{
					//Set the totalcircinv
					if (!isActive && inactivePLPC == 2)
						{
						sqItem.setTotalCircInv(sqItem.getTotalCircInv());
						}
					else
						{
						sqItem.setTotalCircInv(sqItem.getTotalCircInv() + countNUI);
						}	
					
					//Set assigned
					sqItem.setQtyAssigned(countQtyAssigned);
	
					//Set freeNUI
					sqItem.setFreeIssuedCircInv(countFreeNUI);
	
					//Set RentStop overrule (by stock)
					if (countCustomerRentStop > 0)
						{
						sqItem.setQtyCustomerRentStop(countNUI);
						sqItem.setMaxInv(0);
						}
					else
						{
						//Set RentStop overrule (by garment)
						sqItem.setQtyRentStop(countWearerInvRentStop);
						if (sqItem.getQtyRentStop() > 0)
							{
							sqItem.setMaxInv(0);	
							}
	
						//Set SeasonType 
						if (!(seasonTypeID > 0) || (seasonTypeID > 0 && (seasonalRent == 0 || seasonalRent == 1)))
							{
	                            sqItem.setFreeSeasonCircInv(countQtyFreeSeason);
							}
						/*---------------------------------------------
						 Get the Billing method
						 ---------------------------------------------*/
						//in BM3 the difference between the total circulated items and the free
						//issued items on the status quo date is rented on a per piece basis
						if (((billingMeth == 3)
								|| (underUseMethod == 4
										&& billingMeth == 2))
								&& (isActive || inactivePLPC == 0))
							{
                            sqItem.setQtyReplacement(countQtyReplacement);
							if (invoiceReplacements)
								{
                                countQtyReplacement = 0;
								}
                            sqItem.setQtySubstitute(countQtySubstitute);
							if (invoiceSubstitutes)
								{
                                countQtySubstitute = 0;
								}
							sqItem.setQtyRentedPerPiece(countNUI
															- countQtyAssigned
															- countFreeNUI
															- countWearerInvRentStop
															- countQtyFreeSeason
                                    - countQtyReplacement
                                    - countQtySubstitute);
	
							//if there is an emblem---> residual value
							if (sqItem.getEmblemTemplate() != null)
								{
								sqItem.setQtyRentEmblem(countNUI
																- countQtyAssigned
																- countFreeNUI
																- countWearerInvRentStop
																- countQtyFreeSeason);
								}
							}
						else
						//in other billing methods, the quantity in stock which is not
						//assigned, free issued or rent stopped, is rented on a pool basis...
						{
						// In the other billing methods, inactive PLPCs still count for pool rent
						// when SQINACTIVEPLPC is 1.
						if (isActive || inactivePLPC == 1)
							{
							sqItem.setQtyRentedOther(countNUI
													- countQtyAssigned
													- countFreeNUI
													- countWearerInvRentStop
													- countQtyFreeSeason);
									
							//if there is an emblem---> residual value
							if (sqItem.getEmblemTemplate() != null)
								{
								sqItem.setQtyRentEmblem(countNUI
																- countQtyAssigned
																- countFreeNUI
																- countWearerInvRentStop
																- countQtyFreeSeason);
								}
							}
						}
						} //end getRentStop
	
					if (billingMeth == 3 && percAfterDeprec > 0)
						{
						sqItem.setChargeAfterDepreciation(true);
						}
	
					// Quantities can go negative after the subtractions above, so they are floored
					// at 0 before storing.
					if (sqItem.getQtyRentedPerPiece() < 0)
						{
						sqItem.setQtyRentedPerPiece(0);
						}
	
					if (sqItem.getQtyRentedOther() < 0)
						{
						sqItem.setQtyRentedOther(0);
						}
						
					pdSQItemInCirculation.createInfo(trans, sqItem);
					}// end if foundPLPC
				} // end of while
			} //end try
		catch (ExhaustedResultSetException ersex)
			{
			//Do nothing here !
			}
		catch (Exception ex)
			{			
			ExceptionHandlerServer.addToLog("Fail to create sqItem " + sqItem);
			throw ex;
			}

		/***************************************************************
		 * Create sqItems on wearer and wearerinventory level with
		 * unique items per distribution point
		 ***************************************************************/
		param = 1;
		stmtB.setLong(param++, sqHeader.getID());
		stmtB.setLong(param++, sqHeader.getID());
		stmtB.setLong(param++, sqHeader.getID());
		stmtB.setLong(param++, sqHeader.getID());
		if (ServerMgr.getInstance().getServerType() == 0){
			param = getBindSQItemInCircOnUniqueItemOracle(stmtB, param, sqHeader, statusInCirculationID, statusAssignedID, stayDepositStockID, flagReplacementID, flagSubstituteID);
        } else {
			param = getBindSQItemInCircOnUniqueItemMSSql(stmtB, param, sqHeader, statusInCirculationID, statusAssignedID, stayDepositStockID, flagReplacementID, flagSubstituteID);
		}
		stmtB.setLong(param++, sqHeader.getProcessBusinessUnit().getID()); // To check if the Process business unit for assigned items

		if(checkInvoicedBU)
			{
			stmtB.setLong(param++, sqHeader.getInvoiceBusinessUnit().getID());
			}
		
		stmtB.setLong(param++, statusInCirculationID);
		stmtB.setLong(param++, statusAssignedID);
		
		rsB = stmtB.executeQuery();

		try
			{

			while (rsB.next())
				{
				sqItem.fillDefaultValues();
				param = 1;
				sqItem.setID(-1);
				sqItem.setStatusQuoHeader(sqHeader);
				sqItem.setYearWeek(sqHeader.getYear() * 100 +
					sqHeader.getWeek());

				dep.setID(rsB.getLong(param++)); //1
				dip.setID(rsB.getLong(param++)); //2

				weID = rsB.getLong(param++); //3
				if (!sqOnWearerLevel)
				{
				sqItem.setWearerEmployment(null);
				}
				else
				{
				we.setID(weID);
				sqItem.setWearerEmployment(we);
				}

				product.setID(rsB.getLong(param++)); //4
				size.setID(rsB.getLong(param++)); //5

				sqItem.setCustomer(customer);
				sqItem.setDepartment(dep);
				sqItem.setDistributionPoint(dip);
				sqItem.setProduct(product);
				sqItem.setSizeDefinition(size);

				//retrieve the finishing method via wearerInventory
				long finMethID = rsB.getLong(param++); //6
				if (rsB.wasNull())
					{
					finMethID = getFinishingMethodFromWearerInventory(stmtFinMeth, sqOnWearerLevel, dip.getID(), weID, product.getID(), size.getID());
					}
				finMeth.setID(finMethID);
				sqItem.setFinishingMethod(finMeth);

				customer.setID(rsB.getLong(param++)); //7
				customer.setNumber(rsB.getLong(param++)); //8
				product.setCode(rsB.getString(param++)); //9
				size.setCode(rsB.getString(param++)); //10
				finMeth.setCode(rsB.getString(param++)); //11
				sqItemID = rsB.getLong(param++); //12
				if (rsB.wasNull())
					{
					sqItemID = -999;
					}
				emblemTemplateID = rsB.getLong(param++); //13 emblem
				if (rsB.wasNull())
					{
					emblemTemplateID = -999;	
					}
				
				countUI = rsB.getLong(param++); //14 UI
				countCustomerOwnedUI = rsB.getLong(param++); //15 customer own garments
				countExtraGarmentUI = rsB.getLong(param++); //16 extra garment
				countCustomerRentStop = rsB.getInt(param++); //17 Customer Rent Stop
				countWearerInvRentStop = rsB.getInt(param++); //18 RentStop overrule
				countQtyFreeSeason = rsB.getLong(param++); //19 SeasonType
				countFullRentUI = rsB.getLong(param++); //20 full rent
				countQtyFullyAmortized = rsB.getLong(param++); //21 Amortized
				countQtyAssigned = rsB.getLong(param++); //22 Assigned
				countQtyLease = rsB.getLong(param++); //23 Leased
                countQtyReplacement = rsB.getLong(param++); //24 Replacement
                countQtySubstitute = rsB.getLong(param++); //25 Substitute
                countQtyRentDepositStock = rsB.getLong(param++); //26 DEPOSIT_STOCK

				// When an sqItem already exists for this key, it is loaded first so that the
				// counts below add to its stored values instead of replacing them.
				if (sqItemID != -999)
					{
					sqItem.setID(sqItemID);
					pdSQItemInCirculation.loadInfo(trans, sqItem, true);
					}

				//Get the active PLPC
				foundPLPC = false;

				try
					{
					foundPLPC = getActivePLPC(trans, stmtPLPC, plpc, sqHeader.getWeek(), customer,
					    product, size, finMeth, sizeStarID,
					    sqHeader.getStatusQuoDate(), false, logOk, logFailed, inactivePLPC);

					if (foundPLPC)
						{
						billingMeth = ((Integer) plpc.get(0)).intValue(); 
						seasonTypeID = ((Long) plpc.get(1)).longValue(); 
						if (!sqOnWearerLevel)
							{
							emblemTemplateID = ((Long) plpc.get(2)).longValue();
							}
						depositStockAllowed = ((String) plpc.get(3)).equals("Y");
						percAfterDeprec = ((Integer) plpc.get(4)).intValue();
						isActive = ((String) plpc.get(5)).equals("Y"); //Active
						inventoryBillingType = ((Integer) plpc.get(6)).intValue();
                        seasonalRent = ((Integer) plpc.get(7)).intValue();//seasonRent
						}
					else
						{
						isActive = false;	
						}
					}
				catch (Exception ex)
					{
					ExceptionHandlerServer.handle(ex);
					}

				//Set the emblem
				if (sqItemID == -999)
					{
					if (emblemTemplateID != -999)
						{
						emblemTemplate.setID(emblemTemplateID);
						sqItem.setEmblemTemplate(emblemTemplate);
						}
					else
						{
						sqItem.setEmblemTemplate(null);	
						}
					}
				
				//Set the totalcircinv
				if (!isActive && inactivePLPC == 2)
					{
					sqItem.setTotalCircInv(sqItem.getTotalCircInv());
					}
				else
					{
					sqItem.setTotalCircInv(sqItem.getTotalCircInv() + countUI);
					}

				//Set the assigned
				sqItem.setQtyAssigned(sqItem.getQtyAssigned() + countQtyAssigned);

				//Set the customer's own stock
				sqItem.setCogCircInv(countCustomerOwnedUI);

                //Set the leased stock
                sqItem.setQtyRentedOther(sqItem.getQtyRentedOther() + countQtyLease);

				//Set freeNUI (to be free issued)
				sqItem.setFreeIssuedCircInv(sqItem.getFreeIssuedCircInv() +
				 														countExtraGarmentUI);
				long diff = countUI - countQtyAssigned - countCustomerOwnedUI -
				 						countQtyLease - countExtraGarmentUI - countQtyFullyAmortized;
				//Set RentStop overrule (by stock)
				if (countCustomerRentStop > 0)
					{
					sqItem.setQtyCustomerRentStop(sqItem.getQtyCustomerRentStop() + diff);
					sqItem.setMaxInv(0);
					}
				else
					{
					//Set RentStop overrule (by garment)
					sqItem.setQtyRentStop(sqItem.getQtyRentStop() +
																countWearerInvRentStop);

					//Set SeasonType 
					if (seasonTypeID > 0 && (!(seasonTypeID > 0) || (seasonalRent != 0 && seasonalRent != 1)))
						{
						countQtyFreeSeason = 0;
						}
					else
						{
						sqItem.setFreeSeasonCircInv(sqItem.getFreeSeasonCircInv() +
																			countQtyFreeSeason);
						}

					//Set fully amortized items
					sqItem.setQtyFullyAmortized(sqItem.getQtyFullyAmortized() +
																			countQtyFullyAmortized);

					//Set replacement products
                    sqItem.setQtyReplacement(sqItem.getQtyReplacement() +
                        countQtyReplacement);

					//Reduce the max inventory by the replacements (BM3 per pool)
					if (!invoiceReplacements && billingMeth == 3 && 
							inventoryBillingType == 2)
						{
						// The max inventory is reduced by the replacements but clamped at 0.
						// Example: max 3 with 5 replacements gives 0.
						if(sqItem.getMaxInv() >= countQtyReplacement)
							{
							sqItem.setMaxInv(sqItem.getMaxInv() - countQtyReplacement);	
							}
						else
							{
							sqItem.setMaxInv(0);
							}
						}
				
					// When replacements and substitutes are invoiced on their own, they are zeroed
					// after being recorded. This keeps them in the per-piece quantity instead of
					// subtracting them from it.
					if (invoiceReplacements)
						{
                        countQtyReplacement = 0;
						}

					//Set substitute products
                    sqItem.setQtySubstitute(sqItem.getQtySubstitute() +
                        countQtySubstitute);
					if (invoiceSubstitutes)
						{
                        countQtySubstitute = 0;
						}

					/*---------------------------------------------
					 Get the Billing method
					 ---------------------------------------------*/
					//in BM3 the difference between the total circulated items and the free
					//issued items on the status quo date is rented on a per piece basis
					diff = diff - countWearerInvRentStop - countQtyFreeSeason;
					if (foundPLPC && ((billingMeth == 3) ||
							(underUseMethod == 4 && 
									billingMeth == 2)) && 
							(isActive || inactivePLPC == 0))
						{
						// In BM3 (or BM2 with under-use method 4), units beyond their lifetime are
						// recorded separately and taken out of the per-piece quantity.
						diff = diff - countFullRentUI;
						sqItem.setBeyondLifeTimeCirc(countFullRentUI);
						// When deposit stock is allowed, deposit stock units are rented separately
						// and taken off the per-piece quantity. With bm3MaxInvReduceDeposit set to
						// 1 and pool billing, they also lower the max inventory, which never drops
						// below 0.
						if(depositStockAllowed)
							{
							sqItem.setQtyRentedDepositStock(countQtyRentDepositStock);
							sqItem.setQtyRentedPerPiece(sqItem.getQtyRentedPerPiece() + diff -
                                countQtyReplacement - countQtySubstitute - countQtyRentDepositStock);
							if(bm3MaxInvReduceDeposit == 1 && inventoryBillingType == 2)
								{
								sqItem.setMaxInv(sqItem.getMaxInv() > countQtyRentDepositStock ? sqItem.getMaxInv() - countQtyRentDepositStock : 0);	
								}
							}
						else if (isActive || inactivePLPC == 0) 
							{
							sqItem.setQtyRentedDepositStock(0);
							sqItem.setQtyRentedPerPiece(sqItem.getQtyRentedPerPiece() + diff -
	                                countQtyReplacement - countQtySubstitute);							
							}

						//if there is an emblem---> residual value
						if (sqItem.getEmblemTemplate() != null)
							{
							sqItem.setQtyRentEmblem(sqItem.getQtyRentEmblem() + diff);
							}
						}
					else
						//in other than BM3, the quantity in stock which is not
						//assigned or rent stopped, is rented on a pool basis...
						{
						if (isActive || inactivePLPC == 1)
							{
							sqItem.setBeyondLifeTimeCirc(0);
							sqItem.setQtyRentedOther(sqItem.getQtyRentedOther() + diff);
							//if there is an emblem---> residual value
							if (sqItem.getEmblemTemplate() != null)
								{
								sqItem.setQtyRentEmblem(sqItem.getQtyRentEmblem() + diff);
								}
							}
						}
					
	              if(sqItem.getQtyRentStop() > 0)
		              {
		              sqItem.setMaxInv(0);	
		              }
					} //end getRentStop

				if (billingMeth == 3 &&
						percAfterDeprec > 0)
					{
					sqItem.setChargeAfterDepreciation(true);
					}

				if (sqItem.getQtyRentedPerPiece() < 0)
					{
					sqItem.setQtyRentedPerPiece(0);
					}

				if (sqItem.getQtyRentedOther() < 0)
					{
					sqItem.setQtyRentedOther(0);
					}
					
				// The Oracle server type (0) stores through the persistence object. The other
				// server type uses the prepared update statement created only for it.
				if (sqItemID != -999)
					{
					if (ServerMgr.getInstance().getServerType() == 0)
						{
						pdSQItemInCirculation.storeInfo(trans, sqItem);
						}
					else
						{
						storeInfoSQItemInCirculation (trans,conn,stmtStoreInfo,sqItem,sysUserID);
						}
					}
				else
					{
					pdSQItemInCirculation.createInfo(trans, sqItem);
					}

				} // end of while
			} //end try
		catch (ExhaustedResultSetException ersex)
			{
			//Do nothing here !
			}
		catch (Exception ex)
			{			
			ExceptionHandlerServer.addToLog("Fail to create/store sqItem " + sqItem);
			throw ex;
			}

		/***********************************************************
		 * Create sqItems on warehouse level with stock items
		 ***********************************************************/
		param = 1;
        stmtB2.setLong(param++, sqHeader.getID());//1
		stmtB2.setLong(param++, sqHeader.getID());
		stmtB2.setLong(param++, sqHeader.getID());
		stmtB2.setLong(param++, sqHeader.getID());		
		// The week runs from the locale's first weekday through the sixth day after it, covering 7
		// days in all.
		Date firstDayOfSQWeek = ABSUtil.getDateFromYearWeekDayClear(sqHeader.getYear(), sqHeader.getWeek(), Calendar.getInstance().getFirstDayOfWeek());
		Date lastDayOfSQWeek = ABSUtil.getDatePlusDays(firstDayOfSQWeek, 6);
		 
		stmtB2.setInt(param++, sqHeader.getWeek());
		stmtB2.setInt(param++, sqHeader.getWeek());
		stmtB2.setInt(param++, sqHeader.getWeek());
		stmtB2.setInt(param++, sqHeader.getWeek());
		 
		stmtB2.setInt(param++, sqHeader.getWeek());			
		stmtB2.setInt(param++, sqHeader.getYear());
		stmtB2.setInt(param++, sqHeader.getWeek());
		 
		stmtB2.setDate(param++, firstDayOfSQWeek);
		stmtB2.setDate(param++, lastDayOfSQWeek);
		stmtB2.setDate(param++, firstDayOfSQWeek);
		stmtB2.setDate(param++, lastDayOfSQWeek);
		 
		stmtB2.setInt(param++, sqHeader.getWeek());
		stmtB2.setInt(param++, sqHeader.getWeek());			
		stmtB2.setInt(param++, sqHeader.getWeek());
		stmtB2.setInt(param++, sqHeader.getWeek());
		 
		stmtB2.setInt(param++, sqHeader.getWeek());			
		stmtB2.setInt(param++, sqHeader.getYear());
		stmtB2.setInt(param++, sqHeader.getWeek());
		 
		stmtB2.setLong(param++, sqHeader.getProcessBusinessUnit().getID());		// Process business unit 
		stmtB2.setLong(param++, statusInCirculationID);
		stmtB2.setLong(param++, statusAssignedID);
		stmtB2.setLong(param++, stayOutscanAtCustomerID);// stayGarmentOutScanAtCust
		
		// sizeStarID is never changed in the code shown here, so it is always -1 at this point.
		stmtB2.setLong(param++, sizeStarID);
		stmtB2.setLong(param++, sqHeader.getProcessBusinessUnit().getID());
		if(checkInvoicedBU)
			{
			stmtB2.setLong(param++, sqHeader.getInvoiceBusinessUnit().getID());
			}
		
		rsB2 = stmtB2.executeQuery();
		int qtyPool = 0;
		try
			{
			while (rsB2.next())
				{
				sqItem.fillDefaultValues();
				param = 1;
				sqItem.setID(-1);
				sqItem.setStatusQuoHeader(sqHeader);
				sqItem.setYearWeek(sqHeader.getYear() * 100 +
					sqHeader.getWeek());
				qtyPool = rsB2.getInt(param++);//1
				
				
				dep.setID(rsB2.getLong(param++));//2
				dip.setID(rsB2.getLong(param++));//3
				
				sqItem.setWearerEmployment(null);

				product.setID(rsB2.getLong(param++));//4
				size.setID(rsB2.getLong(param++));//5

				sqItem.setCustomer(customer);
				sqItem.setDepartment(dep);
				sqItem.setDistributionPoint(dip);
				sqItem.setProduct(product);
				sqItem.setSizeDefinition(size);

				long finMethID = rsB2.getLong(param++);//6
				
				finMeth.setID(finMethID);
				sqItem.setFinishingMethod(finMeth);

				customer.setID(rsB2.getLong(param++));//7
				customer.setNumber(rsB2.getLong(param++));//8
				product.setCode(rsB2.getString(param++));//9
				size.setCode(rsB2.getString(param++));//10
				finMeth.setCode(rsB2.getString(param++));//11
				sqItemID = rsB2.getLong(param++);//12
				if (rsB2.wasNull())
					{
					sqItemID = -999;
					}
				qtyRentStop = rsB2.getInt(param++);//13

				if (sqItemID != -999)
					{
					sqItem.setID(sqItemID);
					pdSQItemInCirculation.loadInfo(trans, sqItem, true);
					}

				// Any rent stop on the pool row moves the whole pool quantity to rent stop. Note
				// that this replaces the value rather than adding to it.
				if (qtyRentStop > 0)
					{
					sqItem.setQtyRentStop(qtyPool);
					}
				else
					{
					sqItem.setQtyRentedPerPiecePool(sqItem.getQtyRentedPerPiecePool() + qtyPool);
					}

				if (sqItemID != -999)
					{
					pdSQItemInCirculation.storeInfo(trans, sqItem);
					}
				else
					{
					pdSQItemInCirculation.createInfo(trans, sqItem);
					}
					
				}
			} //end try
		catch (ExhaustedResultSetException ersex)
			{
			//Do nothing here !
			}
		catch (Exception ex)
			{			
			ExceptionHandlerServer.addToLog("Fail to create/store sqItem " + sqItem);
			throw ex;
			}
		
		
		/***********************************************************
		 * Create sqItems on wearer level with pool items
		 ***********************************************************/
		param = 1;
        stmtB3.setLong(param++, sqHeader.getID());//1
        stmtB3.setLong(param++, sqHeader.getID());
		stmtB3.setLong(param++, sqHeader.getID());		
		stmtB3.setLong(param++, sqHeader.getID());
		stmtB3.setLong(param++, sqHeader.getYear());		
		stmtB3.setLong(param++, sqHeader.getWeek());
		
		stmtB3.setLong(param++, sqHeader.getProcessBusinessUnit().getID());		// Process business unit 
		stmtB3.setLong(param++, sizeStarID);
		stmtB3.setLong(param++, statusInCirculationID);
		stmtB3.setLong(param++, statusAssignedID);
		stmtB3.setLong(param++, stayOutscanAtCustomerID);
		stmtB3.setLong(param++, sqHeader.getProcessBusinessUnit().getID());
		if(checkInvoicedBU)
			{
			stmtB3.setLong(param++, sqHeader.getInvoiceBusinessUnit().getID());
			}
		
		rsB3 = stmtB3.executeQuery();
		
		try
			{
			while (rsB3.next())
				{
				sqItem.fillDefaultValues();
				param = 1;
				sqItem.setID(-1);
				sqItem.setStatusQuoHeader(sqHeader);
				sqItem.setYearWeek(sqHeader.getYear() * 100 +
					sqHeader.getWeek());
				qtyPool = rsB3.getInt(param++);//1
				
				dep.setID(rsB3.getLong(param++));//2
				dip.setID(rsB3.getLong(param++));//3
				weID = rsB3.getLong(param++);//4
				we.setID(weID);
				sqItem.setWearerEmployment(we);
				
				product.setID(rsB3.getLong(param++));//5
				size.setID(rsB3.getLong(param++));//6
				sqItem.setCustomer(customer);
				sqItem.setDepartment(dep);
				sqItem.setDistributionPoint(dip);
				sqItem.setProduct(product);
				sqItem.setSizeDefinition(size);

				long finMethID = rsB3.getLong(param++);//7
				
				finMeth.setID(finMethID);
				sqItem.setFinishingMethod(finMeth);
				customer.setID(rsB3.getLong(param++));//8
				customer.setNumber(rsB3.getLong(param++));//9
				product.setCode(rsB3.getString(param++));//10
				size.setCode(rsB3.getString(param++));//11
				finMeth.setCode(rsB3.getString(param++));//12
				
				sqItemID = rsB3.getLong(param++);//13
				if (rsB3.wasNull())
					{
					sqItemID = -999;
					}
				countCustomerRentStop = rsB3.getInt(param++);//14				

				if (sqItemID != -999)
					{
					sqItem.setID(sqItemID);
					pdSQItemInCirculation.loadInfo(trans, sqItem, true);
					}
				if (countCustomerRentStop > 0)
					{
					sqItem.setQtyCustomerRentStop(qtyPool);
					}
				else
					{
					sqItem.setQtyRentedPerPiecePool(sqItem.getQtyRentedPerPiecePool() + qtyPool);
					}

				if (sqItemID != -999)
					{
					pdSQItemInCirculation.storeInfo(trans, sqItem);
					}
				else
					{
					pdSQItemInCirculation.createInfo(trans, sqItem);
					}
					
				}
			} //end try
		catch (ExhaustedResultSetException ersex)
			{
			//Do nothing here !
			}
		catch (Exception ex)
			{			
			ExceptionHandlerServer.addToLog("Fail to create/store sqItem " + sqItem);
			throw ex;
			}		



		/***********************************************************
		 * Create sqItems on warehouse level with deposit stock items
		 ***********************************************************/
		if(useRentOnStock)
			{
			param = 1;
			long uiStatusID = AppServer.getInstance().getStatusID("UI", "10", session.getLocale());
			stmtC.setLong(param++, sqHeader.getID());				  //1
			stmtC.setLong(param++, sqHeader.getID());
			stmtC.setLong(param++, sqHeader.getID());
			stmtC.setLong(param++, sqHeader.getID());		
			stmtC.setLong(param++, uiStatusID);											
			stmtC.setLong(param++, sqHeader.getProcessBusinessUnit().getID());		// Process business unit 
			if(checkInvoicedBU)
				{
				stmtC.setLong(param++, sqHeader.getInvoiceBusinessUnit().getID());		// Invoiced business unit
				}
			
			stmtC.setDate(param++, sqHeader.getStatusQuoDate());		
			stmtC.setDate(param++, sqHeader.getStatusQuoDate());
			stmtC.setLong(param++, sizeStarID);
			stmtC.setLong(param++, sizeStarID);		
			stmtC.setDate(param++, sqHeader.getStatusQuoDate());		
			stmtC.setDate(param++, sqHeader.getStatusQuoDate());
			stmtC.setDate(param++, sqHeader.getStatusQuoDate());		
			
			rsC = stmtC.executeQuery();
	
	
			try
				{
				while (rsC.next())
					{
					sqItem.fillDefaultValues();
					param = 1; 
					sqItem.setID(-1);
					sqItem.setStatusQuoHeader(sqHeader);
					sqItem.setYearWeek(sqHeader.getYear() * 100 +
									   sqHeader.getWeek());
	
					dip.setID(rsC.getLong(param++));	//1
					dep.setID(rsC.getLong(param++));	//2
	
					weID = rsC.getLong(param++);		//3
					if( !sqOnWearerLevel )
					{
					sqItem.setWearerEmployment(null);
					}
					else
					{
					we.setID(weID);
					sqItem.setWearerEmployment(we);
					}
	
					product.setID(rsC.getLong(param++));		//4
					size.setID(rsC.getLong(param++));			//5
	
					sqItem.setCustomer(customer);
					sqItem.setDepartment(dep);
					sqItem.setDistributionPoint(dip);
					sqItem.setProduct(product);
					sqItem.setSizeDefinition(size);
	
					finMeth.setID(rsC.getLong(param++));		//6
					sqItem.setFinishingMethod(finMeth);
	
					customer.setID(rsC.getLong(param++));		//7
					sqItemID = rsC.getLong(param++);	//8
					if (rsC.wasNull())
					{
					sqItemID = -999;
					}
					
					if (sqItemID != -999)
						{
						sqItem.setID(sqItemID);
						pdSQItemInCirculation.loadInfo(trans, sqItem, true);
						}
					long uniqueItemCount = rsC.getLong(param++);
					sqItem.setQtyRentedDepositStock(sqItem.getQtyRentedDepositStock() + uniqueItemCount);
					
					if (sqItemID != -999)
						{
						if (ServerMgr.getInstance().getServerType() == 0)
							{
							pdSQItemInCirculation.storeInfo(trans, sqItem);
							}
						else
							{
							storeInfoSQItemInCirculation (trans,conn,stmtStoreInfo,sqItem,sysUserID);
							}
						}
					else
						{
						try
								{
								pdSQItemInCirculation.createInfo(trans, sqItem);
								}
							catch (Exception ex1)
								{
								// A failed insert is taken to mean a row for the same header,
								// distribution point, product, size, finishing method and wearer
								// already exists. The existing row is then looked up with
								// idSqlStmt, reloaded and stored.
								ExceptionHandlerServer.addToLog("The sqItemInCirculation already exists and will be updated, the error above is skiped !");
								String sqStmt = "";
								if (sqItem.getWearerEmployment()!= null && sqItem.getWearerEmployment().getWearer() != null)
									{										
									// Parameter 6 is bound only in this branch. The other branch
									// matches rows with no wearer employment link, so it takes
									// only five parameters.
									sqStmt = idSqlStmt + "and sq.weareremployment_link_id = ? ";
									}
								else									
									{
									sqStmt = idSqlStmt + "and nvl(sq.weareremployment_link_id, 0) = 0 ";									
									}
								
								idStmt = conn.prepareStatement(sqStmt);
								idStmt.setLong(1, sqItem.getStatusQuoHeader().getID());
								idStmt.setLong(2, sqItem.getDistributionPoint().getID());
								idStmt.setLong(3, sqItem.getProduct().getID());
								idStmt.setLong(4, sqItem.getSizeDefinition().getID());
								idStmt.setLong(5, sqItem.getFinishingMethod().getID());								
								if (sqItem.getWearerEmployment()!= null && sqItem.getWearerEmployment().getWearer() != null)
									{
									idStmt.setLong(6, sqItem.getWearerEmployment().getWearer().getID());
									}
								ResultSet rsID = null;
								try
									{
									rsID = idStmt.executeQuery();
									if ( rsID.next() )
										{
										sqItemID = rsID.getLong(1);
										}
									
									// sqItemID still holds -999 from the read above when the
									// lookup returns no row, so nothing is stored in that case.
									if (sqItemID != -999)
										{
										sqItem.setID(sqItemID);
										pdSQItemInCirculation.loadInfo(trans, sqItem, true);
										pdSQItemInCirculation.storeInfo(trans, sqItem);
										}
									}
								finally
									{
									if (rsID != null)
										{
										rsID.close();
										rsID = null;
										}
									if (idStmt != null)
										{
										idStmt.close();
										idStmt = null;
										}
									}
								}
							}
					}
				}
			catch (ExhaustedResultSetException erse)
				{
				// In this block an exhausted result set is only logged, and other errors are
				// handled here, so they are not rethrown to the outer handler.
				ExceptionHandlerServer.addToLogOnly(erse.getMessage());
				}
			catch (Exception ex)
				{
					ExceptionHandlerServer.handle(ex);
				}
			}

		/***********************************************************
		 * Create sqItems for the return rent
		 ***********************************************************/
		if(useRentBasedOnReturnWeeks && !settlementActive)
			{

            	param = 1;
            	stmtReturnRent.setLong(param++, sqHeader.getID());
            	stmtReturnRent.setLong(param++, sqHeader.getID());
            	stmtReturnRent.setLong(param++, sqHeader.getID());
            	stmtReturnRent.setLong(param++, sqHeader.getID());
            	stmtReturnRent.setInt(param++, sqHeader.getYear());
            	stmtReturnRent.setInt(param++, sqHeader.getWeek());
            	stmtReturnRent.setInt(param++, 1);
            	stmtReturnRent.setInt(param++, 2);
            	stmtReturnRent.setInt(param++, sqHeader.getYear());
            	stmtReturnRent.setInt(param++, sqHeader.getWeek());
            	stmtReturnRent.setLong(param++, sizeStarID); //PLPC size star
            	stmtReturnRent.setDate(param++, sqHeader.getStatusQuoDate());
				// The prepared return-rent statement has an extra date placeholder when
				// inactivePLPC is 2. The binding order here must match
				// prepareSQItemInCircForReturnRent for the same setting.
				if(inactivePLPC == 2)
					{
					stmtReturnRent.setDate(param++, sqHeader.getStatusQuoDate());
					}
            	stmtReturnRent.setInt(param++, 3);				
            	stmtReturnRent.setInt(param++, 1);				
            	stmtReturnRent.setInt(param++, 2);
            	stmtReturnRent.setLong(param++, sqHeader.getID());
            	stmtReturnRent.setInt(param++, 0);

            	rsReturnRent = stmtReturnRent.executeQuery();
                int qtyRent = 0;

            	try
            		{
            		int returnRentType = 0;
            		while (rsReturnRent.next())
            			{
            			sqItem.fillDefaultValues();
            			param = 1;
            			sqItem.setID(-1);
            			sqItem.setStatusQuoHeader(sqHeader);
            			sqItem.setYearWeek(sqHeader.getYear() * 100 + sqHeader.getWeek());


            			qtyRent = rsReturnRent.getInt(param++); //1
            			returnRentType = rsReturnRent.getInt(param++); //2
            			customer.setID(rsReturnRent.getLong(param++)); //3
            			sqItem.setCustomer(customer);
            			dep.setID(rsReturnRent.getLong(param++)); //4
            			dip.setID(rsReturnRent.getLong(param++)); //5
            			long id = rsReturnRent.getLong(param++); //6
            			if ( rsReturnRent.wasNull() )
            				{
            				sqItem.setWearerEmployment(null);
            				}
            			else
            				{
            				WearerEmployment wemp = new WearerEmployment(id);
            				sqItem.setWearerEmployment(wemp);
            				}
            			product.setID(rsReturnRent.getLong(param++)); //7
            			size.setID(rsReturnRent.getLong(param++)); //8

            			sqItem.setDepartment(dep);
            			sqItem.setDistributionPoint(dip);
            			sqItem.setProduct(product);
            			sqItem.setSizeDefinition(size);

            			long finMethID = rsReturnRent.getLong(param++); //9

            			finMeth.setID(finMethID);
            			sqItem.setFinishingMethod(finMeth);


            			sqItemID = rsReturnRent.getLong(param++); //10
            			if (rsReturnRent.wasNull())
            				{
            				sqItemID = -999;
            				}
            			countWearerInvRentStop = rsReturnRent.getLong(param++); //11
            			countCustomerRentStop = rsReturnRent.getInt(param++); //12

            			if (sqItemID != -999)
            				{
            				sqItem.setID(sqItemID);
            				pdSQItemInCirculation.loadInfo(trans,sqItem,true);
            				}

            			// A customer rent stop takes precedence over a wearer rent stop. Either
            			// one zeroes the max inventory, and neither adds to the per-piece rent.
            			if (countCustomerRentStop > 0)
            				{
            				sqItem.setQtyCustomerRentStop(qtyRent);
            				sqItem.setMaxInv(0);
            				}
            			else if (countWearerInvRentStop > 0)
            				{
            				sqItem.setQtyRentStop(countWearerInvRentStop);
            				sqItem.setMaxInv(0);
            				}
            			else
            				{
            				sqItem.setQtyRentedPerPiece(sqItem.getQtyRentedPerPiece() + qtyRent);
            				// With inventory billing type 2, the max inventory is raised by the
            				// rented quantity, so the same pieces are not also charged as
            				// under-use.
            				if(inventoryBillingType == 2)
            					{
            					sqItem.setMaxInv(sqItem.getMaxInv() + qtyRent);
            					}
            				// Return-rent type 1 counts as return rent. Any other type counts as
            				// minimum rent.
            				if( returnRentType == 1)
            					{
            					sqItem.setQtyRentedReturnRent(sqItem.getQtyRentedReturnRent() + qtyRent);
            					}
            				else
            					{
            					sqItem.setQtyRentedMinRent(sqItem.getQtyRentedMinRent() + qtyRent);
            					}
            				}

            			if (sqItemID != -999)
            				{
            				pdSQItemInCirculation.storeInfo(trans,sqItem);
            				}
            			else
            				{
            				try
            					{
            					pdSQItemInCirculation.createInfo(trans,sqItem);
            					}
            				catch (Exception ex1)
            					{
            					ExceptionHandlerServer.addToLog("The sqItemInCirculation already exists and will be updated, the error above is skiped !");
            					String sqStmt = "";
            					if (sqItem.getWearerEmployment()!= null)
            						{										
            						sqStmt = idSqlStmt + "and sq.weareremployment_link_id = ? ";
            						}
            					else									
            						{
            						sqStmt = idSqlStmt + "and nvl(sq.weareremployment_link_id, 0) = 0 ";									
            						}
            					idStmt = conn.prepareStatement(sqStmt);
            					idStmt.setLong(1, sqItem.getStatusQuoHeader().getID());
            					idStmt.setLong(2, sqItem.getDistributionPoint().getID());
            					idStmt.setLong(3, sqItem.getProduct().getID());
            					// The key lookup uses the wearer employment ID here, while the
            					// deposit stock block above binds the wearer ID taken from the
            					// employment.
            					idStmt.setLong(4, sqItem.getSizeDefinition().getID());
            					idStmt.setLong(5, sqItem.getFinishingMethod().getID());
            					if (sqItem.getWearerEmployment()!= null)
            						{
            						idStmt.setLong(6, sqItem.getWearerEmployment().getID());
            						}
            					ResultSet rsID = null;
            					try
            						{
            						rsID = idStmt.executeQuery();
            						if ( rsID.next() )
            							{
            							sqItemID = rsID.getLong(1);
            							}
            						
            						if (sqItemID != -999)
            							{
            							sqItem.setID(sqItemID);
            							pdSQItemInCirculation.loadInfo(trans, sqItem, true);
            							pdSQItemInCirculation.storeInfo(trans,sqItem);
            							}
            						}
            					finally
            						{
            						if (rsID != null)
            							{
            							rsID.close();
            							rsID = null;
            							}
            						if (idStmt != null)
            							{
            							idStmt.close();
            							idStmt = null;
            							}
            						}												
            					}
            				}
            			} // end of while
            		} //end try
            	catch (ExhaustedResultSetException ersex)
            		{
            		//Do nothing here !
            		}
            	catch (Exception ex)
            		{
                    ExceptionHandlerServer.addToLog("Fail to create/store sqItem " + sqItem);
                    throw ex;
            		}

			}


		/*****************************************************************************
		 * Update the total items in circulation in the PLPC
		 * ************************************************************************* */
		param = 1;
		
		// The total-in-circulation update runs last, after all sqItems for this header have been
		// written.
		stmtD.setLong(param++, sqHeader.getID());
		stmtD.setDate(param++, sqHeader.getStatusQuoDate());						
		stmtD.setDate(param++, sqHeader.getStatusQuoDate());					
		stmtD.setLong(param++, sqHeader.getID());					
		stmtD.setDate(param++, sqHeader.getStatusQuoDate());										
		stmtD.setDate(param++, sqHeader.getStatusQuoDate());
		stmtD.setDate(param++, sqHeader.getStatusQuoDate());										
		stmtD.setDate(param++, sqHeader.getStatusQuoDate());										
		
		try
			{
			stmtD.executeUpdate();
			}
		catch(Exception ex)
			{
			// Only a deadlock is retried: up to 5 more attempts with a 1 ms pause before each. If
			// all of them fail, the original exception is rethrown, not the last one.
			if( ex instanceof SQLException && (((SQLException)ex).getErrorCode() == ExceptionHandlerServer.DEADLOCK_DETECTED))
				{
				boolean storeOK = false;				
				//  give DataBase Server 1 ms to free the deadlock and retry 5 times
				int times = 0;
				while(times < 5 && !storeOK)
					{
					try
						{
						Thread.sleep(1);
						} catch (Exception e) {}
						times++;
						try
							{
							stmtD.executeUpdate();
							storeOK = true;
							}
						catch (Exception e) 
							{
							storeOK = false;
							}						
					}
				if(!storeOK)
					{					
					throw ex;		
					}
				}
			else
				{
				throw ex;			
				}
			}
    }   //end of try
    catch (Exception e)
    {
    // Every failure is handled here, and the statements and result sets are then closed in the
    // finally block. Errors during closing are ignored.
    ExceptionHandlerServer.handle(e);
    }
    finally
    {
    try
    	{
		if (rsA != null)
			{
			rsA.close();
			rsA = null;
			}

		if (rsB != null)
			{
			rsB.close();
			rsB = null;
			}

        if (rsB2 != null)
            {
            rsB2.close();
            rsB2 = null;
            }

        if(rsB3 != null)
        	{
            rsB3.close();
            rsB3 = null;
        	}
		if (rsC != null)
			{
			rsC.close();
			rsC = null;
			}

        if (rsReturnRent != null)
            {
            rsReturnRent.close();
            rsReturnRent = null;
            }

		if (stmtPLPC != null)
			{
			stmtPLPC.close();
			stmtPLPC = null;
			}
		if (stmtFinMeth != null)
			{
			stmtFinMeth.close();
			stmtFinMeth = null;
			}
		if (stmtA != null)
			{
			stmtA.close();
			stmtA = null;
			}
		if (stmtB != null)
			{
			stmtB.close();
			stmtB = null;
			}

        if (stmtB2 != null)
            {
            stmtB2.close();
            stmtB2 = null;
            }

        if(stmtB3 != null)
        	{
            stmtB3.close();
            stmtB3 = null;
        	}
		if (stmtC != null)
			{
			stmtC.close();
			stmtC = null;
			}
		if (stmtD != null)
			{
			stmtD.close();
			stmtD = null;
			}

		if (stmtStoreInfo != null)
			{
			stmtStoreInfo.close();
			stmtStoreInfo = null;
			}

        if(stmtReturnRent != null)
         	{
         	stmtReturnRent.close();
         	}
    	}
    catch (Exception ex) 
    	{
		//Do nothing
		}
    }
}

	/**
	 * Builds the status quo from wearer inventory. With sqOnWearerLevel true, it returns one
	 * unaggregated row per inventory line, including wearer and emblem ids. Otherwise it sums over
	 * the GROUP BY keys and returns nulls in those two columns, so both shapes keep the same
	 * column positions. Placeholder order is the maxInv dates, then the quantity parameters, then
	 * the process business unit. The invoice business unit follows only when checkInvoicedBU is
	 * set, so the bind count depends on that flag.
	 */
	private PreparedStatement prepareSQItemInCircOnWearerInventory(Connection connectionGarment, boolean sqOnWearerLevel) throws Exception
	{
		// Aggregate the quantities unless the status quo is built per wearer
		String s1 = sqOnWearerLevel ? "" : "sum(";
		// s1 and s2 must both be empty or form a matching pair. They wrap every quantity
		// expression, and an unmatched one breaks the SQL.
		String s2 = sqOnWearerLevel ? "" : ")";

		String sqlSelect = "select d.department_id, c.distributionpoint_id, "
				+ (sqOnWearerLevel ? "b.weareremployment_id, " : "null, ") + "\n"
				+ "\t\ta.product_id, a.sizedefinition_id, a.finishingmethod_id, \n"
				+ "\t\td.customer_id, i.customernumber, e.code, j.code, k.code, \n"
				+ (sqOnWearerLevel ? "a.emblemtemplate_id, " : "null, ") + "\n"
				// getSQItemInCircOnWearerInventory...MaxInventory
				+ (ServerMgr.getInstance().getServerType() == 0 ? getSQItemInCircOnWearerInventoryOracleMaxInventory(s1, s2) : getSQItemInCircOnWearerInventoryMSSqlMaxInventory(s1, s2))
				+ "\t\t" + s1 + "a.changesperweek" + s2 + ", " + s1 + "a.maxfreeofcharge" + s2 + ", \n"
				// getSQItemInCircOnWearerInventory...
				+ (ServerMgr.getInstance().getServerType() == 0 ? getSQItemInCircOnWearerInventoryOracle(s1, s2) : getSQItemInCircOnWearerInventoryMSSql(s1, s2))
				+ " from wearerinventory a, weareremployment b, distributionpoint c, department d, \n"
				+ "\t\tproduct e, productgroup f, customeractivities g, customer i, sizedefinition j, finishingmethod k \n"
				+ " where a.weareremployment_id = b.weareremployment_id and \n"
				+ "    \t\tb.distributionpoint_id = c.distributionpoint_id and \n"
				+ "\t\t\t\tc.department_id = d.department_id and \n"
				+ "\t\t\t\ta.product_id = e.product_id and \n"
				+ "\t\t\t\te.productgroup_id = f.productgroup_id and \n"
				+ "\t\t\t\t" + absBEGIN + "f.activity_id" + absEND + " = " + absBEGIN + "g.activity_id" + absEND + " and \n"
				+ "\t\t\t\td.customer_id = g.customer_id and \n"
				+ "\t\t\t\td.customer_id = i.customer_id and \n"
				+ "\t\t\t\ta.sizedefinition_id = j.sizedefinition_id and \n"
				+ "\t\t\t\ta.finishingmethod_id = k.finishingmethod_id and \n"
				+ "\t\t\t\tg.processbusinessunit_id = ? " + (checkInvoicedBU ? "\tand\tg.invoicebusinessunit_id = ? " : "") + "\n"
				+ (sqOnWearerLevel ? "" : "group by d.customer_id, c.distributionpoint_id, \na.product_id, "
				+ "a.sizedefinition_id, a.finishingmethod_id, \nd.department_id, i.customernumber, e.code, j.code, k.code");

		return connectionGarment.prepareStatement(sqlSelect);
	}

	private String getSQItemInCircOnWearerInventoryOracleMaxInventory(String s1, String s2)
	{
		// Coalesce turns "no active wearer inventory with items in circulation" into 0 rather than
		// null. Null would also drop out of the sum in the aggregated form.
		return "\t\t" + s1 + "coalesce((select wi.maxinventory "
			+ "        from wearerinventory wi, weareremployment we, wearer w "
			+ "\t\t\t\twhere a.wearerinventory_id = wi.wearerinventory_id and "
			+ "\t\t\t\t\t\t\twi.weareremployment_id = we.weareremployment_id and "
			+ "\t\t\t\t\t\t\twe.wearer_id = w.wearer_id and "
			+ "              wi.circinventory > 0 and "
			+ "\t\t\t\t\t\t\t? between wi.dateactive and wi.dateinactive and "
			+ "\t\t\t\t\t\t\t? between w.dateactive and w.dateinactive)" + ", 0)" + s2
			+ " maxInv, \n";
	}

	private String getSQItemInCircOnWearerInventoryOracle(String s1, String s2)
	{
		// qtyTotal counts all items of the inventory line and takes no parameter. The first bound
		// date therefore belongs to qtyAssigned.
		return "\t\t" + s1 + "(select count(x.wearerinventory_id) from nonuniqueitem x where x.wearerinventory_id = a.wearerinventory_id)" + s2 + " qtyTotal, \n"

		+ "\t\t" + s1 + "(select count(x.wearerinventory_id) from nonuniqueitem x \n"
			+ "  \t\t\t\t\t\twhere x.wearerinventory_id = a.wearerinventory_id and x.startrentdate > ?)" + s2 + " qtyAssigned, \n"

		+ "  \t" + s1 + "(select count(x.nonuniqueitem_id) from wearerinventory wi, nonuniqueitem x \n"
			+ "  \t\t\t\t\t\twhere wi.wearerinventory_id = a.wearerinventory_id and \n"
			+ "                    x.startrentdate <= ? and \n"
			+ "\t\t\t\t\t\t\t\t\t\twi.wearerinventory_id = x.wearerinventory_id and x.freeitem = 'Y')" + s2 + " qtyFree, \n"

		+ "  \t" + s1 + "(select count(t.temporarygarmentrentstop_id) from temporarygarmentrentstop t \n"
			+ "  \t\t\t\t\twhere t.customer_id = i.customer_id and \n"
			+ "\t\t\t\t\t\t\t\t\tf_isinyearweeklifespan(startyear, startweek, ?, ?, endyear, endweek) = 1)" + s2 + " qtyCustRentStop, \n"

		+ "  \t" + s1 + "(select count(x.nonuniqueitem_id) from wearerinventory wi, nonuniqueitem x \n"
			+ "  \t\t\t\t\twhere wi.wearerinventory_id = a.wearerinventory_id and \n"
			+ "\t\t\t\t\t\t\t\t\twi.wearerinventory_id = x.wearerinventory_id and \n"
			+ "                  x.startrentdate <= ? and \n"
			+ "\t\t\t\t\t\t\t\t\tnot (x.freeitem = 'Y') and \n"
			+ "\t\t\t\t\t\t\t\t\t? between wi.temporaryrentstopstartdate and wi.temporaryrentstopenddate)" + s2 + " qtyRentStop, \n"

		+ "  \t" + s1 + "(select count(x.nonuniqueitem_id) from wearerinventory wi, nonuniqueitem x \n"
			+ "  \t\t\t\t\twhere wi.wearerinventory_id = a.wearerinventory_id and \n"
			+ "\t\t\t\t\t\t\t\t\twi.wearerinventory_id = x.wearerinventory_id and \n"
			+ "                  x.startrentdate <= ? and \n"
			+ "\t\t\t\t\t\t\t\t\tnot (x.freeitem = 'Y') and \n"
			+ "\t\t\t\t\t\t\t\t\t( (? < wi.temporaryrentstopstartdate or ? > temporaryrentstopenddate) or \n"
			+ "\t\t\t\t\t\t\t\t\t  (nvl(wi.temporaryrentstopstartdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') and nvl(wi.temporaryrentstopenddate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy'))) and \n"
			+ "\t\t\t\t\t\t\t\t\twi.season_id is not null and \n"
			+ "\t\t\t\t\t\t\t\t\tnot exists (select sw.season_id from seasonweek sw where sw.season_id = wi.season_id and sw.weeknumber = ?))" + s2 + " qtyFreeSeason, \n"

		+ "  \t" + s1 + "(select count(x.nonuniqueitem_id) from wearerinventory wi, nonuniqueitem x  \n"
			+ "  \t\t\t\t\twhere wi.wearerinventory_id = a.wearerinventory_id and  \n"
			+ "\t\t\t\t\t\t\t\t\twi.wearerinventory_id = x.wearerinventory_id and  \n"
			+ "                  x.startrentdate <= ? and \n"
			+ "\t\t\t\t\t\t\t\t\tnot (x.freeitem = 'Y') and  \n"
			+ "\t\t\t\t\t\t\t\t\t( (? < wi.temporaryrentstopstartdate or ? > temporaryrentstopenddate) or  \n"
			+ "\t\t\t\t\t\t\t\t\t(nvl(wi.temporaryrentstopstartdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') and nvl(wi.temporaryrentstopenddate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy'))) and  \n"
			+ "                  (nvl(wi.season_id, 0) = 0 or exists (select sw.season_id from seasonweek sw where sw.season_id = wi.season_id and sw.weeknumber = ?)) and  \n"
			+ "\t\t\t\t\t\t\t\t\tx.flag_id = ? and x.flagstartdate <= ?)" + s2 + " qtyReplacement, \n"

		+ "  \t" + s1 + "(select count(x.nonuniqueitem_id) from wearerinventory wi, nonuniqueitem x  \n"
			+ "  \t\t\t\t\twhere wi.wearerinventory_id = a.wearerinventory_id and  \n"
			+ "\t\t\t\t\t\t\t\t\twi.wearerinventory_id = x.wearerinventory_id and  \n"
			+ "                  x.startrentdate <= ? and \n"
			+ "\t\t\t\t\t\t\t\t\tnot (x.freeitem = 'Y') and  \n"
			+ "\t\t\t\t\t\t\t\t\t( (? < wi.temporaryrentstopstartdate or ? > temporaryrentstopenddate) or  \n"
			+ "\t\t\t\t\t\t\t\t\t  (nvl(wi.temporaryrentstopstartdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') and nvl(wi.temporaryrentstopenddate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy'))) and  \n"
			+ "                  (nvl(wi.season_id, 0) = 0 or exists (select sw.season_id from seasonweek sw where sw.season_id = wi.season_id and sw.weeknumber = ?)) and  \n"
			+ "\t\t\t\t\t\t\t\t\tx.flag_id = ? and x.flagstartdate <= ?)" + s2 + " qtySubstitute \n";
	}

	/**
	 * Binds the 24 Oracle placeholders in the exact order they appear in the text built by the two
	 * Oracle getters: 2 for maxInv, then 22 for the quantity subqueries. Any placeholder added,
	 * removed or moved in that SQL needs the same change here, or values silently shift into the
	 * wrong columns. It returns the next free index, so binding can continue with the business
	 * unit parameters that follow in the WHERE clause.
	 */
	private int getBindSQItemInCircOnWearerInventoryOracle(PreparedStatement preparedStatement, int bindParamIndex, StatusQuoHeader sqHeader,
		long flagReplacementID, long flagSubstituteID) throws SQLException
	{
		// maxInv
		preparedStatement.setDate(bindParamIndex++, sqHeader.getStatusQuoDate());
		// The second date serves the wearer's active range in the maxInv subquery; the first
		// serves the wearer inventory range.
		preparedStatement.setDate(bindParamIndex++, sqHeader.getStatusQuoDate());
		// qtyAssigned, qtyFree
		preparedStatement.setDate(bindParamIndex++, sqHeader.getStatusQuoDate());
		preparedStatement.setDate(bindParamIndex++, sqHeader.getStatusQuoDate());
		// qtyCustRentStop
		preparedStatement.setInt(bindParamIndex++, sqHeader.getYear());
		preparedStatement.setInt(bindParamIndex++, sqHeader.getWeek());
		// qtyRentStop
		preparedStatement.setDate(bindParamIndex++, sqHeader.getStatusQuoDate());
		preparedStatement.setDate(bindParamIndex++, sqHeader.getStatusQuoDate());
		// qtyFreeSeason
		preparedStatement.setDate(bindParamIndex++, sqHeader.getStatusQuoDate());
		preparedStatement.setDate(bindParamIndex++, sqHeader.getStatusQuoDate());
		preparedStatement.setDate(bindParamIndex++, sqHeader.getStatusQuoDate());
		preparedStatement.setInt(bindParamIndex++, sqHeader.getWeek());
		// qtyReplacement
		preparedStatement.setDate(bindParamIndex++, sqHeader.getStatusQuoDate());
		preparedStatement.setDate(bindParamIndex++, sqHeader.getStatusQuoDate());
		preparedStatement.setDate(bindParamIndex++, sqHeader.getStatusQuoDate());
		preparedStatement.setInt(bindParamIndex++, sqHeader.getWeek());
		// The replacement flag goes between the week and the flag start date, matching "x.flag_id
		// = ? and x.flagstartdate <= ?".
		preparedStatement.setLong(bindParamIndex++, flagReplacementID);
		preparedStatement.setDate(bindParamIndex++, sqHeader.getStatusQuoDate());
		// qtySubstitute
		preparedStatement.setDate(bindParamIndex++, sqHeader.getStatusQuoDate());
		preparedStatement.setDate(bindParamIndex++, sqHeader.getStatusQuoDate());
		preparedStatement.setDate(bindParamIndex++, sqHeader.getStatusQuoDate());
		preparedStatement.setInt(bindParamIndex++, sqHeader.getWeek());
		preparedStatement.setLong(bindParamIndex++, flagSubstituteID);
		preparedStatement.setDate(bindParamIndex++, sqHeader.getStatusQuoDate());

		return bindParamIndex;
	}

	private String getSQItemInCircOnWearerInventoryMSSqlMaxInventory(String s1, String s2) {

		return "\t\t" + s1 + "(dbo.SQITEMSINCIRCULATION_NUI_MAXINVENTORY(a.wearerinventory_id, ?))" + s2 + " maxInv, \n";
	}

	private String getSQItemInCircOnWearerInventoryMSSql(String s1, String s2)
	{
		return "\t\t" + s1 + "(dbo.SQITEMSINCIRCULATION_NUI_QTYTOTAL(a.wearerinventory_id))" + s2 + " qtyTotal, \n"
			+ "\t\t" + s1 + "(dbo.SQITEMSINCIRCULATION_NUI_QTYASSIGNED(a.wearerinventory_id, ?))" + s2 + " qtyFree, \n"
			+ "\t\t" + s1 + "(dbo.SQITEMSINCIRCULATION_NUI_QTYFREE(a.wearerinventory_id, ?))" + s2 + " qtyFree, \n"
			+ "\t\t" + s1 + "(dbo.SQITEMSINCIRCULATION_QTYCUSTRENTSTOP(i.customer_id, ?, ?))" + s2 + " qtyCustomerRentStop, \n"
			+ "\t\t" + s1 + "(dbo.SQITEMSINCIRCULATION_NUI_QTYRENTSTOP(a.wearerinventory_id, ?))" + s2 + " qtyRentStop, \n"
			+ "\t\t" + s1 + "(dbo.SQITEMSINCIRCULATION_NUI_QTYFREESEASON(a.wearerinventory_id, ?, ?))" + s2 + " qtyFreeSeason, \n"
			+ "\t\t" + s1 + "(dbo.SQITEMSINCIRCULATION_NUI_QTYREPLACEMENT_OR_SUBSTITUTE(a.wearerinventory_id, ?, ?, ?))" + s2 + " qtyReplacement,\n"
			+ "\t\t" + s1 + "(dbo.SQITEMSINCIRCULATION_NUI_QTYREPLACEMENT_OR_SUBSTITUTE(a.wearerinventory_id, ?, ?, ?))" + s2 + " qtySubstitute \n";
	}

	/**
	 * Binds the 14 SQL Server placeholders: 1 for maxInv plus 13 for the function calls, in SQL
	 * order. The Oracle text has 24 placeholders, so the binder must match the branch chosen by
	 * the server type. Mixing them leaves parameters unset or overflows the index.
	 */
	private int getBindSQItemInCircOnWearerInventoryMSSql(PreparedStatement preparedStatement, int bindParamIndex, StatusQuoHeader sqHeader,
		long flagReplacementID, long flagSubstituteID) throws SQLException
	{
		preparedStatement.setDate(bindParamIndex++, sqHeader.getStatusQuoDate());
		preparedStatement.setDate(bindParamIndex++, sqHeader.getStatusQuoDate());
		preparedStatement.setDate(bindParamIndex++, sqHeader.getStatusQuoDate());
		preparedStatement.setInt(bindParamIndex++, sqHeader.getYear());
		preparedStatement.setInt(bindParamIndex++, sqHeader.getWeek());
		preparedStatement.setDate(bindParamIndex++, sqHeader.getStatusQuoDate());
		preparedStatement.setDate(bindParamIndex++, sqHeader.getStatusQuoDate());
		preparedStatement.setInt(bindParamIndex++, sqHeader.getWeek());

		// Each replacement/substitute function takes three parameters: date, week and flag id.
		preparedStatement.setDate(bindParamIndex++, sqHeader.getStatusQuoDate());
		preparedStatement.setInt(bindParamIndex++, sqHeader.getWeek());
		preparedStatement.setLong(bindParamIndex++, flagReplacementID);

		preparedStatement.setDate(bindParamIndex++, sqHeader.getStatusQuoDate());
		preparedStatement.setInt(bindParamIndex++, sqHeader.getWeek());
		preparedStatement.setLong(bindParamIndex++, flagSubstituteID);

		return bindParamIndex;
	}

	/**
	 * Builds the same column layout from unique items, so both result sets can be read alike. This
	 * query always groups. At wearer level, the wearer and emblem ids join the GROUP BY keys.
	 * Placeholders follow the SELECT order: first those inside the getsqitemincirculation text and
	 * the server-specific text, then the process business unit, then the optional invoice business
	 * unit, and finally two status ids.
	 */
	private PreparedStatement prepareSQItemInCircOnUniqueItem(Connection connectionGarment, boolean sqOnWearerLevel) throws Exception
	{
		String sqlSelect = "select e.department_id, d.distributionpoint_id, "
			+ (sqOnWearerLevel ? "c.weareremployment_id, " : "null, ") + "\n"
			+ "        wi.product_id, wi.sizedefinition_id, wi.finishingmethod_id,  \n"
			+ "\t\t\t\te.customer_id, i.customernumber, f.code, j.code, k.code,\n"
			// getsqitemincirculation
			+ "(" + getsqitemincirculation("d.distributionpoint_id", (sqOnWearerLevel ? "c.weareremployment_id" : "null"),
				"wi.product_id", "wi.sizedefinition_id", "wi.finishingmethod_id") + "), "
			+ (sqOnWearerLevel ? "wi.emblemtemplate_id, " : "null, ") + "\n"
			// getSQItemInCircOnUniqueItem...
			+ (ServerMgr.getInstance().getServerType() == 0 ? getSQItemInCircOnUniqueItemOracle() : getSQItemInCircOnUniqueItemMSSql()) +
				"\tfrom  uniqueitem a, uniqueitemnonpool b, weareremployment c, distributionpoint d, department e, \n" +
				"\t\t\t\tproduct f, productgroup g, customeractivities h, customer i, sizedefinition j, finishingmethod k, \n" +
				"        wearerinventory wi \n" +
				"\twhere a.uniqueitem_id = b.uniqueitem_id and \n" +
				"\t\t\t\tb.weareremployment_id = c.weareremployment_id and \n" +
				"\t\t\t\tc.distributionpoint_id = d.distributionpoint_id and \n" +
				"\t\t\t\td.department_id = e.department_id and \n" +
				"\t\t\t\twi.product_id = f.product_id and \n" +
				"\t\t\t\tf.productgroup_id = g.productgroup_id and \n" +
				"\t\t\t\t" + absBEGIN + "g.activity_id" + absEND + " = " + absBEGIN + "h.activity_id" + absEND + " and \n" +
				"\t\t\t\te.customer_id = h.customer_id and \n" +
				"\t\t\t\te.customer_id = i.customer_id and \n" +
				"\t\t\t\twi.sizedefinition_id = j.sizedefinition_id and \n" +
				"\t\t\t\twi.finishingmethod_id = k.finishingmethod_id and \n" +
				"        b.wearerinventory_id = wi.wearerinventory_id and \n" +
				"\t\t\t\th.processbusinessunit_id = ? and \n" +
				(checkInvoicedBU ? "\t \th.invoicebusinessunit_id = ? and " : "") + "\n" +
				"\t\t\t\t" + absBEGIN + "h.processbusinessunit_id" + absEND + " = " + absBEGIN + "a.businessunit_id" + absEND + " and \n" +
				"        a.status_id in (?, ?)  \n" +
				"\tgroup by e.customer_id, " + (sqOnWearerLevel ? "c.weareremployment_id, " : "") + "\n" +
				"            d.distributionpoint_id, e.department_id,  \n" +
				"            wi.product_id, wi.sizedefinition_id, wi.finishingmethod_id, \n" +
				(sqOnWearerLevel ? "wi.emblemtemplate_id, " : "") +
				"            i.customernumber, f.code, j.code, k.code";

		return connectionGarment.prepareStatement(sqlSelect);
	}

	/**
	 * Counts unique items in circulation that are still within full rent and whose customer
	 * product list entry allows deposit stock, grouped per wearer employment, distribution point,
	 * product, size and finishing method; with sqOnWearerLevel false the SQ item lookup gets null
	 * in place of the wearer employment.
	 */
	private PreparedStatement prepareSQItemInCircOnUniqueItemForRent(Connection conn, boolean sqOnWearerLevel) throws Exception {
		String strSQL = new StringBuilder()
			.append("select we.distributionpoint_id, ")
			.append("       dp.department_id, ")
			.append("       we.weareremployment_id, ")
			.append("       ui.product_id, ")
			.append("       ui.sizedefinition_id, ")
			.append("       (").append(sqlWearerInventoryFinishingMethod(sqOnWearerLevel)).append("), ")
			.append("       w.customer_id, ")
			.append("       (").append(getsqitemincirculation("we.distributionpoint_id", (sqOnWearerLevel ? "we.weareremployment_id" : "null"), "ui.product_id", "ui.sizedefinition_id", "(" + sqlWearerInventoryFinishingMethod(sqOnWearerLevel) + ")")).append("), ")
			.append("       count(ui.uniqueitem_id) ")	
			.append("  from uniqueitem ui, uniqueitemfixedinfo uifi, reasoncode rc, ")
			.append("       weareremployment we, wearer w, distributionpoint dp, ")
			.append("       product p, productgroup pg, customeractivities ca ")
			.append(" where ui.status_id = ? ")
			.append("   and ui.uniqueitem_id = uifi.uniqueitem_id ")
			.append("   and uifi.reasoncode_id = rc.reasoncode_id ")
			.append("   and rc.calculaterentonstock = 'Y' ")
			.append("   and ui.lastweareremployment_link_id = we.weareremployment_id ")
			.append("   and we.wearer_id = w.wearer_id ")
			.append("   and we.distributionpoint_id = dp.distributionpoint_id ")
			.append("   and p.product_id = ui.product_id ")
			.append("   and pg.productgroup_id = p.productgroup_id ")
			.append("   and ca.activity_id = pg.activity_id ")
			.append("   and ca.customer_id = w.customer_id ")
			.append("   and ca.processbusinessunit_id = ? ")
			.append("   and ").append(checkInvoicedBU ? "ca.invoicebusinessunit_id = ? " : " 1=1 ")
			.append("   and ").append(absBEGIN).append("ca.processbusinessunit_id").append(absEND).append(" = ").append(absBEGIN).append("ui.businessunit_id").append(absEND)
			.append("   and 'Y' = ")	
			.append("       (select p.depositstockallowed ")
			.append("          from productlistpercustomer p ")
			.append("         where p.productlistpercustomer_id = ")
			.append("              (select coalesce((select productlistpercustomer_id ")
			.append("                                  from productlistpercustomer ")
			.append("                                 where customer_id = w.customer_id ")
			.append("                                   and product_id = ui.product_id ")
			.append("                                   and sizedefinition_id = ui.sizedefinition_id ")
			.append("                                   and finishingmethod_id = (").append(sqlWearerInventoryFinishingMethod(sqOnWearerLevel)).append(")")
			.append("                                   and productlistpercustomer.dateactive <= ? ") // only the productslistpercustomer available during the current sq are used
			.append("                                   and productlistpercustomer.dateinactive >= ? ")
			.append("                                   ), ")
			.append("                                (case ui.sizedefinition_id  ")
			.append("                                  when ? then ") // StarSizeID
			.append("                                   -1 ")
			.append("                                  else ")
			.append("                                  coalesce((select productlistpercustomer_id ")
			.append("                                              from productlistpercustomer ")
			.append("                                             where customer_id = w.customer_id ")
			.append("                                               and product_id = ui.product_id ")
			.append("                                               and sizedefinition_id = ? ") // StarSizeID
			.append("                                               and finishingmethod_id = (").append(sqlWearerInventoryFinishingMethod(sqOnWearerLevel)).append(")")
			.append("                                               and productlistpercustomer.dateactive <= ? ") // only the productslistpercustomer available during the current sq are used
			.append("                                               and productlistpercustomer.dateinactive >= ? ")
			.append("                                               ), ")
			.append("                                            -1) ") // -1 matches no product list entry
			.append("                                end)) ")
			.append("                  from dual)) ")
			.append("   and uifi.enddatefullrent > ? ")
			.append(" group by we.weareremployment_id, ")
			.append("          dp.department_id, ")
			.append("          w.customer_id, ")
			.append("          we.distributionpoint_id, ")
			.append("          ui.product_id, ")
			.append("          ui.sizedefinition_id, ")
			.append("          ui.finishingmethod_id, ")
			.append("          6 ").toString();
		// The statement has eleven placeholders when checkInvoicedBU is true and ten when it is
		// false, because the invoice business unit parameter is left out; the caller must bind in
		// the same order: status, process business unit, optional invoice business unit, two SQ
		// period dates, the star size twice, two more SQ period dates, then the full-rent end
		// date.
		return conn.prepareStatement(strSQL);
	}

	/**
	 * Returns only the SQL text, not a prepared statement; the five placeholders are header id,
	 * distribution point, product, size and finishing method, in that order, and the connection is
	 * not used.
	 */
	private String prepareSQItemIDOnUniqueItemForRent(Connection conn) throws Exception {
		String strSQL = "select sq.sqitemincirculation_id\n" +
								"from sqitemincirculation sq \n" +
								"where sq.statusquoheader_id = ? and\n" +
								"      sq.distributionpoint_link_id = ? and\n" +
								"      sq.product_link_id = ? and\n" +
								"      sq.sizedefinition_link_id = ? and\n" +
								"      sq.finishingmethod_id = ? ";
		return strSQL;
	}

	/**
	 * Rolls SQ items in circulation up into the customer product list entries active during the
	 * status quo period, only for products whose type of merchandise is 2.
	 */
	private PreparedStatement prepareSQTotalItemsInCirculationInThePLPC(Connection conn) throws Exception {
		// The same condition is used for both subqueries, so its three placeholders (header id,
		// period start, period end) are bound twice, followed by the two date placeholders of the
		// outer where clause: eight in total.
		String sqlWhere = new StringBuilder()
			.append("sqi.statusquoheader_id = ?\n")
			.append("and sqi.customer_link_id = plpc.customer_id\n")
			.append("and sqi.product_link_id = plpc.product_id\n")
			.append("and sqi.finishingmethod_id = plpc.finishingmethod_id\n")
			.append("and (    sqi.sizedefinition_link_id = plpc.sizedefinition_id ")
			.append("   or   (plpc.sizedefinition_id = ").append(sizeStarID).append(" \n")
			.append("   and not exists(\n")
			.append("          select 1\n")
			.append("          from productlistpercustomer plpc2\n")
			.append("          where sqi.customer_link_id = plpc2.customer_id\n")
			.append("            and sqi.product_link_id = plpc2.product_id\n")
			.append("            and sqi.sizedefinition_link_id = plpc2.sizedefinition_id\n")
			.append("            and sqi.finishingmethod_id = plpc2.finishingmethod_id\n")
			.append("            and plpc2.dateactive <= ?\n")
			.append("            and plpc2.dateinactive > ?\n")
			.append("           )\n")
			.append("  )\n")
			.append(" )").toString();
		String strSQL = new StringBuilder()
			.append("update productlistpercustomer plpc\n")
			.append("set plpc.totalincirculation = nvl(plpc.totalincirculation, 0) + (\n")
			.append("select nvl(sum(sqi.totalcircinv), 0)\n")
			.append("from sqitemInCirculation sqi \n")
			.append("where\n")
			.append(sqlWhere).append("),\n")
			.append("plpc.totalincirculationcharged = nvl(plpc.totalincirculationcharged, 0) + (\n")
			.append("select nvl(sum(sqi.qtyrentedperpiece + sqi.qtyrentedother + sqi.qtyrenteddepositstock + ")
			.append("               decode(sqi.chargeafterdepreciation , 'Y', sqi.beyondlifetimecirc,0) \n")
			.append("       ), 0) \n")
			.append("from sqitemInCirculation sqi \n")
			.append("where\n")
			.append(sqlWhere).append(")\n")
			.append("where\n")
			.append("    plpc.dateactive <= ?\n") // the query must processed only the productslistpercustomer available during the current sq
			.append("    and plpc.dateinactive > ?\n")
			.append("    and ").append(2)
			.append(" = (select p.typeofmerchandise from product p where plpc.product_id = p.product_id) ")
			.toString();
		// Adds to the running totals rather than replacing them, so running it twice for the same
		// status quo header counts the items twice; nvl makes a null total start from 0 and an
		// empty sum add 0.
		return conn.prepareStatement(strSQL);
	}

	/**
	 * Builds the select list of per-category quantities for unique items; each column sums a
	 * correlated count over the outer alias b, so the outer query must join uniqueitem as b and
	 * customer information as i.
	 */
	private String getSQItemInCircOnUniqueItemOracle() {
    // The placeholders must be bound strictly in textual order across all columns; adding or
    // reordering a column shifts every later binding. A date of 01/01/0001 stands for an empty
    // date, so a null or that date on enddatefreeextra means the free extra garment never ends.
    String strSQL ="\t\t\t\tsum((select count(*) from uniqueitem x where x.uniqueitem_id = b.uniqueitem_id)) qtyTotal, \n" + 
				           "\t\t\t\tsum((select count(*) from uniqueitem x, uniqueitemnonpool y \n" + 
    			           "\t\t\t\t\t\t\twhere x.uniqueitem_id = b.uniqueitem_id and \n" + 
    			           "\t\t\t\t\t\t\t\t\t\tx.uniqueitem_id = y.uniqueitem_id and \n" + 
                           "                    x.status_id = ? and \n" + 
    			           "\t\t\t\t\t\t\t\t\t\tx.customerowned = 'Y')) qtyCOG, \n" + 
    			           "\t\t\t\tsum((select count(*) from uniqueitem x, uniqueitemnonpool y \n" + 
    			           "\t\t\t\t\t\t\twhere x.uniqueitem_id = b.uniqueitem_id and  \n" + 
    			           "\t\t\t\t\t\t\t\t\t\tx.uniqueitem_id = y.uniqueitem_id and \n" +
                           "                    nvl(x.leaseweeks, 0) = 0 and x.status_id = ? and \n" + 
    			           "\t\t\t\t\t\t\t\t\t\ty.freeextragarment = 'Y' and \n" +  
                           "                    (y.enddatefreeextra > ? or nvl(y.enddatefreeextra, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy')) and \n" + 
                           "                    not (x.customerowned = 'Y'))) qtyFree, \n" + 		
    		 	           "\t\t \t\tsum((select count(t.temporarygarmentrentstop_id) from temporarygarmentrentstop t \n" + 
                           " \t\t\t\t\t\t\t\twhere t.customer_id = i.customer_id and \n" + 
    			           "\t\t\t\t\t\t\t\t\t\t\tf_isinyearweeklifespan(startyear, startweek, ?, ?, endyear, endweek) = 1)) qtyCustRentStop, \n" + 
                           " \t\t\t\tsum((select count(x.uniqueitem_id) from uniqueitemnonpool x, wearerinventory wi, uniqueitem z, uniqueitemfixedinfo zfi \n" + 
                           " \t\t\t\t\t\t\t\twhere x.wearerinventory_id = wi.wearerinventory_id and \n" + 
    			           "\t\t\t\t\t\t\t\t\t\t\tx.uniqueitem_id = b.uniqueitem_id and x.uniqueitem_id = z.uniqueitem_id and zfi.uniqueitem_id = z.uniqueitem_id and \n" + 
                           "                      nvl(z.leaseweeks, 0) = 0 and z.status_id = ? and \n" + 
    			           "\t\t\t\t\t\t\t\t\t\t\tnot (x.freeextragarment = 'Y' and (x.enddatefreeextra > ? or nvl(x.enddatefreeextra, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy'))) and \n" + 
    			           "\t\t\t\t\t\t\t\t\t\t\tnot (z.customerowned = 'Y') and \n" + 
                           "\t\t\t\t\t\t\t\t\t\t\t? between wi.temporaryrentstopstartdate and wi.temporaryrentstopenddate)) qtyRentStop, \n" + 
                           "\t\t\t\tsum((select count(*) from uniqueitem x, uniqueitemnonpool y, wearerinventory wi  \n" + 	
                           "\t\t\t\t\t\t\twhere x.uniqueitem_id = b.uniqueitem_id and   \n" + 
                           "\t\t\t\t\t\t\t\t\t\tx.uniqueitem_id = y.uniqueitem_id and  \n" + 
                           "\t\t\t\t\t\t\t\t\t\ty.wearerinventory_id = wi.wearerinventory_id and \n" + 
                           "\t\t\t\t\t\t\t\t\t\twi.season_id is not null and \n" + 
                           "\t\t\t\t\t\t\t\t\t\tnot exists (select sw.season_id from seasonweek sw where sw.season_id = wi.season_id and sw.weeknumber = ?) and \n" + 
    			           "                    nvl(x.leaseweeks, 0) = 0 and x.status_id = ? and  \n" + 
                           "\t\t\t\t\t\t\t\t\t\tnot ((y.freeextragarment = 'Y' and (y.enddatefreeextra > ? or nvl(y.enddatefreeextra, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy')))) and  \n" + 
                           "\t\t\t\t\t\t\t\t\t\t( (? < wi.temporaryrentstopstartdate or ? >temporaryrentstopenddate) or \n" + 
                           "\t\t\t\t\t\t\t\t\t\t  (nvl(wi.temporaryrentstopstartdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') and nvl(wi.temporaryrentstopenddate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy'))) and \n" + 
                           "                    not (x.customerowned = 'Y'))) qtyFreeSeason, \n" + 	
               "        sum((select count(*) from uniqueitem x, uniqueitemnonpool y, uniqueitemfixedinfo z, wearerinventory wi \n" + 	
               "              where x.uniqueitem_id = b.uniqueitem_id and  \n" + 
               "                    x.uniqueitem_id = y.uniqueitem_id and \n" + 
               "                    x.uniqueitem_id = z.uniqueitem_id and \n" + 
               "                    y.wearerinventory_id = wi.wearerinventory_id and \n" + 
               "                    nvl(x.leaseweeks, 0) = 0 and x.status_id = ? and \n" + 
               "                    z.enddatefullrent < ? and \n" + 
               "                    not ((y.freeextragarment = 'Y' and (y.enddatefreeextra > ? or nvl(y.enddatefreeextra, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy')))) and \n" + 
               "                    ( (? < wi.temporaryrentstopstartdate or ? >temporaryrentstopenddate) or \n" + 
               "                      (nvl(wi.temporaryrentstopstartdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') and nvl(wi.temporaryrentstopenddate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy'))) and \n" + 
               "                    (nvl(wi.season_id, 0) = 0 or exists (select sw.season_id from seasonweek sw where sw.season_id = wi.season_id and sw.weeknumber = ?)) and \n" + 
               "                    not (x.customerowned = 'Y'))) qtyBeyondLifeTime, \n" + 																				
               "        sum((select count(*) from uniqueitem x, uniqueitemnonpool y, uniqueitemfixedinfo z, wearerinventory wi \n" + 	
               "              where x.uniqueitem_id = b.uniqueitem_id and  \n" + 
               "                    x.uniqueitem_id = y.uniqueitem_id and \n" + 
               "                    x.uniqueitem_id = z.uniqueitem_id and \n" + 
               "                    y.wearerinventory_id = wi.wearerinventory_id and \n" + 
               "                    nvl(x.leaseweeks, 0) = 0 and x.status_id = ? and \n" + 
               "                    z.enddatefullrent>= ? and \n" + 
               "                    not ((y.freeextragarment = 'Y' and (y.enddatefreeextra > ? or nvl(y.enddatefreeextra, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy')))) and \n" + 
               "                    ( (? < wi.temporaryrentstopstartdate or ? >temporaryrentstopenddate) or \n" + 
               "                      (nvl(wi.temporaryrentstopstartdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') and nvl(wi.temporaryrentstopenddate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy'))) and \n" + 
               "                    (nvl(wi.season_id, 0) = 0 or exists (select sw.season_id from seasonweek sw where sw.season_id = wi.season_id and sw.weeknumber = ?)) and \n" + 
               "                    not (x.customerowned = 'Y') and i.ChargeAmortizedUniqueItems = 0 " +
               "                    and x.ResidualValueAmount = 0)) qtyFullyAmortized, \n" + 																
    			           "\t\t\t\tsum((select count(*) from uniqueitem x where x.uniqueitem_id = b.uniqueitem_id and x.status_id = ?)) qtyAssigned, \n" + 
    		   	           "\t\t\t\tsum((select count(*) from uniqueitem x where x.uniqueitem_id = b.uniqueitem_id and x.leaseweeks is not null and x.status_id = ?)) qtyLease, \n" + 
    		   	           " \t\t\t\tsum((select count(x.uniqueitem_id) from uniqueitemnonpool x, wearerinventory wi, uniqueitem z, uniqueitemfixedinfo zfi  \n" + 
    		   	           "\t\t\t\t\t\t\twhere x.wearerinventory_id = wi.wearerinventory_id and  \n" + 
    		   	           "  \t\t\t\t\t\t\t\t\tx.uniqueitem_id = b.uniqueitem_id and  \n" + 
    		   	           "                    x.uniqueitem_id = z.uniqueitem_id and  \n" + 
                           "                    zfi.uniqueitem_id = z.uniqueitem_id and  \n" +                 		   	 
                           "                    nvl(z.leaseweeks, 0) = 0 and \n" + 
    		   	           "                    z.status_id = ? and  \n" +                          		   	           
    		   	           "\t\t\t\t\t\t\t\t\t\tnot (x.freeextragarment = 'Y' and (x.enddatefreeextra > ? or nvl(x.enddatefreeextra, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy'))) and \n" + 
    		   	           "\t\t\t\t\t\t\t\t\t\tnot (z.customerowned = 'Y') and \n" + 
                           "\t\t\t\t\t\t\t\t\t\tnot (zfi.enddatefullrent < ?) and \n" + 
    		   	           "\t\t\t\t\t\t\t\t\t\t( (? < wi.temporaryrentstopstartdate or ? >temporaryrentstopenddate) or \n" + 
    		   	           "\t\t\t\t\t\t\t\t\t\t  (nvl(wi.temporaryrentstopstartdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') and nvl(wi.temporaryrentstopenddate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy'))) and \n" + 
                           "                    (nvl(wi.season_id, 0) = 0 or exists (select sw.season_id from seasonweek sw where sw.season_id = wi.season_id and sw.weeknumber = ?)) and \n" + 
    		   	           "                    exists (select r.uniqueitem_id from uniqueitemflag r  \n" + 
    		   	           "                            where r.uniqueitem_id = z.uniqueitem_id and  \n" +  
    		   	           "                                  r.flag_id = ? and r.startdate <= ?))) qtyReplacement,  \n" + 
    		   	           " \t\t\t\tsum((select count(x.uniqueitem_id) from uniqueitemnonpool x, wearerinventory wi, uniqueitem z, uniqueitemfixedinfo zfi  \n" + 
    		   	           "\t\t\t\t\t\t\twhere x.wearerinventory_id = wi.wearerinventory_id and  \n" + 
    		   	           "  \t\t\t\t\t\t\t\t\tx.uniqueitem_id = b.uniqueitem_id and  \n" + 
                           "                    x.uniqueitem_id = z.uniqueitem_id and  \n" + 
                           "                    zfi.uniqueitem_id = z.uniqueitem_id and  \n" +                   		   	 
                           "                    nvl(z.leaseweeks, 0) = 0 and \n" + 
                           "                    z.status_id = ? and  \n" +                           		   	           
    		   	           "\t\t\t\t\t\t\t\t\t\tnot (x.freeextragarment = 'Y' and (x.enddatefreeextra > ? or nvl(x.enddatefreeextra, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy'))) and \n" + 
    		   	           "\t\t\t\t\t\t\t\t\t\tnot (z.customerowned = 'Y') and \n" + 
                           "\t\t\t\t\t\t\t\t\t\tnot (zfi.enddatefullrent < ?) and \n" + 
    		   	           "\t\t\t\t\t\t\t\t\t\t( (? < wi.temporaryrentstopstartdate or ? >temporaryrentstopenddate) or \n" + 
    		   	           "\t\t\t\t\t\t\t\t\t\t  (nvl(wi.temporaryrentstopstartdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') and nvl(wi.temporaryrentstopenddate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy'))) and \n" + 
                           "                    (nvl(wi.season_id, 0) = 0 or exists (select sw.season_id from seasonweek sw where sw.season_id = wi.season_id and sw.weeknumber = ?)) and \n" + 
    		   	           "                    not exists (select r.uniqueitem_id from uniqueitemflag r  \n" + 
    		   	           "                            where r.uniqueitem_id = z.uniqueitem_id and  \n" +  
    		   	           "                                  r.flag_id = ? and r.startdate <= ?) and  \n" + 
    		   	           "                    exists (select r.uniqueitem_id from uniqueitemflag r  \n" + 
    		   	           "                            where r.uniqueitem_id = z.uniqueitem_id and  \n" +  
    		   	           "                                  r.flag_id = ? and r.startdate <= ?))) qtySubstitute,  \n" + 		   	           
    		   	           " \t\t\t\tsum((select count(x.uniqueitem_id) from uniqueitemnonpool x, wearerinventory wi, uniqueitem z, uniqueitemfixedinfo zfi  \n" + 
    		   	           "\t\t\t\t\t\t\twhere x.wearerinventory_id = wi.wearerinventory_id and  \n" + 
    		   	           "  \t\t\t\t\t\t\t\t\tx.uniqueitem_id = b.uniqueitem_id and  \n" + 
                           "                    x.uniqueitem_id = z.uniqueitem_id and  \n" + 
                           "                    zfi.uniqueitem_id = z.uniqueitem_id and  \n" +                  		   	 
                           "                    nvl(z.leaseweeks, 0) = 0 and \n" + 
                           "                    z.stay_id = ? and  \n" +                                                      		   	 
    		   	           "                    z.status_id = ? and  \n" +                          		   	           
    		   	           "\t\t\t\t\t\t\t\t\t\tnot (x.freeextragarment = 'Y' and (x.enddatefreeextra > ? or nvl(x.enddatefreeextra, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy'))) and \n" + 
    		   	           "\t\t\t\t\t\t\t\t\t\tnot (z.customerowned = 'Y') and \n" + 
                           "\t\t\t\t\t\t\t\t\t\tnot (zfi.enddatefullrent < ?) and \n" + 
    		   	           "\t\t\t\t\t\t\t\t\t\t( (? < wi.temporaryrentstopstartdate or ? >temporaryrentstopenddate) or \n" + 
    		   	           "\t\t\t\t\t\t\t\t\t\t  (nvl(wi.temporaryrentstopstartdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') and nvl(wi.temporaryrentstopenddate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy'))) and \n" + 
                           "                    (nvl(wi.season_id, 0) = 0 or exists (select sw.season_id from seasonweek sw where sw.season_id = wi.season_id and sw.weeknumber = ?)) and \n" + 
    		   	           "                    not exists (select r.uniqueitem_id from uniqueitemflag r  \n" + 
    		   	           "                            where r.uniqueitem_id = z.uniqueitem_id and  \n" +  
    		   	           "                                  r.flag_id = ? and r.startdate <= ?) and  \n" + 
    		   	           "                    not exists (select r.uniqueitem_id from uniqueitemflag r  \n" + 
    		   	           "                            where r.uniqueitem_id = z.uniqueitem_id and  \n" +  
    		   	           "                                  r.flag_id = ? and r.startdate <= ?))) qtyDepositStock  \n"; 
    			  return strSQL;
	}

    /**
     * Binds 56 values from paramAux on, in the exact order of the placeholders in the matching
     * Oracle select text. Any reorder or omission shifts every later value onto the wrong
     * placeholder. Values of the same JDBC type mismatch without any error, so the only symptom is
     * wrong quantities.
     */
    private int getBindSQItemInCircOnUniqueItemOracle(PreparedStatement stmtB, int paramAux, StatusQuoHeader sqHeader,
	    													long statusInCirculationID, long statusAssignedID, long stayDepositStockID, 
	    													long flagReplacementID, long flagSubstituteID) throws SQLException {
		// Bind the parameters.
	    int param = paramAux;
	    stmtB.setLong(param++, statusInCirculationID);
	    stmtB.setLong(param++, statusInCirculationID);
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setInt(param++, sqHeader.getYear());
	    stmtB.setInt(param++, sqHeader.getWeek());
	    stmtB.setLong(param++, statusInCirculationID);
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setInt(param++, sqHeader.getWeek());
	    stmtB.setLong(param++, statusInCirculationID);
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setLong(param++, statusInCirculationID);
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setInt(param++, sqHeader.getWeek());
	    stmtB.setLong(param++, statusInCirculationID);
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setInt(param++, sqHeader.getWeek());
	    stmtB.setLong(param++, statusAssignedID);
	    stmtB.setLong(param++, statusInCirculationID);
	    stmtB.setLong(param++, statusInCirculationID);
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setInt(param++, sqHeader.getWeek());
	    stmtB.setLong(param++, flagReplacementID);
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setLong(param++, statusInCirculationID);
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setInt(param++, sqHeader.getWeek());
	    stmtB.setLong(param++, flagReplacementID);
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setLong(param++, flagSubstituteID);
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setLong(param++, stayDepositStockID);
	    stmtB.setLong(param++, statusInCirculationID);
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setInt(param++, sqHeader.getWeek());
	    stmtB.setLong(param++, flagReplacementID);
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setLong(param++, flagSubstituteID);
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
		
	    // Returns the next free index, so the caller can keep binding after this block. With
	    // paramAux = 1 it returns 57.
	    return param;
	}

	/**
	 * Gets the SQL statement for return the items in circulation calculating on details.
	 * @return -  The SQL statement to execute in MS SQL.
	 */
	private String getSQItemInCircOnUniqueItemMSSql() {
		// Holds 30 placeholders in total (1+2+2+2+3+3+1+1+4+5+6).
		// getBindSQItemInCircOnUniqueItemMSSql binds exactly 30 values in this order, so both must
		// change together.
		return "\t\t\t\tsum(dbo.SQITEMSINCIRCULATION_QTYTOTAL(b.uniqueitem_id)) qtyTotal, \n" +
			   "\t\t\t\tsum(dbo.SQITEMSINCIRCULATION_QTYCOG(b.uniqueitem_id, ?)) qtyCOG, \n" +
			   "\t\t\t\tsum(dbo.SQITEMSINCIRCULATION_QTYFREE(b.uniqueitem_id, ?, ?)) qtyFree, \n" +
			   "\t\t\t\tsum(dbo.SQITEMSINCIRCULATION_QTYCUSTRENTSTOP(i.customer_id, ?, ?)) qtyCustRentStop, \n" +
			   "\t\t\t\tsum(dbo.SQITEMSINCIRCULATION_QTYRENTSTOP(b.uniqueitem_id, ?, ?)) qtyRentStop, \n" +
			   "\t\t\t\tsum(dbo.SQITEMSINCIRCULATION_QTYFREESEASON(b.uniqueitem_id, ?, ?, ?)) qtyFreeSeason, \n" +
			   "\t\t\t\tsum(dbo.SQITEMSINCIRCULATION_QTYBEYONDLIFETIME(b.uniqueitem_id, ?, ?, ?)) qtyBeyondLifeTime, \n" +
			   "\t\t\t\tsum(dbo.SQITEMSINCIRCULATION_QTYASSIGNED(b.uniqueitem_id, ?)) qtyAssigned, \n" +
			   "\t\t\t\tsum(dbo.SQITEMSINCIRCULATION_QTYLEASE(b.uniqueitem_id, ?)) qtyLease, \n" +
			   "\t\t\t\tsum(dbo.SQITEMSINCIRCULATION_QTYREPLACEMENT(b.uniqueitem_id, ?, ?, ?, ?)) qtyReplacement, \n" +
			   "\t\t\t\tsum(dbo.SQITEMSINCIRCULATION_QTYSUBSTITUTE(b.uniqueitem_id, ?, ?, ?, ?, ?)) qtySubstitute, \n" +
			   "\t\t\t\tsum(dbo.SQITEMSINCIRCULATION_QTYDEPOSITSTOCK(b.uniqueitem_id, ?, ?, ?, ?, ?, ?)) qtyDepositStock \n";
	}

	
	/**
	 * Binds the 30 placeholders of getSQItemInCircOnUniqueItemMSSql in the order they appear,
	 * starting at paramAux. This differs from the Oracle binding, which uses 56 values, so the two
	 * lists cannot be swapped.
	 */
	private int getBindSQItemInCircOnUniqueItemMSSql(PreparedStatement stmtB, int paramAux, StatusQuoHeader sqHeader,
	    										long statusInCirculationID, long statusAssignedID, long stayDepositStockID,
	    										long flagReplacementID, long flagSubstituteID) throws SQLException {
		// Bind the parameters.
	    int param = paramAux;
	    // The first two values go to QTYCOG and QTYFREE, the third to QTYFREE's date. Each
	    // following group follows the argument list of one function in the select text.
	    stmtB.setLong(param++, statusInCirculationID);
	    stmtB.setLong(param++, statusInCirculationID);
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setInt(param++, sqHeader.getYear());
	    stmtB.setInt(param++, sqHeader.getWeek());
	    stmtB.setLong(param++, statusInCirculationID);
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setLong(param++, statusInCirculationID);
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setInt(param++, sqHeader.getWeek());
	    stmtB.setLong(param++, statusInCirculationID);
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setInt(param++, sqHeader.getWeek());
	    stmtB.setLong(param++, statusAssignedID);
	    stmtB.setLong(param++, statusInCirculationID);
	    stmtB.setLong(param++, statusInCirculationID);
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setInt(param++, sqHeader.getWeek());
	    stmtB.setLong(param++, flagReplacementID);
	    stmtB.setLong(param++, statusInCirculationID);
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setInt(param++, sqHeader.getWeek());
	    stmtB.setLong(param++, flagReplacementID);
	    stmtB.setLong(param++, flagSubstituteID);
	    stmtB.setLong(param++, statusInCirculationID);
	    stmtB.setDate(param++, sqHeader.getStatusQuoDate());
	    stmtB.setInt(param++, sqHeader.getWeek());
	    stmtB.setLong(param++, flagReplacementID);
	    stmtB.setLong(param++, flagSubstituteID);
	    stmtB.setLong(param++, stayDepositStockID);
		
	    // Returns the next free index. With paramAux = 1 it returns 31.
	    return param;
	}

	  /** Build sql sentence for get the id of the item in circulation of a status quo header.
	   * @param sqlFinishingMethod a sentence return the finishing method on employment.
	   * @return A sql sentence with this params.
	   */
	  private String getsqitemincirculation(String sqlDistributionPoint, String sqlWearerEmployment,
	                                        String sqlProduct, String sqlSize, String sqlFinishingMethod) {
		  // The five arguments are spliced into the text as SQL expressions, not bound, so each
		  // must be valid SQL in the enclusing query. The text still has four placeholders, each
		  // taking the status quo header id. All four must be bound even though only one branch is
		  // evaluated.
		  return "select \t(case coalesce("+sqlWearerEmployment+", -1) " +
	             "\n" +
	             "\t\twhen -1 then  " +
	             "\n" +
	             "\t\t\t\t\t(case coalesce("+sqlFinishingMethod+", -1) " +
	             "\n" +
	             "\t\t\t\t\t\twhen -1 then  " +
	             "\n" +
	             "\t\t\t\t\t\t\t(select min(x.sqitemincirculation_id)  " +
	             "\n" +
	             "\t\t\t\t\t\t\t\tfrom sqitemincirculation x  " +
	             "\n" +
	             "\t\t\t\t\t\t\t\twhere x.statusquoheader_id = ? and  " +
	             "\n" +
	             "\t\t\t\t\t\t\t\t\t\t\tx.distributionpoint_link_id = "+sqlDistributionPoint+" and  " +
	             "\n" +
	             "\t\t\t\t\t\t\t\t\t\t\tnvl(x.weareremployment_link_id, 0) = 0 and  " +
	             "\n" +
	             "\t\t\t\t\t\t\t\t\t\t\tx.product_link_id = "+sqlProduct+" and  " +
	             "\n" +
	             "\t\t\t\t\t\t\t\t\t\t\tx.sizedefinition_link_id = "+sqlSize+")  " +
	             "\n" +
	             "\t\t\t\t\t\t\telse  " +
	             "\n" +
	             "\t\t\t\t\t\t\t\t(select x.sqitemincirculation_id  " +
	             "\n" +
	             "\t\t\t\t\t\t\t\t\tfrom sqitemincirculation x  " +
	             "\n" +
	             "\t\t\t\t\t\t\t\t\twhere x.statusquoheader_id = ? and  " +
	             "\n" +
	             "\t\t\t\t\t\t\t\t\t\t\t\tx.distributionpoint_link_id = "+sqlDistributionPoint+" and  " +
	             "\n" +
	             "\t\t\t\t\t\t\t\t\t\t\t\tnvl(x.weareremployment_link_id, 0) = 0 and  " +
	             "\n" +
	             "\t\t\t\t\t\t\t\t\t\t\t\tx.product_link_id = "+sqlProduct+" and  " +
	             "\n" +
	             "\t\t\t\t\t\t\t\t\t\t\t\tx.sizedefinition_link_id = "+sqlSize+" and  " +
	             "\n" +
	             "\t\t\t\t\t\t\t\t\t\t\t\tx.finishingmethod_id = "+sqlFinishingMethod+")  " +
	             "\n" +
	             "\t\t\t\t\tend)  " +
	             "\n" +
	             "\t\telse  " +
	             "\n" +
	             "\t\t\t\t\t(case coalesce("+sqlFinishingMethod+", -1) " +
	             "\n" +
	             "\t\t\t\t\t\twhen -1 then  " +
	             "\n" +
	             "\t\t\t\t\t\t\t(select min(sqitemincirculation_id)  " +
	             "\n" +
	             "\t\t\t\t\t\t\t\tfrom sqitemincirculation x  " +
	             "\n" +
	             "\t\t\t\t\t\t\t\twhere x.statusquoheader_id = ? and  " +
	             "\n" +
	             "\t\t\t\t\t\t\t\t\t\t\tx.distributionpoint_link_id = "+sqlDistributionPoint+" and  " +
	             "\n" +
	             "\t\t\t\t\t\t\t\t\t\t\tx.weareremployment_link_id = "+sqlWearerEmployment+" and  " +
	             "\n" +
	             "\t\t\t\t\t\t\t\t\t\t\tx.product_link_id = "+sqlProduct+" and  " +
	             "\n" +
	             "\t\t\t\t\t\t\t\t\t\t\tx.sizedefinition_link_id = "+sqlSize+")  " +
	             "\n" +
	             "\t\t\t\t\t\telse  " +
	             "\n" +
	             "\t\t\t\t\t\t\t(select sqitemincirculation_id " +
	             "\n" +
	             "\t\t\t\t\t\t\t\tfrom sqitemincirculation x   " +
	             "\n" +
	             "\t\t\t\t\t\t\t\twhere x.statusquoheader_id = ? and  " +
	             "\n" +
	             "\t\t\t\t\t\t\t\t\t\t\tx.distributionpoint_link_id = "+sqlDistributionPoint+" and  " +
	             "\n" +
	             "\t\t\t\t\t\t\t\t\t\t\tx.weareremployment_link_id = "+sqlWearerEmployment+" and  " +
	             "\n" +
	             "\t\t\t\t\t\t\t\t\t\t\tx.product_link_id = "+sqlProduct+" and  " +
	             "\n" +
	             "\t\t\t\t\t\t\t\t\t\t\tx.sizedefinition_link_id = "+sqlSize+" and  " +
	             "\n" +
	             "\t\t\t\t\t\t\t\t\t\t\tx.finishingmethod_id = "+sqlFinishingMethod+")  " +
	             "\n" +
	             "\t\t\t\t\t\tend)  " +
	             "\n" +
	             "\t\tend) from dual ";
	  }

	  
	  /**
	   * Only the value 2 selects the date-range variant; every other value, including 0 and
	   * negatives, selects the latest-inactive-date variant. The two texts take different numbers
	   * of parameters: 22 for the default and 14 for 2. The caller must bind according to the same
	   * inactivePLPC value.
	   */
	  private PreparedStatement prepareActivePLPC(Connection conn, int inactivePLPC) throws Exception {
	    String sqlStatement = null;
	    PreparedStatement stm;
	    
	    // For 2 the product list entry must still be active at the given date; otherwise the one with the latest inactive date is used.
	    if (inactivePLPC != 2) {
	      // First tries the row for customer, product, size and finishing method that became
	      // active by the date and has the greatest dateinactive. If none is found, the case
	      // compares its two parameters. When they are equal it yields -1, otherwise it repeats
	      // the lookup with the second set of keys. The -1 is then compared with
	      // productlistpercustomer_id.
	      sqlStatement = "select x.billingmethod, " +
	                     "   (select a.seasontype_id from seasontype a " +
	                     "     where a.seasontype_id = x.seasontype_id and " +
	                     "          a.active = 'Y'), " +
	                     "  x.emblemtemplate_id, x.depositstockallowed, x.percentageafterdepreciation, x.dateinactive, x.inventorybillingtype, x.seasonalrent " +
	                     " from productlistpercustomer x " +
	                     " where x.productlistpercustomer_id = (select coalesce((select PRODUCTLISTPERCUSTOMER_ID from  " +
	                     " PRODUCTLISTPERCUSTOMER " +
	                     "where  CUSTOMER_ID = ? and " +
	                     "PRODUCT_ID = ? and " +
	                     "SIZEDEFINITION_ID = ? and " +
	                     "FINISHINGMETHOD_ID = ? and " +
	                     "PRODUCTLISTPERCUSTOMER.DATEACTIVE <= ? " +
	                     " and " +
	                     "PRODUCTLISTPERCUSTOMER.DATEINACTIVE =  " +
	                     "(select max(PRODUCTLISTPERCUSTOMER.DATEINACTIVE) " +
	                     "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tfrom  PRODUCTLISTPERCUSTOMER " +
	                     "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\twhere  CUSTOMER_ID = ? and PRODUCT_ID = ? and " +
	                     "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tSIZEDEFINITION_ID = ? and " +
	                     "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tFINISHINGMETHOD_ID = ? and " +
	                     "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tPRODUCTLISTPERCUSTOMER.DATEACTIVE <= ? " +
	                     ") " +
	                     "), " +
	                     "(case ? when ? then -1 else coalesce( " +
	                     "(select PRODUCTLISTPERCUSTOMER_ID " +
	                     "from PRODUCTLISTPERCUSTOMER " +
	                     "where CUSTOMER_ID = ? and " +
	                     "PRODUCT_ID = ? and " +
	                     "SIZEDEFINITION_ID = ? and " +
	                     "FINISHINGMETHOD_ID = ? and " +
	                     "PRODUCTLISTPERCUSTOMER.DATEACTIVE <= ? " +
	                     " and " +
	                     "PRODUCTLISTPERCUSTOMER.DATEINACTIVE " +
	                     " =  " +
	                     "(select max(PRODUCTLISTPERCUSTOMER.DATEINACTIVE) " +
	                     "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tfrom  PRODUCTLISTPERCUSTOMER " +
	                     "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\twhere  CUSTOMER_ID = ? and PRODUCT_ID = ? and " +
	                     "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tSIZEDEFINITION_ID = ? and " +
	                     "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tFINISHINGMETHOD_ID = ? and " +
	                     "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tPRODUCTLISTPERCUSTOMER.DATEACTIVE <= ? " +
	                     ") " +
	                     "), -1) end " +
	                     ")) from DUAL) ";
	    } else {
	      // Accepts only rows whose active period contains the date: dateactive <= ? and
	      // dateinactive >= ?. If more than one row matches, the scalar subquery fails at run
	      // time.
	      sqlStatement = "select x.billingmethod,  " +
			"  (select a.seasontype_id from seasontype a " +
			"     where a.seasontype_id = x.seasontype_id and " +
			                            "           a.active = 'Y' ), " +
			                            "   x.emblemtemplate_id, x.depositstockallowed, x.percentageafterdepreciation, x.dateinactive, x.inventorybillingtype, x.seasonalrent " +
			                            " from productlistpercustomer x " +
			                            " where x.productlistpercustomer_id = (select coalesce((select PRODUCTLISTPERCUSTOMER_ID from  " +
			                            " PRODUCTLISTPERCUSTOMER " +
			                                                                                    "where  CUSTOMER_ID = ? and " +
			                                                                                    "PRODUCT_ID = ? and " +
			                                                                                    "SIZEDEFINITION_ID = ? and " +
			                                                                                    "FINISHINGMETHOD_ID = ? and " +
			                                                                                    "PRODUCTLISTPERCUSTOMER.DATEACTIVE <= ? " +
			                                                                                    " and " +
			                                                                                    "PRODUCTLISTPERCUSTOMER.DATEINACTIVE >= ?), " +
			                                                                                    "(case ? when ? then -1 else coalesce( " +
			                                                                                    "(select PRODUCTLISTPERCUSTOMER_ID " +
			                                                                                    "from PRODUCTLISTPERCUSTOMER " +
			                                                                                    "where CUSTOMER_ID = ? and " +
			                                                                                    "PRODUCT_ID = ? and " +
			                                                                                    "SIZEDEFINITION_ID = ? and " +
			                                                                                    "FINISHINGMETHOD_ID = ? and " +
			                                                                                    "PRODUCTLISTPERCUSTOMER.DATEACTIVE <= ? " +
			                                                                                    "and " +
			                                                                                    "PRODUCTLISTPERCUSTOMER.DATEINACTIVE >= ?), -1) end " +
			                                                                                    ")) from DUAL) ";
	    }
	    
	    // The statement is only prepared here. The caller owns the returned statement and must
	    // bind, execute and close it.
	    stm = conn.prepareStatement(sqlStatement);
	    return stm;
	  }

	  
	  /**
	   * Both variants take three parameters in the same positions: product second and size third.
	   * The first parameter is the wearer employment id on wearer level, and the distribution
	   * point id otherwise.
	   */
	  private PreparedStatement prepareWearerInventoryFinishingMethod(Connection conn,
																	  boolean sqOnWearerLevel) throws Exception {
		  PreparedStatement stmWIFM;
		  if (sqOnWearerLevel) {
			  // May return several rows or none. Which row the caller reads is decided outside
			  // this method.
			  stmWIFM = conn.prepareStatement("select w.finishingmethod_id " +
                      						  "\tfrom wearerinventory w " +
                      						  " \twhere w.weareremployment_id = ? and " +
                      						  " \t\t\t\tw.product_id = ? and " +
                      						  "\t\t\t\tw.sizedefinition_id = ?" );
		  } else {
			  // Joins through weareremployment, so every wearer on the distribution point counts.
			  // Different wearers can yield different finishing methods.
			  stmWIFM = conn.prepareStatement("select w.finishingmethod_id " +
                      					      " \tfrom wearerinventory w, weareremployment e" +
                      					      " \twhere w.weareremployment_id = e.weareremployment_id and " +
                      					      "\t\t\t\te.distributionpoint_id = ? and " +
                      					      " \t\t\t\tw.product_id = ? and " +
                      					      "\t\t\t\tw.sizedefinition_id = ?" );
		  }
		  
		  return stmWIFM;
	  }

	  
	  /**
	   * Returns an expression, not a statement. It depends on aliases ui and we being defined in
	   * the enclosing query.
	   */
	  private String sqlWearerInventoryFinishingMethod(boolean sqOnWearerLevel) throws Exception {
		  String sql = "";
		  
		  if (sqOnWearerLevel) {
			  // The item's own finishing method wins. The inventory lookup is used only when that
			  // is null.
			  sql = "coalesce( ui.finishingmethod_id, (" +
	    	             " select w2.finishingmethod_id  " + 
	    	             " from wearerinventory w2  " + 
	    	             " where w2.weareremployment_id = we.weareremployment_id and " +
	    	             "        w2.product_id = ui.product_id and" +
	    	             "        w2.sizedefinition_id = ui.sizedefinition_id and" +
	    	             "        rownum = 1)) ";
		  } else {
	    	// Looks up inventory of any wearer on the same distribution point. rownum = 1 keeps
	    	// the subquery scalar here as well.
	    	sql = "coalesce( ui.finishingmethod_id, (" +
		             " select w2.finishingmethod_id   " + 
		             " from wearerinventory w2, weareremployment e2 " + 
		             " where w2.weareremployment_id = e2.weareremployment_id and" +
		             "        e2.distributionpoint_id = we.distributionpoint_id and " +
		             "        w2.product_id = ui.product_id and" +
		             "        w2.sizedefinition_id = ui.sizedefinition_id and" +
		             "        rownum = 1)) ";
		  }
		  
		  return sql;
	  }

    /**
     * Works out for every circulation item of the given SQ how much each quantity changed against
     * the latest earlier SQ of the same business unit and type. Matching items get the difference,
     * items gone since the old SQ are added back with zero quantities and negative variations, and
     * with no earlier SQ the variation is the current value. Errors are passed to the server
     * exception handler instead of being thrown.
     */
    private void updateVariationSQItemsInCirculation(Transaction trans, StatusQuoHeader sqHeader)
        throws ServerArchipelException
    {
        Connection conn = trans.getConnection();
		PreparedStatement stmt = null, stmtCurrAndPrev = null, stmtPrev = null, stmtCurr = null, stmtUpd = null, stmtStoreInfo = null;
		ResultSet rs = null, rsCurrAndPrev = null, rsPrev = null, rsCurr = null;
        SQItemInCirculation sqItem = new SQItemInCirculation();
        boolean oldSQHeaderFound = false;
        long oldSQHeaderID = 0L;
        // The user from the session goes to the variation store call, while the prepared updates
        // stamp the user from the transaction.
        long sysUserID = this.session.getSysUserProfile().getID();

        try
        {
	        // Server type 0 stores items through the persistence layer; any other type uses the prepared variation update
	        if (ServerMgr.getInstance().getServerType() != 0)
	        	stmtStoreInfo = prepareStoreInfoSQItemInCirculationVariation(conn);

	        // The parameter order here is a contract with the column order of the variation
	        // queries: parameters 1 to 20 are the variations, 21 the user, 22 the time stamp, 23
	        // the item ID.
	        stmtUpd = conn.prepareStatement("update sqitemincirculation " + 
	        	"	set variationmaxinv = ?,  " +
				"		variationtotalcircinv  = ?,   " +
				"		variationchangesperweek  = ?,   " +
				"		variationmaxfreeinv  = ?,  " +
				"		variationrentedperpiece  = ?,   " +
				"		variationrentedother  = ?,   " +
				"		variationfreeissuedcircinv  = ?,  " +
				"		variationcogcircinv  = ?, " +
				"		variationfreeseasoncircinv  = ?, " +
				"		variationbeyondlifetimecirc  = ?, " +
				"		variationqtycustomerrentstop  = ?,   " +
				"		variationqtyrentstop  = ?, " +
				"		variationqtyrentemblem  = ?, " +
				"		variationqtyreplacement  = ?, " +
				"		variationqtyassigned  = ?, " +
				"		variationrenteddepositstock  = ?, " +
				"		variationqtysubstitute  = ?," +
				" 	 variationrentedperpiecepool  = ?,"+
				" 	 variationqtyrentedreturnrent  = ?,"+
				" 	 variationqtyrentedminrent  = ?," +
				" 	 systemuser_id = ?, timestamp = ? " +
	        	"	where sqitemincirculation_id = ?");

	        // The newest other SQ with the same process business unit and status quo type is the
	        // baseline, found by date descending; only the first row is used. With the invoice
	        // check on, the invoice business unit must match too.
	        stmt = conn.prepareStatement(
	        	"select x.statusquoheader_id from statusquoheader x " +
				"	where x.statusquoheader_id != ? and " +
				"			x.processbusinessunit_id = ? and " + 
				(this.checkInvoicedBU ? "	x.invoicebusinessunit_id = ? and " : "") +
				"			x.statusquotype = ? " + 
				"	order by x.statusquodate desc");

			stmt.setLong(1, sqHeader.getID());
			stmt.setLong(2, sqHeader.getProcessBusinessUnit().getID());

			// The parameter index after the business unit depends on whether the invoice clause
			// was added, so it is counted here rather than fixed.
			int idx = 3;
			
			if (this.checkInvoicedBU)
				stmt.setLong(idx++, sqHeader.getInvoiceBusinessUnit().getID());

			stmt.setInt(idx++, sqHeader.getStatusQuoType());

			rs = stmt.executeQuery();

			try
			{
				oldSQHeaderFound = false;

				// No earlier SQ is not an error: the exception is caught right below and leaves
				// the flag false, which selects the first-SQ branch.
				if (rs.next() == false)
					throw new ExhaustedResultSetException("No Old SQHeader Found");

				oldSQHeaderID = rs.getLong(1);
				oldSQHeaderFound = true;
			}
			catch (ExhaustedResultSetException erse)
			{
				// By design an exception is thrown when there are no rows found
			}
			catch (Exception erse)
			{
				// Any other failure here is handled but not rethrown, so processing carries on as
				// if no earlier SQ exists.
				ExceptionHandlerServer.handle(erse);
			}

	        if (oldSQHeaderFound == true)
	        {
				// Items present in both old and new SQ
		        stmtCurrAndPrev = prepareVariationSQCurrentAndPrevious(conn);

		        // Items in old SQ that are not in new SQ
		        stmtPrev = prepareVariationSQPrevious(conn);

		        // Items in new SQ that are not in old SQ
		        stmtCurr = prepareVariationSQCurrent(conn);

		        // Updates all existing DP, WAE, product, sizedefinition, finishingmethod between old and this SQ
				stmtCurrAndPrev.setLong(1, sqHeader.getID());
				stmtCurrAndPrev.setLong(2, oldSQHeaderID);

				rsCurrAndPrev = stmtCurrAndPrev.executeQuery();

				try
				{
					while (rsCurrAndPrev.next())
					{
						// Parameter n takes column n+1 because column 1 holds the row ID.
						stmtUpd.setLong(1, rsCurrAndPrev.getLong(2));
						stmtUpd.setLong(2, rsCurrAndPrev.getLong(3));
						stmtUpd.setLong(3, rsCurrAndPrev.getLong(4));
						stmtUpd.setLong(4, rsCurrAndPrev.getLong(5));
						stmtUpd.setLong(5, rsCurrAndPrev.getLong(6));
						stmtUpd.setLong(6, rsCurrAndPrev.getLong(7));
						stmtUpd.setLong(7, rsCurrAndPrev.getLong(8));
						stmtUpd.setLong(8, rsCurrAndPrev.getLong(9));
						stmtUpd.setLong(9, rsCurrAndPrev.getLong(10));
						stmtUpd.setLong(10, rsCurrAndPrev.getLong(11));
						stmtUpd.setLong(11, rsCurrAndPrev.getLong(12));   
						stmtUpd.setLong(12, rsCurrAndPrev.getLong(13));
						stmtUpd.setLong(13, rsCurrAndPrev.getLong(14));
						stmtUpd.setLong(14, rsCurrAndPrev.getLong(15));   
						stmtUpd.setLong(15, rsCurrAndPrev.getLong(16));
						stmtUpd.setLong(16, rsCurrAndPrev.getLong(17));
						stmtUpd.setLong(17, rsCurrAndPrev.getLong(18));
						stmtUpd.setLong(18, rsCurrAndPrev.getLong(19));
						stmtUpd.setLong(19, rsCurrAndPrev.getLong(20));
						stmtUpd.setLong(20, rsCurrAndPrev.getLong(21));
						stmtUpd.setLong(21, trans.getSysUserID());
						stmtUpd.setTimestamp(22, new Timestamp(System.currentTimeMillis()));
						// The row ID from column 1 goes last, into the where clause; the twenty
						// differences fill parameters 1 to 20 in column order.
						stmtUpd.setLong(23, rsCurrAndPrev.getLong(1));

						stmtUpd.executeUpdate();	
					}
				}
				catch (Exception erse)
				{
					// A failure on one row ends this loop but not the method; the later steps
					// still run on the same transaction.
					ExceptionHandlerServer.handle(erse);
				}

				stmtPrev.setLong(1, oldSQHeaderID);
				stmtPrev.setLong(2, sqHeader.getID());

				rsPrev = stmtPrev.executeQuery();

				try
				{
					while (rsPrev.next())
					{
						// One item object is reused for every row, so each loaded item overwrites
						// the previous one before it is saved.
						sqItem.setID(rsPrev.getLong(1));
						this.pdSQItemInCirculation.loadInfo(trans, sqItem);

						// Carries items missing from this SQ over with zero quantities and negative variations
						sqItem.setStatusQuoHeader(sqHeader);
						// Year and week combine into a single number, for example year 2024, week
						// 7 gives 202407.
						sqItem.setYearWeek(sqHeader.getYear() * 100 + sqHeader.getWeek());
						// Each variation is taken before its quantity is cleared; doing it the
						// other way round would record a zero variation.
						sqItem.setVariationMaxInv(-sqItem.getMaxInv());
						sqItem.setMaxInv(0L);
						sqItem.setVariationTotalCircInv(-sqItem.getTotalCircInv());
						sqItem.setTotalCircInv(0L);
						sqItem.setVariationChangesPerWeek(-sqItem.getChangesPerWeek());
						sqItem.setChangesPerWeek(0L);
						sqItem.setVariationMaxFreeInv(-sqItem.getMaxFreeInv());
						sqItem.setMaxFreeInv(0L);
				        sqItem.setVariationRentedPerPiece(-sqItem.getQtyRentedPerPiece());
        				sqItem.setQtyRentedPerPiece(0L);
						sqItem.setVariationRentedOther(-sqItem.getQtyRentedOther());
						sqItem.setQtyRentedOther(0L);
						sqItem.setVariationFreeIssuedCircInv(-sqItem.getFreeIssuedCircInv());
						sqItem.setFreeIssuedCircInv(0L);
						sqItem.setVariationCogCircInv(-sqItem.getCogCircInv());
						sqItem.setCogCircInv(0L);
						sqItem.setVariationFreeSeasonCircInv(-sqItem.getFreeSeasonCircInv());
						sqItem.setFreeSeasonCircInv(0L);
						sqItem.setVariationBeyondLifeTimeCirc(-sqItem.getBeyondLifeTimeCirc());
						sqItem.setBeyondLifeTimeCirc(0L);
				        sqItem.setVariationQtyCustomerRentStop( - sqItem.getQtyCustomerRentStop() );  
				        sqItem.setQtyCustomerRentStop(0L);
				        sqItem.setVariationQtyRentStop(- sqItem.getQtyRentStop() );  
				        sqItem.setQtyRentStop(0L);
				        sqItem.setVariationQtyRentEmblem(- sqItem.getQtyRentEmblem() );  
				        sqItem.setQtyRentEmblem(0L);
				        sqItem.setVariationQtyReplacement( - sqItem.getQtyReplacement() );  
				        sqItem.setQtyReplacement(0L);                                 
				        sqItem.setVariationQtyAssigned(- sqItem.getQtyAssigned() );  
				        sqItem.setQtyAssigned(0L);
				        sqItem.setVariationRentedDepositStock( - sqItem.getQtyRentedDepositStock() );  
				        sqItem.setQtyRentedDepositStock(0L);                                 
				        sqItem.setVariationQtySubstitute(- sqItem.getQtySubstitute() );  
				        sqItem.setQtySubstitute(0L);
				        sqItem.setVariationRentedPerPiecePool( - sqItem.getQtyRentedPerPiecePool() );  
				        sqItem.setQtyRentedPerPiecePool(0L);
				        sqItem.setVariationQtyRentedReturnRent( - sqItem.getQtyRentedReturnRent() );  
				        sqItem.setQtyRentedReturnRent(0L);
				        sqItem.setVariationQtyRentedMinRent( - sqItem.getQtyRentedMinRent() );  
				        sqItem.setQtyRentedMinRent(0L);
				        
						// The carried-over item is inserted under the new SQ header, so it appears
						// in the new SQ with all quantities at zero.
						this.pdSQItemInCirculation.createInfo(trans, sqItem);
					}
				}
				catch (ExhaustedResultSetException erse)
				{
					// By design an exception is thrown when there are no rows found
				}
				catch (Exception erse)
				{
					ExceptionHandlerServer.handle(erse);
				}

				// Items in new SQ that are not in old SQ
				stmtCurr.setLong(1, sqHeader.getID());
				stmtCurr.setLong(2, oldSQHeaderID);

				rsCurr = stmtCurr.executeQuery();

				try
				{
					while (rsCurr.next())
					{
						// Same column-to-parameter mapping as the current-and-previous update
						// above.
						stmtUpd.setLong(1, rsCurr.getLong(2));
						stmtUpd.setLong(2, rsCurr.getLong(3));
						stmtUpd.setLong(3, rsCurr.getLong(4));
						stmtUpd.setLong(4, rsCurr.getLong(5));
						stmtUpd.setLong(5, rsCurr.getLong(6));
						stmtUpd.setLong(6, rsCurr.getLong(7));
						stmtUpd.setLong(7, rsCurr.getLong(8));
						stmtUpd.setLong(8, rsCurr.getLong(9));
						stmtUpd.setLong(9, rsCurr.getLong(10));
						stmtUpd.setLong(10, rsCurr.getLong(11));
						stmtUpd.setLong(11, rsCurr.getLong(12));   
						stmtUpd.setLong(12, rsCurr.getLong(13));   
						stmtUpd.setLong(13, rsCurr.getLong(14));
						stmtUpd.setLong(14, rsCurr.getLong(15));   
						stmtUpd.setLong(15, rsCurr.getLong(16));   
						stmtUpd.setLong(16, rsCurr.getLong(17));   
						stmtUpd.setLong(17, rsCurr.getLong(18));   
						stmtUpd.setLong(18, rsCurr.getLong(19));   
						stmtUpd.setLong(19, rsCurr.getLong(20));   
						stmtUpd.setLong(20, rsCurr.getLong(21)); 
						stmtUpd.setLong(21, trans.getSysUserID());
						stmtUpd.setTimestamp(22, new Timestamp(System.currentTimeMillis()));
						stmtUpd.setLong(23, rsCurr.getLong(1));
						
						stmtUpd.executeUpdate();
					}
				}
				catch (Exception erse)
				{
					ExceptionHandlerServer.handle(erse);
				}
	        }
	        else
	        {
				// No previous SQ found: every item's variation equals its current value
				stmtCurr = conn.prepareStatement("select sqitemincirculation_id from sqitemincirculation where statusquoheader_id = ?");
				stmtCurr.setLong(1, sqHeader.getID());
				rsCurr = stmtCurr.executeQuery();

				try
				{
					while (rsCurr.next())
					{
						sqItem.setID(rsCurr.getLong(1));
						this.pdSQItemInCirculation.loadInfo(trans, sqItem);

						// With no baseline, each variation is the full current quantity, as if the
						// previous values were all zero.
						sqItem.setVariationMaxInv(sqItem.getMaxInv());
						sqItem.setVariationTotalCircInv(sqItem.getTotalCircInv());
						sqItem.setVariationChangesPerWeek(sqItem.getChangesPerWeek());
						sqItem.setVariationMaxFreeInv(sqItem.getMaxFreeInv());
						sqItem.setVariationRentedPerPiece(sqItem.getQtyRentedPerPiece());
           		 		sqItem.setVariationRentedOther(sqItem.getQtyRentedOther());
						sqItem.setVariationFreeIssuedCircInv(sqItem.getFreeIssuedCircInv());
						sqItem.setVariationCogCircInv(sqItem.getCogCircInv());
						sqItem.setVariationFreeSeasonCircInv(sqItem.getFreeSeasonCircInv());
						sqItem.setVariationBeyondLifeTimeCirc(sqItem.getBeyondLifeTimeCirc());
				        sqItem.setVariationQtyCustomerRentStop(sqItem.getQtyCustomerRentStop() );  
				        sqItem.setVariationQtyRentStop( sqItem.getQtyRentStop() );  
				        sqItem.setVariationQtyRentEmblem( sqItem.getQtyRentEmblem() );  
				        sqItem.setVariationQtyReplacement(sqItem.getQtyReplacement() );              
				        sqItem.setVariationQtyAssigned(sqItem.getQtyAssigned() );  
				        sqItem.setVariationRentedDepositStock( sqItem.getQtyRentedDepositStock() );       
				        sqItem.setVariationQtySubstitute(sqItem.getQtySubstitute() );  
				        sqItem.setVariationRentedPerPiecePool(sqItem.getQtyRentedPerPiecePool() );  
				        sqItem.setVariationQtyRentedReturnRent( sqItem.getQtyRentedReturnRent() );  
				        sqItem.setVariationQtyRentedMinRent(sqItem.getQtyRentedMinRent() );
				        
						// The store path follows the same server type test used when the store
						// statement was prepared; the prepared statement is only non-null when the
						// type is not 0.
						if (ServerMgr.getInstance().getServerType() == 0)
							this.pdSQItemInCirculation.storeInfo(trans, sqItem);
						else
	 						storeInfoSQItemInCirculationVariation(trans, conn, stmtStoreInfo, sqItem, sysUserID);    
					}
				}
				catch (ExhaustedResultSetException erse)
				{
					// By design an exception is thrown when there are no rows found
				}
				catch (Exception erse)
				{
					ExceptionHandlerServer.handle(erse);
				}
			}
        }
        catch (Exception ex)
        {
			ExceptionHandlerServer.handle(ex);
        }
		finally
		{
			// Everything opened above is closed here, whichever branch ran; a failure while
			// closing stops the remaining closes.
			try
			{ 
				DbUtils.close(rs);

				if (rsCurrAndPrev != null)
					rsCurrAndPrev.close();

				if (rsPrev != null)
					rsPrev.close();

				if (rsCurr != null)
					rsCurr.close();

				DbUtils.close(stmt);

				if (stmtUpd != null)
					stmtUpd.close();

				if (stmtCurrAndPrev != null)
					stmtCurrAndPrev.close();

				if (stmtPrev != null)
					stmtPrev.close();

				if (stmtCurr != null)
					stmtCurr.close();

				if (stmtStoreInfo != null)
					stmtStoreInfo.close();
			}
			catch (Exception e)
			{
				// errors while closing are ignored
			}
        }
    }

	private PreparedStatement prepareVariationSQCurrentAndPrevious(Connection conn) throws Exception
	{
		// Column 1 is the new item's ID and columns 2 to 21 are new minus old, in the same order
		// as the update's parameters 1 to 20. Adding or reordering a quantity here needs the same
		// change in the update and in both loops that copy columns across.
		return conn.prepareStatement("select a.sqitemincirculation_id, " +
			"			a.maxinv - b.maxinv, a.totalcircinv - b.totalcircinv, " +
			"			a.changesperweek - b.changesperweek, a.maxfreeinv - b.maxfreeinv, " + 
			"			a.qtyrentedperpiece - b.qtyrentedperpiece, a.qtyrentedother - b.qtyrentedother, " +
			"			a.freeissuedcircinv - b.freeissuedcircinv, a.cogcircinv - b.cogcircinv, " +
			"			a.freeseasoncircinv - b.freeseasoncircinv, a.beyondlifetimecirc - b.beyondlifetimecirc, " +
			"       	a.qtycustomerrentstop - b.qtycustomerrentstop, a.qtyrentstop - b.qtyrentstop, " +
			"       	a.qtyrentemblem - b.qtyrentemblem, a.qtyreplacement - b.qtyreplacement, " +
			"       	a.qtyassigned - b.qtyassigned, a.qtyrenteddepositstock - b.qtyrenteddepositstock, " +
			"       	a.qtysubstitute - b.qtysubstitute, a.qtyrentedperpiecepool - b.qtyrentedperpiecepool, a.qtyrentedreturnrent - b.qtyrentedreturnrent, " +
			"       	a.qtyrentedminrent - b.qtyrentedminrent " + 
			"	from sqitemincirculation a, sqitemincirculation b " +
			"	where a.statusquoheader_id = ? and b.statusquoheader_id = ? and " +
			"			a.distributionpoint_link_id = b.distributionpoint_link_id and " +
			"			nvl(a.weareremployment_link_id, 0) = nvl(b.weareremployment_link_id, 0) and " +
			"			a.product_link_id = b.product_link_id and " +
			"			a.sizedefinition_link_id = b.sizedefinition_link_id and " +
			"			a.finishingmethod_id = b.finishingmethod_id");
	}

	private PreparedStatement prepareVariationSQPrevious(Connection conn) throws Exception
	{
		// Only old rows with at least one nonzero quantity count, and only when the new SQ has no
		// row with the same distribution point, wearer employment, product, size definition and
		// finishing method; all-zero old rows are not carried forward, so gaps do not repeat week
		// after week.
		return conn.prepareStatement("select /*+ index(oldsq, XAK1SQITEMINCIRCULATION) */ oldsq.sqitemincirculation_id " +
			"	from sqitemincirculation oldsq " +
			"	where oldsq.statusquoheader_id = ? and " +
			"				( oldsq.maxinv != 0 or oldsq.totalcircinv != 0 or oldsq.changesperweek != 0 or " +
			"				  oldsq.maxfreeinv != 0 or oldsq.qtyrentedperpiece != 0 or oldsq.qtyrentedother != 0 or " +
			"				  oldsq.freeissuedcircinv != 0 or oldsq.cogcircinv != 0 or " +
			"				  oldsq.freeseasoncircinv != 0 or oldsq.beyondlifetimecirc != 0 or " +
			"		          oldsq.qtycustomerrentstop != 0 or oldsq.qtyrentstop != 0 or oldsq.qtyrentemblem != 0 or " +
			"		          oldsq.qtyreplacement != 0 or oldsq.qtyassigned != 0 or qtyrenteddepositstock != 0 or " +
			"		          oldsq.qtysubstitute != 0 or oldsq.qtyrentedperpiecepool != 0 or oldsq.qtyrentedreturnrent != 0 or oldsq.qtyrentedminrent != 0) and " +
			"				0 = (select count(newsq.sqitemincirculation_id) from sqitemincirculation newsq " +
			"						where newsq.statusquoheader_id = ? and " +
			"									newsq.distributionpoint_link_id = oldsq.distributionpoint_link_id and " +
			"									nvl(newsq.weareremployment_link_id, 0) = nvl(oldsq.weareremployment_link_id, 0) and " +
			"									newsq.product_link_id = oldsq.product_link_id and " +
			"									newsq.sizedefinition_link_id = oldsq.sizedefinition_link_id and " +
			"									newsq.finishingmethod_id = oldsq.finishingmethod_id)");
	}

	/**
	 * Selects circulation rows of the first header with no row in the second header for the same
	 * distribution point, employment, product, size and finishing method; a null employment counts
	 * as 0.
	 */
	private PreparedStatement prepareVariationSQCurrent(Connection conn) throws Exception {
		
		return conn.prepareStatement(
			"select newsq.sqitemincirculation_id, " 
				+ "\t\t\t\tnewsq.maxinv, newsq.totalcircinv, " 
				+ "\t\t\t\tnewsq.changesperweek, newsq.maxfreeinv, " 
				+ "\t\t\t\tnewsq.qtyrentedperpiece, newsq.qtyrentedother, " 
				+ "\t\t\t\tnewsq.freeissuedcircinv, newsq.cogcircinv, " 
				+ "\t\t\t\tnewsq.freeseasoncircinv, newsq.beyondlifetimecirc,        newsq.qtycustomerrentstop, newsq.qtyrentstop, newsq.qtyrentemblem,        newsq.qtyreplacement, newsq.qtyassigned, newsq.qtyrenteddepositstock,        newsq.qtysubstitute, newsq.qtyrentedperpiecepool, newsq.qtyrentedreturnrent, newsq.qtyrentedminrent " 
				+ "\tfrom sqitemincirculation newsq " 
				+ "\twhere newsq.statusquoheader_id = ? and  " 
				+ "\t\t\t\t0 = (select count(oldsq.sqitemincirculation_id) from sqitemincirculation oldsq  " 
				+ "\t\t\t\t\t\t\t\t\t\twhere\toldsq.statusquoheader_id = ? and " 
				+ "\t\t\t\t\t\t\t\t\t\t\t\t\tnewsq.distributionpoint_link_id = oldsq.distributionpoint_link_id and  "
				+ "\t\t\t\t\t\t\t\t\t\t\t\t\tnvl(newsq.weareremployment_link_id, 0) = nvl(oldsq.weareremployment_link_id, 0) and  "
				+ "\t\t\t\t\t\t\t\t\t\t\t\t\tnewsq.product_link_id = oldsq.product_link_id and  " 
				+ "\t\t\t\t\t\t\t\t\t\t\t\t\tnewsq.sizedefinition_link_id = oldsq.sizedefinition_link_id and  " 
				+ "\t\t\t\t\t\t\t\t\t\t\t\t\tnewsq.finishingmethod_id = oldsq.finishingmethod_id)"
		);

	}

	private void updateVariationSQWearer(Transaction trans, StatusQuoHeader sqHeader) throws ServerArchipelException {

		Connection conn = trans.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtCurrAndPrev = null;
		PreparedStatement stmtPrev= null;
		PreparedStatement stmtCurr = null;
		PreparedStatement stmtUpd = null;	
		ResultSet rs = null;
		ResultSet rsCurrAndPrev = null;
		ResultSet rsPrev = null;
		ResultSet rsCurr = null;
		SQWearer sq = new SQWearer();
		boolean oldSQHeaderFound;
		long oldSQHeaderID= 0L;
	
		try {

			stmtUpd = conn.prepareStatement(
				"update sqwearer "	  
				+	"\tset variationactivewearers = ?,  "
				+		"\t\t\tvariationactivewearerswithgarm  = ?,   "
				+		"\t\t\tvariationinactivewearers  = ?,   "
				+		"\t\t\tvariationactiveemployments  = ?,  "
				+		"\t\t\tvariationactiveemploywithgarm  = ?,   "
				+		"\t\t\tvariationinactiveemployments  = ?,   "
				+		"\t\t\tvariationlockersinuse  = ?,      " 
				+		"variationactivewearerswithfunc = ?,      "
				+		"systemuser_id = ?, timestamp = ? "
				+ "\twhere sqwearer_id = ?"
			);	
				
			stmt = conn.prepareStatement(
				"select x.statusquoheader_id from statusquoheader x "
				+ "\twhere x.statusquoheader_id != ? and "
				+ "\t\t\t\tx.processbusinessunit_id = ? and  "
				+ "\tx.invoicebusinessunit_id = ? and  "
				+ "\t\t\t\tx.statusquotype = ? "
				+ "\torder by x.statusquodate desc"		
			);
			
  		stmt.setLong(1,sqHeader.getID());
  		stmt.setLong(2,sqHeader.getProcessBusinessUnit().getID());
  		stmt.setLong(3,sqHeader.getInvoiceBusinessUnit().getID());
  		stmt.setInt(4,sqHeader.getStatusQuoType());			
				
			rs = stmt.executeQuery();
			oldSQHeaderFound = false;

			try {		
				
				// Only the first row is used; the query orders by statusquodate descending, so
				// this is the newest other header for the same process business unit, invoice
				// business unit and status quo type.
				if (rs.next()) {
					oldSQHeaderID = rs.getLong(1);
					oldSQHeaderFound = true;
				} else {
					// Thrown only to leave oldSQHeaderFound false; it is swallowed by the empty
					// catch just below.
					throw new ExhaustedResultSetException("No Old SQHeader Found");
				}					
			} catch (ExhaustedResultSetException erse) {
			} catch (Exception erse) {
				ExceptionHandlerServer.handle(erse);
			}
			
			// With a previous header, variations are worked out per distribution point and wearer
			// function in three passes: rows in both headers, rows only in the previous one, and
			// rows only in the current one.
			if (oldSQHeaderFound) {
				
				stmtCurrAndPrev = prepareVariationSQWearerCurrentAndPrevious(conn);
				stmtPrev = prepareVariationSQWearerPrevious(conn);
				stmtCurr = prepareVariationSQWearerCurrent(conn);
				
  			stmtCurrAndPrev.setLong(1,sqHeader.getID());
  			stmtCurrAndPrev.setLong(2,oldSQHeaderID);
				
				rsCurrAndPrev = stmtCurrAndPrev.executeQuery();	

				try {		
					
					// Columns 2 to 9 hold current minus previous, and column 1 is the current
					// sqwearer_id the update targets. For example 12 active wearers now against 10
					// before stores a variation of 2.
					while (rsCurrAndPrev.next()) {
						stmtUpd.setLong(1,rsCurrAndPrev.getLong(2));
						stmtUpd.setLong(2,rsCurrAndPrev.getLong(3));
						stmtUpd.setLong(3,rsCurrAndPrev.getLong(4));
						stmtUpd.setLong(4,rsCurrAndPrev.getLong(5));
						stmtUpd.setLong(5,rsCurrAndPrev.getLong(6));
						stmtUpd.setLong(6,rsCurrAndPrev.getLong(7));
						stmtUpd.setLong(7,rsCurrAndPrev.getLong(8));
						stmtUpd.setLong(8,rsCurrAndPrev.getLong(9));
						stmtUpd.setLong(9,trans.getSysUserID());
						stmtUpd.setTimestamp(10,new Timestamp(System.currentTimeMillis()));
						stmtUpd.setLong(11,rsCurrAndPrev.getLong(1));
						stmtUpd.executeUpdate();
					}
					
				} catch (Exception erse) {
					ExceptionHandlerServer.handle(erse);
				}
				
  			// Parameter order is reversed from the other two queries: the previous header comes
  			// first here.
  			stmtPrev.setLong(1,oldSQHeaderID);
  			stmtPrev.setLong(2,sqHeader.getID());						
				
				rsPrev = stmtPrev.executeQuery();
				
				try {		
					
					// Records that only exist in the previous status quo are recreated with zero figures
					while (rsPrev.next()) {
		
						// The same SQWearer object is reused for every row, so loadInfo must
						// overwrite every field that createInfo writes.
						sq.setID(rsPrev.getLong(1));
						pdSQWearer.loadInfo(trans, sq);
						sq.setStatusQuoHeader(sqHeader);
						
						// Each variation is the negated old figure, because the count drops from
						// that figure to zero; for example 7 active wearers before gives a
						// variation of -7.
						sq.setVariationActiveWearers(-sq.getActiveWearers());
						sq.setVariationActiveWearersWithGarments(-sq.getActiveWearersWithGarments());
						sq.setVariationInactiveWearers(-sq.getInactiveWearers());
						sq.setVariationActiveEmployments(-sq.getActiveEmployments());
						sq.setVariationActiveEmploymentsWithGarments(-sq.getActiveEmploymentsWithGarments());
						sq.setVariationInactiveEmployments(-sq.getInactiveEmployments());
						sq.setVariationLockersInUse(-sq.getLockersInUse());
						sq.setVariationActiveWearersWithFunction(-sq.getActiveWearersWithFunction());
											
						sq.setActiveWearers(0);
						sq.setActiveWearersWithGarments(0);
						sq.setInactiveWearers(0);
						sq.setActiveEmployments(0);
						sq.setActiveEmploymentsWithGarments(0);
						sq.setInactiveEmployments(0);
						sq.setLockersInUse(0);
						sq.setActiveWearersWithFunction(0);
						
						// This inserts a new row under the current header rather than updating the
						// old one; rows already zero in every count are filtered out by the query,
						// so nothing is created for them.
						pdSQWearer.createInfo(trans, sq);
						
					}
					
				} catch (ExhaustedResultSetException erse) {
				} catch (Exception erse) {
					ExceptionHandlerServer.handle(erse);
				}						
				
				// Runs after the previous-only pass; the zero rows created there match their old
				// rows, so they are not picked up here as new.
				stmtCurr.setLong(1,sqHeader.getID());
				stmtCurr.setLong(2,oldSQHeaderID);					
			
				rsCurr = stmtCurr.executeQuery();
					
				try {		
					
					while (rsCurr.next()) {
						// For rows that only exist in the current header, the variation equals the
						// current figure, since the previous value counts as zero.
						stmtUpd.setLong(1,rsCurr.getLong(2));
						stmtUpd.setLong(2,rsCurr.getLong(3));
						stmtUpd.setLong(3,rsCurr.getLong(4));
						stmtUpd.setLong(4,rsCurr.getLong(5));
						stmtUpd.setLong(5,rsCurr.getLong(6));
						stmtUpd.setLong(6,rsCurr.getLong(7));
						stmtUpd.setLong(7,rsCurr.getLong(8));
						stmtUpd.setLong(8,rsCurr.getLong(9));
						stmtUpd.setLong(9,trans.getSysUserID());
						stmtUpd.setTimestamp(10,new Timestamp(System.currentTimeMillis()));
						stmtUpd.setLong(11,rsCurr.getLong(1));
						stmtUpd.executeUpdate();
					}

					
				} catch (Exception erse) {
					ExceptionHandlerServer.handle(erse);
				}
				
			} else {
				
				// Without a previous header every row of this header takes its own figures as its
				// variation in one set-based update.
				stmtCurr = conn.prepareStatement(
						"update sqwearer set "
						+ "     variationactivewearers = activewearers, "
						+ "     variationactivewearerswithgarm = activewearerswithgarm, "
						+ "     variationinactivewearers = inactivewearers, "
						+ "     variationactiveemployments = activeemployments, "
						+ "     variationactiveemploywithgarm = activeemploymentswithgarm, "
						+ "     variationinactiveemployments = inactiveemployments, "
						+ "     variationlockersinuse = lockersinuse, "
						+ "     variationactivewearerswithfunc = activewearerswithfunction, "
						+ "     systemuser_id = ?, timestamp = ? "
						+ " where statusquoheader_id = ?");
								
				stmtCurr.setLong(1, trans.getSysUserID());
				stmtCurr.setTimestamp(2,new Timestamp(System.currentTimeMillis()));
				stmtCurr.setLong(3,sqHeader.getID());
				stmtCurr.executeUpdate();
			}							
		
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		
		} finally {
			
			// Close failures are ignored so an earlier exception from the body is not replaced.
			try {
				DbUtils.close(rs);
				if (rsCurrAndPrev != null)
					rsCurrAndPrev.close();
				if (rsPrev != null)
					rsPrev.close();
				if (rsCurr != null)
					rsCurr.close();
				DbUtils.close(stmt);
				if (stmtUpd != null)
					stmtUpd.close();
				if (stmtCurrAndPrev != null)
					stmtCurrAndPrev.close();
				if (stmtPrev != null)
					stmtPrev.close();
				if (stmtCurr != null)
					stmtCurr.close();
			} catch (Exception e) {
			}
			
		}
		
	}

	/**
	 * Pairs rows of the two headers by distribution point and wearer function; a null function
	 * counts as 0, so two nulls match each other.
	 */
	private PreparedStatement prepareVariationSQWearerCurrentAndPrevious(Connection conn) throws Exception {
		
		return conn.prepareStatement(
			"select a.sqwearer_id, " 
				+ "\t\t\t\ta.activewearers - b.activewearers, " 
				+ "\t\t\t\ta.activewearerswithgarm - b.activewearerswithgarm, " 
				+ "\t\t\t\ta.inactivewearers - b.inactivewearers, " 
				+ "\t\t\t\ta.activeemployments - b.activeemployments, " 
				+ "\t\t\t\ta.activeemploymentswithgarm - b.activeemploymentswithgarm, " 
				+ "\t\t\t\ta.inactiveemployments - b.inactiveemployments, " 
				+ "\t\t\t\ta.lockersinuse - b.lockersinuse,        a.activewearerswithfunction - b.activewearerswithfunction " 
				+ "\tfrom sqwearer a, sqwearer b " 
				+ "\twhere a.statusquoheader_id = ? and b.statusquoheader_id = ? and " 
				+ "\t\t\t\ta.distributionpoint_link_id = b.distributionpoint_link_id and        nvl(a.wearerfunction_id, 0) = nvl(b.wearerfunction_id, 0)"
		);
		
	}

	/**
	 * Selects previous rows with at least one nonzero count that have no match in the current
	 * header under the same keys as the pairing query.
	 */
	private PreparedStatement prepareVariationSQWearerPrevious(Connection conn) throws Exception {
			
	return conn.prepareStatement(
		"select oldsq.sqwearer_id " 
			+ "\tfrom sqwearer oldsq " 
			+ "\twhere oldsq.statusquoheader_id = ? and  " 
			+ "\t\t\t\t( oldsq.activewearers != 0 or oldsq.activewearerswithgarm != 0 or oldsq.inactivewearers != 0 or " 
			+ "\t\t\t\t  oldsq.activeemployments != 0 or oldsq.activeemploymentswithgarm != 0 or          oldsq.inactiveemployments != 0 or oldsq.lockersinuse != 0 or          oldsq.activewearerswithfunction != 0) and " 
			+ "\t\t\t\t0 = (select count(newsq.sqwearer_id) from sqwearer newsq  " 
			+ "\t\t\t\t\t\t\t\t\t\twhere newsq.statusquoheader_id = ? and " 
			+ "\t\t\t\t\t\t\t\t\t\t\t\t\tnewsq.distributionpoint_link_id = oldsq.distributionpoint_link_id and                          nvl(newsq.wearerfunction_id, 0) = nvl(oldsq.wearerfunction_id, 0))"
		);
		
	}

	/**
	 * Selects current rows with no match in the previous header under the same keys; the counts
	 * are returned as they stand.
	 */
	private PreparedStatement prepareVariationSQWearerCurrent(Connection conn) throws Exception {
			
		return conn.prepareStatement(
			"select newsq.sqwearer_id, " 
				+ "\t\t\t\tnewsq.activewearers, newsq.activewearerswithgarm, newsq.inactivewearers, " 
				+ "\t\t\t\tnewsq.activeemployments, newsq.activeemploymentswithgarm, newsq.inactiveemployments, " 
				+ "\t\t\t\tnewsq.lockersinuse, newsq.activewearerswithfunction " 
				+ "\tfrom sqwearer newsq " 
				+ "\twhere newsq.statusquoheader_id = ? and  " 
				+ "\t\t\t\t0 = (select count(oldsq.sqwearer_id) from sqwearer oldsq  " 
				+ "\t\t\t\t\t\t\t\t\t\twhere\toldsq.statusquoheader_id = ? and " 
				+ "\t\t\t\t\t\t\t\t\t\t\t\t\tnewsq.distributionpoint_link_id = oldsq.distributionpoint_link_id and                         nvl(newsq.wearerfunction_id, 0) = nvl(oldsq.wearerfunction_id, 0))"
		);
		
	}

	/**
	 * Fills plpc with the values of the first row found and returns true; returns false when no row is found.
	 */
	private boolean getActivePLPC(
		Transaction trans,
		PreparedStatement stmtPLPC,
		ArrayList plpc,
		int week,
		Customer customer,
		Product product,
		SizeDefinition size,
		FinishingMethod finMeth,
		long specialSizeID,
		Date sqDate,
		boolean logNotFound,
		ScheduledProcessLogFile logOk,
		ScheduledProcessLogFile logFailed,
		int inactivePLPC) throws ServerArchipelException {

		ResultSet rsPLPC = null;
		boolean returnValue = false;
		
		try {
			
			plpc.clear();
			int index = 1;
			stmtPLPC.setLong(index++, customer.getID());
			stmtPLPC.setLong(index++,product.getID());
			stmtPLPC.setLong(index++, size.getID());
			stmtPLPC.setLong(index++, finMeth.getID());
			stmtPLPC.setDate(index++,sqDate);
			
			// When inactivePLPC is 2 each branch binds one extra date; otherwise it binds the full
			// customer, product, size, finishing method and date set again, so the query prepared
			// for stmtPLPC must match this parameter count and order exactly.
			if (inactivePLPC == 2) {
				stmtPLPC.setDate(index++,sqDate);
			} else {
				stmtPLPC.setLong(index++, customer.getID());
				stmtPLPC.setLong(index++,product.getID());
				stmtPLPC.setLong(index++, size.getID());
				stmtPLPC.setLong(index++, finMeth.getID());
				stmtPLPC.setDate(index++,sqDate);
			}
			
			// The size ID and specialSizeID are bound between the two blocks, and the second block
			// repeats the first with specialSizeID in place of the size ID.
			stmtPLPC.setLong(index++, size.getID());
			stmtPLPC.setLong(index++, specialSizeID);

			stmtPLPC.setLong(index++, customer.getID());
			stmtPLPC.setLong(index++,product.getID());
			stmtPLPC.setLong(index++,specialSizeID);
			stmtPLPC.setLong(index++, finMeth.getID());
			stmtPLPC.setDate(index++,sqDate);
			
			if (inactivePLPC == 2) {
				stmtPLPC.setDate(index++,sqDate);
			} else {
				stmtPLPC.setLong(index++, customer.getID());
				stmtPLPC.setLong(index++,product.getID());
				stmtPLPC.setLong(index++,specialSizeID);
				stmtPLPC.setLong(index++, finMeth.getID());
				stmtPLPC.setDate(index++,sqDate);
			}
			
			rsPLPC = stmtPLPC.executeQuery();
				
			if (rsPLPC.next()) {
				
				// The list always holds eight entries in this fixed order when a row is found, and
				// stays empty when none is found, because it is cleared before the query.
				plpc.add(Integer.valueOf(rsPLPC.getInt(1)));
		
				long seasonTypeID = rsPLPC.getLong(2);
				
				if (!rsPLPC.wasNull()) {
					plpc.add(Long.valueOf(seasonTypeID));
				} else  {
					// A null season type is stored as -999 so callers can tell it apart from a
					// real ID; the emblem template below uses the same marker.
					plpc.add(Long.valueOf(-999L));
				}
				
				long emblemTemplateID = rsPLPC.getLong(3);
				
				if (!rsPLPC.wasNull()) {
					plpc.add(Long.valueOf(emblemTemplateID));
				} else  {
					plpc.add(Long.valueOf(-999L));
				}
				
				plpc.add(rsPLPC.getString(4));
				plpc.add(Integer.valueOf(rsPLPC.getInt(5)));
				// Marked "Y" only when the date in column 6 compares after today's date, so a date
				// equal to today gives "N".
				String isActive = (ABSUtil.compareSQLDates(rsPLPC.getDate(6) , new Date(System.currentTimeMillis())) > 0) ?
									"Y" : "N";
				plpc.add(isActive);	
		
				plpc.add(Integer.valueOf(rsPLPC.getInt(7)));
				
				plpc.add(Integer.valueOf(rsPLPC.getInt(8)));
				
				returnValue = true;
						
			} else {
				// Thrown only to jump to the not-found logging below; the message text is not used
				// there.
				throw new ExhaustedResultSetException("No Old SQHeader Found");						
			}		
			
		} catch (ExhaustedResultSetException erse) {

			// With logNotFound set, the same line goes to both the ok log and the failed log.
			if (logNotFound) {
				logOk.addMessageLinePlusNewLine("No active PLPC was found for customer "
								+ customer.getNumber() + " product " + product.getCode()
								+ " size " + size.getCode() + " finmeth " + finMeth.getCode() 
								+ " date " + sqDate, 3);		
				logFailed.addMessageLinePlusNewLine("No active PLPC was found for customer "
								+ customer.getNumber() + " product " + product.getCode()
								+ " size " + size.getCode() + " finmeth " + finMeth.getCode() 
								+ " date " + sqDate, 3);									
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		
		} finally {
			
			try {
			
				if (rsPLPC != null) {
					rsPLPC.close();
				}
				
			} catch (Exception e) {
			}
			
		}
		
		return returnValue;
	}

	/**
	 * Binds the wearer employment ID when sqOnWearerLevel is set and the distribution point ID
	 * otherwise, then returns column 1 of the first row.
	 */
	private long getFinishingMethodFromWearerInventory(
		PreparedStatement stmt, 
		boolean sqOnWearerLevel,
		long dipID, 
		long weID, 
		long productID,
		long sizeID)
		throws ServerArchipelException {

		ResultSet rs = null;
		long returnValue = -1;
		
		try {
								
			if (sqOnWearerLevel) {
				stmt.setLong(1,weID);
			} else {
				stmt.setLong(1, dipID);				
			}
			
			stmt.setLong(2,productID);
			stmt.setLong(3,sizeID);
				
			rs = stmt.executeQuery();
			
			// The result of next() is not checked; when no row exists, getLong fails, the handler
			// is called, and -1 is returned unless the handler throws.
			rs.next();
				
			returnValue = rs.getLong(1);		
		
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		
		} finally {
			
			try {
				DbUtils.close(rs);
			} catch (Exception e) {
			}
			
		}

		return returnValue;		
						
	}

 //default

	/**
	 * Pairs status-quo sets that exist under both headers and returns each counter as the first
	 * header's value minus the second's. Bind the first parameter to the header to compare and the
	 * second to the one it is compared against; swapping them flips every sign. For example, 12
	 * charged employments against 10 gives 2.
	 */
	private PreparedStatement prepareVariationSQSetsCurrentAndPrevious(Connection conn, boolean sqSetOnWearerLevel) throws Exception {
		return conn.prepareStatement(""+
				"select a.sqsetincirculation_id, "+
				"\t\t\t\ta.NUMBEREMPLOYMENTSCHARGE - b.NUMBEREMPLOYMENTSCHARGE, a.NUMBEREMPLOYMENTSFREE - b.NUMBEREMPLOYMENTSFREE, "+
				"\t\t\t\ta.MAXINV - b.MAXINV, a.TOTALCIRCINV - b.TOTALCIRCINV, "+
				"\t\t\t\ta.FREEMAXINV - b.FREEMAXINV , a.FREECIRCINV - b.FREECIRCINV,"+
				"        a.numberemplcustrentstop - b.numberemplcustrentstop,"+
				"        a.numberemploymentsrentstop - b.numberemploymentsrentstop " +
				"\tfrom sqsetincirculation a, sqsetincirculation b "+
				"\twhere a.statusquoheader_id = ? and b.statusquoheader_id = ? and "+
				"\t\t\t\ta.CUSTOMER_LINK_ID = b.CUSTOMER_LINK_ID and "+
				"\t\t\t\ta.department_link_id = b.department_link_id and "+
				"\t\t\t\ta.distributionpoint_link_id = b.distributionpoint_link_id and "+
				" "+ (sqSetOnWearerLevel ? " a.weareremployment_link_id = b.weareremployment_link_id and " :
						" nvl(a.weareremployment_link_id, 0) = 0 and nvl(b.weareremployment_link_id, 0) = 0 and ") +
				"\t\t\t\ta.product_link_id = b.product_link_id and "+
				"\t\t\t\ta.sizedefinition_link_id = b.sizedefinition_link_id and "+
				"\t\t\t\ta.finishingmethod_id = b.finishingmethod_id and "+
				"\t\t\t\ta.changesperweek = b.changesperweek");
	}

	/**
	 * Returns sets under the first header (the older snapshot) that have no matching set under the
	 * second header. Sets whose counters are all zero are skipped, so a set that was already empty
	 * does not show up as a drop.
	 */
	private PreparedStatement prepareVariationSQSetsPrevious(Connection conn, boolean sqSetOnWearerLevel) throws Exception {
		return conn.prepareStatement(""+
				"select oldsq.sqsetincirculation_id "+
				"\tfrom sqsetincirculation oldsq "+
				"\twhere oldsq.statusquoheader_id = ? and "+
				" \t\t\t\t( oldsq.NUMBEREMPLOYMENTSCHARGE != 0 or oldsq.NUMBEREMPLOYMENTSFREE != 0 or oldsq.MAXINV != 0 or "+
				"\t\t\t\t  oldsq.TOTALCIRCINV != 0 or oldsq.FREEMAXINV != 0 or oldsq.FREECIRCINV != 0 or          oldsq.numberemplcustrentstop != 0 or oldsq.numberemploymentsrentstop != 0) and "+
				"\t\t\t\t0 = (select count(newsq.sqsetincirculation_id) from sqsetincirculation newsq "+
				" \t\t\t\t\t\t\t\t\t\twhere newsq.statusquoheader_id = ? and "+
				"\t\t\t\t                  newsq.CUSTOMER_LINK_ID = oldsq.CUSTOMER_LINK_ID and "+
				"\t\t\t\t                  newsq.department_link_id = oldsq.department_link_id and "+
				"\t\t\t\t                  newsq.distributionpoint_link_id = oldsq.distributionpoint_link_id and "+
				" "+ (sqSetOnWearerLevel ? " newsq.weareremployment_link_id = oldsq.weareremployment_link_id and " :
				" nvl(newsq.weareremployment_link_id, 0) = 0 and nvl(oldsq.weareremployment_link_id, 0) = 0 and ") +
				"\t\t\t\t                  newsq.product_link_id = oldsq.product_link_id and "+
				"\t\t\t\t                  newsq.sizedefinition_link_id = oldsq.sizedefinition_link_id and "+
				"\t\t\t\t                  newsq.finishingmethod_id = oldsq.finishingmethod_id and "+
				"\t\t\t\t                  newsq.changesperweek = oldsq.changesperweek)");
	}

	/**
	 * Returns sets under the first header (the new snapshot) with their absolute counters, where
	 * no set with the same key exists under the second header. Unlike the dropped-set query,
	 * all-zero new sets are still returned.
	 */
	private PreparedStatement prepareVariationSQSetsCurrent(Connection conn, boolean sqSetOnWearerLevel) throws Exception {
		return conn.prepareStatement(""+
				"select newsq.SQSETINCIRCULATION_ID, "+
				"\t\t\t\tnewsq.NUMBEREMPLOYMENTSCHARGE, newsq.NUMBEREMPLOYMENTSFREE, "+
				"\t\t\t\tnewsq.MAXINV, newsq.TOTALCIRCINV, "+
				"\t\t\t\tnewsq.FREEMAXINV, newsq.FREECIRCINV,        newsq.numberemplcustrentstop, newsq.numberemploymentsrentstop "+
				"\tfrom SQSETINCIRCULATION newsq "+
				"\twhere newsq.statusquoheader_id = ? and "+
				" \t\t\t\t0 = (select count(oldsq.SQSETINCIRCULATION_ID) from SQSETINCIRCULATION oldsq "+
				" \t\t\t\t\t\t\t\t\t\twhere\toldsq.statusquoheader_id = ? and "+
				"\t\t\t\t                  newsq.CUSTOMER_LINK_ID = oldsq.CUSTOMER_LINK_ID and "+
				"\t\t\t\t                  newsq.department_link_id = oldsq.department_link_id and "+
				"\t\t\t\t                  newsq.distributionpoint_link_id = oldsq.distributionpoint_link_id and "+
				" "+ (sqSetOnWearerLevel ? " newsq.weareremployment_link_id = oldsq.weareremployment_link_id and " :
				" nvl(newsq.weareremployment_link_id, 0) = 0 and nvl(oldsq.weareremployment_link_id, 0) = 0 and ") +
				"\t\t\t\t                  newsq.product_link_id = oldsq.product_link_id and "+
				"\t\t\t\t                  newsq.sizedefinition_link_id = oldsq.sizedefinition_link_id and "+
				"\t\t\t\t                  newsq.finishingmethod_id = oldsq.finishingmethod_id and "+
				"\t\t\t\t                  newsq.changesperweek = oldsq.changesperweek)");
	}

	/**
	 * Returns the timestamp of the latest status-quo header for this business unit and type, or
	 * null if there is none. Only the first row is read, and the descending order makes it the
	 * newest.
	 */
	private Timestamp getPreviousSQRun(Transaction trans, long processBU_id, long invoiceBU_id, int sqType) throws ServerArchipelException {
		Connection con = trans.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "SELECT timestamp FROM statusquoheader" +
			" WHERE processbusinessunit_id = ? and " +
					(checkInvoicedBU ? " invoicebusinessunit_id = ? and " : "" ) +
			" statusquotype = ? order by timestamp desc ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, processBU_id);
			// The placeholder position of the type depends on the flag: it is 3 when the invoice
			// unit is bound and 2 when it is not.
			int idx = 2;
			if (checkInvoicedBU)
				stmt.setLong(idx++, invoiceBU_id);
			stmt.setInt(idx++, sqType);
			rs = stmt.executeQuery();

			if (!rs.next())
				return null;
			return rs.getTimestamp(1);

		}
		catch (Exception e) {
			// If the handler returns without throwing, the method falls through and returns null,
			// just as when no earlier run exists.
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	private long getQuantityIssueHistory(Transaction trans, long stockDefinitionID, boolean used, boolean unique, Timestamp prevRun) throws ServerArchipelException {
		return getQuantityIssueHistory(trans, stockDefinitionID, used, unique, prevRun, null);
	}

	/**
	 * Sums issued quantity since the given run for one stock definition. The used flag maps to
	 * newgarment, so used means 'N'. When defectItem is non-null, it restricts the quality grade.
	 */
	private long getQuantityIssueHistory(Transaction trans, long stockDefinitionID, boolean used, boolean unique, Timestamp prevRun, String defectItem) throws ServerArchipelException {
		Connection con = trans.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select sum(a.quantity) from issuehistory a,stockdefinitionperitem b, stockroom c, qualitygrade d where a.assigndate > ? and b.stockdefinitionperitem_id = ? and " +
			"a.processbusinessunit_id = c.managedbybu_id and a.stockroom_id = c.stockroom_id and b.stockroom_id = c.stockroom_id and " +
			"a.product_link_id = b.product_id and a.sizedefinition_link_id = b.sizedefinition_id and " +
			"a.customerowned = b.customerowned and ((a.customerrelated = 'N' and nvl(b.customer_id, 0) = 0) or (a.customerrelated = 'Y' and b.customer_id is not null)) and " +
			"a.issuegrade_id = d.qualitygrade_id and d.newgarment = ? ";
			// The unique clause adds no placeholder, which is why defectItem is always bound at
			// index 4.
			if (unique)
				sqlStatement += " and a.uniqueitem_link_id is not null";
			else
				sqlStatement += " and nvl(a.uniqueitem_link_id, 0) = 0";
			if (defectItem != null)
				sqlStatement += " and d.defectitem = ? ";

			stmt = con.prepareStatement(sqlStatement);
			// prevRun is compared with a strict greater-than. A null prevRun matches no rows in
			// SQL, so the sum comes back as null.
			stmt.setTimestamp(1, prevRun);
			stmt.setLong(2, stockDefinitionID);
			stmt.setString(3, used ? "N" : "Y");
			if (defectItem != null)
				stmt.setString(4, defectItem);

			rs = stmt.executeQuery();
			// An aggregate with no matching rows still returns one row holding SQL NULL. getLong
			// turns that into 0, so an empty period yields 0.
			if (!rs.next())
				return 0;
			else
				return rs.getLong(1);
		}
		catch (Exception e) {
			// If the handler returns, the method returns 0. A failure then looks the same as
			// having no quantity.
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	/**
	 * Sums emblem quantity issued since prevRun for the stock definition. Customer matching treats
	 * a null or zero id on both sides as the non-customer case. This query has no grade or
	 * uniqueness filter.
	 */
	private long getQuantityEmblemHistory(Transaction trans, long stockDefinitionID, Timestamp prevRun) throws ServerArchipelException {
		Connection con = trans.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select sum(a.quantity) from emblemhistory a,stockdefinitionperitem b, stockroom c " +
			"where a.issuedate > ? and a.businessunit_id = c.managedbybu_id and a.stockroom_id = c.stockroom_id and " +
			"b.stockroom_id = c.stockroom_id and a.product_link_id = b.product_id and " +
			"a.sizedefinition_link_id = b.sizedefinition_id and ((a.customer_link_id = b.customer_id) or (nvl(a.customer_link_id, 0) = 0 and nvl(b.customer_id, 0) = 0)) and b.stockdefinitionperitem_id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setTimestamp(1, prevRun);
			stmt.setLong(2, stockDefinitionID);

			rs = stmt.executeQuery();
			if (!rs.next())
				return 0;
			else
				return rs.getLong(1);
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	private long getQuantitySalesHistory(Transaction trans, long stockDefinitionID, boolean used, boolean unique, Timestamp prevRun) throws ServerArchipelException {
		return getQuantitySalesHistory(trans, stockDefinitionID, used, unique, prevRun, null);
	}

	/**
	 * Same contract as the issue-history sum, but over sales history keyed on sales date. Unlike
	 * issue history, it does not match on customerowned.
	 */
	private long getQuantitySalesHistory(Transaction trans, long stockDefinitionID, boolean used, boolean unique, Timestamp prevRun, String defectItem) throws ServerArchipelException {
		Connection con = trans.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select sum(a.quantity) from garmentsaleshistory a,stockdefinitionperitem b, stockroom c, qualitygrade d where a.salesdate > ? and b.stockdefinitionperitem_id = ? and " +
			"a.processbusinessunit_id = c.managedbybu_id and a.stockroom_id = c.stockroom_id and b.stockroom_id = c.stockroom_id and " +
			"a.product_link_id = b.product_id and a.sizedefinition_link_id = b.sizedefinition_id and ((a.customerrelated = 'N' and nvl(b.customer_id, 0) = 0) or  (a.customerrelated = 'Y' and b.customer_id is not null)) and " +
			"a.qualitygrade_id = d.qualitygrade_id and d.newgarment = ? ";
			if (unique)
				sqlStatement += " and a.uniqueitem_link_id is not null";
			else
				sqlStatement += " and nvl(a.uniqueitem_link_id, 0) = 0";
			if (defectItem != null)
				sqlStatement += " and d.defectitem = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setTimestamp(1, prevRun);
			stmt.setLong(2, stockDefinitionID);
			stmt.setString(3, used ? "N" : "Y");
			if (defectItem != null)
				stmt.setString(4, defectItem);

			rs = stmt.executeQuery();
			if (!rs.next())
				return 0;
			else
				return rs.getLong(1);
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	private long getQuantityReceivedHistory(Transaction trans, long stockDefinitionID, boolean used, boolean unique, Timestamp prevRun) throws ServerArchipelException {
		return getQuantityReceivedHistory(trans, stockDefinitionID, used, unique, prevRun, null);
	}

	/**
	 * Sums received quantity since prevRun. Customer matching here is by id equality, or by both
	 * ids being null or zero, rather than by the customerrelated flag.
	 */
	private long getQuantityReceivedHistory(Transaction trans, long stockDefinitionID, boolean used, boolean unique, Timestamp prevRun, String defectItem) throws ServerArchipelException {
		Connection con = trans.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select sum(a.quantity) from receiveinstockhistory a,stockdefinitionperitem b, stockroom c, qualitygrade d where a.receivedate > ? and b.stockdefinitionperitem_id = ? and " +
			"a.processbusinessunit_id = c.managedbybu_id and a.stockroom_id = c.stockroom_id and b.stockroom_id = c.stockroom_id and " +
			"a.product_link_id = b.product_id and a.sizedefinition_link_id = b.sizedefinition_id and ((a.customer_link_id = b.customer_id ) or (nvl(a.customer_link_id, 0) = 0 and nvl(b.customer_id, 0) = 0)) and " +
			"a.qualitygrade_id = d.qualitygrade_id and d.newgarment = ? ";
			if (unique)
				sqlStatement += " and a.uniqueitem_link_id is not null";
			else
				sqlStatement += " and nvl(a.uniqueitem_link_id, 0) = 0";
			if (defectItem != null)
				sqlStatement += " and d.defectitem = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setTimestamp(1, prevRun);
			stmt.setLong(2, stockDefinitionID);
			stmt.setString(3, used ? "N" : "Y");
			if (defectItem != null)
				stmt.setString(4, defectItem);

			rs = stmt.executeQuery();
			if (!rs.next())
				return 0;
			else
				return rs.getLong(1);
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	private long getQuantityOutOfCircHistory(Transaction trans, long stockDefinitionID, boolean used, boolean unique, Timestamp prevRun) throws ServerArchipelException {
		return getQuantityOutOfCircHistory(trans, stockDefinitionID, used, unique, prevRun, null);
	}

	/**
	 * Sums out-of-circulation quantity since prevRun. Rows with a rag reason are excluded, so
	 * those quantities are counted only by the rag variant of the out-of-stock sum.
	 */
	private long getQuantityOutOfCircHistory(Transaction trans, long stockDefinitionID, boolean used, boolean unique, Timestamp prevRun, String defectItem) throws ServerArchipelException {
		Connection con = trans.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select sum(a.quantity) from outofcirculationhistory a,stockdefinitionperitem b, stockroom c, qualitygrade d where a.outofcircdate > ? and b.stockdefinitionperitem_id = ? and " +
			"a.processbusinessunit_id = c.managedbybu_id and a.stockroom_id = c.stockroom_id and b.stockroom_id = c.stockroom_id and " +
			"a.product_link_id = b.product_id and a.sizedefinition_link_id = b.sizedefinition_id and " +
			"a.customerowned = b.customerowned and ((a.customerrelated = 'N' and nvl(b.customer_id, 0) = 0) or (a.customerrelated = 'Y' and b.customer_id is not null)) and " +
			"a.qualitygrade_id = d.qualitygrade_id and d.newgarment = ? and nvl(a.ragreason_id, 0) = 0 ";
			if (unique)
				sqlStatement += " and a.uniqueitem_link_id is not null";
			else
				sqlStatement += " and nvl(a.uniqueitem_link_id, 0) = 0";
			if (defectItem != null)
				sqlStatement += " and d.defectitem = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setTimestamp(1, prevRun);
			stmt.setLong(2, stockDefinitionID);
			stmt.setString(3, used ? "N" : "Y");
			if (defectItem != null)
				stmt.setString(4, defectItem);

			rs = stmt.executeQuery();
			if (!rs.next())
				return 0;
			else
				return rs.getLong(1);
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	/**
	 * rag selects rows with a rag reason. Otherwise it selects rows with a supplier. Rows that
	 * have neither are never counted.
	 */
	private long getQuantityOutOfStockHistory(Transaction trans, long stockDefinitionID, boolean used, boolean unique, Timestamp prevRun, boolean rag) throws ServerArchipelException {
		return getQuantityOutOfStockHistory(trans, stockDefinitionID, used, unique, prevRun, rag, null);
	}

	private long getQuantityOutOfStockHistory(Transaction trans, long stockDefinitionID, boolean used, boolean unique, Timestamp prevRun, boolean rag, String defectItem) throws ServerArchipelException {
		Connection con = trans.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select sum(a.quantity) from outofstockhistory a,stockdefinitionperitem b, stockroom c, qualitygrade d where a.outofstockdate > ? and b.stockdefinitionperitem_id = ? and " +
			"a.processbusinessunit_id = c.managedbybu_id and a.stockroom_id = c.stockroom_id and b.stockroom_id = c.stockroom_id and " +
			"a.product_link_id = b.product_id and a.sizedefinition_link_id = b.sizedefinition_id and " +
			"a.customerowned = b.customerowned and ((a.relatedcustomer_link_id = b.customer_id) or  (nvl(a.relatedcustomer_link_id, 0) = 0 and nvl(b.customer_id, 0) = 0)) and " +
			"a.qualitygrade_id = d.qualitygrade_id and d.newgarment = ? ";
			if (unique)
				sqlStatement += " and a.uniqueitem_link_id is not null";
			else
				sqlStatement += " and nvl(a.uniqueitem_link_id, 0) = 0";
			// These two branches are exclusive filters, not a sign. Adding the results together
			// counts a row twice only if it carries both a rag reason and a supplier.
			if (rag)
				sqlStatement += " and a.ragreason_id is not null ";
			else
				sqlStatement += " and a.supplier_id is not null ";
			if (defectItem != null)
				sqlStatement += " and d.defectitem = ? ";

			// Placeholder order is prevRun, stock definition, newgarment flag, then the optional
			// defect item. The rag and unique clauses add no parameters.
			stmt = con.prepareStatement(sqlStatement);
			stmt.setTimestamp(1, prevRun);
			stmt.setLong(2, stockDefinitionID);
			stmt.setString(3, used ? "N" : "Y");
			if (defectItem != null)
				stmt.setString(4, defectItem);

			rs = stmt.executeQuery();
			if (!rs.next())
				return 0;
			else
				return rs.getLong(1);
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

  /**
   * Builds the stock quantities per stock room and stock definition of the header's business unit
   * and stores one record for unique and one for non-unique stock.
   */
  private void createSQQuantity(Transaction trans, StatusQuoHeader sqHeader,
                                ScheduledProcessLogFile logOk, ScheduledProcessLogFile logFailed,
                                Timestamp prevRunDate) throws ServerArchipelException {
    try {
      SelectionCriteria sc = new SelectionCriteria();
      // Only stock rooms managed by the header's invoice business unit are processed.
      sc.addCondition("managedByBU", 1, Long.valueOf(sqHeader.getInvoiceBusinessUnit().getID()), 9);
      ArrayList stockrooms = pdStockRoom.getCollection(trans, sc);

      // No stock room managed by the invoice business unit: the same message goes to both log
      // files and nothing is stored.
      if (stockrooms == null || stockrooms.size() == 0) {
        logOk.addMessageLinePlusNewLine(res.getString("msgSQ_24"), 3);
        logFailed.addMessageLinePlusNewLine(res.getString("msgSQ_24"), 3);
        return;
      }

      for (Iterator it = stockrooms.iterator(); it.hasNext(); ) {
        StockRoom sr = (StockRoom)it.next();
        SelectionCriteria sc2 = new SelectionCriteria();
        sc2.addCondition("stockRoom", 1, Long.valueOf(sr.getID()), 9);
        ArrayList definitions = pdStockDefinitionPerItem.getCollection(trans, sc2);
        // A stock room without stock definitions yields no records and no log message.
        if (definitions != null && definitions.size() != 0) {
          for (Iterator it2 = definitions.iterator(); it2.hasNext(); ) {
            StockDefinitionPerItem sdi = (StockDefinitionPerItem)it2.next();
            SelectionCriteria sc3 = new SelectionCriteria();
            sc3.addCondition("stockDefinitionPerItem", 1, Long.valueOf(sdi.getID()), 9);
            ArrayList reservations = pdStockReservationPerGrade.getCollection(trans, sc3);

            long qtyOnStockU = 0;
            long qtyOnStockNU = 0;
            long qtyUniqueModif = 0;

            long qtyNewU = 0;
            long qtyNewNU = 0;
            long qtyUsedU = 0;
            long qtyUsedNU = 0;

            long qtyNewReservedU = 0;
            long qtyNewReservedNU = 0;
            long qtyUsedReservedU = 0;
            long qtyUsedReservedNU = 0;

            long qtyOrderedU = 0;
            long qtyOrderedNU = 0;

            long qtyAssignedNewU = 0;
            long qtyAssignedNewNU = 0;
            long qtyAssignedUsedU = 0;
            long qtyAssignedUsedNU = 0;

            long qtySaleNewU = 0;
            long qtySaleNewNU = 0;
            long qtySaleUsedU = 0;
            long qtySaleUsedNU = 0;

            long qtyReceivedNewU = 0;
            long qtyReceivedNewNU = 0;
            long qtyReceivedUsedU = 0;
            long qtyReceivedUsedNU = 0;

            long qtyReturnedNewU = 0;
            long qtyReturnedNewNU = 0;
            long qtyReturnedUsedU = 0;
            long qtyReturnedUsedNU = 0;

            long qtyRagNewU = 0;
            long qtyRagNewNU = 0;
            long qtyRagUsedU = 0;
            long qtyRagUsedNU = 0;

            long qtyToSupplierNewU = 0;
            long qtyToSupplierNewNU = 0;
            long qtyToSupplierUsedU = 0;
            long qtyToSupplierUsedNU = 0;

            // A null reservation list leaves all stock totals at zero, but the history queries
            // below still run and both records are still written.
            if (reservations != null) {
              for (Iterator it3 = reservations.iterator(); it3.hasNext(); ) {
                StockReservationPerGrade srg = (StockReservationPerGrade)it3.next();

                // Non-unique stock is taken from the grade record here only when it is not stored
                // per location; the mirror branch inside the stock quantity loop covers the other
                // case.
                if (!storeNonUniquePerLocation) {
                  qtyOnStockNU += srg.getQtyNonUnique();
                  // Defect grades still count toward qtyOnStockNU but neither new nor used, so new
                  // plus used can be less than on stock.
                  if (srg.getQualityGrade().isNewGarment()) {
                    qtyNewNU += srg.getQtyNonUnique();
                  }
                  else if (!srg.getQualityGrade().isDefectItem()) {
                    qtyUsedNU += srg.getQtyNonUnique();
                  }
                }
                if (srg.getQualityGrade().isNewGarment()) {
                  qtyNewReservedNU += srg.getQtyNonUniqueReserved();
                  // Unique reservations include items reserved with modifications, the same way
                  // unique stock includes modified items below.
                  qtyNewReservedU += srg.getQtyUniqueReserved() + srg.getQtyUniqueWithModifReserved();
                }
                else if (!srg.getQualityGrade().isDefectItem()) {
                  qtyUsedReservedNU += srg.getQtyNonUniqueReserved();
                  qtyUsedReservedU += srg.getQtyUniqueReserved() + srg.getQtyUniqueWithModifReserved();
                }

                // Ordered quantities are summed for every grade, defect grades included, unlike
                // the new/used split.
                qtyOrderedNU += srg.getQtyNonUniqueOrdered();
                qtyOrderedU += srg.getQtyUniqueOrdered();

                ArrayList stockquantities = srg.getAllStockQuantities();
                if (stockquantities != null) {
                  for (Iterator it4 = stockquantities.iterator(); it4.hasNext(); ) {
                    StockQuantity sq = (StockQuantity)it4.next();

                    // Unique stock on hand is always summed per stock quantity record, whatever
                    // storeNonUniquePerLocation says. Example: a new-grade reservation with two
                    // records of (unique 3, with modifications 2) and (unique 1, with
                    // modifications 0) gives qtyOnStockU 6 and qtyNewU 6.
                    qtyOnStockU += sq.getQtyUnique() + sq.getQtyUniqueWithModifications();

                    // Only reached when non-unique stock is stored per location; otherwise it was
                    // already added from the grade record above.
                    if (storeNonUniquePerLocation) {
                      qtyOnStockNU += sq.getQtyNonUnique();
                      if (srg.getQualityGrade().isNewGarment()) {
                        qtyNewNU += sq.getQtyNonUnique();
                      }
                      else if (!srg.getQualityGrade().isDefectItem()) {
                        qtyUsedNU += sq.getQtyNonUnique();
                      }
                    }
                    if (srg.getQualityGrade().isNewGarment()) {
                      qtyNewU += sq.getQtyUnique() + sq.getQtyUniqueWithModifications();
                    }
                    else if (!srg.getQualityGrade().isDefectItem()) {
                      qtyUsedU += sq.getQtyUnique() + sq.getQtyUniqueWithModifications();
                    }
                  }
                }
              }
            }

            // History quantities are counted from prevRunDate onward for this stock definition.
            // The boolean pair selects used versus new and unique versus non-unique.
            qtyAssignedNewU = getQuantityIssueHistory(trans, sdi.getID(), false, true, prevRunDate);
            qtyAssignedUsedU = getQuantityIssueHistory(trans, sdi.getID(), true, true, prevRunDate,"N");
            // Non-unique assigned new quantity also includes emblem history for the same
            // definition and period.
            qtyAssignedNewNU = getQuantityIssueHistory(trans, sdi.getID(), false, false, prevRunDate) +
                getQuantityEmblemHistory(trans, sdi.getID(), prevRunDate);
            qtyAssignedUsedNU = getQuantityIssueHistory(trans, sdi.getID(), true, false, prevRunDate,"N");

            // Sales are only read for stock that is not customer owned; for customer-owned stock
            // the four sale quantities stay zero.
            if (!sdi.isCustomerOwned()) {
              qtySaleNewU = getQuantitySalesHistory(trans, sdi.getID(), false, true, prevRunDate);
              qtySaleUsedU = getQuantitySalesHistory(trans, sdi.getID(), true, true, prevRunDate,"N");
              qtySaleNewNU = getQuantitySalesHistory(trans, sdi.getID(), false, false, prevRunDate);
              qtySaleUsedNU = getQuantitySalesHistory(trans, sdi.getID(), true, false, prevRunDate,"N");
            }

            qtyReceivedNewU = getQuantityReceivedHistory(trans, sdi.getID(), false, true, prevRunDate);
            qtyReceivedUsedU = getQuantityReceivedHistory(trans, sdi.getID(), true, true, prevRunDate,"N");
            qtyReceivedNewNU = getQuantityReceivedHistory(trans, sdi.getID(), false, false, prevRunDate);
            qtyReceivedUsedNU = getQuantityReceivedHistory(trans, sdi.getID(), true, false, prevRunDate,"N");

            qtyReturnedNewU = getQuantityOutOfCircHistory(trans, sdi.getID(), false, true, prevRunDate);
            qtyReturnedUsedU = getQuantityOutOfCircHistory(trans, sdi.getID(), true, true, prevRunDate,"N");
            qtyReturnedNewNU = getQuantityOutOfCircHistory(trans, sdi.getID(), false, false, prevRunDate);
            qtyReturnedUsedNU = getQuantityOutOfCircHistory(trans, sdi.getID(), true, false, prevRunDate,"N");

            // The last boolean separates stock taken out as rag (true) from stock returned to the
            // supplier (false); both use the same history query.
            qtyRagNewU = getQuantityOutOfStockHistory(trans, sdi.getID(), false, true, prevRunDate, true);
            qtyRagUsedU = getQuantityOutOfStockHistory(trans, sdi.getID(), true, true, prevRunDate, true,"N");
            qtyRagNewNU = getQuantityOutOfStockHistory(trans, sdi.getID(), false, false, prevRunDate, true);
            qtyRagUsedNU = getQuantityOutOfStockHistory(trans, sdi.getID(), true, false, prevRunDate, true,"N");

            qtyToSupplierNewU = getQuantityOutOfStockHistory(trans, sdi.getID(), false, true, prevRunDate, false);
            qtyToSupplierUsedU = getQuantityOutOfStockHistory(trans, sdi.getID(), true, true, prevRunDate, false,"N");
            qtyToSupplierNewNU = getQuantityOutOfStockHistory(trans, sdi.getID(), false, false, prevRunDate, false);
            qtyToSupplierUsedNU = getQuantityOutOfStockHistory(trans, sdi.getID(), true, false, prevRunDate, false,"N");

            // One SQStockQuantity object carries both records. The unique record is stored first,
            // then every quantity is overwritten for the non-unique record, so any quantity added
            // to one block must be set in the other too or the earlier value carries over.
            SQStockQuantity sq = new SQStockQuantity();
            sq.setStatusQuoHeader(sqHeader);
            sq.setStockRoom(sr);
            sq.setCustomerOwned(sdi.isCustomerOwned());
            sq.setCustomer(sdi.getCustomer());
            sq.setProduct(sdi.getProduct());
            sq.setSizeDefinition(sdi.getSizeDefinition());
            // Record for unique stock of this stock room and stock definition.
            sq.setStockUnique(true);
            sq.setQtyOnStock(qtyOnStockU);
            sq.setQtyUniqueWithModif(qtyUniqueModif);
            sq.setQtyNew(qtyNewU);
            sq.setQtyUsed(qtyUsedU);
            sq.setQtyNewReserved(qtyNewReservedU);
            sq.setQtyUsedReserved(qtyUsedReservedU);
            sq.setQtyOrdered(qtyOrderedU);
            sq.setQtyAssignedNew(qtyAssignedNewU);
            sq.setQtyAssignedUsed(qtyAssignedUsedU);
            sq.setQtySaleNew(qtySaleNewU);
            sq.setQtySaleUsed(qtySaleUsedU);
            sq.setQtyReceivedNew(qtyReceivedNewU);
            sq.setQtyReceivedUsed(qtyReceivedUsedU);
            sq.setQtyReturnedFromCircNew(qtyReturnedNewU);
            sq.setQtyReturnedFromCircUsed(qtyReturnedUsedU);
            sq.setQtyRagFromStockNew(qtyRagNewU);
            sq.setQtyRagFromStockUsed(qtyRagUsedU);
            sq.setQtyReturnToSupplierNew(qtyToSupplierNewU);
            sq.setQtyReturnToSupplierUsed(qtyToSupplierUsedU);

            pdSQStockQuantity.createInfo(trans, sq);

            // Record for non-unique stock; the with-modifications quantity is forced to zero
            // because it applies to unique stock only.
            sq.setStockUnique(false);
            sq.setQtyOnStock(qtyOnStockNU);
            sq.setQtyUniqueWithModif(0L);
            sq.setQtyNew(qtyNewNU);
            sq.setQtyUsed(qtyUsedNU);
            sq.setQtyNewReserved(qtyNewReservedNU);
            sq.setQtyUsedReserved(qtyUsedReservedNU);
            sq.setQtyOrdered(qtyOrderedNU);
            sq.setQtyAssignedNew(qtyAssignedNewNU);
            sq.setQtyAssignedUsed(qtyAssignedUsedNU);
            sq.setQtySaleNew(qtySaleNewNU);
            sq.setQtySaleUsed(qtySaleUsedNU);
            sq.setQtyReceivedNew(qtyReceivedNewNU);
            sq.setQtyReceivedUsed(qtyReceivedUsedNU);
            sq.setQtyReturnedFromCircNew(qtyReturnedNewNU);
            sq.setQtyReturnedFromCircUsed(qtyReturnedUsedNU);
            sq.setQtyRagFromStockNew(qtyRagNewNU);
            sq.setQtyRagFromStockUsed(qtyRagUsedNU);
            sq.setQtyReturnToSupplierNew(qtyToSupplierNewNU);
            sq.setQtyReturnToSupplierUsed(qtyToSupplierUsedNU);

            pdSQStockQuantity.createInfo(trans, sq);
          }
        }
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
  }

    private int[] runSQResidualValue(Transaction trans, StatusQuoHeader sq, ScheduledProcessLogFile logOk,
                    boolean sqFreezeResidualValue, PlantProcess plantprocess)
                    throws ServerArchipelException {
        int[] result = { 0, 0 };
        Connection conn = trans.getConnection();
        PreparedStatement stmtWI = null;
        PreparedStatement stmtUI = null;
        PreparedStatement stmtUINoMatchFinMeth = null;
        PreparedStatement stmtUpd = null;
        PreparedStatement stmtCountUI = null;
        PreparedStatement stmtCountUINoMatchFinMeth = null;
        ResultSet rsWI = null;
        ResultSet rsCount = null;
        long customerNo = 0;
        long wearerNo = 0;
        long wearerID = -1;
        long prevWearerID = -1;
        long wiID, productID, sizeID, finMethID, customerID = 0;
        long prevCustomerID = -1;
        String customerName = "";
        String wearerName = "";
        long statusID = AppServer.getInstance().getStatusID("UI", "20", session.getLocale());
        ProductListPerCustomer plpc = null;
        int countOK = 0;
        int countNoPLPC = 0;
        int countErrorSql = 0;
        int decimals = 0;
        long countUI = 0;
        long sysUserID = session.getSysUserProfile().getID();
        // choose selection method
        int settingSQResidualValueSelection = 0;
        try {
            settingSQResidualValueSelection = AppServer.getInstance().getIntSettingValue(plantprocess.getPlant(), "SQRESIDUALVALUESELECTION");
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }

        ArrayList prices = null;
        GenericPrice price = null;
        Customer customer = new Customer(-1L);
        try {
            stmtUpd = conn.prepareStatement(
                                            "update uniqueitem " +
                                                            " set residualvalue = ?, replacementprice = ?, residualvalueamount = ?," +
                                                            "      systemuser_id = ?, timestamp = ? " +
                                                            " where uniqueitem_id = ?");
            stmtWI = prepareSQResidualValueWI(conn, settingSQResidualValueSelection);
            stmtUI = prepareSQResidualValueUI(conn);
            stmtUINoMatchFinMeth = prepareSQResidualValueUINoMatchFinMeth(conn);
            stmtCountUI = prepareCountSQResidualValueUI(conn);
            stmtCountUINoMatchFinMeth = prepareCountSQResidualValueUINoMatchFinMeth(conn);
            stmtWI.setLong(1, sq.getProcessBusinessUnit().getID());
            stmtWI.setLong(2, sq.getInvoiceBusinessUnit().getID());
            if (settingSQResidualValueSelection == 0) {
                stmtWI.setDate(3, ABSUtil.getABSMaxDate());
            }
            rsWI = stmtWI.executeQuery();
            while (rsWI.next()) {
                wiID = rsWI.getLong(1);
                customerID = rsWI.getLong(2);
                productID = rsWI.getLong(3);
                // Column order here must match the select list in prepareSQResidualValueWI: 1
                // wearerinventory_id through 11 invoiceamountdecimals; reordering the select
                // breaks every getter below.
                sizeID = rsWI.getLong(4);
                finMethID = rsWI.getLong(5);
                wearerID = rsWI.getLong(6);
                customerNo = rsWI.getLong(7);
                customerName = rsWI.getString(8);
                wearerNo = rsWI.getLong(9);
                wearerName = rsWI.getString(10);
                decimals = rsWI.getInt(11);
                // Price lists are reloaded only when the customer changes, so the control break
                // depends on the WI query ordering by customer before wearer; a customer appearing
                // in two separate runs of rows is loaded twice.
                if (customerID != prevCustomerID) {
                    customer.setID(customerID);
                    prices = pdPrices.getAllActivePriceLists(trans, customer, 3, sq.getStatusQuoDate(), true);
                }
                // Per-wearer counters are flushed into result and the log before the new wearer's
                // header is written; the prevWearerID != -1 guard skips the flush on the first
                // row, when nothing has been counted yet.
                if ((wearerID != prevWearerID) && (prevWearerID != -1)) {
                    result[0] += countOK;
                    result[1] += countNoPLPC + countErrorSql;
                    writeToLogSQResidualValueItems(logOk, countOK, countNoPLPC, countErrorSql);
                    countOK = 0;
                    countNoPLPC = 0;
                    countErrorSql = 0;
                }
                if (customerID != prevCustomerID)
                    writeToLogSQResidualValueCustomer(logOk, customerNo, customerName);
                if (wearerID != prevWearerID)
                    writeToLogSQResidualValueWearer(logOk, wearerNo, wearerName);
                // The previous ids must be updated after both control-break checks above,
                // otherwise the customer and wearer headers would never be written.
                prevWearerID = wearerID;
                prevCustomerID = customerID;
                stmtCountUI.setLong(1, finMethID);
                stmtCountUI.setLong(2, wiID);
                stmtCountUI.setLong(3, statusID);
                // The count is read first so that the product list per customer and price lookups
                // only run when at least one matching unique item exists for this wearer inventory
                // row.
                rsCount = stmtCountUI.executeQuery();
                rsCount.next();
                countUI = rsCount.getInt(1);
                rsCount.close();
                // Items whose finishing method equals the wearer inventory's finishing method are
                // priced with a product list per customer matched on that finishing method.
                if (countUI > 0) {
                    plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, sq.getStatusQuoDate(), customerID, productID, sizeID, finMethID);
                    ProductListPerCustomer dummyPLPC = new ProductListPerCustomer();
                    dummyPLPC.setBillingMethod(1);
                    dummyPLPC.setCustomer(new Customer(customerID));
                    dummyPLPC.setProduct(new Product(productID));
                    dummyPLPC.setSizeDefinition(new SizeDefinition(sizeID));
                    // A finishing method id of -1 is left unset on the dummy, so the price lookup
                    // is done without a finishing method.
                    if (finMethID != -1)
                        dummyPLPC.setFinishingMethod(new FinishingMethod(finMethID));

                    price = pdPrices.findPrice(trans, 3, prices, dummyPLPC, sq.getStatusQuoDate());
                    if ((plpc != null) && (plpc.getResidualValueScheme() != null)) {
                        pdResidualValueScheme.load(trans, plpc.getResidualValueScheme());
                        stmtUI.setLong(1, finMethID);
                        stmtUI.setLong(2, wiID);
                        stmtUI.setLong(3, statusID);
                        int[] count = updateResidualValue(trans, stmtUI, stmtUpd, plpc.getResidualValueScheme(), price, decimals, sq.getStatusQuoDate(), sysUserID, sqFreezeResidualValue, plpc);
                        countOK += count[0];
                        countErrorSql += count[1];
                    } else {
                        // Without a residual value scheme no item is updated, and every counted
                        // item is reported as not processed.
                        countNoPLPC += countUI;
                    }
                }
                // check now without matching FinishingMethod
                stmtCountUINoMatchFinMeth.setLong(1, finMethID);
                stmtCountUINoMatchFinMeth.setLong(2, wiID);
                stmtCountUINoMatchFinMeth.setLong(3, statusID);
                rsCount = stmtCountUINoMatchFinMeth.executeQuery();
                rsCount.next();
                countUI = rsCount.getInt(1);
                rsCount.close();
                if (countUI > 0) {
                    ProductListPerCustomer dummyPLPC = new ProductListPerCustomer();
                    dummyPLPC.setBillingMethod(1);
                    dummyPLPC.setCustomer(new Customer(customerID));
                    dummyPLPC.setProduct(new Product(productID));
                    dummyPLPC.setSizeDefinition(new SizeDefinition(sizeID));

                    price = pdPrices.findPrice(trans, 3, prices, dummyPLPC, sq.getStatusQuoDate());
                    plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, sq.getStatusQuoDate(), customerID, productID, sizeID, -1L);
                    if (plpc != null && (plpc.getResidualValueScheme() != null)) {
                        pdResidualValueScheme.load(trans, plpc.getResidualValueScheme());
                        stmtUINoMatchFinMeth.setLong(1, finMethID);
                        stmtUINoMatchFinMeth.setLong(2, wiID);
                        stmtUINoMatchFinMeth.setLong(3, statusID);
                        int[] count = updateResidualValue(trans, stmtUINoMatchFinMeth, stmtUpd, plpc.getResidualValueScheme(), price, decimals, sq.getStatusQuoDate(), sysUserID, sqFreezeResidualValue, plpc);
                        countOK += count[0];
                        countErrorSql += count[1];
                    } else {
                        countNoPLPC += countUI;
                    }
                }
            } // while result sets records left
            // The last wearer is never followed by a change of wearer, so its counters are added
            // here after the loop.
            result[0] += countOK;
            result[1] += countNoPLPC + countErrorSql;
            // write logging
            if ((customerID != prevCustomerID) && (prevCustomerID != -1))
                writeToLogSQResidualValueCustomer(logOk, customerNo, customerName);
            writeToLogSQResidualValueItems(logOk, countOK, countNoPLPC, countErrorSql);
        } catch (ExhaustedResultSetException e) {
            // do nothing
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                if (stmtUpd != null) {
                    stmtUpd.close();
                }
                if (stmtWI != null) {
                    stmtWI.close();
                }
                if (rsWI != null) {
                    rsWI.close();
                }
                if (rsCount != null) {
                    rsCount.close();
                }
                if (stmtUI != null) {
                    stmtUI.close();
                }
                if (stmtUINoMatchFinMeth != null) {
                    stmtUINoMatchFinMeth.close();
                }
                if (stmtCountUI != null) {
                    stmtCountUI.close();
                }
                if (stmtCountUINoMatchFinMeth != null) {
                    stmtCountUINoMatchFinMeth.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        } // try-catch-finally
        return result;
    }

    /**
     * Selects wearer inventory rows with a positive circulating inventory for the given process
     * and invoice business units. With selection setting 0, a third parameter is bound and wearers
     * whose inactive date equals it are excluded. The order by puts customer before wearer, which
     * the control breaks in runSQResidualValue rely on.
     */
    private PreparedStatement prepareSQResidualValueWI(Connection conn, int settingSQResidualValueSelection) throws Exception {
        String sql = "select a.wearerinventory_id, d.customer_id, a.product_id, a.sizedefinition_id, a.finishingmethod_id, "
                        + "\t\t\t\tw.wearer_id, i.customernumber, i.name, w.wearernumber,  w.fullname, j.invoiceamountdecimals"
                        +
                        "   from wearerinventory a, weareremployment b, wearer w, distributionpoint c, department d,   "
                        +
                        "\t\tproduct e, productgroup f, customeractivities g, customer i, currency j " +
                        " where a.weareremployment_id = b.weareremployment_id and "
                        +
                        " \t\t\t\tb.wearer_id = w.wearer_id and "
                        +
                        " \t\t\t\tb.distributionpoint_id = c.distributionpoint_id and "
                        +
                        " \t\t\t\tc.department_id = d.department_id and "
                        +
                        " \t\t\t\ta.product_id = e.product_id and " + "  \t\t\t\te.productgroup_id = f.productgroup_id and "
                        + " \t\t\t\t" + absBEGIN + "f.activity_id" + absEND
                        + " = " + absBEGIN + "g.activity_id" + absEND + " and  "
                        + "\t\t\t\t  d.customer_id = g.customer_id and "
                        + "\t\t\t\t  d.customer_id = i.customer_id and "
                        + "\t\t\t\t  i.currency_id = j.currency_id and "
                        + " \t\t\t\ta.circinventory > 0 and " + " \t\t\t\tg.processbusinessunit_id = ? and "
                        + " \t\t\t\tg.invoicebusinessunit_id = ? ";

        // Only with setting 0 does the statement get a third placeholder; the caller binds
        // parameter 3 under the same condition, so both checks must change together.
        if (settingSQResidualValueSelection == 0) {
            sql += "\t\t\tand w.dateinactive != ? ";
        }

        sql += " order by i.customernumber, i.name, w.wearernumber, d.customer_id, c.distributionpoint_id, "
                        +
                        "         a.product_id, a.sizedefinition_id, a.finishingmethod_id";
        return conn.prepareStatement(sql);
    }

    /**
     * Unique items of one wearer inventory, with the given status and finishing method and no
     * lease weeks (null counts as 0). Column order is read positionally by updateResidualValue.
     */
    private PreparedStatement prepareSQResidualValueUI(Connection conn) throws Exception {
        String sql = "select a.uniqueitem_id, a.washestotal, b.daysincircprevissue, b.lastissuedate, a.residualvalue, b.histreplacementpricefirstissue, b.histreplacementpricelastissue "
                        +
                        "\tfrom uniqueitem a, uniqueitemfixedinfo b, uniqueitemnonpool c " +
                        "\twhere a.uniqueitem_id = b.uniqueitem_id and " +
                        "\t\t\t\ta.uniqueitem_id = c.uniqueitem_id and "
                        +
                        "       a.finishingmethod_id = ? and "
                        +
                        "\t\t\t\tc.wearerinventory_id = ? and "
                        +
                        "\t\t\t\ta.status_id = ? and nvl(a.leaseweeks, 0) = 0 ";
        return conn.prepareStatement(sql);
    }

    /**
     * Same selection as prepareSQResidualValueUI, but for items whose finishing method differs
     * from the inventory's.
     */
    private PreparedStatement prepareSQResidualValueUINoMatchFinMeth(Connection conn) throws Exception {
        String sql = "select a.uniqueitem_id, a.washestotal, b.daysincircprevissue, b.lastissuedate, a.residualvalue, b.histreplacementpricefirstissue, b.histreplacementpricelastissue "
                        +
                        "\tfrom uniqueitem a, uniqueitemfixedinfo b, uniqueitemnonpool c " +
                        "\twhere a.uniqueitem_id = b.uniqueitem_id and " +
                        "\t\t\t\ta.uniqueitem_id = c.uniqueitem_id and "
                        +
                        "       a.finishingmethod_id != ? and "
                        +
                        "\t\t\t\tc.wearerinventory_id = ? and "
                        +
                        "\t\t\t\ta.status_id = ? and nvl(a.leaseweeks, 0) = 0 ";
        return conn.prepareStatement(sql);
    }

    // /////// count
    private PreparedStatement prepareCountSQResidualValueUI(Connection conn) throws Exception {
        String sql = "select count(*) "
                        +
                        "\tfrom uniqueitem a, uniqueitemfixedinfo b, uniqueitemnonpool c " +
                        "\twhere a.uniqueitem_id = b.uniqueitem_id and " +
                        "\t\t\t\ta.uniqueitem_id = c.uniqueitem_id and "
                        +
                        "       a.finishingmethod_id = ? and "
                        +
                        "\t\t\t\tc.wearerinventory_id = ? and "
                        +
                        "\t\t\t\ta.status_id = ? and nvl(a.leaseweeks, 0) = 0 ";
        return conn.prepareStatement(sql);
    }

    /**
     * Must keep the same where clause as prepareSQResidualValueUINoMatchFinMeth so the count
     * matches the rows later updated.
     */
    private PreparedStatement prepareCountSQResidualValueUINoMatchFinMeth(Connection conn) throws Exception {
        String sql = "select count(*) "
                        +
                        "\tfrom uniqueitem a, uniqueitemfixedinfo b, uniqueitemnonpool c " +
                        "\twhere a.uniqueitem_id = b.uniqueitem_id and " +
                        "\t\t\t\ta.uniqueitem_id = c.uniqueitem_id and "
                        +
                        "       a.finishingmethod_id != ? and "
                        +
                        "\t\t\t\tc.wearerinventory_id = ? and "
                        +
                        "\t\t\t\ta.status_id = ? and nvl(a.leaseweeks, 0) = 0 ";
        return conn.prepareStatement(sql);
    }

    /**
     * Updates residual value, replacement price and residual value amount for each item returned
     * by stmt. Returns {updated, failed}; a single SQL error stops the loop and counts as one
     * failure, while rows already updated stay counted.
     */
    private int[] updateResidualValue(Transaction trans, PreparedStatement stmt, PreparedStatement stmtUpd,
                    ResidualValueScheme rvs, GenericPrice price, int decimals, Date dt, long sysUserID,
                    boolean sqFreezeResidualValue, ProductListPerCustomer plpc) throws ServerArchipelException {
        ResultSet rs = null;
        int[] result = { 0, 0 }; // OK NOK
        try {
            rs = stmt.executeQuery();
            ArrayList al;
            double residualValue;
            double residualValueUI;
            UniqueItemFixedInfo uifi = new UniqueItemFixedInfo();
            double histReplacementPriceFirstUse, histReplacementPriceLastUse, replacementPrice;
            while (rs.next()) {
                residualValueUI = rs.getDouble(5);
                // With freezing on, an item that already has a nonzero residual value is skipped
                // and is not counted as updated.
                if (sqFreezeResidualValue && residualValueUI != 0) {
                    continue;
                }
                histReplacementPriceFirstUse = rs.getDouble(6);
                histReplacementPriceLastUse = rs.getDouble(7);
                uifi.setHistReplacementPriceFirstUse(histReplacementPriceFirstUse);
                uifi.setHistReplacementPriceLastUse(histReplacementPriceLastUse);
                replacementPrice = contractService.calculateActualReplacementPrice(trans, plpc, uifi);

                al = rvs.determineResidualValue(dt, rs.getInt(3), rs.getDate(4), rs.getInt(2));
                // Index 1 of the list from determineResidualValue is used as the residual value
                // percentage.
                residualValue = ((Double) al.get(1)).doubleValue();
                if (price != null) {
                    stmtUpd.setDouble(1, residualValue);
                    stmtUpd.setDouble(2, replacementPrice);
                    // The amount is the replacement price times the percentage, rounded to the
                    // currency's invoice decimals; e.g. 40.00 at 25 percent with 2 decimals gives
                    // 10.00.
                    stmtUpd.setDouble(3, ABSUtil.round(replacementPrice * residualValue / 100, decimals));
                } else {
                    // Without a price the residual value is written as 0 and both replacement
                    // price and amount are set to null, yet the row still counts as updated.
                    residualValue = 0.0;
                    stmtUpd.setDouble(1, residualValue);
                    stmtUpd.setNull(2, java.sql.Types.NUMERIC);
                    stmtUpd.setNull(3, java.sql.Types.NUMERIC);
                }
                stmtUpd.setLong(4, sysUserID);
                stmtUpd.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
                stmtUpd.setLong(6, rs.getLong(1));
                stmtUpd.executeUpdate();
                result[0]++;
            }
        } catch (SQLException sqle) {
            result[1]++;
            ExceptionHandlerServer.handleWithLogOnly(sqle, "");
        } finally {
            try {
                DbUtils.close(rs);
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }
        }
        return result;
    }

    private void writeToLogSQResidualValueCustomer(ScheduledProcessLogFile logOk, long customerNo, String customerName) throws ServerArchipelException {
        // Customer Number #### comapnyname
        logOk.addMessageLinePlusNewLine(res.getString("msgSQResVal_1") + " " + customerNo + " " + customerName);
    }

 // writeToLogSQResidualValueCustomer
    private void writeToLogSQResidualValueWearer(ScheduledProcessLogFile logOk, long wearerNo, String wearerName) throws ServerArchipelException {
        // Wearer #### wearername
        String blank = ABSUtil.rightPad(" ", 6, ' ');
        logOk.addMessageLinePlusNewLine(blank + res.getString("msgSQResVal_2") + " " + wearerNo + " "
                        + wearerName);
    }

 // writeToLogSQResidualValueWearer

    private void writeToLogSQResidualValueItems(ScheduledProcessLogFile logOk, int countOK, int countNoPLPC,
                    int countErrorSql) throws ServerArchipelException {
        // The padding is 7 plus the length of the wearer label, so item lines are indented one
        // more than the wearer line, which is indented 6 plus a space.
        String blank = ABSUtil.rightPad(" ", 7 + res.getString("msgSQResVal_2").length(), ' ');
        logOk.addMessageLinePlusNewLine(blank + res.getString("msgSQResVal_3") + " " + countOK);
        // Lines for items lacking a product list per customer or failing with an SQL error are
        // written only when their count is above zero; the OK count line is always written.
        if (countNoPLPC > 0)
            logOk.addMessageLinePlusNewLine(blank + res.getString("msgSQResVal_4")
                            + " "
                            + countNoPLPC
                            + " "
                            + res.getString("msgSQResVal_5")
                            + " "
                            + res.getString("msgSQResVal_6"));
        if (countErrorSql > 0)
            logOk.addMessageLinePlusNewLine(blank + res.getString("msgSQResVal_4")
                            + " "
                            + countErrorSql
                            + " "
                            + res.getString("msgSQResVal_5")
                            + " "
                            + res.getString("msgSQResVal_7"));
    }
 // writeToLogSQResidualValueItems



    /**
     * Writes the header block for one header: a blank line, then the process and invoice business
     * unit codes, then a 100-character dash rule.
     */
    private void writeLogSQResidualValueBegin(ScheduledProcessLogFile logOk, StatusQuoHeader sqHeader) throws ServerArchipelException {
        logOk.addMessageLinePlusNewLine("");
        logOk.addMessageLinePlusNewLine(res.getString("msgSQResVal_10") + ": " + res.getString("msgSQResVal_11") + ABSUtil.rightPad(" ", 30, ' ')
                + res.getString("msgSQResVal_12") + ": " + sqHeader.getProcessBusinessUnit().getCode() + " "
                + res.getString("msgSQResVal_13") + ": " + sqHeader.getInvoiceBusinessUnit().getCode());
        logOk.addMessageLinePlusNewLine(ABSUtil.rightPad("-", 100, '-'));
    }

    /**
     * Writes the closing rule and the counts of succeeded and failed results.
     */
    private void writeLogSQResidualValueEnd(ScheduledProcessLogFile logOk, int resultOK, int resultFailed) throws ServerArchipelException {
        logOk.addMessageLinePlusNewLine(ABSUtil.rightPad("-", 100, '-'));
        logOk.addMessageLinePlusNewLine(res.getString("msgSQResVal_8") + " " + resultOK);
        logOk.addMessageLinePlusNewLine(res.getString("msgSQResVal_9") + " " + resultFailed);
    }

    /**
     * Runs three passes in order: billing method 1, then billing method 3, then billing method 3
     * again with different bind values. A commit follows each of the first two passes, so later
     * passes see the items already written and load them through the item id in column 9. Errors
     * inside a pass go to the exception handler, and the next steps still run.
     */
    private void createSQMatsInCirculation(Transaction trans, Plant plant, StatusQuoHeader sqHeader, ScheduledProcessLogFile logOk, ScheduledProcessLogFile logFailed)
                                                                                                       throws ServerArchipelException {
        // If the setting cannot be read, the value stays 0. The optional active-date filter on the
        // product list per customer is then left out of both queries.
        int inactivePLPC = 0;
        try {
            inactivePLPC = AppServer.getInstance().getIntSettingValue(plant, "SQINACTIVEPLPC");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
        }

        // One set of objects is reused for every row of every pass. Only the ids and quantities
        // change, so each row must be fully written before the next one overwrites them.
        SQMatInCirculation sq = new SQMatInCirculation();
        Customer customer = new Customer();
        Department dep = new Department();
        DistributionPoint dip = new DistributionPoint();
        Product product = new Product();
        SizeDefinition size = new SizeDefinition();
        FinishingMethod finMeth = new FinishingMethod();

        sq.setStatusQuoHeader(sqHeader);
        sq.setCustomer(customer);
        sq.setDepartment(dep);
        sq.setDistributionPoint(dip);
        sq.setProduct(product);
        sq.setSizeDefinition(size);
        sq.setFinishingMethod(finMeth);

        Connection conn = trans.getConnection();
        PreparedStatement stmtBillMeth1 = null;
        PreparedStatement stmtBillMeth3 = null;

        ResultSet rsBillMeth1 = null;
        ResultSet rsBillMeth3 = null;
        ResultSet rsBillMeth2 = null;

        try {
            /*************************************************  
             *                                               
             * Bill method 1                                 
             *                                               
             *************************************************/
            stmtBillMeth1 = prepareSQMatsInCirculationBillingMethod1(conn, inactivePLPC);

            int param = 1;
            // Server type 0 uses the Oracle quantity expressions; any other type uses the MSSQL
            // ones. The helper binds that fragment's parameters first and returns the next free
            // index.
            if (ServerMgr.getInstance().getServerType() == 0)
                param = getBindSQMatsInCirculationOracle(stmtBillMeth1, param, sqHeader, inactivePLPC);
            else //MSSQL
                param = getBindSQMatsInCirculationMSSql(stmtBillMeth1, param, sqHeader, inactivePLPC);

            // These binds fill, in this order: plpc.billingmethod = 1, plpc.changesperweek = 'N',
            // then p.typeofmerchandise. The order must match the placeholders in
            // prepareSQMatsInCirculationBillingMethod1.
            stmtBillMeth1.setInt(param++, 1);
            stmtBillMeth1.setString(param++, "N");
            //merchandise type is always Rental(1)
            stmtBillMeth1.setInt(param++, 1);
            stmtBillMeth1.setLong(param++, sqHeader.getProcessBusinessUnit().getID());
            if (checkInvoicedBU) {
                stmtBillMeth1.setLong(param++, sqHeader.getInvoiceBusinessUnit().getID());
            }
            // This date is the value tested by "? between sdl.dateactive and sdl.dateinactive".
            stmtBillMeth1.setDate(param++, sqHeader.getStatusQuoDate());

            /*CRITERIA CORRESPONDENT TO STATUS QUO QUERY*/
            Date now = new Date(System.currentTimeMillis());
            // Binds the dates for "plpc.dateactive <= ? and plpc.dateinactive >= ?", which is
            // added only when inactivePLPC is 2. Both binds use today's date, not the status quo
            // date.
            if (inactivePLPC == 2) {
                stmtBillMeth1.setDate(param++, now);
                stmtBillMeth1.setDate(param++, now);
            }

            rsBillMeth1 = stmtBillMeth1.executeQuery();
            try {
                while (rsBillMeth1.next()) {
                    ///set IDs for all the objects
                    customer.setID(rsBillMeth1.getLong(1));
                    dep.setID(rsBillMeth1.getLong(2));
                    dip.setID(rsBillMeth1.getLong(3));
                    product.setID(rsBillMeth1.getLong(4));
                    size.setID(rsBillMeth1.getLong(5));
                    finMeth.setID(rsBillMeth1.getLong(6));

                    //set main values for sq
                    sq.setCustomer(customer);
                    sq.setDepartment(dep);
                    sq.setDistributionPoint(dip);
                    sq.setProduct(product);
                    sq.setSizeDefinition(size);
                    sq.setFinishingMethod(finMeth);

                    long qty = rsBillMeth1.getLong(7);

                    //Rent stop quantity comes as a decimal and is rounded up
                    double qtyRentStopDouble = rsBillMeth1.getDouble(8);

                    // The rent stop quantity is a decimal and is rounded up, so 2.1 becomes 3.
                    long qtyRentStop = ABSUtil.roundUp(qtyRentStopDouble);

                    long qtyFreeSeason = rsBillMeth1.getLong(9);

                    sq.setQtyRentStop(qtyRentStop);
                    sq.setQtyFreeSeason(qtyFreeSeason);

                    //As there is no nominal stock, qty rented is the
                    //delivered qty minus rent stop and free season qty
                    sq.setQtyRented(qty - qtyRentStop - qtyFreeSeason);

                    //There's no sample qty
                    long qtySample = 0;
                    sq.setQtySample(qtySample);

                    //There's no nominal stock, so all quantities related
                    //are set to zero
                    sq.setQtyNominalStock(0);
                    sq.setQtyLoan(0);
                    sq.setQtyChargeableStock(0);
                    sq.setQtyFreeOfCharge(0);

                    //SQ Item 
                    pdSQMatsInCirculation.createInfo(trans, sq);
                }
            } catch (ExhaustedResultSetException ex2) {
                /*** NOT FOUND ***/
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }

            // The result set and statement are closed here so the variables can be reused. The
            // finally block closes them again; JDBC treats closing an already closed object as a
            // no-op.
            if (rsBillMeth1 != null) {
                rsBillMeth1.close();
            }

            if (stmtBillMeth1 != null) {
                stmtBillMeth1.close();
            }

            // Pass 1 items are committed before pass 3, so pass 3 can find them as existing items
            // and add to them instead of creating duplicates.
            trans.commit();

            /*************************************************  
             *                                               
             * Bill method 3                                 
             *                                               
             *************************************************/
            stmtBillMeth3 = prepareSQMatsInCirculationBillingMethod3(conn, inactivePLPC);
            //Bind vars
            param = 1;
            // Binds the header id and then five integer criteria. This pass differs from the
            // second pass only in the third integer, which is 3 here and 2 there.
            stmtBillMeth3.setLong(param++, sqHeader.getID());
            stmtBillMeth3.setInt(param++, 2);
            stmtBillMeth3.setInt(param++, 2);
            stmtBillMeth3.setInt(param++, 3);
            stmtBillMeth3.setInt(param++, 1);
            stmtBillMeth3.setInt(param++, 2);
            stmtBillMeth3.setDate(param++, sqHeader.getStatusQuoDate());
            stmtBillMeth3.setLong(param++, sqHeader.getProcessBusinessUnit().getID());
            if (checkInvoicedBU) {
                stmtBillMeth3.setLong(param++, sqHeader.getInvoiceBusinessUnit().getID());
            }
            /*CRITERIA CORRESPONDENT TO STATUS QUO QUERY*/
            if (inactivePLPC == 2) {
                stmtBillMeth3.setDate(param++, now);
                stmtBillMeth3.setDate(param++, now);
            }
            //execute query
            rsBillMeth3 = stmtBillMeth3.executeQuery();
            try {
                while (rsBillMeth3.next()) {
                    // Clears the id left by the previous row, so a row with no existing item is
                    // created as a new record.
                    sq.setID(-1L);
                    //set IDs for all the objects
                    customer.setID(rsBillMeth3.getLong(1));
                    dep.setID(rsBillMeth3.getLong(2));
                    dip.setID(rsBillMeth3.getLong(3));
                    product.setID(rsBillMeth3.getLong(4));
                    size.setID(rsBillMeth3.getLong(5));
                    finMeth.setID(rsBillMeth3.getLong(6));
                    //set main values for sq
                    sq.setCustomer(customer);
                    sq.setDepartment(dep);
                    sq.setDistributionPoint(dip);
                    sq.setProduct(product);
                    sq.setSizeDefinition(size);
                    sq.setFinishingMethod(finMeth);
                    //Check if current combinations has rental stop defined
                    boolean rentStopDefined = false;
                    // Rent stop is checked against today's date, not the status quo date.
                    rentStopDefined = pdTemporaryDeliveryStop.hasTempDelStopForRent(trans, customer.getID(), product.getID(), size.getID(), finMeth.getID(), dip.getID(), now);
                    long qtyFreeSeason = 0;
                    sq.setQtyFreeSeason(qtyFreeSeason);
                    //Check if current item exists
                    long sqItemID = rsBillMeth3.getLong(9);
                    // A null item id in column 9 is mapped to -999, which marks "no existing item"
                    // for the rest of this row.
                    if (rsBillMeth3.wasNull()) {
                        sqItemID = -999L;
                    }

                    if (sqItemID != -999L) {
                        //If item exists, get previous values
                        sq.setID(sqItemID);
                        pdSQMatsInCirculation.loadInfo(trans, sq, true);

                        //Check if there is rental stop or not
                        if (rentStopDefined) {
                            //If rental stop is defined, all items are 
                            // rental stops and should never be counted
                            // as rented. No matters the amount.
                            sq.setQtyRented(sq.getQtyRented() + 0);
                            // With a rent stop, the whole row quantity in column 7 counts as rent
                            // stop and the rented quantity stays as it was loaded.
                            sq.setQtyRentStop(sq.getQtyRentStop() + rsBillMeth3.getLong(7));
                        } else {
                            //if there's no rental stop, current rent stop
                            //is set to 0, and the qty is added to current
                            //rental value.
                            sq.setQtyRented(sq.getQtyRented() + rsBillMeth3.getLong(7));
                            // Without a rent stop, any rent stop loaded from the existing item is
                            // dropped and set to 0.
                            sq.setQtyRentStop(0);
                        }
                        long qtySample = rsBillMeth3.getLong(8);
                        // When adding to an existing item, a negative sample quantity is treated
                        // as 0. In the new-item branch the value is taken as it comes.
                        sq.setQtySample(sq.getQtySample() + (qtySample >= 0 ? qtySample : 0));
                    } else {
                        //If item doesn't exits, the existent values
                        //for currently retrieved item are set
                        sq.setQtyRented(rsBillMeth3.getLong(7));
                        //If rental stop is defined, the rented values should
                        //be set to 0
                        if (rentStopDefined) {
                            sq.setQtyRented(0);
                            sq.setQtyRentStop(rsBillMeth3.getLong(7));
                        } else //In opposition, if no rental stop exists, everything
                            //passes as not rental stop
                        {
                            sq.setQtyRented(rsBillMeth3.getLong(7));
                            sq.setQtyRentStop(0);
                        }
                        sq.setQtySample(rsBillMeth3.getLong(8));
                    }

                    // Chargeable and free-of-charge stock replace the loaded values instead of
                    // being added to them.
                    sq.setQtyChargeableStock(rsBillMeth3.getLong(10));
                    sq.setQtyFreeOfCharge(rsBillMeth3.getLong(11));

                    //Subtotals
                    sq.setQtyNominalStock(sq.getQtyChargeableStock() + sq.getQtyFreeOfCharge());
                    //Resulting Loan
                    sq.setQtyLoan((sq.getQtyRented() + sq.getQtySample()) - sq.getQtyNominalStock());

                    // Existing items are updated; the others are inserted.
                    if (sqItemID != -999L) {
                        //Update item
                        pdSQMatsInCirculation.storeInfo(trans, sq);
                    } else {
                        try {
                            pdSQMatsInCirculation.createInfo(trans, sq);
                        } catch (UniqueConstrainedException ex) {
                            // The insert hit a unique constraint, so the record already holding
                            // this key is reloaded. This row's quantities are then added to it,
                            // stock included, and the subtotals are recomputed. sq now refers to
                            // the returned object for all later rows.
                            sq = pdSQMatsInCirculation.getDuplicateRecord(trans, sq);
                            sq.setQtyRented(sq.getQtyRented() + rsBillMeth3.getLong(7));
                            long qtySample = rsBillMeth3.getLong(8);
                            sq.setQtySample(sq.getQtySample() + (qtySample >= 0 ? qtySample : 0));
                            sq.setQtyChargeableStock(sq.getQtyChargeableStock() + rsBillMeth3.getLong(10));
                            sq.setQtyFreeOfCharge(sq.getQtyFreeOfCharge() + rsBillMeth3.getLong(11));
                            //Subtotals
                            sq.setQtyNominalStock(sq.getQtyChargeableStock() + sq.getQtyFreeOfCharge());
                            //Resulting Loan
                            sq.setQtyLoan((sq.getQtyRented() + sq.getQtySample()) - sq.getQtyNominalStock());
                            pdSQMatsInCirculation.storeInfo(trans, sq);
                        }
                    }
                }
            } catch (ExhaustedResultSetException ex2) {
                /*** NOT FOUND ***/
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }

            if (rsBillMeth3 != null) {
                rsBillMeth3.close();
            }

            if (stmtBillMeth3 != null) {
                stmtBillMeth3.close();
            }

            // Commits the first billing method 3 pass so the second pass finds its items.
            trans.commit();

            /*************************************************  
             *                                               
             * Bill method 3 - second pass
             *                                               
             *************************************************/
            stmtBillMeth3 = prepareSQMatsInCirculationBillingMethod3(conn, inactivePLPC);

            //Bind vars
            param = 1;
            stmtBillMeth3.setLong(param++, sqHeader.getID());
            stmtBillMeth3.setInt(param++, 2);
            stmtBillMeth3.setInt(param++, 2);
            stmtBillMeth3.setInt(param++, 2);
            stmtBillMeth3.setInt(param++, 1);
            stmtBillMeth3.setInt(param++, 2);
            stmtBillMeth3.setDate(param++, sqHeader.getStatusQuoDate());
            stmtBillMeth3.setLong(param++, sqHeader.getProcessBusinessUnit().getID());
            if (checkInvoicedBU) {
                stmtBillMeth3.setLong(param++, sqHeader.getInvoiceBusinessUnit().getID());
            }

            /*CRITERIA CORRESPONDENT TO STATUS QUO QUERY*/
            if (inactivePLPC == 2) {
                stmtBillMeth3.setDate(param++, now);
                stmtBillMeth3.setDate(param++, now);
            }
            //execute query
            rsBillMeth2 = stmtBillMeth3.executeQuery();
            try {
                while (rsBillMeth2.next()) {
                    sq.setID(-1L);
                    //set IDs for all the objects
                    customer.setID(rsBillMeth2.getLong(1));
                    dep.setID(rsBillMeth2.getLong(2));
                    dip.setID(rsBillMeth2.getLong(3));
                    product.setID(rsBillMeth2.getLong(4));
                    size.setID(rsBillMeth2.getLong(5));
                    finMeth.setID(rsBillMeth2.getLong(6));
                    //set main values for sq
                    sq.setCustomer(customer);
                    sq.setDepartment(dep);
                    sq.setDistributionPoint(dip);
                    sq.setProduct(product);
                    sq.setSizeDefinition(size);
                    sq.setFinishingMethod(finMeth);
                    //No rental stop in this pass
                    sq.setQtyRentStop(0);
                    long qtyFreeSeason = 0;
                    sq.setQtyFreeSeason(qtyFreeSeason);
                    //Check if current item exists
                    long sqItemID = rsBillMeth2.getLong(9);
                    if (rsBillMeth2.wasNull()) {
                        sqItemID = -999L;
                    }

                    if (sqItemID != -999L) {
                        //If item exists, get previous values
                        sq.setID(sqItemID);
                        // Loads the existing item so that the rented and sample quantities add to
                        // it instead of replacing it.
                        pdSQMatsInCirculation.loadInfo(trans, sq, true);

                        //everything is added to current values
                        sq.setQtyRented(sq.getQtyRented() + rsBillMeth2.getLong(7));
                        long qtySample = rsBillMeth2.getLong(8);
                        sq.setQtySample(sq.getQtySample() + (qtySample >= 0 ? qtySample : 0));

                    } else {
                        //If item doesn't exist, everything should be set to
                        //proper retrieved values
                        sq.setQtyRented(rsBillMeth2.getLong(7));
                        sq.setQtySample(rsBillMeth2.getLong(8));
                    }

                    sq.setQtyChargeableStock(rsBillMeth2.getLong(10));
                    sq.setQtyFreeOfCharge(rsBillMeth2.getLong(11));

                    //Subtotals
                    sq.setQtyNominalStock(sq.getQtyChargeableStock() + sq.getQtyFreeOfCharge());
                    //Resulting Loan
                    sq.setQtyLoan((sq.getQtyRented() + sq.getQtySample()) - sq.getQtyNominalStock());

                    if (sqItemID != -999L) {
                        //Update item
                        pdSQMatsInCirculation.storeInfo(trans, sq);
                    } else {
                        try {
                            pdSQMatsInCirculation.createInfo(trans, sq);
                        } catch (UniqueConstrainedException ex) {
                            // Handles the same duplicate-key recovery as the first pass: this
                            // row's quantities are added onto the stored record.
                            sq = pdSQMatsInCirculation.getDuplicateRecord(trans, sq);
                            sq.setQtyRented(sq.getQtyRented() + rsBillMeth2.getLong(7));
                            long qtySample = rsBillMeth2.getLong(8);
                            sq.setQtySample(sq.getQtySample() + (qtySample >= 0 ? qtySample : 0));
                            sq.setQtyChargeableStock(sq.getQtyChargeableStock() + rsBillMeth2.getLong(10));
                            sq.setQtyFreeOfCharge(sq.getQtyFreeOfCharge() + rsBillMeth2.getLong(11));
                            //Subtotals
                            sq.setQtyNominalStock(sq.getQtyChargeableStock() + sq.getQtyFreeOfCharge());
                            //Resulting Loan
                            sq.setQtyLoan((sq.getQtyRented() + sq.getQtySample()) - sq.getQtyNominalStock());
                            pdSQMatsInCirculation.storeInfo(trans, sq);
                        }
                    }
                }
            } catch (ExhaustedResultSetException ex2) {
                /*** NOT FOUND ***/
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            // Closes every statement and result set that is still open, including when a pass
            // failed partway through.
            try {
                if (rsBillMeth1 != null) {
                    rsBillMeth1.close();
                }
                if (stmtBillMeth1 != null) {
                    stmtBillMeth1.close();
                }
                if (rsBillMeth3 != null) {
                    rsBillMeth3.close();
                }
                if (rsBillMeth2 != null) {
                    rsBillMeth2.close();
                }
                if (stmtBillMeth3 != null) {
                    stmtBillMeth3.close();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }

    /**
     * Builds the billing method 1 query. Rows are summed per customer, department, distribution
     * point, product, size and finishing method. The first placeholders belong to the
     * server-specific fragment, then billing method, changes per week, merchandise type and the
     * business units. Lines with a zero fixed rent quantity are skipped. A product list per
     * customer line counts only if it has the latest dateinactive among lines with the same key
     * and billing method, and no line of any billing method ends later.
     */
    private PreparedStatement prepareSQMatsInCirculationBillingMethod1(Connection conn, int inactivePLPC) throws Exception {

        //Quantities are retrieved taking PLPC information
        //as a base
        String sqlStatement = new StringBuilder().append("select c.customer_id, dep.department_id, dip.distributionpoint_id, \n").append(
                "\t\t\t\tplpdp.product_id, plpdp.sizedefinition_id, plpdp.finishingmethod_id, \n").append("\t\t\t\tsum(sdl.fixedrentquantity), \n").append(
                (ServerMgr.getInstance().getServerType() == 0 ? getSQMatsInCirculationOracle() : getSQMatsInCirculationMSSql())).append(
                "\tfrom standarddeliveryline sdl, " + "productlistperdistribpoint plpdp, " + "distributionpoint dip, " + "department dep, " + "\n").append(
                "\t\t\t\tproductlistpercustomer plpc, " + "product p, " + "productgroup pg, " + "customeractivities ca, " + "customer c " + "\n").append(
                "\twhere sdl.productlistperdistribpoint_id = plpdp.productlistperdistribpoint_id and " + "\n").append(
                "\t\t\t\tplpdp.distributionpoint_id = dip.distributionpoint_id and " + "\n").append(
                "\t\t\t\tdip.department_id = dep.department_id and " + "\n").append("\t\t\t\tdep.customer_id = c.customer_id and " + "\n").append(
                "\t\t\t\tc.customer_id = ca.customer_id and " + "\n").append(
                "\t\t\t\tsdl.productlistpercustomer_id = plpc.productlistpercustomer_id and " + "\n").append(
                "\t\t\t\tplpdp.product_id = p.product_id and " + "\n").append("\t\t\t\tp.productgroup_id = pg.productgroup_id and " + "\n").append(
                "\t\t\t\t").append(absBEGIN).append("pg.activity_id").append(absEND).append(" = ").append(absBEGIN).append("ca.activity_id").append(absEND).append(
                " and " + "\n").append("\t\t\t\tplpc.billingmethod = ? and plpc.changesperweek = ? and " + "\n").append(
                "\t\t\t\tp.typeofmerchandise = ? and " + "\n").append("\t\t\t\tsdl.fixedrentquantity != 0 and " + "\n").append(
                "\t\t\t\tca.processbusinessunit_id = ? and " + "\n").append(
                (checkInvoicedBU ? " ca.invoicebusinessunit_id = ? and "
                                 : "")).append("\n").append(
                "\t\t\t\t? between sdl.dateactive and sdl.dateinactive " + "\n").append((inactivePLPC == 2 ? " and plpc.dateactive <= ? and plpc.dateinactive >= ? " : "")).append(
                "\n").append("and plpc.dateinactive = (select max(plpc1.dateinactive) from productlistpercustomer plpc1 \n").append(
                "                   where plpc1.customer_id = plpc.customer_id\n").append(
                "                   and plpc1.product_id = plpc.product_id\n").append(
                "                   and plpc1.sizedefinition_id = plpc.sizedefinition_id\n").append(
                "                   and plpc1.finishingmethod_id = plpc.finishingmethod_id\n").append(
                "                   and plpc1.billingmethod = plpc.billingmethod)\n").append(
                "                   and not exists (select 1 from productlistpercustomer plpc1 \n").append(
                "                   where plpc1.customer_id = plpc.customer_id\n").append(
                "                   and plpc1.product_id = plpc.product_id\n").append(
                "                   and plpc1.sizedefinition_id = plpc.sizedefinition_id\n").append(
                "                   and plpc1.finishingmethod_id = plpc.finishingmethod_id\n").append(
                "                   and plpc1.dateinactive > plpc.dateinactive)\n").append(
                "\tgroup by c.customer_id, dep.department_id, dip.distributionpoint_id, " + "\n").append(
                "\t\t\t\tplpdp.product_id, plpdp.sizedefinition_id, plpdp.finishingmethod_id ").toString();
        return conn.prepareStatement(sqlStatement);
    }

   
   /**
   * Fetch the rent stop and free season sql columns when Oracle is used
   * @return String
   */
   private String getSQMatsInCirculationOracle() {

      // Returns the rentStop and freeSeason select columns for Oracle. The placeholders are bound
      // in order by getBindSQMatsInCirculationOracle, and a wrapped stop range (start week greater
      // than end week) is tested as two halves up to week 53.
      return 
         "       sum(coalesce( \n" +
         "             (select y.fixedrentquantity from standarddeliveryline y \n" +
         "             where y.standarddeliveryline_id = sdl.standarddeliveryline_id and \n" +
         "                   exists (select tds.standarddeliveryline_id from temporarydeliverystop tds \n" +
         "                               where tds.standarddeliveryline_id = y.standarddeliveryline_id and \n" +
         "                                     ((tds.tempstoprentforweek = 'Y' and  \n" +
         "                                       (? between tds.temporarystopstartweek and tds.temporarystopendweek) or \n" +
         "                                       (tds.temporarystopstartweek > tds.temporarystopendweek and ((? <= tds.temporarystopendweek and 0 < ? ) or (temporarystopstartweek <= ? and ? <= 53)))) or \n" +
         "                                      (tds.tempstoprentforyearweek = 'Y' and  \n" +
         "                                       f_isinyearweeklifespan(tds.temporarystopstartyear, tds.tempstopstartweekforyear,  \n" +
         "                                                               ?, ?,  \n" +
         "                                                               tds.temporarystopendyear, tds.tempstopendweekforyear) = 1))) \n" +
         "              ) \n" +
         "       , 0)) +        sum(coalesce( \n" +
         "            (select y.fixedrentquantity * F_GetNoDaysOverlap(tds.startdate, tds.enddate, ?, ?) / 7              from standarddeliveryline y, temporarydeliverystop tds \n" +
         "             where y.standarddeliveryline_id = sdl.standarddeliveryline_id and  tds.standarddeliveryline_id = y.standarddeliveryline_id and \n" +
         " tds.tempstoprentfordate = 'Y' and   F_GetNoDaysOverlap(tds.startdate, tds.enddate, ?, ?) > 0 \n" +
         "              and \n" +
         "                   not exists (select tds.standarddeliveryline_id from temporarydeliverystop tds \n" +
         "                               where tds.standarddeliveryline_id = y.standarddeliveryline_id and \n" +
         "                                     ((tds.tempstoprentforweek = 'Y' and  \n" +
         "                                       (? between tds.temporarystopstartweek and tds.temporarystopendweek) or               (tds.temporarystopstartweek > tds.temporarystopendweek and ((? <= tds.temporarystopendweek and 0 < ? ) or (temporarystopstartweek <= ? and ? <= 53)))) or \n" +
         "                                      (tds.tempstoprentforyearweek = 'Y' and  \n" +
         "                                       f_isinyearweeklifespan(tds.temporarystopstartyear, tds.tempstopstartweekforyear,  \n" +
         "                                                               ?, ?,  \n" +
         "                                                               tds.temporarystopendyear, tds.tempstopendweekforyear) = 1))) \n" +
         "              ) \n" +
         "       , 0)) rentStop, \n" +
         "       sum(coalesce( \n" +
         "             (select  x.fixedrentquantity\n" +
         "  from standarddeliveryline x, seasontype a, season s\n" +
         " where x.standarddeliveryline_id =  sdl.standarddeliveryline_id\n" +
         "  and x.season_id = s.season_id\n" +
         "  and s.seasontype_id = a.seasontype_id \n" +
         "  and a.seasontype_id =  plpc.seasontype_id\n" +
         "  and a.active = 'Y'\n" +
         "  and not exists\n" +
         "  (select * from seasonweek sw\n" +
         "           where sw.season_id = s.season_id\n" +
         "           and sw.weeknumber = ? )                 and  not exists (select tds.standarddeliveryline_id from temporarydeliverystop tds \n" +
         "                               where tds.standarddeliveryline_id = x.standarddeliveryline_id and \n" +
         "                                     ((tds.tempstoprentforweek = 'Y' and  \n" +
         "                                       (? between tds.temporarystopstartweek and tds.temporarystopendweek) or              (tds.temporarystopstartweek > tds.temporarystopendweek and ((? <= tds.temporarystopendweek and 0 < ? ) or (temporarystopstartweek <= ? and ? <= 53))) ) or \n" +
         "                                      (tds.tempstoprentforyearweek = 'Y' and  \n" +
         "                                       f_isinyearweeklifespan(tds.temporarystopstartyear, tds.tempstopstartweekforyear,  \n" +
         "                                                               ?, ?,  \n" +
         "                                                               tds.temporarystopendyear, tds.tempstopendweekforyear) = 1) or                                        (tds.tempstoprentfordate = 'Y' and \n" +
         "                                        F_GetNoDaysOverlap(tds.startdate, tds.enddate, ?, ?) > 0 )) \n" +
         "             )) \n" +
         "       , 0)) freeSeason ";
      }

   /**
   * Bind parameters into the PreparedStatement when Oracle is used
   * @param stmt PreparedStatement
   * @param paramAux int
   * @param sqHeader StatusQuoHeader
   * @param inactivePLPC int
   * @return int
   * @throws SQLException
   */
   private int getBindSQMatsInCirculationOracle(PreparedStatement stmt, int paramAux,
         StatusQuoHeader sqHeader, int inactivePLPC)
   throws SQLException {
      int param = paramAux;
      // The first day follows the default Calendar locale's first day of week, so the date range
      // depends on the server locale.
      Date firstDayOfSQWeek = ABSUtil.getDateFromYearWeekDayClear(sqHeader.getYear(),
            sqHeader.getWeek(), Calendar.getInstance().getFirstDayOfWeek());
      // The week covers seven days inclusive, for example Monday through Sunday with first day
      // plus 6.
      Date lastDayOfSQWeek = ABSUtil.getDatePlusDays(firstDayOfSQWeek, 6);
      // Binding order must match the placeholders in getSQMatsInCirculationOracle exactly. The
      // first block takes five week values (the between test and the wrapped range test), then
      // year and week for f_isinyearweeklifespan.
      stmt.setInt(param++, sqHeader.getWeek());
      stmt.setInt(param++, sqHeader.getWeek());
      stmt.setInt(param++, sqHeader.getWeek());
      stmt.setInt(param++, sqHeader.getWeek());
      stmt.setInt(param++, sqHeader.getWeek());
      stmt.setInt(param++, sqHeader.getYear());
      stmt.setInt(param++, sqHeader.getWeek());
      // The date-based rent stop subquery passes the week's first and last day twice, once for the
      // overlap quantity and once for the "> 0" overlap filter.
      stmt.setDate(param++, firstDayOfSQWeek);
      stmt.setDate(param++, lastDayOfSQWeek);
      stmt.setDate(param++, firstDayOfSQWeek);
      stmt.setDate(param++, lastDayOfSQWeek);
      // Binds the same five week values, then year and week, for the "not exists" clause of the
      // date-based rent stop sum. A week stop or year-week stop there excludes the date stop, so a
      // line is not counted twice.
      stmt.setInt(param++, sqHeader.getWeek());
      stmt.setInt(param++, sqHeader.getWeek());
      stmt.setInt(param++, sqHeader.getWeek());
      stmt.setInt(param++, sqHeader.getWeek());
      stmt.setInt(param++, sqHeader.getWeek());
      stmt.setInt(param++, sqHeader.getYear());
      stmt.setInt(param++, sqHeader.getWeek());
      // The freeSeason column starts with one week number for the seasonweek lookup, then five
      // week values, year and week, and the week's first and last day for its own "not exists"
      // stop test.
      stmt.setInt(param++, sqHeader.getWeek());
      stmt.setInt(param++, sqHeader.getWeek());
      stmt.setInt(param++, sqHeader.getWeek());
      stmt.setInt(param++, sqHeader.getWeek());
      stmt.setInt(param++, sqHeader.getWeek());
      stmt.setInt(param++, sqHeader.getWeek());
      stmt.setInt(param++, sqHeader.getYear());
      stmt.setInt(param++, sqHeader.getWeek());
      stmt.setDate(param++, firstDayOfSQWeek);
      stmt.setDate(param++, lastDayOfSQWeek);
      // Returns the next free parameter index so the caller can keep binding after these columns.
      // This method binds 28 placeholders, so an edit to the SQL text must change both places
      // together.
      return param;
   }

   /**
   * Fetch sql statement when MS Sql is used
   * @return String
   */
   private String getSQMatsInCirculationMSSql() {
      // The MS Sql variant moves the rent stop and free season logic into database functions, so
      // only four placeholders are needed here, compared with 28 for Oracle.
      return
      "" +
         "\t\t\t\tsum(dbo.SQMATSINCIRCULATION_QTYRENTSTOP(sdl.standarddeliveryline_id, ?, ?)) rentStop, \n" +
         "\t\t\t\tsum(dbo.SQMATSINCIRCULATION_QTYFREESEASON(sdl.standarddeliveryline_id, plpc.seasontype_id, ?, ?)) freeSeason \n";
      }

   /**
   * Bind parameters into the PreparedStatement when MS Sql is used
   * @param stmt PreparedStatement
   * @param paramAux int
   * @param sqHeader StatusQuoHeader
   * @param inactivePLPC int
   * @return int
   * @throws SQLException
   */
   private int getBindSQMatsInCirculationMSSql(PreparedStatement stmt, int paramAux,
         StatusQuoHeader sqHeader, int inactivePLPC)
   throws SQLException {
      int param = paramAux;
      // Binds two year and week pairs, one for each database function in
      // getSQMatsInCirculationMSSql, in column order. The inactivePLPC argument is not used here.
      stmt.setInt(param++, sqHeader.getYear());
      stmt.setInt(param++, sqHeader.getWeek());
      stmt.setInt(param++, sqHeader.getYear());
      stmt.setInt(param++, sqHeader.getWeek());
      return param;
   }

   /**
   * Prepare the statement for the SQMatsInCirculation with billing method 3
   * @param conn Connection
   * @param inactivePLPC int
   * @return PreparedStatement
   * @throws Exception
   */
   private PreparedStatement prepareSQMatsInCirculationBillingMethod3(Connection conn, int inactivePLPC)
   throws Exception {
      // The positional placeholders, in order, are the status quo header id, the origin twice, the
      // billing method, two merchandise types, the adjustment date, and the process business unit.
      // The invoice business unit follows only when checkInvoicedBU is set, and two dates follow
      // only when inactivePLPC is 2. Callers must bind in this order.
      String sqlStatement =
         "select dep.customer_id, dep.department_id, plpdp.distributionpoint_id,  \n" +
          "       plpdp.product_id, plpdp.sizedefinition_id, plpdp.finishingmethod_id, \n" +
          "       sum( (case when rqa.sampleitem = 'N' then rqa.quantity else 0 end) ) qtyrented,  \n" +
          "\t\t\t\tsum( (case when rqa.sampleitem = 'Y' then rqa.quantity else 0 end) ) qtysample,  \n" +
          "        (select x.sqmatincirculation_id   \n" +
          "                 from sqmatincirculation x \n" +
          "                 where x.statusquoheader_id = ? and   \n" +
          "                       x.distributionpoint_link_id = plpdp.distributionpoint_id and   \n" +
          "                       x.product_link_id = plpdp.product_id and   \n" +
          "                       x.sizedefinition_link_id = plpdp.sizedefinition_id and   \n" +
          "                       x.finishingmethod_id = plpdp.finishingmethod_id), \n" +
          "       sum( (case when rqa.origin <> ? and rqa.sampleitem = 'N' then rqa.quantity else 0 end) ) qtyrchargeablestock,  \n" +
          "       sum( (case when rqa.origin <> ? and rqa.sampleitem = 'Y' then rqa.quantity else 0 end) ) qtyfreeofcharge  \n" +
          "  from productlistpercustomer plpc, department dep, distributionpoint dip,  \n" +
          "       productlistperdistribpoint plpdp, rentalqtyadjustment rqa, \n" +
          "       product p, productgroup pg, customeractivities ca \n" +
          " where plpc.customer_id = dep.customer_id and \n" +
          "       dep.department_id = dip.department_id and \n" +
          "       dip.distributionpoint_id = plpdp.distributionpoint_id and \n" +
          "       plpc.product_id = plpdp.product_id and \n" +
          "       plpc.sizedefinition_id = plpdp.sizedefinition_id and \n" +
          "       plpc.finishingmethod_id = plpdp.finishingmethod_id and \n" +
          "       plpdp.productlistperdistribpoint_id = rqa.productlistperdistribpoint_id and \n" +
          "       plpdp.product_id = p.product_id and  \n" +
          "       p.productgroup_id = pg.productgroup_id and  \n" +
          "       plpc.customer_id = ca.customer_id and \n" +
          "       " + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND + " and  " + "\n" +
          "       plpc.billingmethod = ? and  " + "\n" +
          "       plpc.inventorybillingtype = 0 and  " + "\n" +
          "       (p.typeofmerchandise = ? or p.typeofmerchandise = ?) and  " + "\n" +
          "       rqa.adjustmentdate <= ? and " + "\n" +
          "       ca.processbusinessunit_id = ?  " + "\n" +
          (checkInvoicedBU ? "  and ca.invoicebusinessunit_id = ?   " : "") + "\n" +
          (inactivePLPC == 2 ? " and plpc.dateactive <= ? and plpc.dateinactive >= ? " : "") + "\n" +
          "and plpc.dateinactive = (select max(plpc1.dateinactive) from productlistpercustomer plpc1 \n" +
          "                   where plpc1.customer_id = plpc.customer_id\n" +
          "                   and plpc1.product_id = plpc.product_id\n" +
          "                   and plpc1.sizedefinition_id = plpc.sizedefinition_id\n" +
          "                   and plpc1.finishingmethod_id = plpc.finishingmethod_id\n" +
          "                   and plpc1.billingmethod = plpc.billingmethod)\n" +
          "                   and not exists (select 1 from productlistpercustomer plpc1 \n" +
          "                   where plpc1.customer_id = plpc.customer_id\n" +
          "                   and plpc1.product_id = plpc.product_id\n" +
          "                   and plpc1.sizedefinition_id = plpc.sizedefinition_id\n" +
          "                   and plpc1.finishingmethod_id = plpc.finishingmethod_id\n" +
          "                   and plpc1.dateinactive > plpc.dateinactive)\n" +
          " group by dep.customer_id, dep.department_id, plpdp.distributionpoint_id,  " + "\n" +
          "       plpdp.product_id, plpdp.sizedefinition_id, plpdp.finishingmethod_id  ";
      // The statement is returned unbound, and the caller owns it and must close it.
      return conn.prepareStatement(sqlStatement);
      }

   /**
   * Update the Variation fields of the SQMatsInCirculation table
   * @param trans Transaction
   * @param sqHeader StatusQuoHeader
   * @throws ServerArchipelException
   */
   private void updateVariationSQMatsInCirculation(Transaction trans, StatusQuoHeader sqHeader)
   throws ServerArchipelException {
      Connection conn = trans.getConnection();
      PreparedStatement stmt = null;
      PreparedStatement stmtCurrAndPrev = null;
      PreparedStatement stmtPrev = null;
      PreparedStatement stmtCurr = null;
      PreparedStatement stmtUpd = null;
      ResultSet rs = null;
      ResultSet rsCurrAndPrev = null;
      ResultSet rsPrev = null;
      ResultSet rsCurr = null;
      SQMatInCirculation sq = new SQMatInCirculation();
      boolean oldSQHeaderFound = false;
      long oldSQHeaderID = 0;
      try {
         stmtUpd = conn.prepareStatement(
            "update SQMATINCIRCULATION " +
            "\tset  VARIATIONQTYRENTED = ?,  " +
            "\t\t\t VARIATIONQTYFREESEASON = ?,   " +
            "\t\t\t VARIATIONQTYRENTSTOP = ? ,       VARIATIONQTYSAMPLE = ? ,       systemuser_id = ?, timestamp = ? " +
            "\twhere SQMATINCIRCULATION_ID = ?");
         // Finds the most recent other status quo header of the same type and business unit(s),
         // newest by statusquodate first. Only the first row is read.
         stmt = conn.prepareStatement(
            "select x.statusquoheader_id from statusquoheader x " +
            "\twhere x.statusquoheader_id != ? and " +
            "\t\t\t\tx.processbusinessunit_id = ? and  " +
            (checkInvoicedBU ? " x.invoicebusinessunit_id = ? and  " : "") +
            "\t\t\t\tx.statusquotype = ? " +
            "\torder by x.statusquodate desc");
         // The header's own id is excluded, so a rerun never compares the header with itself.
         stmt.setLong(1, sqHeader.getID());
         stmt.setLong(2, sqHeader.getProcessBusinessUnit().getID());
         // The parameter index shifts by one depending on checkInvoicedBU, which has to match the
         // optional clause in the SQL above.
         int idx = 3;
         if (checkInvoicedBU) {
            stmt.setLong(idx++, sqHeader.getInvoiceBusinessUnit().getID());
         }
         stmt.setInt(idx++, sqHeader.getStatusQuoType());
         rs = stmt.executeQuery();
         oldSQHeaderFound = false;
         try {
            // An empty result means this is the first status quo for the business unit. The
            // exception only steers into the else branch, where the variation equals the full
            // quantity.
            if (!rs.next()) {
               throw new ExhaustedResultSetException("No Old SQHeader Found");
            }
            oldSQHeaderID = rs.getLong(1);
            oldSQHeaderFound = true;
         }
         catch (ExhaustedResultSetException erse){
            // no previous status quo header
         }
         catch (Exception erse){
            ExceptionHandlerServer.handle(erse);
         }
         // Calculate the Variation Quantities
         if (oldSQHeaderFound) {
            // When a previous header exists, the variations are worked out in three passes: rows
            // present in both headers, rows only in the previous one, and rows only in the current
            // one.
            stmtCurrAndPrev = prepareVariationSQMatsCurrentAndPrevious(conn);
            stmtPrev = prepareVariationSQMatsPrevious(conn);
            stmtCurr = prepareVariationSQMatsCurrent(conn);
            stmtCurrAndPrev.setLong(1, sqHeader.getID());
            stmtCurrAndPrev.setLong(2, oldSQHeaderID);
            rsCurrAndPrev = stmtCurrAndPrev.executeQuery();
            try {
               while (rsCurrAndPrev.next()) {
                  // Columns 2 to 5 hold the variation values for rented, free season, rent stop
                  // and sample, and column 1 is the row to update. The order must match the SET
                  // list of stmtUpd.
                  stmtUpd.setLong(1, rsCurrAndPrev.getLong(2));
                  stmtUpd.setLong(2, rsCurrAndPrev.getLong(3));
                  stmtUpd.setLong(3, rsCurrAndPrev.getLong(4));
                  stmtUpd.setLong(4, rsCurrAndPrev.getLong(5));
                  // Each update stamps the transaction's user and the current time.
                  stmtUpd.setLong(5, trans.getSysUserID());
                  stmtUpd.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
                  stmtUpd.setLong(7, rsCurrAndPrev.getLong(1));
                  stmtUpd.executeUpdate();
               }
            }
            catch (Exception erse){
               ExceptionHandlerServer.handle(erse);
            }
            // Note that the order of the ids is reversed here (old first, current second) compared
            // with the other two queries.
            stmtPrev.setLong(1, oldSQHeaderID);
            stmtPrev.setLong(2, sqHeader.getID());
            rsPrev = stmtPrev.executeQuery();
            try {
               while (rsPrev.next()) {
                  // The same sq object is reused for every row, and loadInfo refills it from the
                  // stored row of the previous header.
                  sq.setID(rsPrev.getLong(1));
                  pdSQMatsInCirculation.loadInfo(trans, sq);         
                  sq.setStatusQuoHeader(sqHeader);
                  // A row that disappeared since the previous header is carried into the current
                  // header with zero quantities and a negative variation. For example, 12 rented
                  // before gives qty 0 and variation -12.
                  sq.setVariationQtyRented(-sq.getQtyRented());
                  sq.setQtyRented(0);
                  sq.setVariationQtyFreeSeason(-sq.getQtyFreeSeason());
                  sq.setQtyFreeSeason(0);
                  sq.setVariationQtyRentStop(-sq.getQtyRentStop());
                  sq.setQtyRentStop(0);
                  sq.setVariationQtySample(-sq.getQtySample());
                  sq.setQtySample(0);
                  try {
                     pdSQMatsInCirculation.createInfo(trans, sq);
                  }
                  catch (UniqueConstrainedException uce) {
                     // sq is replaced here by the duplicate record, so later iterations keep using
                     // this object until loadInfo refills it.
                     sq = pdSQMatsInCirculation.getDuplicateRecord(trans, sq);
                     sq.setStatusQuoHeader(sqHeader);
                     sq.setVariationQtyRented(-sq.getQtyRented());
                     sq.setQtyRented(0);
                     sq.setVariationQtyFreeSeason(-sq.getQtyFreeSeason());
                     sq.setQtyFreeSeason(0);
                     sq.setVariationQtyRentStop(-sq.getQtyRentStop());
                     sq.setQtyRentStop(0);
                     sq.setVariationQtySample(-sq.getQtySample());
                     sq.setQtySample(0);
                     pdSQMatsInCirculation.storeInfo(trans, sq);
                  }
               }
            }
            catch (ExhaustedResultSetException erse){
            }
            catch (Exception erse){
               ExceptionHandlerServer.handle(erse);
            }
            // This pass runs after the previous-only rows have been inserted, so it may also pick
            // up those rows, depending on the query.
            stmtCurr.setLong(1, sqHeader.getID());
            stmtCurr.setLong(2, oldSQHeaderID);
            rsCurr = stmtCurr.executeQuery();
            try {
               while (rsCurr.next()) {
                  stmtUpd.setLong(1, rsCurr.getLong(2));
                  stmtUpd.setLong(2, rsCurr.getLong(3));
                  stmtUpd.setLong(3, rsCurr.getLong(4));
                  stmtUpd.setLong(4, rsCurr.getLong(5));
                  stmtUpd.setLong(5, trans.getSysUserID());
                  stmtUpd.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
                  stmtUpd.setLong(7, rsCurr.getLong(1));
                  stmtUpd.executeUpdate();
               }
            }
            catch (Exception erse){
               ExceptionHandlerServer.handle(erse);
            }
         }
         else {
            // With no earlier header, every row's variation equals its current quantity. For
            // example, 8 rented gives variation 8.
            stmtCurr = conn.prepareStatement(
               "select sqmatincirculation_id from sqmatincirculation " + 
               " where statusquoheader_id = ?");
            stmtCurr.setLong(1, sqHeader.getID());
            rsCurr = stmtCurr.executeQuery();
            try {
               while (rsCurr.next()) {
                  sq.setID(rsCurr.getLong(1));
                  pdSQMatsInCirculation.loadInfo(trans, sq);
                  sq.setVariationQtyRented(sq.getQtyRented());
                  sq.setVariationQtyFreeSeason(sq.getQtyFreeSeason());
                  sq.setVariationQtyRentStop(sq.getQtyRentStop());
                  sq.setVariationQtySample(sq.getQtySample());
                  pdSQMatsInCirculation.storeInfo(trans, sq);
               }
            }
            catch (ExhaustedResultSetException erse){
            }
            catch (Exception erse){
               ExceptionHandlerServer.handle(erse);
            }
         }
      }
      catch (Exception ex) {
         // Errors are passed to ExceptionHandlerServer instead of being rethrown here. Whether the
         // caller sees a failure depends on that handler.
         ExceptionHandlerServer.handle(ex);
      }
      finally {
         // Errors while closing are swallowed, so closing one resource failing does not hide the
         // original outcome. A failure on an earlier close does skip the later ones.
         try{
            DbUtils.close(rs);
            if (rsCurrAndPrev != null) rsCurrAndPrev.close();
            if (rsPrev != null) rsPrev.close();
            if (rsCurr != null) rsCurr.close();
            DbUtils.close(stmt);
            if (stmtUpd != null) stmtUpd.close();
            if (stmtCurrAndPrev != null) stmtCurrAndPrev.close();
            if (stmtPrev != null) stmtPrev.close();
            if (stmtCurr != null) stmtCurr.close();
         }
         catch (Exception ef) {
         }
      }
   }

	/**
	 * Pairs rows of two status quo headers that match on every link key and returns the difference
	 * current minus previous per quantity; rows present in only one header are left out.
	 */
	private PreparedStatement prepareVariationSQMatsCurrentAndPrevious(Connection conn) throws Exception {
		return conn.prepareStatement(
				"select a.sqmatincirculation_id, " + 
				"\t\t\t\ta.qtyrented - b.qtyrented, " + 
				"\t\t\t\ta.qtyfreeseason - b.qtyfreeseason, " + 
				"\t\t\t\ta.qtyrentstop - b.qtyrentstop, " + 
				"\t\t\t\ta.qtySample - b.qtySample " + 
				"\tfrom sqmatincirculation a, sqmatincirculation b " + 
				"\twhere a.statusquoheader_id = ? and b.statusquoheader_id = ? and " + 
				"\t\t\t\ta.CUSTOMER_LINK_ID = b.CUSTOMER_LINK_ID and " + 
				"\t\t\t\ta.department_link_id = b.department_link_id and " + 
				"\t\t\t\ta.distributionpoint_link_id = b.distributionpoint_link_id and  " + 
				"\t\t\t\ta.product_link_id = b.product_link_id and " + 
				"\t\t\t\ta.sizedefinition_link_id = b.sizedefinition_link_id and " + 
				"\t\t\t\ta.finishingmethod_id = b.finishingmethod_id");
	}

	/**
	 * Rows with any non-zero quantity under the previous header that have no match under the
	 * current one, meaning items that have left circulation.
	 */
	private PreparedStatement prepareVariationSQMatsPrevious(Connection conn) throws Exception {
		return conn.prepareStatement(
				"select oldsq.sqmatincirculation_id " + 
				"\tfrom sqmatincirculation oldsq " + 
				"\twhere oldsq.statusquoheader_id = ? and  " + 
				"\t\t\t\t(oldsq.qtyrented != 0 or oldsq.qtyfreeseason != 0 or oldsq.qtyrentstop != 0 or oldsq.qtysample != 0) and " + 
				"\t\t\t\tnot exists (select newsq.sqmatincirculation_id from sqmatincirculation newsq  " + 
				"\t\t\t\t\t\t\t\t\t\twhere newsq.statusquoheader_id = ? and " + 
				"\t\t\t\t                  newsq.CUSTOMER_LINK_ID = oldsq.CUSTOMER_LINK_ID and " + 
				"\t\t\t\t                  newsq.department_link_id = oldsq.department_link_id and " + 
				"\t\t\t\t                  newsq.distributionpoint_link_id = oldsq.distributionpoint_link_id and  " + 
				"\t\t\t\t                  newsq.product_link_id = oldsq.product_link_id and " + 
				"\t\t\t\t                  newsq.sizedefinition_link_id = oldsq.sizedefinition_link_id and " + 
				"\t\t\t\t                  newsq.finishingmethod_id = oldsq.finishingmethod_id)");
	}

	/**
	 * Rows under the current header with no match under the previous one, returned with their full
	 * quantities as the variation.
	 */
	private PreparedStatement prepareVariationSQMatsCurrent(Connection conn) throws Exception {
		return conn.prepareStatement(
				"select newsq.SQMATINCIRCULATION_ID, " + 
				"\t\t\t\tnewsq.qtyrented, newsq.qtyfreeseason, newsq.qtyrentstop, newsq.qtysample  " + 
				"\tfrom SQMATINCIRCULATION newsq " + 
				"\twhere newsq.statusquoheader_id = ? and  " + 
				"\t\t\t\tnot exists (select oldsq.SQMATINCIRCULATION_ID from SQMATINCIRCULATION oldsq  " + 
				"\t\t\t\t\t\t\t\t\t\twhere\toldsq.statusquoheader_id = ? and " + 
				"\t\t\t\t                  newsq.CUSTOMER_LINK_ID = oldsq.CUSTOMER_LINK_ID and " + 
				"\t\t\t\t                  newsq.department_link_id = oldsq.department_link_id and " + 
				"\t\t\t\t                  newsq.distributionpoint_link_id = oldsq.distributionpoint_link_id and  " + 
				"\t\t\t\t                  newsq.product_link_id = oldsq.product_link_id and " + 
				"\t\t\t\t                  newsq.sizedefinition_link_id = oldsq.sizedefinition_link_id and " + 
				"\t\t\t\t                  newsq.finishingmethod_id = oldsq.finishingmethod_id)");
	}

	/**
	 * Logs plant-wide totals and variations per quantity column for one status quo type and date.
	 */
	private void writeLogSQMatsInCirculation(Transaction trans, long plantID, int sqType, Date sqDate, ScheduledProcessLogFile logOk) throws ServerArchipelException {
		Connection conn = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean hasSampleModule = false;
		try {
			// The sample columns are added to the query and the log only when the plant has the
			// SAMPLE module; if the module check fails, they are left out.
			hasSampleModule = AppServer.getInstance().hasModule(plantCode, "SAMPLE");
		} catch (Exception eSample) {
			ExceptionHandlerServer.handle(eSample);
		}
		try {
			stmt = conn.prepareStatement(
					"select sum(qtyrented), sum(variationqtyrented), sum(qtyfreeseason) , sum(variationqtyfreeseason), " + 
					"  sum(qtyrentstop), sum(variationqtyrentstop) " + 
					(hasSampleModule ? ", sum(qtysample), sum(variationqtysample) " : " ") + 
					"from statusquoheader a, SQMATINCIRCULATION b, businessunit c  " + 
					"where a.statusquoheader_id = b.statusquoheader_id and  " + 
					"a.processbusinessunit_id = c.businessunit_id and  " + 
			"c.plant_id = ? and a.statusquotype = ? and a.statusquodate = ? ");
			stmt.setLong(1, plantID);
			stmt.setInt(2, sqType);
			stmt.setDate(3, sqDate);
			rs = stmt.executeQuery();
			// An aggregate query without GROUP BY always returns one row, so next() is not tested;
			// getLong turns null sums into 0.
			rs.next();
			logOk.addLineSQ("", res.getString("msgColCurrent"), res.getString("msgColVariation"));
			logOk.addLineSQ(res.getString("msgSQ_105"), String.valueOf(rs.getLong(1)), String.valueOf(rs.getLong(2)));
			logOk.addLineSQ(res.getString("msgSQ_9"), String.valueOf(rs.getLong(3)), String.valueOf(rs.getLong(4)));
			logOk.addLineSQ(res.getString("msgSQ_101"), String.valueOf(rs.getLong(5)), String.valueOf(rs.getLong(6)));
			if (hasSampleModule) {
				logOk.addLineSQ(res.getString("msgSQ_117"), String.valueOf(rs.getLong(7)), String.valueOf(rs.getLong(8)));
			}

		} 
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			try {
				DbUtils.close(rs, stmt);
			} 
			catch (Exception e) {
			}
		}
	}

	// Return array with:
  // 1- how many unique items processed for SQ type 20 (in circulation)
  // 2- how many unique items processed for SQ type 10 (in stock)
  // 3- how many unique items were owned by customer after processing. 
  //		When customer pays replacement price, customer owns the UI.
  // 4- how many messages are written for customer products when price not found (price returned as -999)
	
	private long[] createSQLease(Transaction trans, StatusQuoHeader sqHeader, ScheduledProcessLogFile logOk, ScheduledProcessLogFile logFailed
			, boolean runFromInvoiceGeneration, long customerID) throws ServerArchipelException {
		// Counters: circulation items, stock items, items that became customer owned, and
		// price-not-found messages.
		long[] result = {0, 0, 0, 0};
		SQLease sq = new SQLease();
		SQLease sqCopy = null;
		ArrayList <SQLeaseDetail> sqDetails = new ArrayList();
		sq.setStatusQuoHeader(sqHeader);
		double price  = 0;
		long statusUICirc = AppServer.getInstance().getStatusID("UI", "20", session.getLocale());
		long statusUIStock = AppServer.getInstance().getStatusID("UI", "10", session.getLocale());
		boolean noLines = true;
		Connection conn = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The placeholder order below must match the SQL built by prepareSQLease: three
			// circulation blocks, then two stock blocks only when not run from invoice generation.
			// The invoice business unit and customer parameters are bound only when
			// checkInvoicedBU is set or customerID is above -1, and the SQL must include or omit
			// them the same way.
			stmt = prepareSQLease(conn, runFromInvoiceGeneration, !runFromInvoiceGeneration, customerID);
			int i = 1;
			// The size-star ID opens the circulation part and, further down, the stock part.
			stmt.setLong(i++, pdSizeDefinition.getSizeStarID(trans));
			stmt.setLong(i++, statusUICirc);
			stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU) {
				stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
			}
			stmt.setDate(i++, ABSUtil.getDateFirstDayOfWeek(sqHeader.getStatusQuoDate()));
			stmt.setDate(i++, ABSUtil.getDateLastDayOfWeek(sqHeader.getStatusQuoDate()));
			if (customerID > -1) {
				stmt.setLong(i++, customerID);
			}
			stmt.setLong(i++, statusUICirc);
			stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU) {
				stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
			}
			stmt.setDate(i++, ABSUtil.getDateFirstDayOfWeek(sqHeader.getStatusQuoDate()));
			stmt.setDate(i++, ABSUtil.getDateLastDayOfWeek(sqHeader.getStatusQuoDate()));
			if (customerID > -1) {
				stmt.setLong(i++, customerID);
			}
			stmt.setLong(i++, statusUICirc);
			stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU) {
				stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
			}
			stmt.setDate(i++, ABSUtil.getDateFirstDayOfWeek(sqHeader.getStatusQuoDate()));
			stmt.setDate(i++, ABSUtil.getDateLastDayOfWeek(sqHeader.getStatusQuoDate()));
			if (customerID > -1) {
				stmt.setLong(i++, customerID);
			}
			if (!runFromInvoiceGeneration) {
				stmt.setLong(i++, pdSizeDefinition.getSizeStarID(trans));
				stmt.setLong(i++, statusUIStock);
				stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
				if (checkInvoicedBU) {
					stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
				}
				stmt.setDate(i++, ABSUtil.getDateFirstDayOfWeek(sqHeader.getStatusQuoDate()));
				stmt.setDate(i++, ABSUtil.getDateLastDayOfWeek(sqHeader.getStatusQuoDate()));
				if (customerID > -1) {
					stmt.setLong(i++, customerID);
				}
				stmt.setLong(i++, statusUIStock);
				stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
				if (checkInvoicedBU) {
					stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
				}
				stmt.setDate(i++, ABSUtil.getDateFirstDayOfWeek(sqHeader.getStatusQuoDate()));
				stmt.setDate(i++, ABSUtil.getDateLastDayOfWeek(sqHeader.getStatusQuoDate()));
				if (customerID > -1) {
					stmt.setLong(i++, customerID);
				}
			}
			
			try {
				noLines = true;
				rs = stmt.executeQuery();
				while (rs.next()) {
					noLines = false;
					Customer customer =  new Customer(rs.getLong(1));
					sq.setCustomer(customer);
					long id = rs.getLong(2);
					if (rs.wasNull()) {
						sq.setDistributionPoint(null);
					} 
					else {
						DistributionPoint dip = new DistributionPoint(id);
						sq.setDistributionPoint(dip);
					}
					id = rs.getLong(3);
					if (rs.wasNull()) {
						sq.setWearerEmployment(null);
					} 
					else {
						WearerEmployment dip = new WearerEmployment(id);
						sq.setWearerEmployment(dip);
					}
					Product product =  new Product(rs.getLong(4));
					sq.setProduct(product);
					SizeDefinition sizeSQ =  new SizeDefinition(rs.getLong(5));
					sq.setSizeDefinition(sizeSQ);
					UniqueItem ui;
					
					// Item control type 2 is treated as a non-pool item; any other value gives a
					// pool item.
					if(rs.getInt(6) == 2) {//UI_ITEMCONTROLTYPE
						ui = new UniqueItemNonPool(rs.getLong(7));
					}
					else {
						ui = new UniqueItemPool(rs.getLong(7));
					}
					// Column 8 is read but its value is not used.
					rs.getLong(8);
					double residualValueAmount = rs.getDouble(9);
					double replacementPrice = rs.getDouble(10);
					int leaseWeeks = rs.getInt(11);
					// A null in column 12 throws here and stops the whole batch through the outer
					// handler.
					ui.setCustomerOwned(rs.getString(12).equals("Y"));
					long statusID = rs.getLong(13);
					ui.setPrimaryID(rs.getString(14));
					product.setCode(rs.getString(15));
					SizeDefinition size = new SizeDefinition(rs.getLong(16));
					ui.setProduct(product);
					ui.setSizeDefinition(size);
					// Each row counts toward circulation or, for any other status, stock.
					if (statusID == statusUICirc) {
						result[0] = result[0] + 1;
					} 
					else {
						result[1] = result[1] + 1;
					}
					// Rows are expected to arrive grouped by the lease key; when the key changes,
					// the details gathered for the previous key are saved as one lease with
					// quantity equal to their count. The same key split across non-adjacent rows
					// would create separate leases.
					if (sqCopy != null && !sqCopy.isEqual(sq)) {
						// Saving
						sqCopy.setQuantity(sqDetails.size());
						sqCopy.setAllSQLeaseDetails(sqDetails);
						pdSQLease.create(trans, sqCopy);
						sqDetails.clear();
					}
					// The price is looked up once per lease group, on its first row, and reused
					// for every item in that group.
					if (sqDetails.size() == 0) {
						// First get the price
						ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, sqHeader.getStatusQuoDate(), sq.getCustomer().getID(), sq.getProduct().getID(), sq.getSizeDefinition().getID(), -1L);
						if (plpc != null) {
							plpc.setCurrentPrice(2, pdPrices.findPrice(trans, 2, plpc, sqHeader.getStatusQuoDate()));
							price = plpc.getCurrentPriceValue(2);
							// -999 is the lookup's "no price" value; it is replaced by 0 so
							// residuals are not raised, and a failure line is logged and counted
							// in result[3].
							if (price == -999) {
								price = 0;
								writeMsgPriceNotFound(trans, logFailed, customer, product.getCode(), size);
								result[3] = result[3] + 1;
							}
						} 
						else {
							price = 0;
							writeMsgPriceNotFound(trans, logFailed, customer, product.getCode(), size);
							result[3] = result[3] + 1;
						}
						sq.setPrice(price);
					}
					SQLeaseDetail sqDetail = new SQLeaseDetail();
					sqDetail.setDbFlag('I');
					sqDetail.setSQLease(sq);
					sqDetail.setUniqueItem(ui);
					// The residual stored on the detail is capped at the price, so it never
					// exceeds what is charged this period.
					sqDetail.setResidualValue(Math.min(residualValueAmount, price));
					sqDetails.add(sqDetail);
					boolean moved = updateUniqueItem(trans, ui
							, leaseWeeks 
							, residualValueAmount
							, price
							, replacementPrice
							, statusID == statusUIStock
							, sqHeader.getStatusQuoDate()
							, logOk);
					if (moved) {
						result[2] = result[2] + 1;
						if (debugLevel == 6) {
							logOk.addMessageLinePlusNewLine(res.getString("msgSQ_111") + " " + ui.getPrimaryID());
						}
					}
					// getLeaseWeeks is null only after updateUniqueItem has just made the item
					// customer owned, so the stock move happens once, at the moment ownership
					// starts.
					if (statusID == statusUIStock && ui.getLeaseWeeks() == null) {
						// Move UIs to stock of customer owned when customer is starting to own the UIs and there is a module MAG.
						if (AppServer.getInstance().hasModule(plantCode, "MAG")) {
							stockRoomService.moveUIFromCustomerRelatedStockToCustomerOwnedStock(trans, ui, customer.getID());
						}
					}
					// The copy taken after each row is compared on the next row to detect the
					// group boundary; sq itself is mutated on every row.
					sqCopy = (SQLease) sq.makeCopy();
				} 
				// The last group is never saved inside the loop, so it is saved here; nothing is
				// written when the query returned no rows.
				if (!noLines) {
					if (runFromInvoiceGeneration) {
						// if a sq lease is generated by the invoice task group
						// first check if a sq lease already exists
						// yes --> add the lines to the existing leases
						// no --> create
						long sqLeaseID = pdSQLease.getUnique(trans, sq);
						if (sqLeaseID <= 0) {
							sq.setQuantity(sqDetails.size());
							sq.setAllSQLeaseDetails(sqDetails);
							pdSQLease.create(trans, sq);
						} 
						else {
							sq.setID(sqLeaseID);
							pdSQLease.load(trans, sq);
							// The loaded details are replaced by a new list holding only this
							// run's lines, and quantity is set from that list.
							sq.setAllSQLeaseDetails(new ArrayList <SQLeaseDetail> ());
							sq.getAllSQLeaseDetails().addAll(sqDetails);
							sq.setQuantity(sq.getAllSQLeaseDetails().size());
							pdSQLease.store(trans, sq);
						}
					} else {
						sq.setQuantity(sqDetails.size());
						sq.setAllSQLeaseDetails(sqDetails);
						pdSQLease.create(trans, sq);
					}
				}
			} 
			catch (ExhaustedResultSetException ex) {
			}
			catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} 
		finally {
			try {
				DbUtils.close(rs, stmt);
			} 
			catch (Exception e) {
			}
		}
		return result;
	}

	
	private boolean updateUniqueItem(Transaction trans, UniqueItem ui, int leaseWeeks, double residualValueAmount, double price, double replacementPrice, boolean stock, Date sqDate, ScheduledProcessLogFile logOk) throws Exception {
		boolean moved = false;
		// Residual amount drops by this period's price; e.g. 30.00 residual and 12.50 price leaves
		// 17.50, while 10.00 residual and 12.50 price goes to -2.50 and triggers ownership below.
		ui.setResidualValueAmount(residualValueAmount - price);
		ui.setLastSQLeaseDate(sqDate);
		// Zero or below means the customer has paid the full residual: lease weeks are cleared,
		// residual values zeroed and the item becomes customer owned, so the caller counts it as
		// moved.
		if (ui.getResidualValueAmount() <= 0) {
			ui.setLeaseWeeks(null);
			ui.setResidualValueAmount(0.0);
			ui.setResidualValue(0.0);
			ui.setCustomerOwned(true);
			moved = true;
		} 
		else {
			// Only items still under lease get another week added; owned items keep a null week
			// count, which createSQLease tests after this call.
			ui.setLeaseWeeks(leaseWeeks + 1);
			// Residual is stored as a whole percentage of replacement price; e.g. 17.50 of 35.00
			// gives 50. A zero replacement price divides to infinity or NaN before rounding.
			ui.setResidualValue(Math.round(ui.getResidualValueAmount() / replacementPrice * 100));
		}
		pdUniqueItem.updateResidualValueForLease(trans, ui);
		return moved;
	}

	/**
	 * Builds the lease query as three union branches, plus two more when selectStockItems is true.
	 * Per branch the placeholders run in this order: the leading selected value (first branch and
	 * first stock branch only), status, process business unit, invoice business unit (only when
	 * checkInvoicedBU), the two period dates, then customer (only when customerID > -1). Binding
	 * must follow this order exactly, or values land in the wrong columns.
	 */
	private PreparedStatement prepareSQLease(Connection conn,
				boolean justZeroLeaseWeeks,
				boolean selectStockItems,
				long customerID) throws Exception
	{
		String sqlStatement;
	
		// An empty lastsqleasedate is read as 01/01/0001, so items never leased are always
		// selected. Items already leased are kept only when their last lease date falls outside
		// the period given by the two date parameters. This stops an item from being charged twice
		// in one period.
		sqlStatement = 
				"select dep.customer_id, null, we.weareremployment_id, ui.product_id, ui.sizedefinition_id, ui.poolitem, ui.uniqueitem_id, "+
				"				ui.residualvalue, ui.residualvalueamount, ui.replacementprice, ui.leaseweeks, "+
				"       ui.customerowned, ui.status_id, ui.primaryid, p.code, ? " +
				"	from uniqueitem ui, uniqueitemnonpool uinp, weareremployment we, distributionpoint dip, department dep, "+
				"				customeractivities ca, productgroup pg, product p "+
				"	where ui.status_id = ? and ui.leaseweeks " + (justZeroLeaseWeeks ? " = 0 " : " is not null ") + " and "+
				"				ui.uniqueitem_id = uinp.uniqueitem_id and "+
				"       uinp.weareremployment_id is not null and "+
				"				uinp.weareremployment_id = we.weareremployment_id and "+
				"				we.distributionpoint_id = dip.distributionpoint_id and "+
				"				dip.department_id = dep.department_id and "+
				"				dep.customer_id = ca.customer_id and "+
				"				ui.product_id = p.product_id and "+
				"				p.productgroup_id = pg.productgroup_id and "+
				"				"+absBEGIN+"pg.activity_id"+absEND+" = "+absBEGIN+"ca.activity_id"+absEND+" and "+
				"				ca.processbusinessunit_id = ? and "+
				(checkInvoicedBU ? " ca.invoicebusinessunit_id = ? and " : "") +
				"       (nvl(ui.lastsqleasedate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') or not (lastsqleasedate between ? and ?)) " + (customerID > -1  ? " and dep.customer_id = ? " : "") +
				"union all " +
				"select dep.customer_id, dip.distributionpoint_id, null, ui.product_id, ui.sizedefinition_id, ui.poolitem, ui.uniqueitem_id, "+
				"				ui.residualvalue, ui.residualvalueamount, ui.replacementprice, ui.leaseweeks, "+
				"       ui.customerowned, ui.status_id, ui.primaryid, p.code, ui.sizedefinition_id "+
				"	from uniqueitem ui, distributionpoint dip, department dep, "+
				"				customeractivities ca, productgroup pg, product p "+
				"	where ui.status_id = ? and ui.leaseweeks " + (justZeroLeaseWeeks ? " = 0 " : " is not null ") + " and "+
				"				ui.poolitem = 1 and "+
				"				nvl(ui.distributionpoint_id, 0) = 0 and "+
				"       ui.lastdistributionpoint_link_id is not null and "+
				"       ui.lastdistributionpoint_link_id = dip.distributionpoint_id and "+
				"				dip.department_id = dep.department_id and "+
				"				dep.customer_id = ca.customer_id and "+
				"				ui.product_id = p.product_id and "+
				"				p.productgroup_id = pg.productgroup_id and "+
				"				"+absBEGIN+"pg.activity_id"+absEND+" = "+absBEGIN+"ca.activity_id"+absEND+" and "+
				"				ca.processbusinessunit_id = ? and "+
				(checkInvoicedBU ?	"	ca.invoicebusinessunit_id = ? and " : "" )+
				"       (nvl(ui.lastsqleasedate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') or not (lastsqleasedate between ? and ?)) " + (customerID > -1  ? " and dep.customer_id = ? " : "") +
				"union all " +
				"select dep.customer_id, dip.distributionpoint_id, null, ui.product_id, ui.sizedefinition_id, ui.poolitem, ui.uniqueitem_id, "+
				"				ui.residualvalue, ui.residualvalueamount, ui.replacementprice, ui.leaseweeks, "+
				"       ui.customerowned, ui.status_id, ui.primaryid, p.code, ui.sizedefinition_id "+
				"	from uniqueitem ui, distributionpoint dip, department dep, "+
				"				customeractivities ca, productgroup pg, product p "+
				"	where ui.status_id = ? and ui.leaseweeks " + (justZeroLeaseWeeks ? " = 0 " : " is not null ") + " and "+
				"				ui.poolitem = 1 and "+
				"				ui.distributionpoint_id is not null and "+
				"				ui.distributionpoint_id = dip.distributionpoint_id and "+
				"				dip.department_id = dep.department_id and "+
				"				dep.customer_id = ca.customer_id and "+
				"				ui.product_id = p.product_id and "+
				"				p.productgroup_id = pg.productgroup_id and "+
				"				"+absBEGIN+"pg.activity_id"+absEND+" = "+absBEGIN+"ca.activity_id"+absEND+" and "+
				"				ca.processbusinessunit_id = ? and "+
				(checkInvoicedBU ? " ca.invoicebusinessunit_id = ? and " : "" )+
				"       (nvl(ui.lastsqleasedate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') or not (lastsqleasedate between ? and ?)) " + (customerID > -1  ? " and dep.customer_id = ? " : "");

		// The stock branches reach the customer through the _link tables and the item's last
		// employment or distribution point links, not its current ones.
		if (selectStockItems)
		{
			sqlStatement += 
				"union all " +
				"select dep.customer_link_id, null, null, ui.product_id, ui.sizedefinition_id, ui.poolitem, ui.uniqueitem_id,  "+
				"				ui.residualvalue, ui.residualvalueamount, ui.replacementprice, ui.leaseweeks,  "+
				"       ui.customerowned, ui.status_id, ui.primaryid, p.code, ?  "+
				"	from uniqueitem ui, weareremployment_link we, distributionpoint_link dip, department_link dep,  "+
				"				customeractivities ca, productgroup pg, product p  "+
				"	where ui.status_id = ? and ui.leaseweeks " + (justZeroLeaseWeeks ? " = 0 " : " is not null ") + " and "+
				"				ui.lastweareremployment_link_id is not null and "+
				"				ui.lastweareremployment_link_id = we.weareremployment_link_id and "+
				"				we.distributionpoint_link_id = dip.distributionpoint_link_id and "+
				"				dip.department_link_id = dep.department_link_id and  "+
				"				dep.customer_link_id = ca.customer_id and  "+
				"				ui.product_id = p.product_id and  "+
				"				p.productgroup_id = pg.productgroup_id and  "+
				"				"+absBEGIN+"pg.activity_id"+absEND+" = "+absBEGIN+"ca.activity_id"+absEND+" and "+
				"				ca.processbusinessunit_id = ? and "+
				(checkInvoicedBU ? " ca.invoicebusinessunit_id = ? and " : "" )+
				"       (nvl(ui.lastsqleasedate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') or not (lastsqleasedate between ? and ?)) " + (customerID > -1  ? " and dep.customer_id = ? " : "") +
				"union all " +
				"select dep.customer_link_id, dip.distributionpoint_link_id, null, ui.product_id, ui.sizedefinition_id, ui.poolitem, ui.uniqueitem_id, "+
				"				ui.residualvalue, ui.residualvalueamount, ui.replacementprice, ui.leaseweeks, "+
				"       ui.customerowned, ui.status_id, ui.primaryid, p.code, ui.sizedefinition_id "+
				"	from uniqueitem ui, distributionpoint_link dip, department_link dep, "+
				"				customeractivities ca, productgroup pg, product p "+
				"	where ui.status_id = ? and ui.leaseweeks " + (justZeroLeaseWeeks ? " = 0 " : " is not null ") + " and "+
				"				ui.lastdistributionpoint_link_id is not null and "+
				"				ui.lastdistributionpoint_link_id = dip.distributionpoint_link_id and "+
				"				dip.department_link_id = dep.department_link_id and "+
				"				dep.customer_link_id = ca.customer_id and "+
				"				ui.product_id = p.product_id and "+
				"				p.productgroup_id = pg.productgroup_id and "+
				"				"+absBEGIN+"pg.activity_id"+absEND+" = "+absBEGIN+"ca.activity_id"+absEND+" and "+
				"				ca.processbusinessunit_id = ? and "+
				(checkInvoicedBU ? "	ca.invoicebusinessunit_id = ? and " : "" )+
				"       (nvl(ui.lastsqleasedate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') or not (lastsqleasedate between ? and ?)) " + (customerID > -1  ? " and dep.customer_id = ? " : "");
		}
	
		// Ordering by customer, distribution point, employment, product, size and pool flag keeps
		// the rows of one charge group next to each other, so a caller can total them in one pass.
		sqlStatement += "order by 1, 2, 3, 4, 5, 6"; 
			
		return conn.prepareStatement(sqlStatement);
	}

	/**
	 * Writes the four lease counters as lines of the success log, one label per counter.
	 */
	private void writeLogSQLease(
			ScheduledProcessLogFile logOk,
			long countSQLeaseCirc,
			long countSQLeaseStock,
			long countSQLeaseChangedCO,
			long countSQLeasePrice
		) throws Exception
	{
		logOk.addLineSQ(res.getString("msgSQ_106"), String.valueOf(countSQLeaseCirc), "");
		logOk.addLineSQ(res.getString("msgSQ_107"), String.valueOf(countSQLeaseStock), "");
		logOk.addLineSQ(res.getString("msgSQ_108"), String.valueOf(countSQLeaseChangedCO), "");
		logOk.addLineSQ(res.getString("msgSQ_109"), String.valueOf(countSQLeasePrice), "");
	}

	private void writeMsgPriceNotFound(
			Transaction trans,
			ScheduledProcessLogFile log,
			Customer customer,
			String productCode,
			SizeDefinition size
		) throws Exception
	{
		// Loading customer and size fills in the number and code used in the message. Both objects
		// are changed in place.
		pdCustomer.loadInfo(trans, customer);
		pdSizeDefinition.loadInfo(trans, size);
		log.addMessageLine(res.getString("msgSQ_110")+" "+customer.getNumber()+"/"+productCode+"/"+size.getCode());
	}

    /**
     * Returns {rows whose fifth column is 1, all other rows}. The caller reads these counts even
     * if an error was passed to the handler, so they can cover only part of the rows.
     */
    private long[] createSQStockCharge(Transaction trans,
    		StatusQuoHeader sqHeader,
			ScheduledProcessLogFile logOk,
    		ScheduledProcessLogFile logFailed) throws ServerArchipelException {
    	long[] result = new long[] {0L, 0L};
		SQStockCharge sq = new SQStockCharge();  
		SQStockCharge sqCopy = null;  

    	sq.setStatusQuoHeader(sqHeader);
        // The stock status is looked up once, by code and the session locale, and the same value
        // is used in every branch.
        long statusUIStock = AppServer.getInstance().getStatusID("UI", "10", session.getLocale());

    	boolean noLines = true;
        
        Connection conn = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
			stmt = prepareSQStockCharge(conn);
			// Six blocks of status, process unit and optional invoice unit are bound. The prepared
			// statement must have exactly six parameter groups in this order.
			int i = 1;
			stmt.setLong(i++,statusUIStock);
			
			stmt.setLong(i++  ,sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU) stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());

			stmt.setLong(i++,statusUIStock);
			stmt.setLong(i++,sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU)	stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());

			stmt.setLong(i++,statusUIStock);
			stmt.setLong(i++,sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU) stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());

			stmt.setLong(i++,statusUIStock);
			stmt.setLong(i++,sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU) stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());

			stmt.setLong(i++,statusUIStock);
			stmt.setLong(i++,sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU) stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());

			stmt.setLong(i++,statusUIStock);
			stmt.setLong(i++,sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU) stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());

            try {
            	noLines = true;
	            rs = stmt.executeQuery();
		        while (rs.next()) {
		        	noLines = false;
		        	// sq is reused for every row. Its key fields are set from the new row before
		        	// the change test, so sqCopy holds the previous group's snapshot.
		        	Customer customer = new Customer(rs.getLong(1));
		        	sq.setCustomer(customer);
		            Product product = new Product(rs.getLong(2));
		            sq.setProduct(product);
		            SizeDefinition size = new SizeDefinition(rs.getLong(3));
		            sq.setSizeDefinition(size);
		            long qty = rs.getLong(4);
		            if (rs.getInt(5) == 1)
		            	result[0] += 1;
		            else
		            	result[1] += 1;
		        	// When the key differs from the previous row, the previous group's total is
		        	// stored and the counter restarts. Rows with the same key are summed, for
		        	// example quantities 2 and 3 give one charge of 5. This works only if the
		        	// query returns equal keys next to each other.
		        	if (sqCopy != null && !sqCopy.isEqual(sq)) {
		        		pdSQStockCharge.create(trans, sqCopy);
		        		sq.setQuantity(0L);
		        	}
		        	sq.setQuantity(sq.getQuantity() + qty);
		        	sqCopy = (SQStockCharge)sq.makeCopy();
		        }
		        // The last group is never stored inside the loop, so it is created here. When
		        // there are no rows, nothing is created.
		        if (!noLines)
		    		pdSQStockCharge.create(trans, sq);
	         } catch (ExhaustedResultSetException e) {
	         } catch (Exception e) {
	            ExceptionHandlerServer.handle(e);
	         }
        } catch (Exception ex) {
       		ExceptionHandlerServer.handle(ex);
         } finally {
        	 // Close failures are ignored so they cannot hide the result or an earlier error.
        	 try {
        		 DbUtils.close(rs, stmt);
        	 } catch (Exception ignore) {}
         }
        return result;
    }

    /**
     * One statement unions six selects. The last column is 1 for customer-owned items and 2 for
     * items with leaseweeks. Within each kind, the customer comes from the last distribution
     * point, from the related customer when the item has neither a distribution point nor a wearer
     * employment, or from the distribution point of the wearer employment. The rows are sorted by
     * customer, product and size.
     */
    private PreparedStatement prepareSQStockCharge(Connection conn) throws Exception {
        // The caller must bind the parameters in the order they appear in the text: status,
        // process business unit, and invoice business unit only when checkInvoicedBU is set,
        // repeated for each of the six selects. That gives 18 parameters, or 12 without the
        // invoice check.
        String sqlStatement =
                "select dep.customer_link_id, ui.product_id, ui.sizedefinition_id, count(*), 1 " +
                        "	from uniqueitem ui, distributionpoint_link dip, department_link dep, " +
                        "				customeractivities ca, productgroup pg, product p, customerstockcharge csc, customer c " +
                        "	where ui.status_id = ? and ui.customerowned = 'Y' and  " +
                        "				ui.lastdistributionpoint_link_id is not null and " +
                        "				ui.lastdistributionpoint_link_id = dip.distributionpoint_link_id and " +
                        "				dip.department_link_id = dep.department_link_id and " +
                        "				dep.customer_link_id = ca.customer_id and " +
                        "				dep.customer_link_id = csc.customer_id and " +
                        "				ui.product_id = p.product_id and " +
                        "				p.productgroup_id = pg.productgroup_id and " +
                        "				" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND + " and " +
                        "				ca.processbusinessunit_id = ? and " +
                        ( this.checkInvoicedBU ? " ca.invoicebusinessunit_id = ? and " : "" ) +
                        "        dep.customer_link_id = c.customer_id and c.chargestockcharge = 'Y' " +

                        "	group by dep.customer_link_id, ui.product_id, ui.sizedefinition_id " +
                        "union all " +
                        "select ui.relatedcustomer_id, ui.product_id, ui.sizedefinition_id, count(*), 1 " +
                        "	from uniqueitem ui,  " +
                        "				customeractivities ca, productgroup pg, product p, customerstockcharge csc, customer c " +
                        "	where ui.status_id = ? and ui.customerowned = 'Y' and  " +
                        "				nvl(ui.lastdistributionpoint_link_id, 0) = 0 and " +
                        "       nvl(ui.lastweareremployment_link_id, 0) = 0 and " +
                        "				ui.relatedcustomer_id = ca.customer_id and " +
                        "				ui.relatedcustomer_id = csc.customer_id and " +
                        "				ui.product_id = p.product_id and " +
                        "				p.productgroup_id = pg.productgroup_id and " +
                        "				" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND + " and " +
                        "				ca.processbusinessunit_id = ? and ca.processbusinessunit_id = ui.businessunit_id and " +
                        ( this.checkInvoicedBU ? " ca.invoicebusinessunit_id = ? and " : "" ) +
                        "       ui.relatedcustomer_id = c.customer_id and c.chargestockcharge = 'Y' " +
                        "	group by ui.relatedcustomer_id, ui.product_id, ui.sizedefinition_id " +

                        "union all " +
                        "select dep.customer_link_id, ui.product_id, ui.sizedefinition_id, count(*), 1 " +
                        "	from uniqueitem ui, distributionpoint_link dip, department_link dep, weareremployment_link we, " +
                        "				customeractivities ca, productgroup pg, product p, customerstockcharge csc, customer c " +
                        "	where ui.status_id = ? and ui.customerowned = 'Y' and  " +
                        "				ui.lastweareremployment_link_id is not null and " +
                        "				ui.lastweareremployment_link_id = we.weareremployment_link_id and " +
                        "				we.distributionpoint_link_id = dip.distributionpoint_link_id and " +
                        "				dip.department_link_id = dep.department_link_id and " +
                        "				dep.customer_link_id = ca.customer_id and " +
                        "				dep.customer_link_id = csc.customer_id and " +
                        "				ui.product_id = p.product_id and " +
                        "				p.productgroup_id = pg.productgroup_id and " +
                        "				" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND + " and " +
                        "				ca.processbusinessunit_id = ? and " +
                        ( this.checkInvoicedBU ? " ca.invoicebusinessunit_id = ? and " : "" ) +
                        "       dep.customer_link_id = c.customer_id and c.chargestockcharge = 'Y' " +

                        "	group by dep.customer_link_id, ui.product_id, ui.sizedefinition_id " +
                        "union all " +
                        "select dep.customer_link_id, ui.product_id, ui.sizedefinition_id, count(*), 2 " +
                        "	from uniqueitem ui, distributionpoint_link dip, department_link dep, " +
                        "				customeractivities ca, productgroup pg, product p, customerstockcharge csc, customer c " +
                        "	where ui.status_id = ? and ui.leaseweeks is not null and  " +
                        "				ui.lastdistributionpoint_link_id is not null and " +
                        "				ui.lastdistributionpoint_link_id = dip.distributionpoint_link_id and " +
                        "				dip.department_link_id = dep.department_link_id and " +
                        "				dep.customer_link_id = ca.customer_id and " +
                        "				dep.customer_link_id = csc.customer_id and " +
                        "				ui.product_id = p.product_id and " +
                        "				p.productgroup_id = pg.productgroup_id and " +
                        "				" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND + " and " +
                        "				ca.processbusinessunit_id = ? and ca.processbusinessunit_id = ui.businessunit_id and " +
                        ( this.checkInvoicedBU ? " ca.invoicebusinessunit_id = ? and " : "" ) +
                        "       dep.customer_link_id = c.customer_id and c.chargestockcharge = 'Y' " +

                        "	group by dep.customer_link_id, ui.product_id, ui.sizedefinition_id " +
                        "union all " +
                        "select ui.relatedcustomer_id, ui.product_id, ui.sizedefinition_id, count(*), 2  " +
                        "	from uniqueitem ui,  " +
                        "				customeractivities ca, productgroup pg, product p, customerstockcharge csc, customer c  " +
                        "	where ui.status_id = ? and ui.leaseweeks is not null and   " +
                        "				nvl(ui.lastdistributionpoint_link_id, 0) = 0 and  " +
                        "       nvl(ui.lastweareremployment_link_id, 0) = 0 and " +
                        "				ui.relatedcustomer_id = ca.customer_id and  " +
                        "				ui.relatedcustomer_id = csc.customer_id and  " +
                        "				ui.product_id = p.product_id and  " +
                        "				p.productgroup_id = pg.productgroup_id and  " +
                        "				" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND + " and " +
                        "				ca.processbusinessunit_id = ? and ca.processbusinessunit_id = ui.businessunit_id and " +
                        ( this.checkInvoicedBU ? " ca.invoicebusinessunit_id = ? and " : "" ) +
                        "       ui.relatedcustomer_id = c.customer_id and c.chargestockcharge = 'Y' " +
                        "	group by ui.relatedcustomer_id, ui.product_id, ui.sizedefinition_id " +
                        "union all " +
                        "select dep.customer_link_id, ui.product_id, ui.sizedefinition_id, count(*), 2 " +
                        "	from uniqueitem ui, distributionpoint_link dip, department_link dep, weareremployment_link we, " +
                        "				customeractivities ca, productgroup pg, product p, customerstockcharge csc, customer c " +
                        "	where ui.status_id = ? and ui.leaseweeks is not null and  " +
                        "				ui.lastweareremployment_link_id is not null and " +
                        "				ui.lastweareremployment_link_id = we.weareremployment_link_id and " +
                        "				we.distributionpoint_link_id = dip.distributionpoint_link_id and " +
                        "				dip.department_link_id = dep.department_link_id and " +
                        "				dep.customer_link_id = ca.customer_id and " +
                        "				dep.customer_link_id = csc.customer_id and " +
                        "				ui.product_id = p.product_id and " +
                        "				p.productgroup_id = pg.productgroup_id and " +
                        "				" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND + " and " +
                        "				ca.processbusinessunit_id = ? and ca.processbusinessunit_id = ui.businessunit_id and " +
                        ( this.checkInvoicedBU ? " ca.invoicebusinessunit_id = ? and " : "" ) +
                        "       dep.customer_link_id = c.customer_id and c.chargestockcharge = 'Y' " +
                        "	group by dep.customer_link_id, ui.product_id, ui.sizedefinition_id " +
                        "	order by 1, 2, 3  ";


        return conn.prepareStatement(sqlStatement);
    }

    private void writeLogSQStockCharge(ScheduledProcessLogFile logOk, long countCustomerOwned, long countLease) throws ServerArchipelException {
        logOk.addLineSQ(res.getString("msgSQ_112"), String.valueOf(countCustomerOwned), "");
        logOk.addLineSQ(res.getString("msgSQ_113"), String.valueOf(countLease), "");
    }

    private void updateSQOnSiteInventory(Transaction trans, StatusQuoHeader sqHeader, Date sqDate) throws ServerArchipelException {
        Connection conn = trans.getConnection();
        Date today = new Date(System.currentTimeMillis());
        Date yesterday = ABSUtil.getDatePlusDays(today, -1);

        PreparedStatement stmt = null;
        ResultSet rs = null;
        PreparedStatement stmt1 = null;
        ResultSet rs1 = null;


        boolean firstRun = false;
        // The date 1900-01-01 marks a header that has never been processed. That changes both
        // queries and the order in which their parameters are bound.
        if(ABSUtil.compareSQLDates(sqDate, ABSUtil.getDateFromYearMonthDay(1900, 1, 1)) == 0){
            firstRun = true;
        }

        try{
            String sqlStatement =
                    "select distinct oa.productlistperdistribpoint_id, dip.distributionpoint_id, dept.department_id, dept.customer_id, pldp.product_id, pldp.sizedefinition_id, pldp.finishingmethod_id, " +
                            "(select sum(o.quantity) from onsiteinventoryadjustment o where o.inventorydate <= ";
                            // On the first run, column 8 is the quantity summed on the earliest
                            // inventory date of each list, and column 9 is that earliest date.
                            // Column 9 becomes the start date for the day count.
                            if(firstRun){
                                sqlStatement += "(select min(ow.inventorydate) " +
                                        "from onsiteinventoryadjustment ow " +
                                        "where ow.productlistperdistribpoint_id = " +
                                        "o.productlistperdistribpoint_id) and " +
                                        "o.productlistperdistribpoint_id = " +
                                        "oa.productlistperdistribpoint_id " +
                                        "group by o.productlistperdistribpoint_id), " +
                                        "(select min(ob.inventorydate) " +
                                        "from onsiteinventoryadjustment ob " +
                                        "where ob.productlistperdistribpoint_id = " +
                                        "oa.productlistperdistribpoint_id) ";
                            }else{
                                // On later runs, column 8 is the quantity summed up to the sqDate,
                                // and there is no column 9.
                                sqlStatement += "? " +
                                "and o.productlistperdistribpoint_id = oa.productlistperdistribpoint_id) ";
                            }

                            sqlStatement +=
                            "from onsiteinventoryadjustment  oa, " +
                            "productlistperdistribpoint pldp, " +
                            "distributionpoint          dip, " +
                            "department                 dept " +

                            "where oa.productlistperdistribpoint_id = " +
                            "pldp.productlistperdistribpoint_id and " +
                            "pldp.distributionpoint_id = dip.distributionpoint_id and " +
                            "dip.department_id = dept.department_id and exists " +
                            "(select ca.customer_id " +
                            "from productgroup pg, customeractivities ca, product p " +
                            "where pldp.product_id = p.product_id and " +
                            "p.productgroup_id = pg.productgroup_id and " +
                            "pg.activity_id = ca.activity_id and " +
                            "dept.customer_id = ca.customer_id and " +
                            "ca.processbusinessunit_id = ?  " +
                            (this.checkInvoicedBU ? " and ca.invoicebusinessunit_id = ?)  " : ")") +
                            "order by oa.productlistperdistribpoint_id ";

            //ophalen van alle gegevens onSiteInventory die later vermenigvuldigt worden met een datum
            String sqlStatement1 =
            "select o.inventorydate, o.productlistperdistribpoint_id, sum(o.quantity) * (" +
            dbo + "getdatediff(" + dbo + "getDateOnly(?), o.inventorydate) + 1) " +
            "from onsiteinventoryadjustment o, " +
            "productlistperdistribpoint pldp, " +
            "distributionpoint          dip, " +
            "department                 dept " +
            " where ";

            // This filter adds a date parameter between the date-diff parameter and the business
            // unit parameters. The binding below shifts by one to match.
            if(!firstRun){
                sqlStatement1 += "o.inventorydate >= ? and ";
            }

            sqlStatement1 +=
            "o.productlistperdistribpoint_id = " +
            "pldp.productlistperdistribpoint_id and " +
            "pldp.distributionpoint_id = dip.distributionpoint_id and " +
            "dip.department_id = dept.department_id and exists " +
            "(select ca.customer_id " +
            "from productgroup pg, customeractivities ca, product p " +
            "where pldp.product_id = p.product_id and " +
            "p.productgroup_id = pg.productgroup_id and " +
            "pg.activity_id = ca.activity_id and " +
            "dept.customer_id = ca.customer_id and " +
            "ca.processbusinessunit_id = ? " +
            (this.checkInvoicedBU ? " and ca.invoicebusinessunit_id = ?) " : ")") +
            "group by o.inventorydate, o.productlistperdistribpoint_id " +
            "order by o.productlistperdistribpoint_id ";


            stmt = conn.prepareStatement(sqlStatement);

            // The parameter positions follow the text order of the SQL: the optional sqDate first,
            // then the process business unit, then the invoice business unit if checkInvoicedBU is
            // set.
            if(!firstRun){
                stmt.setDate(1, sqDate);
                stmt.setLong(2, sqHeader.getProcessBusinessUnit().getID());
                if(this.checkInvoicedBU)
                    stmt.setLong(3, sqHeader.getInvoiceBusinessUnit().getID());
            }else{
                stmt.setLong(1, sqHeader.getProcessBusinessUnit().getID());
                if(this.checkInvoicedBU)
                    stmt.setLong(2, sqHeader.getInvoiceBusinessUnit().getID());
            }

            rs = stmt.executeQuery();

            HashMap sqByPldpId = null;
            //vullen van SQ obk onSiteInventory gegevens, telkens !!na een rs wegschrijven!!
            while(rs.next()) {
                SQOnSiteInventory sqOnSiteInventory = new SQOnSiteInventory();

                sqOnSiteInventory.setStatusQuoHeader(sqHeader);
                //dip, dept,cust, prod, sized, finishingm
                sqOnSiteInventory.setDistributionPoint(new DistributionPoint(rs.getLong(2)));
                sqOnSiteInventory.setDepartment(new Department(rs.getLong(3)));
                sqOnSiteInventory.setCustomer(new Customer(rs.getLong(4)));

                sqOnSiteInventory.setProduct(new Product(rs.getLong(5)));
                sqOnSiteInventory.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
                sqOnSiteInventory.setFinishingMethod(new FinishingMethod(rs.getLong(7)));

                //op te vullen tijdens de 1e rs
                sqOnSiteInventory.setAverageQty(rs.getDouble(8));
                if(firstRun){
                    // The customer's active date is used only as a per-list start date for the
                    // averaging below.
                    sqOnSiteInventory.getCustomer().setDateActive(rs.getDate(9));
                }else{
                    sqOnSiteInventory.getCustomer().setDateActive(sqDate);
                }

                // The map stays null when the first query returns no rows, and then the second
                // query is skipped entirely.
                if(sqByPldpId == null){
                    sqByPldpId = new HashMap();
                }

                //hierover loopen en juiste onSiteInventory opvragen met pldpid
                sqByPldpId.put(new Long(rs.getLong(1)), sqOnSiteInventory);
            }

            //onSiteInventory opzoeken om juiste SQ gegevens (hasmap sqByPldpId) te gebruiken (')
            //is er geen onSiteInventory gevonden => volgende!
            if(sqByPldpId != null){

                stmt1 = conn.prepareStatement(sqlStatement1);

                // The first parameter of sqlStatement1 is the end date of the day count: each
                // row's summed quantity is multiplied by (days from inventorydate to yesterday +
                // 1), so an adjustment dated yesterday counts once and one dated three days
                // earlier counts four times.
                stmt1.setDate(1, yesterday);
                if(!firstRun){
                    stmt1.setDate(2, sqDate);
                    stmt1.setLong(3, sqHeader.getProcessBusinessUnit().getID());
                    if(this.checkInvoicedBU)
                        stmt1.setLong(4, sqHeader.getInvoiceBusinessUnit().getID());
                }else{
                    stmt1.setLong(2, sqHeader.getProcessBusinessUnit().getID());
                    if(this.checkInvoicedBU)
                        stmt1.setLong(3, sqHeader.getInvoiceBusinessUnit().getID());
                }

                rs1 = stmt1.executeQuery();

                long pldpid = -1, currentPldpId = -1;
                double sum = 0;
                SQOnSiteInventory sqOnSiteInventory = null;
                int diff = 0;
                while(rs1.next()) {
                    currentPldpId = rs1.getLong(2);
                    // The first row seeds the running id; rows arrive ordered by
                    // productlistperdistribpoint_id, so a change of id means the previous group is
                    // complete.
                    if(pldpid == -1){
                        pldpid = currentPldpId;
                    }

                    if(pldpid == currentPldpId){
                        sum += rs1.getDouble(3);
                    }else{
                        //opzoeken eigenschappen bij sqOnSiteInventory en wegschrijven
                        sqOnSiteInventory = (SQOnSiteInventory)sqByPldpId.get(pldpid);
                        if(sqOnSiteInventory != null){

                            sqOnSiteInventory.setAverageQty(sqOnSiteInventory.getAverageQty() + sum);

                            // Days from the start date (the sqDate, or on the first run the
                            // earliest inventory date) to yesterday. With a start two days before
                            // yesterday and a weighted sum of 30, the average is 30 / 2 = 15.
                            diff = ABSUtil.getNoDaysInBetween(sqOnSiteInventory.getCustomer().getDateActive(), yesterday);
                            // Zero or a negative span means no full day has passed; the entry
                            // stays in the map and is neither divided nor written here.
                            if(diff > 0){
                                sqOnSiteInventory.setAverageQty(sqOnSiteInventory.getAverageQty() / diff);
                                sqOnSiteInventory.setAverageQty(ABSUtil.round(sqOnSiteInventory.getAverageQty(), 2));

                                //wegschrijven
                                pdSQOnSiteInventory.create(trans, sqOnSiteInventory);

                                // Removing written entries keeps the final pass over the remaining
                                // map values from creating the same record twice.
                                sqByPldpId.remove(new Long(pldpid));
                            }
                        }

                        // Restart the sum with the current row, because that row already belongs
                        // to the new id.
                        sum = rs1.getDouble(3);
                        pldpid = currentPldpId;
                    }
                }
                // The last group of rs1 has no change of id after it; it is added and written
                // the same way here.
                sqOnSiteInventory = (SQOnSiteInventory)sqByPldpId.get(pldpid);
                if(sqOnSiteInventory != null){
                    sqOnSiteInventory.setAverageQty(sqOnSiteInventory.getAverageQty() + sum);
                    diff = ABSUtil.getNoDaysInBetween(sqOnSiteInventory.getCustomer().getDateActive(), yesterday);
                    if(diff > 0){
                        sqOnSiteInventory.setAverageQty(sqOnSiteInventory.getAverageQty() / diff);
                        sqOnSiteInventory.setAverageQty(ABSUtil.round(sqOnSiteInventory.getAverageQty(), 2));
                        pdSQOnSiteInventory.create(trans, sqOnSiteInventory);
                        sqByPldpId.remove(new Long(pldpid));
                    }
                }
                 // On later runs every entry still in the map is written with only rounding and no
                 // division. This covers groups whose day span was not positive and inventories
                 // that had no rows in rs1. On the first run those entries are never written.
                 if(!firstRun){
                    //gebeurt ook indien er maar 1 keer naar binnen gelopen wordt
                    //dus ook de overige onSiteInventory lijsten op sqByPldpId verwerken na stmt1
                    Collection rest = sqByPldpId.values();
                    if(rest != null && rest.size() > 0){
                        Iterator it = rest.iterator();
                        while(it.hasNext()) {
                            sqOnSiteInventory = (SQOnSiteInventory)it.next();
                            if(sqOnSiteInventory != null){
                                sqOnSiteInventory.setAverageQty(ABSUtil.round(sqOnSiteInventory.getAverageQty(), 2));
                                pdSQOnSiteInventory.create(trans, sqOnSiteInventory);
                            }
                        }
                    }
                 }

            }
        }catch(Exception ex){
            // Errors are passed to the handler and not rethrown. Records already created through
            // trans stay in the transaction.
            ExceptionHandlerServer.handle(ex);
        }finally{
            // Each close runs even when the statement was never prepared, because the resources
            // start as null. Errors from closing are ignored.
            try{DbUtils.close(rs, stmt);
                if(rs1!=null) rs1.close();
                if(stmt1!=null) stmt1.close();
            }catch(Exception e){}
        }
    }

    private void createSQCostsPBA(Transaction trans, StatusQuoHeader sqHeader, ScheduledProcessLogFile logOk, ScheduledProcessLogFile logFailed) throws ServerArchipelException {

        // The business unit, plant, country and default currency are loaded in order, because each
        // step reads the object loaded by the previous one.
        pdBusinessUnit.loadInfo(trans, sqHeader.getProcessBusinessUnit());
        pdPlant.loadInfo(trans, sqHeader.getProcessBusinessUnit().getPlant());
        pdCountry.loadInfo(trans, sqHeader.getProcessBusinessUnit().getPlant().getCountry());
        pdCurrency.loadInfo(trans, sqHeader.getProcessBusinessUnit().getPlant().getCountry().getDefaultCurrency());

        // Every cost part receives the same sizeStarID and the same log files.
        createSQCostsPBAMerchandise(trans, sqHeader, sizeStarID, logOk, logFailed);
        createSQCostsPBAProcessing(trans, sqHeader, sizeStarID, logOk, logFailed);
        createSQCostsPBAPurchase(trans, sqHeader, sizeStarID, logOk, logFailed);
        createSQCostsPBAResidualValue(trans, sqHeader, sizeStarID, logOk, logFailed);
    }

//	---- SQ-cost prices -----------------------------------------------------------------	
	/**
	 * Create/update: merchandise cost prices <br>
	 * Procedure: <br>
	 * Calculate the merchandise cost price per customer, product, size and finishing method
	 * from the items in circulation and the rental quantity adjustments up to the status quo date. <br>
	 * Negative cost prices are stored as 0 and, when cost price lists exist for the plant, logged. <br>
	 * Nothing is calculated if no items in circulation exist for the status quo.
	 *
	 * @param trans Connection + transaction logging mechanism
	 * @param sqHeader cost prices header
	 * @param sizeStarID STAR import record size id
	 * @param logOk ScheduledProcess log file entries (succeeded)
	 * @param logFailed ScheduledProcess log file entries (failed)
	 */		
	private void createSQCostsPBAMerchandise(Transaction trans, StatusQuoHeader sqHeader, 
		long sizeStarID, ScheduledProcessLogFile logOk, ScheduledProcessLogFile logFailed)
		throws ServerArchipelException {
		Connection conn = trans.getConnection(); 
		PreparedStatement stmt = null, stmtUpd = null;
		ResultSet rs = null;		
		Customer customer = new Customer();
		Product product = new Product();
		SizeDefinition size = new SizeDefinition();
		FinishingMethod finMeth = new FinishingMethod();
		SQCostsPBA sq = new SQCostsPBA();
		boolean sqExists, existsCostPriceListsPerPlant=false;
		int updateType = 0; // merchandise cost prices		
		try {
//			---- First check if an SQItemInCirculation exists			
			stmt = conn.prepareStatement(
				"select count(sq.sqitemincirculation_id) " +
				"\tfrom statusquoheader s, sqitemincirculation sq " +
				"\twhere s.statusquoheader_id = sq.statusquoheader_id and " +
				"\t\t\t\ts.statusquotype = ? and s.year = ? and s.week = ? and " +
                "\t\t\t\ts.processbusinessunit_id = ?  " + 
				((checkInvoicedBU) ? "\tand\ts.invoicebusinessunit_id = ?" : "")
			);		
			// The literal 1 is the statusquotype filter; the main query below binds the same value
			// for the same column.
			stmt.setInt(1, 1);
			stmt.setInt(2, sqHeader.getYear());				
			stmt.setInt(3, sqHeader.getWeek());
			stmt.setLong(4, sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU)
				stmt.setLong(5, sqHeader.getInvoiceBusinessUnit().getID());			
			rs = stmt.executeQuery();
			// A count query always returns exactly one row, so next() is not checked.
			rs.next();
			sqExists = (rs.getInt(1) > 0);
			rs.close();
			stmt.close();
			
			// Both logs get the message so that the entry shows up whichever log is read; the
			// method then stops before any cost row is written.
			if (!sqExists) {
				logOk.addMessageLinePlusNewLine(res.getString("msgSQPBA_1") + " " + 
					sqHeader.getProcessBusinessUnit().getCode() + "/" +
					sqHeader.getInvoiceBusinessUnit().getCode(), 3);
				logFailed.addMessageLinePlusNewLine(res.getString("msgSQPBA_1") + " " +
						sqHeader.getProcessBusinessUnit().getCode() + "/" +
						sqHeader.getInvoiceBusinessUnit().getCode(), 3);					
				return;
			}
//			---- Check existence of Cost Price List per plant
			existsCostPriceListsPerPlant = existsCostPriceListsPerPlant(trans, sqHeader, 1);
			// A missing price list is only logged; the calculation still runs, but negative prices
			// are then no longer reported per row.
			if (!existsCostPriceListsPerPlant) {
				logOk.addMessageLinePlusNewLine(res.getString("msgSQPBA_2") + " " +
					sqHeader.getProcessBusinessUnit().getPlant().getCode() + ". " + 
					res.getString("msgSQPBA_3"), 3);
				logFailed.addMessageLinePlusNewLine(res.getString("msgSQPBA_2") + " " +
						sqHeader.getProcessBusinessUnit().getPlant().getCode() + ". " + 
						res.getString("msgSQPBA_3"), 3);					
			}			
			
			// The update statement is prepared once and reused for every row that already exists.
			stmtUpd = prepareUpdateSQCostsPBA(conn, updateType);
			String sqlStatement = 	
			"select sq.customer_link_id, sq.product_link_id, sq.sizedefinition_link_id, sq.finishingmethod_id, \n" +
			"\t\t\t\tsum(sq.totalcircinv - sq.beyondlifetimecirc),  \n" +
			"\t\t\t\t" + dbo + "f_costprice(s.processbusinessunit_id, ?, sq.product_link_id,  " + "\n" +
			"\t\t\t\t\t\t\t\t\t\t\t\tsq.sizedefinition_link_id, ?, sq.finishingmethod_id, ?), " + "\n" +
			"       c.customernumber, p.code, sz.code, f.code, f.pricefactor " + "\n" +
			"\tfrom statusquoheader s, sqitemincirculation sq, product_link p, sizedefinition_link sz, finishingmethod f, customer_link c " + "\n" +
		    "\twhere s.statusquoheader_id = sq.statusquoheader_id and " + "\n" +
			"\t\t\t\tsq.product_link_id = p.product_link_id and " + "\n" +
    		"\t\t\t\tsq.sizedefinition_link_id = sz.sizedefinition_link_id and " + "\n" +
    		"\t\t\t\tsq.finishingmethod_id = f.finishingmethod_id and " + "\n" +
			"\t\t\t\tsq.customer_link_id = c.customer_link_id and " + "\n" +
			"\t\t\t\ts.statusquotype = ? and s.year = ? and s.week = ? and " + "\n" +
			"\t\t\t\ts.processbusinessunit_id = ?   " + "\n" +
					(checkInvoicedBU ? " and s.invoicebusinessunit_id = ?  " : "") + "\n" +
			"\tgroup by sq.customer_link_id, sq.product_link_id, sq.sizedefinition_link_id, sq.finishingmethod_id, " + "\n" +
			"           s.processbusinessunit_id, c.customernumber, p.code, sz.code, f.code, f.pricefactor " + "\n" +
			"union all " + "\n" +
			"select dep.customer_id, pldip.product_id, pldip.sizedefinition_id, pldip.finishingmethod_id, " + "\n" +
			"\t\t\t\tsum(r.quantity),  " + "\n" +
			"\t\t\t\t" + dbo + "f_costprice(ca.processbusinessunit_id, ?, pldip.product_id, " + "\n" +
			"\t\t\t\t\t\t\t\t\t\t\t\tpldip.sizedefinition_id, ?, pldip.finishingmethod_id, ?), " + "\n" +
			"       c.customernumber, p.code, sz.code, f.code, f.pricefactor " + "\n" +
			"\tfrom rentalqtyadjustment r, productlistperdistribpoint pldip, distributionpoint dip, department dep, " + "\n" +
  		"\t\t\t\tproduct p, productgroup pg, customeractivities ca, sizedefinition sz, finishingmethod f, customer c " + "\n" +
		    "\twhere r.productlistperdistribpoint_id = pldip.productlistperdistribpoint_id and " + "\n" +
  		"\t\t\t\tpldip.distributionpoint_id = dip.distributionpoint_id and " + "\n" + 
    	"\t\t\t\tdip.department_id = dep.department_id and " + "\n" + 
    	"\t\t\t\tpldip.product_id = p.product_id and " + "\n" +
    		"\t\t\t\tpldip.sizedefinition_id = sz.sizedefinition_id and " + "\n" +
    		"\t\t\t\tpldip.finishingmethod_id = f.finishingmethod_id and " + "\n" +
    		"\t\t\t\tdep.customer_id = c.customer_id and " + "\n" +
    		"\t\t\t\tp.productgroup_id = pg.productgroup_id and " + "\n" +
    	    "\t\t\t\t" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND + " and " + "\n" +
    	    "\t\t\t\tca.customer_id = dep.customer_id and " + "\n" +
    	    "\t\t\t\tr.adjustmentdate <= ? and " + "\n" +
			"\t\t\t\tca.processbusinessunit_id = ? " + "\n" +
					(checkInvoicedBU ? " and\tca.invoicebusinessunit_id = ? " : "") + "\n" +
	    	"\tgroup by dep.customer_id, pldip.product_id, pldip.sizedefinition_id, pldip.finishingmethod_id, " + "\n" +
			"\t\t\t\t\t\tca.processbusinessunit_id, c.customernumber, p.code, sz.code, f.code, f.pricefactor " + "\n" +
			"order by 7, 8, 9, 10" ;
			// Parameters bind in SQL text order: the first f_costprice call (1, sizeStarID, status
			// quo date), the first branch's filters, the second f_costprice call, then the
			// adjustment date and unit filters. The invoice unit id is bound only when
			// checkInvoicedBU added its placeholder; with it there are 14 parameters, without it
			// 12.
			stmt = conn.prepareStatement(sqlStatement);
			int i = 1;
			// These three bind the three placeholders inside the f_costprice call of the first
			// branch, which comes before its where clause.
			stmt.setInt(i++, 1);
			stmt.setLong(i++, sizeStarID);
			stmt.setDate(i++, sqHeader.getStatusQuoDate());
			
			stmt.setInt(i++, 1);
			stmt.setInt(i++, sqHeader.getYear());
			stmt.setInt(i++, sqHeader.getWeek());
			stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU)
				stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
			

			// The f_costprice call of the union branch repeats the same three values; skipping
			// them shifts every later parameter by three.
			stmt.setInt(i++, 1);
			stmt.setLong(i++, sizeStarID);
			stmt.setDate(i++, sqHeader.getStatusQuoDate());
			
			// Only adjustments dated on or before the status quo date count toward the circulating
			// quantity.
			stmt.setDate(i++, sqHeader.getStatusQuoDate());
			stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU)
				stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
						
			rs = stmt.executeQuery();
			
			try {			
				while (rs.next()) {					
					// The same SQCostsPBA, Customer, Product, SizeDefinition and FinishingMethod
					// instances are reused for every row, so fillDefaultValues clears the previous
					// row's values first.
					sq.fillDefaultValues();
					
					// Column order follows the select list: 4 ids, quantity, cost price, then
					// customer number, product, size and finishing codes, and the price factor.
					i = 1;
					sq.setStatusQuoHeader(sqHeader);
					customer.setID(rs.getLong(i++));
					sq.setCustomer(customer);
					product.setID(rs.getLong(i++));
					sq.setProduct(product);
					size.setID(rs.getLong(i++));
					sq.setSizeDefinition(size);
					finMeth.setID(rs.getLong(i++));
					sq.setFinishingMethod(finMeth);
					sq.setCirculatingInventory(rs.getLong(i++));
					double price = rs.getDouble(i++);
					// A negative cost price is stored as 0, but the raw value is kept in price so
					// the check below can still log it.
					sq.setMerchandiseCostPrice(price<0 ? 0 : price);						
					
			        customer.setNumber(rs.getLong(i++));
			        product.setCode(rs.getString(i++));
			        size.setCode(rs.getString(i++));
			        finMeth.setCode(rs.getString(i++));
			        sq.setPriceFactor(rs.getInt(i++));
			        							
					try {
						// Insert is tried first; a unique constraint violation means the row
						// exists, and only the merchandise columns are updated.
						pdSQCostsPBA.createInfo(trans, sq);
					} catch (UniqueConstrainedException uce) {
						// Already exists: update it instead
						updateSQCostsPBA(stmtUpd, sq, updateType);
					}
					
//					---- Check cost price
					if (existsCostPriceListsPerPlant) {
						if (price < 0) {
							logOk.addMessageLinePlusNewLine(res.getString("msgSQPBA_4") + " " + product.getCode() + ", " +					
									res.getString("msgSQPBA_5") + " " + size.getCode() + ", " +
									res.getString("msgSQPBA_6") + " " + finMeth.getCode() + ": " +
									res.getString("msgSQPBA_7"), 3);
							logFailed.addMessageLinePlusNewLine(res.getString("msgSQPBA_4") + " " + product.getCode() + ", " +					
									res.getString("msgSQPBA_5") + " " + size.getCode() + ", " +
									res.getString("msgSQPBA_6") + " " + finMeth.getCode() + ": " +
									res.getString("msgSQPBA_7"), 3);
						}							
					}				
				}
			} catch (SQLException sqle) {
				// An exhausted result set error ends the loop normally; any other SQL error goes
				// to the outer handler.
				if (sqle.getErrorCode() != ExceptionHandlerServer.EXHAUSTED_RESULTSET)
					throw sqle;				
			}
		} catch (Exception ex) {
			// All errors go to the common handler and are not rethrown here, so the caller gets
			// whatever that handler does.
			ExceptionHandlerServer.handle(ex);
		} finally {
			// The update statement is closed separately because DbUtils.close only receives rs and
			// stmt.
			try {
				DbUtils.close(rs, stmt);
				if (stmtUpd != null)
					stmtUpd.close();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e, " ", null, Locale.getDefault()) ;
			}		
		}
	}

	
	
	/**
	 * Create/update: processing cost prices <br>
	 * Procedure: <br>
	 * Calculate the processing cost price per customer, product, size and finishing method
	 * from the invoiced packing note lines delivered between the first day of the week <br> 
	 * and the status quo date. <br> 
	 * Negative cost prices are stored as 0 and, when cost price lists exist for the plant, logged.
	 *
	 * @param trans Connection + transaction logging mechanism
	 * @param sqHeader cost prices header
	 * @param sizeStarID STAR import record size id
	 * @param logOk ScheduledProcess log file entries (succeeded)
	 * @param logFailed ScheduledProcess log file entries (failed)
	 */		
	private void createSQCostsPBAProcessing(Transaction trans, StatusQuoHeader sqHeader, 
		long sizeStarID, ScheduledProcessLogFile logOk, ScheduledProcessLogFile logFailed)
		throws ServerArchipelException {
		Connection conn = trans.getConnection(); 
		PreparedStatement stmt = null, stmtUpd = null;
		ResultSet rs = null;		
		Customer customer = new Customer();
		Product product = new Product();
		SizeDefinition size = new SizeDefinition();
		FinishingMethod finMeth = new FinishingMethod();
		SQCostsPBA sq = new SQCostsPBA();
		boolean existsCostPriceListsPerPlant=false;
		// The delivery window runs from the first day of the status quo date's week up to that
		// date, both inclusive through between.
		Date startDayOfWeek = ABSUtil.getDateFirstDayOfWeek(sqHeader.getStatusQuoDate());
		int updateType = 1; // processing cost prices		
		try {
//			---- Check existence of Cost Price List per plant
			existsCostPriceListsPerPlant = existsCostPriceListsPerPlant(trans, sqHeader, 1);
			// The plant and its code may not be loaded on the header yet, so they are fetched only
			// when needed to build the log message.
			if (!existsCostPriceListsPerPlant) {
				// load the plant code for the log message
				if (sqHeader.getProcessBusinessUnit().getPlant() == null)
					pdBusinessUnit.loadInfo(trans, sqHeader.getProcessBusinessUnit());
				if (sqHeader.getProcessBusinessUnit().getPlant().getCode()==null)
						pdPlant.loadInfo(trans, sqHeader.getProcessBusinessUnit().getPlant());			
				logOk.addMessageLinePlusNewLine(res.getString("msgSQPBA_8") + " " +
					sqHeader.getProcessBusinessUnit().getPlant().getCode() + ". " + 
					res.getString("msgSQPBA_9"), 3);
				logFailed.addMessageLinePlusNewLine(res.getString("msgSQPBA_8") + " " +
						sqHeader.getProcessBusinessUnit().getPlant().getCode() + ". " + 
						res.getString("msgSQPBA_9"), 3);					
			}			
			
			// Processing rows usually already exist from the merchandise pass, so this method
			// tries the update first and the insert second.
			stmtUpd = prepareUpdateSQCostsPBA(conn, updateType);
			String sqlStatement = 	
			"select dep.customer_id, pnl.product_id, pnl.sizedefinition_id, pnl.finishingmethod_id, \n" +
			"\t\t\t\tsum(pnl.deliveredamount), \n" +
			"\t\t\t\t" + dbo + "f_costprice(pn.processbusinessunit_id, ?, pnl.product_id, " + "\n" +
			"\t\t\t\t\t\t\t\t\t\t\t\tpnl.sizedefinition_id, ?, pnl.finishingmethod_id, ?), " + "\n" +
			"\t\t\t\tc.customernumber, p.code, sz.code, f.code, f.pricefactor " + "\n" +
			"\tfrom packingnote pn, packingnoteline pnl, product p, sizedefinition sz, finishingmethod f, " + "\n" +
			"\t\t\t\tdistributionpoint dip, department dep, customer c " + "\n" +
		    "\twhere pn.packingnote_id = pnl.packingnote_id and " + "\n" +
			"\t\t\t\tpnl.product_id = p.product_id and " + "\n" +
    		"\t\t\t\tpnl.sizedefinition_id = sz.sizedefinition_id and " + "\n" +
    		"\t\t\t\tpnl.finishingmethod_id = f.finishingmethod_id and " + "\n" +
    	    "\t\t\t\tpn.distributionpoint_id = dip.distributionpoint_id and " + "\n" +
    	    "\t\t\t\tdip.department_id = dep.department_id and " + "\n" +
    	    "\t\t\t\tdep.customer_id = c.customer_id and " + "\n" +
    	    "\t\t\t\tpn.status_id = ? and " + "\n" +
    	    "\t\t\t\tpn.deliverydate between ? and ? and " + "\n" +
			"\t\t\t\tpn.processbusinessunit_id = ? and " + "\n" +
			(checkInvoicedBU ? "\tpn.invoicebusinessunit_id = ? and " : "") + "\n" +
			"\t\t\t\tpnl.invoiceheader_id is not null and " + "\n" +
    	    "\t\t\t\tp.typeofmerchandise != ? " + "\n" +
	    	"\tgroup by dep.customer_id, pnl.product_id, pnl.sizedefinition_id, pnl.finishingmethod_id, " + "\n" +
			"\t\t\t\t\t\tpn.processbusinessunit_id, c.customernumber, p.code, sz.code, f.code, f.pricefactor " + "\n" +
			"\torder by 7, 8, 9, 10" ;
			// Parameter order follows the SQL text: f_costprice arguments (2, sizeStarID, status
			// quo date), packing note status, date range, process unit, optional invoice unit, and
			// excluded merchandise type.
			stmt = conn.prepareStatement(sqlStatement);
			int i = 1;
			
			// Here f_costprice receives 2 as its first argument, where the merchandise pass passes
			// 1.
			stmt.setInt(i++, 2);			
			stmt.setLong(i++, sizeStarID);
			stmt.setDate(i++, sqHeader.getStatusQuoDate());
			
			// Only packing notes with the status looked up for "PN"/"30" are counted; together
			// with the invoiceheader_id filter only invoiced lines count.
			stmt.setLong(i++, AppServer.getInstance().getStatusID("PN", "30", Locale.getDefault()));
			
			stmt.setDate(i++, startDayOfWeek); // start day of the current week
			stmt.setDate(i++, sqHeader.getStatusQuoDate());
			stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU)
				stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
			// Products with typeofmerchandise 3 are excluded from processing cost prices.
			stmt.setInt(i++, 3);			

			rs = stmt.executeQuery();			
			try {
				while (rs.next()) {						
					sq.fillDefaultValues();
					
					i = 1;
					sq.setStatusQuoHeader(sqHeader);
					customer.setID(rs.getLong(i++));
					sq.setCustomer(customer);
					product.setID(rs.getLong(i++));
					sq.setProduct(product);
					size.setID(rs.getLong(i++));
					sq.setSizeDefinition(size);
					finMeth.setID(rs.getLong(i++));
					sq.setFinishingMethod(finMeth);
					// The delivered quantity goes into the processed quantity, not the circulating
					// inventory.
					sq.setProcessedQty(rs.getLong(i++));
					double price = rs.getDouble(i++);
					sq.setProcessingCostPrice(price<0 ? 0 : price);						
					
				    customer.setNumber(rs.getLong(i++));
				    product.setCode(rs.getString(i++));
				    size.setCode(rs.getString(i++));
				    finMeth.setCode(rs.getString(i++));
				    sq.setPriceFactor(rs.getInt(i++));
				    									
					try {
						// update first; create when no row exists yet
						updateSQCostsPBA(stmtUpd, sq, updateType);						
					} catch (SQLException sqle) {
						// NO_DATA_FOUND from the update means no row exists yet, so one is
						// created; any other error closes the query and is rethrown.
						if (sqle.getErrorCode() != ExceptionHandlerServer.NO_DATA_FOUND) {
							DbUtils.close(stmt);
							throw sqle;
						}
						pdSQCostsPBA.createInfo(trans, sq);
					}					
					
//					---- Check cost price
					if (existsCostPriceListsPerPlant) {
						// Negative prices are logged only when a cost price list exists for the
						// plant; otherwise the plant-level message above already covers it.
						if (price < 0) {
							logOk.addMessageLinePlusNewLine(res.getString("msgSQPBA_4") + " " + product.getCode() + ", " +					
									res.getString("msgSQPBA_5") + " " + size.getCode() + ", " +
									res.getString("msgSQPBA_6") + " " + finMeth.getCode() + ": " +
									res.getString("msgSQPBA_10"), 3);
							logFailed.addMessageLinePlusNewLine(res.getString("msgSQPBA_4") + " " + product.getCode() + ", " +					
									res.getString("msgSQPBA_5") + " " + size.getCode() + ", " +
									res.getString("msgSQPBA_6") + " " + finMeth.getCode() + ": " +
									res.getString("msgSQPBA_10"), 3);
						}						
					}				
				}
			} catch (SQLException sqle) {
				if (sqle.getErrorCode() != ExceptionHandlerServer.EXHAUSTED_RESULTSET)
					throw sqle;				
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				DbUtils.close(rs, stmt);
				if (stmtUpd != null)
					stmtUpd.close();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e, " ", null, Locale.getDefault()) ;
			}		
		}
	}

	/**
	 * This method executes the load of SQCostsPBA objects with purchase costs.
	 *
	 * @param trans The transaction that contains this DDBB link.
	 * @param sqHeader The StatusQuo header with period, bu, etc. and to link the SQCostsPBA objects to.
	 * @param sizeStarID The size ID for the 'Rest' size.
	 * @param logOk Application thread log for creation of OK.
	 * @param logFailed Application thread log for creation of failed.
	 * @throws ServerArchipelException If any RDBMS error or other programming error in application occurs.
	 */
	private void createSQCostsPBAPurchase(Transaction trans, StatusQuoHeader sqHeader, long sizeStarID,
										  ScheduledProcessLogFile logOk, ScheduledProcessLogFile logFailed)
			throws ServerArchipelException {

		Connection conn = trans.getConnection();
		PreparedStatement stmt = null, stmtUpd = null;
		ResultSet rs = null;

		Customer customer = new Customer();
		Product product = new Product();
		SizeDefinition size = new SizeDefinition();
		FinishingMethod finMeth = new FinishingMethod();
		// A single SQCostsPBA and single customer, product, size and finishing method are reused
		// for every row; fillDefaultValues resets sq, and each row overwrites the IDs, so no row's
		// values may be kept past its iteration.
		SQCostsPBA sq = new SQCostsPBA();		// Only one object.
		boolean existsCostPriceListsPerPlant = false;

		// Every branch selects sales or deliveries between the first day of the status quo week
		// and the status quo date itself, so one run covers a single week to date.
		Date startDayOfWeek = ABSUtil.getDateFirstDayOfWeek(sqHeader.getStatusQuoDate());
		// The same update type prepares and runs the update, so both must agree on which columns
		// are written.
		int updateType = 2;

		try {
            stmtUpd = prepareUpdateSQCostsPBA(conn, updateType);

			// Four branches are combined with union all: sales with a finishing method, sales
			// whose unique item has none, sales with no unique item, and invoiced packing note
			// deliveries. Column order must be the same in all four because rows are read by
			// position; ordering by columns 7-10 sorts by customer number, product, size and
			// finishing method code.
			String sqlStatement = "select g.customer_link_id, g.product_link_id, g.sizedefinition_link_id, ui.finishingmethod_id, " +
				"\n\t\t\t\tsum(g.quantity), " + dbo + "f_purchaseprice(p.supplier_id, g.product_link_id, g.sizedefinition_link_id, ?), " +
				"\n" +
				"\t\t\t\tc.customernumber, p.code, s.code, f.code, f.pricefactor " + "\n" +
				"\tfrom garmentsaleshistory g, customer_link c, product p, sizedefinition s, uniqueitem ui, finishingmethod f " +
				"\n" +
				"\twhere g.customer_link_id = c.customer_link_id and " + "\n" +
				"\t\t\t\tg.product_link_id = p.product_id and " + "\n" +
				"\t\t\t\tg.sizedefinition_link_id = s.sizedefinition_id and " + "\n" +
				"\t\t\t\tg.uniqueitem_link_id = ui.uniqueitem_id and " + "\n" +
				"\t\t\t\tui.finishingmethod_id = f.finishingmethod_id and " + "\n" +
				"\t\t\t\tg.processbusinessunit_id = ? and " + "\n" +
				(checkInvoicedBU ? " g.invoicebusinessunit_id = ? and " : "")
																							+ "\n" +
				"\t\t\t\tg.salesdate between ? and ? " + "\n" +
				"\tgroup by g.customer_link_id, g.product_link_id, g.sizedefinition_link_id, ui.finishingmethod_id,  " + "\n" +
				"\t\t\t\t\t\tp.supplier_id, c.customernumber, p.code, s.code, f.code, f.pricefactor " + "\n" +
				"union all " + "\n" +
				"select g.customer_link_id, g.product_link_id, g.sizedefinition_link_id, -1,  " + "\n" +
				"\t\t\t\tsum(g.quantity), " + dbo + "f_purchaseprice(p.supplier_id, g.product_link_id, g.sizedefinition_link_id, ?), " +
				"\n" +
				"\t\t\t\tc.customernumber, p.code, s.code, " + dbo + "getminfinishingmethod(g.product_link_id), 1 " + "\n" +
				"\tfrom garmentsaleshistory g, customer_link c, product p, sizedefinition s, uniqueitem ui " + "\n" +
				"\twhere g.customer_link_id = c.customer_link_id and " + "\n" +
				"\t\t\t\tg.product_link_id = p.product_id and " + "\n" +
				"\t\t\t\tg.sizedefinition_link_id = s.sizedefinition_id and " + "\n" +
				"\t\t\t\tg.uniqueitem_link_id = ui.uniqueitem_id and " + "\n" +
				"\t\t\t\tnvl(ui.finishingmethod_id, 0) = 0 and " + "\n" +
				"\t\t\t\tg.processbusinessunit_id = ? and " + "\n" +
				(checkInvoicedBU ? "  g.invoicebusinessunit_id = ? and " : "")
																							+ "\n" +
				"\t\t\t\tg.salesdate between ? and ? " + "\n" +
				"\tgroup by g.customer_link_id, g.product_link_id, g.sizedefinition_link_id,  " + "\n" +
				"\t\t\t\t\t\tp.supplier_id, c.customernumber, p.code, s.code " + "\n" +
				"union all " + "\n" +
				"select g.customer_link_id, g.product_link_id, g.sizedefinition_link_id, -1, " + "\n" +
				"\t\t\t\tsum(g.quantity), " + dbo + "f_purchaseprice(p.supplier_id, g.product_link_id, g.sizedefinition_link_id, ?), " +
				"\n" +
				"\t\t\t\tc.customernumber, p.code, s.code, " + dbo + "getminfinishingmethod(g.product_link_id), 1 " + "\n" +
				"\tfrom garmentsaleshistory g, customer_link c, product p, sizedefinition s " + "\n" +
				"\twhere g.customer_link_id = c.customer_link_id and " + "\n" +
				"\t\t\t\tg.product_link_id = p.product_id and " + "\n" +
				"\t\t\t\tg.sizedefinition_link_id = s.sizedefinition_id and " + "\n" +
				"\t\t\t\tnvl(g.uniqueitem_link_id, 0) = 0 and " + "\n" +
				"\t\t\t\tg.processbusinessunit_id = ? and " + "\n" +
				(checkInvoicedBU ? "\tg.invoicebusinessunit_id = ? and " : "")
																							+ "\n" +
				"\t\t\t\tg.salesdate between ? and ? " + "\n" +
				"\tgroup by g.customer_link_id, g.product_link_id, g.sizedefinition_link_id,  " + "\n" +
				"\t\t\t\t\t\tp.supplier_id, c.customernumber, p.code, s.code " + "\n" +
				"union all " + "\n" +
				"select dep.customer_id, pnl.product_id, pnl.sizedefinition_id, pnl.finishingmethod_id, " + "\n" +
				"\t\t\t\tsum(pnl.deliveredamount),  " + "\n" +
				"\t\t\t\t" + dbo + "f_costprice(pn.processbusinessunit_id, ?, pnl.product_id,  " + "\n" +
				"\t\t\t\t\t\t\t\t\t\t\t\tpnl.sizedefinition_id, ?, pnl.finishingmethod_id, ?), " + "\n" +
				"\t\t\t\tc.customernumber, p.code, sz.code, f.code, f.pricefactor " + "\n" +
				"\tfrom packingnote pn, packingnoteline pnl, product p, sizedefinition sz, finishingmethod f,  " + "\n" +
				"\t\t\t\tdistributionpoint dip, department dep, customer c " + "\n" +
				"\twhere pn.packingnote_id = pnl.packingnote_id and " + "\n" +
				"\t\t\t\tpnl.product_id = p.product_id and " + "\n" +
				"\t\t\t\tpnl.sizedefinition_id = sz.sizedefinition_id and " + "\n" +
				"\t\t\t\tpnl.finishingmethod_id = f.finishingmethod_id and " + "\n" +
				"\t\t\t\tpn.distributionpoint_id = dip.distributionpoint_id and " + "\n" +
				"\t\t\t\tdip.department_id = dep.department_id and " + "\n" +
				"\t\t\t\tdep.customer_id = c.customer_id and " + "\n" +
				"\t\t\t\tpn.status_id = ? and " + "\n" +
				"\t\t\t\tpn.deliverydate between ? and ? and " + "\n" +
				"\t\t\t\tpn.processbusinessunit_id = ? and " + "\n" +
				(checkInvoicedBU ? "  pn.invoicebusinessunit_id = ? and " : "")
																							+ "\n" +
				"\t\t\t\tpn.invoiceStatus =  " + 2 + " and \n" + "\t\t\t\tp.typeofmerchandise = ? "
				+ "\n" +
				"\tgroup by dep.customer_id, pnl.product_id, pnl.sizedefinition_id, pnl.finishingmethod_id, " + "\n" +
				"\t\t\t\t\t\tpn.processbusinessunit_id, c.customernumber, p.code, sz.code, f.code, f.pricefactor " + "\n" +
				"\torder by 7, 8, 9, 10";

			// Placeholders are bound strictly in text order; each checkInvoicedBU clause adds one
			// placeholder per branch, so the conditional binds here must match the conditional SQL
			// fragments or every later parameter shifts.
			int i;
			stmt = conn.prepareStatement(sqlStatement);
			i = 1;
			stmt.setDate(i++, sqHeader.getStatusQuoDate());
			stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU) {
				stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
			}
			stmt.setDate(i++, startDayOfWeek);
			stmt.setDate(i++, sqHeader.getStatusQuoDate());
			stmt.setDate(i++, sqHeader.getStatusQuoDate());
			stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU) {
				stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
			}
			stmt.setDate(i++, startDayOfWeek);
			stmt.setDate(i++, sqHeader.getStatusQuoDate());
			stmt.setDate(i++, sqHeader.getStatusQuoDate());
			stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU) {
				stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
			}
			stmt.setDate(i++, startDayOfWeek);
			stmt.setDate(i++, sqHeader.getStatusQuoDate());
			// This is the second f_costprice argument in the packing note branch, fixed at 2; the
			// ? after it takes sizeStarID and the last takes the status quo date.
			stmt.setInt(i++, 2);
			stmt.setLong(i++, sizeStarID);
			stmt.setDate(i++, sqHeader.getStatusQuoDate());
			// Only packing notes with the status looked up for "PN"/"30" are counted as delivered.
			stmt.setLong(i++, AppServer.getInstance().getStatusID("PN", "30", Locale.getDefault()));
			stmt.setDate(i++, startDayOfWeek);
			stmt.setDate(i++, sqHeader.getStatusQuoDate());
			stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU) {
				stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
			}
			// Binds p.typeofmerchandise, the last placeholder; only packing note lines of this
			// merchandise type are costed.
			stmt.setInt(i++, 3);

			rs = stmt.executeQuery();

			try {
				while (rs.next()) {
					sq.fillDefaultValues();

					i = 1;
					sq.setStatusQuoHeader(sqHeader);

					customer.setID(rs.getLong(i++)); sq.setCustomer(customer);
					product.setID(rs.getLong(i++)); sq.setProduct(product);
					size.setID(rs.getLong(i++)); sq.setSizeDefinition(size);
					finMeth.setID(rs.getLong(i++)); sq.setFinishingMethod(finMeth);

					sq.setSoldQty(rs.getLong(i++));

					double price = rs.getDouble(i++);
					// A negative purchase price is stored as zero; the raw value is kept in price
					// so the log check below can still see it.
					sq.setPurchaseCostPrice( price < 0.00d ? 0.00d : price);

					customer.setNumber(rs.getLong(i++));
					product.setCode(rs.getString(i++));
					size.setCode(rs.getString(i++));
					String fmCode = rs.getString(i++);
					int priceFactor = rs.getInt(i++);

					// Without a finishing method the code holds the code, price factor and ID of the minimal one.
					if (finMeth.getID() == -1) {
						finMeth.setCode(fmCode.substring(0, 6).trim());
						priceFactor = Integer.parseInt(fmCode.substring(6, 12).trim());
						finMeth.setID(Long.parseLong(fmCode.substring(12)));
						sq.setPriceFactor(priceFactor);
					} else {
						finMeth.setCode(fmCode);
						sq.setPriceFactor(priceFactor);
					}

					// Each row is first tried as an update; only a NO_DATA_FOUND error means the
					// row is new and is then created. Any other SQL error closes the statements
					// and propagates.
					try {
                        updateSQCostsPBA(stmtUpd, sq, updateType);
					} catch (SQLException sqle) {
						if (sqle.getErrorCode() != ExceptionHandlerServer.NO_DATA_FOUND) {
                            DbUtils.close(stmt);
                            if (stmtUpd != null) stmtUpd.close();
							throw sqle;
						}

						pdSQCostsPBA.createInfo(trans, sq);
					}

					// existsCostPriceListsPerPlant is always false here, so this logging never
					// runs.
					if (existsCostPriceListsPerPlant && price < 0.00d) {
						logOk.addMessageLinePlusNewLine(res.getString("msgSQPBA_4") + " " + product.getCode() +
								", " + res.getString("msgSQPBA_5") + " " + size.getCode() +
								", " + res.getString("msgSQPBA_6") + " " + finMeth.getCode() +
								": " + res.getString("msgSQPBA_11"), 3);
						logFailed.addMessageLinePlusNewLine(res.getString("msgSQPBA_4") + " " + product.getCode() +
								", " + res.getString("msgSQPBA_5") + " " + size.getCode() +
								", " + res.getString("msgSQPBA_6") + " " + finMeth.getCode() +
								": " + res.getString("msgSQPBA_11"), 3);
					}
				}
			} catch (SQLException sqle) {
				// An exhausted result set is ignored; processing continues.
				if (sqle.getErrorCode() != ExceptionHandlerServer.EXHAUSTED_RESULTSET) throw sqle;
			}
		} catch(Exception ex) {
			// Every failure, including the rethrown SQL errors, is passed to the handler rather
			// than thrown directly.
			ExceptionHandlerServer.handle( ex );
		} finally {
			// Closing happens in finally so statements and the result set are released on every
			// path; a close failure is handled and not rethrown.
			try {
                DbUtils.close(rs, stmt);
                if (stmtUpd != null) stmtUpd.close();
			} catch(Exception ex2) {
				ExceptionHandlerServer.handle( ex2, " ", null, Locale.getDefault());
			}
		}
	}

    private void createSQCostsPBAResidualValue(Transaction trans,
                                               StatusQuoHeader sqHeader,
                                               long sizeStarID,
                                               ScheduledProcessLogFile logOk,
                                               ScheduledProcessLogFile logFailed)
            throws ServerArchipelException {

	
        Connection conn = trans.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtUpd = null;
        ResultSet rs = null;
        Customer customer = new Customer();
        Product product = new Product();
        SizeDefinition size = new SizeDefinition();
        FinishingMethod finMeth = new FinishingMethod();
        SQCostsPBA sq = new SQCostsPBA();
        ABSUtil.getDateFirstDayOfWeek(
                sqHeader.getStatusQuoDate());


        // Type 3 makes the prepared update set only residualvalue; it must match the type later
        // passed to updateSQCostsPBA.
        int updateType = 3;  // Residual value
        int roundingDecimals = sqHeader.getProcessBusinessUnit().getPlant().
                getCountry().getDefaultCurrency().getInvoiceAmountDecimals();
        
        try {
            //check existence of internal value history records
            stmt = conn.prepareStatement(
                "select count(ivh.internalvaluehistory_id) " +
                "\tfrom internalvaluehistory ivh " +
                "\twhere ivh.year = ? and ivh.week = ?");
            stmt.setInt(1, sqHeader.getYear());
            stmt.setInt(2, sqHeader.getWeek());

            rs = stmt.executeQuery();
            // A count query always returns exactly one row, so next() is called without a check.
            rs.next();
            boolean ivhExists = rs.getInt(1) > 0;
            rs.close();
            stmt.close();
            // When there are no history rows for this year and week, the fact is only logged to
            // both logs. Processing carries on, and the select below then yields no rows.
            if (!ivhExists) {
            
                logOk.addMessageLinePlusNewLine(res.getString("msgSQPBA_12"), 2);
                logFailed.addMessageLinePlusNewLine(
                            res.getString("msgSQPBA_12"), 2);
            }

            // One update statement is prepared and reused for every result row. It is closed in
            // the finally block.
            stmtUpd = prepareUpdateSQCostsPBA(conn, updateType);


            String sqlStatement;

            // Two halves joined with union all: unique items reach the wearer through
            // uniqueitemnonpool, while non-unique items go through wearerinventory. Any customer,
            // product, size and finishing method found in both comes back as two rows, and each
            // row adds its own share to the same sqcostspba record.
            sqlStatement =
                "select c.customer_id, p.product_id, s.sizedefinition_id, f.finishingmethod_id, \n" +
                "\t\t\t\tsum(ivh.percentage), " + dbo + "f_costprice(ca.processbusinessunit_id, ?, p.product_id, " + "\n" +
                "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\ts.sizedefinition_id, ?, f.finishingmethod_id, ?), " + "\n" +
                "\t\t\t\tc.customernumber, p.code, s.code, f.code, f.pricefactor " + "\n" +
                "\tfrom internalvaluehistory ivh, uniqueitem ui, uniqueitemnonpool uinp, " + "\n" +
                "\t\t\t\tcustomer c, product p, sizedefinition s, finishingmethod f, weareremployment we, wearer w, " + "\n" +
                "\t\t\t\tproductgroup pg, customeractivities ca " + "\n" +
                "\twhere ivh.uniqueitem_id = ui.uniqueitem_id and " + "\n" +
                "\t\t\t\tui.uniqueitem_id = uinp.uniqueitem_id and " + "\n" +
                "\t\t\t\tuinp.weareremployment_id = we.weareremployment_id and " + "\n" +
                "\t\t\t\twe.wearer_id = w.wearer_id and " + "\n" +
                "\t\t\t\tw.customer_id = c.customer_id and " + "\n" +
                "\t\t\t\tui.product_id = p.product_id and " + "\n" +
                "\t\t\t\tui.sizedefinition_id = s.sizedefinition_id and " + "\n" +
                "\t\t\t\tui.finishingmethod_id = f.finishingmethod_id and " + "\n" +
                "\t\t\t\tp.productgroup_id = pg.productgroup_id and " + "\n" +
                "\t\t\t\tpg.activity_id = ca.activity_id and " + "\n" +
                "\t\t\t\tc.customer_id = ca.customer_id and " + "\n" +
                "\t\t\t\tivh.year = ? and " + "\n" +
                "\t\t\t\tivh.week = ? and " + "\n" +
                "\t\t\t\tca.processbusinessunit_id = ?  " + "\n" +
                (checkInvoicedBU?
                " and ca.invoicebusinessunit_id = ? ":"") + "\n" +
                "\tgroup by c.customer_id, p.product_id, s.sizedefinition_id, f.finishingmethod_id, " + "\n" +
                "\t\t\t\t\t\tca.processbusinessunit_id, c.customernumber, p.code, s.code, f.code, f.pricefactor " + "\n" +

                //now add the non-uniques
                "union all " + "\n" +

                "select c.customer_id, p.product_id, s.sizedefinition_id, f.finishingmethod_id, " + "\n" +
                "\t\t\t\tsum(ivh.percentage), " + dbo+"f_costprice(ca.processbusinessunit_id, ?, p.product_id, " + "\n" +
                "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\ts.sizedefinition_id, ?, f.finishingmethod_id, ?), " + "\n" +
                "\t\t\t\tc.customernumber, p.code, s.code, f.code, f.pricefactor " + "\n" +
                "\tfrom internalvaluehistory ivh, nonuniqueitem nui, wearerinventory wi, " + "\n" +
                "\t\t\t\tcustomer c, product p, sizedefinition s, finishingmethod f, weareremployment we, wearer w, " + "\n" +
                "\t\t\t\tproductgroup pg, customeractivities ca " + "\n" +
                "\twhere ivh.nonuniqueitem_id = nui.nonuniqueitem_id and " + "\n" +
                "\t\t\t\tnui.wearerinventory_id = wi.wearerinventory_id and " + "\n" +
                "\t\t\t\twi.weareremployment_id = we.weareremployment_id and " + "\n" +
                "\t\t\t\twe.wearer_id = w.wearer_id and " + "\n" +
                "\t\t\t\tw.customer_id = c.customer_id and " + "\n" +
                "\t\t\t\twi.product_id = p.product_id and " + "\n" +
                "\t\t\t\twi.sizedefinition_id = s.sizedefinition_id and " + "\n" +
                "\t\t\t\twi.finishingmethod_id = f.finishingmethod_id and " + "\n" +
                "\t\t\t\tp.productgroup_id = pg.productgroup_id and " + "\n" +
                "\t\t\t\tpg.activity_id = ca.activity_id and " + "\n" +
                "\t\t\t\tc.customer_id = ca.customer_id and " + "\n" +
                "\t\t\t\tivh.year = ? and " + "\n" +
                "\t\t\t\tivh.week = ? and " + "\n" +
                "\t\t\t\tca.processbusinessunit_id = ? " + "\n" +
                (checkInvoicedBU?
                " and ca.invoicebusinessunit_id = ? ":"") + "\n" +
                "\tgroup by c.customer_id, p.product_id, s.sizedefinition_id, f.finishingmethod_id, " + "\n" +
                "\t\t\t\t\t\tca.processbusinessunit_id, c.customernumber, p.code, s.code, f.code, f.pricefactor";


            stmt = conn.prepareStatement(sqlStatement);

            int i = 1;
            // Placeholder order must follow the SQL text: the function's three parameters come
            // first, then year, week and process business unit, and the invoice business unit only
            // when checkInvoicedBU is set. The second half of the union repeats the same sequence,
            // so with the flag on each half takes seven values (fourteen in all), and with it off
            // six (twelve in all).
            stmt.setInt(i++, 1);
            stmt.setLong(i++, sizeStarID);
            stmt.setDate(i++, sqHeader.getStatusQuoDate());
            stmt.setInt(i++, sqHeader.getYear());
            stmt.setInt(i++, sqHeader.getWeek());
            stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
          if (checkInvoicedBU) stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());

            stmt.setInt(i++, 1);
            stmt.setLong(i++, sizeStarID);
            stmt.setDate(i++, sqHeader.getStatusQuoDate());
            stmt.setInt(i++, sqHeader.getYear());
            stmt.setInt(i++, sqHeader.getWeek());
            stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
        if (checkInvoicedBU)    stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());


            rs = stmt.executeQuery();
            try {
                while (rs.next()) {
                    // The same sq, customer, product, size and finishMeth objects are refilled for
                    // every row, so each row is written before the next one overwrites them.
                    sq.fillDefaultValues();
                    i = 1;
                    sq.setStatusQuoHeader(sqHeader);
                    customer.setID(rs.getLong(i++));
                    sq.setCustomer(customer);
                    product.setID(rs.getLong(i++));
                    sq.setProduct(product);
                    size.setID(rs.getLong(i++));
                    sq.setSizeDefinition(size);
                    finMeth.setID(rs.getLong(i++));
                    sq.setFinishingMethod(finMeth);
                    // The summed percentage is read as a long, which drops any fractional part of
                    // the sum.
                    long qty = rs.getLong(i++);
                    double price = rs.getDouble(i++);

                    // Check if price is negative
                    price = (price < 0.0? 0.0: price);
                    
                    // The summed percentage is divided by 100 to turn it into a fraction of the
                    // unit price. For example, a summed percentage of 250 and a price of 12.40
                    // give 2.5 × 12.40 = 31.00, rounded to the plant currency's invoice decimals.
                    sq.setResidualValue(ABSUtil.round(qty * price / 100,
                                                    roundingDecimals));
                    customer.setNumber(rs.getLong(i++));
                    product.setCode(rs.getString(i++));
                    size.setCode(rs.getString(i++));
                    // This column still has to be read to keep the column index in step for the
                    // price factor that follows.
                    rs.getString(i++); // finishing method code, not used
                    sq.setPriceFactor(rs.getInt(i++));
                    try {
                        // The update adds to residualvalue rather than replacing it, so a second
                        // row for the same key (one from each half of the union) sums up. A key
                        // with no record yet gets NO_DATA_FOUND from updateSQCostsPBA, and the
                        // record is then created from the same sq values.
                        updateSQCostsPBA(stmtUpd, sq, updateType);
                    } catch (SQLException sqle) {
                        if (sqle.getErrorCode() ==
                            ExceptionHandlerServer.NO_DATA_FOUND) {
                            //now create if update was not possible
                            pdSQCostsPBA.createInfo(trans, sq);
                        }
                        else{
                            throw sqle;
                        }
                    }
                }
            }
            catch (SQLException sqle) {
            	 // An exhausted result set ends the loop without error; any other SQL error is
            	 // thrown on to the outer handler.
            	 if (sqle.getErrorCode() != ExceptionHandlerServer.EXHAUSTED_RESULTSET){
            		 throw sqle;
            	 }
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
                // DbUtils.close covers rs and stmt only, so the update statement is closed
                // separately here.
                if (stmtUpd != null) {
                	stmtUpd.close();
                }
        
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e, " ", null, Locale.getDefault());
            }
        }
    }

    /**
     * Returns true when the process business unit's plant has a cost price list of the given type
     * covering the status quo date. On any error it returns false, after the error has been passed
     * to the handler.
     */
    private boolean existsCostPriceListsPerPlant(Transaction trans,
                                                 StatusQuoHeader sqHeader,
                                                 int priceType) throws
            ServerArchipelException {
        Connection conn = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean existsList;
        try {
            stmt = conn.prepareStatement(
                    "select cpp.costpricelist_id " +
                    "\tfrom costpricelistperplant cpp, businessunit b " +
                    "\twhere cpp.plant_id = b.plant_id and " +
                    "\t\t\t\tb.businessunit_id = ? and " +
                    "\t\t\t\tcpp.pricetype = ? and " +
                    "\t\t\t\t? between cpp.startdate and cpp.enddate");
            stmt.setLong(1, sqHeader.getProcessBusinessUnit().getID());
            stmt.setInt(2, priceType);
            stmt.setDate(3, sqHeader.getStatusQuoDate());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                existsList = false;
            }
            else {
                existsList = true;
            }
        } catch (Exception ex) {
            existsList = false;
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
            }
        }
        return existsList;
    }

    /**
     * Builds the update for one of four cost kinds: 0 for circulating inventory, 1 for processed,
     * 2 for sold, 3 for residual value. Any other type leaves the SET clause with only the user
     * and timestamp. The bind order in updateSQCostsPBA must match this text.
     */
    private PreparedStatement prepareUpdateSQCostsPBA(Connection conn, int type) throws
            Exception {
        String sqlSet = "";
        if (type == 0) {
            sqlSet = "circulatinginventory = circulatinginventory + ?, " +
                     "merchandisecostprice = ?,";
        }
        if (type == 1) {
            sqlSet = "processedqty = processedqty + ?, " +
                     "processingcostprice = ?,";
        }
        if (type == 2) {
            sqlSet = "soldqty = soldqty + ?, " +
                     "purchasecostprice = ?,";
        }
        if (type == 3) {
            sqlSet = "residualvalue = residualvalue + ?,";
        }

        // Each sqlSet ends with a comma so the user and timestamp assignments can follow it
        // directly.
        String sql = "update sqcostspba set " + sqlSet + " systemuser_id = ?, timestamp = ? " +
                     "where statusquoheader_id = ? and " +
                     "\t\t\tcustomer_link_id = ? and " +
                     "\t\t\tproduct_link_id = ? and " +
                     "\t\t\tsizedefinition_link_id = ? and " +
                     "\t\t\tfinishingmethod_id = ?";
        return conn.prepareStatement(sql);
    }

    /**
     * Binds the values for the given type, then the user, timestamp and five key columns, in the
     * same order as prepareUpdateSQCostsPBA.
     */
    private void updateSQCostsPBA(PreparedStatement stmt, SQCostsPBA sq, int type)
            throws SQLException {
        int i = 1;
        if (type == 0) {
            stmt.setLong(i++, sq.getCirculatingInventory());
            stmt.setDouble(i++, sq.getMerchandiseCostPrice());
        }
        if (type == 1) {
            stmt.setLong(i++, sq.getProcessedQty());
            stmt.setDouble(i++, sq.getProcessingCostPrice());
        }
        if (type == 2) {
            stmt.setLong(i++, sq.getSoldQty());
            stmt.setDouble(i++, sq.getPurchaseCostPrice());
        }
        if (type == 3) {
            stmt.setDouble(i++, sq.getResidualValue());
        }
        stmt.setLong(i++, session.getSysUserProfile().getID());
        stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));

        stmt.setLong(i++, sq.getStatusQuoHeader().getID());
        stmt.setLong(i++, sq.getCustomer().getID());
        stmt.setLong(i++, sq.getProduct().getID());
        stmt.setLong(i++, sq.getSizeDefinition().getID());
        stmt.setLong(i++, sq.getFinishingMethod().getID());

        int rows = stmt.executeUpdate();
        // When no row matched, this is reported as an SQLException with NO_DATA_FOUND so the
        // caller can insert the record instead.
        if (rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Writes plant-wide totals of processed, circulating, sold and residual value for one status
     * quo type and date into the ok log.
     */
    private void writeLogSQCostsPBA(Transaction trans,
                                    long plantID,
                                    int sqType,
                                    Date sqDate,
                                    ScheduledProcessLogFile logOk) throws
            Exception {
        Connection conn = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.prepareStatement(
                    "select sum(b.processedqty), sum(b.circulatinginventory), sum(b.soldqty), sum(b.residualvalue) " +
                    "from statusquoheader a, sqcostspba b, businessunit c " +
                    " where a.statusquoheader_id = b.statusquoheader_id and " +
                    " a.processbusinessunit_id = c.businessunit_id and " +
                    " c.plant_id = ? and a.statusquotype = ? and a.statusquodate = ? ");
            stmt.setLong(1, plantID);
            stmt.setInt(2, sqType);
            stmt.setDate(3, sqDate);
            rs = stmt.executeQuery();
            // A sum over any rows returns one row, but its columns are SQL null when nothing
            // matched. getLong and getDouble then read null as 0, so the log shows zeros.
            rs.next();
            int i = 1;

            logOk.addLineSQ(res.getString("msgSQPBA_13"), String.valueOf(rs.getLong(i++)),"");
            logOk.addLineSQ(res.getString("msgSQPBA_14"), String.valueOf(rs.getLong(i++)),"");
            logOk.addLineSQ(res.getString("msgSQPBA_15"), String.valueOf(rs.getLong(i++)),"");
            logOk.addLineSQ(res.getString("msgSQPBA_16"), String.valueOf(rs.getDouble(i++)),"");

          } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {}
        }
    }

	/**
	 * Compresses the detailed status quo information of all weeks before the last
	 * keepDetailedSQInfo weeks: the compressed rows are inserted from the compress view,
	 * the matching status quo headers are updated and the detailed
	 * (we are employment) rows are deleted.
	 */
	private void compressSQItemsAndSetsInCirculation(Transaction trans, int sqType, ScheduledProcessLogFile logOk,
	ScheduledProcessLogFile logFailed, 	int keepDetailedSQInfo) throws ServerArchipelException{
		/*SQType:
		1= SQItemInCirculation
		otherwise SQSetInCirculation
		*/
		
		Connection conn = trans.getConnection();
		PreparedStatement stmt 		= null, stmtDel = null, stmtIns = null, stmtSQ = null, stmtUpd = null;
		PreparedStatement stmtAfterCompress = null;
		PreparedStatement stmtBeforeCompress = null;
		ResultSet rs 				= null, rsSQ = null;
		ResultSet rsAfterCompress 	= null;
		ResultSet rsBeforeCompress 	= null;
		long		sysUserID 		= -1;
		long		countAfterCompress = 0;
		long		countBeforeCompress = 0;
		int			year			= 0;
		int			week			= 0;
		int			month			= 0;

		Date dateToday			= new Date(System.currentTimeMillis());
		// This is the first day of the week that lies keepDetailedSQInfo weeks back from today.
		// With keepDetailedSQInfo = 4, a run on a Wednesday goes back four weeks to that
		// Wednesday, then moves to the first day of that week. Weeks before this date are
		// compressed.
		Date compactFromDate	= ABSUtil.getDateFirstDayOfWeek(ABSUtil.getDatePlusWeeks(dateToday, (-1)* keepDetailedSQInfo));
		
		try {

			logOk.addMessageLinePlusNewLine(res.getString("msgSQ_41") + " " +  compactFromDate);

			sysUserID = trans.getSysUserID();
			//prepare stmts:
			stmtIns = prepareStmtInsert(conn, sqType);
			stmtAfterCompress = prepareStmtCountInsert(conn, sqType);
			stmtSQ = prepareStmtSelectSQ(conn, sqType);
			stmtDel = prepareStmtDelete(conn, sqType);
			stmtBeforeCompress = prepareStmtCountDelete(conn, sqType);
			stmtUpd = prepareStmtUpdate(conn, sqType);

			//prepare and execute status quo compress
			stmt = prepareStmtCompress(conn, sqType);

			// Parameters 1 and 3 both take the week-based year, not the calendar year, so the two
			// stay consistent around New Year.
			stmt.setInt(1,ABSUtil.getYearNumberOfWeek(compactFromDate));
			stmt.setInt(2,ABSUtil.getWeekNumber(compactFromDate));
			stmt.setInt(3,ABSUtil.getYearNumberOfWeek(compactFromDate));
			rs = stmt.executeQuery();

			logOk.addMessageLinePlusNewLine("");
			logOk.addMessageLinePlusNewLine(descriptionSQ[sqType]);
			// Each row is one (year, week, month) to compress. If the compress query returns
			// nothing, only the header lines and zero totals are logged.
			while ( rs.next()) {
				year = rs.getInt(1);
				week = rs.getInt(2);
				month = rs.getInt(3);
				// Weeks and months below 10 are padded to two digits, so week 5 is logged as "05".
				String line =
					"    " +  res.getString("msgSQ_43") + " ="
					+ " " + year + " "
					 + res.getString("msgSQ_44")
					+ " "
					+ (week < 10  ?  "0" + week : "" + week) + " "
					+ res.getString("msgSQ_45") + " "
					+ (month < 10 ? "0" + month : "" + month);
				// This try block covers one week only. An exception here is logged to both logs,
				// and the loop goes on with the next week.
				try {
					 // Server type 0 lets the database copy the rows in one insert-select that
					 // draws ids from the sequence with nextval. Other server types read the rows
					 // and insert them one by one with an id fetched per row.
					 if (ServerMgr.getInstance().getServerType() == 0) {
						int i = 1;
						// Positions must match the trailing ?s of the insert-select. The item
						// table has three (a flag, the user and the timestamp) followed by year
						// and week, five in all. The set table has no flag, so it takes four.
						if (sqType == 1) stmtIns.setString(i++, "N");
						stmtIns.setLong(i++, sysUserID);
						stmtIns.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
						stmtIns.setInt(i++, year);
						stmtIns.setInt(i++, week);
						stmtIns.executeUpdate();
					} else {
						// stmtSQ is only prepared for server types other than 0. It is null on
						// type 0 and must not be used there.
						stmtSQ.setInt(1,year);
						stmtSQ.setInt(2,week);
						rsSQ = stmtSQ.executeQuery();

						while (rsSQ.next()){
							int countColumns = rsSQ.getMetaData().getColumnCount();
							// Selected column i goes to insert parameter i+1, because parameter 1
							// is reserved for the new id. Items have 43 selected columns in
							// positions 2..44, and sets have 25 in positions 2..26.
							for (int i = 1; i <= countColumns; i++){
								Object o = rsSQ.getObject(i);
								// SQL nulls are bound with an explicit type rather than passing
								// the null object to setObject.
								if (rsSQ.wasNull()) stmtIns.setNull(i+1, java.sql.Types.NUMERIC);
								else			    stmtIns.setObject(i+1, o);
							}
							//set the missing values
							int i = countColumns+2;
							// The sequence name must match the table that stmtIns inserts into.
							stmtIns.setLong(1,pdSQItemInCirculation.getSequenceNextVal(trans, sqType == 1 ? "SEQ_SQITEMINCIRCULATION" : "SEQ_SQSETINCIRCULATION"));
							if (sqType == 1) stmtIns.setString(i++, "N");  //deleteflag
							stmtIns.setLong(i++, sysUserID);
							stmtIns.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
							stmtIns.executeUpdate();
						}
					}
					//set system user id and timestamp of the status quo headers of the year / week
					stmtUpd.setLong(1, sysUserID);
					stmtUpd.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
					stmtUpd.setInt(3, year);
					stmtUpd.setInt(4, week);
					stmtUpd.executeUpdate();
				
					
					// The compressed row count comes from the compress view. That is the same
					// source the insert read, so it reflects what was just written.
					stmtAfterCompress.setInt(1, year);
					stmtAfterCompress.setInt(2, week);
					rsAfterCompress = stmtAfterCompress.executeQuery();
					rsAfterCompress.next();
					
					countAfterCompress += rsAfterCompress.getLong(1);

					// Counted before stmtDel runs. Once the detailed rows are deleted, this count
					// would be 0.
					stmtBeforeCompress.setInt(1, year);
					stmtBeforeCompress.setInt(2, week);
					rsBeforeCompress = stmtBeforeCompress.executeQuery();
					rsBeforeCompress.next();

					countBeforeCompress += rsBeforeCompress.getLong(1);
					
					// Removes only rows with weareremployment_link_id set. The compressed rows
					// were inserted with that column null, so they survive this delete.
					stmtDel.setInt(1, year);
					stmtDel.setInt(2, week);
					stmtDel.executeUpdate();

					// Written only after every step for the week has succeeded.
					logOk.addMessageLinePlusNewLine(line + " " + res.getString("msgSQ_42"));

				} catch (Exception ex) {

					ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgSQ_46") + " " + descriptionSQ[sqType]);
					// The failure line goes into both logs, so the failed log alone lists every
					// week that was not compressed.
					logOk.addMessageLinePlusNewLine(res.getString("msgSQ_46") + " " + descriptionSQ[sqType] + line, 3);
					logFailed.addMessageLinePlusNewLine(res.getString("msgSQ_46") + " " + descriptionSQ[sqType] + line, 3);
				}
			}
			// The totals cover only weeks that reached each count. A week that failed early adds
			// to neither total.
			logOk.addMessageLinePlusNewLine(res.getString("msgSQ_48") + " " + countBeforeCompress + " " + res.getString("msgSQ_49") + " "
					+ res.getString("msgSQ_50") + " " + countAfterCompress + " " + res.getString("msgSQ_49")  + ".");
			// The number of rows saved, for example 120 detailed rows compressed to 30 gives 90.
			logOk.addMessageLinePlusNewLine(String.valueOf(countBeforeCompress - countAfterCompress) + " " + res.getString("msgSQ_51")  + ".");
			logOk.addMessageLinePlusNewLine("");

		} catch (Exception ex) {
			// The exception is handled here and not rethrown, so the caller returns normally even
			// if preparing the statements or the compress query fails.
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				// Closing happens in one try block, so an exception while closing one resource
				// skips closing the ones after it.
				DbUtils.close(rs,stmt);
				if (stmtDel != null) 	   stmtDel.close();
				if (stmtIns != null) 	   stmtIns.close();
				if (rsSQ != null) 		   rsSQ.close();
				if (stmtSQ != null)        stmtSQ.close();
				if (stmtUpd != null) 	   stmtUpd.close();
				if (rsBeforeCompress != null) rsBeforeCompress.close();
				if (rsAfterCompress != null) rsAfterCompress.close();
				if (stmtBeforeCompress != null) stmtBeforeCompress.close();
				if (stmtAfterCompress != null) stmtAfterCompress.close();
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
			}
		}
	}

	/**
	 * The branches must stay aligned with the parameter positions bound in
	 * compressSQItemsAndSetsInCirculation. The values variants need exactly 47 parameters for
	 * items and 28 for sets, counting id, the copied columns, and the trailing values.
	 */
	private PreparedStatement prepareStmtInsert (Connection conn, int sqType) throws Exception{
		if (sqType == 1){
			if (ServerMgr.getInstance().getServerType() == 0){
				return conn.prepareStatement (
					"insert into sqitemincirculation( " +
					"\t\t\tsqitemincirculation_id, statusquoheader_id, customer_link_id, department_link_id, distributionpoint_link_id,  " +
					"\t\t\tproduct_link_id, sizedefinition_link_id, finishingmethod_id, weareremployment_link_id, emblemtemplate_id, " +
					"\t\t\tbeyondlifetimecirc, changesperweek, cogcircinv,  " +
					"\t\t\tfreeissuedcircinv, freeseasoncircinv, maxfreeinv, maxinv, qtyassigned,  " +
					"\t\t\tqtycustomerrentstop, qtyrenteddepositstock, qtyrentedother, qtyrentedperpiece,  " +
					"\t\t\tqtyrentemblem, qtyrentstop, qtyreplacement, qtysubstitute, totalcircinv,  " +
					"\t\t\tvariationbeyondlifetimecirc, variationchangesperweek, variationcogcircinv, variationfreeissuedcircinv,  " +
					"\t\t\tvariationfreeseasoncircinv, variationmaxfreeinv, variationmaxinv, variationqtyassigned,  " +
					"\t\t\tvariationqtycustomerrentstop, variationqtyrentemblem, variationqtyrentstop,  " +
					"\t\t\tvariationqtyreplacement, variationqtysubstitute, variationrenteddepositstock,  " +
					"\t\t\tvariationrentedother, variationrentedperpiece, variationtotalcircinv,  " +
					"\t\t\tchargeafterdepreciation, systemuser_id, timestamp) " +
					" select seq_sqitemincirculation.nextval, statusquoheader_id, customer_link_id, department_link_id, distributionpoint_link_id, " +
					"       product_link_id, sizedefinition_link_id, finishingmethod_id, null, null, " +
					"\t\t\t\tbeyondlifetimecirc, changesperweek, cogcircinv,  " +
					"\t\t\t\tfreeissuedcircinv, freeseasoncircinv, maxfreeinv, maxinv, qtyassigned,  " +
					"\t\t\t\tqtycustomerrentstop, qtyrenteddepositstock, qtyrentedother, qtyrentedperpiece,  " +
					"\t\t\t\tqtyrentemblem, qtyrentstop, qtyreplacement, qtysubstitute, totalcircinv,  " +
					"\t\t\t\tvariationbeyondlifetimecirc, variationchangesperweek, variationcogcircinv, variationfreeissuedcircinv,  " +
					"\t\t\t\tvariationfreeseasoncircinv, variationmaxfreeinv, variationmaxinv, variationqtyassigned,  " +
					"\t\t\t\tvariationqtycustomerrentstop, variationqtyrentemblem, variationqtyrentstop,  " +
					"\t\t\t\tvariationqtyreplacement, variationqtysubstitute, variationrenteddepositstock,  " +
					"\t\t\t\tvariationrentedother, variationrentedperpiece, variationtotalcircinv, " +
					"\t\t\t\t?, ?, ? " +
					"\tfrom V_COMPRESS_SQITEMINCIRCULATION " +
					"\twhere year = ? and week = ?"
				);
			} else {
				return conn.prepareStatement (
					"insert into sqitemincirculation( " +
					"\t\t\tsqitemincirculation_id, statusquoheader_id, customer_link_id, department_link_id, distributionpoint_link_id,  " +
					"\t\t\tproduct_link_id, sizedefinition_link_id, finishingmethod_id, weareremployment_link_id, emblemtemplate_id, " +
					"\t\t\tbeyondlifetimecirc, changesperweek, cogcircinv,  " +
					"\t\t\tfreeissuedcircinv, freeseasoncircinv, maxfreeinv, maxinv, qtyassigned,  " +
					"\t\t\tqtycustomerrentstop, qtyrenteddepositstock, qtyrentedother, qtyrentedperpiece,  " +
					"\t\t\tqtyrentemblem, qtyrentstop, qtyreplacement, qtysubstitute, totalcircinv,  " +
					"\t\t\tvariationbeyondlifetimecirc, variationchangesperweek, variationcogcircinv, variationfreeissuedcircinv,  " +
					"\t\t\tvariationfreeseasoncircinv, variationmaxfreeinv, variationmaxinv, variationqtyassigned,  " +
					"\t\t\tvariationqtycustomerrentstop, variationqtyrentemblem, variationqtyrentstop,  " +
					"\t\t\tvariationqtyreplacement, variationqtysubstitute, variationrenteddepositstock,  " +
					"\t\t\tvariationrentedother, variationrentedperpiece, variationtotalcircinv,  " +
					"\t\t\tchargeafterdepreciation, systemuser_id, timestamp) " +
					" values (" + PersistenceDelegate .getParams(47) + ")"
				);
			}
		} else {
			if (ServerMgr.getInstance().getServerType() == 0){
				return conn.prepareStatement (
					"insert into sqsetincirculation( " +
					"\t\t\tsqsetincirculation_id, statusquoheader_id, customer_link_id, department_link_id, distributionpoint_link_id,  " +
					"\t\t\tproduct_link_id, sizedefinition_link_id, finishingmethod_id, weareremployment_link_id, " +
					"\t\t\tchangesperweek, freecircinv, freemaxinv, maxinv, numberemplcustrentstop, " +
					"\t\t\tnumberemploymentscharge, numberemploymentsfree, numberemploymentsrentstop, totalcircinv, " +
					"\t\t\tvariationemplcustrentstop, variationemploymentscharge, variationemploymentsfree, " +
					"\t\t\tvariationemploymentsrentstop, variationfreecircinv, variationfreemaxinv, " +
					"\t\t\tvariationmaxinv, variationtotalcircinv, systemuser_id, timestamp) " +
					" select seq_sqsetincirculation.nextval, statusquoheader_id, customer_link_id, department_link_id, distributionpoint_link_id, " +
					"       product_link_id, sizedefinition_link_id, finishingmethod_id, null, " +
					"\t\t\t  changesperweek, freecircinv, freemaxinv, maxinv, numberemplcustrentstop, " +
					"\t\t\t  numberemploymentscharge, numberemploymentsfree, numberemploymentsrentstop, totalcircinv, " +
					"\t\t\t  variationemplcustrentstop, variationemploymentscharge, variationemploymentsfree, " +
					"\t\t\t  variationemploymentsrentstop, variationfreecircinv, variationfreemaxinv, " +
					"\t\t\t  variationmaxinv, variationtotalcircinv, ?, ? " +
					"\tfrom V_COMPRESS_SQSETINCIRCULATION " +
					"\twhere year = ? and week = ?"
				);
			} else {
				return conn.prepareStatement (
					"insert into sqsetincirculation( " +
					"\t\t\tsqsetincirculation_id, statusquoheader_id, customer_link_id, department_link_id, distributionpoint_link_id,  " +
					"\t\t\tproduct_link_id, sizedefinition_link_id, finishingmethod_id, weareremployment_link_id, " +
					"\t\t\tchangesperweek, freecircinv, freemaxinv, maxinv, numberemplcustrentstop, " +
					"\t\t\tnumberemploymentscharge, numberemploymentsfree, numberemploymentsrentstop, totalcircinv, " +
					"\t\t\tvariationemplcustrentstop, variationemploymentscharge, variationemploymentsfree, " +
					"\t\t\tvariationemploymentsrentstop, variationfreecircinv, variationfreemaxinv, " +
					"\t\t\tvariationmaxinv, variationtotalcircinv, systemuser_id, timestamp) " +
					" values (" + PersistenceDelegate .getParams(28) + ")"
				);
			}
		}
	}

	/**
	 * Counts the compressed rows per year and week. It reads the same view as the insert, so both
	 * see the same set of rows.
	 */
	private PreparedStatement prepareStmtCountInsert (Connection conn, int sqType) throws Exception{
		if (sqType == 1){
			return conn.prepareStatement (
				"select count(statusquoheader_id) " +
				"\tfrom V_COMPRESS_SQITEMINCIRCULATION " +
				"\twhere year = ? and week = ?"
			);
		} else {
			return conn.prepareStatement (
				"select count(statusquoheader_id) " +
				"\tfrom V_COMPRESS_SQSETINCIRCULATION " +
				"\twhere year = ? and week = ?"
			);
		}
	}

	/**
	 * Returns null on server type 0, where the insert-select reads the view itself. The two
	 * literal null columns keep positions free for weareremployment_link_id and, for items,
	 * emblemtemplate_id, so select and insert columns line up one to one.
	 */
	private PreparedStatement prepareStmtSelectSQ (Connection conn, int sqType) throws Exception{
		if (sqType == 1){
			if (ServerMgr.getInstance().getServerType() == 0){
				return null;
			} else {
				return conn.prepareStatement (
					"select statusquoheader_id, customer_link_id, department_link_id, distributionpoint_link_id, " +
					"       product_link_id, sizedefinition_link_id, finishingmethod_id, null, null, " +
					"\t\t\t\tbeyondlifetimecirc, changesperweek, cogcircinv,  " +
					"\t\t\t\tfreeissuedcircinv, freeseasoncircinv, maxfreeinv, maxinv, qtyassigned,  " +
					"\t\t\t\tqtycustomerrentstop, qtyrenteddepositstock, qtyrentedother, qtyrentedperpiece,  " +
					"\t\t\t\tqtyrentemblem, qtyrentstop, qtyreplacement, qtysubstitute, totalcircinv,  " +
					"\t\t\t\tvariationbeyondlifetimecirc, variationchangesperweek, variationcogcircinv, variationfreeissuedcircinv,  " +
					"\t\t\t\tvariationfreeseasoncircinv, variationmaxfreeinv, variationmaxinv, variationqtyassigned,  " +
					"\t\t\t\tvariationqtycustomerrentstop, variationqtyrentemblem, variationqtyrentstop,  " +
					"\t\t\t\tvariationqtyreplacement, variationqtysubstitute, variationrenteddepositstock,  " +
					"\t\t\t\tvariationrentedother, variationrentedperpiece, variationtotalcircinv " +
					"\tfrom V_COMPRESS_SQITEMINCIRCULATION " +
					"\twhere year = ? and week = ?"
				);
			}
		} else {
			if (ServerMgr.getInstance().getServerType() == 0){
				return null;
			} else {
				return conn.prepareStatement (
					"select statusquoheader_id, customer_link_id, department_link_id, distributionpoint_link_id, " +
					"       product_link_id, sizedefinition_link_id, finishingmethod_id, null, " +
					"\t\t\t  changesperweek, freecircinv, freemaxinv, maxinv, numberemplcustrentstop, " +
					"\t\t\t  numberemploymentscharge, numberemploymentsfree, numberemploymentsrentstop, totalcircinv, " +
					"\t\t\t  variationemplcustrentstop, variationemploymentscharge, variationemploymentsfree, " +
					"\t\t\t  variationemploymentsrentstop, variationfreecircinv, variationfreemaxinv, " +
					"\t\t\t  variationmaxinv, variationtotalcircinv " +
					"\tfrom V_COMPRESS_SQSETINCIRCULATION " +
					"\twhere year = ? and week = ?"
				);
			}
		}
	}

	/**
	 * The delete and its count in prepareStmtCountDelete must keep the same WHERE clause, or the
	 * logged before-compress total stops matching what was removed.
	 */
	private PreparedStatement prepareStmtDelete (Connection conn, int sqType) throws Exception{
		if (sqType == 1){
			return conn.prepareStatement (
				"delete from sqitemincirculation " +
				" where weareremployment_link_id is not null and " +
				"       exists (select s.statusquoheader_id from statusquoheader s " +
				"\t  \t\t\t\t\t\twhere s.statusquoheader_id = sqitemincirculation.statusquoheader_id and " +
				"                     s.year = ? and s.week = ?)"
			);
		} else {
			return conn.prepareStatement (
				"delete from sqsetincirculation " +
				" where weareremployment_link_id is not null and " +
				"       exists (select s.statusquoheader_id from statusquoheader s " +
				"\t  \t\t\t\t\t\twhere s.statusquoheader_id = sqsetincirculation.statusquoheader_id and " +
				"                     s.year = ? and s.week = ?)"
			);
		}
	}

	private PreparedStatement prepareStmtCountDelete (Connection conn, int sqType) throws Exception{
		if (sqType == 1){
			return conn.prepareStatement (
				"select count(sqitemincirculation_id) from sqitemincirculation " +
				" where weareremployment_link_id is not null and " +
				"       exists (select s.statusquoheader_id from statusquoheader s " +
				"\t  \t\t\t\t\t\twhere s.statusquoheader_id = sqitemincirculation.statusquoheader_id and " +
				"                     s.year = ? and s.week = ?)"
			);
		} else {
			return conn.prepareStatement (
				"select count(sqsetincirculation_id) from sqsetincirculation " +
				" where weareremployment_link_id is not null and " +
				"       exists (select s.statusquoheader_id from statusquoheader s " +
				"\t  \t\t\t\t\t\twhere s.statusquoheader_id = sqsetincirculation.statusquoheader_id and " +
				"                     s.year = ? and s.week = ?)"
			);
		}
	}

	/**
	 * Touches only the headers of the given year and week that still own detailed rows of this
	 * sqType.
	 */
	private PreparedStatement prepareStmtUpdate (Connection conn, int sqType) throws Exception{
		if (sqType == 1){
			return conn.prepareStatement (
				"update statusquoheader set systemuser_id = ?, timestamp = ? " +
				" where year = ? and week = ? and " +
				"       exists (select sqi.statusquoheader_id from sqitemincirculation sqi " +
				"       \t\t\t\twhere sqi.statusquoheader_id = statusquoheader.statusquoheader_id and " +
				"                      sqi.weareremployment_link_id is not null)"
			);
		} else {
			return conn.prepareStatement (
				"update statusquoheader set systemuser_id = ?, timestamp = ? " +
				" where year = ? and week = ? and " +
				"       exists (select sqs.statusquoheader_id from sqsetincirculation sqs " +
				"       \t\t\t\twhere sqs.statusquoheader_id = statusquoheader.statusquoheader_id and " +
				"                      sqs.weareremployment_link_id is not null)"
			);
		}
	}

  
  
  /**
   * Lists the periods at or before the given week that still hold rows linked to a wearer
   * employment, newest first; type 1 checks items, every other type checks sets.
   */
  private PreparedStatement prepareStmtCompress(Connection conn, int sqType) throws Exception
  {
    if (sqType == 1)
      return conn.prepareStatement(
      "select distinct s.year, s.week, s.month, s.year*100 + s.week "+
      "\tfrom statusquoheader s "+
      "\twhere ((s.year = ? and s.week <= ?) or s.year < ?) and "+
      "\t\t\t\texists (select sqi.statusquoheader_id from sqitemincirculation sqi "+
      "\t\t\t\t\t\t\t\t\twhere sqi.statusquoheader_id = s.statusquoheader_id and  "+
      "\t\t\t\t\t\t\t\t\t\t\t\tsqi.weareremployment_link_id is not null) "+
      "\torder by s.year*100 + s.week desc");    
    else
      return conn.prepareStatement(
      "select distinct s.year, s.week, s.month, s.year*100 + s.week "+
      "\tfrom statusquoheader s "+
      "\twhere ((s.year = ? and s.week <= ?) or s.year < ?) and "+
      "\t\t\t\texists (select sqs.statusquoheader_id from sqsetincirculation sqs "+
      "\t\t\t\t\t\t\t\t\twhere sqs.statusquoheader_id = s.statusquoheader_id and  "+
      "\t\t\t\t\t\t\t\t\t\t\t\tsqs.weareremployment_link_id is not null) "+
      "\torder by s.year*100 + s.week desc");
  }

  private void cleanUpSQ(Transaction trans, ScheduledProcessLogFile logOk, ScheduledProcessLogFile logFailed, int keepSQInfo) throws ServerArchipelException
  {
    Connection conn = trans.getConnection();
    PreparedStatement stmt = null;    
    PreparedStatement stmtDel = null;
    ResultSet rs = null;
    
    int sqType=-1;
 
    // Example: with keepSQInfo = 4 the date is moved back four weeks from today and then to the
    // first day of that week; every header in that week or earlier is removed.
    Date deleteFromDate = ABSUtil.getDateFirstDayOfWeek(ABSUtil.getDatePlusWeeks(new Date(System.currentTimeMillis()), -1 * keepSQInfo));

    try
    {
      logOk.addMessageLinePlusNewLine(res.getString("msgSQ_39")+" "+deleteFromDate);
      stmtDel = conn.prepareStatement("delete from statusquoheader where statusquotype = ? and year = ? and week = ?");  
      
       
      // Selects each type, year and week at or before the cut-off: earlier years entirely, plus
      // weeks up to the cut-off week in its own year.
      stmt = conn.prepareStatement(
         "select distinct s.statusquotype, s.year, s.week, s.month, s.year*100 + s.week "+
         "\tfrom statusquoheader s "+
         "\twhere ((s.year = ? and s.week <= ?) or s.year < ?) "+
         "\torder by s.statusquotype, s.year*100 + s.week desc");

      // The year of the week is used rather than the calendar year, so a week crossing the year
      // boundary is matched under the year it belongs to.
      stmt.setInt(1, ABSUtil.getYearNumberOfWeek(deleteFromDate));
      stmt.setInt(2, ABSUtil.getWeekNumber(deleteFromDate));
      stmt.setInt(3, ABSUtil.getYearNumberOfWeek(deleteFromDate)); 
      rs = stmt.executeQuery(); 
      
      int index = 0;
      while (rs.next())
      {
        int type = rs.getInt(1);
        int year = rs.getInt(2);
        int week = rs.getInt(3);
        int month = rs.getInt(4);
        
        String line = "    "+res.getString("msgSQ_43")+" ="+" "+year+" "+res.getString("msgSQ_44")+" "+(week < 10 ? "0"+week : ""+week)+
                            " "+res.getString("msgSQ_45")+" "+(month < 10 ? "0"+month : ""+month);
        
        // Writes a heading whenever the type changes; the query sorts by type first, so each type
        // gets one heading.
        if (sqType != type)
        {
          logOk.addMessageLinePlusNewLine("");
          logOk.addMessageLinePlusNewLine(this.descriptionSQ[type]);
        }
          
        sqType = type;
        try 
        {
          stmtDel.setInt(1, type);
          stmtDel.setInt(2, year);
          stmtDel.setInt(3, week);
          stmtDel.executeUpdate(); 
   
          logOk.addMessageLinePlusNewLine(line+" "+res.getString("msgSQ_40"));
          // Commits every 1000 deletions to keep each unit of work bounded; deletions after the
          // last full batch are left to whoever ends the transaction.
          if (++index == 1000)
          {
            trans.commit();
            index = 0;
          }
        } 
        catch (Exception ex)
        {
          ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgSQ_47")+" "+this.descriptionSQ[type]);
          logOk.addMessageLinePlusNewLine(res.getString("msgSQ_47")+" "+this.descriptionSQ[type]+line, 3);
          logFailed.addMessageLinePlusNewLine(res.getString("msgSQ_47")+" "+this.descriptionSQ[type]+line, 3);
        }   
      }
    }
    catch (Exception ex)
    {
  	  ExceptionHandlerServer.handle(ex);
    }
    finally
    {
      try 
       {
         DbUtils.close(rs, stmt);
         if(stmtDel!=null)
        	 stmtDel.close();
       }
       catch (Exception e) 
       {
         ExceptionHandlerServer.handle(e, " ", null, Locale.getDefault());
       }       
    }
  }

  
  // Maps process ids onto the slots of the status quo description array
  private void fillDescriptionSQ(ArrayList processes, String[] desc)
  {
    if (processes == null|| processes.size() < 1)
    	return;
    obvatia.bl.applicationaccess.Process process;
    for (Iterator it = processes.iterator(); it.hasNext();)
    {
      process	= (obvatia.bl.applicationaccess.Process)it.next();	
      switch ((int)process.getID())
      {
        case 1: desc[1] = process.getDescription(); break;
        case 2: desc[2] = process.getDescription(); break;
        case 3: desc[3] = process.getDescription(); break;
        case 4: desc[4] = process.getDescription(); break;
        case 6: desc[7] = process.getDescription(); break;
        case 23: desc[5] = process.getDescription(); break;
        case 24: desc[6] = process.getDescription(); break;
        case 30: desc[8] = process.getDescription(); break;
        case 36: desc[9] = process.getDescription(); break;
        case 38: desc[11] = process.getDescription(); break;
        case 39: desc[10] = process.getDescription(); break;
        case 71: desc[14]= process.getDescription(); break;
        case 72: desc[15]= process.getDescription(); break;
        case 88: desc[16]= process.getDescription(); break;
     }
    }    
  }

  
  private PreparedStatement prepareStoreInfoSQItemInCirculation(Connection conn)
  throws Exception
  {
    return conn.prepareStatement(
        "update SQITEMINCIRCULATION set  maxinv = ?, totalcircinv = ?, changesperweek = ?, maxfreeinv = ?,  "+
          "\tqtyrentedperpiece = ?, qtyrentedother = ?, freeissuedcircinv = ?, cogcircinv = ?,  "+
          "\tfreeseasoncircinv = ?, beyondlifetimecirc = ?,  "+
          "\tsystemuser_id = ?, timestamp = ?, qtycustomerrentstop = ?, qtyrentstop = ?, "+
          "\temblemtemplate_id = ?, qtyrentemblem = ?, qtyreplacement = ?,  qtyassigned = ?, qtyRentedDepositStock = ?,  " +
          "qtySubstitute = ?, chargeAfterDepreciation = ? " +      
          "  where sqitemincirculation_id = ?");
  }

  
  /**
   * The parameters are bound in the order of the columns in prepareStoreInfoSQItemInCirculation;
   * adding a column means changing both places in step.
   */
  public void storeInfoSQItemInCirculation(Transaction trans, Connection conn,  PreparedStatement stmt, PersistentObject po, long sysUserID)
  throws Exception
  {
    SQItemInCirculation sqitemincirculation= (SQItemInCirculation)po;
    int i=1;
    stmt.setLong(i++, sqitemincirculation.getMaxInv());
    stmt.setLong(i++, sqitemincirculation.getTotalCircInv());
    stmt.setLong(i++, sqitemincirculation.getChangesPerWeek());
    stmt.setLong(i++, sqitemincirculation.getMaxFreeInv());
    stmt.setLong(i++, sqitemincirculation.getQtyRentedPerPiece());
    stmt.setLong(i++, sqitemincirculation.getQtyRentedOther());
    stmt.setLong(i++, sqitemincirculation.getFreeIssuedCircInv());
    stmt.setLong(i++, sqitemincirculation.getCogCircInv());
    stmt.setLong(i++, sqitemincirculation.getFreeSeasonCircInv());
    stmt.setLong(i++, sqitemincirculation.getBeyondLifeTimeCirc());

    stmt.setLong(i++, sysUserID);
    // Each update is stamped with the current time and the given user.
    stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()) );
    stmt.setLong(i++, sqitemincirculation.getQtyCustomerRentStop());
    stmt.setLong(i++, sqitemincirculation.getQtyRentStop());
    // An item without an emblem template stores NULL instead of an id.
    if (sqitemincirculation.getEmblemTemplate() == null){
    	stmt.setNull(i++, Types.NUMERIC);
    } else {
    	stmt.setLong(i++, sqitemincirculation.getEmblemTemplate().getID());
    }
    stmt.setLong(i++, sqitemincirculation.getQtyRentEmblem());
    stmt.setLong(i++, sqitemincirculation.getQtyReplacement());    
    stmt.setLong(i++, sqitemincirculation.getQtyAssigned());
    stmt.setLong(i++, sqitemincirculation.getQtyRentedDepositStock());  
    stmt.setLong(i++, sqitemincirculation.getQtySubstitute());  	          
    // The flag is stored as the character Y or N.
    stmt.setString(i++, sqitemincirculation.isChargeAfterDepreciation() ? "Y" : "N");  
    stmt.setLong(i++, po.getID());
    stmt.execute();        
  }

  private PreparedStatement prepareStoreInfoSQItemInCirculationVariation(Connection conn)
  throws Exception
  {
    return conn.prepareStatement(
        "update SQITEMINCIRCULATION set  variationmaxinv = ?, "+
          "variationtotalcircinv = ?, " +
          "variationchangesperweek = ?, " +
          "variationmaxfreeinv = ?,  "+
          "\tvariationrentedperpiece = ?, " +
          "variationrentedother = ?, " +
          "variationfreeissuedcircinv = ?, " +
          "variationcogcircinv = ?,  " +
          "variationfreeseasoncircinv = ?, " +
          "variationbeyondlifetimecirc = ?,  "+
          "\tsystemuser_id = ?, " +
          "timestamp = ?, " +
          "variationqtycustomerrentstop = ?, " +
          "variationqtyrentstop = ?,  "+
          "\tvariationqtyrentemblem = ?, " +
          "variationqtyreplacement = ?,  " +
          "variationqtyassigned = ?," +
          " variationRentedDepositStock = ?," +
          " variationQtySubstitute = ?," +
          " variationrentedperpiecepool = ?," +
          " variationQtyRentedReturnRent = ?" +
          "   where sqitemincirculation_id = ?");
  }

  
  /**
   * The parameters are bound in the order of the columns in
   * prepareStoreInfoSQItemInCirculationVariation; the two must be changed together.
   */
  public void storeInfoSQItemInCirculationVariation(Transaction trans, Connection conn,  PreparedStatement stmt, PersistentObject po, long sysUserID)
  throws Exception
  {
    SQItemInCirculation sqitemincirculation= (SQItemInCirculation)po;
    int i=1;
    stmt.setLong(i++, sqitemincirculation.getVariationMaxInv());
    stmt.setLong(i++, sqitemincirculation.getVariationTotalCircInv());
    stmt.setLong(i++, sqitemincirculation.getVariationChangesPerWeek());
    stmt.setLong(i++, sqitemincirculation.getVariationMaxFreeInv());
    stmt.setLong(i++, sqitemincirculation.getVariationRentedPerPiece());
    stmt.setLong(i++, sqitemincirculation.getVariationRentedOther());
    stmt.setLong(i++, sqitemincirculation.getVariationFreeIssuedCircInv());
    stmt.setLong(i++, sqitemincirculation.getVariationCogCircInv());
    stmt.setLong(i++, sqitemincirculation.getVariationFreeSeasonCircInv());
    stmt.setLong(i++, sqitemincirculation.getVariationBeyondLifeTimeCirc());

    stmt.setLong(i++, sysUserID);
    stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()) );
    stmt.setLong(i++, sqitemincirculation.getVariationQtyCustomerRentStop());
    stmt.setLong(i++, sqitemincirculation.getVariationQtyRentStop());
    stmt.setLong(i++, sqitemincirculation.getVariationQtyRentEmblem());
    stmt.setLong(i++, sqitemincirculation.getVariationQtyReplacement());
    stmt.setLong(i++, sqitemincirculation.getVariationQtyAssigned());
    stmt.setLong(i++, sqitemincirculation.getVariationRentedDepositStock());
    stmt.setLong(i++, sqitemincirculation.getVariationQtySubstitute());
    stmt.setLong(i++, sqitemincirculation.getVariationRentedPerPiecePool());
    stmt.setLong(i++, sqitemincirculation.getVariationQtyRentedReturnRent());
    stmt.setLong(i++, po.getID());
    stmt.execute();        
  }

  /**
   * Links an AR transaction to the status quo header through a new commission record and marks the
   * transaction as calculated. The mark is stored only after the record was created.
   */
  private void updateARTransaction_SQCommission(Transaction trans, StatusQuoHeader sqHeader, ARTransaction arTrans) throws ServerArchipelException
  {
    SQCommission sqComm = new SQCommission();
    boolean updateAR = false;
    try
    {
      sqComm.setStatusQuoHeader(sqHeader);
      sqComm.setARTransaction(arTrans); 
      pdSQCommission.create(trans, sqComm);
      updateAR = true;
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handleWithLogOnly(ex, "Error when create SQCommission - record ARTrans will not skiped");
      // On failure the half-made record is removed unless the transaction is already marked; any
      // error from that removal is ignored, and the transaction stays unmarked so a later run
      // picks it up again.
      try
      {
        if (!arTrans.isCommissionCalculated())
          pdSQCommission.remove(trans, sqComm);
      }
      catch (Exception e) {}
    }    
    if (updateAR)
    {
      arTrans.setCommissionCalculated(true);
      pdARTransaction.store(trans, arTrans);
    }
  }

      
  private void createSQCommission(Transaction trans, StatusQuoHeader sqHeader, ScheduledProcessLogFile logOk, ScheduledProcessLogFile logFailed) throws ServerArchipelException
  {
    Connection conn = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
      String sqlSelect = 
       "select ar.artransaction_id, ar.businessunit_id, ar.deltocustomer_link_id, ard.turnovergroup_id, "+
       "       coalesce ((select pt.commissionpercentage from plantturnovergroup pt, businessunit bu "+
       "                  where pt.plant_id = bu.plant_id and bu.businessunit_id = ar.businessunit_id "+
       "                        and pt.turnovergroup_id = ard.turnovergroup_id), 0) plant_commission, "+
       
       "       ar.invoiceheader_id, nvl(ih.route_id, r.route_id) "+
       "       , drv.employee_id, " +
       "        coalesce ((select et.commissionpercentage from employeeturnovergroup et "+
       "                   where et.employee_id = drv.employee_id and et.turnovergroup_id = ard.turnovergroup_id) "+
       "                         , 0) drv_employee_commission "+
       
       "       , cc.contractspercustomer_id "+
       "       , (case when cc.commissionpayablesales = 'Y' then cc.salesemployee_id else null end) salesemployee_id, " +
       "        coalesce ((select et.commissionpercentage from employeeturnovergroup et "+
       "                   where et.employee_id = cc.salesemployee_id and et.turnovergroup_id = ard.turnovergroup_id) "+
       "                         , 0) sls_employee_commission "+
       
       "       , (case when cc.commissionpayableaccmngr = 'Y' then cc.accountmanager_id else null end) accountmanager_id, " +
       "        coalesce ((select et.commissionpercentage from employeeturnovergroup et "+
       "                   where et.employee_id = cc.accountmanager_id and et.turnovergroup_id = ard.turnovergroup_id) "+
       "                         , 0) acc_employee_commission ";
       
      String sqlFromUSInvoice = 
        "from artransactiontype art, artransaction ar left outer join artransactiondetail ard on ar.artransaction_id = ard.artransaction_id "+
        "                       left outer join contractspercustomer cc on cc.customer_id = ar.deltocustomer_link_id "+
        "                                       and cc.dateactive <= ar.artransactiondate and cc.dateinactive >= ar.artransactiondate "+
        "                                       and ((cc.commissionpayablesales = 'Y' and cc.salesemployee_id is not null) or "+
        "                                            (cc.commissionpayableaccmngr = 'Y' and cc.accountmanager_id is not null)), "+
        "     invoiceheader ih left outer join (route r join employee drv on drv.employee_id = r.driver_id) "+
        "                                 on ih.route_id = r.route_id and r.commissionpayabledriver = 'Y' ";
        
      String sqlFromPeriodicalInvoice = 
        "from artransactiontype art, artransaction ar left outer join artransactiondetail ard on ar.artransaction_id = ard.artransaction_id "+
        "                       left outer join contractspercustomer cc on cc.customer_id = ar.deltocustomer_link_id "+
        "                                       and cc.dateactive <= ar.artransactiondate and cc.dateinactive >= ar.artransactiondate "+
        "                                       and ((cc.commissionpayablesales = 'Y' and cc.salesemployee_id is not null) or "+
        "                                            (cc.commissionpayableaccmngr = 'Y' and cc.accountmanager_id is not null)), "+
        "  invoiceheader ih left outer join (routestop rs join (route r join employee drv "+
        "                                                     on drv.employee_id = r.driver_id and r.commissionpayabledriver = 'Y') "+
        "                                    on r.route_id = rs.route_id ) " +
        "                   on ih.deltocustomer_link_id = rs.customer_id ";
        

      // Column 1 is the AR transaction id and column 4 the turnover group, so all rows of one AR
      // transaction arrive together and each group's rows follow one another; the loop below only
      // detects a new AR transaction or group by comparing with the previous row, so changing this
      // order would reload objects and repeat commissions.
      String orderBy = "order by 1 asc, 4 asc, 10 desc ";

      String sqlWhere =
        "where ar.commissioncalculated = 'N' "+
        "      and ar.debitcredit = 'D' "+
        "      and ar.artransactiontype_id = art.artransactiontype_id and art.typenumber = 1 "+
        "      and ar.invoiceheader_id = ih.invoiceheader_id "+
        "      and ar.businessunit_id = ? ";
    
      // Both halves use the same select list and where clause, so the business unit parameter
      // appears twice; the second half finds the route through the customer's route stop and is
      // used only when the invoice has no route of its own.
      String sqlStatement =  sqlSelect + sqlFromUSInvoice + sqlWhere
                             + " union " +
                             sqlSelect + sqlFromPeriodicalInvoice +  sqlWhere
                             + " and ih.route_id is null and rs.dateactive <= ar.artransactiondate and rs.dateinactive > ar.artransactiondate "
                             + orderBy;
      
      stmt = conn.prepareStatement(sqlStatement);
      stmt.setLong(1, sqHeader.getProcessBusinessUnit().getID());
      // Binds the same business unit for the second half of the union.
      stmt.setLong(2, sqHeader.getProcessBusinessUnit().getID());
      rs = stmt.executeQuery();
      
      long lastARTrans = -1;
      long lastTG = -1;
      
      ARTransaction arTrans = null;
      TurnoverGroup tgr = null;
      long id = -1;
      
      Employee driver = null;
      double driverCommission = 0;
      Employee sales = null;
      double salesCommission = 0;
      Employee manager = null;
      double managerCommission = 0;

      boolean newAR = false;
      boolean newTG = false;
      double plantCommission = 0;
      while (rs.next())
      {
        id = rs.getLong(1);
        // A new AR transaction is loaded only when the id differs from the previous row, e.g. ids
        // 5, 5, 7 load 5 once and 7 once.
        newAR = lastARTrans != id ? true : false;      
      
        if (newAR)
        {
          lastARTrans = id;
          arTrans = new ARTransaction(id);
          pdARTransaction.loadInfo(trans, arTrans);
        }
          
        id = rs.getLong(4);
        if (rs.wasNull())
        {
          newTG = false;
          lastTG = -1;
          tgr = null;
          if (newAR)
            updateARTransaction_SQCommission(trans, sqHeader, arTrans);

          continue;
        } 
        
        // The id must be zero or more to count as a new group; a negative id keeps the previous
        // group.
        newTG = lastTG != id && id >= 0;
        if (newTG)
        {
          lastTG = id;
          tgr = new TurnoverGroup(id);
          
        }
        plantCommission = rs.getDouble(5);
        
        // Driver, sales and manager commissions are built once per new AR transaction or new
        // turnover group; further rows of the same pair only refresh the plant percentage.
        if (newTG || newAR)
        {
          id = rs.getLong(8);
          if (rs.wasNull())
          {
            driver = null;
            driverCommission = 0;
          }
          else
          {
            driver = new Employee(id);           
            driverCommission = rs.getDouble(9);
          }

          id = rs.getLong(11);
          if (rs.wasNull())
          {
            sales = null;
            salesCommission = 0;
          }
          else
          {
            sales = new Employee(id);
            salesCommission = rs.getDouble(12);
          }
          
          id = rs.getLong(13);
          if (rs.wasNull())
          {
          	manager = null;
            managerCommission = 0;
          }
          else
          {
            manager = new Employee(id);
            managerCommission = rs.getDouble(14);
          }
          
          // When at least one employee is present and creating the commissions fails, the rest of
          // this row is skipped, so an AR transaction whose first row fails is not linked to the
          // header or marked as calculated here.
          if ((driver != null || sales != null || manager != null) && !createARCommissions(trans, 
                  arTrans, tgr, driver, sales, manager, 
                  plantCommission, driverCommission, salesCommission, managerCommission))
            continue;
        }
                
        // Linking and marking happen only on the first row of each AR transaction, so later rows
        // of it never create a second link.
        if (newAR)
          updateARTransaction_SQCommission(trans, sqHeader, arTrans);
      }
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handle(ex);
    }
    finally
    {
      try 
       {
         DbUtils.close(rs, stmt);
       }
       catch (Exception e) 
       {
       }       
    }
  }

  
/**
 * Method used to create new status quo commission extensions 
 * @param sqHeader the status quo header that is processed
 * @throws ServerArchipelException
 */
  private void createSQCommissionExtension(Transaction trans,
                                           StatusQuoHeader sqHeader,
                                           ScheduledProcessLogFile logOk,
                                           ScheduledProcessLogFile logFailed) throws ServerArchipelException {
    Connection         conn = trans.getConnection();
    PreparedStatement  stmt = null;
    ResultSet          rs   = null; 
    // The header is loaded before any work, so the update at the end of the loop receives it
    // filled in.
    pdStatusQuoHeader.load(trans, sqHeader);
    // get decimals from country, default is 2
    int roundingDecimals = 2;
    // With no country on the plant, amounts round to 2 decimals. The country is loaded before its
    // default currency is read.
    if (session.getCurrentBusinessUnit().getPlant().getCountry() != null) {
        pdCountry.load(trans, session.getCurrentBusinessUnit().getPlant().getCountry());
        roundingDecimals = session.getCurrentBusinessUnit().getPlant().getCountry().
                            getDefaultCurrency().getInvoiceAmountDecimals();
    }
    
    try {
      //select all AR transactions for the current plant whose commission was not calculated before
      String sqlStatement = "select art.artransaction_id\n"+
      "  from artransaction art, businessunit bu\n"+
      " where art.businessunit_id = bu.businessunit_id\n"+
      "   and art.commissioncalculated = 'N'\n"+
      "   and bu.plant_id = ?\n";
      
      stmt = conn.prepareStatement(sqlStatement);
      stmt.setLong(1, session.getCurrentBusinessUnit().getPlant().getID());
      
      rs = stmt.executeQuery();
      while(rs.next()) {
        long artID = rs.getLong(1);
        // A NULL id reads as 0 through getLong, so such rows are skipped before anything is
        // loaded.
        if (artID == 0) continue;
        //load AR transaction
        ARTransaction arTransaction = new ARTransaction(artID);
        pdARTransaction.load(trans, arTransaction);
        // Only transactions with a positive invoice header id and a delivery customer get sales
        // person commission. All other transactions still go on to the driver commission step
        // below and to the final update.
        if(arTransaction.getInvoiceHeader() != null && arTransaction.getInvoiceHeader().getID() > 0 && arTransaction.getDelToCustomerLink() != null) {
         
            //load invoice header
            pdInvoiceHeader.load(trans, arTransaction.getInvoiceHeader());
             
            int contratUsage = pdCustomer.getCustomerContractType(trans, arTransaction.getDelToCustomerLink().getID());
          
            ContractsPerCustomer cpc = null;
            ArrayList contractsList = new ArrayList();
            
            // A contract type of 0 means one active contract per customer, looked up for the
            // transaction date. Any other value loads the list of contracts valid for commission
            // extension. When the type is 0 but no active contract exists, cpc stays null and the
            // list stays empty. The else branch then runs, and only product lines that match the
            // customer product list can earn commission.
            if (contratUsage == 0) {
              cpc = pdContractsPerCustomer.getActiveContract(trans, arTransaction.getDelToCustomerLink().getID(),
                                                             arTransaction.getArtransactionDate());
            }
            else {
              contractsList = pdContract.getContractsForCommissionExtension(trans, arTransaction.getDelToCustomerLink().getID(),
                                                             arTransaction.getArtransactionDate());
            }
           
            // get IL lines for invoice header and check if commission could be popuated on invoice line.
            if(cpc != null) {
         
              String sqlInvoiceLines = "select il.invoiceline_id,\n"+
                                       "       il.invoicelinetype_id,\n"+
                                       "       il.turnovergroup_id,\n"+
                                       "       il.amount,\n"+
                                       "       il.billedqty,\n"+
                                       "       ilp.product_link_id,\n"+
                                       "       ilp.sizedefinition_link_id,\n"+
                                       "       ilp.finishingmethod_id,\n"+
                                       "       il.price\n"+
                                       "  from invoiceline il\n"+
                                       "  left outer join invoicelineproduct ilp\n"+
                                       "    on ilp.invoiceline_id = il.invoiceline_id\n"+
                                       " where il.invoiceheader_id = ?";
              //load invoice lines for this invoice header
              PreparedStatement stmtIL = conn.prepareStatement(sqlInvoiceLines);
              stmtIL.setLong(1, arTransaction.getInvoiceHeader().getID());
       
              ResultSet rsIL = stmtIL.executeQuery();
              ArrayList commissionsDetails = new ArrayList();
              while (rsIL.next()) {
                // before create commision, check turnover group for commission
                boolean isCommission = false;
                // Defaults of -1 and 0 are overwritten for every row, because each column is read
                // unconditionally.
                long ilTurnoverGroupID = -1;
                long ilProductID = -1;
                long ilSizeDefinitionID = -1;
                long ilFinishingMethodID = -1;
                double ilPrice = 0;
                
                // The index must follow the select column order: id, line type, turnover group,
                // amount, billed qty, product, size definition, finishing method, price.
                int index = 1;
                long ilID = rsIL.getLong(index++);
                long ilInvoiceLineTypeID = rsIL.getLong(index++);
                InvoiceLineType ilt = new InvoiceLineType(ilInvoiceLineTypeID);
                pdInvoiceLineType.load(trans,ilt);
                ilTurnoverGroupID = rsIL.getLong(index++);
                double ilAmount = rsIL.getDouble(index++);
                double ilBilledQty = rsIL.getDouble(index++);
                ilProductID = rsIL.getLong(index++);
                ilSizeDefinitionID = rsIL.getLong(index++);
                ilFinishingMethodID = rsIL.getLong(index++);
                ilPrice = rsIL.getDouble(index++);
                
                EmployeeTurnoverGroup empTG = null;
                
                // if pid, sd and fm are set, first check for customer product list. If employee has commission for turnover group 
                //create a commission detail line  
                if(ilProductID > 0 && ilSizeDefinitionID > 0 && ilFinishingMethodID > 0) {
                  // check customer product list
                  ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(trans,
                                                                                                   arTransaction.getArtransactionDate(),
                                                                                                   arTransaction.getDelToCustomerLink().getID(),
                                                                                                   ilProductID,
                                                                                                   ilSizeDefinitionID,
                                                                                                   ilFinishingMethodID);
                  // The product list entry must exist, be marked commission payable, and have a
                  // commission end date that compares greater than the transaction date. Otherwise
                  // empTG stays null and the line earns no commission.
                  if(plpc != null && plpc.isCommissionPayable() &&
                     ABSUtil.compareSQLDates(plpc.getCommissionEndDate(), 
                                             arTransaction.getArtransactionDate()) > 0) {
                    //check if commision can be populated for this turnover group
                    empTG = getEmployeeTurnoverGrup(trans, plpc.getSalesPerson().getID(), ilTurnoverGroupID);
                    if(empTG != null) {
                      if(empTG.getCommissionPercentage() > 0) { 
                        isCommission = true;
                      }
                    }
                  }
                }
                else { //if pid, sd or fm are not set, it means we do not have a product, so we should not check the Customer Product List 
                  //get from commission contract.
                  if(cpc.getSalesPerson() != null && ilTurnoverGroupID > 0) {
                    // Without a sales person on the contract, or with a turnover group id that is
                    // not positive, empTG stays null and the line earns no commission.
                    empTG = getEmployeeTurnoverGrup(trans, cpc.getSalesPerson().getID(), ilTurnoverGroupID);
                  }
                  if(empTG != null) {
                    if(empTG.getCommissionPercentage() > 0) { 
                      isCommission = true;
                    }
                  }
                }
                
                if (isCommission) {
                  // Product lines of invoice line type 5 earn commission only on the margin over
                  // the supplier purchase price. If that price is missing (0) or not below the
                  // selling price, no detail is created for the line, and the full-amount branch
                  // below is not used as a fallback.
                  if(ilt.getType() == 5 && ilProductID > 0 && ilSizeDefinitionID > 0) {
                                double supplierPrice = pdSupplierProductPrice.getPurchasePriceForSQExtension(trans, ilProductID, ilSizeDefinitionID);
                    //If the purchase price is lower then 
                    //the selling price then creates the status quo commission 
                    if (supplierPrice > 0 && supplierPrice < ilPrice) {
                      CommissionDetail cd = new CommissionDetail();
                             cd.setInvoiceLine(new InvoiceLineProduct(ilID));
                             cd.setEmployee(empTG.getEmployee());
                             cd.setTurnoverGroup(new TurnoverGroup(ilTurnoverGroupID));
                             cd.setArtransaction(arTransaction);
                             // The over amount is the line amount minus the cost of the billed
                             // quantity. Example: amount 100, billed qty 10, supplier price 6
                             // gives 100 - 60 = 40. At 5 percent that is 40 * 5 / 100 = 2.00 with
                             // 2 decimals.
                             cd.setOverAmount((float) (ilAmount - ilBilledQty * supplierPrice));
                             cd.setPercentage(empTG.getCommissionPercentage());
                             //round the amount to a number of decimals same as currency invoice amount decimals
                             cd.setAmount((float) ABSUtil.round((cd.getOverAmount() * empTG.getCommissionPercentage()) / 100,roundingDecimals));
                             cd.setCommissionRole((byte)0); //Sales person means role 0
                             // This check keeps a rerun from writing a second commission detail
                             // for the same line. A detail that already exists is also left out of
                             // the AR transaction commission totals below.
                             if(!existsCommissionDetail(trans, cd)) {
                               cd.setID(pdCommissionDetail.create(trans, cd));
                              // add commission to a list to write in aetransaction commission 
                               boolean valueToAdd = true;
                               if (commissionsDetails.size() > 0) { //if list is not empty verify if we have on same comission for same turnover group and employee 
                                 //if we have same data we accumulate the value 
                                 for (int i=0; i<commissionsDetails.size(); i++) {
                                   CommissionDetail cdet = (CommissionDetail) commissionsDetails.get(i);
                                   if (cdet.getEmployee().getID() == cd.getEmployee().getID() &&
                                       cdet.getTurnoverGroup().getID() == cd.getTurnoverGroup().getID()) {
                                     ((CommissionDetail) commissionsDetails.get(i)).setAmount(cd.getAmount() + cdet.getAmount());  
                                     valueToAdd = false; //do not add another value in commission list because we accumulate the value 
                                   }
                                 }
                               }
                               if (valueToAdd) {
                                 commissionsDetails.add(cd);
                               }
                             }
                    }
                  } //end of product lists
                  else {
                    CommissionDetail cd = new CommissionDetail();
                           cd.setInvoiceLine(new InvoiceLineProduct(ilID));
                           cd.setEmployee(empTG.getEmployee());
                           cd.setTurnoverGroup(new TurnoverGroup(ilTurnoverGroupID));
                           cd.setArtransaction(arTransaction);
                           // Non-margin lines take commission on the whole line amount. Example:
                           // amount 100 at 5 percent gives 5.00.
                           cd.setOverAmount((float) ilAmount);
                           cd.setPercentage(empTG.getCommissionPercentage());
                           //round the amount to a number of decimals same as currency invoice amount decimals
                           cd.setAmount((float) ABSUtil.round((ilAmount * empTG.getCommissionPercentage()) / 100,roundingDecimals));
                           cd.setCommissionRole((byte)0); //Sales person means role 0
                           if(!existsCommissionDetail(trans, cd)) {
                             cd.setID(pdCommissionDetail.create(trans, cd));
                            // add commission to a list to write in aetransaction commission 
                             boolean valueToAdd = true;
                             if (commissionsDetails.size() > 0) { //if list is not empty verify if we have on same comission for same turnover group and employee 
                               //if we have same data we accumulate the value 
                               for (int i=0; i<commissionsDetails.size(); i++) {
                                 CommissionDetail cdet = (CommissionDetail) commissionsDetails.get(i);
                                 if (cdet.getEmployee().getID() == cd.getEmployee().getID() &&
                                     cdet.getTurnoverGroup().getID() == cd.getTurnoverGroup().getID()) {
                                   ((CommissionDetail) commissionsDetails.get(i)).setAmount(cd.getAmount() + cdet.getAmount());  
                                   valueToAdd = false; //do not add another value in commission list because we accumulate the value 
                                 }
                               }
                             }
                             if (valueToAdd) {
                               commissionsDetails.add(cd);
                             }
                           }
                  } // end of customer contract 
                } //end of commission
              }//end of while loop on invoiceLines cursor
              rsIL.close();
              stmtIL.close();
          
              // create AR transaction commissions for the collected sales person commission details
              if (commissionsDetails.size() > 0) {
                Iterator it = commissionsDetails.iterator();
                while (it.hasNext()) {
                  CommissionDetail cd = (CommissionDetail)it.next();
                  ARTransactionCommission artc = new ARTransactionCommission();
                  artc.setArtransaction(arTransaction);
                  artc.setTurnoverGroup(cd.getTurnoverGroup());
                  artc.setEmployee(cd.getEmployee());
                  // A sales person row is flagged with one role only. Driver rows below set the
                  // opposite flags.
                  artc.setCommissionPercentage(0);
                  artc.setSalesPerson(true);
                  artc.setAccountManager(false);
                  artc.setDriver(false);
                  artc.setAmount(cd.getAmount());
                  // existsARTC is keyed by AR transaction, turnover group and employee. On a
                  // rerun, a row that is already present is not written or logged again.
                  if(!pdARTransactionCommission.existsARTC(trans, arTransaction.getID(), cd.getTurnoverGroup().getID(), cd.getEmployee().getID())) {
                    pdARTransactionCommission.create(trans, artc);
                    //write message in logs
                    pdEmployee.load(trans, cd.getEmployee());
                    pdTurnoverGroup.load(trans, cd.getTurnoverGroup());
                    // The log line is built from resource bundle keys and the loaded employee and
                    // turnover group. That is why both are loaded first: the employee number and
                    // the group code come from those loads.
                    logOk.addMessageLinePlusNewLine(res.getString("msgSQCommExt1") + " " +
                                                    arTransaction.getInvoiceHeader().getInvoiceNumber() + " " +
                                                    res.getString("msgSQCommExt5") + " " +
                                                    arTransaction.getInvoiceHeader().getInvoiceDate().toString() + " " +
                                                    res.getString("msgSQCommExt6") + " " +
                                                    arTransaction.getBillToCustomerLinK().getCustomerNumber() + " " +
                                                    res.getString("msgSQCommExt12") + " " +
                                                    arTransaction.getBillToCustomerLinK().getName() + " " +
                                                    res.getString("msgSQCommExt11") + " " +
                                                    cd.getTurnoverGroup().getCode() + " " +
                                                    res.getString("msgSQCommExt4") + " " +
                                                    cd.getOverAmount() + " " +
                                                    res.getString("msgSQCommExt13") + " " +
                                                    cd.getAmount() + " " +
                                                    res.getString("msgSQCommExt2") + " " +
                                                    cd.getEmployee().getEmployeeNumber() + " " +
                                                    res.getString("msgSQCommExt2") + " " +
                                                    res.getString("msgSQCommExt9") + " " +
                                                    res.getString("msgSQCommExt3") + " " +
                                                    "0.0");
                    logFailed.addMessageLinePlusNewLine(res.getString("msgSQCommExt1") + " " +
                                                        arTransaction.getInvoiceHeader().getInvoiceNumber() + " " +
                                                        res.getString("msgSQCommExt5") + " " +
                                                        arTransaction.getInvoiceHeader().getInvoiceDate().toString() + " " +
                                                        res.getString("msgSQCommExt6") + " " +
                                                        arTransaction.getBillToCustomerLinK().getCustomerNumber() + " " +
                                                        res.getString("msgSQCommExt12") + " " +
                                                        arTransaction.getBillToCustomerLinK().getName() + " " +
                                                        res.getString("msgSQCommExt11") + " " +
                                                        cd.getTurnoverGroup().getCode() + " " +
                                                        res.getString("msgSQCommExt4") + " " +
                                                        cd.getOverAmount() + " " +
                                                        res.getString("msgSQCommExt13") + " " +
                                                        cd.getAmount() + " " +
                                                        res.getString("msgSQCommExt2") + " " +
                                                        cd.getEmployee().getEmployeeNumber() + " " +
                                                        res.getString("msgSQCommExt2") + " " +
                                                        res.getString("msgSQCommExt9") + " " +
                                                        res.getString("msgSQCommExt3") + " " +
                                                        "0.0");
                  }
                }
              }
            } else { //no active contract per customer found - use the contracts list of the customer
            
              // This branch is the same line query as above. It differs in how lines without a
              // product are handled: every contract in the list is tried instead of the single
              // active contract.
              String sqlInvoiceLines = "select il.invoiceline_id,\n"+
                                       "       il.invoicelinetype_id,\n"+
                                       "       il.turnovergroup_id,\n"+
                                       "       il.amount,\n"+
                                       "       il.billedqty,\n"+
                                       "       ilp.product_link_id,\n"+
                                       "       ilp.sizedefinition_link_id,\n"+
                                       "       ilp.finishingmethod_id,\n"+
                                       "       il.price\n"+
                                       "  from invoiceline il\n"+
                                       "  left outer join invoicelineproduct ilp\n"+
                                       "    on ilp.invoiceline_id = il.invoiceline_id\n"+
                                       " where il.invoiceheader_id = ?";
              //load invoice lines for this invoice header
              PreparedStatement stmtIL = conn.prepareStatement(sqlInvoiceLines);
              stmtIL.setLong(1, arTransaction.getInvoiceHeader().getID());
       
              ResultSet rsIL = stmtIL.executeQuery();
              ArrayList commissionsDetails = new ArrayList();
              while (rsIL.next()) {
                // before create commision, check turnover group for commission
                long ilTurnoverGroupID = -1;
                long ilProductID = -1;
                long ilSizeDefinitionID = -1;
                long ilFinishingMethodID = -1;
                double ilPrice = 0;
                
                int index = 1;
                long ilID = rsIL.getLong(index++);
                long ilInvoiceLineTypeID = rsIL.getLong(index++);
                InvoiceLineType ilt = new InvoiceLineType(ilInvoiceLineTypeID);
                pdInvoiceLineType.load(trans,ilt);
                ilTurnoverGroupID = rsIL.getLong(index++);
                double ilAmount = rsIL.getDouble(index++);
                double ilBilledQty = rsIL.getDouble(index++);
                ilProductID = rsIL.getLong(index++);
                ilSizeDefinitionID = rsIL.getLong(index++);
                ilFinishingMethodID = rsIL.getLong(index++);
                ilPrice = rsIL.getDouble(index++);
                
                EmployeeTurnoverGroup empTG = null;
                
                // if pid, sd and fm are set, first check for customer product list. If employee has commission for turnover group 
                //create a commission detail line  
                if(ilProductID > 0 && ilSizeDefinitionID > 0 && ilFinishingMethodID > 0) {
                  // check customer product list
                  ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(trans,
                                                                                                   arTransaction.getArtransactionDate(),
                                                                                                   arTransaction.getDelToCustomerLink().getID(),
                                                                                                   ilProductID,
                                                                                                   ilSizeDefinitionID,
                                                                                                   ilFinishingMethodID);
                  if(plpc != null && plpc.isCommissionPayable() &&
                     ABSUtil.compareSQLDates(plpc.getCommissionEndDate(), 
                                             arTransaction.getArtransactionDate()) > 0) {
                    //check if commision can be populated for this turnover group
                    empTG = getEmployeeTurnoverGrup(trans, plpc.getSalesPerson().getID(), ilTurnoverGroupID);
                    if(empTG != null) {
                      if(empTG.getCommissionPercentage() > 0) {
                         // In this branch the margin rule is checked only after the product list
                         // and the employee percentage have passed. A type 5 product line whose
                         // purchase price is missing or not below the price gets no commission.
                         if(ilt.getType() == 5 && ilProductID > 0 && ilSizeDefinitionID > 0) {
                                       double supplierPrice = pdSupplierProductPrice.getPurchasePriceForSQExtension(trans, ilProductID, ilSizeDefinitionID);
                           //If the purchase price is lower then 
                           //the selling price then creates the status quo commission 
                           if (supplierPrice > 0 && supplierPrice < ilPrice) {
                             CommissionDetail cd = new CommissionDetail();
                                    cd.setInvoiceLine(new InvoiceLineProduct(ilID));
                                    cd.setEmployee(empTG.getEmployee());
                                    cd.setTurnoverGroup(new TurnoverGroup(ilTurnoverGroupID));
                                    cd.setArtransaction(arTransaction);
                                    cd.setOverAmount((float) (ilAmount - ilBilledQty * supplierPrice));
                                    cd.setPercentage(empTG.getCommissionPercentage());
                                    //round the amount to a number of decimals same as currency invoice amount decimals
                                    cd.setAmount((float) ABSUtil.round((cd.getOverAmount() * empTG.getCommissionPercentage()) / 100,roundingDecimals));
                                    cd.setCommissionRole((byte)0); //Sales person means role 0
                                    if(!existsCommissionDetail(trans, cd)) {
                                      cd.setID(pdCommissionDetail.create(trans, cd));
                                     // add commission to a list to write in aetransaction commission 
                                       boolean valueToAdd = true;
                                      if (commissionsDetails.size() > 0) { //if list is not empty verify if we have on same comission for same turnover group and amployee 
                                        //if we have same data we accumulate the value 
                                        for (int i=0; i<commissionsDetails.size(); i++) {
                                          CommissionDetail cdet = (CommissionDetail) commissionsDetails.get(i);
                                          if (cdet.getEmployee().getID() == cd.getEmployee().getID() &&
                                              cdet.getTurnoverGroup().getID() == cd.getTurnoverGroup().getID()) {
                                            ((CommissionDetail) commissionsDetails.get(i)).setAmount(cd.getAmount() + cdet.getAmount());  
                                            valueToAdd = false; //do not add another value in commission list because we accumulate the value 
                                          }
                                        }
                                      }
                                      if (valueToAdd) {
                                        commissionsDetails.add(cd);
                                      }
                                    }
                           }
                         } //end of product lists
                         else {
                           CommissionDetail cd = new CommissionDetail();
                                  cd.setInvoiceLine(new InvoiceLineProduct(ilID));
                                  cd.setEmployee(empTG.getEmployee());
                                  cd.setTurnoverGroup(new TurnoverGroup(ilTurnoverGroupID));
                                  cd.setArtransaction(arTransaction);
                                  cd.setOverAmount((float) ilAmount);
                                  cd.setPercentage(empTG.getCommissionPercentage());
                                  //round the amount to a number of decimals same as currency invoice amount decimals
                                  cd.setAmount((float) ABSUtil.round((ilAmount * empTG.getCommissionPercentage()) / 100,roundingDecimals));
                                  cd.setCommissionRole((byte)0); //Sales person means role 0
                                  if(!existsCommissionDetail(trans, cd)) {
                                    cd.setID(pdCommissionDetail.create(trans, cd));
                                   // add commission to a list to write in aetransaction commission 
                                    boolean valueToAdd = true;
                                    if (commissionsDetails.size() > 0) { //if list is not empty verify if we have on same comission for same turnover group and amployee 
                                      //if we have same data we accumulate the value 
                                      for (int i=0; i<commissionsDetails.size(); i++) {
                                        CommissionDetail cdet = (CommissionDetail) commissionsDetails.get(i);
                                        if (cdet.getEmployee().getID() == cd.getEmployee().getID() &&
                                            cdet.getTurnoverGroup().getID() == cd.getTurnoverGroup().getID()) {
                                          ((CommissionDetail) commissionsDetails.get(i)).setAmount(cd.getAmount() + cdet.getAmount());  
                                          valueToAdd = false; //do not add another value in commission list because we accumulate the value 
                                        }
                                      }
                                    }
                                    if (valueToAdd) {
                                      commissionsDetails.add(cd);
                                    }
                                  }
                         } // end of customer contract 
                      }
                    }
                  }
                }
                else { //if pid, sd or fm are not set, it means we do not have a product, so we should not check the Customer Product List 
                  //get from commission contract.
                  if(contractsList != null && contractsList.size() > 0) { // for customer it was found contracts, check the contract for this salesperson 
                    Iterator contractIter = contractsList.iterator();
                    while (contractIter.hasNext()) {
                      Contract contract = (Contract)contractIter.next();
                      if(contract != null) {
                        // A line without a positive turnover group id cannot be matched to an
                        // employee turnover group, so it earns no contract commission.
                        if(contract != null && contract.getSalesEmployee() != null && ilTurnoverGroupID > 0) {
                          empTG = getEmployeeTurnoverGrup(trans, contract.getSalesEmployee().getID(), ilTurnoverGroupID);
                          if(empTG != null) {
                            if(empTG.getCommissionPercentage() > 0) { // add to list the commission extension objects
                                CommissionDetail cd = new CommissionDetail();
                                           cd.setInvoiceLine(new InvoiceLineProduct(ilID));
                                           cd.setEmployee(empTG.getEmployee());
                                           cd.setTurnoverGroup(new TurnoverGroup(ilTurnoverGroupID));
                                           cd.setArtransaction(arTransaction);
                                           cd.setOverAmount((float) ilAmount);
                                           cd.setPercentage(empTG.getCommissionPercentage());
                                           //round the amount to a number of decimals same as currency invoice amount decimals
                                           cd.setAmount((float) ABSUtil.round((ilAmount * empTG.getCommissionPercentage()) / 100,roundingDecimals));
                                           cd.setCommissionRole((byte)0); //Sales person means role 0
                                           if(!existsCommissionDetail(trans, cd)) {
                                             cd.setID(pdCommissionDetail.create(trans, cd));
                                            // add commission to a list to write in aetransaction commission 
                                             boolean valueToAdd = true;
                                             if (commissionsDetails.size() > 0) { //if list is not empty verify if we have on same comission for same turnover group and amployee 
                                               //if we have same data we accumulate the value 
                                               for (int i=0; i<commissionsDetails.size(); i++) {
                                                 CommissionDetail cdet = (CommissionDetail) commissionsDetails.get(i);
                                                 if (cdet.getEmployee().getID() == cd.getEmployee().getID() &&
                                                     cdet.getTurnoverGroup().getID() == cd.getTurnoverGroup().getID()) {
                                                   ((CommissionDetail) commissionsDetails.get(i)).setAmount(cd.getAmount() + cdet.getAmount());  
                                                   valueToAdd = false; //do not add another value in commission list because we accumulate the value 
                                                 }
                                               }
                                             }
                                             if (valueToAdd) {
                                               commissionsDetails.add(cd);
                                             }
                                           }
                            }
                          }
                        }
                      }   
                    }
                  }
                } //end of commission
              } //end of while loop on invoice lines
              rsIL.close();
              stmtIL.close();
              
              // create AR transaction commissions for the collected sales person commission details
              if (commissionsDetails.size() > 0) {
                Iterator it = commissionsDetails.iterator();
                while (it.hasNext()) {
                  CommissionDetail cd = (CommissionDetail)it.next();
                  ARTransactionCommission artc = new ARTransactionCommission();
                  artc.setArtransaction(arTransaction);
                  artc.setTurnoverGroup(cd.getTurnoverGroup());
                  artc.setEmployee(cd.getEmployee());
                  artc.setCommissionPercentage(0);
                  artc.setSalesPerson(true);
                  artc.setAccountManager(false);
                  artc.setDriver(false);
                  artc.setAmount(cd.getAmount());
                  if(!pdARTransactionCommission.existsARTC(trans,arTransaction.getID(),cd.getTurnoverGroup().getID(),cd.getEmployee().getID())) {
                    pdARTransactionCommission.create(trans, artc);
                    //write message in logs
                   pdEmployee.load(trans, cd.getEmployee());
                   pdTurnoverGroup.load(trans, cd.getTurnoverGroup());
                   logOk.addMessageLinePlusNewLine(res.getString("msgSQCommExt1") + " " +
                                                   arTransaction.getInvoiceHeader().getInvoiceNumber() + " " +
                                                   res.getString("msgSQCommExt5") + " " +
                                                   arTransaction.getInvoiceHeader().getInvoiceDate().toString() + " " +
                                                   res.getString("msgSQCommExt6") + " " +
                                                   arTransaction.getBillToCustomerLinK().getCustomerNumber() + " " +
                                                   res.getString("msgSQCommExt12") + " " +
                                                   arTransaction.getBillToCustomerLinK().getName() + " " +
                                                   res.getString("msgSQCommExt11") + " " +
                                                   cd.getTurnoverGroup().getCode() + " " +
                                                   res.getString("msgSQCommExt4") + " " +
                                                   cd.getOverAmount() + " " +
                                                   res.getString("msgSQCommExt13") + " " +
                                                   cd.getAmount() + " " +
                                                   res.getString("msgSQCommExt2") + " " +
                                                   cd.getEmployee().getEmployeeNumber() + " " +
                                                   res.getString("msgSQCommExt2") + " " +
                                                   res.getString("msgSQCommExt9") + " " +
                                                   res.getString("msgSQCommExt3") + " " +
                                                   "0.0");
                   logFailed.addMessageLinePlusNewLine(res.getString("msgSQCommExt1") + " " +
                                                       arTransaction.getInvoiceHeader().getInvoiceNumber() + " " +
                                                       res.getString("msgSQCommExt5") + " " +
                                                       arTransaction.getInvoiceHeader().getInvoiceDate().toString() + " " +
                                                       res.getString("msgSQCommExt6") + " " +
                                                       arTransaction.getBillToCustomerLinK().getCustomerNumber() + " " +
                                                       res.getString("msgSQCommExt12") + " " +
                                                       arTransaction.getBillToCustomerLinK().getName() + " " +
                                                       res.getString("msgSQCommExt11") + " " +
                                                       cd.getTurnoverGroup().getCode() + " " +
                                                       res.getString("msgSQCommExt4") + " " +
                                                       cd.getOverAmount() + " " +
                                                       res.getString("msgSQCommExt13") + " " +
                                                       cd.getAmount() + " " +
                                                       res.getString("msgSQCommExt2") + " " +
                                                       cd.getEmployee().getEmployeeNumber() + " " +
                                                       res.getString("msgSQCommExt2") + " " +
                                                       res.getString("msgSQCommExt9") + " " +
                                                       res.getString("msgSQCommExt3") + " " +
                                                       "0.0");
                  }
                }
              }
            }
          }   //end of invoice header and delivery customer check 
        //now create the driver commissions for each AR transaction detail
        ArrayList arTransactionDetailsList = pdARTransactionDetail.loadAll(trans, artID);
        if(arTransactionDetailsList != null && arTransactionDetailsList.size() > 0) { //find driver for each AR transaction detail 
          Iterator iter = arTransactionDetailsList.iterator();
          while (iter.hasNext()) { //foreach AR transaction detail
            ARTransactionDetail arTransactionDetail = (ARTransactionDetail)iter.next();
            if (arTransaction.getBusinessUnit() != null) {
              pdBusinessUnit.load(arTransaction.getBusinessUnit());
            }
            // The plant turnover group percentage is the base rate for the driver. The driver's
            // own positive percentage for the group is added to it below.
            double percentage = pdPlantTurnoverGroup.getPergentageForTurnoverPlant(trans, arTransactionDetail.getTurnoverGroup().getID(),arTransaction.getBusinessUnit().getPlant().getID());
            //load invoice header
            long driverID = -1;
            // A fresh header object is loaded for each detail, so its route control and customer
            // are read from storage.
            InvoiceHeader ih = new InvoiceHeader(arTransaction.getInvoiceHeader().getID());
            pdInvoiceHeader.load(trans, ih);
            // The route comes from the route control on the invoice header when there is one.
            // Otherwise the driver is looked up by invoice customer and transaction date. A
            // driverID of -1 or 0 means no driver was found, and no row is written.
            if (arTransaction.getInvoiceHeader() != null && ih.getRouteControl() != null && ih.getRouteControl().getRoute() != null) {      
              //find driver for this route
              driverID = pdARTransaction.getDriverForInvoiceHeaderRoute(trans,ih.getRouteControl().getRoute().getID());
            }
            else { //find route for this date and customer
              driverID = pdARTransaction.getDriverForRoute(trans, ih.getCustomer().getID(), arTransaction.getArtransactionDate());
            }
         
            if (driverID > 0) { // create commision lines for the driver of route from invoice header
              ARTransactionCommission artc = new ARTransactionCommission();
              artc.setArtransaction(arTransaction);
              artc.setTurnoverGroup(arTransactionDetail.getTurnoverGroup());
              //the driver is the commission employee
              Employee empl = new Employee(driverID);
              pdEmployee.load(trans, empl);
              artc.setEmployee(empl);
              // Example: a plant rate of 1.5 plus a driver rate of 2 gives 3.5. When the driver
              // has no setup, or a zero rate, only the plant rate is used.
              double artCommPercentage = percentage;
                           //loading commission percentage assigned to the Driver for the current turnover group
              EmployeeTurnoverGroup etg = getEmployeeTurnoverGrup(trans, driverID, arTransactionDetail.getTurnoverGroup().getID());
                           if (etg != null && etg.getCommissionPercentage() > 0) { //if we have commision setup
                             artCommPercentage += etg.getCommissionPercentage();
                           }
                           
              // Driver rows carry a percentage, and no amount is set here. This is the opposite of
              // sales person rows, which carry an amount with a percentage of 0.
              artc.setCommissionPercentage(artCommPercentage);
              artc.setSalesPerson(false);
              artc.setAccountManager(false);
              artc.setDriver(true);
                         
              // This uses the same key as the sales person rows: transaction, turnover group and
              // employee. It keeps a driver from being written twice for a turnover group, both on
              // a rerun and when several details share a group.
              if(!pdARTransactionCommission.existsARTC(trans,artID,arTransactionDetail.getTurnoverGroup().getID(),driverID)) {
                             
                pdARTransactionCommission.create(trans, artc);
                Employee employee = new Employee(driverID);
                pdEmployee.load(trans, employee);
                pdTurnoverGroup.load(trans, arTransactionDetail.getTurnoverGroup());
       
                logOk.addMessageLinePlusNewLine(res.getString("msgSQCommExt1") + " " +
                                                arTransaction.getInvoiceHeader().getInvoiceNumber() + " " +
                                                res.getString("msgSQCommExt5") + " " +
                                                arTransaction.getInvoiceHeader().getInvoiceDate().toString() + " " +
                                                res.getString("msgSQCommExt6") + " " +
                                                arTransaction.getBillToCustomerLinK().getCustomerNumber() + " " +
                                                res.getString("msgSQCommExt12") + " " +
                                                arTransaction.getBillToCustomerLinK().getName() + " " +
                                                res.getString("msgSQCommExt11") + " " +
                                                arTransactionDetail.getTurnoverGroup().getCode() + " " +
                                                res.getString("msgSQCommExt4") + " " +
                                                arTransactionDetail.getAmount() + " " +
                                                res.getString("msgSQCommExt13") + " " +
                                                (arTransactionDetail.getAmount() * artCommPercentage) + " " +
                                                res.getString("msgSQCommExt2") + " " +
                                                employee.getEmployeeNumber() + " " +
                                                res.getString("msgSQCommExt2") + " " +
                                                res.getString("msgSQCommExt9") + " " +
                                                res.getString("msgSQCommExt3") + " " +
                                                artCommPercentage);
                logFailed.addMessageLinePlusNewLine(res.getString("msgSQCommExt1") + " " +
                                                    arTransaction.getInvoiceHeader().getInvoiceNumber() + " " +
                                                    res.getString("msgSQCommExt5") + " " +
                                                    arTransaction.getInvoiceHeader().getInvoiceDate().toString() + " " +
                                                    res.getString("msgSQCommExt6") + " " +
                                                    arTransaction.getBillToCustomerLinK().getCustomerNumber() + " " +
                                                    res.getString("msgSQCommExt12") + " " +
                                                    arTransaction.getBillToCustomerLinK().getName() + " " +
                                                    res.getString("msgSQCommExt11") + " " +
                                                    arTransactionDetail.getTurnoverGroup().getCode() + " " +
                                                    res.getString("msgSQCommExt4") + " " +
                                                    arTransactionDetail.getAmount() + " " +
                                                    res.getString("msgSQCommExt13") + " " +
                                                    (arTransactionDetail.getAmount() * artCommPercentage) + " " +
                                                    res.getString("msgSQCommExt2") + " " +
                                                    employee.getEmployeeNumber() + " " +
                                                    res.getString("msgSQCommExt2") + " " +
                                                    res.getString("msgSQCommExt9") + " " +
                                                    res.getString("msgSQCommExt3") + " " +
                                                    artCommPercentage);
              }
            }
          }
        }
        // Runs for every row the outer query selected, whether or not any commission was created
        // for it.
        updateARTransaction_SQCommission(trans, sqHeader, arTransaction);
      }
    } 
    catch (Exception ex) {
      // Any failure, SQL or otherwise, ends the whole run at the point reached and is passed to
      // the server exception handler. Rows created before that point stay within the caller's
      // transaction.
      ExceptionHandlerServer.handle(ex);
    }
    finally {
       // Close errors are ignored so that they cannot replace an exception already handled above.
       try {
               // close resultset and statement
               DbUtils.close(rs, stmt);
       } catch(Exception e) {
       }
    }
  }

    /*
     * gets the EmployeeTurnOverGroup from database
     */
    private EmployeeTurnoverGroup getEmployeeTurnoverGrup (Transaction trans, long employeeID, long turnoverGroupID) throws ServerArchipelException{

	// Only the first match is used when several rows exist for the employee and turnover group;
	// returns null when the list is null or empty.
	ArrayList emplTG = pdEmployeeTurnoverGroup.getEmployeeForTurnoverGroup(trans, employeeID, turnoverGroupID);
	EmployeeTurnoverGroup empTG = null;
	if (emplTG != null &&  emplTG.size() > 0){
	    empTG = (EmployeeTurnoverGroup) emplTG.get(0);
	}
	return empTG;
    }

    /*
     * checks if commission detaillines exist
     */
    private boolean existsCommissionDetail(Transaction trans, CommissionDetail cd) throws ServerArchipelException{

	boolean exists = false;
	// A detail line is identified by invoice line, employee and commission role together, so the
	// same employee can hold several roles on one line.
	exists = pdCommissionDetail.existsCommissionDetail(trans, cd.getInvoiceLine().getID(), cd.getEmployee().getID(), cd.getCommissionRole());

	return exists;
    }

    /**
     * create AR Commission based on the ARTransaction and turnovergroup
     * @param trans
     * @param arTrans
     * @param tgr
     * @param driver
     * @param sales
     * @param manager
     * @param plantCommission
     * @param driverCommission
     * @param salesCommission
     * @param managerCommission
     * @throws ServerArchipelException
     */
    private boolean createARCommissions(Transaction trans,ARTransaction arTrans, TurnoverGroup tgr, Employee driver, Employee sales, Employee manager,
	    double plantCommission, double driverCommission, double salesCommission, double managerCommission) throws ServerArchipelException{

	//DistributionPoint
	ARTransactionCommission arCommDrv = null;
	ARTransactionCommission arCommSls = null;
	ARTransactionCommission arCommMng = null;
	//Distribution point driver avail
	if (driver != null){
	    arCommDrv = new ARTransactionCommission();
	    arCommDrv.setArtransaction(arTrans);
	    arCommDrv.setTurnoverGroup(tgr);
	    arCommDrv.setEmployee(driver);
	    // Each role's percentage is the plant share plus that role's own share, e.g. plant 2 and
	    // driver 3 gives 5.
	    arCommDrv.setCommissionPercentage(plantCommission+driverCommission);
	    arCommDrv.setDriver(true);
	}

	//	Customer saleperson
	if (sales != null){
	    arCommSls = new ARTransactionCommission();
	    arCommSls.setArtransaction(arTrans);
	    arCommSls.setTurnoverGroup(tgr);
	    arCommSls.setEmployee(sales);
	    arCommSls.setCommissionPercentage(plantCommission + salesCommission);
	    arCommSls.setSalesPerson(true);
	}

	//Customer accoutmanager
	if (manager != null){
	    arCommMng = new ARTransactionCommission();
	    arCommMng.setArtransaction(arTrans);
	    arCommMng.setTurnoverGroup(tgr);
	    arCommMng.setEmployee(manager);
	    arCommMng.setCommissionPercentage(plantCommission + managerCommission);
	    arCommMng.setAccountManager(true);
	}

	//checking
	//	is driver == salespersond
	if ((arCommDrv != null && arCommSls != null && arCommDrv.getEmployee().getID() == arCommSls.getEmployee().getID())){
	    arCommDrv.setSalesPerson(true);
	    arCommSls = null;
	}

	//is driver == accountmanager
	if ((arCommDrv != null && arCommMng != null && arCommDrv.getEmployee().getID() == arCommMng.getEmployee().getID()) ){
	    arCommDrv.setAccountManager(true);
	    arCommMng = null;
	}

	//is salesps == accountman.
	if ((arCommSls != null && arCommMng != null && arCommSls.getEmployee().getID() == arCommMng.getEmployee().getID() ) ){
	    arCommSls.setAccountManager(true);
	    arCommMng = null;
	}

	//create;
	try {
	    // All rows are written in the caller's transaction. A failure on the second or third row
	    // leaves the earlier ones, which the catch block removes.
	    if (arCommDrv != null) pdARTransactionCommission.create(trans, arCommDrv);
	    if (arCommSls != null) pdARTransactionCommission.create(trans, arCommSls);
	    if (arCommMng != null) pdARTransactionCommission.create(trans, arCommMng);
	    return true;
	}
	catch (Exception ex1){
	    ExceptionHandlerServer.handleWithLogOnly(ex1,
		    "Error when create record ARTransactionCommission  : TransGrpID = " +
		    tgr.getID() + " ARTransactionID = " + arTrans.getID());
	    //delete all lines
	    try {
		// Removes every row built above, including ones not yet created when the failure happened.
		if (arCommDrv != null) pdARTransactionCommission.remove(trans, arCommDrv);
		if (arCommSls != null) pdARTransactionCommission.remove(trans, arCommSls);
		if (arCommMng != null) pdARTransactionCommission.remove(trans, arCommMng);
		return false;
	    }
	    catch (Exception e){
		return true;
	    }
	}
    }

    private boolean createSQMaxItemsInCirculation(Transaction trans,
	    StatusQuoHeader sqHeader,
	    ScheduledProcessLogFile logOk, ScheduledProcessLogFile logFailed) throws ServerArchipelException {

	Connection conn = trans.getConnection();

	java.sql.Date sysDate = new java.sql.Date(System.currentTimeMillis());

	CallableStatement stmt = null;

	boolean returnValue = true;
	try{
	    // The procedure returns the new status quo header id in out parameter 1, which is stored
	    // on the header after execution.
	    stmt = conn.prepareCall("{call PACK_SQMaxItemInCirculation.createSQMaxItemsInCirculation(?, ?, ?, ?, ?, ?, ?, ?)}");

	    stmt.registerOutParameter(1, java.sql.Types.INTEGER);
	    stmt.setLong(2,sqHeader.getProcessBusinessUnit().getID());
	    // Parameter 3 and the flag in parameter 8 both follow checkInvoicedBU, so checkInvoiceBu
	    // must run before this call.
	    if (!checkInvoicedBU){
		/*
		 * if the invoice BU is not checked, the process BU is passed as invoice BU
		 */
		stmt.setLong(3,sqHeader.getProcessBusinessUnit().getID());
	    }
	    else {
		stmt.setLong(3,sqHeader.getInvoiceBusinessUnit().getID());
	    }
	    stmt.setDate(4,sqHeader.getStatusQuoDate());
	    stmt.setInt(5,sqHeader.getYear());
	    stmt.setInt(6,sqHeader.getWeek());
	    stmt.setLong(7,trans.getSysUserID());
	    stmt.setInt(8,(checkInvoicedBU)?1:0);

	    stmt.execute();
	    sqHeader.setID(stmt.getLong(1));
	}
	catch (Exception ex){
	    returnValue = false;
	    //exception Error when process MaxItemsInCirculation
	    logOk.addMessageLinePlusNewLine(ex.getMessage(), 3);
	    logFailed.addMessageLinePlusNewLine(ex.getMessage(), 3);
	    ExceptionHandlerServer.handle(ex);
	}
	finally {
	    DbUtils.close( stmt );
	}

	return returnValue;
    }

    /**
     * writes the total quantities of the max items in circulation
     * for the plant, status quo type and date to the log
     * @param trans
     * @param plantID
     * @param sqType
     * @param sqDate
     * @param logOk
     */
    private void writeLogSQMaxItemsInCirculation(
	    Transaction trans, long plantID, int sqType, Date sqDate, ScheduledProcessLogFile logOk)
    throws ServerArchipelException{

	Connection conn = trans.getConnection();

	PreparedStatement stmt = null;
	ResultSet rs = null;

	try{
	    stmt = conn.prepareStatement(
		    "select sum(qtyrentedperpiece), sum(qtyplusadjust)" +
		    " from statusquoheader a, sqmaxitemincirculation b, businessunit c " +
		    " where a.statusquoheader_id = b.statusquoheader_id and " +
		    " a.processbusinessunit_id = c.businessunit_id and " +
		    " c.plant_id = ? and a.statusquotype = ? and a.statusquodate = ? ");

	    stmt.setLong(1,plantID);
	    stmt.setInt(2, sqType);
	    stmt.setDate(3,sqDate);
	    rs = stmt.executeQuery();
	    // An aggregate query without GROUP BY always returns exactly one row, so next() is not
	    // tested. When no rows match, the sums are SQL NULL and getLong returns 0.
	    rs.next();

	    //totalqty
	    logOk.addLineSQ(this.res.getString("msgSQ_5"),
		    String.valueOf(rs.getLong(1)),
		    "");
	    logOk.addLineSQ(this.res.getString("msgSQ_52"),
		    String.valueOf(rs.getLong(2)),
		    "");
	}
	catch (Exception ex){
	    //exception Error when process MaxItemsInCirculation
	    ExceptionHandlerServer.handle(ex);
	}
	finally {
	    try { DbUtils.close( rs, stmt ); } catch( Exception e1 ) {}
	}
    }

    /**
     * check if the businessunit needs to be checked in the SQMaxItemInCirculation
     */
    private boolean checkInvoiceBu(Plant pl) throws ServerArchipelException{
	try {
	    // Stores the result in a field because the SQL text built in the prepare methods depends
	    // on it. The setting must be read before those statements are prepared, or the text and
	    // the bind count will not match.
	    checkInvoicedBU = AppServer.getInstance().getBooleanSettingValue(pl, "CHECKINVOICEBUSINESSUNIT");
	}
	catch (Exception ex){
	    ExceptionHandlerServer.handle(ex, "", res.getString("Error_getting") + " " + "CHECKINVOICEBUSINESSUNIT" + " " + res.getString("systemsetting_"), false, true, session,null);
	    //failed to get the setting: always check the invoice BU
	    checkInvoicedBU = true;
	}
	return checkInvoicedBU;
    }

    /**
     * prepares the statement for rentin circullation
     * @param conn
     * @return the prepared statement
     * @throws Exception
     */
    private PreparedStatement prepareSQItemInCircOnUniqueItemPool(Connection conn) throws Exception{

	// Counts distinct unique pool items per department, distribution point, product, size and
	// finishing method, and subtracts rent stops from the count. Bind order in the text: week stop
	// (week, week, week, week, week, year, week), date stop overlap dates twice, the week stop
	// exclusion again, then process BU, two status ids, stay id, special size id, process BU and,
	// only when checkInvoicedBU is set, the invoice BU. Any binds in the getsqitemincirculation
	// subquery come before all of these.
	String sqlStatement = new StringBuilder()
	.append("select --+INDEX(Dt XAK3DEPARTMENT) \n ")
	.append("count (distinct ui.uniqueitem_id), dt.department_id, dip.distributionpoint_id, ")
	.append("        p.product_id, ")
	.append("sz.sizedefinition_id, ")
	.append("ui.finishingmethod_id, ")
	.append("         dt.customer_id, c.customernumber, p.code, sz.code, fm.code ,")
	.append("(")
	.append(getsqitemincirculation("dip.distributionpoint_id", "null", "p.product_id", "sz.sizedefinition_id", "ui.finishingmethod_id"))
	.append(") ")
	.append("      , sum(coalesce( ")
	//check if rentstop
	.append("\n")
	/*
	 * if a customer department has a rentstop these qtys / items need to be substracted.
	 * first check the rentstop by weekperiod count the qtys
	 * if no stops for a weekperiod found, check the stop per date lifespan and it's not in a weekstop, count the qtys
	 */
	.append("             (select 1 from standarddeliveryline y, productlistperdistribpoint plpdp")
	.append("             where y.productlistperdistribpoint_id = plpdp.productlistperdistribpoint_id and ")
	.append("       plpdp.distributionpoint_id = dip.distributionpoint_id and ")
	.append("       y.productlistpercustomer_id = plpc.productlistpercustomer_id and ")
	.append("       plpdp.product_id = p.product_id and ")
	.append("                   exists (select tds.standarddeliveryline_id from temporarydeliverystop tds ")
	.append("                               where tds.standarddeliveryline_id = y.standarddeliveryline_id and ")
	.append("                                     ((tds.tempstoprentforweek = 'Y' and  ")
	.append("                                       (? between tds.temporarystopstartweek and tds.temporarystopendweek) or \n")
	//handling a rentstop over the new year. non operational periods over a new year
	//the rentstopendweek is in a a new year, so the endstopweek < startstopweek 
	.append("                                       (tds.temporarystopstartweek > tds.temporarystopendweek and ((? <= tds.temporarystopendweek and 0 < ? ) or (temporarystopstartweek <= ? and ? <= 53)))) or ")
	.append("                                      (tds.tempstoprentforyearweek = 'Y' and  ")
	.append("                                       f_isinyearweeklifespan(tds.temporarystopstartyear, tds.tempstopstartweekforyear,  ")
	.append("                                                               ?, ?,  ")
	.append("\n")
	.append("                                                               tds.temporarystopendyear, tds.tempstopendweekforyear) = 1))) ")
	.append("              ) ")
	.append("       , 0)) + ")
	/*same but for datestops*/
	.append("       sum(coalesce( ")
	.append("\n")
	.append("            (select 1 * F_GetNoDaysOverlap(tds.startdate, tds.enddate, ?, ?) / 7 ")
	.append("             from standarddeliveryline y, temporarydeliverystop tds, productlistperdistribpoint plpdp ")
	.append("             where y.productlistperdistribpoint_id = plpdp.productlistperdistribpoint_id and ")
	.append("       plpdp.distributionpoint_id = dip.distributionpoint_id and ")
	.append("       y.productlistpercustomer_id = plpc.productlistpercustomer_id and ")
	.append("       plpdp.product_id = p.product_id and ")
	.append(" tds.standarddeliveryline_id = y.standarddeliveryline_id and ")
	.append(" tds.tempstoprentfordate = 'Y' and  ")
	.append(" F_GetNoDaysOverlap(tds.startdate, tds.enddate, ?, ?) > 0 ")
	.append("              and ")
	//only fill in qtystoprent if rentatdate in NOT in a weekperiod
	.append("                   not exists (select tds.standarddeliveryline_id from temporarydeliverystop tds ")
	.append("                               where tds.standarddeliveryline_id = y.standarddeliveryline_id and ")
	.append("                                     ((tds.tempstoprentforweek = 'Y' and  ")
	.append("                                       (? between tds.temporarystopstartweek and tds.temporarystopendweek) or ")
	//handling a rentstop over the new year. non operational periods over a new year		
	.append("              (tds.temporarystopstartweek > tds.temporarystopendweek and ((? <= tds.temporarystopendweek and 0 < ? ) or (temporarystopstartweek <= ? and ? <= 53)))) or ")
	//end handling
	.append("                                      (tds.tempstoprentforyearweek = 'Y' and  ")
	.append("                                       f_isinyearweeklifespan(tds.temporarystopstartyear, tds.tempstopstartweekforyear,  ")
	.append("                                                               ?, ?,  ")
	.append("\n")
	.append("                                                               tds.temporarystopendyear, tds.tempstopendweekforyear) = 1))) ")
	.append("              ) ")
	.append("       , 0)) rentStop ")

	.append("  FROM UNIQUEITEM             UI,\n")
	.append("       PRODUCT                P,\n")
	.append("       PRODUCTGROUP           PG,\n")
	.append("       DISTRIBUTIONPOINT      DIP,\n")
	.append("       DEPARTMENT             Dt,\n")
	.append("       CUSTOMER               C,\n")
	.append("       PRODUCTLISTPERCUSTOMER PLPC,\n")
	.append("       SIZEDEFINITION         SZ, \n")
	.append("       customeractivities     ca,")
	.append("    finishingmethod fm      \n")
	.append(" \n")
	.append(" WHERE nvl(ui.substituteforproduct_id, ui.product_id) = P.PRODUCT_ID\n")
	.append("   and sz.sizedefinition_id =\n")
	.append("       nvl(ui.substituteforsizedefinition_id, ui.sizedefinition_id)\n")
	.append("   AND FM.FINISHINGMETHOD_ID = UI.FINISHINGMETHOD_ID\n")
	.append("   AND UI.BUSINESSUNIT_ID = ? \n") //? = pProcessBUID
	.append("   and ui.status_id in (?, ?)\n") //pUniqueItemStatusIDInUseFinished, pUniqueItemStatusIDInUseFinishedUnSyncedPerma
	.append("   and ui.stay_id = ?\n") //pUniqueItemStayIDWithCustomer
	.append("   and ui.poolitem =  ").append(1)
	.append("   and p.uniquepoolitem = 'Y'\n")
	.append("   AND P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID\n")
	.append("   AND UI.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID\n")
	.append("   AND DIP.DEPARTMENT_ID = Dt.DEPARTMENT_ID\n")
	.append("   AND Dt.CUSTOMER_ID = C.CUSTOMER_ID\n")
	.append("   AND PLPC.PRODUCT_ID = UI.PRODUCT_ID\n")
	.append("   AND (PLPC.SIZEDEFINITION_ID =\n")
	.append("        nvl(ui.substituteforsizedefinition_id, ui.sizedefinition_id) OR\n")
	.append("        PLPC.SIZEDEFINITION_ID = ? )")					//pSizeDefinitionIDSPECIAL
	.append("   AND PLPC.FINISHINGMETHOD_ID = UI.FINISHINGMETHOD_ID\n")
	.append("   AND PLPC.CUSTOMER_ID = Dt.CUSTOMER_ID\n")
	.append("   and     plpc.billingmethod =  ").append(3)
	.append("   and     plpc.inventorybillingtype =  ").append(4)
	.append("   and plpc.chargerentnoreturnpoolafterwks > 0\n")
	.append("   and trunc(ui.lastoutscandate) <\n")
	.append("       trunc(sysdate) - plpc.chargerentnoreturnpoolafterwks * 7\n")
	.append("   AND CA.CUSTOMER_ID = Dt.CUSTOMER_ID\n")
	.append("   AND CA.ACTIVITY_ID = PG.ACTIVITY_ID\n")
	.append("   AND ca.processbusinessunit_id = ? \n") //?= pProcessBUID
	.append(checkInvoicedBU?" and ca.invoicebusinessunit_id = ?  ":"") //invoice business unit
	.append( "    and    plpc.dateactive < sysdate ")
	.append("   group by dt.customer_id,\n")
	.append("          dt.department_id,\n")
	.append("          dip.distributionpoint_id,\n")
	.append("          p.product_id,\n")
	.append("          sz.sizedefinition_id,\n")
	.append("          ui.finishingmethod_id,\n")
	.append("          c.customernumber,\n")
	.append("          p.code,\n")
	.append("          sz.code, fm.code\n")
	.toString();
	return conn.prepareStatement(sqlStatement);
    }

    /**
     * prepares the statement for the pool items of the dummy pool wearers (dummyforpool)
     * with the qty of customer rentstops
     * @param conn
     * @return the prepared statement
     * @throws Exception
     */
    private PreparedStatement prepareSQItemInCircOnUniqueItemPoolDummy(Connection conn) throws Exception{

	// Counts pool items held by dummy pool wearers per wearer employment, with the number of
	// customer-level garment rent stops for the given year and week. Bind order: stop year and
	// week, process BU, special size id, two status ids, stay id, process BU and, only when
	// checkInvoicedBU is set, the invoice BU, after any binds of the getsqitemincirculation
	// subquery.
	String sqlStatement = new StringBuilder()
	.append("select --+INDEX(Dt XAK3DEPARTMENT)\n        ")
	.append("count (distinct ui.uniqueitem_id), dt.department_id, dip.distributionpoint_id, we.weareremployment_id, ")
	.append("       p.product_id, ")
	.append("sz.sizedefinition_id, ")
	.append("ui.finishingmethod_id, ")
	.append("         dt.customer_id, c.customernumber, p.code, sz.code, fm.code ,")
	.append("(")
	.append(getsqitemincirculation("dip.distributionpoint_id", "null", "p.product_id", "sz.sizedefinition_id", "ui.finishingmethod_id"))
	.append(") ")
	.append("   , sum((select count(t.temporarygarmentrentstop_id) from temporarygarmentrentstop t ")
	.append("            where t.customer_id = c.customer_id and ")
	.append("                  f_isinyearweeklifespan(startyear, startweek, ?, ?, endyear, endweek) = 1)) qtyCustRentStop ")
	.append("  from  uniqueitem ui, uniqueitemnonpool uinp, weareremployment we, wearer w, distributionpoint dip, department dt, ")
	.append("        product p, productgroup pg, customeractivities ca, customer c, sizedefinition sz, finishingmethod fm,")
	.append("        productlistpercustomer plpc ")
	.append("  where ui.uniqueitem_id=uinp.uniqueitem_id  ")
	.append("     and ui.businessunit_id = ?") //? = pProcessBUID
	.append("     and uinp.weareremployment_id=we.weareremployment_id and we.wearer_id=w.wearer_id and w.dummyforpool='Y' and ")
	.append("        we.distributionpoint_id = dip.distributionpoint_id and ")
	.append("        dip.department_id = dt.department_id and ")
	.append("        p.product_id = nvl(ui.substituteforproduct_id, ui.product_id) and ")
	.append("        p.productgroup_id = pg.productgroup_id and ")
	.append("        ").append("pg.activity_id").append(" = ").append("ca.activity_id").append(" and ")
	.append("        dt.customer_id = ca.customer_id and ")
	.append("        dt.customer_id = c.customer_id and ")
	.append("        sz.sizedefinition_id = nvl(ui.substituteforsizedefinition_id, ui.sizedefinition_id) and ")
	.append("        ui.finishingmethod_id = fm.finishingmethod_id and ")
	.append("        plpc.finishingmethod_id = ui.finishingmethod_id and ")
	.append("          (PLPC.SIZEDEFINITION_ID =  nvl(ui.substituteforsizedefinition_id, ui.sizedefinition_id) OR PLPC.SIZEDEFINITION_ID = ? ) ")			//pSizeDefinitionIDSPECIAL
	.append("        and plpc.product_id = ui.product_id and ")
	.append("        plpc.customer_id = dt.customer_id and ")
	.append("        plpc.billingmethod =  ").append(3).append(" and ")
	.append("        plpc.inventorybillingtype =  ").append(4).append(" and ")
	.append("        plpc.chargerentnoreturnpoolafterwks > 0 and ")
	.append("        ui.status_id in (?, ?) and ") 		//pUniqueItemStatusIDInUseFinished, pUniqueItemStatusIDInUseFinishedUnSyncedPerma
	.append("        ui.stay_id = ? and ") 			//pUniqueItemStayIDWithCustomer
	.append("        ca.processbusinessunit_id = ? and ")
	.append(checkInvoicedBU?"   ca.invoicebusinessunit_id = ? and ":"")
	.append("        ui.lastoutscandate < sysdate - plpc.chargerentnoreturnpoolafterwks * 7 and ")
	.append("        ui.poolitem =  ").append(2).append(" and ")
	.append("        p.uniquepoolitem = 'Y' and").append("        plpc.dateactive < sysdate ")
	.append("  group by dt.customer_id, ")
	.append("  dt.department_id, dip.distributionpoint_id, we.weareremployment_id,")
	.append("  p.product_id, ")
	.append("  sz.sizedefinition_id, ui.finishingmethod_id, c.customernumber, p.code, sz.code, fm.code ")
	.toString();
	return conn.prepareStatement(sqlStatement);
    }

    /**
     * inactivatePLPC selects the product-list filter: only 2 also requires DATEINACTIVE >= the
     * bound date; any other value checks the active date alone. sqOnWearerLevel passes the
     * employment link, or null, to the circulation subquery.
     */
    private PreparedStatement prepareSQItemInCircForReturnRent(Connection conn,
            boolean sqOnWearerLevel, int inactivatePLPC)
            throws Exception {

        // Groups unique-item return/rent rows for one year and week per customer, department,
        // distribution point, employment and product/size/finishing. Each group carries its row
        // count, the status quo items in circulation and the counts of wearer and customer rent
        // stops.
        String sqlStatement =
                "SELECT COUNT(1), UIRR.RETURNRENTTYPE, UIRR.CUSTOMER_LINK_ID, DP.DEPARTMENT_ID, WE.DISTRIBUTIONPOINT_ID, UIRR.WEAREREMPLOYMENT_LINK_ID, "
                        + " UIRR.PRODUCT_LINK_ID, UIRR.SIZEDEFINITION_LINK_ID, UIRR.FINISHINGMETHOD_ID "
                        + "," + "(" + getsqitemincirculation("WE.DISTRIBUTIONPOINT_ID", sqOnWearerLevel ? "UIRR.WEAREREMPLOYMENT_LINK_ID" : "null", "UIRR.PRODUCT_LINK_ID", "UIRR.SIZEDEFINITION_LINK_ID", "UIRR.FINISHINGMETHOD_ID") + ") "
                        + ", SUM((SELECT COUNT(WI.WEARERINVENTORY_ID) "
                        + "     FROM WEARERINVENTORY WI "
                        + "     WHERE WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID AND WI.PRODUCT_ID = UIRR.PRODUCT_LINK_ID AND "
                        + "     WI.SIZEDEFINITION_ID = UIRR.SIZEDEFINITION_LINK_ID AND WI.FINISHINGMETHOD_ID = UIRR.FINISHINGMETHOD_ID AND "
                        + "           sysdate BETWEEN WI.TEMPORARYRENTSTOPSTARTDATE AND WI.TEMPORARYRENTSTOPENDDATE)) QTYRENTSTOP "
                        // select just customer rent stops that are in the life-span.
                        + ", SUM((SELECT COUNT(T.TEMPORARYGARMENTRENTSTOP_ID) FROM TEMPORARYGARMENTRENTSTOP T "
                        + "            WHERE T.CUSTOMER_ID = UIRR.CUSTOMER_LINK_ID AND "
                        + "                  F_ISINYEARWEEKLIFESPAN(STARTYEAR, STARTWEEK, ?, ?, ENDYEAR, ENDWEEK) = 1)) QTYCUSTRENTSTOP "
                        + " FROM UNIQUEITEMRETURNRENT UIRR, WEAREREMPLOYMENT WE, DISTRIBUTIONPOINT DP, DEPARTMENT D"
                        + " WHERE UIRR.RETURNRENTTYPE IN (?, ?)"
                        + "   AND UIRR.RENTYEAR = ?"
                        + "   AND UIRR.RENTWEEK = ? AND "
                        // selects all rows from product list per customer that have the
                        // customer, product, finishingmethod and size, an active product list date,
                        // the given billing method and inventory billing types;
                        // mode 2 also checks the inactive date
                        + (inactivatePLPC != 2 ? " exists ( select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER where  CUSTOMER_ID = UIRR.CUSTOMER_LINK_ID and PRODUCT_ID = UIRR.PRODUCT_LINK_ID and (SIZEDEFINITION_ID = UIRR.SIZEDEFINITION_LINK_ID or SIZEDEFINITION_ID = ?) and FINISHINGMETHOD_ID = UIRR.FINISHINGMETHOD_ID and PRODUCTLISTPERCUSTOMER.DATEACTIVE <= ? and BILLINGMETHOD = ? and INVENTORYBILLINGTYPE IN (?, ?) )"
                                : " exists ( select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER where  CUSTOMER_ID = UIRR.CUSTOMER_LINK_ID and PRODUCT_ID = UIRR.PRODUCT_LINK_ID and (SIZEDEFINITION_ID = UIRR.SIZEDEFINITION_LINK_ID or SIZEDEFINITION_ID = ?) and FINISHINGMETHOD_ID = UIRR.FINISHINGMETHOD_ID and PRODUCTLISTPERCUSTOMER.DATEACTIVE <= ? and PRODUCTLISTPERCUSTOMER.DATEINACTIVE >= ? and BILLINGMETHOD = ? and INVENTORYBILLINGTYPE IN (?, ?) )")

                        // checks if the combination of customer and product is in the SQItemInCirculation
                        // with given status quo header
                        // and the total item in circulation is bigger than the given value
                        + "   AND exists (select SQITEMINCIRCULATION_ID"
                        + "          from SQITEMINCIRCULATION  SQI"
                        + "         where SQI.STATUSQUOHEADER_ID = ? AND SQI.CUSTOMER_LINK_ID = UIRR.CUSTOMER_LINK_ID AND "
                        + "           SQI.PRODUCT_LINK_ID = UIRR.PRODUCT_LINK_ID AND SQI.TOTALCIRCINV > ?)"
                        + "   AND WE.WEAREREMPLOYMENT_ID = UIRR.WEAREREMPLOYMENT_LINK_ID"
                        + "   AND WE.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID"
                        + "   AND DP.DEPARTMENT_ID = D.DEPARTMENT_ID "
                        + " GROUP BY UIRR.RETURNRENTTYPE, UIRR.CUSTOMER_LINK_ID, DP.DEPARTMENT_ID, WE.DISTRIBUTIONPOINT_ID, UIRR.WEAREREMPLOYMENT_LINK_ID,"
                        + " UIRR.PRODUCT_LINK_ID, UIRR.SIZEDEFINITION_LINK_ID, UIRR.FINISHINGMETHOD_ID ";

        // The statement is only prepared, not bound: the caller must set every ? in text order.
        // That is two life-span values, the return/rent type pair, rent year and week, the size,
        // active date, billing method and billing type pair, then the header ID and circulation
        // threshold. Mode 2 inserts one extra inactive-date ? after the active date, so all later
        // indexes shift by one.
        return conn.prepareStatement(sqlStatement);

    }

    /**
     * Method executes the SQ Residual Value history method of the package
     * PACK_RESIDUALVALUEHISTORY.
     * 
     * @return false if the call failed
     * @throws ServerArchipelException
     */
    private boolean runSQResidualValueHistory(Transaction trans,
            StatusQuoHeader sqHeader, ScheduledProcessLogFile logOk,
            ScheduledProcessLogFile logFailed, long absLogProcessedJobID)
            throws ServerArchipelException {

        Connection conn = trans.getConnection();
        // The execute date is taken but never passed to the procedure; the procedure receives only
        // the plant, job ID and user.
        Date executeDate = new Date(System.currentTimeMillis());
        CallableStatement stmt = null;
        boolean returnValue = true;

        try {
            stmt = conn
                    .prepareCall("{call PACK_RESIDUALVALUEHISTORY.createsqresidualvaluehistory(?, ?, ?)}");
            // Uses the plant of the session's current business unit, so session must be set before
            // this runs.
            stmt.setLong(1, session.getCurrentBusinessUnit().getPlant()
                    .getID());
            stmt.setLong(2, absLogProcessedJobID);
            stmt.setLong(3, trans.getSysUserID());

            stmt.execute();

        } catch (Exception ex) {
            // Failures do not propagate: the message goes to both logs at level 3, the handler is
            // called, and the caller sees only false.
            returnValue = false;
            logOk.addMessageLinePlusNewLine(ex.getMessage(),
                    3);
            logFailed.addMessageLinePlusNewLine(ex.getMessage(),
                    3);
            ExceptionHandlerServer.handle(ex);
            return returnValue;
        } finally {
            // Closing in finally releases the statement on both success and failure paths; the
            // connection belongs to the transaction and stays open.
            DbUtils.close(stmt);

        }

        return returnValue;
    }
}
