/*
 * Links purchase requisitions to outstanding replenishment purchase orders inside the caller's
 * transaction. Each outcome is reported to a progress listener and to a minute-stamped log file.
 * The public entry point opens the log and sorts the requisitions into linkable, duplicated and
 * not-new-grade groups. It then passes each linkable one to processPurchaseRequisition and reports
 * the other two groups as skipped. Linking moves quantity from the back-order executions tied to a
 * requisition onto new executions tied to a replenishment order line, first for regular executions
 * and then, for merchandise type 4, for emblem executions, shrinking the replenishment side and
 * updating the work order line's cancelled quantity; a fully placed requisition is deleted.
 */
package obvatia.dal.garment;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.garment.BackOrderExecution;
import obvatia.bl.garment.BackOrderExecutionWOL;
import obvatia.bl.garment.BackOrderExecutionWOLE;
import obvatia.bl.garment.BackOrderPurchaseOrderWOL;
import obvatia.bl.garment.BackOrderPurchaseOrderWOLE;
import obvatia.bl.garment.BackOrderWOL;
import obvatia.bl.garment.PurchaseOrderLineDetail;
import obvatia.bl.garment.PurchaseRequisition;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.product.AggSupplierProductSize;
import obvatia.bl.product.Supplier;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDAggSupplierProductSize;
import obvatia.dto.garment.DTOReplenishmentPurchaseOrderLineDetail;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ResourceBusyException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.HelperTools;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Method object that serves one linking request. It keeps the session, the resource bundle and the
 * open log writer as fields that its helpers share.
 */
public class LinkPurchaseRequisitionsToReplenishmentPOProcessing extends MethodObject {

    /**
     * Session captured at construction. Its language selects the resource bundle, and it is passed
     * to endProcess when the run finishes.
     */
    private Session session;
    /**
     * Localized message bundle. Every user-facing and logged text, including the exception
     * messages, is looked up here by key.
     */
    private ABSResourceBundle res;

    /**
     * Persistence objects for requisitions, back orders, regular and emblem executions,
     * execution-to-order links, work order lines and supplier product sizes. Every read and write
     * goes through them on the caller's Transaction.
     */
    private IPDPurchaseRequisition pdPurchaseRequisition;
    private IPDBackOrderWOL pdBackOrderWOL;
    private IPDBackOrderExecutionWOL pdBackOrderExecutionWOL;
    private IPDBackOrderExecutionWOLE pdBackOrderExecutionWOLE;
    private IPDBackOrderPurchaseOrderWOL pdBackOrderPurchaseOrderWOL;
    private IPDBackOrderPurchaseOrderWOLE pdBackOrderPurchaseOrderWOLE;
    private IPDWorkOrderLine pdWorkOrderLine;
    private IPDAggSupplierProductSize pdAggSupplierProductSize;

    /**
     * These codes are both the keys of the map built by calculatePurchaseRequisitions and the
     * logType switched on in writeLog. LOG_SKIPPED_NOT_ENOUGH_QTY is only ever used as a log type,
     * never as a map key.
     */
    private static final int LOG_LINK = 0;
    private static final int LOG_SKIPPED_DUPLICATED = 1;
    private static final int LOG_SKIPPED_QUALITY = 2;
    private static final int LOG_SKIPPED_NOT_ENOUGH_QTY = 3;
    private static final String SPACE = " ";
    /**
     * Carriage return plus line feed. addToLog appends it after every message, including messages
     * that already end with it, so each writeLog entry is followed by a blank line.
     */
    private static final String NEWLINE = "\r\n";

    /**
     * Base of the log file name; createLogFile adds the minute stamp and the .log extension.
     */
    private static final String PROCESSING_FILE_NAME = "LinkPurchaseRequisitionsToReplenishmentPO";

    /**
     * Writer for the current run's log. It is null until the entry point opens it and is closed in
     * that method's finally block; the message helpers write to it only when it is non-null.
     */
    private BufferedWriter logProcessing = null;

    /**
     * Static, so it is shared by all instances. It holds the last stamp handed out by
     * createLogFile, so the next run does not get the same stamp as the previous one.
     */
    private static String lastLogMask = "";

    /**
     * Resolves the session from the application server when the object is created, so it relies on
     * a current session being present. The bundle locale comes from that session's language code.
     */
    public LinkPurchaseRequisitionsToReplenishmentPOProcessing() {
        session = AppServer.getCurrentSession();
        res = ABSResourceBundle.getBundle("PurchaseRequisition_Res", ABSUtil.getLocale(session.getCurrentLanguage().getCode()));
    }

    /**
     * Runs the whole link operation on the given transaction and catches every exception thrown by
     * the linking work. A cancellation ends silently; any other exception becomes an error message
     * on the listener plus a server log entry. The log writer is closed and the progress is ended
     * in every case.
     */
    public void linkPurchaseRequisitionsToReplenishmentPO(CallbackObject pl, Transaction trans, List<PurchaseRequisition> purchaseRequisitions) throws ServerArchipelException {
        // Wraps the caller's callback; all progress, messages and errors of the run go through
        // this proxy.
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);

        try {
            proxyPL.startProcess();

            // The file is opened before any processing, so every later message, including the skip
            // reports, lands in it.
            Path path = createLogFile(PROCESSING_FILE_NAME);
            // Uses the platform default charset; the writer stays open for the whole run.
            logProcessing = Files.newBufferedWriter(path, Charset.defaultCharset());


            // The map always holds all three lists, possibly empty, so none of the gets below
            // returns null.
            Map<Integer, ArrayList<PurchaseRequisition>> result = calculatePurchaseRequisitions(purchaseRequisitions);
            ArrayList<PurchaseRequisition> uniquePurchaseRequisitions = result.get(LOG_LINK);
            ArrayList<PurchaseRequisition> duplicatedPurchaseRequisitions = result.get(LOG_SKIPPED_DUPLICATED);
            ArrayList<PurchaseRequisition> qualityNotNewPurchaseRequisitions = result.get(LOG_SKIPPED_QUALITY);

            // The progress bar is sized to every requisition passed in, whether it is linked or
            // skipped.
            proxyPL.setNoOfSubunitsBar(uniquePurchaseRequisitions.size() + duplicatedPurchaseRequisitions.size() + qualityNotNewPurchaseRequisitions.size());

            // Each unique requisition is linked on its own. An exception from one stops the
            // remaining ones and is reported by the catch blocks below.
            for (PurchaseRequisition pr : uniquePurchaseRequisitions) {
                processPurchaseRequisition(trans, proxyPL, pr);
            }

            //Afisam mesaje si pentru PREQ-urile neprocesate de procedura
            if (!duplicatedPurchaseRequisitions.isEmpty()) {
                // Duplicated requisitions are reported before the ones skipped for grade. Each
                // call resizes the progress bar to its own list.
                displaySkippedPurchaseRequisitions(proxyPL, trans, duplicatedPurchaseRequisitions, LOG_SKIPPED_DUPLICATED);
            }

            if (!qualityNotNewPurchaseRequisitions.isEmpty()) {
                displaySkippedPurchaseRequisitions(proxyPL, trans, qualityNotNewPurchaseRequisitions, LOG_SKIPPED_QUALITY);
            }

        } catch (ProcessCancelledException pe) {
            //procesul a fost anulat, nu se afiseaza nimic
        } catch (RecordChangedException rcex) {
            // The record was changed by someone else. When the exception carries update info, the
            // base text is extended with the changing user's name and the time of the change.
            String msg = res.getString("recChanged");
            if (rcex.getPOUpdateInfo() != null) {
                String sysUserName = AppServer.getInstance().getSysUserName(rcex.getPOUpdateInfo().getSystemUserID());
                // The time is rendered through Date.toString, so it uses the server's default time
                // zone and format.
                String timeStr = "" + new Date(rcex.getPOUpdateInfo().getTimestamp().getTime());
                msg = msg + " " + res.getString("recChangedBy") + " " + sysUserName + " " + res.getString("recChangedAt") + " " + timeStr;
            }
            ExceptionHandlerServer.handleWithLogOnly(rcex, msg);
            showErrorMessage(proxyPL, msg);
        } catch (ResourceBusyException rbe) {
            // Here and in the generic catch below, the caught exception only sets an error message
            // and is logged; it is not rethrown to the caller.
            proxyPL.setErrorMessage(res.getString("proxyPL_ErrorMessage2") + rbe.getMessage());
            ExceptionHandlerServer.handleWithLogOnly(rbe, res.getString("Link_PurchaseRequisition_ReplenishmentPO"));
        } catch (Exception ex) {
            proxyPL.setErrorMessage(res.getString("proxyPL_ErrorMessage1") + ex.getMessage());
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Link_PurchaseRequisition_ReplenishmentPO"));
        } finally {
            try {
                // Closing flushes the buffered log. A failure here is only logged, so endProcess
                // still runs.
                if (logProcessing != null) {
                    logProcessing.close();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error_closing_log"));
            }
            // Ends the progress in every outcome, including cancellation.
            proxyPL.endProcess(session);
        }
    }

    /**
     * Links one requisition. It loads the replenishment executions available to it and the regular
     * and emblem executions already tied to it, and checks that there is enough replenishment. It
     * then spends the requisition's requested quantity across the replenishment executions in list
     * order.
     */
    private void processPurchaseRequisition(Transaction trans, ProxyCallbackProgressListener proxyPL, PurchaseRequisition pr) throws ServerArchipelException {
        List<BackOrderExecutionWOL> replenishmentBOEList = pdBackOrderExecutionWOL.getBOExecutionForLinkingPREQToReplenishmentPO(trans, pr);
        List<BackOrderExecutionWOL> boeLinkedToPREQList = pdBackOrderExecutionWOL.getBOExecutionForPurchaseRequisition(trans, pr.getID());
        List<BackOrderExecutionWOLE> boeEmblemLinkedToPREQList = pdBackOrderExecutionWOLE.getBOExecutionForPurchaseRequisition(trans, pr.getID());

        //Daca nu exista cant. suficienta, afisam mess. si facem return
        if (!isEnoughReplenishmentQtyForPREQ(replenishmentBOEList, boeLinkedToPREQList, boeEmblemLinkedToPREQList)) {

            // Reuses the skip reporter with a one-element list, which also resets the progress bar
            // size to one.
            List<PurchaseRequisition> skippedPurchaseRequisitions = new ArrayList();
            skippedPurchaseRequisitions.add(pr);
            displaySkippedPurchaseRequisitions(proxyPL, trans, skippedPurchaseRequisitions, LOG_SKIPPED_NOT_ENOUGH_QTY);
            return;
        }

        //Cantitate ramasa disponibila din cantitatea de PREQ, de distribuit pe purchase order(ele) de replenishment
        int requestedPREQQty = pr.getQtyRequested();

        //curatare + etichetare, daca exista
        if (boeLinkedToPREQList != null && !boeLinkedToPREQList.isEmpty()) {

            // Each replenishment execution takes either the whole remaining quantity or as much as
            // it has outstanding (ordered minus filled). For example, 12 remaining against 5
            // outstanding goes to the partial branch, which returns the amount still to place.
            for (BackOrderExecutionWOL replenishmentBOE : replenishmentBOEList) {
                //Iesim prematur cand s-a terminat cantitate disponibila din PREQ
                if (requestedPREQQty <= 0) {
                    break;
                }

                //1) cantitatea de pe PREQ este mai mica decat cantitatea disponibila in purchase order(ele) de replenishment
                if (requestedPREQQty <= replenishmentBOE.getQuantityOrdered() - replenishmentBOE.getQuantityFilled()) {
                    // The remaining quantity fits, so every regular execution tied to the
                    // requisition is moved onto this replenishment order.
                    linkWholePREQToReplenishmentBOE(trans, pr.getProduct().getID(), pr.getSizeDefinition().getID(), requestedPREQQty, replenishmentBOE, boeLinkedToPREQList);
                    writeLog(proxyPL, trans, LOG_LINK, pr.getID(), replenishmentBOE.getReplenishmentPurchaseOrder().getPurchaseOrderNumber());
                    // Zero makes the next iteration break and lets the requisition be deleted at
                    // the end.
                    requestedPREQQty = 0;
                } //2) se etichetaza cantitatea disponibila
                else {
                    requestedPREQQty = linkPartialPREQToReplenishmentBOE(trans, pr, boeLinkedToPREQList, requestedPREQQty, replenishmentBOE);
                    writeLog(proxyPL, trans, LOG_LINK, pr.getID(), replenishmentBOE.getReplenishmentPurchaseOrder().getPurchaseOrderNumber());
                }
            }
        }

        //embleme, doar pentru tipul de marfa 4, daca exista
        if (pr.getProduct().getTypeOfMerchandise() == 4) {

            // The emblem pass continues with the quantity the regular pass left over. When that
            // pass placed everything, this loop exits on its first iteration.
            if (boeEmblemLinkedToPREQList != null && !boeEmblemLinkedToPREQList.isEmpty()) {
                for (BackOrderExecutionWOL replenishmentBOE : replenishmentBOEList) {
                    //Iesim prematur cand s-a terminat cantitate disponibila din PREQ
                    if (requestedPREQQty <= 0) {
                        break;
                    }

                    //1) cantitatea de pe PREQ este mai mica decat cantitatea disponibila in purchase order(ele) de replenishment
                    if (requestedPREQQty <= replenishmentBOE.getQuantityOrdered() - replenishmentBOE.getQuantityFilled()) {
                        // Same whole-or-partial split as above, but the executions moved are the
                        // emblem ones; the replenishment side is still the regular execution list.
                        linkWholeEmblemPREQToReplenishmentBOE(trans, pr.getID(), pr.getProduct().getID(), pr.getSizeDefinition().getID(), requestedPREQQty, replenishmentBOE, boeEmblemLinkedToPREQList);
                        writeLog(proxyPL, trans, LOG_LINK, pr.getID(), replenishmentBOE.getReplenishmentPurchaseOrder().getPurchaseOrderNumber());
                        requestedPREQQty = 0;
                    } //2) se etichetaza cantitatea disponibila
                    else {
                        requestedPREQQty = linkPartialEmblemPREQToReplenishmentBOE(trans, pr, boeEmblemLinkedToPREQList, requestedPREQQty, replenishmentBOE);
                        writeLog(proxyPL, trans, LOG_LINK, pr.getID(), replenishmentBOE.getReplenishmentPurchaseOrder().getPurchaseOrderNumber());
                    }
                }
            }
        }

        // Only a fully placed requisition is deleted. When neither pass ran, the quantity is still
        // the requested amount, so the requisition is kept unless it requested zero.
        if (requestedPREQQty == 0) {
            pdPurchaseRequisition.remove(trans, pr.getID());
        }
    }

    /**
     * Moves up to the replenishment execution's outstanding quantity from the requisition's
     * regular executions, in list order. An execution that fits wholly is deleted and recreated on
     * the replenishment order; the one that does not fit is reduced and a new execution is created
     * for the part taken. Example: 10 outstanding and one tied execution of 15 gives a new
     * execution of 10, the old one cut to 5, and a return of requestedPreqQty minus 10.
     */
    private int linkPartialPREQToReplenishmentBOE(Transaction trans, PurchaseRequisition pr, List<BackOrderExecutionWOL> boeLinkedToPREQList, int requestedPreqQty, BackOrderExecutionWOL replenishmentBOE) throws ServerArchipelException {
        int qtyToDistribute = replenishmentBOE.getQuantityOrdered() - replenishmentBOE.getQuantityFilled();
        int preqQtyPutOnReplenishment = 0;

        for (BackOrderExecutionWOL boeLinkedToPREQ : boeLinkedToPREQList) {
            // Resolved by comparing the tied execution's supplier with the replenishment order's
            // supplier.
            long aggSupplierProductSize = getAggSupplierProductSize(trans, pr.getProduct().getID(), pr.getSizeDefinition().getID(), replenishmentBOE, boeLinkedToPREQ);

            if (boeLinkedToPREQ.getQuantityOrdered() <= qtyToDistribute) {
                preqQtyPutOnReplenishment = boeLinkedToPREQ.getQuantityOrdered();
                qtyToDistribute -= boeLinkedToPREQ.getQuantityOrdered();
                // Deleted because its full ordered quantity is recreated on the replenishment
                // order below.
                pdBackOrderExecutionWOL.remove(trans, boeLinkedToPREQ);
            } else {
                preqQtyPutOnReplenishment = qtyToDistribute;
                qtyToDistribute = 0;

                // Only the part that fits is taken. The tied execution keeps the rest, or is
                // removed if nothing would be left.
                reduceQtyOnBOE(trans, preqQtyPutOnReplenishment, boeLinkedToPREQ);
            }

            // The new execution stays on the same back order as the tied one, but takes its
            // supplier, ship-to and order type from the replenishment order line.
            BackOrderExecutionWOL newBOELinkedToReplenishmentPO = createBackOrderExecutionWOL(trans, preqQtyPutOnReplenishment, boeLinkedToPREQ, replenishmentBOE.getReplenishmentPurchaseOrder(), aggSupplierProductSize);
            // Ties the new execution to the replenishment order line detail.
            createBackOrderPurchaseOrderForReplenishment(trans, replenishmentBOE.getReplenishmentPurchaseOrder().getPurchaseOrderLineDetailID(), newBOELinkedToReplenishmentPO.getID());

            // Stops once the replenishment execution is exhausted; any further tied executions are
            // left untouched.
            if (qtyToDistribute == 0) {
                break;
            }
        }

        // Then the replenishment side is adjusted: its execution, its back order and the work
        // order line's cancelled quantity.
        reduceQtyOnBOE(trans, preqQtyPutOnReplenishment, replenishmentBOE);
        reduceQtyOnBO(trans, preqQtyPutOnReplenishment, replenishmentBOE.getBackOrderWOL());
        pdWorkOrderLine.updateCancelledQuantity(trans, replenishmentBOE.getBackOrderWOL().getWorkOrderLine().getID(), preqQtyPutOnReplenishment);

        //cantitate ramasa din PREQ initial
        return requestedPreqQty - preqQtyPutOnReplenishment;
    }

    /**
     * Splits the input into three lists keyed by LOG_LINK, LOG_SKIPPED_DUPLICATED and
     * LOG_SKIPPED_QUALITY. Each requisition is compared with every other one, so the work grows
     * with the square of the list size.
     */
    private Map<Integer, ArrayList<PurchaseRequisition>> calculatePurchaseRequisitions(List<PurchaseRequisition> purchaseRequisitions) {
        ArrayList<PurchaseRequisition> uniquePurchaseRequisitions = new ArrayList();
        ArrayList<PurchaseRequisition> duplicatedPurchaseRequisitions = new ArrayList();
        ArrayList<PurchaseRequisition> qualityNotNewPurchaseRequisitions = new ArrayList();

        Map<Integer, ArrayList<PurchaseRequisition>> result = new HashMap();

        for (PurchaseRequisition currentPR : purchaseRequisitions) {
            //verificam duplicat
            boolean isDuplicated = false;
            // A requisition that matches any other one counts as duplicated, so both members of a
            // matching pair are skipped. For example, with A, B and C where only A and B match, A
            // and B are duplicated and C goes on to the grade check.
            for (PurchaseRequisition pReq : purchaseRequisitions) {
                if (checkDuplicatePREQ(currentPR, pReq)) {
                    isDuplicated = true;
                }
            }

            // The duplicate check comes first, so a duplicated requisition with a used grade is
            // reported only as duplicated.
            if (isDuplicated) {
                duplicatedPurchaseRequisitions.add(currentPR);
            } else {
                //Verificam ca PREQ sa aiba calitate nou
                if (!isQualityNewPREQ(currentPR)) {
                    qualityNotNewPurchaseRequisitions.add(currentPR);
                } else {
                    uniquePurchaseRequisitions.add(currentPR);
                }
            }
        }

        result.put(LOG_LINK, uniquePurchaseRequisitions);
        result.put(LOG_SKIPPED_DUPLICATED, duplicatedPurchaseRequisitions);
        result.put(LOG_SKIPPED_QUALITY, qualityNotNewPurchaseRequisitions);

        return result;
    }

    /**
     * Two requisitions match when their IDs differ and they agree on customer and ownership flag,
     * product, size, requested grade, all three modifications, unique coding and prewash.
     * Customers and modifications match when both are null or both have the same ID; one null and
     * one set never match.
     */
    private boolean checkDuplicatePREQ(PurchaseRequisition pr1, PurchaseRequisition pr2) {
        boolean sameCustomer = (pr1.getCustomer() == null && pr2.getCustomer() == null)
                || ((pr1.getCustomer() != null && pr2.getCustomer() != null && pr1.getCustomer().getID() == pr2.getCustomer().getID() && pr1.isCustomerOwned() == pr2.isCustomerOwned()));

        boolean sameProduct = pr1.getProduct().getID() == pr2.getProduct().getID() && pr1.getSizeDefinition().getID() == pr2.getSizeDefinition().getID() && pr1.getRequestedGrade().getID() == pr2.getRequestedGrade().getID();

        boolean sameModif1 = (pr1.getModification1() == null && pr2.getModification1() == null)
                || ((pr1.getModification1() != null && pr2.getModification1() != null && pr1.getModification1().getID() == pr2.getModification1().getID()));
        boolean sameModif2 = (pr1.getModification2() == null && pr2.getModification2() == null)
                || ((pr1.getModification2() != null && pr2.getModification2() != null && pr1.getModification2().getID() == pr2.getModification2().getID()));
        boolean sameModif3 = (pr1.getModification3() == null && pr2.getModification3() == null)
                || ((pr1.getModification3() != null && pr2.getModification3() != null && pr1.getModification3().getID() == pr2.getModification3().getID()));

        boolean sameModif = sameModif1 && sameModif2 && sameModif3;

        if (pr1.getID() != pr2.getID()
                && sameCustomer
                && sameProduct
                && sameModif
                && pr1.isCodeUniquely() == pr2.isCodeUniquely()
                && pr1.getPreWash() == pr2.getPreWash()) {
            return true;
        }

        return false;
    }

    /**
     * Only requisitions whose requested grade is marked as a new garment go on to linking.
     */
    private boolean isQualityNewPREQ(PurchaseRequisition pr) {
        return pr.getRequestedGrade().isNewGarment();
    }

    /**
     * Builds and persists a regular execution for the given quantity and returns it with its
     * generated ID. The order type, supplier, ship-to and optional stockroom and delivery point
     * are copied from the replenishment line.
     */
    private BackOrderExecutionWOL createBackOrderExecutionWOL(Transaction trans, int quantity, BackOrderExecutionWOL boeLinkedToPREQ, DTOReplenishmentPurchaseOrderLineDetail replenishmentPO, long aggSupplierProductSizeID) throws ServerArchipelException {
        BackOrderExecutionWOL boe = new BackOrderExecutionWOL();
        boe.setBackOrderWOL(boeLinkedToPREQ.getBackOrderWOL());
        boe.setExecutionType(replenishmentPO.getOrderType());
        boe.setSupplier(new Supplier(replenishmentPO.getSupplierID()));
        boe.setShipTo(replenishmentPO.getShipTo());
        // An ID of zero or less means none, so the reference is cleared; the delivery point below
        // follows the same rule.
        if (replenishmentPO.getShipToStockroomID() > 0) {
            boe.setShipToStockroom(new StockRoom(replenishmentPO.getShipToStockroomID()));
        } else {
            boe.setShipToStockroom(null);
        }
        if (replenishmentPO.getDeliveryPointLinkID() > 0) {
            boe.setDeliveryPoint(new DeliveryPoint(replenishmentPO.getDeliveryPointLinkID()));
        } else {
            boe.setDeliveryPoint(null);
        }
        boe.setQuantityOrdered(quantity);
        // The sequence number is taken from the back order that the new execution is attached to.
        boe.setSequenceNumber(pdBackOrderExecutionWOL.getNextBOExecutionSequence(trans, boeLinkedToPREQ.getBackOrderWOL().getID()));
        // Without a resolved supplier product size, the execution is still created, but with no
        // size and error code 1.
        if (aggSupplierProductSizeID > 0) {
            boe.setAggSupplierProductSize(new AggSupplierProductSize(aggSupplierProductSizeID));
        } else {
            boe.setAggSupplierProductSize(null);
            boe.setErrorCode(1);
        }
        // The ID returned by create is stored on the object so the caller can link it to the order
        // line.
        boe.setID(pdBackOrderExecutionWOL.create(trans, boe));
        return boe;
    }

    /**
     * Used when the remaining requisition quantity fits the replenishment execution. Each regular
     * execution tied to the requisition is recreated with its full ordered quantity on the
     * replenishment order and then deleted. Afterwards the replenishment execution, its back order
     * and the work order line are adjusted by requestedPREQQty.
     */
    private void linkWholePREQToReplenishmentBOE(Transaction trans, long preqProductID, long preqSizeID, int requestedPREQQty, BackOrderExecutionWOL replenishmentBOE, List<BackOrderExecutionWOL> boeLinkedToPREQList) throws ServerArchipelException {

        for (BackOrderExecutionWOL boeLinkedToPREQ : boeLinkedToPREQList) {
            long aggSupplierProductSize = getAggSupplierProductSize(trans, preqProductID, preqSizeID, replenishmentBOE, boeLinkedToPREQ);
            BackOrderExecutionWOL newBOELinkedToReplenishmentPO = createBackOrderExecutionWOL(trans, boeLinkedToPREQ.getQuantityOrdered(), boeLinkedToPREQ, replenishmentBOE.getReplenishmentPurchaseOrder(), aggSupplierProductSize);
            createBackOrderPurchaseOrderForReplenishment(trans, replenishmentBOE.getReplenishmentPurchaseOrder().getPurchaseOrderLineDetailID(), newBOELinkedToReplenishmentPO.getID());

            pdBackOrderExecutionWOL.remove(trans, boeLinkedToPREQ);
        }

        reduceQtyOnBOE(trans, requestedPREQQty, replenishmentBOE);
        reduceQtyOnBO(trans, requestedPREQQty, replenishmentBOE.getBackOrderWOL());
        pdWorkOrderLine.updateCancelledQuantity(trans, replenishmentBOE.getBackOrderWOL().getWorkOrderLine().getID(), requestedPREQQty);
    }

    /**
     * Picks the supplier product size ID for a new execution. When the tied execution has the
     * replenishment order's supplier, the order line's own ID is used if it is positive, otherwise
     * the tied execution's ID. For any other supplier it is looked up by supplier, product and
     * size; a result of zero or less makes the create methods set error code 1.
     */
    private long getAggSupplierProductSize(Transaction trans, long preqProductID, long preqSizeID, BackOrderExecutionWOL replenishmentBOE, BackOrderExecution boeLinkedToPREQ) throws ServerArchipelException {
        long aggSupplierProductSize;

        if (boeLinkedToPREQ.getSupplier().getID() == replenishmentBOE.getReplenishmentPurchaseOrder().getSupplierID()) {
            if (replenishmentBOE.getReplenishmentPurchaseOrder().getAggSupplierProductSizeID() > 0) {
                aggSupplierProductSize = replenishmentBOE.getReplenishmentPurchaseOrder().getAggSupplierProductSizeID();
            } else {
                aggSupplierProductSize = boeLinkedToPREQ.getAggSupplierProductSize().getID();
            }
        } else {
            aggSupplierProductSize = pdAggSupplierProductSize.getAggSupplierProductSizesForSupplier(trans, replenishmentBOE.getReplenishmentPurchaseOrder().getSupplierID(), preqProductID, preqSizeID);
        }

        return aggSupplierProductSize;
    }

    /**
     * Persists the link row between a purchase order line detail and an execution, both given only
     * by ID.
     */
    private BackOrderPurchaseOrderWOL createBackOrderPurchaseOrderForReplenishment(Transaction trans, long poldID, long boeID) throws ServerArchipelException {
        BackOrderPurchaseOrderWOL bopo = new BackOrderPurchaseOrderWOL();
        bopo.setPurchaseOrderLineDetail(new PurchaseOrderLineDetail(poldID));
        bopo.setBackOrderExecutionWOL(new BackOrderExecutionWOL(boeID));
        bopo.setID(pdBackOrderPurchaseOrderWOL.create(trans, bopo));
        return bopo;
    }

    /**
     * Subtracts a quantity from an execution and deletes it when nothing would be left. For
     * example, ordered 5 minus 5 removes it, while minus 3 updates it by -3. The check uses the
     * in-memory ordered quantity, not a fresh read.
     */
    private void reduceQtyOnBOE(Transaction trans, int requestedPREQQty, BackOrderExecutionWOL boe) throws ServerArchipelException {
        if (boe.getQuantityOrdered() - requestedPREQQty <= 0) {
            pdBackOrderExecutionWOL.remove(trans, boe.getID());
        } else {
            pdBackOrderExecutionWOL.updateBOEWOLQuantity(trans, boe.getID(), -requestedPREQQty);
        }
    }

    /**
     * Same rule for a back order, based on its quantity: a result of zero or less deletes the row.
     */
    private void reduceQtyOnBO(Transaction trans, int requestedPREQQty, BackOrderWOL bo) throws ServerArchipelException {
        if (bo.getQuantity() - requestedPREQQty <= 0) {
            pdBackOrderWOL.remove(trans, bo.getID());
        } else {
            pdBackOrderWOL.updateBOWOLQuantity(trans, bo.getID(), -requestedPREQQty);
        }
    }

    /**
     * Compares the total outstanding (ordered minus filled) on the replenishment executions with
     * the total outstanding on the regular and emblem executions tied to the requisition. Example:
     * tied 3 + 2 and emblem 4 need 9, while replenishment 6 + 2 offers 8, so the requisition is
     * skipped.
     */
    private boolean isEnoughReplenishmentQtyForPREQ(List<BackOrderExecutionWOL> replenishmentBOEList, List<BackOrderExecutionWOL> boeLinkedToPREQList, List<BackOrderExecutionWOLE> boeEmblemLinkedToPREQList) {
        //daca nu exista replenishment, se face skip
        if (replenishmentBOEList == null || replenishmentBOEList.isEmpty()) {
            return false;
        }

        // Stays zero when nothing is tied to the requisition, so any non-empty replenishment list
        // passes.
        int requestedQuantity = 0;

        if (boeLinkedToPREQList != null && !boeLinkedToPREQList.isEmpty()) {
            requestedQuantity = boeLinkedToPREQList.stream()
                    .mapToInt(boe -> boe.getQuantityOrdered() - boe.getQuantityFilled())
                    .sum();
        }

        if (boeEmblemLinkedToPREQList != null && !boeEmblemLinkedToPREQList.isEmpty()) {
            requestedQuantity += boeEmblemLinkedToPREQList.stream()
                    .mapToInt(boe -> boe.getQuantityOrdered() - boe.getQuantityFilled())
                    .sum();
        }

        int replenishmentQuantity = replenishmentBOEList.stream()
                .mapToInt(boe -> boe.getQuantityOrdered() - boe.getQuantityFilled())
                .sum();

        // Equal totals count as enough.
        return replenishmentQuantity >= requestedQuantity;
    }

    /**
     * Emblem counterpart of createBackOrderExecutionWOL. It copies the same fields and applies the
     * same error-code rule, but is attached to the emblem back order and numbered within it.
     */
    private BackOrderExecutionWOLE createBackOrderExecutionWOLE(Transaction trans, int quantity, BackOrderExecutionWOLE boeEmblemLinkedToPREQ, DTOReplenishmentPurchaseOrderLineDetail replenishmentPO, long aggSupplierProductSizeID) throws ServerArchipelException {
        BackOrderExecutionWOLE boe = new BackOrderExecutionWOLE();
        boe.setBackOrderWOLE(boeEmblemLinkedToPREQ.getBackOrderWOLE());
        boe.setExecutionType(replenishmentPO.getOrderType());
        boe.setSupplier(new Supplier(replenishmentPO.getSupplierID()));
        boe.setShipTo(replenishmentPO.getShipTo());
        if (replenishmentPO.getShipToStockroomID() > 0) {
            boe.setShipToStockroom(new StockRoom(replenishmentPO.getShipToStockroomID()));
        } else {
            boe.setShipToStockroom(null);
        }
        if (replenishmentPO.getDeliveryPointLinkID() > 0) {
            boe.setDeliveryPoint(new DeliveryPoint(replenishmentPO.getDeliveryPointLinkID()));
        } else {
            boe.setDeliveryPoint(null);
        }
        boe.setQuantityOrdered(quantity);
        boe.setSequenceNumber(pdBackOrderExecutionWOLE.getNextBOExecutionSequence(trans, boeEmblemLinkedToPREQ.getBackOrderWOLE().getID()));
        if (aggSupplierProductSizeID > 0) {
            boe.setAggSupplierProductSize(new AggSupplierProductSize(aggSupplierProductSizeID));
        } else {
            boe.setAggSupplierProductSize(null);
            boe.setErrorCode(1);
        }
        boe.setID(pdBackOrderExecutionWOLE.create(trans, boe));
        return boe;
    }

    /**
     * Emblem counterpart of the order-line link row, referring to an emblem execution by ID.
     */
    private BackOrderPurchaseOrderWOLE createBackOrderPurchaseOrderEmblemForReplenishment(Transaction trans, long poldID, long boeID) throws ServerArchipelException {
        BackOrderPurchaseOrderWOLE bopo = new BackOrderPurchaseOrderWOLE();
        bopo.setPurchaseOrderLineDetail(new PurchaseOrderLineDetail(poldID));
        bopo.setBackOrderExecutionWOLE(new BackOrderExecutionWOLE(boeID));
        bopo.setID(pdBackOrderPurchaseOrderWOLE.create(trans, bopo));
        return bopo;
    }

    /**
     * Emblem counterpart of linkWholePREQToReplenishmentBOE, except that each new emblem execution
     * gets requestedPREQQty rather than the tied execution's own ordered quantity. The
     * replenishment-side adjustments are made on the regular replenishment execution and its back
     * order.
     */
    private void linkWholeEmblemPREQToReplenishmentBOE(Transaction trans, long purchaseRequisitionID, long preqProductID, long preqSizeID, int requestedPREQQty, BackOrderExecutionWOL replenishmentBOE, List<BackOrderExecutionWOLE> boeEmblemLinkedToPREQList) throws ServerArchipelException {

        for (BackOrderExecutionWOLE boeEmblemLinkedToPREQ : boeEmblemLinkedToPREQList) {
            long aggSupplierProductSize = getAggSupplierProductSize(trans, preqProductID, preqSizeID, replenishmentBOE, boeEmblemLinkedToPREQ);
            BackOrderExecutionWOLE newBOEEmblemLinkedToReplenishmentPO = createBackOrderExecutionWOLE(trans, requestedPREQQty, boeEmblemLinkedToPREQ, replenishmentBOE.getReplenishmentPurchaseOrder(), aggSupplierProductSize);
            createBackOrderPurchaseOrderEmblemForReplenishment(trans, replenishmentBOE.getReplenishmentPurchaseOrder().getPurchaseOrderLineDetailID(), newBOEEmblemLinkedToReplenishmentPO.getID());

            pdBackOrderExecutionWOLE.remove(trans, boeEmblemLinkedToPREQ);
        }

        reduceQtyOnBOE(trans, requestedPREQQty, replenishmentBOE);
        reduceQtyOnBO(trans, requestedPREQQty, replenishmentBOE.getBackOrderWOL());
        pdWorkOrderLine.updateCancelledQuantity(trans, replenishmentBOE.getBackOrderWOL().getWorkOrderLine().getID(), requestedPREQQty);
    }

    /**
     * Emblem counterpart of linkPartialPREQToReplenishmentBOE, with the same fill order and return
     * value. The tied emblem execution is cut through reduceQtyOnBOEEmblem, while the
     * replenishment execution still goes through reduceQtyOnBOE.
     */
    private int linkPartialEmblemPREQToReplenishmentBOE(Transaction trans, PurchaseRequisition pr, List<BackOrderExecutionWOLE> boeEmblemLinkedToPREQList, int requestedPreqQty, BackOrderExecutionWOL replenishmentBOE) throws ServerArchipelException {
        int qtyToDistribute = replenishmentBOE.getQuantityOrdered() - replenishmentBOE.getQuantityFilled();
        int preqQtyPutOnReplenishment = 0;

        for (BackOrderExecutionWOLE boeEmblemLinkedToPREQ : boeEmblemLinkedToPREQList) {
            long aggSupplierProductSize = getAggSupplierProductSize(trans, pr.getProduct().getID(), pr.getSizeDefinition().getID(), replenishmentBOE, boeEmblemLinkedToPREQ);

            if (boeEmblemLinkedToPREQ.getQuantityOrdered() <= qtyToDistribute) {
                preqQtyPutOnReplenishment = boeEmblemLinkedToPREQ.getQuantityOrdered();
                qtyToDistribute -= boeEmblemLinkedToPREQ.getQuantityOrdered();
                pdBackOrderExecutionWOLE.remove(trans, boeEmblemLinkedToPREQ);
            } else {
                preqQtyPutOnReplenishment = qtyToDistribute;
                qtyToDistribute = 0;

                reduceQtyOnBOEEmblem(trans, preqQtyPutOnReplenishment, boeEmblemLinkedToPREQ);
            }

            BackOrderExecutionWOLE newBOEEmblemLinkedToReplenishmentPO = createBackOrderExecutionWOLE(trans, preqQtyPutOnReplenishment, boeEmblemLinkedToPREQ, replenishmentBOE.getReplenishmentPurchaseOrder(), aggSupplierProductSize);
            createBackOrderPurchaseOrderEmblemForReplenishment(trans, replenishmentBOE.getReplenishmentPurchaseOrder().getPurchaseOrderLineDetailID(), newBOEEmblemLinkedToReplenishmentPO.getID());

            if (qtyToDistribute == 0) {
                break;
            }
        }

        reduceQtyOnBOE(trans, preqQtyPutOnReplenishment, replenishmentBOE);
        reduceQtyOnBO(trans, preqQtyPutOnReplenishment, replenishmentBOE.getBackOrderWOL());
        pdWorkOrderLine.updateCancelledQuantity(trans, replenishmentBOE.getBackOrderWOL().getWorkOrderLine().getID(), preqQtyPutOnReplenishment);

        //cantitate ramasa din PREQ initial
        return requestedPreqQty - preqQtyPutOnReplenishment;
    }

    /**
     * Emblem version of reduceQtyOnBOE: it deletes when the subtraction leaves zero or less, and
     * otherwise updates by the negative amount.
     */
    private void reduceQtyOnBOEEmblem(Transaction trans, int requestedPREQQty, BackOrderExecutionWOLE boe) throws ServerArchipelException {
        if (boe.getQuantityOrdered() - requestedPREQQty <= 0) {
            pdBackOrderExecutionWOLE.remove(trans, boe.getID());
        } else {
            pdBackOrderExecutionWOLE.updateBOEWOLQuantity(trans, boe.getID(), -requestedPREQQty);
        }
    }

    //HELPERS
    private void showMessage(ProxyCallbackProgressListener proxyPL, String message) {
        // Shows an informational message and appends it to the log. A write failure is logged and
        // swallowed, so linking carries on.
        proxyPL.setMessage(message);
        if (logProcessing != null) {
            try {
                addToLog(logProcessing, message);
            } catch (IOException ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
            }
        }
    }

    private void showErrorMessage(ProxyCallbackProgressListener proxyPL, String message) {
        // Error counterpart of showMessage, with the same log handling, but reported through the
        // listener's error channel.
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
     * The stamp holds year, month and day, an underscore, then the hour, a literal h and the
     * minute. If it equals the last stamp issued, minutes are added until it differs, so two runs
     * in the same minute get stamps one minute apart.
     */
    private synchronized Path createLogFile(String fileName) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");
        Calendar cal = Calendar.getInstance();
        String logMask = sdf.format(cal.getTime());
        while (logMask.equals(lastLogMask)) {
            cal.add(Calendar.MINUTE, 1);
            logMask = sdf.format(cal.getTime());
        }

        lastLogMask = logMask;
        fileName = fileName + "_" + logMask + ".log";

        String folder = null;
        // A configured log folder gets a StockRoom subfolder; otherwise StockRoom is resolved
        // against the working directory.
        if (ABSFolders.getInstance().getLogFolder().length() > 0) {
            folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + "StockRoom";
        } else {
            folder = "StockRoom";
        }
        // The folder is made here because Files.newBufferedWriter does not create missing parent
        // folders.
        HelperTools.makeFolder(folder);

        return Paths.get(folder, fileName);
    }

    private void addToLog(BufferedWriter fw, String message) throws IOException {
        // Appends without flushing; the text reaches the file when the buffer fills or the writer
        // is closed.
        fw.write(message + NEWLINE);
    }

    private void writeLog(ProxyCallbackProgressListener proxyPL, Transaction trans, int logType, long pReqID) throws ServerArchipelException {
        // Skip reports have no order, so 0 is passed; writeLog prints the order number only for
        // LOG_LINK.
        writeLog(proxyPL, trans, logType, pReqID, 0);
    }

    private void writeLog(ProxyCallbackProgressListener proxyPL, Transaction trans, int logType, long pReqID, long poNumber) throws ServerArchipelException {
        // Reloads the full requisition by ID so the message can show supplier, product, size,
        // grade and modification codes, costing one read per log entry.
        PurchaseRequisition pReq = pdPurchaseRequisition.getDetailedPurchaseRequisition(trans, pReqID);

        // Unique coding prints Y or N, prewash prints Y only when it equals 1, and a missing
        // modification prints as empty.
        String purchaseRequisitionLogMessage = res.getString("lblSupplierName") + " : " + pReq.getSupplier().getName() + ", "
                + res.getString("lblProductCode") + " : " + pReq.getProduct().getCode() + ", "
                + res.getString("lblSizeCode") + " : " + pReq.getSizeDefinition().getCode() + ", "
                + res.getString("lblGradeCode") + " : " + pReq.getRequestedGrade().getCode() + ", "
                + res.getString("lblUniquelyCoded") + " : " + ((pReq.isCodeUniquely()) ? "Y" : "N") + ", "
                + res.getString("lblPrewash") + " : " + ((pReq.getPreWash() == 1) ? "Y" : "N") + ", "
                + res.getString("lblModification1") + " : " + ((pReq.getModification1() != null) ? pReq.getModification1().getCode() : "") + ", "
                + res.getString("lblModification2") + " : " + ((pReq.getModification2() != null) ? pReq.getModification2().getCode() : "") + ", "
                + res.getString("lblModification3") + " : " + ((pReq.getModification3() != null) ? pReq.getModification3().getCode() : "") + ", "
                + res.getString("lblQtyRequested") + " : " + pReq.getQtyRequested();

        // The type selects the message prefix and suffix. Links go to the normal channel with the
        // order number, skips go to the error channel, and any other type writes nothing.
        switch (logType) {
            case LOG_LINK:
                showMessage(proxyPL, res.getString("msgLinkPreqToReplenishment") + SPACE + purchaseRequisitionLogMessage + SPACE + res.getString("msgLinkPreqToReplenishmentPONumber") + poNumber + NEWLINE);
                break;
            case LOG_SKIPPED_DUPLICATED:
                showErrorMessage(proxyPL, res.getString("msgSkippedPurchaseRequisition") + SPACE + purchaseRequisitionLogMessage + SPACE + res.getString("msgLinkPreqToReplenishmentSkippedDuplicated") + NEWLINE);
                break;
            case LOG_SKIPPED_QUALITY:
                showErrorMessage(proxyPL, res.getString("msgSkippedPurchaseRequisition") + SPACE + purchaseRequisitionLogMessage + SPACE + res.getString("msgLinkPreqToReplenishmentSkippedQuality") + NEWLINE);
                break;
            case LOG_SKIPPED_NOT_ENOUGH_QTY:
                showErrorMessage(proxyPL, res.getString("msgSkippedPurchaseRequisition") + SPACE + purchaseRequisitionLogMessage + SPACE + res.getString("msgLinkPreqToReplenishmentSkippedNotEnoughQty") + NEWLINE);
                break;
        }
    }

    /**
     * Reports every requisition in the list as skipped with the given type. It resizes the
     * progress bar to the list size and starts the process if it has not been started yet.
     */
    private void displaySkippedPurchaseRequisitions(ProxyCallbackProgressListener proxyPL, Transaction trans, List<PurchaseRequisition> skippedPurchaseRequsitions, int logType) throws ServerArchipelException {
        proxyPL.setNoOfSubunitsBar(skippedPurchaseRequsitions.size());
        if (!proxyPL.isProcessStarted()) {
            proxyPL.startProcess();
        }

        Iterator<PurchaseRequisition> it = skippedPurchaseRequsitions.iterator();

        while (it.hasNext()) {
            PurchaseRequisition pReq = it.next();
            writeLog(proxyPL, trans, logType, pReq.getID());
        }
    }
}
