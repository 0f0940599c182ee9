/*
 * Builds purchase requests for one stock room from three sources: stock below its minimum, picked
 * work order lines and direct work order lines. It can also turn purchase requests into purchase
 * order headers and lines grouped per supplier and customer. generatePurchaseRequests first
 * removes the stock room's old requests and their work order links, then runs the chosen sources
 * inside one transaction and commits only at the end. Along the way candidates go through
 * quantity, supplier and price resolution, order rounding in getCalculatedOrder, and a create or
 * merge of the request record. createPurchaseOrders sorts requests with PRComparator, totals
 * quantities per supplier product for volume pricing, and writes a header each time the supplier
 * or customer changes. Plant system settings are read on demand, some cached in fields, and every
 * progress line is also written to a per-run log file held in logProcessing.
 */
package obvatia.bl.garment;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerRanking;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.delivery.Status;
import obvatia.bl.product.MRPCode;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.ProductRanking;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.SupplierProduct;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDMarketSegment;
import obvatia.dal.garment.IPDPurchaseOrderHeader;
import obvatia.dal.garment.IPDPurchaseOrderLine;
import obvatia.dal.garment.IPDPurchaseRequest;
import obvatia.dal.garment.IPDPurchaseRequestAllocation;
import obvatia.dal.garment.IPDQualityGrade;
import obvatia.dal.garment.IPDStockDefinitionPerItem;
import obvatia.dal.garment.IPDStockReservationPerGrade;
import obvatia.dal.garment.IPDStockRoom;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.garment.IPDWorkOrderLineReservation;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.product.IPDSupplier;
import obvatia.dal.product.IPDSupplierProdVolumeDiscountPrice;
import obvatia.dal.product.IPDSupplierProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ResourceBusyException;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.HelperTools;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Date;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Method object holding one session's resource bundles, status IDs and cached settings; run-scoped
 * state such as the log writer, debug level and generatedPR lives in fields and is reset at the
 * start of each generatePurchaseRequests call.
 */
public class PurchaseRequestGenerator extends MethodObject {
	/**
	 * res holds this generator's own messages and res2 the shared purchasing labels; the
	 * constructor localizes both to the session's current language.
	 */
	private ABSResourceBundle res, res2;
	private GarmentService garmentService;
	private Session session;
	// DATA INSTANCE OBJECTS :
	private IPDWorkOrderLine pdWorkOrderLine;
	/**
	 * Data-access objects from the dal packages; every read, lock, create and store in this class
	 * goes through these fields together with the Transaction passed along.
	 */
	private IPDWorkOrder pdWorkOrder;
	private IPDPurchaseRequest pdPurchaseRequest;
	private IPDPurchaseOrderHeader pdPurchaseOrderHeader;
	private IPDPurchaseOrderLine pdPurchaseOrderLine;
	private IPDQualityGrade pdQualityGrade;
	private IPDStockRoom pdStockRoom;
	private IPDStockReservationPerGrade pdStockReservationPerGrade;
	private IPDStockDefinitionPerItem pdStockDefinitionPerItem;
	private IPDProduct pdProduct;
	private IPDSizeDefinition pdSizeDefinition;
	private IPDSupplier pdSupplier;
	private IPDSupplierProduct pdSupplierProduct;
	private IPDCurrency pdCurrency;
	private IPDSupplierProdVolumeDiscountPrice pdVolumeDiscountPrice;
	private IPDCustomer pdCustomer;
	private IPDWorkOrderLineReservation pdWorkOrderLineReservation;
	private IPDMarketSegment pdMarketSegment;
	private IPDPurchaseRequestAllocation pdPurchaseRequestAllocation;
	/**
	 * Separators for the tab-aligned progress and log lines; NEWLINE is CRLF, so each log file
	 * line ends the same way on any platform.
	 */
	private static final String SPACE = " ";
	private static final String TAB = "\t";
	private static final String NEWLINE = "\r\n";
	/**
	 * Status IDs resolved once in the constructor from status group and code; record status IDs
	 * are compared with these and they are put into selection criteria, not the raw codes.
	 */
	private long statusPO_WaitingForApproval;
	private long statusPO_New;
	private long statusPO_Send;
	private long statusPO_Confirmed;
	private long statusPO_Received;
	private long statusWO_New;
	private long statusWO_Picked;
	private long statusWO_InProgress;
	private long statusWO_InProgressWithPriority;
	/**
	 * Cache for USEREPLPURCHREQPRIORITY: getUseReplPurchreqPriority fills it and sets the read
	 * flag, and callers test that flag before calling, so the setting is fetched once per
	 * instance.
	 */
	private int useReplPurchreqPriority = 0;
	boolean isReadUseReplPurchreqPriority = false;
	/**
	 * Cache pair for STORENONUNIQUEPERLOCATION; the read flag is set only after a successful read,
	 * so a failed read is tried again on the next call.
	 */
	boolean isReadStoreNonUniquePerLocation;
	boolean storeNonUniquePerLocation;
	/**
	 * Lazily read module flags; the matching Read boolean records that the server was already
	 * asked, even when the lookup failed and the value fell back to false.
	 */
	boolean hasFinInterfacePos;
	boolean hasFinInterfacePosRead;
	private boolean hasERPINTEGRATION;
	private boolean hasERPINTEGRATIONRead;
	/**
	 * Base name of the per-run log file; createLogFile appends an underscore, a minute-precision
	 * time stamp and .log.
	 */
	private static final String PROCESSING_FILE_NAME = "GeneratePurchaseRequest";
    /**
     * Open only while generatePurchaseRequests runs; showMessage and showErrorMessage write to it
     * when it is not null, and that method's finally block closes it.
     */
    private FileWriter logProcessing = null;
    /**
     * Static, so it is shared by every instance: the last time stamp used in a log file name,
     * which createLogFile compares with to avoid reusing a name within the same minute.
     */
    private static String lastLogMask = "";
    /**
     * Formats year, month and day, an underscore, then hours, the letter h and minutes, so two
     * stamps differ only when the minute differs.
     */
    protected static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");
    /**
     * GENPURCHASEREQFORGRADES as read in the constructor; when it is 1 the used-garment minimum
     * applies to grades that are not new and internal reservation rows can stay ungrouped.
     */
    private int genPurchaseReqForGrades;
    /**
     * FIXEDGRADERESERVATION; combined with per-grade generation it keeps internal-supplier
     * reservation rows apart when grouping and adds further ordered quantities for internal
     * suppliers in getQtyOrdered.
     */
    private boolean fixedGradeReservation;
    /**
     * Keys of requests already reported in this run, used only when debugLevel is above 0 to warn
     * about a repeated stock room, product, size and priority combination.
     */
    private ArrayList generatedPR = null;
    /**
     * DEBUG_LEVEL setting, read again at the start of each generation; above 0 it adds the SRPG ID
     * column, the duplicate warning and the no-linked-work-order warning.
     */
    private int debugLevel = 0;
	// PUBLIC METHODS :
	public PurchaseRequestGenerator() throws ServerArchipelException {

		// Resolves per-session data up front: bundles localized to the current language, the
		// purchase order and work order status IDs, and the two grade settings the helper methods
		// read from fields.
		session = AppServer.getCurrentSession();
		res = ABSResourceBundle.getBundle("PurchaseRequestGenerator_Res", ABSUtil.getLocale(session.getCurrentLanguage().getCode()));
		res2 = ABSResourceBundle.getBundle("Purchasing_Res", ABSUtil.getLocale(session.getCurrentLanguage().getCode()));

		// The five purchase order statuses feed getOrderedInPurchaseOrderLine, new headers and the
		// fixed-grade ordered quantity; the four work order statuses filter the work order lines
		// read in generatePurchaseRequests.
		statusPO_WaitingForApproval = AppServer.getInstance().getStatusID("PO", "05", session.getLocale());
		statusPO_New = AppServer.getInstance().getStatusID("PO", "10", session.getLocale());
		statusPO_Send = AppServer.getInstance().getStatusID("PO", "20", session.getLocale());
		statusPO_Confirmed = AppServer.getInstance().getStatusID("PO", "25", session.getLocale());
		statusPO_Received = AppServer.getInstance().getStatusID("PO", "30", session.getLocale());
		
		statusWO_New = AppServer.getInstance().getStatusID("WO", "10", session.getLocale());
		statusWO_Picked = AppServer.getInstance().getStatusID("WO", "15", session.getLocale());
		statusWO_InProgress = AppServer.getInstance().getStatusID("WO", "20", session.getLocale());
		statusWO_InProgressWithPriority = AppServer.getInstance().getStatusID("WO", "25", session.getLocale());
		
		// Cached for the helper methods; generatePurchaseRequests still calls
		// getGenPurchaseReqForGrades again when deciding whether to force the high priority grade.
		genPurchaseReqForGrades = getGenPurchaseReqForGrades();
		fixedGradeReservation = getFixedGradeReservation();
	}

	/**
	 * To know if we are using work order picking mechanism
	 * @return True if the system setting is Y, False otherwise
	 * @throws ServerArchipelException
	 */
	protected boolean isUseWorkOrderPicking() throws ServerArchipelException {
		try {
			return AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "USEWORKORDERPICKING");
		} catch (Exception ex) {
			// A failed lookup is reported through the handler and then treated as N, so generation
			// takes the minimum-stock path instead of the picked-work-order path.
			ExceptionHandlerServer.handle(ex, res.getString("msgPurchaseRequest_Generator"), res.getString("msgError_getting") + " " + "USEWORKORDERPICKING" + " " + res.getString("systemsetting_"), false, true, session, null);
			
			return false;
		}
	}
	
	/**
	 * System setting GENPURCHASEREQFORGRADES
	 * 1 = generate per grade, 0 = all grades grouped
	 * @return Generated purchase request for grades
	 * @throws ServerArchipelException
	 */
	protected int getGenPurchaseReqForGrades() throws ServerArchipelException {
		try {
			return AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "GENPURCHASEREQFORGRADES");
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, res.getString("msgPurchaseRequest_Generator"), res.getString("msgError_getting") + " " + "GENPURCHASEREQFORGRADES" + " " + res.getString("systemsetting_"), false, true, session, null);
			
			// -1 equals neither 0 nor 1, so after a failed read no high priority grade is forced
			// and the used-garment minimum is never chosen.
			return -1;
		}
	}
	
	/**
	 * To know if the system setting FIXEDGRADERESERVATION has been activated
	 * @return True if the system setting is Y, False otherwise
	 * @throws ServerArchipelException
	 */
	protected boolean getFixedGradeReservation() throws ServerArchipelException {
		try {
			return 
				AppServer.getInstance().getBooleanSettingValue(
					session.getCurrentBusinessUnit().getPlant(), "FIXEDGRADERESERVATION");
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, res.getString("msgPurchaseRequest_Generator"), res.getString("msgError_getting") + " " + "FIXEDGRADERESERVATION" + " " + res.getString("systemsetting_"), false, true, session, null);
			
			// Treated as not activated, so reservation rows are grouped normally and no extra
			// internal ordered quantities are added.
			return false;
		}
	}
	
	/**
	 * Generates PurchaseRequest depending on the chosen options by the user 
	 * @param pl The callback object
	 * @param stockRoom The stockRoom to generate PR for
	 * @param isQtyBasedOnMinStock True if the PR are based on min stock
	 * @param isQtyBasedOnDirectWO True if the PR are based on direct work order
	 * @param customerID The customer definition order if the selection criteria were based on direct work order
	 * @param fromWorkOrderNo The from work order number if the selection criteria were based on direct work order
	 * @param toWorkOrderNo The to work order number if the selection criteria were based on direct work orderNumber
	 * @param referenceNumber The reference number selection criteria if used
	 * @param fromNeededDate The needed date selection criteria if used
	 * @param supplier The supplier selection criteria if used
	 * @param productGroups The product group selection criteria if used
	 * @param productCategory The product category selection criteria if used
	 * 		1 = all products, 2 = products, 3 = product ranking, 4 = MRP codes
	 * @param objectAccordingToProductCategory The product selection criteria according to productCategory.
	 * 		Possible values can be: null, Product, ProductRanking, MRPCode
	 * @param isWearerIndividualWO True if the selection criteria is based on wearer individual work orders if used
	 * @param isSalesWO True if the selection criteria is based on sales work orders if used
	 * @param isPoolWO True if the selection criteria is based on pool work orders if used
	 * @param customerRanking The customer ranking selection criteria if used
	 * @param purchaseType -1,0 or 1, meaning does not matter (-1), external supplier (0) or internal Supplier (1)
	 * @param useProductConsumptionRanking True to generate the requests for slow movers
	 * @return False on error, True on success
	 */
	public boolean generatePurchaseRequests(
		CallbackObject pl, StockRoom stockRoom,
		boolean isQtyBasedOnMinStock, boolean isQtyBasedOnDirectWO,
		long customerID, long fromWorkOrderNo, long toWorkOrderNo,
		String referenceNumber, Date fromNeededDate,
		Supplier supplier, ArrayList productGroups,
		int productCategory, Object objectAccordingToProductCategory,
		boolean isWearerIndividualWO, boolean isSalesWO, boolean isPoolWO, 
		CustomerRanking customerRanking, int purchaseType,
        boolean useProductConsumptionRanking) throws ServerArchipelException {

		// The proxy forwards progress, messages and errors to the caller's callback; generatedPR
		// is reset so the debug duplicate warnings only cover this run.
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		Transaction trans = null;
		generatedPR = new ArrayList();
		
		// Read for each run so the debug columns and warnings follow the current setting.
		debugLevel = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "DEBUG_LEVEL");
		
		String compName = AppServer.getInstance().getDatabaseCode();
		boolean isAUS = false;
		// True only when the database code equals AUS, ignoring case; a null code gives false.
		// When true, box quantity corrections are reset before generation and request to work
		// order links are recalculated before the commit.
		isAUS = (compName == null)?false:compName.equalsIgnoreCase("AUS")?true:false;
		
		boolean success = false;
		try {
			proxyPL.startProcess();
			trans = TransactionManager.getInstance().getTransaction(session);
			// The log file is opened before the first showMessage call, so every progress line of
			// the run is also written to disk.
			logProcessing = new FileWriter(createLogFile(PROCESSING_FILE_NAME));
			QualityGrade qgMin= null;
			// With grades grouped (setting 0) the high priority grade overrides the requested
			// grade of every request created below; with any other value qgMin stays null and each
			// request keeps its own grade.
			if(getGenPurchaseReqForGrades() == 0){
				qgMin = pdQualityGrade.getQualityGradeForHighPriority(trans, true, false);
			}
			if (isAUS) {
				resetPOBoxQuantityCorrections(trans, stockRoom.getID());
			}
			Customer customer = null;
			// The customer is loaded for any ID from 0 up but only feeds the header message; the
			// work order filter on customer is added further down, and only for IDs above 0.
			if (customerID > -1) {
				customer = new Customer(customerID);
				pdCustomer.loadInfo(trans, customer);
			}
			// LOCK StockRoom record and get last updated user and timestamp
			pdStockRoom.lockAndGetUpdateInfo(trans, stockRoom);
			// First clear old purchase request link in WorkOrderLines if exists
			pdWorkOrderLine.clearPurchaseRequestInfo(trans, stockRoom.getID());
			// Next delete Purchase Requests for this StockRoom
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("stockRoom", 1, Long.valueOf(stockRoom.getID()), 9);
			// Old requests of the stock room are removed after the stock room lock is taken and
			// their work order links are cleared, so the run rebuilds this stock room's requests
			// inside the same transaction.
			pdPurchaseRequest.deleteRecords(trans, sc);
			ArrayList allSRPG = null;
			ArrayList allWOL = null;
			ArrayList allWOLPicked = null;
			// Decides whether the minimum-stock option runs main unit 1 (reservations per grade)
			// or main unit 2 (picked work orders); the two conditions exclude each other, so a
			// call never runs both.
			boolean useWorkOrderPicking = isUseWorkOrderPicking();
			// Used only in the starting message; the log file name gets its own stamp in
			// createLogFile, which can be a later minute when names collide.
			String logMask = sdf.format(Calendar.getInstance().getTime());
    		showMessage(proxyPL, res.getString("Generate_PurchaseRequest") + " " + res.getString("msgStarting") + " " + logMask);
			showMessage(proxyPL, res2.getString("lblStockRoom") + " :" + TAB + stockRoom.getCode() + TAB + stockRoom.getName());
			showMessage(proxyPL, res2.getString("titleRequestsBasedOn"));
			showMessage(proxyPL, res.getString("msgBased1") + TAB + ":" + (isQtyBasedOnMinStock ? res.getString("msgYES") : res.getString("msgNO")));
			showMessage(proxyPL, res.getString("msgBased2") + TAB + TAB + ":" + (isQtyBasedOnDirectWO ? res.getString("msgYES") : res.getString("msgNO")));
			// supplier set, display supplier info
			if(supplier != null){
				showMessage(proxyPL, res2.getString("msgSupplier") + TAB + supplier.getName());
			}
			// productGroups set, display productGroups info
			if(productGroups != null && productGroups.size() > 0){
				// A single group shows its code, several show the localized multiple label.
				ProductGroup pg = null;
				if(productGroups.size() == 1) pg = (ProductGroup)productGroups.get(0);
				showMessage(proxyPL, res2.getString("msgProductGroup") + TAB + (pg!=null?pg.getCode()+ "":res2.getString("multiple")));
			}
			// Categories 1 and 2 print through prod, while 3 and 4 print their ranking or MRP code
			// below; the object is cast by category, so its class must match the category.
			String prod = null;
			if(productCategory == 1){
				prod = res2.getString("msgAllProducts"); 
			} else if(productCategory == 2){
				prod = ((Product)objectAccordingToProductCategory).getCode();
			}
			if(prod != null){
				showMessage(proxyPL, res2.getString("msgProduct") + TAB + prod);
			}
			if (productCategory == 3) {
				showMessage(proxyPL, res2.getString("msgProductRanking") + TAB + ((ProductRanking) objectAccordingToProductCategory).getRanking());
			}
			if (productCategory == 4) {
				showMessage(proxyPL, res2.getString("msgMRPCode") + TAB + ((MRPCode)objectAccordingToProductCategory).getCode());
			}
			// For direct work orders the customer ranking is echoed only when no customer is
			// chosen, although both filters are applied to the selection when set.
			if (isQtyBasedOnDirectWO) {
				if(customerRanking != null && customerID <= 0){
					showMessage(proxyPL, res2.getString("msgCustomerRanking") + TAB + customerRanking.getRanking());
				}
				if (customerID > 0) {
					showMessage(proxyPL, res.getString("msgForCustomer") + TAB + TAB + ":" + customer.getNumber() + TAB + customer.getName());
				}
				if (fromWorkOrderNo > 0) {
					showMessage(proxyPL, res.getString("msgFromWOs") + TAB + TAB + ":" + fromWorkOrderNo + " " + res.getString("msgTo") + " " + toWorkOrderNo);
				}
				if (referenceNumber != null && !referenceNumber.trim().equals("")) {
					showMessage(proxyPL, res.getString("msgWithRef") + TAB + TAB + ":" + referenceNumber);
				}
				if (fromNeededDate != null) {
					showMessage(proxyPL, res.getString("msgOnlyNeeded") + TAB + TAB + ":" + fromNeededDate);
				}
				if (productCategory > 0) {
					showMessage(proxyPL, res2.getString("msgWearerIndividualWO") + TAB + (isWearerIndividualWO ? res.getString("msgYES") : res.getString("msgNO")));
					showMessage(proxyPL, res2.getString("msgSalesWO") + TAB + (isSalesWO ? res.getString("msgYES") : res.getString("msgNO")));
				}
			}
    		// Column header of the result table; the labels follow the order in which
    		// showMessageLine and showMessageLineDebug print their values.
    		showMessage(proxyPL, 
				res.getString("msgMessage") + TAB + TAB + TAB + TAB +
				res.getString("msgSupplier") + TAB + res.getString("msgProduct") + TAB + TAB +
				res.getString("msgSize") + TAB + res.getString("msgGrade") + TAB + 
				res.getString("msgActual") + " " + TAB + res.getString("msgReserved") + TAB +
				res.getString("msgOutst") + TAB + res.getString("msgMin") + TAB + res.getString("msgOrdered") + (debugLevel > 0 ? TAB + "SRPG Id" : ""));
    		
    		// Second header line: runs of spaces as long as each localized label on the first line
    		// keep the sub-labels under their columns in any language; a five-letter msgProduct
    		// label gives five spaces.
    		String lineM = "";
			StringBuilder result = new StringBuilder("");
			for (int i = 0; i < res.getString("msgMessage").length(); i++) {
				ABSUtil.concatenateStringsToStringBuilder(result, new String[]{SPACE});
			}
			ABSUtil.concatenateStringsToStringBuilder(result, new String[]{TAB + TAB + TAB + TAB});
			ABSUtil.concatenateStringsToStringBuilder(result, new String[]{res.getString("msgNumber")+TAB});
			for (int i = 0; i < res.getString("msgProduct").length(); i++) {
				ABSUtil.concatenateStringsToStringBuilder(result, new String[]{SPACE});
			}
			for (int i = 0; i < res.getString("msgSize").length(); i++) {
				ABSUtil.concatenateStringsToStringBuilder(result, new String[]{SPACE});
			}
			ABSUtil.concatenateStringsToStringBuilder(result, new String[]{TAB + TAB});
			for (int i = 0; i < res.getString("msgGrade").length(); i++) {
				ABSUtil.concatenateStringsToStringBuilder(result, new String[]{SPACE});
			}
			lineM = result.toString();
			lineM += TAB + TAB + TAB;
			lineM += res.getString("msgOnStock") + SPACE ;
			lineM += res.getString("msgViaWO")  + TAB + TAB;
			lineM += res.getString("msgPO") + TAB ;
			lineM += res.getString("msgStock") + TAB;
			lineM += res.getString("msgQTY") + TAB;
			lineM += (debugLevel > 0 ? TAB + TAB + TAB + TAB : "");
    		showMessage(proxyPL, lineM);
    		lineM = "";
			result = new StringBuilder("");
			// Rule of 127 dashes under the header.
			for (int i = 0; i < 127; i++) {
				ABSUtil.concatenateStringsToStringBuilder(result, new String[]{"-"});
			}
    		lineM = result.toString();
    		showMessage(proxyPL, lineM);
    		
    		// 4 Main units 
    		proxyPL.setNoOfUnitsBar(4);
    		proxyPL.incrementBar();
			// Main unit 1
			
			// Generate purchase request lines for stock
			if(isQtyBasedOnMinStock && !useWorkOrderPicking)  {
				// First read all StockRoom + ProductType selections for unique/non unique stock definitions
				// All minimal stock details entries which require a purchase!
				sc = new SelectionCriteria();
				// Reservation rows of this stock room are selected with the grade setting,
				// customer-related and emblem conditions, and ordering by stock definition and
				// priority, which reorderAndGroupSRGList relies on to find adjacent rows to merge.
				sc.addCondition("stockRoom", 1, Long.valueOf(stockRoom.getID()), 9);
				sc.addCondition("genPurchaseReqForGrades", 1, Integer.valueOf(genPurchaseReqForGrades), 9);
				sc.addCondition("excludeCustomerRelated", 1, Boolean.valueOf(true), 9);
				if(!stockRoom.isServiceEmblem())
					sc.addCondition("excludeEmblems", 2, Boolean.valueOf(true), 9);
				sc.addCondition("orderBySdiAndPriority", 1, Boolean.valueOf(true), 9);
				sc.addCondition("useForPurchReqCalculation", 1, Boolean.valueOf(true), 9);
				
				// selection criteria start
				sc.addCondition("loadSupplier", 1, Boolean.valueOf(true), 9);
				fromFiltersToSelectionCriteria(supplier, productGroups, productCategory, objectAccordingToProductCategory, sc);
                // sdiExt lists the stock definitions to purchase for, chosen by purchaseType:
                // below 0 the external query, plus the internal list appended under fixed grade
                // reservation per grade; 0 the external query only; above 0 the internal query
                // under fixed grade reservation per grade, else the external one.
                ArrayList sdiExt = null;
                if (!useProductConsumptionRanking) {
                    if (purchaseType < 0) {
                        if (fixedGradeReservation && genPurchaseReqForGrades == 1) {
                            // first external
                            sdiExt = pdStockReservationPerGrade.getSDIListForPurchasingExternal(trans, 0, stockRoom.getID(), genPurchaseReqForGrades, purchaseType, false, sc);
                            // second internal
                            ArrayList sdiInt = pdStockReservationPerGrade.getSDIListForPurchasingInternal(trans, 1, stockRoom.getID(), genPurchaseReqForGrades, purchaseType, sc);
                            // append internal
                            sdiExt.addAll(sdiInt);
                        } else {
                            // external
                            sdiExt = pdStockReservationPerGrade.getSDIListForPurchasingExternal(trans, -1, stockRoom.getID(), genPurchaseReqForGrades, purchaseType, false, sc);
                        }
                    } else if (purchaseType == 0) {
                        sdiExt = pdStockReservationPerGrade.getSDIListForPurchasingExternal(trans, 0, stockRoom.getID(), genPurchaseReqForGrades, purchaseType, false, sc);
                    } else {
                        // => internal
                        if (fixedGradeReservation && genPurchaseReqForGrades == 1) {
                            sdiExt = pdStockReservationPerGrade.getSDIListForPurchasingInternal(trans, -1, stockRoom.getID(), genPurchaseReqForGrades, purchaseType, sc);
                        } else {
                            sdiExt = pdStockReservationPerGrade.getSDIListForPurchasingExternal(trans, -1, stockRoom.getID(), genPurchaseReqForGrades, purchaseType, false, sc);
                        }
                    }
                }
                // Slow movers replace that choice with the external query with its slow-mover flag
                // set, whatever purchaseType is.
                if (useProductConsumptionRanking)
                    sdiExt = pdStockReservationPerGrade.getSDIListForPurchasingExternal(trans, -1, stockRoom.getID(), genPurchaseReqForGrades, purchaseType, true, sc);

                ArrayList srgList = new ArrayList();
                // For slow movers an empty or null definition list skips the reservation read and
                // leaves srgList empty; in the normal case getCollection runs even when sdiExt is
                // empty or null.
                if (!useProductConsumptionRanking || (sdiExt != null && sdiExt.size() > 0))
                    srgList = pdStockReservationPerGrade.getCollection(trans, sc, false, false, true, sdiExt);

                // Grouping is by stock definition and new-garment flag in both cases; the fixed
                // grade exception that keeps internal rows apart is switched off for slow movers.
                if (!useProductConsumptionRanking) {
                    allSRPG = reorderAndGroupSRGList(trans, srgList, fixedGradeReservation);
                } else {
                    allSRPG = reorderAndGroupSRGList(trans, srgList, false);
                }
				// Each grouped row is rebuilt as a StockReservationPerGrade and wrapped with the
				// IDs of the rows folded into it, so createPurchaseRequestForSRPGWithPrio can fall
				// back on those IDs when linking work order lines.
				if (allSRPG != null && allSRPG.size() > 0) {
					proxyPL.setNoOfSubunitsBar(allSRPG.size());
					Iterator it = allSRPG.iterator();
					while (it.hasNext()) {
						DTOStockReservationPerGrade srpgDto = (DTOStockReservationPerGrade)it.next();
						StockReservationPerGrade srpg = new StockReservationPerGrade();
						srpg.fromDTOStockReservationPerGrade(srpgDto);
						StockReservationPerGradeExtended srpgExt = new StockReservationPerGradeExtended(srpg);
						srpgExt.setIncludedSRG(srpgDto.getIncludedSRG());
                        if (!useProductConsumptionRanking) {
                            createPurchaseRequestForSRPG(trans, proxyPL, srpgExt, qgMin, purchaseType);
                        } else {
                            createPurchaseRequestForSRPGSlowMovers(trans, proxyPL, srpgExt, qgMin);
                        }
						it.remove();
						proxyPL.incrementSubUnitsBar();
					}
				}
			}
			proxyPL.incrementBar();
			// Main unit 2
			// Generate purchase request lines for picked work orders
			if (isQtyBasedOnMinStock && useWorkOrderPicking) {
				// Picked work order lines of this stock room with deliverFrom 2 and only the
				// picked status; createPurchaseRequestForWOL turns each into a stock request with
				// priority 2.
				sc = new SelectionCriteria();
				sc.addCondition("stockRoomID", 1, Long.valueOf(stockRoom.getID()), 9);
				sc.addCondition("deliverFrom", 1, Long.valueOf(2), 9);
				// selection criteria
				// Exclude origins 6 and 7
				sc.addCondition("origin", 2, Long.valueOf(6), 9);
				sc.addCondition("origin", 2, Long.valueOf(7), 9);
				ArrayList allowedStatuses = new ArrayList();
				allowedStatuses.add(Long.valueOf(statusWO_Picked));
				sc.addCondition("allowedStatuses", 1, allowedStatuses, 9);
				fromFiltersToSelectionCriteria(supplier, productGroups, productCategory, objectAccordingToProductCategory, sc);
				allWOLPicked =
						pdWorkOrderLine.getWOLForPRGeneration(
								trans,
								sc,
								true);
				if (allWOLPicked != null && allWOLPicked.size() > 0) {
					proxyPL.setNoOfSubunitsBar(allWOLPicked.size());
					Iterator it = allWOLPicked.iterator();
					while (it.hasNext()) {
						WorkOrderLine wol = (WorkOrderLine)it.next();
						// A positive ID means a request was created or an existing matching
						// request was topped up, and the work order line is then pointed at it; -1
						// means nothing was left to order.
						long purchaseRequestID = createPurchaseRequestForWOL(trans, proxyPL, stockRoom, wol, true, qgMin);
						if (purchaseRequestID > 0) {
							pdWorkOrderLine.updateColumn(
									trans,
									"WORKORDERLINE",
									"PURCHASEREQUEST_ID",
									wol.getID(),
									Long.valueOf(purchaseRequestID));
						}
						it.remove();
						proxyPL.incrementSubUnitsBar();
					}
				}
				else {
					showMessage(proxyPL, res.getString("msgNoWOPicked"));
				}
			}
			proxyPL.incrementBar();		
			// Main unit 3
			if (isQtyBasedOnDirectWO) {
				// Generate Purchase request lines for DIRECT ORDERS
				// First read all WOL selection
				sc = new SelectionCriteria();
				sc.addCondition("stockRoomID", 1, Long.valueOf(stockRoom.getID()), 9);
				// Direct work order lines use deliverFrom 1, whereas the picked lines above use 2.
				sc.addCondition("deliverFrom", 1, Long.valueOf(1), 9);
				// selection criteria
				// Exclude origin 7
				sc.addCondition("origin", 2, Long.valueOf(7), 9);
				// filter on wearer, sales or pool work orders
				StringBuffer filterOrigin = new StringBuffer();
				// The chosen order kinds become a comma list: wearer gives 1,3,4, sales adds 6 and
				// pool adds 2, so wearer plus pool yields 1,3,4,2; with nothing checked the
				// condition gets an empty string.
				if (isWearerIndividualWO) {
					filterOrigin.append(1);
					filterOrigin.append(",");
					filterOrigin.append(3);
					filterOrigin.append(",");
					filterOrigin.append(4);
				}
				if (isSalesWO) {
					if (filterOrigin.length() > 0) {
						filterOrigin.append(",");
					}
					filterOrigin.append(6);
				}
				if (isPoolWO) {
					if (filterOrigin.length() > 0) {
						filterOrigin.append(",");
					}
					filterOrigin.append(2);
				}
				sc.addCondition("filterOrigin", 1, filterOrigin.toString(), 9);
				// Only lines whose work order status is one of the three IDs resolved for WO codes
				// 10, 20 and 25 qualify here, unlike the picked status used in main unit 2.
				ArrayList allowedStatuses = new ArrayList();
				allowedStatuses.add(Long.valueOf(statusWO_New));
				allowedStatuses.add(Long.valueOf(statusWO_InProgress));
				allowedStatuses.add(Long.valueOf(statusWO_InProgressWithPriority));
				sc.addCondition("allowedStatuses", 1, allowedStatuses, 9);
				// Customer, work order number range, reference and needed date filters are added
				// only when set: IDs and numbers above 0, a non-blank reference and a non-null
				// date.
				if (customerID > 0) {
					sc.addCondition("customer_link_id", 1, Long.valueOf(customerID), 9);
				}
				if (fromWorkOrderNo > 0) {
					sc.addCondition("workOrderNumber", 4, Long.valueOf(fromWorkOrderNo), 9);
				}
				if (toWorkOrderNo > 0) {
					sc.addCondition("workOrderNumber", 5, Long.valueOf(toWorkOrderNo), 9);
				}
				if (referenceNumber != null && !referenceNumber.trim().equals("")) {
					sc.addCondition("referenceNumber", 1, referenceNumber, 9);
				}
				if (fromNeededDate != null) {
					sc.addCondition("neededDate", 5, fromNeededDate, 9);
				}
				//only retrieve work orderlines where the customer is classified in a specific ranking
				if(customerRanking != null){
					sc.addCondition("filterForCustomerRanking", 1, Long.valueOf(customerRanking.getID()), 9);					
				}
				fromFiltersToSelectionCriteria(supplier, productGroups, productCategory, objectAccordingToProductCategory, sc);

				allWOL =
						pdWorkOrderLine.getWOLForPRGeneration(
								trans,
								sc,
								false);
				if (allWOL != null && allWOL.size() > 0) {
					proxyPL.setNoOfSubunitsBar(allWOL.size());
					Iterator it = allWOL.iterator();
					while (it.hasNext()) {
						WorkOrderLine wol = (WorkOrderLine)it.next();
						// Direct lines add their open quantity to requested direct issue instead
						// of requested stock, and get priority 3 when USEREPLPURCHREQPRIORITY is
						// above 0.
						long purchaseRequestID = createPurchaseRequestForWOL(trans, proxyPL, stockRoom, wol, false, qgMin);
						if (purchaseRequestID > 0) {
							pdWorkOrderLine.updateColumn(
									trans,
									"WORKORDERLINE",
									"PURCHASEREQUEST_ID",
									wol.getID(),
									Long.valueOf(purchaseRequestID));
						}
						it.remove();
						proxyPL.incrementSubUnitsBar();
					}
				}
				else {
					showMessage(proxyPL, res.getString("msgNoWODirect"));
				}
			}
			// Runs after all requests of this run exist, so the recalculation sees them and their
			// links.
			if(isAUS){
				recalculatePrWoLinks(trans);
			}
			proxyPL.incrementBar();
			// One commit for the whole run: deletions, new and merged requests, allocations and
			// work order links become visible together.
			trans.commit();
			success = true;
		} catch (ProcessCancelledException pce) {
			//already handled by dialog, just break and finally
		} catch (SeqNextValFailure snvfe) {
			// Sequence failures are shown to the user without being passed to the exception
			// handler.
			showErrorMessage(proxyPL, snvfe.getMessage());
			success = false;
		} catch (RecordChangedException rcex) {
			// A concurrent change ends the run; when the exception carries purchase order update
			// info, the message also names the system user and the time of that change.
			String msg = res.getString("recChanged");
			// In case it is a PO always tell the last user who changed it
			if (rcex.getPOUpdateInfo() != null) {
				String sysUserName = 
					AppServer.getInstance().getSysUserName(
							rcex.getPOUpdateInfo().getSystemUserID());
				String timeStr = "" + new java.util.Date(
						rcex.getPOUpdateInfo().getTimestamp().getTime());
				msg += " " + res.getString("recChangedBy") + " " + sysUserName + " " + res.getString("recChangedAt") + " " + timeStr;
			}
			ExceptionHandlerServer.handleWithLogOnly(rcex, msg);
			showErrorMessage(proxyPL, msg);
			success = false;
		} catch (Exception ex) {
			// Busy resources get their own message prefix, all other errors the generic one, and
			// both are logged.
			if (ex instanceof ResourceBusyException)
				proxyPL.setErrorMessage(res.getString("proxyPL_ErrorMessage2") + ex.getMessage());
			else proxyPL.setErrorMessage((res.getString("proxyPL_ErrorMessage1")) + ex.getMessage());
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Generate_PurchaseRequest"));
			success = false;
		} finally {
			// Cleanup always closes the log, releases the transaction and ends the progress
			// process, also after cancellation or errors.
			try {
	            if (logProcessing != null) logProcessing.close();
			} catch (Exception ex) {
	            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error_closing_log"));
			}
			TransactionManager.getInstance().releaseTransaction(trans);
			proxyPL.endProcess(session);
		}
		// True only when the commit was reached.
		return success;
	}
	
	/**
	 * fills into selection criteria of the set filters
	 * @param supplier
	 * @param productGroups
	 * @param productCategory
	 * @param objectAccordingToProductCategory
	 * @param sc
	 */
	private void  fromFiltersToSelectionCriteria(
			Supplier supplier, ArrayList productGroups,
			int productCategory, Object objectAccordingToProductCategory,
			SelectionCriteria sc) {
		// selection criteria supplier
		if (supplier != null) {
			// Shared by all three sources, so supplier, product group and product category filters
			// narrow reservation rows and work order lines alike.
			sc.addCondition("filterOnSupplierID", 1, Long.valueOf(supplier.getID()), 9);
		}
		// selection criteria productGroups
		if(productGroups != null && productGroups.size() > 0){
			StringBuffer filterIds = new StringBuffer();
			int count = productGroups.size();
			for(int i = 0; i< count; i++){
				// Builds a comma list of group IDs, e.g. groups 12 and 40 give 12,40; no comma
				// follows the last one.
				filterIds.append( (((ProductGroup)productGroups.get(i)).getID()+"") + (i<count -1?",":"") );
			}
			if(filterIds.length() > 0){
				sc.addCondition("filterOnProductGroupMultiple", 1, filterIds.toString(), 9);
			}
		}
			// selection criteria productCategory && ProductRanking
			switch (productCategory) {
			// Category 1 and any unknown value add nothing; for 2 to 4 a null object also adds
			// nothing, so the selection is not narrowed by product.
			case 2: {
				if(objectAccordingToProductCategory != null){
					sc.addCondition("filterProductID", 1, Long.valueOf(((Product)objectAccordingToProductCategory).getID()), 9);
				}
				break;
			}
			case 3: {
				if (objectAccordingToProductCategory != null) {
					sc.addCondition("filterProductRankingID", 1, Long.valueOf(((ProductRanking)objectAccordingToProductCategory).getID()), 9);
				}
				break;
			}
			case 4: {
				if (objectAccordingToProductCategory != null) {
					sc.addCondition("filterMRPCodeID", 1, Long.valueOf(((MRPCode)objectAccordingToProductCategory).getID()), 9);
				}
				break;
			}
		}
	}
	
	/**
	 * This method creates a PurchaseRequest for each unique object StockDefinitionPerItem
	 * when its economic stock is below its minimum stock.
	 * By default there is generated only one purchase request PER unique object StockDefinitionPerItem.
	 * If the system setting USEREPLPURCHREQPRIORITY is set to a value greater than 0, there could be two purchase
	 * requests being created: one for the quantity reserved with priority and 
	 * another for the rest. In this case the priority of the 1st PR is set to 1
	 * and the priority of the second one is set to 2
	 * @param trans
	 * @param proxyPL
	 * @param srpg
	 * @param purchaseType A request to generate purchase requests for external, internal or both 
	 * @throws ServerArchipelException
	 */
	private void createPurchaseRequestForSRPG(
			Transaction trans,
			ProxyCallbackProgressListener proxyPL,
			StockReservationPerGradeExtended srpg,
		    QualityGrade minPrioQuality,
		    int purchaseType) throws ServerArchipelException{

		PurchaseRequest purchaseRequest = null;
		
		// Read StockDefinitionPerItem first
		StockDefinitionPerItem sdpi = srpg.getStockReservationPerGrade().getStockDefinitionPerItem();
		// Both loads fill the stock definition before its default supplier, product, size, stock
		// room and minimum quantities are read below.
		pdStockDefinitionPerItem.loadInfo(trans, sdpi);
		pdStockDefinitionPerItem.getAdditionalInformation(trans, sdpi);
		
		SupplierProduct supplierProduct = null;
		// We need to have a supplier, this could be a supplier product object that has no active price yet (new)
		// Using system setting DEFPREQSUPPLIERPRIORITY we search the supplier with the priority assigned in it
		int prio = getDefPReqSupplierPriority();
		// DEFPREQSUPPLIERPRIORITY 0, which is also the fallback after a read error, takes the
		// default supplier's product with an active price; any other value asks for the supplier
		// product registered with that priority for this stock definition.
		if(prio==0){
			supplierProduct = getSupplierProduct(trans, sdpi.getDefaultSupplier().getID(), sdpi.getProduct().getID(), sdpi.getSizeDefinition().getID(), true, false);
		}else{
			supplierProduct = pdSupplierProduct.getSuppProdForPurchasingByPrio(trans, sdpi.getID(), prio);
		}
		
		// The supplier whose type drives the stock and order figures is the found product's
		// supplier, else the default supplier; the request itself still starts with the default
		// supplier in fillPurchaseRequest.
		Supplier supplier = sdpi.getDefaultSupplier();
		if (supplierProduct != null) {
			supplier = supplierProduct.getSupplier();
		}
		
		// All three figures depend on the supplier type, so internal and external suppliers can
		// see different economic stock for the same row.
		long physicalOnStock   = getPhysicalOnStock(trans, srpg.getStockReservationPerGrade(), supplier.getSupplierType());
		long reserved 		   = getQtyReserved(trans, srpg.getStockReservationPerGrade(), supplier.getSupplierType());
		//gets the qty ordered for the grade, for external, internal or both suppliers
		long ordered = getQtyOrdered(trans, srpg.getStockReservationPerGrade(), sdpi, supplier.getSupplierType());
		// Now do we have enough to cover minimum stock?
		// Taking into consideration outstanding quantities, this information is PO related 
		long economicStock = physicalOnStock - reserved + ordered;
		// The minimum is the new-garment one unless generation is per grade and the grade is not
		// new. Example: 20 on stock, 15 reserved and 3 ordered give economic stock 8; against a
		// minimum of 12 the shortage is 4.
		long minQty = sdpi.getMinQtyNew();
		if ((genPurchaseReqForGrades == 1) && (!srpg.getStockReservationPerGrade().getQualityGrade().isNewGarment())){
			minQty = sdpi.getMinQtyUsed();
		}
		// At or above the minimum no request is created for this row.
		if (economicStock >= minQty) {
			return;
		}
		long qtyRequestedStock = 0;
		// The cached value is used once it has been read; otherwise the call reads and caches it.
		int useReplPrio = isReadUseReplPurchreqPriority ? 
										useReplPurchreqPriority: 
										getUseReplPurchreqPriority();
		if (useReplPrio > 0) {
			//get the quantity ordered for the sdpi
			long qtyReservedWithPriority = 0;
			// Priority need is what work order reservations matching INVENTORYTRIGGER 6 still
			// require after the quantity already on priority purchase order lines for this row.
			long qtyOrderedWithPriority = 0;
			long qtyNeededForPriority = 0;
			long qtyTotalRequested = 0;
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("RC.INVENTORYTRIGGER", 1, Long.valueOf(6), 9);
			qtyReservedWithPriority = pdWorkOrderLineReservation.getQtyReservedForSRPG(trans, srpg.getStockReservationPerGrade().getID(), sc);
			qtyOrderedWithPriority = pdPurchaseOrderLine.getQtyOrderedWithPriorityForSRPG(trans, srpg.getStockReservationPerGrade().getID());
			qtyNeededForPriority = qtyReservedWithPriority - qtyOrderedWithPriority;
			qtyTotalRequested = minQty - economicStock;
			try {
				// Verification to check if the supplier is the right one if we are linking to a stockroom.
				StockRoom stockRoom = sdpi.getStockRoom();
				// Only in the priority branch the supplier must be one of the stock room's
				// suppliers, matched with equals; otherwise an error names supplier, stock room,
				// product, size and grade and no request is made. Errors during the check are
				// logged and creation goes on.
				ArrayList stockRoomSuppliers = pdStockRoom.getAllSuppliers(trans, stockRoom.getID());
				boolean stockRoomSupplierFound = false;
				Iterator stockRoomSuppliersIterator = stockRoomSuppliers.iterator();
				while (stockRoomSuppliersIterator.hasNext() && !stockRoomSupplierFound) {
					Object stockRoomSupplier = stockRoomSuppliersIterator.next();
					if (stockRoomSupplier.equals(supplier)) {
						stockRoomSupplierFound = true;
					}
					stockRoomSuppliersIterator.remove();
				}
				if (!stockRoomSupplierFound) {
					showErrorMessage(proxyPL, res.getString("msgSupplier") + " " + supplier.getName() + " " + res.getString("msgDoesNotDeliverToStockroom") + " "+ stockRoom.getName() + " " +res.getString("msgForProductSizeGrade")+" "+sdpi.getProduct().getCode()+" "+"/"+" "+sdpi.getSizeDefinition().getCode()+" "+"/"+" "+srpg.getStockReservationPerGrade().getQualityGrade().getCode());	
					return;
				}
			} catch (Exception exception) {
				ExceptionHandlerServer.handleWithLogOnly(exception, res.getString("Generate_PurchaseRequest"));
			}
			
			// Example: 6 reserved with priority and 2 already ordered give a need of 4; with a
			// shortage of 10 a priority 1 request for 4 and a priority 2 request for 6 follow.
			// When the need exceeds the shortage, e.g. 12 against 10, one priority 1 request
			// covers all 10.
			if (qtyNeededForPriority <= qtyTotalRequested) {
				qtyRequestedStock = qtyNeededForPriority;
				//Only generates the PR if its quantity > 0
				if (qtyRequestedStock > 0) {
					// purchaseType maps to request type: 0 gives 2, 1 gives 1, and -1 or any other
					// value gives 0.
					purchaseRequest = fillPurchaseRequest(trans, proxyPL, sdpi, srpg, supplierProduct, economicStock, qtyRequestedStock, /* priority = */ 1, purchaseType == 0 ? /* request type = */ 2 : purchaseType == 1 ? 1 : /* request type = */0, false);
					if (minPrioQuality != null) {
						purchaseRequest.setRequestedGrade(minPrioQuality);
					}
					createPurchaseRequestForSRPGWithPrio(trans, proxyPL, purchaseRequest, physicalOnStock, reserved, ordered, srpg, sdpi, false);
				}
				qtyRequestedStock = qtyTotalRequested - qtyNeededForPriority;
				//Only generates the PR if its quantity > 0
				if (qtyRequestedStock > 0) {
					purchaseRequest = fillPurchaseRequest(trans, proxyPL, sdpi, srpg, supplierProduct, economicStock, qtyRequestedStock, /* priority = */ 2, purchaseType == 0 ? /* request type = */ 2 : purchaseType == 1 ? 1 : /* request type = */0, false);
					if (minPrioQuality != null) {
						purchaseRequest.setRequestedGrade(minPrioQuality);
					}
					createPurchaseRequestForSRPGWithPrio(trans, proxyPL, purchaseRequest, physicalOnStock, reserved, ordered, srpg, sdpi, false);
				}
			} else {
				qtyRequestedStock = qtyTotalRequested;
				purchaseRequest = fillPurchaseRequest(trans, proxyPL, sdpi, srpg, supplierProduct, economicStock, qtyRequestedStock, /* priority = */ 1, purchaseType == 0 ? /* request type = */ 2 : purchaseType == 1 ? 1 : /* request type = */0, false);
				if (minPrioQuality != null) {
					purchaseRequest.setRequestedGrade(minPrioQuality);
				}
				createPurchaseRequestForSRPGWithPrio(trans, proxyPL, purchaseRequest, physicalOnStock, reserved, ordered, srpg, sdpi, false);
			}
		} else {
			// Without priority replenishment the whole shortage goes into one priority 2 request.
			qtyRequestedStock = minQty - economicStock;
			purchaseRequest = fillPurchaseRequest(trans, proxyPL, sdpi, srpg, supplierProduct, economicStock, qtyRequestedStock, /* priority = */ 2, purchaseType == 0 ? /* request type = */ 2 : purchaseType == 1 ? 1 : /* request type = */0, false);
			if (minPrioQuality != null) {
				purchaseRequest.setRequestedGrade(minPrioQuality);
			}
			createPurchaseRequestForSRPGWithPrio(trans, proxyPL, purchaseRequest, physicalOnStock, reserved, ordered, srpg, sdpi, false);
		}
	}
	
	/**
	 * Creates or tops up the request covering one work order line's open quantity and returns its
	 * ID, or -1 when nothing remains to order.
	 */
	private long createPurchaseRequestForWOL(
			Transaction trans,
			ProxyCallbackProgressListener proxyPL,
			StockRoom stockRoom,
			WorkOrderLine wol,
			boolean forPickedWorkOrders,
			QualityGrade minPrioQuality) throws ServerArchipelException {
		
		// Open quantity is ordered minus cancelled minus picked for picked lines or minus filled
		// for direct lines; 10 ordered, 2 cancelled and 3 filled leave 5.
		long quantityToOrder = wol.getQuantityOrdered() - wol.getQuantityCancelled() - 
				(forPickedWorkOrders ? wol.getQuantityPicked() : wol.getQuantityFilled());
		
		if (quantityToOrder <= 0) {
			return -1;
		}
		
		// Subtract the quantity still outstanding on an open purchase order line that received nothing yet
		if(wol.getPurchaseOrderLine() != null){
	    	// Statuses looked up on each call with codes 40 and 50; a purchase order line whose
	    	// header has either status is not deducted.
	    	long statusIDCompleted = AppServer.getInstance().getStatusID("PO", "40", session.getLocale()); 
	    	long statusIDCancelled = AppServer.getInstance().getStatusID("PO", "50", session.getLocale());
	    	PurchaseOrderLine pol = wol.getPurchaseOrderLine();
	    	if(pol.getPurchaseOrderHeader().getStatus().getID() != statusIDCompleted &&
	    			pol.getPurchaseOrderHeader().getStatus().getID() != statusIDCancelled){
		    	// Only a partly cancelled line that received nothing is deducted, by ordered minus
		    	// cancelled; 8 ordered and 3 cancelled take 5 off, so an open quantity of 5 drops
		    	// to 0 and the method returns -1.
		    	if(pol.getQuantityCancelled() > 0 &&
		    			(pol.getQuantityReceived() == 0)
		    			){
		    		//check if there is quanity to be ordered
		    		if(pol.getQuantityOrdered() - pol.getQuantityCancelled() > 0){
		    			quantityToOrder -= (long) (pol.getQuantityOrdered() - pol.getQuantityCancelled());
		    		}
		    	}
	    	}
		}
		if (quantityToOrder <= 0) {
			return -1;
		}

		
		
		// Product and size are loaded because their codes feed the messages and their IDs the
		// supplier lookups below.
		pdProduct.loadInfo(trans, wol.getProduct());
		pdSizeDefinition.loadInfo(trans, wol.getSizeDefinition());

		PurchaseRequest purchaseRequest = new PurchaseRequest();
		purchaseRequest.setStockRoom(stockRoom);
		purchaseRequest.setProduct(wol.getProduct());
		purchaseRequest.setSizeDefinition(wol.getSizeDefinition());
		// A forced high priority grade wins over the grade requested on the work order line.
		if(minPrioQuality != null){
			purchaseRequest.setRequestedGrade(minPrioQuality);
		}
		else{
			purchaseRequest.setRequestedGrade(wol.getRequestedGrade());
		}
		// Only customer-owned work orders carry their customer onto the request, which also steers
		// the stock definition lookups below.
		if (wol.getWorkOrder().isCustomerOwned()) {
			purchaseRequest.setCustomer(wol.getWorkOrder().getCustomer());
		} else {
			purchaseRequest.setCustomer(null);
		}
		// The supplier is the default supplier of the stock definition per item if there is one,
		// otherwise the supplier of the product
		Supplier supplier = wol.getProduct().getSupplier();
		// Supplier precedence: the default supplier of the definition for stock room, customer,
		// product and size, then of the definition without size, else the product's supplier.
		StockDefinitionPerItem stockDefinitionPerItem =  getStockDefinitionPerItem(trans, purchaseRequest);
		if(stockDefinitionPerItem != null && stockDefinitionPerItem.getDefaultSupplier() != null){
			supplier = stockDefinitionPerItem.getDefaultSupplier();
		}else{
			// fall back to the stock definition without size
			stockDefinitionPerItem = getStockDefinitionPerItem(trans, purchaseRequest.getStockRoom(),purchaseRequest.getCustomer(),purchaseRequest.getProduct());
			if(stockDefinitionPerItem != null && stockDefinitionPerItem.getDefaultSupplier() != null){
				supplier = stockDefinitionPerItem.getDefaultSupplier();
			}
		}
		
		SupplierProduct supplierProduct = null;
		if(supplier != null){
			pdSupplier.loadInfo(trans, supplier);
			// Get Any supplierProduct we just want the price, which is not available on a PR
			// We take the first one available
			supplierProduct = getSupplierProduct(
					trans,
					supplier.getID(),
					wol.getProduct().getID(),
					wol.getSizeDefinition().getID(),
					true, false);
		}
		// Snapshot of the supplier product taken before it may be cleared below.
		SupplierProduct supplierProductCopy = supplierProduct == null? null : (SupplierProduct)supplierProduct.makeCopy();
		purchaseRequest.setSupplier(supplier);
		purchaseRequest.setSupplierProduct(supplierProduct);
		// Supplier number and codes are captured before the supplier may be cleared, so messages
		// still show the original supplier; 0 when there was none.
		long supplierNumber = purchaseRequest.getSupplier() != null ? purchaseRequest.getSupplier().getSupplierNumber() : 0L;
		String productDescr = purchaseRequest.getProduct().getCode();
		String sizeCode = purchaseRequest.getSizeDefinition().getCode();
		// Only keep the supplier when its supplier product is active and the supplier delivers to this stock room
		boolean isSupplierBelongsStockRoom = false;
		if(supplier != null){
			// Membership is checked by supplier ID against the stock room's supplier list.
			ArrayList stockRoomSuppliers = pdStockRoom.getAllSuppliers(trans, stockRoom.getID());
			Iterator itSupplier = stockRoomSuppliers.iterator();
			while(itSupplier.hasNext()){
				StockRoomSupplier srs = (StockRoomSupplier)itSupplier.next();
				if( srs.getSupplier().getID() == supplier.getID()){
					isSupplierBelongsStockRoom = true;
					break;
				}
			}
		}
		// remember whether the supplier product was active
		Boolean supplierWasActive = null;
		if(supplierProduct != null){
			supplierWasActive = supplierProduct.isActive();
		}
		// The request keeps no supplier when there is no supplier product, it is inactive, or the
		// supplier does not deliver to this stock room; the fill step below then gives it price 0.
		if(supplierProduct == null || (supplierProduct != null && !supplierProduct.isActive()) || !isSupplierBelongsStockRoom){
			purchaseRequest.setSupplier(null);
			purchaseRequest.setSupplierProduct(null);
			supplierProduct = null;
			supplier = null;
		}
		
		//only if we are linked to a stockroom we can make a reservation of any sort. if not do not set the supplier
		long stockRoomID = (stockDefinitionPerItem != null && stockDefinitionPerItem.getStockRoom() != null)? stockDefinitionPerItem.getStockRoom().getID() : -1L;

		// An internal supplier that is still set and is registered as stock room supplier for the
		// definition's stock room is put back on the request.
		if(supplier != null && supplier.getSupplierType() == 1 && stockRoomID != -1L){
			boolean internalSupplierStockRoom = pdSupplier.existsStockRoomSupplier(trans, stockRoomID, supplier.getID());
			if(internalSupplierStockRoom){
				//overwrite previously set supplier 
				purchaseRequest.setSupplier(supplier);
			}
		}
		// Picked lines always get priority 2; direct lines get 3 when USEREPLPURCHREQPRIORITY is
		// above 0, read fresh here rather than from the cache, and 2 otherwise.
		int priorityToSet = -1;
		if(forPickedWorkOrders){
			priorityToSet = 2;
		} else {
			int useReplPurchReqPriority = -1;
			useReplPurchReqPriority = AppServer.getInstance().getIntSettingValue(
					session.getCurrentBusinessUnit().getPlant(), "USEREPLPURCHREQPRIORITY");
			if(useReplPurchReqPriority > 0){
				priorityToSet = 3;
			}else{
				priorityToSet = 2;
			}
		}
		purchaseRequest.setPriority(priorityToSet);
		// A positive ID from getUnique means a matching request exists and this line is merged
		// into it instead of creating another.
		long purchaseRequestID = pdPurchaseRequest.getUnique(trans, purchaseRequest);
		if (purchaseRequestID > 0) { /* Record already exists */
			purchaseRequest = new PurchaseRequest(purchaseRequestID);
			pdPurchaseRequest.loadInfo(trans, purchaseRequest);
			// Merging adds the open quantity to the matching bucket, keeps the earlier needed date
			// and recalculates from the combined total; stock 4 plus direct issue 3 with minimum 1
			// and box 5 gives 7, rounded up to 10.
			if (forPickedWorkOrders) {
				purchaseRequest.setRequestedStock(purchaseRequest.getRequestedStock() + quantityToOrder);
			} else {
				purchaseRequest.setRequestedDirectIssue(purchaseRequest.getRequestedDirectIssue() + quantityToOrder);
			}
			if (ABSUtil.compareSQLDates(wol.getWorkOrder().getNeededDate(), purchaseRequest.getRequestedDate()) < 0) {
				purchaseRequest.setRequestedDate(wol.getWorkOrder().getNeededDate());
			}
			long calculatedOrder =
				getCalculatedOrder(
						proxyPL,
						purchaseRequest.getRequestedDirectIssue() + purchaseRequest.getRequestedStock(),
						supplierProduct,
						supplierNumber,
						productDescr,
						sizeCode);
			purchaseRequest.setCalculatedOrder(calculatedOrder);
			purchaseRequest.setQuantityOrder(calculatedOrder);
			pdPurchaseRequest.storeInfo(trans, purchaseRequest);
			showMessageLine(proxyPL, res.getString("msgUpdatedPurchaseR") + "\t", supplierNumber, productDescr, sizeCode, 
					purchaseRequest.getRequestedGrade() != null && purchaseRequest.getRequestedGrade().getCode() != null ? purchaseRequest.getRequestedGrade().getCode() : "");
			return purchaseRequestID;
		}
		
		// A new request takes the work order's needed date and puts the open quantity into stock
		// for picked lines or into direct issue for direct lines.
		purchaseRequest.setRequestedDate(wol.getWorkOrder().getNeededDate());
		if (forPickedWorkOrders) {
			purchaseRequest.setRequestedDirectIssue(0);
			purchaseRequest.setRequestedStock(quantityToOrder);
		} else {
			purchaseRequest.setRequestedDirectIssue(quantityToOrder);
			purchaseRequest.setRequestedStock(0);
		}
		// In case the supplier product was disabled we restore it
		if(supplierWasActive != null && !supplierWasActive && supplier != null){
			// but only if it is an external supplier
			if(supplier.getSupplierType() == 0 && !supplierWasActive){ 
				supplierProduct = supplierProductCopy;
				purchaseRequest.setSupplier(supplier);
			}
		}
		// Fills supplier, expected delivery date, price and best price and terms flags; a stock
		// room ID of -1 skips the internal supplier check there.
		fillPurchaseRequestFromSupplierProduct(
			trans, proxyPL,
			purchaseRequest, 
			supplierProduct,
			supplier, 
			(stockDefinitionPerItem != null && stockDefinitionPerItem.getStockRoom() != null)? stockDefinitionPerItem.getStockRoom().getID() : -1L,
			productDescr,
			sizeCode);
		// A null supplier product means minimum order and box quantity 1, so the order equals the
		// open quantity.
		long calculatedOrder =
			getCalculatedOrder(
					proxyPL,
					purchaseRequest.getRequestedDirectIssue() + purchaseRequest.getRequestedStock(),
					supplierProduct,
					supplierNumber,
					productDescr,
					sizeCode);
		purchaseRequest.setCalculatedOrder(calculatedOrder);
		purchaseRequest.setQuantityOrder(calculatedOrder);
		// create returns the new ID, which is kept on the request and returned for the work order
		// line link.
		purchaseRequest.setID(pdPurchaseRequest.create(trans, purchaseRequest));
		showMessageLine(proxyPL, res.getString("msgCreatedPurchaseR") + "\t", supplierNumber, productDescr, sizeCode, 
				purchaseRequest.getRequestedGrade() != null && purchaseRequest.getRequestedGrade().getCode() != null ? purchaseRequest.getRequestedGrade().getCode() : null);
		return purchaseRequest.getID();
	}
	
	/**
	 * Full result row for stock requests, printed in the order of the header columns.
	 */
	private void showMessageLine(ProxyCallbackProgressListener proxyPL,
	        String message, long supplierNumber, String productCode, String sizeCode, String qualityGradeCode,
       	    long qtyOnStock, long qtyReserved, long qtyPO, long qtyMinStock, long qtyOrdered) {
		showMessage(proxyPL, 
		   message + TAB + 
		   supplierNumber + TAB + 
		   arrangeProductCode(productCode) + TAB +
		   sizeCode + TAB + qualityGradeCode + TAB +
		   qtyOnStock + TAB + qtyReserved + TAB + TAB +
		   qtyPO + TAB + qtyMinStock + TAB + qtyOrdered 
			);
	}
	   
	/**
	 * Short row for work order requests, which have no stock figures to print.
	 */
	private void showMessageLine(ProxyCallbackProgressListener proxyPL,
        String message, long supplierNumber, String productCode, String sizeCode, String qualityGradeCode) {
		showMessage(proxyPL, 
		   message + TAB + 
		   supplierNumber + TAB + 
		   arrangeProductCode(productCode) + TAB +
		   sizeCode + TAB + qualityGradeCode
			);
	}
	
	/**
	 * Full row plus the reservation row ID, matching the extra header column printed when
	 * debugLevel is above 0.
	 */
	private void showMessageLineDebug(ProxyCallbackProgressListener proxyPL,
        String message, long supplierNumber, String productCode, String sizeCode, String qualityGradeCode,
        long qtyOnStock, long qtyReserved, long qtyPO, long qtyMinStock, long qtyOrdered, long srpgId) {
		showMessage(proxyPL, 
		   message + TAB + 
		   supplierNumber + TAB + 
		   arrangeProductCode(productCode) + TAB +
		   sizeCode + TAB + qualityGradeCode + TAB +
		   qtyOnStock + TAB + qtyReserved + TAB + TAB +
		   qtyPO + TAB + qtyMinStock + TAB + qtyOrdered + TAB + srpgId
			);
	}

	/**
	 * Row without grade, used for supplier product warnings.
	 */
	private void showMessageLine(ProxyCallbackProgressListener proxyPL,
	        String message, long supplierNumber, String productCode, String sizeCode) {
		showMessage(proxyPL, 
		   message + TAB + 
		   supplierNumber + TAB + 
		   arrangeProductCode(productCode) + TAB +
		   sizeCode
			);
	}
	
	/**
	 * Codes of up to 7 characters get an extra tab so the next column lines up: AB123 gets one,
	 * ABCDEFGH does not. A null code throws NullPointerException.
	 */
	private String arrangeProductCode(String productCode) {
		return ((productCode.length() > 7)?productCode:productCode + TAB);
	}
	
	private void fillPurchaseRequestFromSupplierProduct(
		Transaction trans,
		ProxyCallbackProgressListener proxyPL,
		PurchaseRequest purchaseRequest,
		SupplierProduct supplierProduct,
		Supplier defaultSupplier,
		long stockRoomID,
		String productCode,
		String sizeDefinitionCode) throws ServerArchipelException {

		// Checks run only with a default supplier: external (type 0) checks presence, activity and
		// price; internal (type 1) with a known stock room needs a stock room supplier link. With
		// a null default supplier, as from changePurchaseRequestSupplier, the product is used as
		// given.
		boolean internalSupplierStockRoom = false;
		if(defaultSupplier != null && defaultSupplier.getSupplierType() == 0){
			// Messages are skipped when proxyPL is null, as in the interactive supplier change.
			if (supplierProduct == null) {
			    if (proxyPL != null)
	                showErrorMessage(proxyPL,
	                    res.getString("msgSupplNotFound") + TAB +
	                    defaultSupplier.getSupplierNumber() + TAB +
	                    arrangeProductCode(productCode) + TAB +
	                    sizeDefinitionCode);
			} else {
				// Check if the SupplierProduct is still active, because we don't want to enter inactive supplier product in the PO.
				if (!supplierProduct.isActive()) {
				    if (proxyPL != null)
				        showMessageLine(
			            proxyPL, res.getString("msgSupplier") + " " + res.getString("msgNotActive") + TAB,
			            defaultSupplier.getSupplierNumber(), productCode, sizeDefinitionCode);
					// Dropping the inactive product leaves the request without supplier below.
					supplierProduct = null;
				} else if (supplierProduct.getActualPrice() == null) {
				    // A missing actual price only warns; the product is kept and the price below
				    // becomes 0.
				    if (proxyPL != null)
				        showMessageLine(proxyPL,
				        res.getString("msgNoActivePrice"),
				        defaultSupplier.getSupplierNumber(),
				        productCode,
				        sizeDefinitionCode);
				}
			}
		}
		else if(defaultSupplier != null && defaultSupplier.getSupplierType() == 1 && stockRoomID != -1L){
			internalSupplierStockRoom = 
				pdSupplier.existsStockRoomSupplier(trans, stockRoomID, defaultSupplier.getID());
			// An internal supplier not linked to the stock room is treated like a missing product.
			if(!internalSupplierStockRoom){
				supplierProduct = null;
			}
		}


		Date today = new Date(System.currentTimeMillis());
		// Without a supplier product the request has no supplier, price 0 and no best flags, and
		// delivery is today plus the default supplier's default delivery days, or 1 day without
		// one.
		if (supplierProduct == null) {
			purchaseRequest.setSupplier(null);
			purchaseRequest.setSupplierProduct(null);
			purchaseRequest.setExpectedDeliveryDate(
				ABSUtil.getDatePlusDays(
						today,
						defaultSupplier != null ? defaultSupplier.getDefaultDeliveryDays() : 1 ));
			purchaseRequest.setPurchasePrice(0);
			purchaseRequest.setBestPrice(false);
			purchaseRequest.setBestTerms(false);
		} else {
			// With a supplier product its supplier replaces the request's supplier, and delivery
			// date and price come from the product.
			purchaseRequest.setSupplier(
				supplierProduct.getSupplier());
			purchaseRequest.setSupplierProduct(supplierProduct);
			purchaseRequest.setExpectedDeliveryDate(ABSUtil.getDatePlusDays(
					today,
					supplierProduct.getDeliveryDays()));
            // Price 0 is compared when there is no actual price; isBestPriceAndTerm needs the
            // supplier just set on the request.
            double crtPrice = 0;
            if(supplierProduct.getActualPrice() != null){
                crtPrice = supplierProduct.getActualPrice().getPrice();
            }
			ArrayList bestPriceAndDeliveryTerm =
				isBestPriceAndTerm(
						trans,
                        crtPrice,
						supplierProduct.getDeliveryDays(),
						purchaseRequest);
			// Index 0 holds the best price flag and index 1 the best terms flag.
			purchaseRequest.setBestPrice((Boolean)bestPriceAndDeliveryTerm.get(0));
			purchaseRequest.setBestTerms((Boolean)bestPriceAndDeliveryTerm.get(1));
			if(supplierProduct.getActualPrice() != null){
			    purchaseRequest.setPurchasePrice(
		            supplierProduct.getActualPrice().getPrice());
			}else{
			    purchaseRequest.setPurchasePrice(0);
			}
		}
		// internal supplier delivering to the stock room: keep the default supplier on the request
		if(internalSupplierStockRoom && (getDefPReqSupplierPriority()==0)){
			// Applies only when DEFPREQSUPPLIERPRIORITY, read again here, is 0; with another value
			// the product's supplier set above stays.
			purchaseRequest.setSupplier(defaultSupplier);
			purchaseRequest.setSupplierProduct(supplierProduct);
		}
	}

	/**
	 * calculates the final order quantity depending on
	 * boxquantity
	 * minimum order quantity
	 * requested total quantity
	 * uses box quantity and minimum order quantity 1 when SupplierProduct is null
	 * @param proxyPL
	 * @param requestedTotal
	 * @param supplierProduct
	 * @param supplierNr
	 * @param productCode
	 * @param sizeDefinitionCode
	 * @return calculated order
	 * @throws ServerArchipelException
	 */
	private long getCalculatedOrder(
			ProxyCallbackProgressListener proxyPL,
			long requestedTotal,
			SupplierProduct supplierProduct,
			long supplierNr,
			String productCode,
			String sizeDefinitionCode) throws ServerArchipelException {
		// Defaults of 1 keep the requested total when there is no supplier product, except that a
		// total below 1 becomes 1.
		long minOrderedQty = 1;
		long boxQty = 1;
		if (supplierProduct != null) {
			minOrderedQty = supplierProduct.getMinOrderQty();
			boxQty = supplierProduct.getBoxQuantity();
			// A box quantity of 0 would divide by zero below, so an exception naming supplier,
			// product and size is thrown; during generatePurchaseRequests it ends the run before
			// the commit.
			if (boxQty == 0) {
                if (proxyPL != null)
                    showMessageLine(
                            proxyPL,
                            res.getString("msgBoxQtyZ") + ". " + res.getString("msgBoxQtyM"),
                            supplierNr,
                            productCode,
                            sizeDefinitionCode);
				throw new ServerArchipelException(
					res.getString("msgBoxQtyZ") + " " +
					supplierNr + " " + productCode + " " +
					sizeDefinitionCode + "." + res.getString("msgBoxQtyM"));
			}
		}
		// Raise to the minimum order quantity, then round up to whole boxes: 7 requested, minimum
		// 10, box 4 gives 10, remainder 2, so 12; 13 requested, minimum 5, box 6 gives remainder
		// 1, so 18.
		long calculatedOrder = Math.max(requestedTotal, minOrderedQty);
		long calcModuloQty = calculatedOrder % boxQty;
		if (calcModuloQty != 0){
			calculatedOrder = calculatedOrder + boxQty - calcModuloQty;
		}
		return calculatedOrder;
	}

	private long getOrderedInPurchaseOrderLine(
		Transaction trans,
		StockDefinitionPerItem sdpi) throws ServerArchipelException {
		// Sums getSumOrderedNotDirect over purchase order lines in the waiting-for-approval status
		// for this stock room, product and size, with a priority condition against 3;
		// getQtyOrdered adds the result to the row's ordered quantity.
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("product", 1, Long.valueOf(sdpi.getProduct().getID()), 9);
		sc.addCondition("sizeDefinition", 1, Long.valueOf(sdpi.getSizeDefinition().getID()), 9);
		sc.addCondition("status", 1, Long.valueOf(statusPO_WaitingForApproval), 9);
		sc.addCondition("stockRoom", 1, Long.valueOf(sdpi.getStockRoom().getID()), 9);
		sc.addCondition("priority", 6, Long.valueOf(3), 9);
		// Only take customer owned related records into account....
		if (sdpi.isCustomerOwned() && sdpi.getCustomer() != null) {
			// Customer-owned definitions count only that customer's lines; others pass a
			// null-valued customer condition.
			sc.addCondition("customer", 1, Long.valueOf(sdpi.getCustomer().getID()), 9);
		} else {
			sc.addCondition("customer", 13, null, 9);
		}
		return pdPurchaseOrderLine.getSumOrderedNotDirect(trans, sc);
	}

    /**
     * Get supplierproduct including its collection of prices intended just for
     * purchasing purposes
     * 
     * @param supplierProductID
     * @return SupplierProduct
     */
    public SupplierProduct getSupplierProduct(
            Transaction trans,
            long supplierProductID, boolean selectActivePrice)
            throws ServerArchipelException {

        // Loads by supplier product ID, passing selectActivePrice straight through.
        SupplierProduct supplierProduct = null;
        supplierProduct =
                pdSupplierProduct
                        .getSupplierProductForPurchasing(trans, supplierProductID, selectActivePrice);
        return supplierProduct;
    }

	/**
	 * Get SupplierProduct for purchasing
	 * @param supplierID
	 * @param productID
	 * @param sizeDefID
	 * @param selectActivePrice select only active price - true, else take last valid price created
	 * @param selectAlsoSupplier not used
	 * @return SupplierProduct
	 */
	public SupplierProduct getSupplierProduct(
		Transaction trans,
		long supplierID,
		long productID,
		long sizeDefID, boolean selectActivePrice, boolean selectAlsoSupplier)
		throws ServerArchipelException {
		
		// Lookup by supplier, product and size; callers treat a null result as having no supplier
		// product.
		SupplierProduct supplierProduct = null;
		supplierProduct =
			pdSupplierProduct
				.getSupplierProductForPurchasing(
					trans,
					supplierID,
					productID,
					sizeDefID,
					selectActivePrice);
		return supplierProduct;
	}

    private ArrayList isBestPriceAndTerm(Transaction trans, double crtPrice, long crtDeliveryDays,
            PurchaseRequest purchaseRequest) throws ServerArchipelException {
        // Compares this price and delivery time with other supplier products for the same product,
        // size and stock room; the request must already carry a supplier.
        long stockRoomID = purchaseRequest.getStockRoom().getID();
        ArrayList bestPriceAndTerm = new ArrayList(2);
        boolean[] ret =
                pdSupplierProduct.isBestPriceAndTerm(
                        trans,
                        purchaseRequest.getSupplier().getID(),
                        purchaseRequest.getProduct().getID(),
                        purchaseRequest.getSizeDefinition().getID(), stockRoomID, crtPrice,
						crtDeliveryDays);
		boolean isBestPrice = ret[0];
		boolean isBestDeliveryTerm = ret[1];
		bestPriceAndTerm.add(Boolean.valueOf(isBestPrice));
		bestPriceAndTerm.add(Boolean.valueOf(isBestDeliveryTerm));
		return bestPriceAndTerm;
	}

	private Date getFirstNeededDate(
		Transaction trans,
		long stockReservationPerGradeID)
		throws ServerArchipelException {
		// The flag tells the work order query whether priority replenishment is on; a null date is
		// handled in fillPurchaseRequest.
		int useReplPrio = isReadUseReplPurchreqPriority ? useReplPurchreqPriority: getUseReplPurchreqPriority();
		return pdWorkOrder.getFirstNeededDate(trans, stockReservationPerGradeID, useReplPrio > 0);
	}

    private void showMessage(ProxyCallbackProgressListener proxyPL, String message) {
        // Every message goes to the caller first; log write failures are logged and do not stop
        // the run.
        proxyPL.setMessage(message);
        if (logProcessing != null) {
            try {
                addToLog(logProcessing, message);
            } catch (IOException ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
            }
        }
    }

    /**
     * Same as showMessage but reported as an error on the callback; the log file does not tell the
     * two apart.
     */
    private void showErrorMessage(ProxyCallbackProgressListener proxyPL, String message) {
        proxyPL.setErrorMessage(message);
        if (logProcessing != null) {
            try {
                addToLog(logProcessing, message);
            } catch (IOException ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
            }
        }
    }

    /**
     * Each entry ends with CRLF.
     */
    private void addToLog(FileWriter fw, String message) throws IOException {
        fw.write(message + NEWLINE);
    }

    /**
     * Synchronized together with the static lastLogMask so runs starting in the same minute get
     * different names: while the formatted minute equals the last one used, one minute is added,
     * so a second run in the same minute is named for the next minute.
     */
    private synchronized File createLogFile(String fileName) {
        Calendar cal = Calendar.getInstance();
        String logMask = sdf.format(cal.getTime());

        while (logMask.equals(lastLogMask)) {
            cal.add(Calendar.MINUTE, 1);
            logMask = sdf.format(cal.getTime());
        }
        lastLogMask = logMask;
        fileName += "_" + logMask + ".log";
        String folder = null;
        // The log goes into a StockRoom subfolder of the configured log folder, or into a relative
        // StockRoom folder when none is configured; the folder is created first.
        if (ABSFolders.getInstance().getLogFolder().length() > 0) {
            folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + "StockRoom";
        } else {
            folder = "StockRoom";
        }
        HelperTools.makeFolder(folder);
        return new File(folder, fileName);
    }

	private long createORStorePurchaseOrderHeader(
		Transaction trans,
		Supplier supplier, 
		StockRoom stockRoom,
		Customer customer,
		double orderAmount, 
		Date dateRequested, 
		ArrayList purchaseOrderLines, 
		int prio, 
		int prioFromRequest) throws ServerArchipelException {

		// Finds or creates the header for this group, adds the batch amount, saves each line
		// (merging into an identical existing one), moves work order links from each request to
		// its line and deletes the request; returns the header ID.
		Date today = new Date(System.currentTimeMillis());
		PurchaseOrderHeader purchaseOrderHeader = new PurchaseOrderHeader();
		purchaseOrderHeader.setSupplier(supplier);
		purchaseOrderHeader.setCustomer(customer);
        // Headers written here start in the waiting-for-approval status.
        purchaseOrderHeader.setStatus(new Status(statusPO_WaitingForApproval));
        purchaseOrderHeader.setStockRoom(stockRoom);
		purchaseOrderHeader.setFinExpDate(null);
		int supplierType = supplier.getSupplierType();
		purchaseOrderHeader.setPurchaseorderType(supplierType);
		// Internal supplier headers record the supplier's supplying stock room; external ones have
		// none.
		if(supplierType != 0){
			purchaseOrderHeader.setSupplyingStockroom(supplier.getSupplyingStockroom());
		}else{
			purchaseOrderHeader.setSupplyingStockroom(null);
		}

		purchaseOrderHeader.setProcessedToWorkOrder(false);
		purchaseOrderHeader.setDeliveryPointLinkId(null);
		// The priority passed as param is used for requests with priority 1 or 2,
		// otherwise the priority of the request is used
		if(prio != -999 && (prioFromRequest == 1 || prioFromRequest == 2)){
			// Example: prio 5 with a request priority 2 gives header priority 5; prio -999 or a
			// request priority 3 keeps the request priority.
			purchaseOrderHeader.setPriority(prio);
		}else{
			purchaseOrderHeader.setPriority(prioFromRequest);
		}

		long pohID = pdPurchaseOrderHeader.getUnique(trans, purchaseOrderHeader);
		// Existing header: the batch amount is added and the requested date moves earlier when
		// this batch needs it sooner.
		if (pohID > -1) {
			purchaseOrderHeader.setID(pohID);
			pdPurchaseOrderHeader.loadInfo(trans, purchaseOrderHeader);
			purchaseOrderHeader.setOrderAmount(purchaseOrderHeader.getOrderAmount() + orderAmount);
			if(ABSUtil.compareSQLDates(dateRequested, purchaseOrderHeader.getRequestedDate()) < 0){
				purchaseOrderHeader.setRequestedDate(dateRequested);
			}
			pdPurchaseOrderHeader.store(trans, purchaseOrderHeader);
		} else {
			// New header: approval, confirm, export, receiving and cancel dates are set to
			// ABSUtil.getABSMaxDate with their users at -999, and number 0 is passed to create.
			purchaseOrderHeader.setOrderDate(today);
			purchaseOrderHeader.setPurchaseOrderNumber(0);
			purchaseOrderHeader.setBusinessUnit(session.getCurrentBusinessUnit());
			purchaseOrderHeader.setRequestedDate(dateRequested);
			purchaseOrderHeader.setOrdertype(0);
			purchaseOrderHeader.setExportDate(ABSUtil.getABSMaxDate());
			purchaseOrderHeader.setExportUser_id(-999);
			purchaseOrderHeader.setExportBatchnumber(-999);
			purchaseOrderHeader.setApprovalDate(ABSUtil.getABSMaxDate());
			purchaseOrderHeader.setApprovalUser_id(-999);
			purchaseOrderHeader.setConfirmDate(ABSUtil.getABSMaxDate());
			purchaseOrderHeader.setConfirmedUser_id(-999);
			purchaseOrderHeader.setFirstReceivingDate(ABSUtil.getABSMaxDate());
			purchaseOrderHeader.setLastReceivingDate(ABSUtil.getABSMaxDate());
			purchaseOrderHeader.setCurrency(supplier.getCurrency());
			purchaseOrderHeader.setOrigin(1);
			purchaseOrderHeader.setCancelDate(ABSUtil.getABSMaxDate());
			purchaseOrderHeader.setCancelUser_id(-999);
			purchaseOrderHeader.setOrderAmount(orderAmount);
			purchaseOrderHeader.setOrderUser_id(session.getSysUserProfile().getID());
			purchaseOrderHeader.setShipmentType(supplier.getShipmentType());
			purchaseOrderHeader.setID(pdPurchaseOrderHeader.create(trans, purchaseOrderHeader));
			purchaseOrderHeader.setRemark(supplier.getOrderFormRemark());
		}
		Iterator it = purchaseOrderLines.iterator();
		while (it.hasNext()) {
			PurchaseOrderLine purchaseOrderLine = (PurchaseOrderLine)it.next();
			purchaseOrderLine.setPurchaseOrderHeader(purchaseOrderHeader);
			// A line with the same information on this header is topped up with ordered, stock and
			// direct issue quantities instead of being added again.
			long existsPOL = garmentService.existsPOL(trans, purchaseOrderLine);
			if(existsPOL > -1){
				PurchaseOrderLine returnedPOL = new PurchaseOrderLine(existsPOL);
				pdPurchaseOrderLine.load(trans, returnedPOL);
				//now never enter 2 times on a PO lines with same info. If not add quantities.
				returnedPOL.setQuantityOrdered(returnedPOL.getQuantityOrdered() + purchaseOrderLine.getQuantityOrdered());
				returnedPOL.setQuantityOrderedStock(returnedPOL.getQuantityOrderedStock() + purchaseOrderLine.getQuantityOrderedStock());
				returnedPOL.setQuantityOrderedDirrectIssue(returnedPOL.getQuantityOrderedDirrectIssue() + purchaseOrderLine.getQuantityOrderedDirrectIssue());

				pdPurchaseOrderLine.store(trans, returnedPOL);
				purchaseOrderLine.setID(returnedPOL.getID());
			}
			else{
				purchaseOrderLine.setID(pdPurchaseOrderLine.create(trans, purchaseOrderLine));
			}
			// Links are moved from the request to the saved line before the request is deleted.
			pdWorkOrderLine.updatePurchaseOrderLine(trans, purchaseOrderLine.getPurchaseRequestID(), purchaseOrderLine.getID());
			pdWorkOrderLine.updateWOLPurchaseOrderLine(trans, purchaseOrderLine.getPurchaseRequestID(), purchaseOrderLine.getID());
			pdPurchaseRequest.remove(trans, purchaseOrderLine.getPurchaseRequestID());
		}
		//check system setting
		int useAutomProcIntPO = 0;
		useAutomProcIntPO = AppServer.getInstance().getIntSettingValue(
			session.getCurrentBusinessUnit().getPlant(), "AUTOMPROCINTPO");
		// AUTOMPROCINTPO 2 approves internal headers (type 1) at once; any other value leaves them
		// waiting.
		if (useAutomProcIntPO == 2) {
			// setting 2: approve internal purchase orders automatically
			if (purchaseOrderHeader.getPurchaseorderType() == 1) {
				purchaseOrderHeader.setConfirmDate(ABSUtil.getABSMaxDate());
				garmentService.approveInternalPurchaseOrder(trans, purchaseOrderHeader);
			}
		}
		return purchaseOrderHeader.getID();
	}
	
	/**
	 * This function generates the purchase orders with header and lines for the PRs, grouped per supplier and customer.
	 * prio that is passed as argument is the priority we want to apply to the PO header. When it is not necessary
	 * to apply it the value passed is -999.
	 * @param purchaseRequests
	 * @param prio
	 * @return List of POHs
	 * @throws ServerArchipelException
	 */
	public ArrayList createPurchaseOrders(ArrayList purchaseRequests, int prio) throws ServerArchipelException {
		// Returns one header stub per created or updated header, carrying only its ID and type;
		// empty for null input.
		ArrayList ret = new ArrayList();
		long pohID = -1;

		if (purchaseRequests == null)
			return ret;
		// Sorting brings requests of the same supplier and customer together, which the group
		// break below depends on; the caller's list is reordered in place.
		Collections.sort(purchaseRequests, new PRComparator());
		// First pass totals order quantity per active supplier product over all requests, so each
		// line is priced at the volume tier of that total; requests of 30 and 50 for the same
		// product are both priced at the tier for 80.
		HashMap qtysToOrderPerProductSupplier = new HashMap();
		Transaction trans = null;
		Customer previousCustomer = null;
		Supplier previousSupplier = null;
		PurchaseOrderLine purchaseOrderLine = null;
		PurchaseRequest purchaseRequest = null;
		PurchaseRequest previousPurchaseRequest = null;
		
		double orderAmount = 0;
		Date dateRequested = null;
		ArrayList purchaseOrderLines = new ArrayList();
		Date today = new Date(System.currentTimeMillis());
		try {
			trans = TransactionManager.getInstance().getTransaction(session);
			
			// First sum the quantities to order per supplier product
			Iterator it = purchaseRequests.iterator();
			while (it.hasNext()) {
				purchaseRequest = (PurchaseRequest) it.next();
				dateRequested = purchaseRequest.getExpectedDeliveryDate();
				if (dateRequested == null
						|| ABSUtil.compareSQLDates(dateRequested, ABSUtil
								.getABSMaxDate()) == 0)
					dateRequested = ABSUtil.getDatePlusDays(today, 1);
				// Requests without a supplier are left out of both the totals and the orders.
				if (purchaseRequest.getSupplier() == null) {
					continue;
				}
				SupplierProduct supplierProduct = null;
				if (purchaseRequest.getSupplierProduct() != null) {
					supplierProduct = 
							getSupplierProduct(
									trans,
									purchaseRequest
											.getSupplierProduct().getID(), true);
				} else {
					supplierProduct =
						getSupplierProduct(
							trans,
							purchaseRequest.getSupplier().getID(),
							purchaseRequest.getProduct().getID(),
							purchaseRequest.getSizeDefinition().getID(),
							true /* selectActivePrice */,
							/*selectAlsoSupplier*/false);
				}
				if (supplierProduct != null && supplierProduct.isActive()) {
					double totalQtyToOrderPerSupplProduct = purchaseRequest.getQuantityOrder();
					if (qtysToOrderPerProductSupplier.containsKey(supplierProduct)) {
						totalQtyToOrderPerSupplProduct += ((Double) qtysToOrderPerProductSupplier.get(supplierProduct)).doubleValue();
						qtysToOrderPerProductSupplier.remove(supplierProduct);
					}
					qtysToOrderPerProductSupplier.put(supplierProduct, Double.valueOf(totalQtyToOrderPerSupplProduct));
				}
			}
			previousSupplier = null;
			purchaseRequest = null;
			it = purchaseRequests.iterator();
			while (it.hasNext()) {
				// Holds the supplier and customer of the request from the previous iteration.
				previousPurchaseRequest = purchaseRequest;
				if (purchaseRequest != null) {
					previousSupplier = purchaseRequest.getSupplier();
					previousCustomer = purchaseRequest.getCustomer();
				}
				purchaseRequest = (PurchaseRequest) it.next();
				// supplier or customer changed: store the collected lines in a purchase order
				if (previousSupplier != null && (purchaseRequest.getSupplier() == null
						|| !purchaseRequest.getSupplier().equals(previousSupplier)
						|| purchaseRequest.getCustomer() == null && previousCustomer != null
						|| purchaseRequest.getCustomer() != null && previousCustomer == null
						|| purchaseRequest.getCustomer() != null && previousCustomer != null
						&& !purchaseRequest.getCustomer().equals(previousCustomer))) {
					// Group break: the lines gathered for the previous supplier and customer go
					// into one header, then amount, date and line list restart for the new group.
					pohID = createORStorePurchaseOrderHeader(
							trans, previousSupplier,
							purchaseRequest.getStockRoom(),
							previousCustomer,
							orderAmount, dateRequested,
							purchaseOrderLines, prio,
							purchaseRequest.getPriority());
					PurchaseOrderHeader poh = new PurchaseOrderHeader(pohID);
					poh.setPurchaseorderType(previousSupplier.getSupplierType());
					ret.add(poh);
					orderAmount = 0;
					dateRequested = null;
					purchaseOrderLines = new ArrayList();
				}
				if (purchaseRequest.getSupplier() == null) {
					continue;
				}
				// The currency is loaded when the supplier changes because its invoice decimals
				// round the order amount below.
				if (previousSupplier == null || !purchaseRequest.getSupplier().equals(previousSupplier)) {
					pdCurrency.loadInfo(trans, purchaseRequest.getSupplier().getCurrency());
				}
				SupplierProduct supplierProduct = null;
				if (purchaseRequest.getSupplierProduct() != null) {
					supplierProduct = 
							getSupplierProduct(
									trans,
									purchaseRequest
											.getSupplierProduct().getID(), true);
				} else {
					// Get Any supplierProduct we just want the price, which is
					// not available on a PR
					// We take the first one available
					supplierProduct =
						getSupplierProduct(
							trans,
							purchaseRequest.getSupplier().getID(),
							purchaseRequest.getProduct().getID(),
							purchaseRequest.getSizeDefinition().getID(),
							true /* selectActivePrice */,
							/*selectAlsoSupplier*/false);
				}
				// Missing or inactive products are only logged; external requests are then
				// skipped, while internal ones go on to the internal supplier product lookup.
				if (supplierProduct == null || !supplierProduct.isActive()) {
					// Do not disturb the user, only write to the exception log
					if (supplierProduct == null) {
						ExceptionHandlerServer.addToLog(
							res.getString("msgSupplNotFound") + " " +
							purchaseRequest.getSupplier().getSupplierNumber() + " " +
							purchaseRequest.getSupplier().getName() + " " + 
							res.getString("msgProduct") + " " +
							purchaseRequest.getProduct().getCode());
					} else if (!supplierProduct.isActive()) {
						ExceptionHandlerServer.addToLog(
								res.getString("msgSupplier") + " " +
								purchaseRequest.getSupplier().getSupplierNumber() + " " +
								purchaseRequest.getSupplier().getName() + " " +
								res.getString("msgProduct") + " " +
								purchaseRequest.getProduct().getCode() + " " +
								res.getString("msgNotActive"));
					}
					if(purchaseRequest.getSupplier().getSupplierType() == 0){
						continue;
					}
				}
				// Volume discount prices valid today are attached so
				// getVolumeDiscountPriceForQuantity can pick a tier.
				if (supplierProduct != null) {
					supplierProduct
							.setAllVolumeDiscountPrices(pdVolumeDiscountPrice
									.loadAll(trans, supplierProduct.getID(),
											new java.sql.Date(
													System.currentTimeMillis()),
											true,
											false
							));
				}
				// start always: first check date
				if (dateRequested == null
						|| ABSUtil.compareSQLDates(dateRequested, purchaseRequest
								.getExpectedDeliveryDate()) > 0) {
					// The header's requested date is the earliest expected delivery date in the
					// group, with the ABS max date replaced by tomorrow.
					dateRequested = purchaseRequest.getExpectedDeliveryDate();
					if (ABSUtil.compareSQLDates(dateRequested, ABSUtil
							.getABSMaxDate()) == 0)
						dateRequested = ABSUtil.getDatePlusDays(today, 1);
				}
				
				purchaseOrderLine = new PurchaseOrderLine();
				int supplierType = purchaseRequest.getSupplier().getSupplierType();
				purchaseOrderLine.setProduct(purchaseRequest.getProduct());
				purchaseOrderLine.setSizeDefinition(purchaseRequest.getSizeDefinition());
				// External lines always get the high priority grade; internal lines keep the
				// requested grade.
				if(supplierType == 0){
					purchaseOrderLine.setQualityGrade(
						pdQualityGrade.getQualityGradeForHighPriority(trans, true, false));
				}else{
					purchaseOrderLine.setQualityGrade(purchaseRequest.getRequestedGrade());
				}
				purchaseOrderLine.setLastReceiveDate(ABSUtil.getABSMaxDate());
				// Quantities are narrowed from long to int for the line.
				purchaseOrderLine.setQuantityOrdered((int)purchaseRequest.getQuantityOrder());
				purchaseOrderLine.setQuantityOrderedStock((int)purchaseRequest.getRequestedStock());
				purchaseOrderLine.setQuantityOrderedDirrectIssue((int)purchaseRequest.getRequestedDirectIssue());
				purchaseOrderLine.setQuantityReceived(0);
				purchaseOrderLine.setQuantityCancelled(0);
				purchaseOrderLine.setQuantityConfirmed(0);
				double totalQtyToOrderPerSupplProduct = 0;
				// Total from the first pass for this product; 0 when it was not active or not
				// found then.
				if (qtysToOrderPerProductSupplier.containsKey(supplierProduct)) {
					totalQtyToOrderPerSupplProduct += ((Double) qtysToOrderPerProductSupplier.get(supplierProduct)).doubleValue();
				}
				purchaseOrderLine.setConfirmedDate(ABSUtil.getABSMaxDate());
				purchaseOrderLine.setConfirmationUser_id(-999);
				purchaseOrderLine.setDbFlag('I');
				// The request ID lets createORStorePurchaseOrderHeader move work order links and
				// delete the request once the line is saved.
				purchaseOrderLine.setPurchaseRequestID(purchaseRequest.getID());
				// Tax code T only when the FININTERFACEPOS module is present.
				String taxCode = hasFinInterfacePos()?"T":null;
				purchaseOrderLine.setTaxCode(taxCode);
				purchaseOrderLine.setFinExpDate(null);
				purchaseOrderLine.setFinExpQtyOrdered(0);
				purchaseOrderLine.setFinExpQtyCancelled(0);
				// external supplier: use the supplier product, internal supplier: the stock room supplier product
				if(supplierType == 0){
					// the price depends on the total quantity ordered for the supplier product
					IPOPrice price = supplierProduct.getVolumeDiscountPriceForQuantity(totalQtyToOrderPerSupplProduct, false);
					// No tier for the quantity: logged, and the price is 0.
					if (price != null) {
						purchaseOrderLine.setPurchasePrice(price.getPrice());
					} else {
						ExceptionHandlerServer.addToLog(
								res.getString("msgNoActivePrice") + " " + 
								purchaseRequest.getSupplier().getSupplierNumber() + " " +
								purchaseRequest.getSupplier().getName() + " " +
								res.getString("msgProduct") + " " +
								purchaseRequest.getProduct().getCode());
						purchaseOrderLine.setPurchasePrice(0);
					}
					purchaseOrderLine.setUniqueitem(supplierProduct.isUnique());
					purchaseOrderLine.setRemark(supplierProduct.getRemark());
					purchaseOrderLine.setTurnoverGroup(supplierProduct.getTurnoverGroup());
					purchaseOrderLine.setPacking(supplierProduct.getPacking());
					purchaseOrderLine.setSupplierProductCode(supplierProduct.getSupplierProductCode());
					purchaseOrderLine.setSupplierSizeCode(supplierProduct.getSupplierSizeCode());
				}else{
					// Internal suppliers use the supplier product registered for this stock room,
					// not the one found above; without one the line is skipped and only logged.
					supplierProduct = getSupplierProductInternal(
							trans,
							purchaseRequest.getSupplier().getID(),
							purchaseRequest.getProduct().getID(),
							purchaseRequest.getSizeDefinition().getID(),
							purchaseRequest.getStockRoom().getID());

					if(supplierProduct != null){
						purchaseOrderLine.setSupplierProductCode(supplierProduct.getSupplierProductCode());
						purchaseOrderLine.setSupplierSizeCode(supplierProduct.getSupplierSizeCode());
						purchaseOrderLine.setPurchasePrice(supplierProduct.getActualPrice().getPrice());
					}else{
						// No supplier product for the internal supplier: log it and skip the line
						ExceptionHandlerServer.addToLog(res.getString("msgSize") + " " +
								purchaseRequest.getSizeDefinition().getCode() +
								" " + res.getString("msgNotDefined") + " " +
								res.getString("msgProduct") + " " + purchaseRequest.getProduct().getCode() + " " + ". " +
								res.getString("msgPONoteCreated"));
						continue;
					}
					purchaseOrderLine.setTurnoverGroup(null);
					purchaseOrderLine.setPacking(0);
					purchaseOrderLine.setUniqueitem(supplierProduct.isUnique());
					purchaseOrderLine.setRemark(supplierProduct.getRemark());
					// With the ERPINTEGRATION module, internal lines get the first market segment
					// flagged as default for internal orders, when one exists.
					if(hasERPINTEGRATION()){
						//set to the default markets segment for internal purchase order
						SelectionCriteria sc = new SelectionCriteria();
						sc.addCondition("DEFAULTFORINTPO", 1, Boolean.TRUE, 9);
						ArrayList defaultMarketSegment = pdMarketSegment.getCollection(trans, sc);
						if(defaultMarketSegment != null && defaultMarketSegment.size()>0){
							purchaseOrderLine.setMarketSegment((MarketSegment)defaultMarketSegment.get(0));
						}
					}
					// For request type 3 the line is unique when a unique work order line exists for the request
					if(purchaseRequest.getRequestType() == 3){
						boolean existsUniqueWOL = pdWorkOrderLine.existsUniqueWorkOrderLineForPR(trans, purchaseRequest.getID());
						if(existsUniqueWOL){
							purchaseOrderLine.setUniqueitem(true);
						}
					}
				}
				purchaseOrderLines.add(purchaseOrderLine);
				// Adds quantity times price rounded to the currency's invoice decimals; 12 times
				// 3.255 with 2 decimals adds 39.06.
				orderAmount += ABSUtil.round(purchaseRequest.getQuantityOrder() * purchaseOrderLine.getPurchasePrice(), purchaseRequest.getSupplier().getCurrency().getInvoiceAmountDecimals());	
			}
			// After the loop the last group is still open and is written with the last request's
			// supplier and customer.
			if (purchaseRequest != null) {
				if (dateRequested == null
						|| ABSUtil.compareSQLDates(dateRequested, purchaseRequest.getExpectedDeliveryDate()) > 0) {
					dateRequested = purchaseRequest.getExpectedDeliveryDate();
					if (ABSUtil.compareSQLDates(dateRequested, ABSUtil.getABSMaxDate()) == 0)
							dateRequested = ABSUtil.getDatePlusDays(today, 1);
				}
				pohID = createORStorePurchaseOrderHeader(
						trans, purchaseRequest.getSupplier(),
						purchaseRequest.getStockRoom(),
						purchaseRequest.getCustomer(),
						orderAmount, dateRequested,
						purchaseOrderLines, prio,
						purchaseRequest.getPriority());
				PurchaseOrderHeader poh = new PurchaseOrderHeader(pohID);
				poh.setPurchaseorderType(purchaseRequest.getSupplier().getSupplierType());
				ret.add(poh);
			}
			// Headers and lines commit together; an exception rolls back and returns the list
			// gathered so far.
			trans.commit();
		} catch (Exception e) {
			trans.rollback();
			ExceptionHandlerServer.handle(e);
			return ret;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		return ret;
	}

	public void changePurchaseRequestSupplier(
		PurchaseRequest purchaseRequest,
		SupplierProduct supplierProduct) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(session);
			// The request is reloaded and locked before the stored supplier is compared, so
			// concurrent changes are detected.
			pdPurchaseRequest.loadInfo(trans, purchaseRequest);
			pdPurchaseRequest.lockAndGetUpdateInfo(trans, purchaseRequest);
			//Check if the supplier is internal and if the new supplier is external, that means that we need to set the right quality grade used
			if (purchaseRequest.getSupplier() != null) {
				// Switching from an internal to an external supplier resets the requested grade to
				// the high priority grade used for external purchase order lines.
				pdSupplier.loadInfo(trans, purchaseRequest.getSupplier());
				//old supplier is internal, new supplier is external, set quality grade to New
				if ((purchaseRequest.getSupplier().getSupplierType() == 1)
						&& (supplierProduct.getSupplier().getSupplierType() == 0)) {
					purchaseRequest.setRequestedGrade(
						pdQualityGrade.getQualityGradeForHighPriority(trans, true, false));
				}
			}
			purchaseRequest.setSupplier(supplierProduct.getSupplier());
			purchaseRequest.setSupplierProduct(supplierProduct);
			// When trying to enter a supplier product from a different supplier,
			// overwrite all other fields
			fillPurchaseRequestFromSupplierProduct(
				trans, null,
				purchaseRequest,
				supplierProduct,
				null, /** defaultSupplier */
				-1L, /** stockRoomID */
				null,
				null);
			// Recalculated with the new product's box and minimum order quantities; with no
			// listener nothing is shown, but a zero box quantity still throws and rolls back.
			long calculatedOrder =
				getCalculatedOrder(
					null,
					purchaseRequest.getRequestedDirectIssue() + purchaseRequest.getRequestedStock(),
					supplierProduct,
					purchaseRequest.getSupplier() != null? purchaseRequest.getSupplier().getSupplierNumber() : 0,
					purchaseRequest.getProduct() != null? purchaseRequest.getProduct().getCode() : "",
					null);
			purchaseRequest.setQuantityOrder(calculatedOrder);
			purchaseRequest.setCalculatedOrder(calculatedOrder);
			// A supplier product without ID is not stored on the request
			purchaseRequest.setSupplier(supplierProduct.getSupplier());
			// The supplier product is stored only when it has a positive ID.
			purchaseRequest.setSupplierProduct(supplierProduct.getID() > 0 ? supplierProduct : null);
			pdPurchaseRequest.store(trans, purchaseRequest);
			trans.commit();
		} catch (Exception e) {
			trans.rollback();
			ExceptionHandlerServer.handle(e);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}
	
	public StockDefinitionPerItem getStockDefinitionPerItem(Transaction trans, PurchaseRequest purchaseRequest) throws ServerArchipelException{
		return getStockDefinitionPerItem(trans, purchaseRequest.getStockRoom(), purchaseRequest.getCustomer(), purchaseRequest.getProduct(), purchaseRequest.getSizeDefinition());
	}
	
	public StockDefinitionPerItem getStockDefinitionPerItem(Transaction trans, StockRoom stockRoom, Customer customer, Product product, SizeDefinition sizeDefinition) throws ServerArchipelException{
		// Exact match on stock room, product, size, customer and owned flag: a null customer looks
		// for CUSTOMER_ID null with N, a customer its ID with Y; no match returns null.
		Long myCustomerID = null;
		boolean customerOwned = false;
		if(customer != null){
			myCustomerID = customer.getID();
			customerOwned = true;
		}
		String[] fieldNames = {"STOCKROOM_ID", "PRODUCT_ID", "SIZEDEFINITION_ID", "CUSTOMER_ID","CUSTOMEROWNED"};
		Object[] values = {stockRoom.getID(), product.getID(), sizeDefinition.getID(), myCustomerID, customerOwned?"Y":"N"};
		
		long stockDefinitionPerItemID = -1;
		try {
			stockDefinitionPerItemID = HelperService.getIDByCode(trans, "STOCKDEFINITIONPERITEM", "STOCKDEFINITIONPERITEM_ID", 5, fieldNames, values);
		} catch (ExhaustedResultSetException erse) {
			return null;
		}
		
		if (stockDefinitionPerItemID > -1) {
			StockDefinitionPerItem stockDefinitionPerItem = new StockDefinitionPerItem(stockDefinitionPerItemID);
			pdStockDefinitionPerItem.loadInfo(trans, stockDefinitionPerItem);
			return stockDefinitionPerItem;
		}
		return null;
	}
	
	/**
	 * Same lookup without the size column, used as fallback in createPurchaseRequestForWOL.
	 */
	public StockDefinitionPerItem getStockDefinitionPerItem(Transaction trans, StockRoom stockRoom, Customer customer, Product product) throws ServerArchipelException{
		Long myCustomerID = null;
		boolean customerOwned = false;
		if(customer != null){
			myCustomerID = customer.getID();
			customerOwned = true;
		}
		String[] fieldNames = {"STOCKROOM_ID", "PRODUCT_ID", "CUSTOMER_ID","CUSTOMEROWNED"};
		Object[] values = {stockRoom.getID(), product.getID(), myCustomerID, customerOwned?"Y":"N"};
		
		long stockDefinitionPerItemID = -1;
		try {
			stockDefinitionPerItemID = HelperService.getIDByCode(trans, "STOCKDEFINITIONPERITEM", "STOCKDEFINITIONPERITEM_ID", 4, fieldNames, values);
		} catch (ExhaustedResultSetException erse) {
			return null;
		}
		
		if (stockDefinitionPerItemID > -1) {
			StockDefinitionPerItem stockDefinitionPerItem = new StockDefinitionPerItem(stockDefinitionPerItemID);
			pdStockDefinitionPerItem.loadInfo(trans, stockDefinitionPerItem);
			return stockDefinitionPerItem;
		}
		return null;
	}
	
	
	public ArrayList getSupplierProductsPreferedFilled(SelectionCriteria sc, StockRoom stockRoom, Customer customer, Product product, SizeDefinition sizeDefinition) throws ServerArchipelException{
		Transaction trans = null;
		ArrayList newAllSupplierProducts = new ArrayList();
		try {
			// Marks each matching supplier product preferred when its supplier equals the default
			// supplier of the stock definition; without a definition every product with a supplier
			// is preferred. Currencies are loaded for display, and errors return null.
			trans = TransactionManager.getInstance().getTransaction(session);
			StockDefinitionPerItem stockDefinitionPerItem = getStockDefinitionPerItem(trans, stockRoom, customer, product, sizeDefinition);
			ArrayList allSupplierProducts = pdSupplierProduct.getCollectionForSupplierType(trans, sc);
			Iterator it = allSupplierProducts.iterator();
			while(it.hasNext()){
				SupplierProduct supplierProduct = (SupplierProduct)it.next();
				boolean isPreferedSupplier = ((stockDefinitionPerItem != null && stockDefinitionPerItem.getDefaultSupplier().equals(supplierProduct.getSupplier()))||(stockDefinitionPerItem == null && supplierProduct.getSupplier()!= null));
				if(supplierProduct.getSupplier().getCurrency() != null){
					pdCurrency.loadInfo(trans,supplierProduct.getSupplier().getCurrency());
				}
				supplierProduct.setPreferedSupplier(isPreferedSupplier);
				newAllSupplierProducts.add(supplierProduct);
			}
			return newAllSupplierProducts;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;
	}

	/**
	 * Orders requests by supplier ID, then customer ID with -1 for none: supplier 3 without
	 * customer sorts before supplier 3 with customer 8, which sorts before supplier 5.
	 */
	static class PRComparator implements Comparator {
		
		public int compare(Object obj1, Object obj2) {
			PurchaseRequest purchaseRequest1 = (PurchaseRequest) obj1;
			PurchaseRequest purchaseRequest2 = (PurchaseRequest) obj2;
			if (purchaseRequest1.getSupplier() == null
					|| purchaseRequest2.getSupplier() == null)
				return -1;
			long supplierID1 = purchaseRequest1.getSupplier().getID();
			long supplierID2 = purchaseRequest2.getSupplier().getID();

			if (supplierID1 != supplierID2) {
				return Long.compare(supplierID1, supplierID2);
			}
			// Group by customer after supplier
			long customerID1 = -1;
			long customerID2 = -1;
			if (purchaseRequest1.getCustomer() != null)
				customerID1 = purchaseRequest1.getCustomer().getID();
			if (purchaseRequest2.getCustomer() != null)
				customerID2 = purchaseRequest2.getCustomer().getID();
			return Long.compare(customerID1, customerID2);
		}

		public boolean equals(Object obj) {
			return true;
		}
	}
	
	protected boolean isStoreNonUniquePerLocation() throws ServerArchipelException {
		// Used by the slow-mover path to choose which non-unique quantity counts as physical
		// stock.
		if (isReadStoreNonUniquePerLocation) {
			return storeNonUniquePerLocation;
		} else {
			try {
				storeNonUniquePerLocation = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "STORENONUNIQUEPERLOCATION");
				isReadStoreNonUniquePerLocation = true;
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e, "Error getting system setting STORENONUNIQUEPERLOCATION ", session);
			}
			return storeNonUniquePerLocation;
		}
	}
	
	/**
	 * 	This method reads the supplier product for the internal supplier of the stock room, product and size identified as params
	 *	@param trans
	 *	@param supplierID
	 *	@param productID
	 *	@param sizeDefID
	 *	@param stockroomId
	 *	@return SupplierProduct
	 *  @throws ServerArchipelException
	 */
	public SupplierProduct getSupplierProductInternal(Transaction trans,
			long supplierID, long productID, long sizeDefID,
			long stockroomId) throws ServerArchipelException{
		// Returns the first internal supplier product for supplier, product, size and stock room,
		// or null when the collection is empty or null.
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("filterOnSupplierType", 1, "Int", 9);
		sc.addCondition("selectForStockRoomID", 1, Long.valueOf(stockroomId), 9);
		sc.addCondition("selectForSupplierID", 1, Long.valueOf(supplierID), 9);
		sc.addCondition("selectForProductID", 1, Long.valueOf(productID), 9);
		sc.addCondition("selectForSizeDefinitionID", 1, Long.valueOf(sizeDefID), 9);
		ArrayList allSupplierProducts = pdSupplierProduct.getCollectionForSupplierType(trans, sc);
		if(allSupplierProducts != null && allSupplierProducts.size()>0){
			return (SupplierProduct)allSupplierProducts.get(0);
		}else{
			return null;
		}
	}
	
	private ArrayList reorderAndGroupSRGList(Transaction trans, ArrayList allSRPG, boolean fixedGradeReserv) throws SQLException, ServerArchipelException {
        // Rows to merge must be adjacent; consecutive rows with the same stock definition and
        // new-garment flag are folded into the first of them, whose quantities become sums and
        // whose includedSRG lists the folded row IDs.
        ArrayList newList = new ArrayList();
        Iterator it = allSRPG.iterator();
        DTOStockReservationPerGrade srpg;
        // The start value -1 makes the first row a leader.
        long prevSdiID = -1;
        boolean prevNewGarm = false;
        DTOStockReservationPerGrade prevSrpg = new DTOStockReservationPerGrade();
        
        while (it.hasNext()) {
            srpg = (DTOStockReservationPerGrade)it.next();
            // Built from the row only to read the supplier type.
            Supplier supplier = new Supplier(srpg.getSupplierID());
            supplier.setSupplierType(srpg.getSupplierType());
            
            // Example: rows A (definition 5, new), B (definition 5, new) and C (definition 5,
            // used) give A with B's quantities added and B's ID listed, then C as a new leader.
            if (srpg.isNewGarment() == prevNewGarm && srpg.getStockDefinitionPerItemID() == prevSdiID) {
                // If we are in the case of fixedGradeReservation we will always insert the SRPG in the list, 
                // otherwise we will aggregate them and calculate the total. 
                if (fixedGradeReserv && genPurchaseReqForGrades == 1 && supplier.getSupplierType() == 1) {
                    // Internal supplier rows under fixed grade reservation per grade stay separate
                    // entries and each becomes the new leader.
                    prevSrpg = srpg;
                    newList.add(prevSrpg);
                    prevSdiID = srpg.getStockDefinitionPerItemID();
                    prevNewGarm = srpg.isNewGarment();
                } else {
                    prevSrpg.setQtyUniqueReserved(prevSrpg.getQtyUniqueReserved() + srpg.getQtyUniqueReserved());
                    prevSrpg.setQtyNonUniqueReserved(prevSrpg.getQtyNonUniqueReserved() + srpg.getQtyNonUniqueReserved());
                    prevSrpg.setQtyUniqueWithModifReserved(prevSrpg.getQtyUniqueWithModifReserved() + srpg.getQtyUniqueWithModifReserved());
                    prevSrpg.setQtyNonUnique(prevSrpg.getQtyNonUnique() + srpg.getQtyNonUnique());
                    prevSrpg.setQtyUniqueOrdered(prevSrpg.getQtyUniqueOrdered() + srpg.getQtyUniqueOrdered());
                    prevSrpg.setQtyNonUniqueOrdered(prevSrpg.getQtyNonUniqueOrdered() + srpg.getQtyNonUniqueOrdered());
                    prevSrpg.setQtyUniqueOrderedDirectIssue(prevSrpg.getQtyUniqueOrderedDirectIssue() + srpg.getQtyUniqueOrderedDirectIssue());
                    prevSrpg.setQtyNonUniqueOrderedDirectIssue(prevSrpg.getQtyNonUniqueOrderedDirectIssue() + srpg.getQtyNonUniqueOrderedDirectIssue());
                    prevSrpg.setSumQtyUnique(prevSrpg.getSumQtyUnique() + srpg.getSumQtyUnique());
                    prevSrpg.setSumQtyNonUnique(prevSrpg.getSumQtyNonUnique() + srpg.getSumQtyNonUnique());
                    if(prevSrpg.getIncludedSRG() == null){
                        prevSrpg.setIncludedSRG(new ArrayList());
                    }
                    prevSrpg.getIncludedSRG().add(Long.valueOf(srpg.getID()));
                }
            }else{
                prevSrpg = srpg;
                newList.add(prevSrpg);
                prevSdiID = srpg.getStockDefinitionPerItemID();
                prevNewGarm = srpg.isNewGarment();
                // Leaders are removed from the input list as they are taken; folded rows stay in
                // it.
                it.remove();
            }
        }
        return newList;
    }

    private PurchaseRequest fillPurchaseRequest(
            Transaction trans,
            ProxyCallbackProgressListener proxyPL,
            StockDefinitionPerItem sdpi,
            StockReservationPerGradeExtended srpg,
            SupplierProduct supplierProduct,
            long economicStock,
            long qtyRequestedStock,
            int priority,
            int requestType,
            boolean forSlowMovers)
            throws ServerArchipelException {
        
        // Builds an unsaved stock request for a stock definition with requested stock equal to the
        // shortage and direct issue 0; the caller creates it.
        Date today = new Date(System.currentTimeMillis());
        PurchaseRequest purchaseRequest = new PurchaseRequest();
        purchaseRequest.setStockRoom(sdpi.getStockRoom());
        purchaseRequest.setProduct(sdpi.getProduct());
        purchaseRequest.setSizeDefinition(sdpi.getSizeDefinition());
        // The row's grade is the starting grade; callers may overwrite it with the high priority
        // grade afterwards.
        purchaseRequest.setRequestedGrade(srpg.getStockReservationPerGrade().getQualityGrade());
        purchaseRequest.setRequestType(requestType);
        
        if (sdpi.isCustomerOwned()) {
            purchaseRequest.setCustomer(sdpi.getCustomer());
        }
        purchaseRequest.setRequestedDirectIssue(0);
        // Calculate requested stock qty
        purchaseRequest.setRequestedStock(qtyRequestedStock);

        // Normal requests start with the default supplier, the given priority and supplier
        // product; slow movers start without supplier at priority 2, and processPurchaseRequest
        // assigns suppliers later.
        if (!forSlowMovers) {
            purchaseRequest.setSupplier(sdpi.getDefaultSupplier());
            purchaseRequest.setPriority(priority);
            purchaseRequest.setSupplierProduct(supplierProduct);
        } else {
            // Slow movers get no supplier here
            purchaseRequest.setSupplier(null);
            purchaseRequest.setPriority(2);
            purchaseRequest.setSupplierProduct(null);
        }

        // getSupplierNumber needs the default supplier, so normal requests need a stock definition
        // that has one.
        long supplierNumber = 0;
        if (!forSlowMovers) {
            supplierNumber = purchaseRequest.getSupplier().getSupplierNumber();
        }
        // May replace the supplier with the product's supplier or clear it, as decided in
        // fillPurchaseRequestFromSupplierProduct.
        fillPurchaseRequestFromSupplierProduct(
                trans,
                proxyPL,
                purchaseRequest,
                supplierProduct,
                purchaseRequest.getSupplier(),
                sdpi != null && sdpi.getStockRoom() != null ? sdpi.getStockRoom().getID() : -1L,
                purchaseRequest.getProduct().getCode(),
                purchaseRequest.getSizeDefinition().getCode());
        
        // Slow-mover requests order exactly the shortage; normal requests are rounded by box and
        // minimum order quantities.
        long calculatedOrder = qtyRequestedStock;
        
        if (!forSlowMovers) {
            // support for box quantity and minimum ordered quantity
            calculatedOrder = getCalculatedOrder(
                    proxyPL,
                    purchaseRequest.getRequestedDirectIssue()
                            + purchaseRequest.getRequestedStock(), supplierProduct, supplierNumber,
                    purchaseRequest.getProduct().getCode(), purchaseRequest.getSizeDefinition()
                            .getCode());
        }
        purchaseRequest.setQuantityOrder(calculatedOrder);
        purchaseRequest.setCalculatedOrder(calculatedOrder);
        
        if (!forSlowMovers) {
            // Normal requests take the first needed date of the work orders on this row; without
            // one, today plus the product's delivery days or the supplier's default delivery days,
            // 1 without supplier.
            purchaseRequest.setRequestedDate(getFirstNeededDate(trans, srpg.getStockReservationPerGrade().getID()));
            if (purchaseRequest.getRequestedDate() == null) {
                // No needed date: use the delivery days
                if (supplierProduct == null) {
                    purchaseRequest.setRequestedDate(ABSUtil.getDatePlusDays(today,
                            (purchaseRequest.getSupplier() != null ? purchaseRequest.getSupplier().getDefaultDeliveryDays() : 1)));
                } else {
                    purchaseRequest.setRequestedDate(ABSUtil.getDatePlusDays(today,
                            supplierProduct.getDeliveryDays()));
                }
            }
        } else {
            // Slow movers fall back to the ABS max date, which processPurchaseRequest later
            // replaces with the expected delivery date.
            purchaseRequest.setRequestedDate(pdWorkOrder.getFirstNeededDateForSlowMovers(
                    trans, srpg.getStockReservationPerGrade().getID()));
            if (purchaseRequest.getRequestedDate() == null) {
                // Last day possible date
                purchaseRequest.setRequestedDate(ABSUtil.getABSMaxDate());
            }
        }
        return purchaseRequest;
    }

    private long createPurchaseRequestForSRPGWithPrio(
            Transaction trans,
            ProxyCallbackProgressListener proxyPL,
            PurchaseRequest purchaseRequest,
            long physicalOnStock,
            long reserved,
            long ordered,
            StockReservationPerGradeExtended srpg,
            StockDefinitionPerItem sdpi,
            boolean forSlowMovers)
            throws ServerArchipelException {
        
        long purchaseRequestID = -1;
        // A unique constraint violation returns -1 at once, so nothing is shown or linked for that
        // request.
        try {
            purchaseRequest.setID(
                    pdPurchaseRequest.create(trans, purchaseRequest));
            purchaseRequestID = purchaseRequest.getID();
        } catch (UniqueConstrainedException uce) {
            // duplicate purchase request: skip
            return -1;
        }
        
        // Same minimum rule as the callers, recomputed for the message only.
        long minQty = sdpi.getMinQtyNew();
        if ((genPurchaseReqForGrades == 1) && (!srpg.getStockReservationPerGrade().getQualityGrade().isNewGarment())){
        	minQty = sdpi.getMinQtyUsed();
        }
        // The row shows the default supplier's number, not the supplier the request ended up with.
        if(debugLevel > 0){
           	showMessageLineDebug(proxyPL,
	    		    res.getString("msgCreatedPurchaseR")+TAB,
	                sdpi.getDefaultSupplier().getSupplierNumber(),
                    purchaseRequest.getProduct().getCode(),
	                purchaseRequest.getSizeDefinition().getCode(),
	                purchaseRequest.getRequestedGrade() != null && purchaseRequest.getRequestedGrade().getCode() != null ? purchaseRequest.getRequestedGrade().getCode() : null,
	                physicalOnStock, reserved, ordered, minQty,
	                purchaseRequest.getCalculatedOrder(), srpg.getStockReservationPerGrade().getID());
        }else{
	        showMessageLine(proxyPL,
	    		    res.getString("msgCreatedPurchaseR")+TAB,
	                sdpi.getDefaultSupplier().getSupplierNumber(),
                    purchaseRequest.getProduct().getCode(),
	                purchaseRequest.getSizeDefinition().getCode(),
	                purchaseRequest.getRequestedGrade() != null && purchaseRequest.getRequestedGrade().getCode() != null ? purchaseRequest.getRequestedGrade().getCode() : null,
	                physicalOnStock, reserved, ordered, minQty, 
	                purchaseRequest.getCalculatedOrder()
	                );
        }
        if(debugLevel > 0){
	        // Debug key of stock room, product and size IDs and the priority joined as digits.
	        String PRId = Long.toString(purchaseRequest.getStockRoom().getID())+
	        Long.toString(purchaseRequest.getProduct().getID())+
	        Long.toString(purchaseRequest.getSizeDefinition().getID())+
	        Integer.toString(purchaseRequest.getPriority());
	        if(generatedPR.contains(PRId))
	        	showMessage(proxyPL, TAB+"!!! WARNING: Duplicate Purchase Request (product/size)!");
	        else
	        	generatedPR.add(PRId);
        }
        if(purchaseRequestID > 0){
	        if (!forSlowMovers) {	        	
	            int useReplPrio = isReadUseReplPurchreqPriority ? useReplPurchreqPriority: getUseReplPurchreqPriority();
	            // Links the work order lines reserved on this row to the new request; the priority
	            // argument is the request priority with priority replenishment on, otherwise the
	            // setting's own value.
	            int nrRowsUpdated = pdWorkOrderLine.updatePurchaseRequest(
	                    trans,
	                    srpg.getStockReservationPerGrade().getID(),
	                    purchaseRequestID,
		                useReplPrio > 0 ? purchaseRequest.getPriority() : useReplPrio);
	            if(nrRowsUpdated == 0){
	            	// When the leader row linked nothing, the folded row IDs are tried in order
	            	// and linking stops at the first that updates any line.
	            	if(srpg.getIncludedSRG() != null && srpg.getIncludedSRG().size()>0){
	            		Iterator itIncl = srpg.getIncludedSRG().iterator();
	            		while(itIncl.hasNext()){
	            			long srgInclID = ((Long)itIncl.next()).longValue();
	    		            nrRowsUpdated = pdWorkOrderLine.updatePurchaseRequest(
	    		                    trans,
	    		                    srgInclID,
	    		                    purchaseRequestID,
	    			                useReplPrio > 0 ? purchaseRequest.getPriority() : useReplPrio);
	    		            if(nrRowsUpdated >0)break;
	            		}
	            	}
	            }
	            if(nrRowsUpdated == 0 && debugLevel > 0){
	            	showMessage(proxyPL, TAB+"!!! WARNING: No WorkOrder linked!");
	            }
	        } else {
	            // Slow movers use a separate update that takes no priority.
	            int nrRowsUpdated = pdWorkOrderLine.updateWOLPurchaseRequest(
	                    trans,
	                    srpg.getStockReservationPerGrade().getID(), purchaseRequestID);
	            if(nrRowsUpdated == 0){
	            	if(srpg.getIncludedSRG() != null && srpg.getIncludedSRG().size()>0){
	            		Iterator itIncl = srpg.getIncludedSRG().iterator();
	            		while(itIncl.hasNext()){
	            			long srgInclID = ((Long)itIncl.next()).longValue();
	    		            nrRowsUpdated = pdWorkOrderLine.updateWOLPurchaseRequest(
	    		                    trans,
	    		                    srgInclID, purchaseRequestID);
	    		            if(nrRowsUpdated >0)break;
	            		}
	            	}
	            }
	            if(nrRowsUpdated == 0 && debugLevel > 0){
	            	showMessage(proxyPL, TAB+"!!! WARNING: No WorkOrder linked!");
	            }
	        }
        }
        return purchaseRequestID;
    }
	
	protected int getUseReplPurchreqPriority() throws ServerArchipelException {
		// The read flag is set before the lookup, so after a failure the previous value, 0 at
		// first, is kept and not read again.
		isReadUseReplPurchreqPriority = true;
		try {
			useReplPurchreqPriority = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "USEREPLPURCHREQPRIORITY");
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e, "Error getting system setting USEREPLPURCHREQPRIORITY ", session);
		}
		return useReplPurchreqPriority;
	}
	
	private boolean hasFinInterfacePos() {
		// Checked once per instance against the plant code; a failed check counts as absent.
		if (!hasFinInterfacePosRead) {
			try {
				hasFinInterfacePos = AppServer.getInstance().hasModule(
						session.getCurrentBusinessUnit().getPlant().getCode(),
						"FININTERFACEPOS");
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "Error reading module FININTERFACEPOS ");
				hasFinInterfacePos = false;
			}
			hasFinInterfacePosRead = true;
		}
		return hasFinInterfacePos;
	}
	
	private boolean hasERPINTEGRATION (){
		// Same once-per-instance check as hasFinInterfacePos, for ERPINTEGRATION.
		if(!hasERPINTEGRATIONRead ) {
			try {
				hasERPINTEGRATION = AppServer.getInstance().hasModule(
						session.getCurrentBusinessUnit().getPlant().getCode(), "ERPINTEGRATION");
			} catch(Exception e){
				ExceptionHandlerServer.handleWithLogOnly(e, "Error reading module ERPINTEGRATION ");
				hasERPINTEGRATION = false;
			}
			hasERPINTEGRATIONRead = true;
		}

		return hasERPINTEGRATION;	
	}
	
	/**
	 * Both stock helpers pass the supplier type and both grade settings, so the data layer can
	 * count stock and reservations per grade and supplier kind.
	 */
	private long getPhysicalOnStock(Transaction trans, StockReservationPerGrade srpg, int supplierType) throws ServerArchipelException {
		return pdStockReservationPerGrade.getPhysicalOnStock(trans, srpg, supplierType, fixedGradeReservation, genPurchaseReqForGrades);
	}

	private long getQtyReserved(Transaction trans, StockReservationPerGrade srpg, int supplierType) throws ServerArchipelException {
		return pdStockReservationPerGrade.getQtyReserved(trans, srpg, supplierType, fixedGradeReservation, genPurchaseReqForGrades);
	}
	
	private long getQtyOrdered(Transaction trans, StockReservationPerGrade srpg, StockDefinitionPerItem sdpi, int supplierType) throws ServerArchipelException {
		long qtyOrdered = 0;
		// Ordered for stock is unique plus non-unique ordered minus their direct issue parts, plus
		// lines waiting for approval; 4 + 6 - 1 - 2 + 3 gives 10.
		qtyOrdered = 
				srpg.getQtyUniqueOrdered() + srpg.getQtyNonUniqueOrdered() - 
				srpg.getQtyUniqueOrderedDirectIssue() - srpg.getQtyNonUniqueOrderedDirectIssue() + 
				getOrderedInPurchaseOrderLine(trans, sdpi);
		try{
			// Internal suppliers under fixed grade reservation per grade also count quantities on
			// orders in the five tracked statuses and quantities still to order for this grade.
			if ( supplierType == 1 && (fixedGradeReservation && genPurchaseReqForGrades == 1)){
				qtyOrdered += pdStockReservationPerGrade.getQuantityOrdered(trans, sdpi, srpg, statusPO_WaitingForApproval, statusPO_New,
						statusPO_Send, statusPO_Confirmed, statusPO_Received);
				qtyOrdered += pdStockReservationPerGrade.getQuantityToOrder(trans, sdpi, srpg);
			}
			return qtyOrdered;
		} catch ( Exception e ){
			// Errors are reported and count as nothing ordered.
			ExceptionHandlerServer.handle(e);
			return 0;
		}
	}
	
    /**
     * Pairs a reservation row with the IDs of rows folded into it by reorderAndGroupSRGList; the
     * list is null when nothing was folded.
     */
    class StockReservationPerGradeExtended
    {
        StockReservationPerGrade      stockReservationPerGrade;
        ArrayList includedSRG;
        public StockReservationPerGradeExtended(StockReservationPerGrade srpg){
            setStockReservationPerGrade(srpg);
        }
	    public void setIncludedSRG(ArrayList includedSRG) {
            this.includedSRG = includedSRG;
        }
		public ArrayList getIncludedSRG() {
            return includedSRG;
        }
		public void setStockReservationPerGrade(
				StockReservationPerGrade stockReservationPerGrade) {
			this.stockReservationPerGrade = stockReservationPerGrade;
		}
		public StockReservationPerGrade getStockReservationPerGrade() {
			return stockReservationPerGrade;
		}
    }

    private void createPurchaseRequestForSRPGSlowMovers(
            Transaction trans,
            ProxyCallbackProgressListener proxyPL,
            StockReservationPerGradeExtended srpgEx,
            QualityGrade minPrioQuality) throws ServerArchipelException {

        PurchaseRequest purchaseRequest = null;

        // Slow-mover variant: the default supplier is replaced by the alternative internal
        // supplier, figures come straight from the row's fields, and the request is then split
        // over suppliers in processPurchaseRequest.
        StockReservationPerGrade srpg = srpgEx.getStockReservationPerGrade();
        StockDefinitionPerItem sdpi = srpg.getStockDefinitionPerItem();
        pdStockDefinitionPerItem.loadInfo(trans, sdpi);
        pdStockDefinitionPerItem.getAdditionalInformation(trans, sdpi);
        // Use the alternative internal supplier as default supplier
        sdpi.setDefaultSupplier(pdStockDefinitionPerItem.getAlternativeSupplier(
        		trans,
                sdpi.getStockRoom().getID(),
                sdpi.getProduct().getID(),
                sdpi.getSizeDefinition().getID(),
                sdpi.isCustomerOwned(),
                (sdpi.getCustomer() != null? sdpi.getCustomer().getID() : 0),
                /*supplierType*/1,
                sdpi.getID()));        

        // With non-unique stock per location the summed non-unique quantity counts, otherwise the
        // row's own non-unique quantity.
        boolean nonUniquePerLocation = isStoreNonUniquePerLocation();

        // Calculate economic stock
        long physicalOnStock = 0;
        if (nonUniquePerLocation) {
            physicalOnStock = srpg.getSumQtyUnique() + srpg.getSumQtyNonUnique();
        } else {
            physicalOnStock = srpg.getSumQtyUnique() + srpg.getQtyNonUnique();
        }
        //
        long reserved = srpg.getQtyUniqueReserved() + srpg.getQtyNonUniqueReserved();
        // Same ordered formula as getQtyOrdered, without the fixed-grade additions.
        long ordered = srpg.getQtyUniqueOrdered() + srpg.getQtyNonUniqueOrdered() -
                srpg.getQtyUniqueOrderedDirectIssue() - srpg.getQtyNonUniqueOrderedDirectIssue() +
                getOrderedInPurchaseOrderLine(trans, sdpi);
        //
        long economicStock = physicalOnStock - reserved + ordered;
        long minQty = sdpi.getMinQtyNew();
        if ((genPurchaseReqForGrades == 1) && (!srpg.getQualityGrade().isNewGarment()))
            minQty = sdpi.getMinQtyUsed();
        // At or above the minimum nothing happens for this product and size.
        if (economicStock >= minQty) {
            // Nothing to do for the actual product / size combination
            return;
        }

        long qtyRequestedStock = 0;
        qtyRequestedStock = minQty - economicStock;
        // Request type 3, priority 2, no supplier product, and the exact shortage as order
        // quantity.
        purchaseRequest = 
        	fillPurchaseRequest(trans, proxyPL, sdpi, srpgEx, 
        			/*supplProd*/null, economicStock, qtyRequestedStock,
					/* priority = */2, /* request type = */3, /*forSlowMovers*/true);
        if (minPrioQuality != null) {
			purchaseRequest.setRequestedGrade(minPrioQuality);
        }
		// The request is created and linked before processPurchaseRequest distributes it over
		// suppliers.
		createPurchaseRequestForSRPGWithPrio(trans, proxyPL, purchaseRequest,
				physicalOnStock, reserved, ordered, srpgEx, sdpi, /*forSlowMovers*/true );
		//we process the PR entered
		processPurchaseRequest(trans, sdpi, purchaseRequest);
    }
    
    /**
     * Will try to create new PR to cover the demand for the passed PR
     * We get the suppliers for that sdpi and grade from the stockdefinition per item
     * with the qty that can be satisfied for each supplier
     * then we create a new PR per supplier with the proper quantities
     * may happen that the quantities do not satisfy the demand for the PR
     * @param trans
     * @param sdpi
     * @param preq
     * @throws ServerArchipelException
     */
    private void processPurchaseRequest(Transaction trans, StockDefinitionPerItem sdpi,
            PurchaseRequest preq) throws ServerArchipelException {
        Date today = new Date(System.currentTimeMillis());
        Date maxABSDate = ABSUtil.getABSMaxDate();
        // m_remainder starts at the requested stock and shrinks as supplier shares are assigned.
        long m_qtyOnPR = 0;
        long m_remainder = preq.getRequestedStock();
        long m_qtyAvailable = 0;
        // Working copy of the passed request; the first share is stored through it.
        PurchaseRequest prCopy = (PurchaseRequest) preq.makeCopy();
    
        // Each element gives available quantity (index 0), grade ID (1), supplier ID (2), delivery
        // days (3) and reservation row ID (4) for this definition and grade.
        ArrayList suppliersQty = pdStockDefinitionPerItem.getSuppliersQtyPerSDI(
                trans,
                sdpi.getID(),
                preq.getRequestedGrade().getID(),
                preq.getRequestedStock());
        if(suppliersQty == null || suppliersQty.size() == 0)
            return;
        Iterator it = suppliersQty.iterator();
        // Example: 10 needed and offers of 6 and 8: the first share is 6 and a new request for 4
        // is created, then the second share of 4 is stored onto it and the remainder reaches 0. If
        // offers run out first, the last remainder request keeps the passed request's data.
        while (it.hasNext() && m_remainder > 0) {
            ArrayList elem = (ArrayList) it.next();
            m_qtyAvailable = ((Long)elem.get(0)).longValue();
            if (m_qtyAvailable >= m_remainder) {
                m_qtyOnPR = m_remainder;
                m_remainder = 0;
            } else {
                m_qtyOnPR = m_qtyAvailable;
                m_remainder -= m_qtyAvailable;
            }
            // add the found supplier and quantity to the PR
            Supplier s = new Supplier(((Long)elem.get(2)).longValue());
            pdSupplier.loadInfo(trans, s);
            prCopy.setSupplier(s);
            // Expected delivery is today plus the supplier's delivery days; a requested date still
            // at the ABS max date takes that delivery date.
            prCopy.setExpectedDeliveryDate(ABSUtil.getDatePlusDays(today, ((Integer)elem.get(3)).intValue()));
            prCopy.setRequestedStock(m_qtyOnPR);
            prCopy.setQuantityOrder(m_qtyOnPR);
            prCopy.setCalculatedOrder(m_qtyOnPR);
            QualityGrade qg = new QualityGrade(((Long)elem.get(1)).longValue());
            pdQualityGrade.loadInfo(trans, qg);
            prCopy.setRequestedGrade(qg);
            if (ABSUtil.compareSQLDates(prCopy.getRequestedDate(), maxABSDate) == 0)
                    prCopy.setRequestedDate(prCopy.getExpectedDeliveryDate());
            // Lock and update info checking is switched off for this store only and switched back
            // on right after.
            pdPurchaseRequest.setLockAndGetUpdateInfo(false); 
            pdPurchaseRequest.store(trans, prCopy);
            pdPurchaseRequest.setLockAndGetUpdateInfo(true);
            // The allocation records how much of this share covers which reservation row.
            PurchaseRequestAllocation pra = new PurchaseRequestAllocation();
            pra.setPurchaseRequest(prCopy);
            pra.setStockReservationPerGrade(new StockReservationPerGrade(((Long)elem.get(4)).longValue()));
            pra.setQtyAllocated(m_qtyOnPR);
            pdPurchaseRequestAllocation.create(trans, pra);
            // still something left to cover?
            if (m_remainder > 0) {
                // create a new request for the remaining quantity
                prCopy = (PurchaseRequest) preq.makeCopy();
                prCopy.setRequestedStock(m_remainder);
                prCopy.setQuantityOrder(m_remainder);
                prCopy.setCalculatedOrder(m_remainder);
                // The remainder request is created at once so the next supplier's share can be
                // stored onto it.
                long id = pdPurchaseRequest.create(trans, prCopy);
                prCopy.setID(id);
            }
        }
    }
    
    private void recalculatePrWoLinks (Transaction trans) throws SQLException{
         // Delegates to the stock room data object; called only when the database code is AUS.
         pdStockRoom.recalculatePrWoLinks(trans);
     }

     private void resetPOBoxQuantityCorrections(Transaction trans, long stockRoom_id) throws SQLException{
         // Delegates to the stock room data object for this stock room; called only when the
         // database code is AUS.
         pdStockRoom.resetPOBoxQuantityCorrections(trans, stockRoom_id);
     }
     
 	protected int getDefPReqSupplierPriority() throws ServerArchipelException {
		// Returns 0 on failure, which selects the default supplier path in
		// createPurchaseRequestForSRPG and lets the internal supplier override in
		// fillPurchaseRequestFromSupplierProduct apply.
		try {
			return 
				AppServer.getInstance().getIntSettingValue(
					session.getCurrentBusinessUnit().getPlant(), "DEFPREQSUPPLIERPRIORITY");
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, res.getString("msgPurchaseRequest_Generator"), res.getString("msgError_getting") + " " + "DEFPREQSUPPLIERPRIORITY" + " " + res.getString("systemsetting_"), false, true, session, null);
			
			return 0;
		}
	}
}
