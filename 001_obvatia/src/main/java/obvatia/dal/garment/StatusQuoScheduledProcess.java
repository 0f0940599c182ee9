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
		this.res = (ABSResourceBundle) ABSResourceBundle.getBundle("SQMessages_Res",session.getLocale());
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
    	if(settingLogDestination > -1 && settingLogDestination != 1 ){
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
    
}
