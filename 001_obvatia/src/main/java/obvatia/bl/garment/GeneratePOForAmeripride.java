/*
 * Turns work orders into purchase order headers and lines, writing every change through the
 * data-access handles inside one Transaction. generatePO walks each open work order line and
 * either adds it to a header with the same supplier and order type whose export date is still
 * ABSUtil.getABSMaxDate(), or opens a new header. approveWorkOrderAndGeneratePO sorts work orders
 * into steps, has GarmentService approve each group, then calls generatePOForDirectOrder for lines
 * bought directly and generatePOForDeliveryOrder for stock shortfalls and fulfillment-group-4
 * lines. generatePOForPickedOrders makes the same split for picked orders, using a transaction the
 * caller supplies. The session, plant settings and message bundles are read once in the
 * constructor and shared by all methods, and the logProcessing field carries the approval run's
 * log file to the logging helpers.
 */
package obvatia.bl.garment;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.SupplierProduct;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.garment.IPDPurchaseOrderHeader;
import obvatia.dal.garment.IPDPurchaseOrderLine;
import obvatia.dal.garment.IPDQualityGrade;
import obvatia.dal.garment.IPDStockReservationPerGrade;
import obvatia.dal.garment.IPDStockRoom;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.garment.IPDWorkOrderLineEmblem;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDSupplier;
import obvatia.dal.product.IPDSupplierProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Keeps per-session state (session, plant settings, message bundles, current log file) so the
 * methods read the business unit, user and locale from fields instead of parameters.
 */
public class GeneratePOForAmeripride extends MethodObject {


    /**
     * Supplies the first stockroom servicing the current business unit when generatePO opens a
     * header.
     */
    private HelperService helperService;
    /**
     * Creates or fetches the stock definition per item and the stock reservation per grade whose
     * direct-issue quantities are raised after a line is ordered.
     */
    private StockRoomService stockRoomService;
    /**
     * Approves the grouped work orders during approveWorkOrderAndGeneratePO; the long mode
     * argument differs per group.
     */
    private GarmentService garmentService;
    private Session session;

    /**
     * Used here only for getSupplierProduct calls, whose result gives the supplier codes and,
     * through getActualPrice, the line price.
     */
    PurchaseRequestGenerator purchaseRequestGenerator;
    /**
     * When true, step-2 work orders go straight to the picking approval instead of the per-line
     * stock check, and the step-5a lines are dropped before delivery-order generation.
     */
    boolean useWorkOrderPicking;

    /**
     * Data-access handles; every read and write below goes through them with the Transaction the
     * calling method holds.
     */
    IPDProduct pdProduct;
    IPDWorkOrder pdWorkOrder;
    IPDWorkOrderLine pdWorkOrderLine;
    IPDWorkOrderLineEmblem pdWorkOrderLineEmblem;
    IPDPurchaseOrderHeader pdPurchaseOrderHeader;
    IPDPurchaseOrderLine pdPurchaseOrderLine;
    IPDSupplierProduct pdSupplierProduct;
    IPDStockRoom pdStockRoom;
    IPDSupplier pdSupplier;
    IPDQualityGrade pdQualityGrade;
    IPDStockReservationPerGrade pdStockReservationPerGrade;
    IPDCustomer pdCustomer;
    IPDProductListPerCustomer pdProductListPerCustomer;

    /**
     * Days subtracted from a work order's needed date to get a header's requested date; for
     * example a setting of 3 moves the requested date three days before the needed date.
     */
    int defaultRequestedDelDays;
    /**
     * Bundle for progress and error messages in generatePO and for closing-log errors.
     */
    ABSResourceBundle  res;
    /**
     * Bundle for the approval and purchase-order log texts and column headings.
     */
    ABSResourceBundle  res1;
    public long absLogProcessJob_ID = -1;
    // The Log file
    public static final String LOG_DIRECTORY = "processes";
    public static final String LOG_NAME = "GeneratePO";
    /**
     * Set only by approveWorkOrderAndGeneratePO, reset to null at its start; the file-logging
     * helpers write to it and both public run methods close it in their finally blocks.
     */
    private ScheduledProcessLogFile logProcessing = null;
    /**
     * Shared formatter with pattern day/month/year hours:minutes, used for the run time and for
     * work order needed dates in the log.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    private static final String SPACE = " ";

    private static final String NEWLINE = "\r\n";
    private static final String TAB = "\t";
    /**
     * Width of the dashed separator lines, built by ABSUtil.LeftPad with '-'.
     */
    private static final int LINE_LENGTH = 80;
    protected Logger logger = Logger.getLogger(getClass());

    /**
     * Reads the plant settings and loads the two bundles for the session language; a failing
     * setting is tolerated so the object can still be built.
     */
    public GeneratePOForAmeripride(Session session) {
        this.session = session;
        String languageCode = session.getCurrentLanguage().getCode();
        Locale defaultLocale = Locale.getDefault();
        String country = defaultLocale.getCountry();
        // The bundle locale pairs the lowercased session language with the JVM default country,
        // e.g. session language "FR" on a JVM whose default country is CA gives fr_CA.
        languageCode = languageCode.toLowerCase();
        try {
            // Read from the plant of the current business unit; when the setting lookup throws,
            // the requested-date offset falls back to 0.
            this.defaultRequestedDelDays = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "DEFAULTREQUESTEDDELDAYS") ;
            purchaseRequestGenerator = new PurchaseRequestGenerator();
        } catch (ServerArchipelException e) {
            this.defaultRequestedDelDays = 0;
        }
        try{
            // Any failure here is only logged, so useWorkOrderPicking keeps its default false.
            this.useWorkOrderPicking = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "USEWORKORDERPICKING");
        }
        catch(Exception e){
            ExceptionHandlerServer.handleWithLogOnly(e, "Error system setting USEWORKORDERPICKING");
        }
        this.res  = ABSResourceBundle.getBundle("ServerMessages_Res",  new Locale(languageCode, country));
        this.res1 = ABSResourceBundle.getBundle("WorkOrderApproval_Res", new Locale(languageCode, country));
    }

    /**
     * Runs in one transaction: for each work order it reloads the order and its lines, and for
     * each line with an open balance finds or creates a header and then creates or extends a
     * purchase order line. The whole batch is committed at the end; a cancel or any exception
     * rolls back everything done so far.
     */
    public void generatePO(CallbackObject progress, ArrayList workorders) throws ServerArchipelException {
        //wrap callbackProgressListener in a ProxyCallbackProgressListener
        //the ProxyCallbackProgressListener forwards the info of the callbackprocesslistener to its clients
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
        Transaction trans = null;
        try {
            Currency currency = null;
            // Obtained per run and released in the finally block whether the run succeeds, fails
            // or returns early.
            trans = TransactionManager.getInstance().getTransaction(session);
            proxyPL.startProcess();

            // Status for code "10" is looked up once and the same Status object is given to every
            // header this run creates.
            long statusID = AppServer.getInstance().getStatusID("PO", "10", session.getLocale());
            Status status = new Status(statusID); //new PO
            // The bar is sized in work orders but is also advanced per skipped line, so it can
            // reach its end before the last work order.
            progress.setNoOfUnitsBar(workorders.size());
            Iterator it = workorders.iterator();
            //we gaan de workorders af
            while (it.hasNext()) {
                WorkOrder wo = (WorkOrder) it.next();
                proxyPL.setMessage(res.getString(" proxyPL_Message104") + " " + wo.getWorkOrderNumber());
                //het workorder wordt opnieuw ingelezen
                this.pdWorkOrder.loadInfo(trans, wo);
                ArrayList lines = this.pdWorkOrderLine.loadAll(trans, wo.getID());
                // A work order without lines only advances the bar; it is not marked as ordered.
                if (lines == null || lines.size() == 0) { //there are no lines
                    proxyPL.incrementBar();
                } else {
                    boolean updateWorkorder = false; //moet het workorder geupdatet worden
                    //we gaan de lines af
                    Iterator it2 = lines.iterator();
                    POLine: while (it2.hasNext()) {
                        WorkOrderLine wol = (WorkOrderLine) it2.next();
                        // Fulfillment group comes from the product, not the line; it drives both
                        // the skip test and the order type of a personalized header.
                        int fulfillmentGroup = this.pdProduct.getFulfillmentGroup(trans, wol.getProduct().getID());
                        //if deze lijn in een PO zit, groep 4 (voor bestaande klanten), percident
                        //saldo = 0, dan moet deze niet in een nieuwe PO
                        if (fulfillmentGroup == 4 || wol.getQuantityOrdered()-wol.getQuantityFilled()-wol.getQuantityCancelled() <= 0) {
                            proxyPL.incrementBar();
                        }
                        else {
                            boolean personalized = false;
                            // A line can only be personalized when the work order has both a
                            // customer and a wearer employment; otherwise it is treated as over
                            // the counter.
                            if (wo.getCustomer() != null && wo.getWearerEmployment() != null) {
                                // Group 0 with a customer cannot be ordered: a message is shown
                                // and the loop moves to the next line without advancing the bar.
                                if (fulfillmentGroup == 0) {
                                    proxyPL.setMessage(res.getString("msgFulfillmentgroup") + " " +
                                                       wol.getProduct().getCode());
                                    continue POLine;
                                }
                                // Reason code "11" or "28" makes the line personalized, as does
                                // any direct embroidery emblem checked next.
                                if (wol.getReasonCode().getCode().equals("11") ||
                                    wol.getReasonCode().getCode().equals("28")) {
                                    personalized = true;
                                }
                                //check of er emblemen zijn met directe embroidery
                                //in dit geval is de personalized waarde True
                                if (this.pdWorkOrderLineEmblem.existsEmblemsDirectEmbroidery(trans,wol.getID())) {
                                    personalized = true;
                                }
                            }
                            Supplier supplier = this.pdProduct.getSupplierInfo(trans,wol.getProduct().getID());
                            // The currency of the last processed supplier is what a newly created
                            // header receives.
                            currency = supplier.getCurrency();
                            //zoek een bestaande purchase order op deze kolommen
                            String[] objects = {"SUPPLIER_ID", "ORDERTYPE",
                                               "CUSTOMER_LINK_ID","EXPORTDATE", "BUSINESSUNIT_ID"};
                            Object[] values = {supplier.getID(), personalized ? new Integer(fulfillmentGroup) : new Integer(0),
                                               personalized ? new Long(wo.getCustomer().getID()) : null ,
                                               ABSUtil.getABSMaxDate(), session.getCurrentBusinessUnit().getID()};
                            long id = 0;
                            // getIDByCode signals no match with ExhaustedResultSetException,
                            // leaving id at 0 so a new header is created; the 5 matches the number
                            // of key columns.
                            try {
                                id = HelperService.getIDByCode(trans, "PURCHASEORDERHEADER", "PURCHASEORDERHEADER_ID",
                                                               5, objects, values);
                            }
                            catch (ExhaustedResultSetException e) {
                                //niets teruggekomen, dus waarde blijft nul
                            }
                            long stockRoomID = 0;
                            // With no stockroom servicing the business unit, stockRoomID stays 0
                            // and a new header gets no stockroom.
                            try {
                                stockRoomID = this.helperService.getFirstID(trans, "STOCKROOMSSERVICINGBU", "STOCKROOM_ID",
                                                                            "BUSINESSUNIT_ID", session.getCurrentBusinessUnit().getID());
                            }
                            catch (ExhaustedResultSetException e) {
                                //niets teruggekomen, dus waarde blijft nul
                            }
                            PurchaseOrderHeader po = new PurchaseOrderHeader(id);
                            //is er een purchase order aanwezig?
                            if (id > 0) {
                                // An existing header is loaded only for its number in the progress
                                // message; its fields are not changed here.
                                this.pdPurchaseOrderHeader.loadInfo(trans,po);
                                proxyPL.setMessage("\t" + res.getString(" proxyPL_Message103") + " " + po.getPurchaseOrderNumber());
                            }
                            else { //nog geen purchase order aanwezig
                                // New header: approval and order dates are today, every later
                                // milestone date is ABSUtil.getABSMaxDate(), and ordertype and
                                // customer follow the personalized flag so the header matches the
                                // lookup key on the next line.
                                po.setPurchaseOrderNumber(-999);
                                po.setApprovalDate(new Date(System.currentTimeMillis()));
                                po.setApprovalUser_id(session.getSysUserProfile().getID());
                                po.setExportDate(ABSUtil.getABSMaxDate());
                                po.setExportUser_id(-999);
                                po.setConfirmDate(ABSUtil.getABSMaxDate());
                                po.setConfirmedUser_id(-999);
                                po.setFirstReceivingDate(ABSUtil.getABSMaxDate());
                                po.setLastReceivingDate(ABSUtil.getABSMaxDate());
                                po.setCancelDate(ABSUtil.getABSMaxDate());
                                po.setCancelUser_id(-999);
                                po.setOrderUser_id(session.getSysUserProfile().getID());
                                po.setSupplier(supplier);
                                po.setBusinessUnit(session.getCurrentBusinessUnit());
                                po.setStockRoom(stockRoomID > 0 ? new StockRoom(stockRoomID) : null);
                                po.setOrderDate(new Date(System.currentTimeMillis()));
                                po.setRequestedDate(wo.getRequestDate());
                                po.setStatus(status);
                                po.setOrdertype(personalized ? fulfillmentGroup:0);
                                po.setCustomer(personalized ? wo.getCustomer(): null);
                                po.setCurrency(currency);
                                po.setOrigin(1);
                                po.setOrderAmount(0);
                                // create returns the database id, which the lines created below
                                // point at through setPurchaseOrderHeader.
                                po.setID(this.pdPurchaseOrderHeader.create(trans, po));
                                proxyPL.setMessage("\t" + res.getString(" proxyPL_Message102") + " " + po.getPurchaseOrderNumber());
                            }
                            // Supplier product and price are taken for today's date, for the
                            // line's supplier, product and size.
                            SupplierProduct supplierProduct = (SupplierProduct) this.pdSupplierProduct.getSupplierProductAndPriceForDate(trans,
                                            supplier.getID(),wol.getProduct().getID(),wol.getSizeDefinition().getID(),
                                            new Date(System.currentTimeMillis()));
                            if (supplierProduct == null) {
                                proxyPL.setErrorMessage(res.getString("msgCannotFindSupplierProduct") +
                                                        " " + wol.getProduct().getCode());
                                // Returning here ends the whole run before commit; the finally
                                // block still ends the progress process and releases the
                                // transaction.
                                return;
                            }
                            PurchaseOrderLine pol = new PurchaseOrderLine();
                            //aanmaken van een nieuwe lijn in de purchaseorder
                            //dit moet altijd gebeuren bij persoonlijke orders
                            if (personalized) {
                                pol.setPurchaseOrderHeader(po);
                                pol.setProduct(wol.getProduct());
                                pol.setSizeDefinition(wol.getSizeDefinition());
                                pol.setSupplierProductCode(supplierProduct.getSupplierProductCode());
                                pol.setSupplierSizeCode(supplierProduct.getSupplierSizeCode());
                                // deliverFrom 1 puts the whole open balance on the direct-issue
                                // quantity; any other value puts it on the stock quantity.
                                if (wo.getDeliverFrom() == 1) { //direct delivery, the order
                                    pol.setQuantityOrderedStock(0);
                                    pol.setQuantityOrderedDirrectIssue(wol.getQuantityOrdered() - wol.getQuantityFilled() - wol.getQuantityCancelled());
                                }
                                else { //order from stock
                                    pol.setQuantityOrderedStock(wol.getQuantityOrdered() - wol.getQuantityFilled() - wol.getQuantityCancelled());
                                    pol.setQuantityOrderedDirrectIssue(0);
                                }
                                // Ordered quantity is raised to the supplier minimum, then up to a
                                // whole number of boxes, e.g. open 3, minimum 5, box 6: 3 becomes
                                // 5, 5 % 6 = 5, so 5 + 1 = 6.
                                int ordered = pol.getQuantityOrderedStock() + pol.getQuantityOrderedDirrectIssue();
                                if (ordered < supplierProduct.getMinOrderQty()) {
                                    ordered = (int)supplierProduct.getMinOrderQty();
                                }
                                //controleer nu de box quantity
                                if (ordered % supplierProduct.getBoxQuantity() != 0) {
                                    ordered += (int)supplierProduct.getBoxQuantity() - (ordered % supplierProduct.getBoxQuantity());
                                }
                                pol.setQuantityOrdered(ordered);
                                // Without an actual price the purchase price is left at the line's
                                // default.
                                if (supplierProduct.getActualPrice() != null) {
                                    pol.setPurchasePrice(supplierProduct.getActualPrice().getPrice());
                                }
                                pol.setConfirmedDate(ABSUtil.getABSMaxDate());
                                pol.setConfirmationUser_id(-999);
                                pol.setUniqueitem(supplierProduct.isUnique());
                                pol.setID(this.pdPurchaseOrderLine.create(trans, pol));
                                proxyPL.setMessage("\t" + res.getString(" proxyPL_Message101") + " "+ wol.getProduct().getCode() + "/" + wol.getSizeDefinition().getCode());
                            }
                            else { //over the counter, enkel meer bij reeds bestaande purchase order toevoegen
                                //nog voor te controleren of deze purchase order reeds bestaat
                                String[] objects2 = {"PURCHASEORDERHEADER_ID", "PRODUCT_LINK_ID", "SIZEDEFINITION_LINK_ID"};
                                Object[] values2 = {po.getID(), wol.getProduct().getID(), wol.getSizeDefinition().getID()};
                                long id2 = 0;
                                try {
                                    id2 = HelperService.getIDByCode(trans, "PURCHASEORDERLINE", "PURCHASEORDERLINE_ID",
                                                                   3, objects2, values2);
                                }
                                catch (ExhaustedResultSetException e) {
                                    //niets teruggekomen, dus waarde blijft nul
                                }
                                pol.setID(id2);
                                //de purchase order line bestaat reeds, dit bestaande bijwerken
                                if (id2 > 0) {
                                    this.pdPurchaseOrderLine.loadInfo(trans, pol);
                                    if (wo.getDeliverFrom() == 1) { //direct delivery, the order
                                        pol.setQuantityOrderedDirrectIssue(pol.getQuantityOrderedDirrectIssue() + wol.getQuantityOrdered() - wol.getQuantityFilled() - wol.getQuantityCancelled());
                                    }
                                    else { //order from stock
                                        pol.setQuantityOrderedStock(pol.getQuantityOrderedStock()+ wol.getQuantityOrdered() - wol.getQuantityFilled() - wol.getQuantityCancelled());
                                    }
                                    // The ordered total is recomputed from both buckets, so the
                                    // minimum and box rounding apply to the merged quantity, not
                                    // to the added part alone.
                                    int ordered = pol.getQuantityOrderedStock() + pol.getQuantityOrderedDirrectIssue();
                                    if (ordered < supplierProduct.getMinOrderQty()) {
                                        ordered = (int)supplierProduct.getMinOrderQty();
                                    }
                                    //controleer nu de box quantity
                                    if (ordered % supplierProduct.getBoxQuantity() != 0) {
                                        ordered += (int)supplierProduct.getBoxQuantity() - (ordered % supplierProduct.getBoxQuantity());
                                    }
                                    pol.setQuantityOrdered(ordered);
                                    // Stores the updated line; unlike the personalized branch, the
                                    // price, codes and unique flag of an existing line are left as
                                    // loaded.
                                    this.pdPurchaseOrderLine.store(trans, pol);
                                    proxyPL.setMessage("\t" + res.getString(" proxyPL_Message100") + " " + wol.getProduct().getCode() + "/" + wol.getSizeDefinition().getCode());
                                }
                                else { //de line van het product bestaat nog niet, die moet nog aangemaakt worden
                                    // No line for this product and size yet on the header, so one
                                    // is built with the same quantity, minimum and box rules as a
                                    // personalized line.
                                    pol.setPurchaseOrderHeader(po);
                                    pol.setProduct(wol.getProduct());
                                    pol.setSizeDefinition(wol.getSizeDefinition());
                                    pol.setSupplierProductCode(supplierProduct.getSupplierProductCode());
                                    pol.setSupplierSizeCode(supplierProduct.getSupplierSizeCode());
                                    if (wo.getDeliverFrom() == 1) { //direct delivery, the order
                                        pol.setQuantityOrderedStock(0);
                                        pol.setQuantityOrderedDirrectIssue(wol.getQuantityOrdered() - wol.getQuantityFilled() - wol.getQuantityCancelled());
                                    }
                                    else { //order from stock
                                        pol.setQuantityOrderedStock(wol.getQuantityOrdered() - wol.getQuantityFilled() - wol.getQuantityCancelled());
                                        pol.setQuantityOrderedDirrectIssue(0);
                                    }
                                    int ordered = pol.getQuantityOrderedStock() + pol.getQuantityOrderedDirrectIssue();
                                    if (ordered < supplierProduct.getMinOrderQty()) {
                                        ordered = (int)supplierProduct.getMinOrderQty();
                                    }
                                    //controleer nu de box quantity
                                    if (ordered % supplierProduct.getBoxQuantity() != 0) {
                                        ordered += (int)supplierProduct.getBoxQuantity() - (ordered % supplierProduct.getBoxQuantity());
                                    }
                                    pol.setQuantityOrdered(ordered);
                                    if (supplierProduct.getActualPrice() != null) {
                                        pol.setPurchasePrice(supplierProduct.getActualPrice().getPrice());
                                    }
                                    pol.setConfirmedDate(ABSUtil.getABSMaxDate());
                                    pol.setConfirmationUser_id(-999);
                                    pol.setUniqueitem(supplierProduct.isUnique());
                                    pol.setID(this.pdPurchaseOrderLine.create(trans, pol));
                                    proxyPL.setMessage("\t" + res.getString(" proxyPL_Message101") + " "+ wol.getProduct().getCode() + "/" + wol.getSizeDefinition().getCode());
                                }
                            }
                            // Links the work order line to the purchase order line and stores it;
                            // lines skipped above keep their previous link.
                            wol.setPurchaseOrderLine(pol);
                            this.pdWorkOrderLine.store(trans, wol);
                            updateWorkorder = true;
                        }
                    }
                    // The work order is marked ordered and approved by the session user only if at
                    // least one of its lines was put on a purchase order.
                    if (updateWorkorder) {
                        wo.setOrdered(true);
                        wo.setApprovalUser(session.getSysUserProfile());
                        wo.setApprovalTimestamp(new Timestamp(System.currentTimeMillis()));
                        this.pdWorkOrder.storeInfo(trans, wo);
                        proxyPL.incrementBar();
                    }
                }
            }

            // Single commit for all work orders, so a failure on any one of them undoes the
            // purchase orders of all earlier ones.
            trans.commit();

        }
        catch (ProcessCancelledException pce) {
            if (trans != null) {
                trans.rollback();
            }
        }
        catch (Exception e) {
            trans.rollback();
            proxyPL.setErrorMessage(res.getString(" proxyPL_ErrorMessage1") + " " + e.getMessage());
            ExceptionHandlerServer.handle(e);
        }
        finally {
            proxyPL.endProcess(session);
            /* Hier moet de transactie gereleased worden */
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }



    /**
     * Classifies work orders into steps, approves each group through GarmentService, then
     * generates direct and delivery purchase orders, all in one transaction committed at the end.
     * Every step writes to a ScheduledProcessLogFile and to the progress listener.
     */
    public void approveWorkOrderAndGeneratePO(CallbackObject pl, ArrayList workOrders, int startRent, long lstartRentDate, ReasonCode reasonCode, boolean salesPriceDefined, double discount, String callingDlg) throws ServerArchipelException {
        // The start-rent date arrives as a long and is converted back with ABSUtil.fromDateToLong
        // for each approveWorkOrders call.
        Date startRentDate=ABSUtil.fromLongToDate(lstartRentDate);
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        // Cleared first so the finally block never closes a log file left over from an earlier
        // run.
        this.logProcessing = null;

        Transaction trans = null;
        long absLogProcessJobID = -1;
        // Destination setting of the plant; a job record is created only when the setting is above
        // -1 and is not the file destination.
        int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(session.getCurrentBusinessUnit().getPlant());

        try {
            if(settingLogDestination > -1 && settingLogDestination != ScheduledProcessLogFile.LOG_DESTINATION_FILE) {
                // Missing workstation or user profile is recorded as -1 on the job record.
                long workstation_id=session.getWorkstation()!=null?session.getWorkstation().getID():-1;
                long systemUser_ID = session.getSysUserProfile() !=null?session.getSysUserProfile().getID():-1;
                AbsLogProcessJob absLogProcessJob = AppServer.getInstance().createAbsLogProcessJobObject(callingDlg, session.getCurrentBusinessUnit().getPlant().getID(), workstation_id, systemUser_ID);
                if(absLogProcessJob!=null) absLogProcessJobID = absLogProcessJob.getID();
            }

            // The job id, or -1 when no job record was made, links the log file to the job record.
            this.logProcessing = new ScheduledProcessLogFile("GeneratePO", ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis())), "", 3, absLogProcessJobID, settingLogDestination);

            trans = TransactionManager.getInstance().getTransaction(session);
            proxyPL.startProcess();

            proxyPL.setNoOfUnitsBar(workOrders.size());

            /*write header */
            addLineToLog(proxyPL, logProcessing, res1.getString("msgApprove_Work_Orders"));
            addLineToLog(proxyPL, logProcessing, res1.getString("msgApprove_Date_Time") + TAB +
                         sdf.format(Calendar.getInstance().getTime()));
            addLineToLog(proxyPL, logProcessing, res1.getString("msgSystem_User") + TAB + TAB +
                         session.getSysUserProfile().getFullName());

            Iterator it = workOrders.iterator();
            // Lists per step: 1, 2 (availability check), 2 for picking, 2 direct, 2 from stock,
            // and 3; workOrdersTemp wraps a single work order for approveWorkOrders.
            ArrayList  workOrdersStep1=new ArrayList(), workOrdersStep2=new ArrayList(), workOrdersStep2Direct=new ArrayList(), workOrdersStep2FromStock=new ArrayList(), workOrdersStep3=new ArrayList(), workOrdersTemp=new ArrayList(),
                       workOrdersStep2ForPicking= new ArrayList(), qtys=new ArrayList();
            WorkOrder wo=null;
            WorkOrderLine wol=null;

            // stap 1
            while(it.hasNext()) {
                wo=(WorkOrder)it.next();
                if( this.pdWorkOrder.getWorkOrderForApparelCenter(trans, wo, 1)!=null) workOrdersStep1.add(wo);
                else if( this.pdWorkOrder.getWorkOrderForApparelCenter(trans, wo, 2)!=null) {
                    if(!this.useWorkOrderPicking)
                        workOrdersStep2.add(wo);
                    else {
                        // With picking, step-2 orders are reset to not ordered before the picking
                        // approval.
                        wo.setOrdered(false);
                        workOrdersStep2ForPicking.add(wo);
                    }
                }
                else  {
                    // step 3
                    workOrdersStep3.add(wo);
                }
            }
            // Column headings for the work-order lines that follow.
            addWorkOrderHeaderToLog(proxyPL, logProcessing);

            // Step-1 orders are logged as direct and approved with mode 1L.
            if(workOrdersStep1.size()>0){
                addWorkOrdersToLog(proxyPL, logProcessing, workOrdersStep1, true);
                garmentService.approveWorkOrders(trans, proxyPL, workOrdersStep1, 1L, startRent, ABSUtil.fromDateToLong(startRentDate), reasonCode, salesPriceDefined, discount, true, true);
            }

            // workOrdersStep2ForPicking is filled only when picking is on, so with picking off
            // this logs and approves an empty list.
            addWorkOrdersToLog(proxyPL, logProcessing, workOrdersStep2ForPicking, !this.useWorkOrderPicking);
            garmentService.approveWorkOrders(trans, proxyPL, workOrdersStep2ForPicking, this.useWorkOrderPicking?2L:1L, startRent, ABSUtil.fromDateToLong(startRentDate), reasonCode, salesPriceDefined, discount, false, false);

            // Step-2 orders are handled in WOComparator order, so earlier orders are checked
            // against stock first.
            Collections.sort(workOrdersStep2, new WOComparator());
            it=workOrdersStep2.iterator();
            while(it.hasNext()) {
                wo=(WorkOrder)it.next();

                // Loads all lines into the work order; the step-4 loop below reads these lines for
                // the step-2 direct orders.
                wo.setAllWorkOrderLines(pdWorkOrderLine.loadAll(trans, wo.getID(), true, true));
                long m_toBeDelivered, m_physical, m_reserved;
                // Without a processing stockroom, -1 is passed to the stock query.
                long processingStockRoomID=-1;
                if(wo.getProcessingStockRoom()!=null) processingStockRoomID=wo.getProcessingStockRoom().getID();
                int m_rowsAvailable=0, m_rowsReserved=0;
                if(wo.getAllWorkOrderLines()!=null) {
                    Iterator itWOL = wo.getAllWorkOrderLines().iterator();
                    while(itWOL.hasNext()) {
                        wol=(WorkOrderLine)itWOL.next();
                        // Quantity to deliver is ordered minus cancelled; filled is not subtracted
                        // here, and lines with 0 to deliver are ignored.
                        m_toBeDelivered=wol.getQuantityOrdered()-wol.getQuantityCancelled();
                        if(m_toBeDelivered==0)  continue;
                        // Customer-owned stock is looked up only when the customer has a positive
                        // related value and a product-list entry for this product, size and
                        // finishing method; otherwise customerID 0 is passed.
                        long customerID = wo.getCustomer()!=null?wo.getCustomer().getID():0;
                        if(customerID>0 && this.pdCustomer.getCustomerRelatedValue(trans, customerID)<=0) customerID=0;
                        if(customerID>0 && !this.pdProductListPerCustomer.getPLPCCustomerRelated(trans, customerID, wol.getProduct().getID(), wol.getSizeDefinition().getID(), wol.getFinishingMethod().getID())) customerID=0;

                        // The returned list holds physical stock at index 0 and reserved stock at
                        // index 1, both as Long.
                        qtys=pdStockRoom.getPhysicalAndReservedStock(trans, customerID, wo.isCustomerOwned()/*customer owned*/, wol.getProduct().getID(), wol.getSizeDefinition().getID(), wol.getRequestedGrade().getPriority(), wol.isCodeUniquely(), processingStockRoomID, wol.getID());
                        m_physical=((Long)qtys.get(0)).longValue();
                        m_reserved=((Long)qtys.get(1)).longValue();
                        // One line short of physical stock resets both counts and stops the scan,
                        // so the order goes direct; e.g. deliver 3, physical 5, reserved 6 counts
                        // as reserved, and any reserved row also prevents picking.
                        if(m_toBeDelivered>m_physical){m_rowsAvailable=0;m_rowsReserved=0; break;}
                        else if(m_reserved<=m_physical)  {m_rowsAvailable++;}
                        else {m_rowsReserved++;}
                    }
                }
                // Availability becomes 1 only when every counted line had reserved stock not above
                // physical stock and at least one line was counted.
                if(m_rowsReserved==0 && m_rowsAvailable>0) wo.setAvailability(1);

                // A fresh one-element list per work order so each is approved on its own with its
                // own mode.
                workOrdersTemp=new ArrayList();
                workOrdersTemp.add(wo);

                // Orders with availability 1 are logged as stock and approved with mode 2L; the
                // rest are logged as direct and approved with mode 1L.
                if(wo.getAvailability()==1) {
                    // Pick work order.
                    workOrdersStep2FromStock.add(wo);
                    addWorkOrderToLog(proxyPL, logProcessing, wo, false);
                    garmentService.approveWorkOrders(trans, proxyPL, workOrdersTemp, 2L, startRent, ABSUtil.fromDateToLong(startRentDate), reasonCode, salesPriceDefined, discount, true, false);
                }
                else {
                    // Apparelcenter direct delivery (create allocation programmatically)
                    workOrdersStep2Direct.add(wo);
                    addWorkOrderToLog(proxyPL, logProcessing, wo, true);
                    garmentService.approveWorkOrders(trans, proxyPL, workOrdersTemp, 1L, startRent, ABSUtil.fromDateToLong(startRentDate), reasonCode, salesPriceDefined, discount, true, false);
                }
            }
            // Step-3 orders are logged as stock and approved with mode 2L.
            addWorkOrdersToLog(proxyPL, logProcessing, workOrdersStep3, false);
            if(workOrdersStep3.size()>0) {
                garmentService.approveWorkOrders(trans, proxyPL, workOrdersStep3, 2L, startRent, ABSUtil.fromDateToLong(startRentDate), reasonCode, salesPriceDefined, discount, true, false);
            }

            // Lines of step-1 and step-2-direct orders are split: fulfillment group 4 goes to 5b,
            // every other line to step 4.
            ArrayList workOrdersStep4=new ArrayList(), workOrderLinesStep4=new ArrayList(), workOrderLinesStep5a=new ArrayList(), workOrderLinesStep5b=new ArrayList();
            workOrdersStep4.addAll(workOrdersStep1);
            workOrdersStep4.addAll(workOrdersStep2Direct);
            Iterator it4=workOrdersStep4.iterator();
            while(it4.hasNext()) {
                wo=(WorkOrder)it4.next();
                Iterator itWOL4 = wo.getAllWorkOrderLines().iterator();
                while(itWOL4.hasNext()) {
                    wol=(WorkOrderLine)itWOL4.next();
                    // Attaching the work order lets the PO generators read customer, needed date,
                    // deliverFrom and processing stockroom from the line.
                    wol.setWorkOrder(wo);
                    //Lines of fulfillment group 4 go to step 5b
                    if(ABSUtil.toInt(wol.getFulfillmentGroup(), 0)==4)
                        workOrderLinesStep5b.add(wol);
                    else
                        workOrderLinesStep4.add(wol);
                }
            }

            // The list of workorderlines for which a direct purchaseorder has to be generated
            // is sorted on supplier and stockroom
            Collections.sort(workOrderLinesStep4, new WOLApparelCenterComparator());
            // Column headings for the purchase-order lines written by the generators below.
            addPurchaseOrderHeaderToLog(proxyPL, logProcessing);
            // Create purchase orders
            // step 4, 5
            generatePOForDirectOrder(trans, proxyPL, workOrderLinesStep4);
            // step 5a
            it = workOrdersStep3.iterator();
            while(it.hasNext()) {
                wo=(WorkOrder)it.next();
                if(wo.getAllWorkOrderLines()!=null) {
                    Iterator itWOL5 = wo.getAllWorkOrderLines().iterator();
                    while(itWOL5.hasNext()) {
                        wol=(WorkOrderLine)itWOL5.next();
                        wol.setWorkOrder(wo);
                        workOrderLinesStep5a.add(wol);
                    }
                }
           }
            // With picking on, step-5a lines are dropped, so only fulfillment-group-4 lines reach
            // delivery-order generation.
            if(this.useWorkOrderPicking)
                workOrderLinesStep5a=new ArrayList();

            // Delivery-order generation is skipped when both lists are empty.
            if(workOrderLinesStep5a.size()>0 || workOrderLinesStep5b.size()>0) {
                generatePOForDeliveryOrder(trans, proxyPL, workOrderLinesStep5a, workOrderLinesStep5b);
            }
            // Single commit after approval and generation, so approvals and purchase orders are
            // saved together.
            trans.commit();

        }
        catch(ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            // Closing the log file is attempted first; a failure there is only logged so the job
            // record and transaction are still handled.
            try {
                if(this.logProcessing!=null)this.logProcessing.end();
            }
            catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error_closing_log"));
            }
            // The job record gets its end timestamp only when one was created above.
            if(absLogProcessJobID>-1){
                try {
                    AppServer.getInstance().updateAbsLogProcessJobForEndTimestamp(absLogProcessJobID);
                }
                catch (Exception ex) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, "Error updating endtimestamp of AbsLogProcessJob record");
                }
            }
            proxyPL.endProcess(session);
            // Hier moet de transactie gereleased worden
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

/*
 *
 * de data overlopen en voor de eerste rij een nieuwe PO aanmaken
 *
 * er is een nieuwe PO vereist als de Customer of de fulfillmentgroup verandert
 *
 * voor alle rijen een nieuwe lijn op de PO aanmaken
 *
 */


    private void generatePOForDirectOrder(Transaction trans, ProxyCallbackProgressListener proxyPL, ArrayList workOrderLinesStep4) throws ServerArchipelException {
        Iterator it = workOrderLinesStep4.iterator();
        // Sentinel ids of -999 make the first line always open a header.
        Customer prevCustomer = new Customer(-999);
        Integer prevFulfillmentGroup = new Integer(-999);
        PurchaseOrderHeader po = new PurchaseOrderHeader(-1);
        StockRoomSupplier stockRoomSupplier = null;
        WorkOrderLine wol = null;
        // One supplier and stockroom pair serves every header in this call; the product's own
        // supplier is used only for its currency and as an existence check.
        stockRoomSupplier = this.pdSupplier.getSupplierForApparelCenter(trans);
        SupplierProduct supplierProduct = null;
        // Every line gets the quality grade returned for high priority.
        QualityGrade grade = this.pdQualityGrade.getQualityGradeForHighPriority(trans, true, false);
        // Statuses for codes "10" and "05"; the supplier's isDisplayInactive flag picks between
        // them per header.
        long statusNewID = AppServer.getInstance().getStatusID("PO", "10", session.getLocale());
        long statusWaitingApprovalID = AppServer.getInstance().getStatusID("PO", "05", session.getLocale());
        Status statusNew = new Status(statusNewID);
        Status statusWaitingApproval = new Status(statusWaitingApprovalID);

        while(it.hasNext()) {
            wol=(WorkOrderLine)it.next();
            if(wol==null){
                continue;
            }
            // Supplier product for the apparel-center supplier gives the supplier product and size
            // codes of the line.
            SupplierProduct sp = this.pdSupplierProduct.getSupplierProductForSuppProdSize(trans, stockRoomSupplier.getSupplier().getID(),wol.getProduct().getID(),wol.getSizeDefinition().getID());
            // A missing customer or fulfillment group is replaced by id -1 on the objects
            // themselves, so the comparison below and later callers see the replacements.
            if(wol.getWorkOrder().getCustomer()==null) wol.getWorkOrder().setCustomer(new Customer(-1));
            if(wol.getFulfillmentGroup()==null) wol.setFulfillmentGroup(new Integer(-1));
            //if customerID or fulfillmentgroup is different, generate a new Purchaseorderheader
            if(wol.getWorkOrder().getCustomer().getID()!=prevCustomer.getID() || wol.getFulfillmentGroup().intValue()!=prevFulfillmentGroup.intValue()) {
                Supplier supplier = this.pdProduct.getSupplierInfo(trans, wol.getProduct().getID());
                // Without a supplier the line is logged and skipped; prevCustomer is not updated,
                // so the next line tries to open a header again.
                if(stockRoomSupplier==null  || supplier==null) {
                    // With an approval log file the message goes through addPurchaseOrdersToLog
                    // with the current header; otherwise only to the progress listener.
                    if(this.logProcessing!=null) addPurchaseOrdersToLog(proxyPL, this.logProcessing, po, res1.getString("msgProduct") + wol.getProduct().getCode() + " " + res1.getString("msgSize") + wol.getSizeDefinition().getCode() + " " + res1.getString("msgNotDefinedSupp"));
                    else addLineToLog(proxyPL, res1.getString("msgProduct") + wol.getProduct().getCode() + " " + res1.getString("msgSize") + wol.getSizeDefinition().getCode() + " " + res1.getString("msgNotDefinedSupp"));
                    continue;
                }
                Currency currency = supplier.getCurrency();
                //nieuwe PO
                po = new PurchaseOrderHeader(-1);
                po.setPurchaseOrderNumber(-999);
                po.setSupplier(stockRoomSupplier.getSupplier());
                po.setBusinessUnit(session.getCurrentBusinessUnit());
                po.setStockRoom(stockRoomSupplier.getStockroom());
                po.setOrderDate(new Date(System.currentTimeMillis()));
                po.setOrderUser_id(session.getSysUserProfile().getID());
                // Requested date is the line's needed date minus defaultRequestedDelDays.
                po.setRequestedDate(ABSUtil.getDatePlusDays(wol.getWorkOrder().getNeededDate(), -1 * this.defaultRequestedDelDays));
                // Status "10" unless the apparel-center supplier has isDisplayInactive set, then
                // "05".
                po.setStatus(!stockRoomSupplier.getSupplier().isDisplayInactive() ? statusNew : statusWaitingApproval);
                po.setOrdertype(1);
                po.setExportDate(ABSUtil.getABSMaxDate());
                po.setExportUser_id(-999);
                po.setExportBatchnumber(-999);
                po.setApprovalDate(new Date(System.currentTimeMillis()));
                po.setApprovalUser_id(session.getSysUserProfile().getID());
                po.setConfirmDate(ABSUtil.getABSMaxDate());
                po.setConfirmedUser_id(-999);
                po.setFirstReceivingDate(ABSUtil.getABSMaxDate());
                po.setLastReceivingDate(ABSUtil.getABSMaxDate());
                // The header carries no customer; each line's work order keeps the customer link.
                po.setCustomer(null);//van op de headerlijn gezet
                po.setCurrency(currency);
                po.setOrigin(4);
                po.setCancelDate(ABSUtil.getABSMaxDate());
                po.setCancelUser_id(-999);
                po.setOrderAmount(0.00);
                po.setPlantCompany(null);
                po.setFinExpDate(null);
                po.setPurchaseorderType(stockRoomSupplier.getSupplier().getSupplierType());
                po.setSupplyingStockroom(stockRoomSupplier.getStockroom());
                po.setProcessedToWorkOrder(false);
                po.setDeliveryPointLinkId(null);//nog in te vullen
                po.setShipmentType(stockRoomSupplier.getSupplier().getShipmentType());
                // create returns the new id; the header's number is read back from po for the log
                // line.
                po.setID(this.pdPurchaseOrderHeader.create(trans, po));
                if(this.logProcessing!=null) addPurchaseOrdersToLog(proxyPL, this.logProcessing, po, null);
                else addLineToLog(proxyPL, po.getPurchaseOrderNumber() + TAB  + TAB + po.getSupplier().getSupplierNumber() + SPACE + po.getSupplier().getName());
            }
            //voor elke rij wordt een nieuwe lijn aangemaakt
            //er is geen controle of deze lijn reeds bestaat
            if(stockRoomSupplier.getSupplier()!=null && wol.getProduct()!=null && wol.getSizeDefinition()!=null)
                supplierProduct = this.purchaseRequestGenerator.getSupplierProduct(trans, stockRoomSupplier.getSupplier().getID(),wol.getProduct().getID(),wol.getSizeDefinition().getID(), true, true);
            else supplierProduct=null;

            // A new line is created per work order line; two lines with the same product and size
            // on one header are not merged.
            PurchaseOrderLine pol = new PurchaseOrderLine(-1);
            pol.setPurchaseOrderHeader(po);
            pol.setProduct(wol.getProduct());
            pol.setSizeDefinition(wol.getSizeDefinition());
            pol.setQualityGrade(grade); /* een 1ste kwaliteit */
            pol.setSupplierProductCode(sp!=null?sp.getSupplierProductCode():null);
            pol.setSupplierSizeCode(sp!=null?sp.getSupplierSizeCode():null);
            // The whole remaining quantity (ordered minus cancelled) is a direct issue, with no
            // minimum or box rounding.
            pol.setQuantityOrdered(wol.getQuantityOrdered()-wol.getQuantityCancelled());
            pol.setQuantityOrderedStock(0);
            pol.setQuantityOrderedDirrectIssue(wol.getQuantityOrdered()-wol.getQuantityCancelled());
            pol.setQuantityReceived(0);
            pol.setQuantityCancelled(0);
            pol.setQuantityConfirmed(0);
            pol.setPurchasePrice(supplierProduct!=null && supplierProduct.getActualPrice()!=null?supplierProduct.getActualPrice().getPrice():0);
            pol.setConfirmedDate(ABSUtil.getABSMaxDate());
            pol.setConfirmationUser_id(-999);
            pol.setUniqueitem(false);
            pol.setRemark(wol.getInstructions());
            pol.setTaxCode(null);
            pol.setTurnoverGroup(null);
            pol.setPacking(0);
            pol.setFinExpDate(null);
            pol.setFinExpQtyOrdered(0);
            pol.setFinExpQtyCancelled(0);

            pol.setID(this.pdPurchaseOrderLine.create(trans, pol));

            // Header total grows by quantity times price, e.g. 4 at 12.5 adds 50.
            po.setOrderAmount(po.getOrderAmount() + pol.getQuantityOrdered()*pol.getPurchasePrice());

            // Locking returns the header's current system user and timestamp, which are copied
            // onto po so the store call carries the current update info.
            POUpdateInfo poupd = this.pdPurchaseOrderHeader.lockAndGetUpdateInfo(trans, po);
            po.setSystemUserID(poupd.getSystemUserID());
            po.setTimestamp(poupd.getTimestamp());
            this.pdPurchaseOrderHeader.store(trans, po);

            // Links the work order line to the new purchase order line through a single-column
            // update.
            this.pdWorkOrderLine.updateColumn(trans, "WORKORDERLINE", "WORKORDERLINE_ID", new Long(wol.getID()), "PURCHASEORDERLINE_ID", new Long(pol.getID()), 2);

            // For products with passive stock, the stock definition and the grade reservation in
            // the header's stockroom are fetched or created, then their ordered and direct-issue
            // quantities are raised by this line.
            if(wol.getProduct().isRecordPassiveStock()){
                //Haal SDPI en maak indien nodig
                long sdpiID=this.stockRoomService.createOrGetStockDefinitionPerItem(trans, po.getStockRoom().getID(), pol.getProduct().getID(), pol.getSizeDefinition().getID(), -1, false, true);
                if(sdpiID>0){
                    //Haal SRG en maak indien nodig
                    long srgID=this.stockRoomService.createOrGetStockReservationPerGrade(trans, sdpiID, pol.getQualityGrade().getID(), true);
                    if(srgID>0){
                        this.pdStockReservationPerGrade.updateQtyOrderedDirectIssue(trans, srgID, pol.getQuantityOrdered(), pol.getQuantityOrderedDirrectIssue(), pol.isUniqueitem());
                    }
                    // The work order is flagged ordered only when a stock definition exists or was
                    // created.
                    this.pdWorkOrder.updateColumn(trans, "WORKORDER", "WORKORDER_ID", new Long(wol.getWorkOrder().getID()), "ordered", "Y", 12);
                }
            }
            // Remembered only for lines that got a purchase order line, since skipped lines leave
            // through continue before this point.
            prevCustomer=wol.getWorkOrder().getCustomer();
            prevFulfillmentGroup=wol.getFulfillmentGroup();
        }
    }

    /**
     * Method generatePOForDeliveryOrder.
     * @param trans
     * @param proxyPL
     * @param workOrderLinesStep5a ArrayList WorkOrderLines van workorders uit stap 3
     * @param workOrderLinesStep5b ArrayList WorkOrderLines met fulfillmentgroup 4
     * @return ArrayList de aangemaakte purchase orders
     * @throws ServerArchipelException
     */
    public ArrayList generatePOForDeliveryOrder(Transaction trans, ProxyCallbackProgressListener proxyPL, ArrayList workOrderLinesStep5a, ArrayList workOrderLinesStep5b) throws ServerArchipelException {

        // Part one covers step-5a lines: stock reservation records below their minimum get a new
        // stock line on a header per supplier and stockroom. Part two covers 5b lines: each is
        // added to a header of its supplier from poList, or a new header is made and added to
        // poList.
        Iterator it = workOrderLinesStep5a.iterator();
        ArrayList poList = new ArrayList();
        PurchaseOrderHeader po = new PurchaseOrderHeader(-1);
        PurchaseOrderLine pol = new PurchaseOrderLine(-1);
        Supplier prevSupplier = new Supplier(-999);
        StockRoom prevStockRoom = new StockRoom(-999);
        SupplierProduct supplierProduct = null;
        WorkOrderLine wol = null;
        WorkOrderLine wolUpdate=null;

        // Only the line ids are passed to the reservation query; null entries are skipped.
        ArrayList wolIDs=new ArrayList();
        StockReservationPerGrade prevSrg=new StockReservationPerGrade(-999);

        long statusNewID = AppServer.getInstance().getStatusID("PO", "10", session.getLocale());
        long statusWaitingApprovalID = AppServer.getInstance().getStatusID("PO", "05", session.getLocale());
        Status statusNew = new Status(statusNewID);
        Status statusWaitingApproval = new Status(statusWaitingApprovalID);

        QualityGrade grade = this.pdQualityGrade.getQualityGradeForHighPriority(trans, true, false);
        Iterator itWOLUpdate;

        while(it.hasNext()) {
            wol=(WorkOrderLine)it.next();
            if(wol==null){
                continue;
            }
            wolIDs.add(new Long(wol.getID()));
        }
        if(wolIDs.size()>0) {
            // Each record joins a grade reservation with its stock definition, supplier,
            // stockroom, product, size and the work order lines behind it.
            ArrayList srgList=this.pdStockReservationPerGrade.getStockReservationPerGradeForApparelCenter(trans, wolIDs, 4);
            SrpgApparelCenter srgAC;
            Iterator itSrg=srgList.iterator();
            while(itSrg.hasNext()) {
                srgAC=(SrpgApparelCenter)itSrg.next();
                // Records without supplier, stock definition or stockroom are logged with their
                // missing parts and skipped.
                if(srgAC.getSupplier()==null || srgAC.getStockDefinitionPerItem()==null || srgAC.getStockRoom()==null)
                {
                    addLineToLog(proxyPL, this.logProcessing,
                                 "Product skipped " + res1.getString( "msgProduct") + " " + srgAC.getProduct().getCode() + " " + res1.getString("msgSize") + " " + srgAC.getSizeDefinition().getCode() + " srgAC.getSupplier():= " + srgAC.getSupplier()+ ", srgAC.getStockDefinitionPerItem()= " + srgAC.getStockDefinitionPerItem() + ", srgAC.getStockRoom()=" + srgAC.getStockRoom(),true);
                    continue;
                }
                // Without a priced supplier product nothing can be ordered, so the record is
                // logged and skipped.
                supplierProduct=this.purchaseRequestGenerator.getSupplierProduct(trans, srgAC.getSupplier().getID(), srgAC.getProduct().getID(), srgAC.getSizeDefinition().getID(), true, true);
                if(supplierProduct==null) {
                    addLineToLog(proxyPL, this.logProcessing, res1.getString("msgProduct") + " " + srgAC.getProduct().getCode() + " " + res1.getString("msgSize") + " " + srgAC.getSizeDefinition().getCode() + " " + res1.getString("msgNotDefinedSupp") + (srgAC.getSupplier()!=null?"(" + res1.getString("msgSupplier") + " " + srgAC.getSupplier().getSupplierNumber() + " - " + srgAC.getSupplier().getName()+ ")":""));
                    continue;
                }
                // if quantity < min qty => bestel en maak een PO
                if((srgAC.getQtyPhysicalOnStock() - srgAC.getQtyReserved() + srgAC.getQtyOrdererd()) >= srgAC.getStockDefinitionPerItem().getMinQtyNew()) {
                    // overbodig
                    if(prevSupplier.getID()==-999 && prevStockRoom.getID()==-999) {
                    }
                    continue;
                }
                // A change of supplier or stockroom between records opens a new header, so the
                // query order decides the grouping.
                if(prevSupplier.getID()!=srgAC.getSupplier().getID() || prevStockRoom.getID()!=srgAC.getStockRoom().getID()) {
                    //if po has lines, update
                    if(po.getID()>0 && po.getOrderAmount()>0){
                        this.pdPurchaseOrderHeader.storeInfo(trans, po);
                    }
                    po = new PurchaseOrderHeader(-1);
                    po.setPurchaseOrderNumber(-999);
                    po.setSupplier(srgAC.getSupplier());
                    po.setBusinessUnit(session.getCurrentBusinessUnit());
                    po.setStockRoom(srgAC.getStockRoom());
                    po.setOrderDate(new Date(System.currentTimeMillis()));
                    po.setOrderUser_id(session.getSysUserProfile().getID());
                    po.setRequestedDate(ABSUtil.getDatePlusDays( srgAC.getWorkOrder().getNeededDate(), -1 * this.defaultRequestedDelDays));
                    po.setStatus(!srgAC.getSupplier().isDisplayInactive() ? statusNew : statusWaitingApproval);
                    // Buyer code "AC" gives order type 2, anything else 0; type 2 blanks remark,
                    // turnover group and packing on its lines.
                    po.setOrdertype("AC".equals(srgAC.getBuyerCode()) ? 2 : 0);
                    po.setExportDate(ABSUtil.getABSMaxDate());
                    po.setExportUser_id(-999);
                    po.setExportBatchnumber(-999);
                    po.setApprovalDate(new Date(System.currentTimeMillis()));
                    po.setApprovalUser_id(session.getSysUserProfile().getID());
                    po.setConfirmDate(ABSUtil.getABSMaxDate());
                    po.setConfirmedUser_id(-999);
                    po.setFirstReceivingDate(ABSUtil.getABSMaxDate());
                    po.setLastReceivingDate(ABSUtil.getABSMaxDate());
                    po.setCustomer(null);//van op de headerlijn gezet
                    po.setCurrency(srgAC.getSupplier().getCurrency());
                    po.setOrigin(4);
                    po.setCancelDate(ABSUtil.getABSMaxDate());
                    po.setCancelUser_id(-999);
                    po.setOrderAmount(0.00);
                    po.setPlantCompany(null);
                    po.setFinExpDate(null);
                    po.setPurchaseorderType(srgAC.getSupplier().getSupplierType());
                    // Supplier type 0 gets no supplying stockroom; other types use the record's
                    // stockroom.
                    po.setSupplyingStockroom(srgAC.getSupplier().getSupplierType()==0?null:srgAC.getStockRoom());
                    po.setProcessedToWorkOrder(false);
                    po.setDeliveryPointLinkId(null);//nog in te vullen
                    po.setID(this.pdPurchaseOrderHeader.create(trans, po));
                    // Headers go into poList so part two can reuse them by supplier.
                    poList.add(po);
                    addPurchaseOrdersToLog(proxyPL, this.logProcessing, po, null);

                    prevSupplier=srgAC.getSupplier();
                    prevStockRoom=srgAC.getStockRoom();
                }
                // One line per grade reservation; consecutive records with the same reservation
                // add no second line.
                if(prevSrg.getID()!=srgAC.getStockReservationPerGrade().getID()) {
                    // Quantity needed to reach the minimum, e.g. minimum 20 and available 8 gives
                    // 12.
                    long qtyRequested=srgAC.getStockDefinitionPerItem().getMinQtyNew() - (srgAC.getQtyPhysicalOnStock() - srgAC.getQtyReserved() + srgAC.getQtyOrdererd());
                    // Supplier minimum expressed in boxes, e.g. minimum 10 and box 4 give the
                    // ratio 2.5 handed to ABSUtil.roundUp.
                    long qtySupplierProduct=ABSUtil.roundUp((double)supplierProduct.getMinOrderQty()/supplierProduct.getBoxQuantity());

                    pol = new PurchaseOrderLine(-1);
                    pol.setPurchaseOrderHeader(po);
                    pol.setProduct(srgAC.getProduct());
                    pol.setSizeDefinition(srgAC.getSizeDefinition());
                    pol.setQualityGrade(grade); /* een 1ste kwaliteit */
                    pol.setSupplierProductCode(supplierProduct.getSupplierProductCode());
                    pol.setSupplierSizeCode(supplierProduct.getSupplierSizeCode());
                    pol.setQuantityOrderedStock((int)qtyRequested);
                    // Direct issue equals the reservation's summed work order quantity when
                    // deliverFrom is 1, else 0.
                    pol.setQuantityOrderedDirrectIssue((wol.getWorkOrder().getDeliverFrom()== 1? (int)srgAC.getSumWolOrdered():0));
                    // Ordered is the larger of the shortfall and the box figure, plus the direct
                    // issue, e.g. max(12, 3) + 0 = 12.
                    pol.setQuantityOrdered((int)Math.max(qtyRequested, qtySupplierProduct)+pol.getQuantityOrderedDirrectIssue());
                    pol.setQuantityReceived(0);
                    pol.setQuantityCancelled(0);
                    pol.setQuantityConfirmed(0);
                    pol.setPurchasePrice(supplierProduct.getActualPrice()!=null?supplierProduct.getActualPrice().getPrice():0);
                    pol.setConfirmedDate(ABSUtil.getABSMaxDate());
                    pol.setConfirmationUser_id(-999);
                    pol.setUniqueitem(false);
                    pol.setRemark(po.getOrdertype()==2?null:supplierProduct.getRemark());
                    pol.setTaxCode(null);
                    pol.setTurnoverGroup(po.getOrdertype()==2?null:supplierProduct.getTurnoverGroup());
                    pol.setPacking(po.getOrdertype()==2?0:supplierProduct.getPacking());
                    pol.setFinExpDate(null);
                    pol.setFinExpQtyOrdered(0);
                    pol.setFinExpQtyCancelled(0);

                    pol.setID(this.pdPurchaseOrderLine.create(trans, pol));
                    if(po.getAllPurchaseOrderLines()==null)po.setAllPurchaseOrderLines(new ArrayList());
                    po.getAllPurchaseOrderLines().add(pol);
                    // The header total and its lines list are kept in memory so part two can
                    // extend them.
                    po.setOrderAmount(po.getOrderAmount() + pol.getQuantityOrdered()*pol.getPurchasePrice());

                    // Lock returns the current update info, copied onto po before storing the new
                    // total.
                    POUpdateInfo poupd = this.pdPurchaseOrderHeader.lockAndGetUpdateInfo(trans, po);
                    po.setSystemUserID(poupd.getSystemUserID());
                    po.setTimestamp(poupd.getTimestamp());
                    this.pdPurchaseOrderHeader.store(trans, po);

                    // Every work order line behind the reservation is linked to this one purchase
                    // order line.
                    itWOLUpdate=srgAC.getWorkOrderLines().iterator();
                    while(itWOLUpdate.hasNext()) {
                        wolUpdate=(WorkOrderLine)itWOLUpdate.next();
                        this.pdWorkOrderLine.updateColumn(trans, "WORKORDERLINE", "WORKORDERLINE_ID", new Long(wolUpdate.getID()), "PURCHASEORDERLINE_ID", new Long(pol.getID()), 2);
                    }
                    // Passive-stock products raise the ordered and direct-issue quantities on the
                    // grade reservation in the header's stockroom.
                    if(pol.getProduct()!=null && pol.getProduct().isRecordPassiveStock()){
                        //Haal SDPI en maak indien nodig
                        long sdpiID=this.stockRoomService.createOrGetStockDefinitionPerItem(trans, po.getStockRoom().getID(), pol.getProduct().getID(), pol.getSizeDefinition().getID(), -1, false, false);
                        if(sdpiID>0){
                            //Haal SRG en maak indien nodig
                            long srgID=this.stockRoomService.createOrGetStockReservationPerGrade(trans, sdpiID, pol.getQualityGrade().getID(), true);
                            if(srgID>0){
                                this.pdStockReservationPerGrade.updateQtyOrderedDirectIssue(trans, srgID, pol.getQuantityOrdered(), pol.getQuantityOrderedDirrectIssue(), pol.isUniqueitem());
                            }
                            this.pdWorkOrder.updateColumn(trans, "WORKORDER", "WORKORDER_ID", new Long(wol.getWorkOrder().getID()), "ordered", "Y", 12);
                        }
                    }
                    // Remembered so the next record of the same reservation is not ordered twice.
                    prevSrg=srgAC.getStockReservationPerGrade();
                }
            }
        }



        // po is cleared so the no-supplier log below, which goes through addPurchaseOrdersToLog,
        // writes nothing until a header has been seen.
        po = null;
        it = workOrderLinesStep5b.iterator();
        wolIDs=new ArrayList();
        boolean foundPO=false, foundPOL=false;
        Supplier supplierDirect;
        Iterator itPO;
        while(it.hasNext()) {
            foundPO=false; foundPOL=false;
            wol=(WorkOrderLine)it.next();
            if(wol==null){
                continue;
            }

            supplierDirect=null;
            //SupplierProduct proberen
            try {
                // Supplier is searched for the processing stockroom, product, size and, for
                // customer-owned work orders, the customer; -1 stands in the query for a missing
                // stockroom or a non-customer-owned order.
                supplierDirect=this.pdSupplier.getSupplierForWorkOrderLine(trans, (wol.getWorkOrder().getProcessingStockRoom()!=null?wol.getWorkOrder().getProcessingStockRoom().getID():-1), wol.getProduct().getID(), wol.getWorkOrder().isCustomerOwned(), wol.getWorkOrder().isCustomerOwned()?wol.getWorkOrder().getCustomer().getID():-1, wol.getSizeDefinition().getID());
                if(supplierDirect==null){
                    // Fallback is the product's supplier, with the work order's processing
                    // stockroom set as supplying stockroom so createPurchaseOrderDirect can use it
                    // as header stockroom.
                    supplierDirect=this.pdProduct.getSupplierInfo(trans, wol.getProduct().getID());
                    supplierDirect.setSupplyingStockroom(wol.getWorkOrder().getProcessingStockRoom());
                }
            }
            catch (Exception e) {}
            if(supplierDirect==null) {
                addLineToLog(proxyPL, this.logProcessing, "Product skipped : " + wol.getProduct().getCode() +  " " + res1.getString("msgSize") + " " + wol.getSizeDefinition().getCode() + ". Cause: no supplier found ",true);
                addPurchaseOrdersToLog(proxyPL, this.logProcessing, po, res1.getString("msgProduct") + wol.getProduct().getCode() + " " + res1.getString("msgSize") + wol.getSizeDefinition().getCode() + " " + res1.getString("msgNotDefinedSupp"));
                continue;
            }

            // Every header in poList with the same supplier id is visited, so foundPO marks that
            // at least one matched.
            itPO=poList.iterator();
            while(itPO.hasNext()) {
                po=(PurchaseOrderHeader)itPO.next();
                if(po.getSupplier().getID()==supplierDirect.getID()){
                    foundPO=true;
                    itWOLUpdate=po.getAllPurchaseOrderLines().iterator();
                    while(itWOLUpdate.hasNext()) {
                        pol=(PurchaseOrderLine)itWOLUpdate.next();
                        // A line with the same product and size is extended by ordered minus
                        // cancelled on both direct issue and total, e.g. direct 2 and total 12
                        // plus 3 become 5 and 15; the header and line are stored and the work
                        // order line is linked.
                        if(pol.getProduct().getID()==wol.getProduct().getID() && pol.getSizeDefinition().getID()==wol.getSizeDefinition().getID()){
                            pol.setQuantityOrderedDirrectIssue(pol.getQuantityOrderedDirrectIssue()+wol.getQuantityOrdered()-wol.getQuantityCancelled());
                            pol.setQuantityOrdered(pol.getQuantityOrdered()+wol.getQuantityOrdered()-wol.getQuantityCancelled());
                            po.setOrderAmount(po.getOrderAmount() + pol.getQuantityOrderedDirrectIssue() * pol.getPurchasePrice());
                            this.pdPurchaseOrderHeader.storeInfo(trans, po);
                            foundPOL=true;
                            this.pdPurchaseOrderLine.storeInfo(trans, pol);
                            this.pdWorkOrderLine.updateColumn(trans, "WORKORDERLINE", "WORKORDERLINE_ID", new Long(wol.getID()), "PURCHASEORDERLINE_ID", new Long(pol.getID()), 2);
                        }
                    }
                    // A matching header without this product and size gets a new direct line,
                    // which createPurchaseOrderLineDirect also links to the work order line.
                    if(!foundPOL){
                        //POL aanmaken
                        pol=createPurchaseOrderLineDirect(trans, wol, po, supplierDirect, grade);
                    }
                }
            }
            // No header for this supplier yet: one is created, given its first line and total, and
            // added to poList so later 5b lines of the same supplier join it.
            if(!foundPO){
                po=createPurchaseOrderDirect(wol, supplierDirect);
                po.setID(this.pdPurchaseOrderHeader.create(trans, po));
                addPurchaseOrdersToLog(proxyPL, this.logProcessing, po, null);
                //pol aanmaken
                pol=createPurchaseOrderLineDirect(trans, wol, po, supplierDirect, grade);

                po.setOrderAmount(po.getOrderAmount()+pol.getQuantityOrdered() * pol.getPurchasePrice());
                this.pdPurchaseOrderHeader.storeInfo(trans, po);

                poList.add(po);
            }
            // Passive-stock products raise the grade reservation using the direct-issue quantity
            // of the line last touched above, in the stockroom of the header last visited.
            if(wol.getProduct().isRecordPassiveStock()){
                //Haal SDPI en maak indien nodig
                long sdpiID=this.stockRoomService.createOrGetStockDefinitionPerItem(trans, po.getStockRoom().getID(), pol.getProduct().getID(), pol.getSizeDefinition().getID(), -1, false, true);
                if(sdpiID>0){
                    //Haal SRG en maak indien nodig
                    long srgID=this.stockRoomService.createOrGetStockReservationPerGrade(trans, sdpiID, pol.getQualityGrade().getID(), true);
                    if(srgID>0){
                        this.pdStockReservationPerGrade.updateQtyOrderedDirectIssue(trans, srgID, pol.getQuantityOrderedDirrectIssue(), pol.getQuantityOrderedDirrectIssue(), pol.isUniqueitem());
                    }
                    this.pdWorkOrder.updateColumn(trans, "WORKORDER", "WORKORDER_ID", new Long(wol.getWorkOrder().getID()), "ordered", "Y", 12);
                }
            }

        }
        // Holds headers from both parts; approveWorkOrderAndGeneratePO ignores the returned list.
        return poList;
    }

    /**
     * Method generatePOForPickedOrders.
     * @param trans
     * @param pl
     * @param workOrders
     * @param dialogCode
     * @throws ServerArchipelException
     */
    public void generatePOForPickedOrders(Transaction trans, CallbackObject pl, ArrayList workOrders, String dialogCode) throws ServerArchipelException {
        // Runs on the caller's transaction and does not commit it; progress messages go through a
        // listener that logs under the dialog code.
        ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "GeneratePOForPickedOrders", session, true);
        try {
            proxyPL.startProcess();
            proxyPL.setNoOfUnitsBar(workOrders.size());

            /* write header */
            addLineToLog(proxyPL, res1.getString("titleGeneratePurchaseOrders"));
            addLineToLog(proxyPL, res1.getString("msgApprove_Date_Time") + TAB + sdf.format(Calendar.getInstance().getTime()));
            addLineToLog(proxyPL, res1.getString("msgSystem_User") + TAB + TAB + session.getSysUserProfile().getFullName());

            addLineToLog(proxyPL, res1.getString("msgPurchaseOrder") + TAB + res1.getString("msgSupplier")+TAB + TAB + TAB + res1.getString("msgWorkOrder"));
            addLineToLog(proxyPL, ABSUtil.LeftPad("", LINE_LENGTH, '-'));

            generatePOForPickedOrders(trans, proxyPL, workOrders);

        }
        catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            try {
                // logProcessing is set only by approveWorkOrderAndGeneratePO, so here it closes
                // the file of an earlier approval run, if one is still held.
                if(this.logProcessing!=null)this.logProcessing.end();
            }
            catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, this.res.getString("Error_closing_log"));
            }
            proxyPL.endProcess(session);
        }
    }

    /**
     * Method generatePOForPickedOrders.
     * @param trans
     * @param proxyPL
     * @param workOrders
     * @throws ServerArchipelException
     */
    private void generatePOForPickedOrders(Transaction trans, ProxyCallbackProgressListener proxyPL, ArrayList workOrders) throws ServerArchipelException {
        // Checks each picked work order for concurrent changes, then splits it: orders with a
        // fulfillment-group 1 or 3 line that has direct embroidery go to generatePOForDirectOrder,
        // and orders with any other line go to stock lines built from grade reservations. A work
        // order can land in both groups.
        ArrayList poList = new ArrayList();
        PurchaseOrderHeader po = new PurchaseOrderHeader(-1);
        PurchaseOrderLine pol = new PurchaseOrderLine(-1);
        Supplier prevSupplier = new Supplier(-999);
        StockRoom prevStockRoom = new StockRoom(-999);
        SupplierProduct supplierProduct = null;
        WorkOrder wo = null;
        WorkOrderLine wol = null;
        WorkOrderLine wolUpdate=null;
        ArrayList woIDs=new ArrayList(), woACs=new ArrayList();
        String allWOs="";
        boolean poChanged=false;
        long prevProductID=-1;
        long prevSizeID=-1;
        long crtProductID=-1;
        long crtSizeID=-1;

        // Status for code "10" is used for every header on this path, without the
        // isDisplayInactive choice made elsewhere.
        long statusID = AppServer.getInstance().getStatusID("PO", "10", session.getLocale());
        Status status = new Status(statusID); //new PO

        QualityGrade grade = this.pdQualityGrade.getQualityGradeForHighPriority(trans, true, false);

        Iterator it = workOrders.iterator();
        Iterator itWOLUpdate;
        ArrayList lines;
        boolean woToGeneratePO=false;
        while (it.hasNext()) {
            wo=(WorkOrder)it.next();
            woToGeneratePO=true;
            // Compares the work order's timestamp with the stored one, catching a work order
            // already changed by another session before purchase orders are made for it.
            try {
                this.pdWorkOrder.checkTimestamp(trans, wo);
            }
            catch(RecordChangedException rcEx){
                String username=null;
                try {
                    username=AppServer.getInstance().getSysUserName(rcEx.getPOUpdateInfo().getSystemUserID());
                }
                catch(Exception exxx) {username=null;}
                proxyPL.setErrorMessage("ERROR: " +
                                        this.res1.getString("msgWorkOrder_already_generating_P_O") + " " + wo.getWorkOrderNumber() +
                                        " " + this.res1.getString("msgWorkOrder_already_generating_P_1") + " " +
                                        rcEx.getPOUpdateInfo().getTimestamp() +
                                        (username!=null?(" " + this.res1.getString("msgWorkOrder_already_generating_P_2") + " " + username + " "):"") +
                                        this.res1.getString("msgWorkOrder_already_generating_P_3"));
                woToGeneratePO=false;
            }
            catch(ServerArchipelException sae){
                trans.rollback();
                throw new ServerArchipelException(this.res1.getString("msgWorkOrder_already_generating_P_O"), sae.getOriginalMessage());
            }
            if(woToGeneratePO){
                // A work order without lines only advances the bar.
                lines= this.pdWorkOrderLine.loadAll(trans, wo.getID());
                if (lines == null || lines.size() == 0) {
                    proxyPL.incrementBar();
                }
                else {
                    for(Iterator it2=lines.iterator();it2.hasNext();){
                        wol=(WorkOrderLine)it2.next();
                        int fulfillmentGroup = this.pdProduct.getFulfillmentGroup(trans, wol.getProduct().getID());
                        // Only a group 1 or 3 product with direct embroidery emblems sends the
                        // order to the direct path; each other line adds the order id to the stock
                        // path.
                        if((fulfillmentGroup != 1 && fulfillmentGroup != 3) || !this.pdWorkOrderLineEmblem.existsEmblemsDirectEmbroidery(trans,wol.getID())) {
                            if(!woIDs.contains(wo.getID()))
                                woIDs.add(new Long(wo.getID()));
                        }
                        else{
                            // Prevents adding the same work order twice, as judged by
                            // WorkOrder.equals.
                            if(!woACs.contains(wo))
                                woACs.add(wo);
                        }
                    }
                }
            }
        }

        if(woACs!=null && woACs.size()>0) {

            //construct ArrayList of workorderlines

            ArrayList wolACs=new ArrayList();
            WorkOrder w;
            lines=null;
            for(Iterator itAC=woACs.iterator();itAC.hasNext();){
                w=(WorkOrder)itAC.next();
                // Lines are reloaded and each loaded in full so the direct generator has product,
                // size, quantities, fulfillment group and instructions.
                lines= this.pdWorkOrderLine.loadAll(trans, w.getID());
                if(lines!=null && lines.size()>0) {
                    for(Iterator itWol=lines.iterator();itWol.hasNext(); ) {
                        wol=(WorkOrderLine)itWol.next();
                        this.pdWorkOrderLine.load(trans, wol);
                        wol.setWorkOrder(w);
                        wolACs.add(wol);
                    }
                }
            }
            // Sorted so the direct generator opens as few headers as the customer and group order
            // allows.
            Collections.sort(wolACs, new WOLApparelCenterComparator());
            addLineToLog(proxyPL, NEWLINE);

            addLineToLog(proxyPL, res1.getString("msgPurchaseOrder") + TAB + res1.getString("msgSupplier")+TAB + TAB  + res1.getString("msgOrderType") + TAB + TAB + res1.getString("msgRemark"));
            addLineToLog(proxyPL, ABSUtil.LeftPad("", LINE_LENGTH, '-'));


            // Create purchase orders
            generatePOForDirectOrder(trans, proxyPL, wolACs);

            // Marks the direct-path work orders after their purchase orders are made.
            this.pdWorkOrder.updateWorkOrderForAC(trans, woACs);
        }
        if(woIDs!=null && woIDs.size()>0) {
            // Reservation records for the stock path, each with supplier, stockroom, product,
            // size, the quantity to order and the work order lines behind it.
            ArrayList srgList=this.pdStockReservationPerGrade.getStockReservationPerGradeForPickedOrdersAC(trans, woIDs);
            SrpgApparelCenter srgAC;
            Iterator itSrg=srgList.iterator();
            while(itSrg.hasNext()) {
                srgAC=(SrpgApparelCenter)itSrg.next();
                // Records without supplier or stockroom are logged and skipped.
                if(srgAC.getSupplier()==null || srgAC.getStockRoom()==null)
                {
                    addLineToLog(proxyPL,
                                 "Product skipped " + res1.getString( "msgProduct") + " " + srgAC.getProduct().getCode() + " " + res1.getString("msgSize") + " " + srgAC.getSizeDefinition().getCode() + " " + " Supplier()= " + (srgAC.getSupplier()==null?"null ":srgAC.getSupplier().getSupplierNumber()) + " " + ", StockRoom()="+(srgAC.getStockRoom()==null?"null ":srgAC.getStockRoom().getID()) + " " + ", QtyOrdererd()="+srgAC.getQtyOrdererd()+", WorkOrder.WorkOrderNumber()="+srgAC.getWorkOrder().getWorkOrderNumber());
                    continue;
                }
                supplierProduct=this.purchaseRequestGenerator.getSupplierProduct(trans, srgAC.getSupplier().getID(), srgAC.getProduct().getID(), srgAC.getSizeDefinition().getID(), true, true);
                // A missing supplier product is only logged; the line below is still made, with no
                // codes, price 0 and a box figure of 1.
                if(supplierProduct==null) {
                    addLineToLog(proxyPL, res1.getString("msgProduct") + " " + srgAC.getProduct().getCode() + " " + res1.getString("msgSize") + " " + srgAC.getSizeDefinition().getCode() + " " + res1.getString("msgNotDefinedSupp") + (srgAC.getSupplier()!=null?"(" + res1.getString("msgSupplier") + " " + srgAC.getSupplier().getSupplierNumber() + " - " + srgAC.getSupplier().getName()+ ")":""));
                }
                // Records with nothing to order are logged and skipped.
                if(srgAC.getQtyOrdererd()<=0) {
                    addLineToLog(proxyPL,
                                 "Product skipped " + res1.getString( "msgProduct") + " " + srgAC.getProduct().getCode() + " " + res1.getString("msgSize") + " " + srgAC.getSizeDefinition().getCode() + " " + " Supplier()= " + (srgAC.getSupplier()==null?"null ":srgAC.getSupplier().getSupplierNumber()) + " " + ", StockRoom()="+(srgAC.getStockRoom()==null?"null ":srgAC.getStockRoom().getID()) + " " + ", QtyOrdererd()="+srgAC.getQtyOrdererd()+", WorkOrder.WorkOrderNumber()="+srgAC.getWorkOrder().getWorkOrderNumber());
                    if(prevSupplier.getID()==-999 && prevStockRoom.getID()==-999) {}
                    continue;
                }
                // Supplier or stockroom change opens a new header; the previous one is stored
                // again when it has a positive total.
                if(prevSupplier.getID()!=srgAC.getSupplier().getID() || prevStockRoom.getID()!=srgAC.getStockRoom().getID()) {
                    //if po has lines, update
                    if(po.getID()>0 && po.getOrderAmount()>0){
                        this.pdPurchaseOrderHeader.storeInfo(trans, po);
                    }
                    // Tells the work-order log line below that a header line already listed the
                    // work order numbers.
                    poChanged=true;

                    po = new PurchaseOrderHeader(-1);
                    po.setPurchaseOrderNumber(-999);
                    po.setSupplier(srgAC.getSupplier());
                    po.setBusinessUnit(session.getCurrentBusinessUnit());
                    po.setStockRoom(srgAC.getStockRoom());
                    po.setOrderDate(new Date(System.currentTimeMillis()));
                    po.setOrderUser_id(session.getSysUserProfile().getID());
                    po.setRequestedDate(ABSUtil.getDatePlusDays(srgAC.getWorkOrder().getNeededDate(), -1 * this.defaultRequestedDelDays));
                    po.setStatus(status);
                    po.setOrdertype("AC".equals(srgAC.getBuyerCode()) ? 2 : 0);
                    po.setExportDate(ABSUtil.getABSMaxDate());
                    po.setExportUser_id(-999);
                    po.setExportBatchnumber(-999);
                    po.setApprovalDate(new Date(System.currentTimeMillis()));
                    po.setApprovalUser_id(session.getSysUserProfile().getID());
                    po.setConfirmDate(ABSUtil.getABSMaxDate());
                    po.setConfirmedUser_id(-999);
                    po.setFirstReceivingDate(ABSUtil.getABSMaxDate());
                    po.setLastReceivingDate(ABSUtil.getABSMaxDate());
                    po.setCustomer(null);//van op de headerlijn gezet
                    po.setCurrency(srgAC.getSupplier().getCurrency());
                    po.setOrigin(5);
                    po.setCancelDate(ABSUtil.getABSMaxDate());
                    po.setCancelUser_id(-999);
                    po.setOrderAmount(0.00);
                    po.setPlantCompany(null);
                    po.setFinExpDate(null);
                    po.setPurchaseorderType(srgAC.getSupplier().getSupplierType());
                    // For supplier types other than 0 the supplying stockroom comes from the
                    // supplier, not from the record.
                    po.setSupplyingStockroom(srgAC.getSupplier().getSupplierType()==0?null:srgAC.getSupplier().getSupplyingStockroom());
                    po.setProcessedToWorkOrder(false);
                    po.setDeliveryPointLinkId(null);//nog in te vullen
                    po.setID(this.pdPurchaseOrderHeader.create(trans, po));
                    poList.add(po);


                    // Header log line lists number, supplier and the work order numbers of the
                    // record that opened it.
                    addLineToLog(proxyPL, po.getPurchaseOrderNumber() + TAB  + TAB + po.getSupplier().getSupplierNumber() + SPACE + po.getSupplier().getName()+ TAB + srgAC.getWorkOrderNumbersForLog());

                    prevSupplier=srgAC.getSupplier();
                    prevStockRoom=srgAC.getStockRoom();
                }
                // One line per change of product or size between consecutive records.
                if(srgAC.getProduct().getID()!=prevProductID || srgAC.getSizeDefinition().getID()!=prevSizeID) {
                    // allWOs collects the work order numbers already logged, joined with '*', to
                    // avoid repeating them.
                    if(allWOs.isEmpty())
                        allWOs=srgAC.getWorkOrder().getWorkOrderNumber() + "";

                    // Work order numbers are logged on a continuation line only when not yet
                    // listed and the header was not just opened.
                    if(!allWOs.contains(srgAC.getWorkOrder().getWorkOrderNumber() + "") && !poChanged)
                        addLineToLog(proxyPL, TAB + TAB + TAB + TAB + TAB + (srgAC.getWorkOrderNumbersForLog()!=null && srgAC.getWorkOrderNumbersForLog().contains(",") ? ", " : "") + srgAC.getWorkOrderNumbersForLog());
                    poChanged=false;
                    allWOs+="*"+srgAC.getWorkOrderNumbersForLog();

                    long qtyRequested=srgAC.getQtyOrdererd();
                    // Box figure from the supplier minimum over box quantity, or 1 when there is
                    // no supplier product.
                    long qtySupplierProduct=ABSUtil.roundUp(supplierProduct!=null?supplierProduct.getMinOrderQty()/supplierProduct.getBoxQuantity():1L);

                    pol = new PurchaseOrderLine(-1);
                    pol.setPurchaseOrderHeader(po);
                    pol.setProduct(srgAC.getProduct());
                    pol.setSizeDefinition(srgAC.getSizeDefinition());
                    pol.setQualityGrade(grade); /* een 1ste kwaliteit */
                    pol.setSupplierProductCode((po.getOrdertype() == 2? null : (supplierProduct!=null?supplierProduct.getSupplierProductCode() : null)));
                    pol.setSupplierSizeCode((po.getOrdertype() == 2? null : (supplierProduct!=null?supplierProduct.getSupplierSizeCode() : null)));
                    // Stock quantity is the larger of the reservation quantity and the box figure,
                    // e.g. 7 against 2 orders 7; direct issue stays 0.
                    pol.setQuantityOrderedStock((int)Math.max(qtyRequested, qtySupplierProduct));
                    pol.setQuantityOrderedDirrectIssue(0);
                    pol.setQuantityOrdered(pol.getQuantityOrderedStock()+pol.getQuantityOrderedDirrectIssue());
                    pol.setQuantityReceived(0);
                    pol.setQuantityCancelled(0);
                    pol.setQuantityConfirmed(0);
                    pol.setPurchasePrice(supplierProduct!=null && supplierProduct.getActualPrice()!=null?supplierProduct.getActualPrice().getPrice():0);
                    pol.setConfirmedDate(ABSUtil.getABSMaxDate());
                    pol.setConfirmationUser_id(-999);
                    pol.setUniqueitem(false);
                    pol.setRemark(po.getOrdertype()==2?null:(supplierProduct!=null?supplierProduct.getRemark():null));
                    pol.setTaxCode(null);
                    pol.setTurnoverGroup(po.getOrdertype()==2?null:(supplierProduct!=null?supplierProduct.getTurnoverGroup():null));
                    pol.setPacking(po.getOrdertype()==2?0:(supplierProduct!=null?supplierProduct.getPacking():0));
                    pol.setFinExpDate(null);
                    pol.setFinExpQtyOrdered(0);
                    pol.setFinExpQtyCancelled(0);

                    pol.setID(this.pdPurchaseOrderLine.create(trans, pol));
                    if(po.getAllPurchaseOrderLines()==null)po.setAllPurchaseOrderLines(new ArrayList());
                    po.getAllPurchaseOrderLines().add(pol);
                    po.setOrderAmount(po.getOrderAmount() + pol.getQuantityOrdered()*pol.getPurchasePrice());

                    // The new total is stored with storeInfo, without the lock used on the other
                    // paths.
                    this.pdPurchaseOrderHeader.storeInfo(trans, po);

                    // Every work order line of the record is linked to this purchase order line.
                    itWOLUpdate=srgAC.getWorkOrderLines().iterator();
                    while(itWOLUpdate.hasNext()) {
                        wolUpdate=(WorkOrderLine)itWOLUpdate.next();
                        this.pdWorkOrderLine.updateColumn(trans, "WORKORDERLINE", "WORKORDERLINE_ID", new Long(wolUpdate.getID()), "PURCHASEORDERLINE_ID", new Long(pol.getID()), 2);
                        // The work order is flagged ordered only for passive-stock products.
                        if(wolUpdate.getProduct()!=null && wolUpdate.getProduct().isRecordPassiveStock()) {
                            this.pdWorkOrder.updateColumn(trans, "WORKORDER", "WORKORDER_ID", new Long(wolUpdate.getWorkOrder().getID()), "ordered", "Y", 12);
                        }
                    }

                    prevProductID=srgAC.getProduct().getID();
                    prevSizeID=srgAC.getSizeDefinition().getID();
                }
            }
        }
    }

    /**
     * Method createPurchaseOrderDirect.
     * @param wol
     * @param supplierDirect
     * @return PurchaseOrderHeader
     * @throws ServerArchipelException
     */
    private PurchaseOrderHeader createPurchaseOrderDirect(WorkOrderLine wol, Supplier supplierDirect) throws ServerArchipelException {
        // Builds an unsaved header for a 5b line; the caller creates it, gives it a line and
        // stores the total. Status follows the supplier's isDisplayInactive flag and order type
        // its buyer code, "AC" giving 2.
        long statusNewID = AppServer.getInstance().getStatusID("PO", "10", session.getLocale());
        long statusWaitingApprovalID = AppServer.getInstance().getStatusID("PO", "05", session.getLocale());
        Status statusNew = new Status(statusNewID);
        Status statusWaitingApproval = new Status(statusWaitingApprovalID);

        PurchaseOrderHeader po = new PurchaseOrderHeader(-1);
        po.setPurchaseOrderNumber(-999);
        po.setSupplier(supplierDirect);
        po.setBusinessUnit(session.getCurrentBusinessUnit());
        // Header stockroom is the supplier's supplying stockroom, which the fallback lookup sets
        // to the processing stockroom.
        po.setStockRoom(supplierDirect.getSupplyingStockroom());
        po.setOrderDate(new Date(System.currentTimeMillis()));
        po.setOrderUser_id(session.getSysUserProfile().getID());
        po.setRequestedDate(ABSUtil.getDatePlusDays(wol.getWorkOrder().getNeededDate(), -1 * this.defaultRequestedDelDays));
        po.setStatus(!supplierDirect.isDisplayInactive() ? statusNew : statusWaitingApproval);
        po.setOrdertype("AC".equals(supplierDirect.getBuyerCode()) ? 2 : 0);
        po.setExportDate(ABSUtil.getABSMaxDate());
        po.setExportUser_id(-999);
        po.setExportBatchnumber(-999);
        po.setApprovalDate(new Date(System.currentTimeMillis()));
        po.setApprovalUser_id(session.getSysUserProfile().getID());
        po.setConfirmDate(ABSUtil.getABSMaxDate());
        po.setConfirmedUser_id(-999);
        po.setFirstReceivingDate(ABSUtil.getABSMaxDate());
        po.setLastReceivingDate(ABSUtil.getABSMaxDate());
        po.setCustomer(null);//van op de headerlijn gezet
        po.setCurrency(supplierDirect.getCurrency());
        po.setOrigin(4);
        po.setCancelDate(ABSUtil.getABSMaxDate());
        po.setCancelUser_id(-999);
        po.setOrderAmount(0.00);
        po.setPlantCompany(null);
        po.setFinExpDate(null);
        po.setPurchaseorderType(supplierDirect.getSupplierType());
        // Supplier type 0 gets no supplying stockroom; others get the work order's processing
        // stockroom.
        po.setSupplyingStockroom(supplierDirect.getSupplierType()==0?null:wol.getWorkOrder().getProcessingStockRoom());
        po.setProcessedToWorkOrder(false);
        po.setDeliveryPointLinkId(null);//nog in te vullen
        return po;
    }

    /**
     * Method createPurchaseOrderLineDirect.
     * @param trans
     * @param wol
     * @param po
     * @param supplierDirect
     * @param grade
     * @return PurchaseOrderLine
     * @throws ServerArchipelException
     */
    private PurchaseOrderLine createPurchaseOrderLineDirect(Transaction trans, WorkOrderLine wol, PurchaseOrderHeader po, Supplier supplierDirect, QualityGrade grade) throws ServerArchipelException {
        // Creates and stores a direct-issue line, appends it to the header's in-memory lines and
        // links the work order line; the header total is left to the caller. A missing supplier
        // product gives empty codes and price 0.
        SupplierProduct supplierProduct = this.purchaseRequestGenerator.getSupplierProduct(trans, supplierDirect.getID(),wol.getProduct().getID(),wol.getSizeDefinition().getID(), true, true);

        PurchaseOrderLine pol = new PurchaseOrderLine(-1);
        pol.setPurchaseOrderHeader(po);
        pol.setProduct(wol.getProduct());
        pol.setSizeDefinition(wol.getSizeDefinition());
        pol.setQualityGrade(grade); /* een 1ste kwaliteit */
        pol.setSupplierProductCode(supplierProduct!=null?supplierProduct.getSupplierProductCode():null);
        pol.setSupplierSizeCode(supplierProduct!=null?supplierProduct.getSupplierSizeCode():null);
        pol.setQuantityOrderedStock(0);
        // Quantity is ordered minus cancelled, all as direct issue, with no minimum or box
        // rounding.
        pol.setQuantityOrderedDirrectIssue(wol.getQuantityOrdered()-wol.getQuantityCancelled());
        pol.setQuantityOrdered((pol.getQuantityOrderedDirrectIssue()));
        pol.setQuantityReceived(0);
        pol.setQuantityCancelled(0);
        pol.setQuantityConfirmed(0);
        pol.setPurchasePrice(supplierProduct!=null && supplierProduct.getActualPrice()!=null?supplierProduct.getActualPrice().getPrice():0);
        pol.setConfirmedDate(ABSUtil.getABSMaxDate());
        pol.setConfirmationUser_id(-999);
        pol.setUniqueitem(false);
        pol.setRemark(supplierProduct!=null && po.getOrdertype()!=2? supplierProduct.getRemark():null);
        pol.setTaxCode(null);
        pol.setTurnoverGroup(supplierProduct!=null && po.getOrdertype()!=2?supplierProduct.getTurnoverGroup():null);
        pol.setPacking(supplierProduct!=null && po.getOrdertype()!=2?supplierProduct.getPacking():0);
        pol.setFinExpDate(null);
        pol.setFinExpQtyOrdered(0);
        pol.setFinExpQtyCancelled(0);

        pol.setID(this.pdPurchaseOrderLine.create(trans, pol));
        // The in-memory list lets later 5b lines of the same supplier find and extend this line.
        if(po.getAllPurchaseOrderLines()==null)po.setAllPurchaseOrderLines(new ArrayList());
        po.getAllPurchaseOrderLines().add(pol);
        this.pdWorkOrderLine.updateColumn(trans, "WORKORDERLINE", "WORKORDERLINE_ID", new Long(wol.getID()), "PURCHASEORDERLINE_ID", new Long(pol.getID()), 2);
        return pol;
    }

    /**
     * Method addWorkOrderHeaderToLog.
     * @param proxyPL
     * @param fw
     */
    private void addWorkOrderHeaderToLog(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw) {
        // Blank line, two heading rows and a dashed separator, written to both listener and file.
        addLineToLog(proxyPL, fw, NEWLINE);
        addLineToLog(proxyPL, fw, res1.getString("msgWorkOrder") + TAB + TAB + res1.getString("msgCustomer") + TAB + res1.getString("msgDateNeeded") + TAB + res1.getString("msgFromStock"));
        addLineToLog(proxyPL, fw, res1.getString("msgNumber") + TAB + TAB + TAB + TAB + TAB + res1.getString("msgDirectPurchase"));
        addLineToLog(proxyPL, fw, ABSUtil.LeftPad("", LINE_LENGTH, '-'));
    }

    /**
     * Method addPurchaseOrderHeaderToLog.
     * @param proxyPL
     * @param fw
     */
    private void addPurchaseOrderHeaderToLog(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw) {
        // Headings match the columns written by addPurchaseOrdersToLog.
        addLineToLog(proxyPL, fw, NEWLINE);
        addLineToLog(proxyPL, fw, res1.getString("msgPurchaseOrder") + TAB + res1.getString("msgSupplier")+TAB + TAB  + res1.getString("msgOrderType") + TAB + TAB + res1.getString("msgRemark"));
        addLineToLog(proxyPL, fw, ABSUtil.LeftPad("", LINE_LENGTH, '-'));
    }

    /**
     * Method addWorkOrdersToLog.
     * @param proxyPL
     * @param fw
     * @param workOrders
     * @param isDirect
     */
    private void addWorkOrdersToLog(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, ArrayList workOrders, boolean isDirect) {
        WorkOrder wo = null;
        Iterator it = workOrders.iterator();
        //we gaan de workorders af
        while (it.hasNext()) {
            wo = (WorkOrder) it.next();
            // Each work order gets the same direct or stock label.
            addWorkOrderToLog(proxyPL, fw, wo, isDirect);
        }
    }

    /**
     * Method addWorkOrderToLog.
     * @param proxyPL
     * @param fw
     * @param wo
     * @param isDirect
     */
    private void addWorkOrderToLog(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, WorkOrder wo, boolean isDirect) {
        // A work order without a customer gets an extra tab instead of a number so the date column
        // stays aligned.
        addLineToLog(proxyPL, fw, wo.getWorkOrderNumber() + TAB + TAB + (wo.getCustomer()!=null?wo.getCustomer().getNumber()+"":TAB) + TAB + sdf.format(wo.getNeededDate()) + TAB + (isDirect? res1.getString("msgDirect"):res1.getString("msgStock")));
    }

    /**
     * Method addPurchaseOrdersToLog.
     * @param proxyPL
     * @param fw
     * @param po
     * @param remark
     */
    private void addPurchaseOrdersToLog(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, PurchaseOrderHeader po, String remark) {
        String type=null;
        // A null header writes nothing, which happens in part two of generatePOForDeliveryOrder
        // before any header is seen.
        if(po==null) return;
        // Order types 0, 1 and 2 get a text; any other value leaves type null, which the
        // concatenation writes as "null".
        switch(po.getOrdertype()){
            case 0: type=res1.getString("msgOther");break;
            case 1: type=res1.getString("msgPersonalized");break;
            case 2: type=res1.getString("msgStandard");break;
        }
        addLineToLog(proxyPL, fw, po.getPurchaseOrderNumber() + TAB  + po.getSupplier().getSupplierNumber() + TAB + po.getSupplier().getName() + TAB + type + TAB + (remark!=null?remark:""));
    }


    /**
     * Method addLineToLog.
     * @param proxyPL
     * @param fw
     * @param message
     */
    private void addLineToLog(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message){
        // Writes to file without the newLine flag.
        addLineToLog(proxyPL, fw, message, false);
    }

    /**
     * Method addLineToLog.
     * @param proxyPL
     * @param fw
     * @param message
     * @param newLine
     */
    private void addLineToLog(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message, boolean newLine ) {
        proxyPL.setMessage(message);
        try {
            // A failed file write is only logged, so logging never stops a purchase-order run.
            fw.addMessageLine( message, -1, newLine);
        }
        catch(ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
    }

    /**
     * Method addLineToLog.
     * @param proxyPL
     * @param message
     */
    private void addLineToLog(ProxyCallbackProgressListener proxyPL, String message) {
        // Variant without a file; the message reaches only the progress listener.
        proxyPL.setMessage(message);
    }
}
