/*
 * Books goods received against a purchase order into stockroom locations and keeps the related
 * stock records in step: stock quantity per location, ordered quantity per grade reservation,
 * stock transactions, receive-in-stock history rows and the quantity received on the purchase
 * order line. New receipts and signed corrections both run that same chain of writes per line and
 * finish with one purchase order update. Preparation and put-away walk the unconsumed quantity of
 * history rows in the order the query returns them and spread it over work order lines; put-away
 * also moves the stock out of the check-in location and updates back order and work order fill.
 * Every write goes through the caller's Transaction. The module flags read once in the constructor
 * steer document number prefixes, transfer stock updates and AVGPP valuation.
 */
package obvatia.bl.garment;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.garment.IPDPurchaseOrderHeader;
import obvatia.dal.garment.IPDPurchaseOrderLine;
import obvatia.dal.garment.IPDQualityGrade;
import obvatia.dal.garment.IPDReceiveInStockHistory;
import obvatia.dal.garment.IPDStockDefinitionPerItem;
import obvatia.dal.garment.IPDStockQuantity;
import obvatia.dal.garment.IPDStockReservationPerGrade;
import obvatia.dal.garment.IPDStockRoom;
import obvatia.dal.garment.IPDStockRoomLocation;
import obvatia.dal.garment.IPDStockTransaction;
import obvatia.dal.garment.IPDStockTransferHeader;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.garment.IPDWorkOrderLineEmblemPrep;
import obvatia.dal.garment.IPDWorkOrderLinePreparation;
import obvatia.dal.product.IPDAggSupplierOrderingTerms;
import obvatia.dto.garment.DTOCheckinMonitorCorrections;
import obvatia.dto.garment.DTOCheckinMonitorLinkedWOLines;
import obvatia.dto.garment.DTOCheckinMonitorReplenishment;
import obvatia.dto.garment.DTOPurchaseOrderLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds a Session-bound set of helpers and data-access objects; an instance is built for one
 * session and reused across the public operations, which share only the module flags and helpers,
 * not per-call state.
 */
public class CheckInItemsFromPOProcessing extends MethodObject {

    /**
     * Supplies the locale for transaction type lookups and messages, the workstation code and
     * business unit stored on history rows, and the plant country used to find the valuation
     * currency.
     */
    private Session session;

    /**
     * Localized messages for the exception thrown when a work order line cannot be filled;
     * transient, so it is not carried along when the object is serialized.
     */
    private transient ABSResourceBundle res;

    private StockRoomService stockRoomService;

    /**
     * Delegate for FIFO valuation, AVGPP computation, transfer stock failure handling and the
     * final purchase order update after each batch.
     */
    private ReceiveItemsInStockProcessing receiveItemsInStockProcessing;
    /**
     * Stays null if its constructor throws, because that error is only logged in the constructor.
     */
    private StockTransferHelper stockTransferHelper;

    private IPDStockRoomLocation pdStockRoomLocation;
    private IPDStockQuantity pdStockQuantity;
    private IPDStockReservationPerGrade pdStockReservationPerGrade;
    private IPDQualityGrade pdQualityGrade;
    private IPDStockRoom pdStockRoom;
    private IPDStockTransaction pdStockTransaction;
    private IPDReceiveInStockHistory pdReceiveInStockHistory;
    private IPDStockTransferHeader pdStockTransferHeader;
    private IPDPurchaseOrderLine pdPurchaseOrderLine;
    private IPDCurrency pdCurrency;
    private IPDAggSupplierOrderingTerms pdAggSupplierOrderingTerms;
    private IPDStockDefinitionPerItem pdStockDefinitionPerItem;
    private IPDPurchaseOrderHeader pdPurchaseOrderHeader;
    private IPDWorkOrderLinePreparation pdWorkOrderLinePreparation;
    private IPDWorkOrderLineEmblemPrep pdWorkOrderLineEmblemPrep;
    private IPDWorkOrderLine pdWorkOrderLine;
    private IPDWorkOrder pdWorkOrder;

    /**
     * When set, stock transactions get a document number prefix; without it the prefix stays null.
     */
    private boolean hasHTSSTOCKTRANSACTIONS;
    /**
     * Together with purchase order type 1 this turns on the transfer stock update during check-in.
     */
    private boolean hasTransferStock;
    /**
     * Enables the AVGPP branch of check-in, which then runs only for grades whose valuation method
     * is 2.
     */
    private boolean hasAVGPPValuation;

    /**
     * Each module lookup sits in its own try block, so a failing lookup only logs and leaves that
     * one flag at its default false while the other flags still load.
     */
    public CheckInItemsFromPOProcessing(Session session) {
        this.session = session;
        res = ABSResourceBundle.getBundle("CheckinMonitor_Res", session.getLocale());
        this.receiveItemsInStockProcessing = new ReceiveItemsInStockProcessing(session);

        try {
            stockTransferHelper = new StockTransferHelper(session);
        } catch (ServerArchipelException sae) {
            ExceptionHandlerServer.handleWithLogOnly(sae, "Error initializing helper class");
        }

        try {
            hasHTSSTOCKTRANSACTIONS = AppServer.getInstance().hasModule("HTSSTOCKTRANSACTIONS");
        } catch (ServerArchipelException sae) {
            ExceptionHandlerServer.handleWithLogOnly(sae, "Error loading module HTSSTOCKTRANSACTIONS");
        }

        try {
            hasTransferStock = AppServer.getInstance().hasModule("TRANSFERSTOCK");
        } catch (ServerArchipelException sae) {
            ExceptionHandlerServer.handleWithLogOnly(sae, "Error loading module TRANSFERSTOCK");
        }

        try {
            hasAVGPPValuation = AppServer.getInstance().hasModule("AVGPPVALUATION");
        } catch (ServerArchipelException sae) {
            ExceptionHandlerServer.handleWithLogOnly(sae, "Error loading module AVGPPVALUATION");
        }
    }

    /**
     * For each line it books the checked-in quantity at the check-in location, lowers the ordered
     * quantity on the matching reservation, writes a stock transaction and its purchase order
     * link, runs FIFO valuation, writes a history row and raises the line's received quantity,
     * then optionally updates transfer stock and AVGPP. It returns the result of the purchase
     * order update that follows the whole loop.
     */
    public boolean checkInItemsInStockFromPO(Transaction trans, PurchaseOrderHeader purchaseOrderHeader, StockRoom stockroom, StockRoomLocation checkinLocationForStockRoom,
            List<DTOPurchaseOrderLine> lines, long reasonCodeID, long receiptNumber, String supplierDelNoteNumber) throws ServerArchipelException {

        // Chosen once for all lines from the header's ship-to value, so every line of this receipt
        // lands in the same location.
        StockRoomLocation checkInLocation = determineCheckInLocation(trans, purchaseOrderHeader, stockroom, checkinLocationForStockRoom);

        for (DTOPurchaseOrderLine line : lines) {
            // Gets or creates the stock definition for this stockroom, product and size, then the
            // reservation under it for the grade actually received.
            long stockDefPerItemID = stockRoomService.createOrGetStockDefinitionPerItem(trans, stockroom.getID(), line.getProduct().getID(), line.getSize().getID(), -1, false, true, -1);
            long stockResPerGradeID = stockRoomService.createOrGetStockReservationPerGrade(trans, stockDefPerItemID, line.getGrade().getID(), true);

            // Adds the checked-in quantity to the non-unique stock held by that reservation at the
            // check-in location.
            createOrStoreStockQuantity(trans, stockResPerGradeID, checkInLocation, line.getTotalQuantityCheckedIn());

            // For type 0 the ordered quantity is reduced on the received grade's reservation.
            // Other types read the requested grade from the purchase order line, with 0 passed to
            // ABSUtil.toLong as the default, and reduce the ordered quantity on that grade's
            // reservation, which can differ from the received one.
            if (purchaseOrderHeader.getPurchaseorderType() == 0) {
                updateStockReservationPerGrade(trans, stockResPerGradeID, line.isUniqueItem(), line.getTotalQuantityCheckedIn());
            } else {
                long gradeIDForPOL = ABSUtil.toLong(pdQualityGrade.selectOneColumnGeneric(trans, "select pol.requestedgrade_id from purchaseorderline pol where pol.purchaseorderline_id = " + line.getID()), 0);
                long stockResPerGradeIDForPOL = stockRoomService.createOrGetStockReservationPerGrade(trans, stockDefPerItemID, gradeIDForPOL, true);
                updateStockReservationPerGrade(trans, stockResPerGradeIDForPOL, line.isUniqueItem(), line.getTotalQuantityCheckedIn());
            }

            // The loaded grade decides the transaction type code and supplies the valuation method
            // used by the stock transaction and the AVGPP check.
            QualityGrade qualityGrade = new QualityGrade(line.getGrade().getID());
            pdQualityGrade.loadInfo(trans, qualityGrade);

            long transactionTypeID = -1;
            if (qualityGrade.isNewGarment()) {
                // reception of stock
                transactionTypeID = AppServer.getInstance().getTransactionTypeID("1000", session.getLocale());
            } else {
                // Code 1001 is used for grades that are not new garments; the lookup resolves the
                // code to an ID for the session locale.
                transactionTypeID = AppServer.getInstance().getTransactionTypeID("1001", session.getLocale());
            }

            // A positive quantity makes the check-in location the destination of the transaction,
            // with the source left at -1.
            StockTransaction stockTransaction = createStockTransaction(trans, purchaseOrderHeader, reasonCodeID, checkInLocation, line.getTotalQuantityCheckedIn(), stockDefPerItemID,
                    stockResPerGradeID, qualityGrade, transactionTypeID);

            // Links the new stock transaction to the purchase order line together with the
            // supplier delivery note number.
            stockRoomService.createOrStorePurchaseOrderStockTransaction(trans, stockTransaction.getID(), line.getID(), line.getTotalQuantityCheckedIn(), supplierDelNoteNumber);

            // The price column is cast to BigDecimal, so it must come back in that type; a null
            // price counts as 0 in the FIFO valuation.
            Object purchasePriceObject = pdQualityGrade.selectOneColumnGeneric(trans, "select pol.purchaseprice from purchaseorderline pol where pol.purchaseorderline_id = " + line.getID());
            double purchasePrice = (purchasePriceObject == null ? 0 : ((BigDecimal) purchasePriceObject).doubleValue());
            // Runs after the stock transaction exists, valuing the received quantity at the line's
            // purchase price in the header currency.
            receiveItemsInStockProcessing.processingForFIFOValuation(trans, false, line.getTotalQuantityCheckedIn(), null, purchaseOrderHeader.getPurchaseOrderNumber(), purchasePrice,
                    purchaseOrderHeader.getCurrency().getID(), stockDefPerItemID, new StockReservationPerGrade(stockResPerGradeID), qualityGrade);

            // Written after the stock transaction so the history row can copy that transaction's
            // type.
            createReceiveInStockHistory(trans, purchaseOrderHeader, stockroom, reasonCodeID, receiptNumber, supplierDelNoteNumber, checkInLocation, line, stockResPerGradeID,
                    qualityGrade, stockTransaction);

            // Adds the checked-in quantity to QUANTITYRECEIVED of the line rather than overwriting
            // it, so repeated partial receipts accumulate.
            pdQualityGrade.updateByAddingToColumn(trans, "PURCHASEORDERLINE", "PURCHASEORDERLINE_ID", line.getID(), "QUANTITYRECEIVED", line.getTotalQuantityCheckedIn());

            // Transfer Stock
            long stockTransferHeaderID = -1;
            // When false, stockTransferHeaderID stays -1 and is still handed to computeAVGPP
            // together with this flag.
            boolean isUpdatingTransferStock = hasTransferStock && purchaseOrderHeader.getPurchaseorderType() == 1;

            if (isUpdatingTransferStock) {
                stockTransferHeaderID = pdStockTransferHeader.getStockTransferHeaderID(trans, purchaseOrderHeader.getID());
                boolean result = stockTransferHelper.updateTransferStock(trans, line.getTotalQuantityCheckedIn(), -1, line.getProduct().getID(), line.getSize().getID(),
                        qualityGrade.getID(), stockTransferHeaderID, null, false, true, false, false, false);
                if (!result) {
                    // A false result from the transfer update is handed to the failure routine for
                    // that transfer header and grade.
                    receiveItemsInStockProcessing.handleFailureForStockTransfer(trans, stockTransferHeaderID, qualityGrade);
                }
            }

            // Calculation of AVGPP valuation price
            if (hasAVGPPValuation) {
                // The purchase order line is fully loaded only in this branch, because
                // computeAVGPP and the transport cost lookup need its details.
                if (qualityGrade.getStockValuationMethod() == 2) {
                    PurchaseOrderLine poLine = new PurchaseOrderLine(line.getID());
                    pdPurchaseOrderLine.load(trans, poLine);

                    long productID = line.getProduct().getID();
                    long sizeDefinitionID = line.getSize().getID();
                    long stockRoomID = stockroom.getID();
                    long qualityGradeID = qualityGrade.getID();
                    // -1 stands for a purchase order without a customer.
                    long customerID = (purchaseOrderHeader.getCustomer() != null ? purchaseOrderHeader.getCustomer().getID() : -1);
                    // Loads the header's currency object in place so computeAVGPP receives it with
                    // its details.
                    pdCurrency.load(trans, purchaseOrderHeader.getCurrency());

                    // This currency is the default currency of the country of the session's
                    // business unit plant, not the purchase order currency, which is passed to
                    // computeAVGPP separately.
                    long currencyID = HelperService.getIDByCode(trans, "COUNTRY", "COUNTRY_ID", "DEFAULTCURRENCY_ID", session.getCurrentBusinessUnit().getPlant().getCountry().getID());

                    // 0 when the line has no supplier ordering terms or they cannot be read.
                    int transportCostPerc = getTransportCostPerc(trans, poLine);

                    try {
                        receiveItemsInStockProcessing.computeAVGPP(trans, productID, sizeDefinitionID, qualityGradeID, stockRoomID, customerID, -1, stockResPerGradeID,
                                currencyID, reasonCodeID, stockTransaction.getID(), line.getTotalQuantityCheckedIn(), true, stockTransferHeaderID, isUpdatingTransferStock, poLine,
                                purchaseOrderHeader, purchaseOrderHeader.getCurrency(), stockroom, transportCostPerc,
                                qualityGrade.isNewGarment());
                    } catch (SQLException sqle) {
                        // An SQLException from the AVGPP computation is passed to the server
                        // exception handler instead of being declared by this method.
                        ExceptionHandlerServer.handle(sqle);
                    }
                }
            }

        }

        // Runs once after all lines so the purchase order is re-evaluated against the updated
        // received quantities.
        return receiveItemsInStockProcessing.updatePOForReceiveItemIntoStockPO(trans, purchaseOrderHeader, 0);
    }

    /**
     * Applies a signed correction to each history row and replays the receipt chain with that
     * delta. Example: checked in 10, correction -3: the history quantity becomes 7, stock at the
     * location drops by 3, the reservation's ordered quantity rises by 3 because a negative amount
     * is subtracted, and the stock transaction of -3 takes the location as its source.
     */
    public void correctCheckedInQuantities(Transaction trans, StockRoom stockroom, StockRoomLocation checkinLocationForStockRoom, int typeOfMerchandise, long reasonCodeID,
            List<DTOCheckinMonitorCorrections> lines) throws ServerArchipelException {

        // Returning early also guarantees that the header passed to the purchase order update
        // after the loop has been set.
        if (lines.isEmpty()) {
            return;
        }

        // After the loop this holds the header of the last correction line, and only that header
        // goes to the final purchase order update.
        PurchaseOrderHeader purchaseOrderHeader = null;

        for (DTOCheckinMonitorCorrections line : lines) {
            // Signed delta: negative lowers and positive raises every quantity touched below.
            int difference = line.getQTYToCorrect();

            // Update quantity in history
            pdReceiveInStockHistory.updateColumn(trans, "RECEIVEINSTOCKHISTORY", "QUANTITY", line.getID(), line.getQTYCheckedIn() + line.getQTYToCorrect());
            // Reloaded after the quantity update to obtain the row's reservation, purchase order
            // line and grade.
            ReceiveInStockHistory receiveInStockHistory = new ReceiveInStockHistory(line.getID());
            pdReceiveInStockHistory.loadInfo(trans, receiveInStockHistory);

            // The stock definition is derived from the reservation stored on the history row, not
            // looked up by product and size.
            long stockDefPerItemID = pdStockDefinitionPerItem.getStockDefintionPerItemID(trans, receiveInStockHistory.getStockReservationPerGrade().getID());

            // A minimal header reached through the purchase order line, giving the type, number
            // and currency used below.
            purchaseOrderHeader = pdPurchaseOrderHeader.getPOHMinimalStockroomInfoForPOLine(trans, receiveInStockHistory.getPurchaseOrderLine().getID());

            // The delta is booked at the check-in location passed by the caller, not at the
            // location stored on the history row.
            createOrStoreStockQuantity(trans, receiveInStockHistory.getStockReservationPerGrade().getID(), checkinLocationForStockRoom, difference);

            // Same split as at check-in; here the uniqueness of the line is read from the purchase
            // order line instead of the request.
            if (purchaseOrderHeader.getPurchaseorderType() == 0) {
                updateStockReservationPerGrade(trans, receiveInStockHistory.getStockReservationPerGrade().getID(),
                        pdPurchaseOrderLine.isPOlineUnique(trans, receiveInStockHistory.getPurchaseOrderLine().getID()), difference);
            } else {
                long gradeIDForPOL = ABSUtil.toLong(pdQualityGrade.selectOneColumnGeneric(trans, "select pol.requestedgrade_id from purchaseorderline pol where pol.purchaseorderline_id = "
                        + receiveInStockHistory.getPurchaseOrderLine().getID()), 0);
                long stockResPerGradeIDForPOL = stockRoomService.createOrGetStockReservationPerGrade(trans, stockDefPerItemID, gradeIDForPOL, true);
                updateStockReservationPerGrade(trans, stockResPerGradeIDForPOL, pdPurchaseOrderLine.isPOlineUnique(trans, receiveInStockHistory.getPurchaseOrderLine().getID()), difference);
            }

            QualityGrade qualityGrade = new QualityGrade(receiveInStockHistory.getQualityGrade().getID());
            pdQualityGrade.loadInfo(trans, qualityGrade);

            long transactionTypeID = -1;
            if (qualityGrade.isNewGarment()) {
                // Codes 1005 and 1006 separate corrections from the 1000/1001 receipt codes, again
                // by whether the grade is a new garment.
                transactionTypeID = AppServer.getInstance().getTransactionTypeID("1005", session.getLocale());
            } else {
                transactionTypeID = AppServer.getInstance().getTransactionTypeID("1006", session.getLocale());
            }

            // A negative delta makes the location the source of the transaction; zero or positive
            // makes it the destination.
            StockTransaction stockTransaction = createStockTransaction(trans, purchaseOrderHeader, reasonCodeID, checkinLocationForStockRoom, difference, stockDefPerItemID,
                    receiveInStockHistory.getStockReservationPerGrade().getID(), qualityGrade, transactionTypeID);

            // The supplier reference number is stored as text in the field that holds the delivery
            // note number at check-in.
            stockRoomService.createOrStorePurchaseOrderStockTransaction(trans, stockTransaction.getID(), receiveInStockHistory.getPurchaseOrderLine().getID(), difference,
                    String.valueOf(line.getSupplierReferenceNumber()));

            Object purchasePriceObject = pdQualityGrade.selectOneColumnGeneric(trans, "select pol.purchaseprice from purchaseorderline pol where pol.purchaseorderline_id = "
                    + receiveInStockHistory.getPurchaseOrderLine().getID());


            // As at check-in, a null price counts as 0.
            double purchasePrice = (purchasePriceObject == null ? 0 : ((BigDecimal) purchasePriceObject).doubleValue());

            // FIFO valuation receives the signed delta, so a negative correction is valued as a
            // reduction.
            receiveItemsInStockProcessing.processingForFIFOValuation(trans, false, difference, null, purchaseOrderHeader.getPurchaseOrderNumber(), purchasePrice, purchaseOrderHeader.getCurrency().getID(),
                    stockDefPerItemID, receiveInStockHistory.getStockReservationPerGrade(), qualityGrade);

            // Adding a negative delta lowers the line's received quantity by the corrected amount.
            pdQualityGrade.updateByAddingToColumn(trans, "PURCHASEORDERLINE", "PURCHASEORDERLINE_ID", receiveInStockHistory.getPurchaseOrderLine().getID(), "QUANTITYRECEIVED", difference);

            // Mark the RISH as checked out completely when the corrected quantity equals the prepared quantity
            if ((line.getQTYCheckedIn() + line.getQTYToCorrect()) == (line.getQTYPrepared())) {
                // Example: checked in 10, correction -2, prepared 8 gives 8 == 8, so the row is
                // flagged; the flag is only ever set here, never cleared.
                pdReceiveInStockHistory.updateCheckedOutCompletely(trans, receiveInStockHistory.getID(), 1);
            }
        }

        receiveItemsInStockProcessing.updatePOForReceiveItemIntoStockPO(trans, purchaseOrderHeader, 0);
    }

    /**
     * For each requested work order line, walks the history rows for one purchase order line and
     * reservation at the check-in location and takes from each its unprepared quantity. Example:
     * request 12, row A checked in 10 with 4 prepared gives 6, so A is flagged and 6 remain; row B
     * with 8 available gives 6, B stays open and the loop stops.
     */
    public void prepareWOsBasedOnCheckedInQuantities(Transaction trans, StockRoom stockroom, StockRoomLocation checkinLocationForStockRoom, long purchaseOrderLineID,
            long stockReservationPerGradeID, int typeOfMerchandise, List<DTOCheckinMonitorLinkedWOLines> lines) throws ServerArchipelException {

        for (DTOCheckinMonitorLinkedWOLines line : lines) {
            // The row list is reread for each work order line, and the prepared quantity is read
            // per row within the same transaction.
            List<DTOCheckinMonitorCorrections> receiveInStockHistoryLines = pdReceiveInStockHistory.getCheckinHistoryLines(trans, checkinLocationForStockRoom.getID(), purchaseOrderLineID,
                    stockReservationPerGradeID, true, false, -1);

            for (DTOCheckinMonitorCorrections receiveInStockHistory : receiveInStockHistoryLines) {
                // Get the qty of Received In Stock History line that is not prepared for WOs yet (nor for background update) (nor for emblems if emblem auto-prepared)
                int qtyToDistribute = receiveInStockHistory.getQTYCheckedIn() - pdWorkOrderLinePreparation.getQuantityPrepared(trans, false, receiveInStockHistory.getID());
                // When typeOfMerchandise is 4, emblem preparations also consume the row's
                // quantity.
                if (typeOfMerchandise == 4) {
                    qtyToDistribute = qtyToDistribute - pdWorkOrderLineEmblemPrep.getQuantityPrepared(trans, receiveInStockHistory.getID());
                }

                // Rows already fully consumed, or over-consumed and thus negative, are skipped.
                if (qtyToDistribute <= 0) {
                    continue;
                }

                // Takes no more than the work order line still needs and no more than this row has
                // left.
                int qtyForCurrentRISH = Math.min(line.getQtyToPrepare(), qtyToDistribute);

                // A positive emblem ID routes the quantity to emblem preparation; otherwise it
                // goes to the work order line preparation without setting a filled quantity.
                if (line.getWorkOrderLineEmblemID() > 0) {
                    createOrUpdateWorkOrderLineEmblemPrep(trans, line.getWorkOrderLineEmblemID(), receiveInStockHistory.getID(), qtyForCurrentRISH);
                } else {
                    createOrUpdateWorkOrderLinePreparation(trans, line.getWorkOrderLineID(), receiveInStockHistory.getID(), qtyForCurrentRISH, false);
                }

                // Check if RISH was fully distributed
                if (qtyForCurrentRISH == qtyToDistribute) {
                    // Flags the row once all its remaining quantity went to this work order line.
                    pdReceiveInStockHistory.updateCheckedOutCompletely(trans, receiveInStockHistory.getID(), 1);
                }

                // The remaining need is kept on the caller's DTO itself, so these objects are
                // changed by the call.
                line.setQtyToPrepare(line.getQtyToPrepare() - qtyForCurrentRISH);
                if (line.getQtyToPrepare() == 0) {
                    // Prepared all required quantity for the WO line
                    break;
                }
            }

            if (line.getQtyToPrepare() > 0) {
                // Raised when the rows run out before the request is met; the preparations written
                // earlier in this call went through the same transaction.
                throw new ServerArchipelException(res.getString("msgLineForWO") + " " + line.getWorkOrderNumber() + " " + res.getString("msgCouldNotBeFilled"));
            }
        }

    }

    /**
     * Distributes each requested put-away quantity over history rows as preparation that also
     * counts as filled, then moves that quantity from the check-in location to the chosen
     * location, possibly under another grade, and raises the filled quantities on back order and
     * work order records.
     */
    public void putAwayItemsBasedOnCheckedInQuantities(Transaction trans, StockRoom stockroom, StockRoomLocation checkinLocationForStockRoom, long stockReservationPerGradeID,
            int typeOfMerchandise, long reasonCodeID, List<DTOCheckinMonitorReplenishment> lines) throws ServerArchipelException {

        if (lines.isEmpty()) {
            return;
        }

        // Source grade and stock definition come from the reservation, so every line in the call
        // shares them.
        QualityGrade qualityGrade = pdStockReservationPerGrade.getSRGQuality(trans, stockReservationPerGradeID);
        long stockDefPerItemID = pdStockDefinitionPerItem.getStockDefintionPerItemID(trans, stockReservationPerGradeID);

        long transactionTypeID = -1;
        if (qualityGrade.isNewGarment()) {
            // Chosen once before the loop: 1020 for new-garment grades, 1021 otherwise, and used
            // for both the source and destination transactions.
            transactionTypeID = AppServer.getInstance().getTransactionTypeID("1020", session.getLocale());
        } else {
            transactionTypeID = AppServer.getInstance().getTransactionTypeID("1021", session.getLocale());
        }

        for (DTOCheckinMonitorReplenishment line : lines) {
            // Captured before the distribution loop counts the line's put-away quantity down to
            // zero; the stock moves and fill updates below use this original amount.
            int qtyToPutAway = line.getToPutAwayQty();

            // The put away quantity from the RISH line is automatically considered as prepared

            List<DTOCheckinMonitorCorrections> receiveInStockHistoryLines = pdReceiveInStockHistory.getCheckinHistoryLines(trans, checkinLocationForStockRoom.getID(),
                    line.getPurchaseOrderLineID(), stockReservationPerGradeID, true, false, -1);
            // Same walk as work order preparation, except every row's quantity goes to the work
            // order line preparation and never to emblems.
            for (DTOCheckinMonitorCorrections receiveInStockHistory : receiveInStockHistoryLines) {
                // Get the qty of Received In Stock History line that is not prepared for WOs yet (nor for background update) (nor for emblems if emblem auto-prepared)
                int qtyToDistribute = receiveInStockHistory.getQTYCheckedIn() - pdWorkOrderLinePreparation.getQuantityPrepared(trans, false, receiveInStockHistory.getID());
                if (typeOfMerchandise == 4) {
                    qtyToDistribute = qtyToDistribute - pdWorkOrderLineEmblemPrep.getQuantityPrepared(trans, receiveInStockHistory.getID());
                }

                if (qtyToDistribute <= 0) {
                    continue;
                }

                // Bounded by the line's remaining put-away quantity and by what the row still has.
                int qtyForCurrentRISH = Math.min(line.getToPutAwayQty(), qtyToDistribute);
                // Passing true also records the quantity as filled on a newly created preparation
                // and hands the same flag to the update of an existing one.
                createOrUpdateWorkOrderLinePreparation(trans, line.getWorkOrderLineID(), receiveInStockHistory.getID(), qtyForCurrentRISH, true);

                // Check if RISH was fully distributed
                if (qtyForCurrentRISH == qtyToDistribute) {
                    // Flags the row once it has been used up by this line.
                    pdReceiveInStockHistory.updateCheckedOutCompletely(trans, receiveInStockHistory.getID(), 1);
                }

                line.setToPutAwayQty(line.getToPutAwayQty() - qtyForCurrentRISH);
                if (line.getToPutAwayQty() == 0) {
                    // Prepared all required quantity for the WO line
                    break;
                }
            }

            if (line.getToPutAwayQty() > 0) {
                // No stock is moved for a line that cannot be fully covered, because the exception
                // is raised before the stock updates.
                throw new ServerArchipelException(res.getString("msgLineForWO") + " " + line.getWorkOrderNumber() + " " + res.getString("msgCouldNotBeFilled"));
            }

            // Update Stock Quantity of the source
            createOrStoreStockQuantity(trans, stockReservationPerGradeID, checkinLocationForStockRoom, -qtyToPutAway);

            // Create Stock transaction for the source (negative)
            createStockTransactionForPutAway(trans, reasonCodeID, checkinLocationForStockRoom, -qtyToPutAway, stockDefPerItemID, stockReservationPerGradeID, qualityGrade, transactionTypeID);

            // Update Stock Quantity of the destination
            long putAwayStockResPerGradeID = -1;
            // Set in both branches so the destination transaction always carries the grade
            // matching its reservation.
            QualityGrade putAwayGrade = null;
            // A put-away grade that is missing or equal to the source grade keeps the source
            // reservation; a different one needs its own reservation under the same stock
            // definition.
            if (line.getPutAwayGrade() != null && line.getPutAwayGrade().getID() != qualityGrade.getID()) {
                // Destination uses a different grade than the source
                long putAwayGradeID = line.getPutAwayGrade().getID();

                putAwayGrade = new QualityGrade(putAwayGradeID);
                pdQualityGrade.loadInfo(trans, putAwayGrade);

                // Gets or creates the reservation for the destination grade, so the moved quantity
                // changes grade but not product or size.
                putAwayStockResPerGradeID = stockRoomService.createOrGetStockReservationPerGrade(trans, stockDefPerItemID, putAwayGradeID, true);
            } else {
                putAwayGrade = qualityGrade;
                putAwayStockResPerGradeID = stockReservationPerGradeID;
            }

            // Only the ID is set on this location, and it is the only property the stock quantity
            // update and the put-away transaction read from it.
            StockRoomLocation putAwayLocation = new StockRoomLocation(line.getSelectedStockroomLocationID());
            // The destination gains exactly what the source lost, possibly under a different
            // reservation.
            createOrStoreStockQuantity(trans, putAwayStockResPerGradeID, putAwayLocation, qtyToPutAway);

            // Create Stock transaction for the destination (positive)
            createStockTransactionForPutAway(trans, reasonCodeID, putAwayLocation, qtyToPutAway, stockDefPerItemID, putAwayStockResPerGradeID, putAwayGrade, transactionTypeID);

            // Stock transactions has been done, now update Back Order & Work Order

            // Updating quantity filled for BackOrderExecutionWOL

            pdStockTransaction.updateByAddingToColumn(trans, "BACKORDEREXECUTIONWOL", "BACKORDEREXECUTIONWOL_ID", line.getBackOrderExecutionWolID(), "QUANTITYFILLED", qtyToPutAway);

            // Updating quantity filled for BackOrderWOL

            pdStockTransaction.updateByAddingToColumn(trans, "BACKORDERWOL", "BACKORDERWOL_ID", line.getBackOrderWolID(), "QUANTITYFILLED", qtyToPutAway);

            // Updating quantity filled for WOL
            pdWorkOrderLine.updateQuantityFilledAndCompletionDate(trans, line.getWorkOrderLineID(), qtyToPutAway);
            // Updating status of the WO, if applicable

            pdWorkOrder.updateWorkOrderStatus(trans, line.getWorkOrderID());
        }
    }

    // Create/Update the Preparation per WOLine with associated history line at the time of Preparation and corrections
    private void createOrUpdateWorkOrderLinePreparation(Transaction trans, long workOrderLineID, long receiveInStockHistoryID, int qtyForCurrentRISH, boolean updateAlsoQtyFilled)
            throws ServerArchipelException {
        // Existing rows are looked up by the pair of work order line and history row, so repeated
        // calls for the same pair update one record instead of adding a second.
        boolean existsPreparation = pdWorkOrderLinePreparation.existsWorkOrderLinePreparation(trans, workOrderLineID, receiveInStockHistoryID);

        if (existsPreparation) {
            // The existing record is updated with this call's quantity, and the filled quantity is
            // passed along only on the put-away path.
            pdWorkOrderLinePreparation.updateQtyPrepared(trans, workOrderLineID, receiveInStockHistoryID, qtyForCurrentRISH, true, updateAlsoQtyFilled);
        } else {
            WorkOrderLinePreparation workOrderLinePreparation = new WorkOrderLinePreparation();
            // The history row ID becomes the record's ID, with the work order line set alongside
            // it, so each record is tied to the row it draws from.
            workOrderLinePreparation.setID(receiveInStockHistoryID);
            workOrderLinePreparation.setWorkOrderLine(new WorkOrderLine(workOrderLineID));
            workOrderLinePreparation.setQtyPrepared(qtyForCurrentRISH);
            // Only put-away treats prepared quantity as filled at creation; work order preparation
            // leaves the filled quantity unset.
            if (updateAlsoQtyFilled) {
                workOrderLinePreparation.setQtyFilled(qtyForCurrentRISH);
            }

            pdWorkOrderLinePreparation.create(trans, workOrderLinePreparation);
        }
    }

    // Create/Update the Preparation per WOLineEmblem with associated history line at the time of Preparation and corrections
    private void createOrUpdateWorkOrderLineEmblemPrep(Transaction trans, long workOrderLineEmblemID, long receiveInStockHistoryID, int qtyForCurrentRISH) throws ServerArchipelException {
        // Same create-or-update rule as for work order lines, keyed by the emblem ID and the
        // history row.
        boolean existsPreparation = pdWorkOrderLineEmblemPrep.existsWorkOrderLineEmblemPrep(trans, workOrderLineEmblemID, receiveInStockHistoryID);

        if (existsPreparation) {
            pdWorkOrderLineEmblemPrep.updateQtyPrepared(trans, workOrderLineEmblemID, receiveInStockHistoryID, qtyForCurrentRISH, true);
        } else {
            WorkOrderLineEmblemPrep workOrderLineEmblemPrep = new WorkOrderLineEmblemPrep();
            // As for work order line preparations, the new record takes the history row ID as its
            // ID.
            workOrderLineEmblemPrep.setID(receiveInStockHistoryID);
            workOrderLineEmblemPrep.setWorkOrderLineEmblem(new WorkOrderLineEmblem(workOrderLineEmblemID));
            workOrderLineEmblemPrep.setQtyPrepared(qtyForCurrentRISH);

            pdWorkOrderLineEmblemPrep.create(trans, workOrderLineEmblemPrep);
        }
    }

    /**
     * Returns the transport charge percentage of the line's supplier ordering terms, or 0 when the
     * line has none or reading them fails, in which case the error is only logged.
     */
    private int getTransportCostPerc(Transaction trans, PurchaseOrderLine poLine) {
        if (poLine.getSupplierOrderingTerms() != null) {
            try {
                return pdAggSupplierOrderingTerms.getTransportChargePercentage(trans, poLine.getSupplierOrderingTerms().getID());
            } catch (ServerArchipelException sae) {
                ExceptionHandlerServer.handleWithLogOnly(sae, "Error reading Agg Supplier Ordering Terms");
                return 0;
            }
        }

        return 0;
    }

    /**
     * Records one receipt line with its receipt and delivery note numbers, the location codes and
     * the reservation it went into; preparation and correction later read and consume these rows.
     */
    private void createReceiveInStockHistory(Transaction trans, PurchaseOrderHeader purchaseOrderHeader, StockRoom stockroom, long reasonCodeID, long receiptNumber,
            String supplierDelNoteNumber, StockRoomLocation checkInLocation, DTOPurchaseOrderLine line, long stockResPerGradeID, QualityGrade qualityGrade,
            StockTransaction stockTransaction) throws ServerArchipelException {

        // The quantity is the line's total checked in and the document number is the purchase
        // order number.
        ReceiveInStockHistory receiveInStockHistory = new ReceiveInStockHistory(session.getCurrentBusinessUnit(), stockroom, new ReasonCode(reasonCodeID), null,
                new Product(line.getProduct().getID()), new SizeDefinition(line.getSize().getID()), qualityGrade, false, 0, 0, line.getTotalQuantityCheckedIn(),
                purchaseOrderHeader.getPurchaseOrderNumber());

        receiveInStockHistory.setWorkstationCode(session.getWorkstationCode());
        receiveInStockHistory.setSupplierDelNoteNumber(supplierDelNoteNumber);
        receiveInStockHistory.setReceiptNumber(receiptNumber);
        // Row, location and area codes are copied as text next to the location reference.
        receiveInStockHistory.setRowCode(checkInLocation.getRowCode());
        receiveInStockHistory.setLocationCode(checkInLocation.getLocationCode());
        receiveInStockHistory.setAreaCode(checkInLocation.getAreaCode());
        // Takes the type of the transaction just created, so history and transaction stay paired.
        receiveInStockHistory.setTransactionType(stockTransaction.getTransactionType());

        receiveInStockHistory.setPurchaseOrderLine(new PurchaseOrderLine(line.getID()));
        receiveInStockHistory.setStockReservationPerGrade(new StockReservationPerGrade(stockResPerGradeID));
        receiveInStockHistory.setStockRoomLocation(checkInLocation);
        // New rows start as not consumed; correction, preparation and put-away set the flag to 1
        // once a row is used up.
        receiveInStockHistory.setCheckedOutCompletely(0);

        pdReceiveInStockHistory.create(trans, receiveInStockHistory);
    }

    /**
     * Builds and stores one stock transaction for a receipt or correction. Document type is 2 for
     * purchase order type 0 and 1 otherwise, with prefix "Z" or "E" only when the module flag is
     * set. The price comes from the stockroom valuation of this single reservation.
     */
    private StockTransaction createStockTransaction(Transaction trans, PurchaseOrderHeader purchaseOrderHeader, long reasonCodeID, StockRoomLocation checkInLocation, int quantity,
            long stockDefPerItemID, long stockResPerGradeID, QualityGrade qualityGrade, long transactionTypeID) throws ServerArchipelException {

        // One clock reading feeds both the date and the timestamp so they always agree.
        long time = System.currentTimeMillis();

        int documentType = -1;
        if (purchaseOrderHeader.getPurchaseorderType() == 0) {
            documentType = 2;
        } else {
            documentType = 1;
        }

        String documentNumberPrefix = null;
        if (hasHTSSTOCKTRANSACTIONS) {
            if (purchaseOrderHeader.getPurchaseorderType() == 0) {
                documentNumberPrefix = "Z";
            } else {
                documentNumberPrefix = "E";
            }
        }

        ArrayList<ProductSizeQuality> pvList = new ArrayList<ProductSizeQuality>();
        ProductSizeQuality psq = new ProductSizeQuality();

        psq.setStockReservationPerGrade_ID(stockResPerGradeID);
        psq.setStockDefinitionPerItem_ID(stockDefPerItemID);
        psq.setValuationMethod(qualityGrade.getStockValuationMethod());

        pvList.add(psq);

        // The valuation is requested for a one-element list holding this reservation, stock
        // definition and valuation method.
        StockValueDTO valueDTO = pdStockRoom.getProductValue(trans, pvList, -1, false);

        long fromStockRoomLocationID = -1;
        long toStockRoomLocationID = -1;
        // Example: quantity -3 gives source = location ID and destination = -1; quantity 0 is
        // treated as an inbound movement.
        if (quantity >= 0) {
            toStockRoomLocationID = checkInLocation.getID();
        } else {
            fromStockRoomLocationID = checkInLocation.getID();
        }

        StockTransaction stockTransaction = new StockTransaction(stockResPerGradeID, new Date(time), reasonCodeID, transactionTypeID, false, new Timestamp(time), fromStockRoomLocationID,
                toStockRoomLocationID, documentType, purchaseOrderHeader.getPurchaseOrderNumber(), documentNumberPrefix, qualityGrade.getStockValuationMethod(), valueDTO.getCalculationPrice(),
                null, quantity);

        pdStockTransaction.create(trans, stockTransaction);
        return stockTransaction;
    }

    /**
     * Put-away variant: document type 0, document number 0, and prefix "L" only when the module
     * flag is set; the price and direction rules match the receipt version.
     */
    private StockTransaction createStockTransactionForPutAway(Transaction trans, long reasonCodeID, StockRoomLocation checkInLocation, int quantity, long stockDefPerItemID,
            long stockResPerGradeID, QualityGrade qualityGrade, long transactionTypeID) throws ServerArchipelException {

        long time = System.currentTimeMillis();

        int documentType = 0;

        String documentNumberPrefix = null;
        if (hasHTSSTOCKTRANSACTIONS) {
            documentNumberPrefix = "L";
        }

        ArrayList<ProductSizeQuality> pvList = new ArrayList<ProductSizeQuality>();
        ProductSizeQuality psq = new ProductSizeQuality();

        psq.setStockReservationPerGrade_ID(stockResPerGradeID);
        psq.setStockDefinitionPerItem_ID(stockDefPerItemID);
        psq.setValuationMethod(qualityGrade.getStockValuationMethod());

        pvList.add(psq);

        StockValueDTO valueDTO = pdStockRoom.getProductValue(trans, pvList, -1, false);

        long fromStockRoomLocationID = -1;
        long toStockRoomLocationID = -1;
        if (quantity >= 0) {
            toStockRoomLocationID = checkInLocation.getID();
        } else {
            fromStockRoomLocationID = checkInLocation.getID();
        }

        StockTransaction stockTransaction = new StockTransaction(stockResPerGradeID, new Date(time), reasonCodeID, transactionTypeID, false, new Timestamp(time), fromStockRoomLocationID,
                toStockRoomLocationID, documentType, 0L, documentNumberPrefix, qualityGrade.getStockValuationMethod(), valueDTO.getCalculationPrice(), null, quantity);

        pdStockTransaction.create(trans, stockTransaction);
        return stockTransaction;
    }

    /**
     * Lowers the unique or non-unique ordered quantity and never lets it drop below 0. Example:
     * ordered 5, quantity 8 gives -3, stored as 0. A negative quantity from a correction raises
     * the ordered quantity instead.
     */
    private void updateStockReservationPerGrade(Transaction trans, long stockResPerGradeID, boolean unique, int quantity) throws ServerArchipelException {
        StockReservationPerGrade stockReservationPerGrade = new StockReservationPerGrade(stockResPerGradeID);
        pdStockReservationPerGrade.loadInfo(trans, stockReservationPerGrade);

        if (unique) {
            stockReservationPerGrade.setQtyUniqueOrdered(stockReservationPerGrade.getQtyUniqueOrdered() - quantity);
            if (stockReservationPerGrade.getQtyUniqueOrdered() < 0) {
                stockReservationPerGrade.setQtyUniqueOrdered(0L);
            }
        } else {
            stockReservationPerGrade.setQtyNonUniqueOrdered(stockReservationPerGrade.getQtyNonUniqueOrdered() - quantity);
            if (stockReservationPerGrade.getQtyNonUniqueOrdered() < 0) {
                stockReservationPerGrade.setQtyNonUniqueOrdered(0L);
            }
        }

        pdStockReservationPerGrade.store(trans, stockReservationPerGrade);
    }

    /**
     * Applies a signed change to the non-unique quantity of one reservation at one location; this
     * is the column used whether the line is unique or not. Example: existing 4 with +3 updates by
     * 3; existing 4 with -6 would give -2, so the quantity is set to 0 instead.
     */
    private void createOrStoreStockQuantity(Transaction trans, long stockResPerGradeID, StockRoomLocation checkInLocation, int qtyNonUnique) throws ServerArchipelException {
        /* create or store stock quantity */
        long existingStockQuantityNonUnique = 0;
        try {
            // Reads the current QTYNONUNIQUE through the generic lookup; any exception from it is
            // taken to mean the row does not exist yet.
            existingStockQuantityNonUnique = HelperService.getIDByCode(trans, "STOCKQUANTITY", "QTYNONUNIQUE", "STOCKRESERVATIONPERGRADE_ID", stockResPerGradeID, "STOCKROOMLOCATION_ID",
                    checkInLocation.getID());
        } catch (Exception ex) {
            // A missing row is created only for a positive amount; a zero or negative change on a
            // missing row writes nothing.
            if (qtyNonUnique > 0) {
                StockQuantity stockQuantity = new StockQuantity(stockResPerGradeID);
                stockQuantity.setStockReservationPerGrade(new StockReservationPerGrade(stockResPerGradeID));
                stockQuantity.setStockRoomLocation(checkInLocation);
                stockQuantity.setQtyNonUnique(qtyNonUnique);
                pdStockQuantity.create(trans, stockQuantity);
            }
            return;
        }

        // The boolean passed to the DAO differs between adding the delta and setting 0.
        if (existingStockQuantityNonUnique + qtyNonUnique > 0) {
            pdStockQuantity.updateQtyNONUniqueSQ(trans, stockResPerGradeID, qtyNonUnique, checkInLocation.getID(), true);
        } else {
            // Resulting quantity would not be positive: reset it to zero
            pdStockQuantity.updateQtyNONUniqueSQ(trans, stockResPerGradeID, 0, checkInLocation.getID(), false);
        }
    }

    /**
     * Ship-to 0 and 1 use the caller's check-in location. 2 uses a location whose row code is the
     * purchase order number and whose location code is the delivery point customer's number, in
     * the stockroom's customer check-in area. 3 uses the purchase order number with location code
     * "ADDRESS" in the special check-in area. Other values return null.
     */
    private StockRoomLocation determineCheckInLocation(Transaction trans, PurchaseOrderHeader purchaseOrderHeader, StockRoom stockroom, StockRoomLocation checkinLocationForStockRoom)
            throws ServerArchipelException {
        StockRoomLocation checkInLocation = null;
        switch (purchaseOrderHeader.getShipTo()) {
            case 0:
            case 1:
                checkInLocation = checkinLocationForStockRoom;
                break;
            case 2:
                checkInLocation = createOrGetCheckInLocation(trans, stockroom, String.valueOf(purchaseOrderHeader.getPurchaseOrderNumber()), String.valueOf(purchaseOrderHeader
                        .getDeliveryPointLinkId().getCustomer().getNumber()), stockroom.getCheckinAreaCust());
                break;
            case 3:
                checkInLocation = createOrGetCheckInLocation(trans, stockroom, String.valueOf(purchaseOrderHeader.getPurchaseOrderNumber()), "ADDRESS", stockroom.getCheckinAreaSpec());
                break;
            default:
                break;
        }
        return checkInLocation;
    }

    /**
     * Looks the location up by stockroom and the three codes and creates it only when missing, so
     * repeated receipts for the same purchase order reuse one location. New ones get location type
     * 13 and are marked as overflow locations.
     */
    private StockRoomLocation createOrGetCheckInLocation(Transaction trans, StockRoom stockroom, String rowCode, String locationCode, String areaCode) throws ServerArchipelException {
        StockRoomLocation checkInLocation = pdStockRoomLocation.getStockRoomLocation(trans, stockroom.getID(), rowCode, locationCode, areaCode);
        if (checkInLocation == null) {
            // create new checkin location;
            checkInLocation = new StockRoomLocation();
            checkInLocation.setStockRoom(stockroom);
            checkInLocation.setRowCode(rowCode);
            checkInLocation.setLocationCode(locationCode);
            checkInLocation.setAreaCode(areaCode);
            checkInLocation.setLocationType(new LocationType(13L));
            checkInLocation.setOverflowLocation(true);
            pdStockRoomLocation.create(checkInLocation);
        }
        return checkInLocation;
    }
}
