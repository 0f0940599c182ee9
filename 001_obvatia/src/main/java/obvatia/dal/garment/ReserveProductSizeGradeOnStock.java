/*
 * Reserves stock for work order lines and their emblems, and releases it again, by changing the
 * per-grade reservation counters on stock records and writing matching line reservation rows in
 * the caller's Transaction. For a garment line, makeWorkOrderLineReservation checks the line and
 * gathers settings, reserveProductSizeGradeOnStock builds the stockroom list and the ownership,
 * uniqueness and grade priority lists, and makeReservations walks them taking what is available.
 * Whatever is left goes to a back order (advanced purchasing), to a phase-in conversion product,
 * or is forced onto the purchase stockroom by reserveQuantityRemaining. Emblem lines follow a
 * simpler path over non-unique stock only. Module flags read in the constructor are shared by
 * every method.
 */
package obvatia.dal.garment;

import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductConversionSize;
import obvatia.bl.garment.BackOrderWOLE;
import obvatia.bl.garment.DTOStockRoom;
import obvatia.bl.garment.OOSAction;
import obvatia.bl.garment.OOSRestriction;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomServicingBU;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.bl.garment.WorkOrderLineEmblemReservation;
import obvatia.bl.garment.WorkOrderLineModification;
import obvatia.bl.garment.WorkOrderLineReservation;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SupplierProduct;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDProductConversion;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.product.IPDSupplierProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.OutOfServiceException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * One instance holds the session, a locale bundle and plant-level flags, so its behaviour follows
 * the plant it was built for; reloadSettings refreshes only the picking flag, and the module flags
 * keep their constructor values.
 */
public class ReserveProductSizeGradeOnStock extends MethodObject {

    /**
     * Bundle for the session locale; every exception and log text in this class is built from its
     * keys, and being transient it is not serialized with the object.
     */
    private transient ABSResourceBundle res = null;

    // Persistent Dependencies
    IPDStockRoomServicingBU pdStockRoomServicingBU;
    /**
     * Data access objects for every read and write below; each call is given the caller's
     * Transaction so all counter and row changes of one reservation commit or roll back together.
     */
    IPDStockReservationPerGrade pdStockReservationPerGrade;
    IPDWorkOrderLineReservation pdWorkOrderLineReservation;
    Session session;
    IPDStockDefinitionPerItem pdStockDefinitionPerItem;
    IPDQualityGrade pdQualityGrade;
    IPDProduct pdProduct;
    IPDCustomer pdCustomer;
    IPDWorkOrderLineEmblemReservation pdWorkOrderLineEmblemReservation;
    IPDEmblemTemplateLine pdEmblemTemplateLine;
    IPDSizeDefinition pdSizeDefinition;
    IPDStockQuantity pdStockQuantity;
    IPDProductListPerCustomer pdProductListPerCustomer;
    IPDStockRoom pdStockRoom;
    IPDWorkOrderLineEmblem pdWorkOrderLineEmblem;
    IPDWorkOrderLine pdWorkOrderLine;
    IPDSupplierProduct pdSupplierProduct;
    IPDProductConversion pdProductConversion;
    IPDBackOrderAllocationWOL pdBackOrderAllocationWOL;
    IPDBackOrderAllocationWOLE pdBackOrderAllocationWOLE;
    /**
     * Created in the constructor and used only on the advanced-purchasing paths, where remaining
     * or released quantities move to or from back orders instead of reservations.
     */
    BackOrderProcessing backOrderProcessing;
    IPDBackOrderWOLE pdBackOrderWOLE;

    /**
     * When true, line reservation, decrease and emblem methods return without touching stock; it
     * stays false when the setting lookup throws, because the exception is only logged.
     */
    boolean useWorkOrderPicking;

    /**
     * Plant has the "MAG" module; the emblem reservation, delete and decrease methods do nothing
     * without it.
     */
    boolean useStockroomModule;
    /**
     * Enables retrying leftover quantity on a phase-in conversion product in
     * reserveQuantityRemaining.
     */
    boolean hasPHASEINOUTPLPC;
    /**
     * Switches the leftover path from forced reservation to back orders, makes decreases release
     * back orders first, and leaves new stock definitions without a default supplier.
     */
    boolean hasAdvancedPurchasing;

    /**
     * Default for the out-of-service restriction checks when makeWorkOrderLineReservation is
     * called without an explicit flag.
     */
    boolean hasPSPOOSonGivenPlant;

    /**
     * Uses the plant of the session's current business unit for all settings and module checks.
     */
    public ReserveProductSizeGradeOnStock(Session _currentSession) {
        this(_currentSession, _currentSession.getCurrentBusinessUnit().getPlant());
    }

    /**
     * Each setting is read in its own try block, so one failing lookup leaves only that flag false
     * while the others still load; failures are logged, never thrown.
     */
    public ReserveProductSizeGradeOnStock(Session _currentSession, Plant _plant) {
        this.session = _currentSession;
        res = ABSResourceBundle.getBundle("ServerMessages_Res", _currentSession.getLocale());
        try {
            this.useWorkOrderPicking = AppServer.getInstance().getBooleanSettingValue(_plant, "USEWORKORDERPICKING");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        useStockroomModule = false;
        try {
            useStockroomModule = AppServer.getInstance().hasModule(_plant.getCode(), "MAG");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        hasPHASEINOUTPLPC = false;
        try {
            hasPHASEINOUTPLPC = AppServer.getInstance().hasModule(_plant.getCode(), "PHASEINOUTPLPC");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }

        hasAdvancedPurchasing = false;
        try {
            hasAdvancedPurchasing = AppServer.getInstance().hasModule(_plant.getCode(), "ADVANCEDPURCHASING");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }

        hasPSPOOSonGivenPlant = false;
        try {
            hasPSPOOSonGivenPlant = AppServer.getInstance().hasModule(_plant.getCode(), "PSPOOS");

        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }

        backOrderProcessing = new BackOrderProcessing();


    }

    /**
     * Only USEWORKORDERPICKING is reread for the other plant; the module flags and PSPOOS default
     * stay as read in the constructor.
     */
    public void reloadSettings(Plant otherPlant) throws Exception {
        try {
            this.useWorkOrderPicking = AppServer.getInstance().getBooleanSettingValue(otherPlant, "USEWORKORDERPICKING");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }


    }

    /*
     * Reserves the extra quantity when the open quantity of the line grew,
     * otherwise releases the given quantity from the reservations.
     */
    public void updateWorkOrderLineReservation(Transaction _currentTrans,
            WorkOrderLine _prevWorkOrderLine,
            WorkOrderLine _currentWorkOrderLine,
            WorkOrder _workorder) throws Exception {

        // Delegates with both updates on and zero decrease and cancel amounts; without advanced
        // purchasing the decrease branch then releases nothing, because decreaseQuantityReserved
        // stops while its quantity is not above zero.
        updateWorkOrderLineReservation(_currentTrans, _prevWorkOrderLine,
                _currentWorkOrderLine,
                _workorder, true, true, 0, 0);

    }

    public void updateWorkOrderLineReservation(Transaction _currentTrans,
            WorkOrderLine _prevWorkOrderLine,
            WorkOrderLine _currentWorkOrderLine,
            WorkOrder _workorder,
            boolean updateWorkOrderLineReservation,
            boolean updateStockReservationPerGrade,
            long decreaseQty,
            long qtyCancelledOnWOL) throws Exception {
        // With work order picking no reservation is kept, so neither branch applies.
        if (this.useWorkOrderPicking) {
            return;
        }

        // Compares open quantities, ordered minus cancelled. Example: previous 10 ordered and 2
        // cancelled gives 8 open, current 15 ordered and 2 cancelled gives 13, so the grow branch
        // runs.
        if ((_prevWorkOrderLine.getQuantityOrdered() - _prevWorkOrderLine.getQuantityCancelled()) < (_currentWorkOrderLine.getQuantityOrdered() - _currentWorkOrderLine.getQuantityCancelled())) {
            // Rewrites the caller's current line to hold only the difference, 15 - 10 = 5 ordered
            // and 2 - 2 = 0 cancelled in the example, so makeWorkOrderLineReservation reserves
            // just the extra 5 open pieces.
            _currentWorkOrderLine.setQuantityOrdered(_currentWorkOrderLine.getQuantityOrdered() - _prevWorkOrderLine.getQuantityOrdered());
            _currentWorkOrderLine.setQuantityCancelled(_currentWorkOrderLine.getQuantityCancelled() - _prevWorkOrderLine.getQuantityCancelled());
            makeWorkOrderLineReservation(_currentTrans, _currentWorkOrderLine, _workorder);
        } else {
            //workOrderLine has been cancelled or receipts decrease
            if (hasAdvancedPurchasing) {
                // With advanced purchasing the back order is reduced first; its result replaces
                // decreaseQty and also becomes the cancelled amount, so reservation rows and stock
                // counters are lowered by the same remainder.
                decreaseQty = backOrderProcessing.decreaseBackOrderWOLQuantityReserved(_currentTrans,
                        _currentWorkOrderLine.getID(), (int) decreaseQty);
                qtyCancelledOnWOL = decreaseQty;
            }

            // Without advanced purchasing the given quantity is always released; with it, only
            // when the back order call handed back a positive amount.
            if (!hasAdvancedPurchasing || decreaseQty > 0) {
                decreaseQuantityReserved(_currentTrans, _currentWorkOrderLine.getID(), decreaseQty, updateWorkOrderLineReservation, updateStockReservationPerGrade, qtyCancelledOnWOL);
            }
        }

    }

    public void makeWorkOrderLineReservation(Transaction _currentTrans,
            WorkOrderLine _workorderline,
            WorkOrder _workorder) throws Exception {
        // Uses the PSPOOS module flag of the constructor's plant for the out-of-service checks.
        makeWorkOrderLineReservation(_currentTrans, _workorderline, _workorder, hasPSPOOSonGivenPlant);
    }

    public void makeWorkOrderLineReservation(Transaction _currentTrans,
            WorkOrderLine _workorderline,
            WorkOrder _workorder, boolean hasPSPOOS) throws Exception {

        // Only lines whose product records passive stock, on work orders with deliverFrom 2, a
        // status other than "05" and no picking, get a reservation; anything else returns
        // silently.
        if (pdProduct.isRecordPassiveStock(_currentTrans, _workorderline.getProduct().getID()) &&
                _workorder.getDeliverFrom() == 2L
                && !_workorder.getStatus().getCode().equals("05") &&
                !useWorkOrderPicking) {

            //delivery orders need no reservation
            if (_workorder.getOrigin() == 12) {
                return;
            }

            // addModif becomes true when any modification is not stock with standard size; unique
            // stock then first tries the unique-with-modification counter in makeReservations.
            boolean addModif = false;
            ArrayList workOrderLineModifications = _workorderline.getAllWorkOrderLineModification();
            if (workOrderLineModifications != null && workOrderLineModifications.size() > 0) {
                for (Iterator it = workOrderLineModifications.iterator(); it.hasNext();) {
                    WorkOrderLineModification wolm = (WorkOrderLineModification) it.next();
                    if (!wolm.isStockWithStandardSize()) {
                        addModif = true;
                    }
                }
            }

            // custRelated needs customer, product, size and finishing method all set; when it
            // stays false the customer id passed on is -1, which limits the search to general
            // stock.
            boolean custRelated = false;

            if (_workorder.getCustomer() != null && _workorderline.getProduct() != null && _workorderline.getSizeDefinition() != null
                    && _workorderline.getFinishingMethod() != null) {
                custRelated = pdProductListPerCustomer.getPLPCCustomerRelated(_currentTrans, _workorder.getCustomer().getID(), _workorderline.getProduct().getID(), _workorderline.getSizeDefinition().getID(), _workorderline.getFinishingMethod().getID());
            }


            boolean useLocations = false;

            // STORENONUNIQUEPERLOCATION decides whether non-unique availability is taken from the
            // location quantities of getAvailableStockQuantity.
            useLocations = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "STORENONUNIQUEPERLOCATION");

            // The processing stockroom becomes the preferred one; -1 means none and also makes the
            // back order setting below stay 0.
            StockRoom preferredStockRoom = _workorder.getProcessingStockRoom();
            long preferredStockRoomId = (preferredStockRoom != null) ? preferredStockRoom.getID() : -1;

            // Only with advanced purchasing and a preferred stockroom is this read from that
            // stockroom; value 1 makes makeReservations subtract back order allocations from
            // available stock.
            int includeBackOrderInAvailableCalc = 0;
            if (hasAdvancedPurchasing && preferredStockRoomId > 0) {
                DTOStockRoom dtoStockRoom = pdStockRoom.getStockroomInfoForWOReplenishment(_currentTrans, preferredStockRoomId);
                includeBackOrderInAvailableCalc = dtoStockRoom.getBackOrdersInAvailableCalc();
            }


            boolean useStockRoomPriority = false;

            // Read from the session's business unit plant, not from the plant given to the
            // constructor.
            useStockRoomPriority = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "USESTOCKROOMPRIORITY");

            //stockroom priority is never used for these origins
            if (_workorder.getOrigin() == 8 || _workorder.getOrigin() == 9) {
                useStockRoomPriority = false;
            }

            // The quantity passed is the open quantity, ordered minus cancelled; after the grow
            // branch of updateWorkOrderLineReservation that is only the increase.
            reserveProductSizeGradeOnStock(_currentTrans,
                    _workorder,
                    _workorderline.getID(),
                    _workorderline.getProduct().getID(),
                    _workorderline.getSizeDefinition().getID(),
                    _workorderline.getRequestedGrade(),
                    _workorderline.isCodeUniquely(), addModif,
                    (_workorderline.getQuantityOrdered() - _workorderline.getQuantityCancelled()),
                    custRelated ? _workorder.getCustomer().getID() : -1, preferredStockRoomId, includeBackOrderInAvailableCalc,
                    useStockRoomPriority, useLocations, hasPSPOOS);
        }

    }

    /**
     * Prepares everything makeReservations iterates over: stockrooms, purchase stockroom,
     * settings, effective customer and the ordered ownership, uniqueness and grade lists.
     */
    private void reserveProductSizeGradeOnStock(Transaction _currentTrans,
            WorkOrder _workOrder,
            long _workorderlineId,
            long _productId,
            long _sizeDefinitionId,
            QualityGrade _requestedGrade,
            boolean _codeUniquely, boolean modifyYN,
            long _quantity,
            long _customerId, long preferredStockRoomId, int includeBackOrderInAvailableCalc,
            boolean useStockRoomPriority, boolean useLocations, boolean hasPSPOOS) throws Exception {

        // Merchandise type 4 sets the emblem flag, which changes the stockroom list and the error
        // raised when none is found.
        boolean emblem = pdProduct.getTypeOfMerchandise(_currentTrans, _productId) == 4;

        ArrayList<StockRoom> stockrooms = null;
        // The work order's business unit is preferred; the session's current one is used when the
        // order or its unit is missing.
        long bu_ID = -1;
        if (_workOrder != null && _workOrder.getBusinessUnit() != null) {
            bu_ID = _workOrder.getBusinessUnit().getID();
        } else {
            bu_ID = session.getCurrentBusinessUnit().getID();
        }

        // The order of this list is the order in which makeReservations searches stockrooms, so
        // priority and the preferred stockroom decide where stock is taken first.
        stockrooms = pdStockRoomServicingBU.loadAllForReservation(_currentTrans, bu_ID, false, emblem, preferredStockRoomId, useStockRoomPriority);

        int settingReserveUnfinishedSize = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "RESERVEUNFINISHEDSIZE");

        boolean settingFixedGradeReservation = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "FIXEDGRADERESERVATION");

        int uniqueItemReservationRule = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "UNIQUEITEMRESERVATIONRULE");

        // Picked before the search; throws when the stockroom list is empty, so no reservation is
        // attempted for a business unit without stockrooms.
        StockRoom purchaseStockroom = getPurchaseStockroomForReservation(_currentTrans,
                stockrooms,
                emblem,
                preferredStockRoomId,
                useStockRoomPriority,
                bu_ID);

        // A related main customer, when found, replaces the customer id for all stock lookups
        // below.
        if (_customerId > 0) {
            //a related main customer may serve this customer
            Customer customerRelated = pdCustomer.getCustomerRelatedInfo(_currentTrans, _customerId);
            if (customerRelated != null) {
                _customerId = customerRelated.getID();
            }
        }

        // With a customer the levels are Y (customer-owned), N (the customer's not-owned stock)
        // and G (general stock, no customer); makeReservations turns G into not-owned with
        // customer -1.
        ArrayList<String> stockTypeLevel = new ArrayList<String>();

        if (_customerId > 0) {
            stockTypeLevel.add("Y");
            stockTypeLevel.add("N");
            stockTypeLevel.add("G");
        } else {
            stockTypeLevel.add("G");
        }

        // A uniquely coded line tries unique stock before non-unique; other lines only look at
        // non-unique stock.
        ArrayList<String> uniqueLevel = new ArrayList<String>();

        if (_codeUniquely) {
            uniqueLevel.add("Y");
            uniqueLevel.add("N");
        } else {
            uniqueLevel.add("N");
        }

        ArrayList<QualityGrade> qualities = new ArrayList<QualityGrade>();

        // The list returned by getAllApplicableQualityGrades is then changed in place by inserting
        // the requested grade at index 0, so index 0 is the requested grade and the last entry the
        // lowest priority.
        qualities = pdQualityGrade.getAllApplicableQualityGrades(_currentTrans, _requestedGrade.getID());
        qualities.add(0, _requestedGrade); //the requested grade has always the highest priority

        makeReservations(_currentTrans, _workOrder, _workorderlineId, _productId, _sizeDefinitionId, _codeUniquely, modifyYN, _quantity, _customerId, useStockRoomPriority, useLocations, settingReserveUnfinishedSize, uniqueItemReservationRule, settingFixedGradeReservation, stockrooms, purchaseStockroom, stockTypeLevel, uniqueLevel, qualities, false, hasPSPOOS, includeBackOrderInAvailableCalc);

    }

    /**
     * Nested search: stockroom, then size, then ownership level, then uniqueness level, then
     * grade. Each grant raises a counter on the stock grade record, stores it, writes a line
     * reservation and lowers _quantity; reaching zero returns at once, otherwise the leftover goes
     * to a back order or to reserveQuantityRemaining.
     */
    private void makeReservations(Transaction _currentTrans, WorkOrder _workOrder,
            long _workorderlineId,
            long _productId,
            long _sizeDefinitionId,
            boolean _codeUniquely, boolean modifyYN,
            long _quantity,
            long _customerId, boolean useStockRoomPriority, boolean useLocations, int settingReserveUnfinishedSize, int uniqueItemReservationRule,
            boolean settingFixedGradeReservation, ArrayList stockrooms, StockRoom purchaseStockroom, ArrayList stockTypeLevel,
            ArrayList uniqueLevel, ArrayList qualities, boolean runningForPhaseInProduct, boolean hasPSPOOS, int includeBackOrderInAvailableCalc) throws ServerArchipelException, Exception {

        boolean firstStock = true;
        // requestedQty is passed to reserveQuantityRemaining and used there to compute the amount
        // shown in out-of-service errors.
        long requestedQty = _quantity; //we need this to display it in case of max on stock

        // SizeUtility gives the candidate sizes in search order plus the standard and unfinished
        // sizes; whether the order has a wearer is passed in and can change the result.
        SizeUtility sizeUtility = new SizeUtility();
        sizeUtility.determineSizes(_currentTrans, _productId, _sizeDefinitionId, _workOrder.getWearerEmployment() != null);
        ArrayList<SizeDefinition> sizes = sizeUtility.getSizes();
        ProductSize standardSize = sizeUtility.getStandardSize();
        SizeDefinition unfinishedSize = sizeUtility.getUnfinishedSize();

        Iterator itStockrooms = stockrooms.iterator();

        // Stops between stockrooms once everything is reserved; the size loop has no such check,
        // but every inner loop does, so it only runs empty lookups.
        while (itStockrooms.hasNext() && _quantity > 0) {
            StockRoomServicingBU stockroom = (StockRoomServicingBU) itStockrooms.next();
            Iterator itSize = sizes.iterator();
            while (itSize.hasNext()) {
                SizeDefinition sizeDefinition = (SizeDefinition) itSize.next();

                Iterator itStockType = stockTypeLevel.iterator();
                while (itStockType.hasNext() && _quantity > 0) {
                    String customerOwned = (String) itStockType.next();
                    // The G level searches the same not-owned definition with customer -1, that is
                    // general stock.
                    long localCustomerId = _customerId;
                    if (customerOwned.equals("G")) {
                        customerOwned = "N";
                        localCustomerId = -1;
                    }
                    Iterator itUniqueLevel = uniqueLevel.iterator();
                    while (itUniqueLevel.hasNext() && _quantity > 0) {
                        String uniqueType = (String) itUniqueLevel.next();
                        // The definition lookup does not depend on uniqueType, so the same record
                        // is fetched on each uniqueness level; a missing definition skips the
                        // level.
                        StockDefinitionPerItem sdi = (StockDefinitionPerItem) pdStockDefinitionPerItem.getStockDefinitionPerItem(_currentTrans,
                                stockroom.getID(),
                                _productId,
                                sizeDefinition.getID(),
                                customerOwned.equals("Y"),
                                localCustomerId);
                        if (sdi == null) {
                            continue;
                        }
                        Iterator itQualities = qualities.iterator();
                        while (itQualities.hasNext() && _quantity > 0) {
                            QualityGrade qg = (QualityGrade) itQualities.next();
                            // On a customer order (three ownership levels), general stock only
                            // offers grades marked as new garment; used grades there are skipped.
                            if (localCustomerId < 0 && stockTypeLevel.size() == 3 && customerOwned.equals("N") && !qg.isNewGarment()) {
                                continue;
                            }
                            StockReservationPerGrade srg = (StockReservationPerGrade) pdStockReservationPerGrade.getStockReservationPerGrade(_currentTrans,
                                    sdi.getID(),
                                    qg.getID());
                            if (srg == null) {
                                continue;
                            }

                            long m_available = 0;
                            long m_reserve = 0;

                            StockReservationPerGrade srg_qty = null;

                            // srg_qty carries availability figures for this grade record and may
                            // be null; the unique branch needs it, the non-unique branch falls
                            // back to srg's own counters.
                            srg_qty = pdStockQuantity.getAvailableStockQuantity(_currentTrans, srg.getID(), useLocations);

                            // Restriction id 2 for reserving items from this stockroom skips this
                            // grade entirely.
                            if (hasPSPOOS) {
                                //if the stock grade has additional restrictions re its reservation
                                OOSRestriction oor = pdStockReservationPerGrade.getRestrictionForOOSAction(_currentTrans,
                                        stockroom.getID(), _productId,
                                        sizeDefinition.getID(),
                                        qg.getID(),
                                        customerOwned.equals("Y"),
                                        localCustomerId, OOSAction.ACTION_RESERVE_ITEMS_FROM_STOCKROOM);

                                if (oor != null && oor.getID() == 2L) {
                                    continue;
                                }
                            }

                            // The unique branch ends with continue, so non-unique quantities of
                            // this grade are only taken on the N uniqueness level.
                            if (uniqueType.equals("Y")) {

                                if (srg_qty == null) {
                                    continue;
                                }

                                if (modifyYN) {
                                    // Example: srg_qty non-unique 10 and 4 already reserved with
                                    // modification gives 6; a need of 8 reserves 6 as stock type 3
                                    // and leaves 2 for the unique counter below.
                                    m_available = srg_qty.getQtyNonUnique() - srg.getQtyUniqueWithModifReserved();

                                    if (m_available > 0) {
                                        m_reserve = Math.min(m_available, _quantity);

                                        srg.setQtyUniqueWithModifReserved(srg.getQtyUniqueWithModifReserved() + m_reserve);

                                        pdStockReservationPerGrade.storeInfo(_currentTrans, srg);

                                        createWorkOrderLineReservation(_currentTrans, _workorderlineId, m_reserve, srg, 3);

                                        _quantity -= m_reserve;

                                        if (_quantity == 0) {
                                            return;
                                        }
                                    }
                                }

                                // Unique availability is ordered unique quantity from srg_qty
                                // minus unique already reserved on srg.
                                m_available = srg_qty.getQtyUniqueOrdered() - srg.getQtyUniqueReserved();

                                // When the stockroom counts back orders, quantities already
                                // allocated to line and emblem back orders on this record are
                                // subtracted, which can push availability to zero or below and
                                // skip the grant.
                                if (includeBackOrderInAvailableCalc == 1) {
                                    m_available = m_available - pdBackOrderAllocationWOL.getQtyAllocatedForBackOrderWOL(_currentTrans, srg.getID(), 2) - pdBackOrderAllocationWOLE.getQtyAllocatedForBackOrderWOLE(_currentTrans, srg.getID(), 1);
                                }

                                if (m_available > 0) {
                                    m_reserve = Math.min(m_available, _quantity);

                                    srg.setQtyUniqueReserved(srg.getQtyUniqueReserved() + m_reserve);

                                    pdStockReservationPerGrade.storeInfo(_currentTrans, srg);

                                    createWorkOrderLineReservation(_currentTrans, _workorderlineId, m_reserve, srg, 2);

                                    _quantity -= m_reserve;

                                    if (_quantity == 0) {
                                        return;
                                    }
                                }
                                continue;
                            }

                            //non unique stock
                            if (useLocations && srg_qty != null) {
                                // With locations the ordered non-unique quantity of srg_qty is
                                // used; otherwise the record's own non-unique quantity. Both
                                // subtract what is already reserved non-uniquely.
                                m_available = srg_qty.getQtyNonUniqueOrdered() - srg.getQtyNonUniqueReserved();
                            } else {
                                m_available = srg.getQtyNonUnique() - srg.getQtyNonUniqueReserved();
                            }

                            if (includeBackOrderInAvailableCalc == 1) {
                                m_available = m_available - pdBackOrderAllocationWOL.getQtyAllocatedForBackOrderWOL(_currentTrans, srg.getID(), 1) - pdBackOrderAllocationWOLE.getQtyAllocatedForBackOrderWOLE(_currentTrans, srg.getID(), 1);
                            }

                            if (m_available > 0) {
                                // Example: 7 available and 10 needed reserves 7 as stock type 1,
                                // leaving 3 for later grades, levels or stockrooms.
                                m_reserve = Math.min(m_available, _quantity);

                                srg.setQtyNonUniqueReserved(srg.getQtyNonUniqueReserved() + m_reserve);

                                pdStockReservationPerGrade.storeInfo(_currentTrans, srg);

                                createWorkOrderLineReservation(_currentTrans, _workorderlineId, m_reserve, srg, 1);

                                _quantity -= m_reserve;

                                if (_quantity == 0) {
                                    return;
                                }
                            }

                        } // end quality grade
                    } // end unique level
                } // end stock level
            } // end size

            //after the first stockroom only the first size and the unfinished size are searched
            if (firstStock) {
                // Relies on the size list being non-empty; the list is cut down in place, so
                // reserveQuantityRemaining later receives the reduced list.
                SizeDefinition size = sizes.get(0);
                sizes.clear();
                sizes.add(size);
                if (unfinishedSize != null) {
                    sizes.add(unfinishedSize);
                }
                firstStock = false;
            }

        }  //end: stock rooms

        //with advanced purchasing the remaining quantity goes to a back order
        if (hasAdvancedPurchasing) {

            // The leftover, which is the whole request when nothing was found, goes to a line back
            // order on the purchase stockroom for the requested grade as general stock;
            // getSRGForReservation creates the grade record if needed.
            if (qualities != null && qualities.size() > 0) {
                StockReservationPerGrade srpg = getSRGForReservation(_currentTrans, purchaseStockroom.getID(), _productId, _sizeDefinitionId, false, _customerId, ((QualityGrade) qualities.get(0)).getID());

                backOrderProcessing.synchronizeBackOrderWOL(_currentTrans, _codeUniquely, _workorderlineId, srpg, (int) _quantity, (QualityGrade) qualities.get(0));
            }
        } else {
            // Without advanced purchasing the leftover is forced onto the purchase stockroom,
            // after an optional phase-in conversion attempt.
            reserveQuantityRemaining(_currentTrans, _workOrder, _workorderlineId, _productId, _sizeDefinitionId, _codeUniquely, modifyYN, _quantity, _customerId, useStockRoomPriority, useLocations, settingReserveUnfinishedSize, uniqueItemReservationRule, settingFixedGradeReservation, stockrooms, purchaseStockroom, stockTypeLevel, uniqueLevel, sizes, standardSize, unfinishedSize, qualities, runningForPhaseInProduct, requestedQty, hasPSPOOS, includeBackOrderInAvailableCalc);
        }

    }

    /**
     * Three steps for what the stock search could not cover: retry on a conversion product, add to
     * an existing purchase stockroom record (ADD), then create or update a record forcing the rest
     * (CREATE).
     */
    private void reserveQuantityRemaining(Transaction _currentTrans, WorkOrder _workOrder,
            long _workorderlineId,
            long _productId,
            long _sizeDefinitionId,
            boolean _codeUniquely, boolean modifyYN,
            long _quantity,
            long _customerId, boolean useStockRoomPriority, boolean useLocations, int settingReserveUnfinishedSize, int uniqueItemReservationRule,
            boolean settingFixedGradeReservation, ArrayList stockrooms, StockRoom purchaseStockroom, ArrayList stockTypeLevel, ArrayList uniqueLevel,
            ArrayList sizes, ProductSize standardSize, SizeDefinition unfinishedSize, ArrayList qualities, boolean runningForPhaseInProduct,
            long requestedQty, boolean hasPSPOOS, int includeBackOrderInAvailableCalc) throws ServerArchipelException, Exception {


        // runningForPhaseInProduct is true on the recursive call, so a conversion is followed at
        // most once; that call ends in this method again but skips this step.
        if (_quantity > 0 && hasPHASEINOUTPLPC && !runningForPhaseInProduct) {
            ProductConversionSize pcs = getProductConversionSize(_currentTrans, _workOrder, _workorderlineId, _productId);

            if (pcs != null) {
                // The whole leftover is handed to makeReservations for the destination product and
                // size, and this call returns without forcing anything on the original product.
                makeReservations(_currentTrans, _workOrder, _workorderlineId, pcs.getProductConversion().getDestinationProduct().getID(), pcs.getDestinationSizeDefinition().getID(), _codeUniquely, modifyYN, _quantity, _customerId, useStockRoomPriority, useLocations, settingReserveUnfinishedSize, uniqueItemReservationRule, settingFixedGradeReservation, stockrooms, purchaseStockroom, stockTypeLevel, uniqueLevel, qualities, true, hasPSPOOS, includeBackOrderInAvailableCalc);
                return;
            }
        }


        // The size for the forced record is the standard size when known; else the requested size
        // when RESERVEUNFINISHEDSIZE is 1, otherwise the unfinished size if any. Example: no
        // standard size, setting 0 and an unfinished size give the unfinished size id.
        boolean v_ReserveUniqueYN = _codeUniquely;

        //size of the stock definition: standard size, else original or unfinished size depending on the setting
        long sizeSDI = (standardSize != null) ? standardSize.getID() :
                ((settingReserveUnfinishedSize == 1) ? _sizeDefinitionId :
                (unfinishedSize != null) ? unfinishedSize.getID() : _sizeDefinitionId);


        if (_quantity > 0) {

            // This definition is looked up for the requested size with the customer id, not for
            // the forced size, and is only used to choose grade and uniqueness; it may be null.
            StockDefinitionPerItem sdi = (StockDefinitionPerItem) pdStockDefinitionPerItem.getStockDefinitionPerItem(_currentTrans,
                    purchaseStockroom.getID(),
                    _productId,
                    _sizeDefinitionId,
                    false, _customerId);

            // A null definition gives the lowest priority grade, since isReserveRequestedGrade
            // then returns false.
            QualityGrade qg = getQualityGradeForReservation(useStockRoomPriority, settingFixedGradeReservation, qualities, sdi);

            // Any positive rule may change the uniqueness flag here; the CREATE step below applies
            // the rule only to uniquely coded lines.
            if (uniqueItemReservationRule > 0) {
                v_ReserveUniqueYN = isReserveUnique(_currentTrans, _productId, _sizeDefinitionId, uniqueItemReservationRule, _codeUniquely, sdi);
            }

            // Looks for an existing general-stock record (not customer-owned, customer -1) at the
            // purchase stockroom for the forced size and chosen grade.
            StockReservationPerGrade stockreservation = (StockReservationPerGrade) pdStockReservationPerGrade.getStockReservationPerGrade(_currentTrans,
                    purchaseStockroom.getID(),
                    _productId,
                    sizeSDI,
                    false,
                    -1L, qg.getID());

            OOSRestriction oor = null;

            if (hasPSPOOS) {
                oor = pdStockReservationPerGrade.getRestrictionForOOSAction(_currentTrans, purchaseStockroom.getID(), _productId, sizeSDI,
                        qg.getID(),
                        false, -1L, OOSAction.ACTION_RESERVE_ITEMS_FROM_STOCKROOM);
            }
            // Restriction 2 skips the ADD step; the CREATE step below then throws for it.
            if (oor == null || oor.getID() != 2L) {

                //a maximum is set on the stock that may be reserved
                boolean maxQtyAllowed = false;
                long maxReserve = 0;
                // Restriction 5 caps the reservation at ordered minus reserved; without it the
                // full quantity is added regardless of stock.
                if (oor != null && oor.getID() == 5L) {
                    maxQtyAllowed = true;
                }

                //++++++++++++++
                //ADD RESERVATION
                //++++++++++++++
                if (stockreservation != null) {
                    // calculateMaxAllowedReservation reports only through the record's counters,
                    // so the counter is read before and after and the difference is the amount
                    // reserved. Example: unique reserved 3, adding 4 gives 7, difference 4.
                    maxReserve = getReservedCounter(v_ReserveUniqueYN, stockreservation);
                    calculateMaxAllowedReservation(v_ReserveUniqueYN, maxQtyAllowed, _quantity, maxReserve, stockreservation);
                    maxReserve = getReservedCounter(v_ReserveUniqueYN, stockreservation) - maxReserve;
                    pdStockReservationPerGrade.storeInfo(_currentTrans, stockreservation);

                    //with a maximum the workorderlinereservation is created only if something was reserved
                    if (!maxQtyAllowed || maxReserve > 0) {
                        // Without a cap this always runs and reserves everything, leaving
                        // _quantity at 0 so the CREATE step is skipped.
                        createWorkOrderLineReservation(_currentTrans, _workorderlineId, maxReserve, stockreservation, v_ReserveUniqueYN ? 2 : 1);
                    }
                    _quantity -= maxReserve;

                }
            }

        }  // END ADD RESERVATION

        //CREATE RESERVATION
        //if reservation could not be done and there is still quantity to be reserved
        if (_quantity > 0) {

            // getSDIForReservation creates the definition when missing, so sdi is never null here
            // and the grade record can be looked up by its id.
            StockDefinitionPerItem sdi = getSDIForReservation(_currentTrans, purchaseStockroom.getID(), _productId, sizeSDI, false, -1L);

            QualityGrade qg = getQualityGradeForReservation(useStockRoomPriority, settingFixedGradeReservation, qualities, sdi);

            // Unlike the ADD step, the rule only changes the flag for uniquely coded lines.
            if (_codeUniquely && uniqueItemReservationRule != 0) {
                v_ReserveUniqueYN = isReserveUnique(_currentTrans, _productId, _sizeDefinitionId, uniqueItemReservationRule, _codeUniquely, sdi);
            }

            StockReservationPerGrade srg = (StockReservationPerGrade) pdStockReservationPerGrade.getStockReservationPerGrade(_currentTrans,
                    sdi.getID(),
                    qg.getID());

            OOSRestriction oor = null;

            if (hasPSPOOS) {
                oor = pdStockReservationPerGrade.getRestrictionForOOSAction(_currentTrans, purchaseStockroom.getID(), _productId, sizeSDI,
                        qg.getID(),
                        false, -1L, OOSAction.ACTION_RESERVE_ITEMS_FROM_STOCKROOM);
            }
            // putErrorMessageInLog always throws OutOfServiceException, so restriction 2 aborts
            // the whole reservation. The amount shown is requestedQty minus the remaining
            // quantity, e.g. 10 requested and 4 left gives 6.
            if (oor != null && oor.getID() == 2L) {
                putErrorMessageInLog(_currentTrans, _productId, sizeSDI, qg.getID(), 2L, requestedQty - _quantity);
            }
            //a maximum is set on the stock that may be reserved
            boolean maxQtyAllowed = false;
            long maxReserve = 0;
            // As in ADD, restriction 5 makes calculateMaxAllowedReservation cap the amount at
            // ordered minus reserved.
            if (oor != null && oor.getID() == 5L) {
                maxQtyAllowed = true;
            }

            //special case when stockreservation doesn't exist at all
            if (srg == null) {

                // A new grade record starts from the default counters, gets the reserved amount
                // added in memory, and is then inserted with that amount.
                srg = new StockReservationPerGrade();
                srg.setStockDefinitionPerItem(sdi);
                srg.setQualityGrade(qg);

                maxReserve = getReservedCounter(v_ReserveUniqueYN, srg);
                calculateMaxAllowedReservation(v_ReserveUniqueYN, maxQtyAllowed, _quantity, maxReserve, srg);
                maxReserve = getReservedCounter(v_ReserveUniqueYN, srg) - maxReserve;

                // create returns the new record id, needed before the line reservation row can
                // refer to the record.
                srg.setID(pdStockReservationPerGrade.create(_currentTrans, srg));
            } else {

                maxReserve = getReservedCounter(v_ReserveUniqueYN, srg);
                calculateMaxAllowedReservation(v_ReserveUniqueYN, maxQtyAllowed, _quantity, maxReserve, srg);
                maxReserve = getReservedCounter(v_ReserveUniqueYN, srg) - maxReserve;

                pdStockReservationPerGrade.store(_currentTrans, srg);

            }
            // Without a cap this leaves 0; with a cap the shortfall stays and is reported below.
            _quantity -= maxReserve;

            //quantity is left over although a maximum applies
            if (hasPSPOOS) {
                // A capped shortfall throws, so reaching the next line means the whole remaining
                // quantity was reserved.
                if (maxQtyAllowed && _quantity > 0) {
                    putErrorMessageInLog(_currentTrans, _productId, sizeSDI, qg.getID(), 5L, requestedQty - _quantity);
                }
            }


            // Stock type follows the final uniqueness choice: 2 for unique, 1 for non-unique.
            createWorkOrderLineReservation(_currentTrans, _workorderlineId, maxReserve, srg, v_ReserveUniqueYN ? 2 : 1);

        }

    }

    /**
     * Without a work order there is no conversion; missing wearer and customer become -1, which
     * the overload treats as no wearer and a customer type that yields no conversion.
     */
    public ProductConversionSize getProductConversionSize(Transaction _currentTrans, WorkOrder _workOrder, long _workOrderLineId, long _productId) throws ServerArchipelException {

        if (_workOrder == null) {
            return null;
        }

        return getProductConversionSize(_currentTrans,
                _workOrder.getWearerEmployment() == null ? -1L : _workOrder.getWearerEmployment().getID(),
                _workOrder.getCustomer() == null ? -1 : _workOrder.getCustomer().getCustomerType(),
                _workOrderLineId, _productId);

    }

    /**
     * A wearer selects the issue-substitute conversion; without one, only customer type 0 with
     * merchandise type 2 or 1 is looked up, and every other case returns null.
     */
    public ProductConversionSize getProductConversionSize(Transaction _currentTrans, long _wearerID, int _customerType, long _workOrderLineId, long _productId) throws ServerArchipelException {

        ProductConversionSize pcs = null;
        if (_wearerID > 0) {
            pcs = pdProductConversion.getProductConversionForIssueSubstitute(_currentTrans, _workOrderLineId, 0);
        } else {
            if (_customerType == 0) {
                int typeOfMerchandise = pdProduct.getTypeOfMerchandise(_currentTrans, _productId);
                if (typeOfMerchandise == 2) {
                    pcs = pdProductConversion.getProductConversionForGarment(_currentTrans, _workOrderLineId);
                } else if (typeOfMerchandise == 1) {
                    pcs = pdProductConversion.getProductConversionForLinen(_currentTrans, _workOrderLineId);
                }
            }
        }

        return pcs;
    }

    /**
     * Always ends by throwing OutOfServiceException, so nothing after a call to it runs. The text
     * joins product, size and grade codes fetched by id with resource texts, and picks
     * msgNeverAllowed for restriction 2 and msgMaxQty for any other value.
     */
    private void putErrorMessageInLog(Transaction _currentTrans, long _productId,
            long _sizeDefinitionId,
            long _qualityGradeId,
            long oosRestriction,
            long qty) throws ServerArchipelException {
        String error;
        // Each query returns one column; toString is called on the result, so a missing product,
        // size or grade row fails here before the message is built.
        String prod_code = pdProduct.selectOneColumnGeneric(_currentTrans,
                "SELECT p.code FROM product p WHERE p.product_id = " + _productId).toString();
        String size_code = pdSizeDefinition.selectOneColumnGeneric(_currentTrans,
                "SELECT sd.code FROM sizedefinition sd WHERE sd.sizedefinition_id = " + _sizeDefinitionId).toString();
        String quality_code = pdQualityGrade.selectOneColumnGeneric(_currentTrans,
                "SELECT qg.code FROM qualitygrade qg WHERE qg.qualitygrade_id = " + _qualityGradeId).toString();
        error = res.getString("lblProduct_code") + " " + prod_code +
                " " + res.getString("msg_repl_Size") +
                " " + size_code + " " + res.getString("msgQualityGrade") +
                " " + quality_code + " " + res.getString("msgOOSWithRestrict") + " ";
        error += (oosRestriction == 2L) ?
                res.getString("msgNeverAllowed") : res.getString("msgMaxQty");
        error += ". " + res.getString("msgMiss") + " " + qty;
        throw new OutOfServiceException(error);
    }

    /**
     * Changes only the counters of srg; maxReserve and _quantity are local copies, so callers read
     * the counter before and after to learn what was added.
     */
    private void calculateMaxAllowedReservation(boolean v_ReserveUniqueYN, boolean maxQtyAllowed, long _quantity, long maxReserve, StockReservationPerGrade srg) {
        if (v_ReserveUniqueYN) {
            if (maxQtyAllowed) {
                // Example: unique ordered 5 and reserved 3 with 4 needed gives min(2, 4) = 2 and
                // reserved becomes 5; ordered 2 and reserved 3 gives -1, which the next step
                // raises to 0.
                maxReserve = Math.min(
                        srg.getQtyUniqueOrdered() - srg.getQtyUniqueReserved(), _quantity);
                //in case of negative ordered and positive already reserved no more reservations allowed
                maxReserve = Math.max(maxReserve, 0);

                //what actually was reserved
                srg.setQtyUniqueReserved(srg.getQtyUniqueReserved() + maxReserve);

                _quantity -= maxReserve;
            } else {
                // Without a cap the whole quantity is added even when it exceeds the ordered
                // quantity.
                srg.setQtyUniqueReserved(srg.getQtyUniqueReserved() + _quantity);
            }

        } else {
            if (maxQtyAllowed) {
                // Same capping on the non-unique counters. Example: ordered 8 and reserved 8 gives
                // 0, so nothing is added and the caller sees a difference of 0.
                maxReserve = Math.min(
                        srg.getQtyNonUniqueOrdered() - srg.getQtyNonUniqueReserved(), _quantity);
                maxReserve = Math.max(maxReserve, 0);
                //what actually was reserved
                srg.setQtyNonUniqueReserved(srg.getQtyNonUniqueReserved() + maxReserve);
                _quantity -= maxReserve;
            } else {
                srg.setQtyNonUniqueReserved(srg.getQtyNonUniqueReserved() + _quantity);
            }
        }

    }

    /**
     * Picks the counter matching the uniqueness decision, so the before and after reads in
     * reserveQuantityRemaining compare the same field calculateMaxAllowedReservation changes.
     */
    private long getReservedCounter(boolean v_ReserveUniqueYN, StockReservationPerGrade srg) {
        return v_ReserveUniqueYN ? srg.getQtyUniqueReserved() : srg.getQtyNonUniqueReserved();
    }

    private QualityGrade getQualityGradeForReservation(boolean useStockRoomPriority, boolean settingFixedGradeReservation, ArrayList qualities, StockDefinitionPerItem sdi) throws ServerArchipelException {

        // Expects a non-empty list; the last entry is the lowest priority grade because the
        // requested grade was put at index 0.
        QualityGrade qg = (QualityGrade) qualities.get(qualities.size() - 1); //lowest priority quality by default

        boolean reservedRequestedGradeYN = false;
        // The requested grade is used only under the conditions of isReserveRequestedGrade;
        // otherwise the forced reservation lands on the lowest grade.
        reservedRequestedGradeYN = isReserveRequestedGrade(useStockRoomPriority, settingFixedGradeReservation, sdi);
        if (reservedRequestedGradeYN) {
            qg = (QualityGrade) qualities.get(0);
        }

        return qg;
    }

    /**
     * Decides unique versus non-unique for forced reservations. Rule 1 is always non-unique; a
     * default supplier of type 1 gives unique unless rule 3; another supplier uses its supplier
     * product's unique flag, or unique unless rule 3 when there is none.
     */
    private boolean isReserveUnique(Transaction _currentTrans, long _productId,
            long _sizeDefinitionId,
            int uniqueItemReservationRule,
            boolean _codeUniquely,
            StockDefinitionPerItem sdi) throws ServerArchipelException {

        // Without a definition or default supplier, and for rules other than 1, the line's own
        // uniquely-coded flag is kept.
        boolean v_ReserveUniqueYN = _codeUniquely;

        if (uniqueItemReservationRule == 1) {
            v_ReserveUniqueYN = false;
        } else if (sdi != null && sdi.getDefaultSupplier() != null) {
            if (sdi.getDefaultSupplier().getSupplierType() == 1) {
                //unique unless the rule says otherwise
                v_ReserveUniqueYN = uniqueItemReservationRule == 3 ? false : true;
            } else {
                SupplierProduct sp = pdSupplierProduct.getSupplierProductForSuppProdSize(_currentTrans,
                        sdi.getDefaultSupplier().getID(), _productId, _sizeDefinitionId);
                if (sp == null) {
                    v_ReserveUniqueYN = uniqueItemReservationRule == 3 ? false : true;
                } else {
                    v_ReserveUniqueYN = sp.isUnique();
                }
            }
        }

        return v_ReserveUniqueYN;
    }

    /**
     * True only without stockroom priority, with a default supplier of type 1 and
     * FIXEDGRADERESERVATION on; a null definition gives false.
     */
    private boolean isReserveRequestedGrade(boolean useStockRoomPriority, boolean settingFixedGradeReservation, StockDefinitionPerItem sdi) {

        return !useStockRoomPriority && sdi != null &&
                sdi.getDefaultSupplier() != null &&
                sdi.getDefaultSupplier().getSupplierType() == 1
                && settingFixedGradeReservation;
    }

    /**
     * Stock type 1 is non-unique, 2 unique and 3 unique with modification, matching the counters
     * decreaseQuantityReserved lowers for each type.
     */
    private void createWorkOrderLineReservation(Transaction _currentTrans, long _workorderlineId, long m_reserve, StockReservationPerGrade srg, int stockType) throws Exception {
        WorkOrderLineReservation wolr = new WorkOrderLineReservation();
        wolr.setWorkOrderLineID(_workorderlineId);
        wolr.setStockReservationPerGrade(srg);
        wolr.setStocktype(stockType);
        wolr.setQuantity(m_reserve);

        // Adds to an existing row with the same key or inserts a new one, so repeated grants on
        // one grade record can end up in a single row.
        insertUpdateWorkOrderLineReservation(_currentTrans, wolr, m_reserve);
    }

    public void decreaseQuantityReserved(Transaction _currentTrans,
            long _workorderlineId, long _quantity) throws Exception {
        // Passes 0 as cancelled quantity: rows at zero or below are removed, the others are stored
        // with their quantity unchanged, while stock counters are still lowered by _quantity.
        decreaseQuantityReserved(_currentTrans, _workorderlineId, _quantity, true, true);
    }

    public void decreaseQuantityReserved(Transaction _currentTrans,
            long _workorderlineId, long _quantity, boolean updateWorkOrderLineReservation, boolean updateStockReservationPerGrade) throws Exception {
        decreaseQuantityReserved(_currentTrans, _workorderlineId, _quantity, updateWorkOrderLineReservation, updateStockReservationPerGrade, 0);
    }

    /**
     * Two amounts: _quantity is released from the stock grade counters, qtyCancelledOnWOL is taken
     * off the line reservation rows. Rows are walked newest sequence first, as ordered by
     * getWorkOrderLineReservations.
     */
    public void decreaseQuantityReserved(Transaction _currentTrans,
            long _workorderlineId, long _quantity, boolean updateWorkOrderLineReservation, boolean updateStockReservationPerGrade, long qtyCancelledOnWOL) throws Exception {
        // With work order picking there are no reservations to release.
        if (this.useWorkOrderPicking) {
            return;
        }

        // Lines without any reservation rows return without change.
        ArrayList reservations = getWorkOrderLineReservations(_currentTrans, _workorderlineId);
        if (reservations == null || reservations.size() == 0) {
            return;
        }

        for (Iterator it = reservations.iterator(); it.hasNext() && _quantity > 0;) {
            WorkOrderLineReservation wolr = (WorkOrderLineReservation) it.next();
            StockReservationPerGrade srg = wolr.getStockReservationPerGrade();

            // Reloads the grade record so the decrease works on stored counters.
            pdStockReservationPerGrade.loadInfo(_currentTrans, srg);

            // The row's original quantity is kept because the step below may already have lowered
            // or removed the row.
            long wolrQtyBeforeWolrDecrease = wolr.getQuantity();

            if (updateWorkOrderLineReservation) {
                //qtyCancelledOnWOL decides whether the record is removed or decreased
                if (wolr.getQuantity() <= qtyCancelledOnWOL) {
                    //should get rid of the wolr
                    pdWorkOrderLineReservation.remove(_currentTrans,
                            _workorderlineId, wolr.getStocktype(), srg.getID(),
                            wolr.getSequenceNumber());
                } else {
                    // Example: a row of 5 with 3 cancelled becomes 2; with 7 cancelled it would
                    // have been removed above.
                    wolr.setQuantity(wolr.getQuantity() - qtyCancelledOnWOL);

                    pdWorkOrderLineReservation.store(_currentTrans, wolr);
                }
            }

            // Example: a row of 5 with 8 to release frees all 5 from the matching counter, leaving
            // 3 for older rows; a row of 5 with 2 to release frees only 2 and ends the loop.
            if (wolrQtyBeforeWolrDecrease <= _quantity) {

                long decreaseQuantity = wolrQtyBeforeWolrDecrease;

                if (wolr.getStocktype() == 1)
                    srg.setQtyNonUniqueReserved(srg.getQtyNonUniqueReserved() - decreaseQuantity);
                if (wolr.getStocktype() == 2)
                    srg.setQtyUniqueReserved(srg.getQtyUniqueReserved() - decreaseQuantity);
                if (wolr.getStocktype() == 3)
                    srg.setQtyUniqueWithModifReserved(srg.getQtyUniqueWithModifReserved() - decreaseQuantity);

                _quantity -= decreaseQuantity;

                // The cancelled amount is lowered by the same figure so later rows are reduced
                // only by what remains.
                qtyCancelledOnWOL -= decreaseQuantity;

            } else {
                if (wolr.getStocktype() == 1)
                    srg.setQtyNonUniqueReserved(srg.getQtyNonUniqueReserved() - _quantity);
                if (wolr.getStocktype() == 2)
                    srg.setQtyUniqueReserved(srg.getQtyUniqueReserved() - _quantity);
                if (wolr.getStocktype() == 3)
                    srg.setQtyUniqueWithModifReserved(srg.getQtyUniqueWithModifReserved() - _quantity);

                _quantity = 0;

                qtyCancelledOnWOL = 0;
            }

            // With the flag off the counter changes stay in memory only and no stock record is
            // written.
            if (updateStockReservationPerGrade) {
                pdStockReservationPerGrade.store(_currentTrans, srg);
            }

        }
    }

    /**
     * Tries to load a row with the same key; on success it adds reserveQuantity to the loaded
     * quantity and stores it, on a no-data SQL error it inserts instead.
     */
    private void insertUpdateWorkOrderLineReservation(Transaction _currentTrans,
            WorkOrderLineReservation wolr, long reserveQuantity) throws Exception {

        boolean insert = true;
        try {
            pdWorkOrderLineReservation.loadInfoWithCheck(
                    _currentTrans, wolr);
            wolr.setQuantity(wolr.getQuantity() + reserveQuantity);
            insert = false;
        } catch (SQLException e) {
            int sqlErrorCode = e.getErrorCode();
            // Only the no-data error means insert; other SQL errors and server exceptions go to
            // the exception handler.
            if (sqlErrorCode != ExceptionHandlerServer.NO_DATA_FOUND) {
                ExceptionHandlerServer.handle(e);
            }
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
        }

        if (insert) {
            // A new row takes the next free sequence number of the line, which keeps rows of one
            // line distinct and orders them for decreaseQuantityReserved.
            wolr.setSequenceNumber(pdWorkOrderLineReservation.getLastFreeSequence(_currentTrans, wolr.getWorkOrderLineID()));
            pdWorkOrderLineReservation.create(_currentTrans, wolr);
        } else {
            pdWorkOrderLineReservation.store(_currentTrans, wolr);
        }
    }

    /**
     * Reads every reservation row of a line with its grade record loaded, newest sequence first.
     */
    public ArrayList getWorkOrderLineReservations(Transaction _currentTrans, long _workorderlineId) throws ServerArchipelException {
        Connection con = _currentTrans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList al = new ArrayList();

        // The joins keep only rows whose stockroom services the work order's business unit and
        // whose grade exists.
        String sqlStatement =
                "select a.stockreservationpergrade_id,a.stocktype,a.quantity, a.sequencenumber " +
                "from workorderlinereservation a, stockreservationpergrade b, stockdefinitionperitem c, " +
                "stockroomsservicingbu d, workorder w, workorderline wl, qualitygrade q " +
                "where a.workorderline_id = ? and " +
                "a.stockreservationpergrade_id = b.stockreservationpergrade_id and " +
                "b.stockdefinitionperitem_id = c.stockdefinitionperitem_id and " +
                "b.qualitygrade_id = q.qualitygrade_id and " +
                "c.stockroom_id = d.stockroom_id and " +
                "d.businessunit_id = w.businessunit_id and " +
                "w.workorder_id = wl.workorder_id and " +
                "wl.workorderline_id = a.workorderline_id " +
                "order by a.sequencenumber desc ";

        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, _workorderlineId);
            rs = stmt.executeQuery();
            WorkOrderLineReservation wolr;
            while (rs.next()) {
                wolr = new WorkOrderLineReservation();

                wolr.setWorkOrderLineID(_workorderlineId);

                wolr.setStockReservationPerGrade(new StockReservationPerGrade(rs.getLong(1)));

                wolr.setStocktype(rs.getInt(2));

                wolr.setQuantity(rs.getLong(3));

                wolr.setSequenceNumber(rs.getLong(4));

                // Each row's grade record is loaded so callers see current counters.
                pdStockReservationPerGrade.loadInfo(_currentTrans, wolr.getStockReservationPerGrade());

                al.add(wolr);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e, session.getSysUserProfile().getName(), session);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e, session.getSysUserProfile().getName(), session);
            }
        }

        return al;

    }

    /**
     * Reserves open emblem quantity, requested minus issued, on non-unique stock of the emblem
     * stockrooms in list order, then puts any rest on the purchase stockroom as a back order or a
     * forced reservation.
     */
    public void makeWorkOrderLineEmblemReservation(Transaction _currentTrans, WorkOrderLineEmblem embl) throws ServerArchipelException {

        // Needs the stockroom module, an order whose status check in isWorkOrderStatusNew passes,
        // and no picking; otherwise nothing is reserved.
        if (this.useStockroomModule &&
                isWorkOrderStatusNew(_currentTrans, embl.getID()) &&
                !useWorkOrderPicking) {

            WorkOrder workorder = pdWorkOrderLineEmblem.getWorkOrderOriginAndStockRoom(_currentTrans, embl.getID());

            // Origin 12 is skipped as in makeWorkOrderLineReservation.
            if (workorder != null && workorder.getOrigin() == 12) {
                return;
            }

            // Throws when no stockroom serves emblems, before any reservation is made.
            ArrayList stockrooms = getStockroomsForEmblemProcessing(_currentTrans, workorder);

            // Unlike the garment path, this takes the first purchase stockroom in the list.
            StockRoom purchaseStockroom = getPurchaseStockroomForEmblemProcessing(stockrooms);

            //In some cases we don't perform reservation (Product could be null)
            Product product = getProductForEmblemProcessing(_currentTrans, embl);

            // A null product means it does not record passive stock, so there is nothing to
            // reserve.
            if (product != null && product.isRecordPassiveStock()) {
                //In some cases we don't perform reservation
                SizeDefinition size = getSizeForEmblemProcessing(_currentTrans, embl);

                // Without a size no stock record can be found, so the emblem is left unreserved.
                if (size == null) {
                    return;
                }

                // One grade is used for every stockroom; getQualityGradeForEmblemProcessing throws
                // when none exists.
                QualityGrade qg = getQualityGradeForEmblemProcessing(_currentTrans);

                // Open quantity to reserve; zero or less skips the loop and the leftover step.
                int qtyToReserve = embl.getQtyRequested() - embl.getQtyIssued();
                for (Iterator it2 = stockrooms.iterator(); it2.hasNext() && qtyToReserve > 0;) {
                    StockRoom sr = (StockRoom) it2.next();
                    // Looks up general stock (not customer-owned, customer 0) per stockroom; a
                    // stockroom without a record is skipped.
                    StockReservationPerGrade srpg = (StockReservationPerGrade) pdStockReservationPerGrade.getStockReservationPerGrade(_currentTrans,
                            sr.getID(), product.getID(), size.getID(), false, 0L, qg.getID());
                    if (srpg == null) {
                        continue;
                    }

                    StockReservationPerGrade srgQty = pdStockQuantity.getAvailableStockQuantityForEmblemReservations(_currentTrans,
                            srpg.getID());

                    // No availability figures means this stockroom is skipped.
                    if (srgQty != null) {
                        /*if this stockroom can't cover all, reserve what is available and
                        continue with the next one*/

                        //only non unique stock is used for emblems
                        if (qtyToReserve <= (srgQty.getQtyNonUnique() - srgQty.getQtyNonUniqueReserved())) {
                            // Counts from the availability figures, not from srpg. Example:
                            // non-unique 10 and reserved 4 leaves 6; a need of 5 sets reserved to
                            // 9 and ends the search.
                            srpg.setQtyNonUniqueReserved(srgQty.getQtyNonUniqueReserved() + qtyToReserve);
                            pdStockReservationPerGrade.store(_currentTrans, srpg);
                            WorkOrderLineEmblemReservation woler = new WorkOrderLineEmblemReservation(embl.getID());
                            woler.setStockReservationPerGrade(srpg);
                            woler.setQuantity(qtyToReserve);
                            insertUpdateWorkOrderLineEmblemReservation(_currentTrans, woler);
                            qtyToReserve = 0;
                        } else {
                            // Partial case: a need of 8 with 6 available writes a row of 6, sets
                            // reserved to the full non-unique 10 and carries 2 to the next
                            // stockroom.
                            if ((srgQty.getQtyNonUnique() - srgQty.getQtyNonUniqueReserved()) > 0) {
                                qtyToReserve -= (srgQty.getQtyNonUnique() - srgQty.getQtyNonUniqueReserved());

                                WorkOrderLineEmblemReservation woler = new WorkOrderLineEmblemReservation(embl.getID());
                                woler.setStockReservationPerGrade(srpg);
                                woler.setQuantity((int) (srgQty.getQtyNonUnique() - srgQty.getQtyNonUniqueReserved()));
                                insertUpdateWorkOrderLineEmblemReservation(_currentTrans, woler);

                                srpg.setQtyNonUniqueReserved(srgQty.getQtyNonUnique());
                                pdStockReservationPerGrade.store(_currentTrans, srpg);
                            }
                        }
                    }
                }

                // The rest goes to the purchase stockroom record, created along with its
                // definition when missing.
                if (qtyToReserve > 0) {
                    StockReservationPerGrade srpg = getSRGForReservation(_currentTrans, purchaseStockroom.getID(), product.getID(),
                            size.getID(), false, 0L, qg.getID());

                    if (hasAdvancedPurchasing) {
                        // With advanced purchasing the rest becomes an emblem back order instead
                        // of a reservation.
                        backOrderProcessing.synchronizeBackOrderWOLE(_currentTrans, false, embl.getID(), srpg, qtyToReserve, qg);

                    } else {
                        // Reloaded so the forced amount is added to current counters; it is added
                        // regardless of available stock.
                        pdStockReservationPerGrade.loadInfo(_currentTrans, srpg);

                        srpg.setQtyNonUniqueReserved(srpg.getQtyNonUniqueReserved() + qtyToReserve);
                        pdStockReservationPerGrade.store(_currentTrans, srpg);

                        WorkOrderLineEmblemReservation woler = new WorkOrderLineEmblemReservation(embl.getID());
                        woler.setStockReservationPerGrade(srpg);
                        woler.setQuantity(qtyToReserve);
                        insertUpdateWorkOrderLineEmblemReservation(_currentTrans, woler);
                    }
                }
            }
        }

    }

    /**
     * Adds to an existing emblem reservation row or creates one when none exists.
     */
    private void insertUpdateWorkOrderLineEmblemReservation(Transaction _currentTrans, WorkOrderLineEmblemReservation woler) throws ServerArchipelException {

        boolean insert = true;

        // The new amount is kept before loading so it can be added to the quantity read from the
        // stored row.
        int qty = woler.getQuantity();

        try {
            pdWorkOrderLineEmblemReservation.loadInfo(_currentTrans, woler, false);

            woler.setQuantity(qty + woler.getQuantity());
            insert = false;
        } catch (NoDataFoundException e) {
            //no reservation yet, it is created below
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
        }

        // Insert happens when the no-data exception was caught; a handled server exception also
        // leaves insert true.
        if (insert) {
            pdWorkOrderLineEmblemReservation.create(_currentTrans, woler);
        } else {
            pdWorkOrderLineEmblemReservation.storeInfo(_currentTrans, woler);
        }

    }

    /**
     * Brings emblem reservations in line with the open quantity: a positive difference reserves
     * more, a negative one releases back orders first and then reservations.
     */
    public void syncronizeEmblemReservations(Transaction _currentTrans, WorkOrderLineEmblem embl) throws ServerArchipelException {
        int diff = qtyToUpdateEmblemReservations(_currentTrans, embl);

        if (diff > 0) {
            increaseEmblemReservations(_currentTrans, embl, diff);
        } else if (diff < 0) {
            //first try and remove back orders
            if (hasAdvancedPurchasing) {
                // Passes the positive amount to release; the negated result is what remains to
                // take from reservations.
                diff = -backOrderProcessing.decreaseBackOrderWOLEQuantityReserved(_currentTrans, embl.getID(), (-diff));
            }

            //then remove reservations
            if (!hasAdvancedPurchasing || diff < 0) {
                // decreaseEmblemReservations expects the negative amount still to be released.
                decreaseEmblemReservations(_currentTrans, embl, diff);
            }
        }

    }

    /**
     * Removes every reservation row of the emblem and lowers each grade record's non-unique
     * counter by the row quantity, not below zero.
     */
    public void deleteWorkOrderLineEmblemReservation(Transaction _currentTrans, long workOrderLineEmblemID) throws ServerArchipelException {
        if (!this.useStockroomModule || this.useWorkOrderPicking) {
            return;
        }

        SelectionCriteria sc = new SelectionCriteria();

        sc.addCondition("id", 1, Long.valueOf(workOrderLineEmblemID), 9);

        // A null result means nothing to delete; an empty list passes through the loop without
        // change.
        ArrayList<WorkOrderLineEmblemReservation> reservations = pdWorkOrderLineEmblemReservation.getCollection(_currentTrans, sc);

        if (reservations == null) {
            return;
        }

        for (Iterator<WorkOrderLineEmblemReservation> it2 = reservations.iterator(); it2.hasNext();) {
            WorkOrderLineEmblemReservation woler = it2.next();

            pdWorkOrderLineEmblemReservation.remove(_currentTrans, woler);
            StockReservationPerGrade srpg = new StockReservationPerGrade(woler.getStockReservationPerGrade().getID());

            pdStockReservationPerGrade.loadInfo(_currentTrans, srpg);

            //emblem reservations are always non unique
            srpg.setQtyNonUniqueReserved(srpg.getQtyNonUniqueReserved() - woler.getQuantity());
            // Clamps at zero so a counter already lower than the row quantity does not go
            // negative.
            if (srpg.getQtyNonUniqueReserved() < 0) {
                srpg.setQtyNonUniqueReserved(0);
            }
            pdStockReservationPerGrade.store(_currentTrans, srpg);
        }


    }

    /**
     * Lowers emblem reservations after garment pieces were issued, scaling by emblems per piece;
     * when quantity is not above quantityIssued every row is removed and its full quantity
     * released.
     */
    public void decreaseWorkOrderLineEmblemReservation(Transaction _currentTrans, long workOrderLineEmblemID, int quantity, int quantityIssued) throws ServerArchipelException {

        if (!this.useStockroomModule || this.useWorkOrderPicking) {
            return;
        }

        WorkOrderLineEmblem we = new WorkOrderLineEmblem(workOrderLineEmblemID);

        pdWorkOrderLineEmblem.loadInfo(_currentTrans, we);

        WorkOrderLine ww = we.getWorkOrderLine();

        pdWorkOrderLine.loadInfo(_currentTrans, ww);

        SelectionCriteria sc = new SelectionCriteria();

        sc.addCondition("id", 1, Long.valueOf(workOrderLineEmblemID), 9);

        ArrayList<WorkOrderLineEmblemReservation> reservations = pdWorkOrderLineEmblemReservation.getCollection(_currentTrans, sc);

        if (reservations == null) {
            return;
        }

        for (Iterator<WorkOrderLineEmblemReservation> it2 = reservations.iterator(); it2.hasNext();) {
            WorkOrderLineEmblemReservation woler = it2.next();

            pdWorkOrderLineEmblemReservation.loadInfo(_currentTrans, woler);

            // Emblems per garment piece, rounded up. Example: 7 emblems for 3 pieces gives 2.33,
            // rounded to 3, so 2 issued pieces take 6 emblems off each row.
            int qtyPerPiece = (int) ABSUtil.roundUp((double) we.getQtyRequested() / (double) ww.getQuantityOrdered());
            int qtyToDecrease = woler.getQuantity();

            // Partial issue: each row is lowered by issued pieces times emblems per piece.
            if (quantity > quantityIssued) {

                woler.setQuantity(woler.getQuantity() - (quantityIssued * qtyPerPiece));

                // A row at zero or below is removed and its whole original quantity released from
                // the counter.
                if (woler.getQuantity() <= 0) {
                    pdWorkOrderLineEmblemReservation.remove(_currentTrans, woler);
                } else {
                    pdWorkOrderLineEmblemReservation.store(_currentTrans, woler);
                    // A row that stays positive releases only the issued amount from the counter.
                    qtyToDecrease = quantityIssued * qtyPerPiece;
                }

            } else {
                // Otherwise the row is removed and its full quantity released below.
                pdWorkOrderLineEmblemReservation.remove(_currentTrans, woler);
            }

            StockReservationPerGrade srpg = new StockReservationPerGrade(woler.getStockReservationPerGrade().getID());

            pdStockReservationPerGrade.loadInfo(_currentTrans, srpg);

            //emblem reservations are always non unique
            srpg.setQtyNonUniqueReserved(srpg.getQtyNonUniqueReserved() - qtyToDecrease);
            if (srpg.getQtyNonUniqueReserved() < 0) {
                srpg.setQtyNonUniqueReserved(0);
            }
            pdStockReservationPerGrade.store(_currentTrans, srpg);
        }

    }

    /**
     * Returns true unless the order status code is "05", "40" or "30"; with no matching row, or
     * after a handled exception, it returns false.
     */
    private boolean isWorkOrderStatusNew(Transaction _currentTrans, long workOrderLineEmblemID) throws ServerArchipelException {

        Connection con = _currentTrans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement =
                "select d.code from workorderlineemblem a, workorderline b, workorder c, status d where " +
                "a.workorderlineemblem_id = ? and " +
                "a.workorderline_id = b.workorderline_id and " +
                "b.workorder_id = c.workorder_id and " +
                "c.status_id = d.status_id";

        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workOrderLineEmblemID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                String statusCode = rs.getString(1);
                return !(statusCode.equals("05") || statusCode.equals("40") || statusCode.equals("30"));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e, session.getSysUserProfile().getName(), session);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e, session.getSysUserProfile().getName(), session);
            }
        }

        return false;
    }

    /**
     * Finds the general or customer stock grade record for the given keys, or creates it together
     * with its stock definition when missing.
     */
    public StockReservationPerGrade getSRGForReservation(Transaction _currentTrans, long stockRoomID, long productID,
            long sizeDefID, boolean customerOwnedYN, long customerID, long qualityGradeID) throws ServerArchipelException {
        StockReservationPerGrade srg = (StockReservationPerGrade) pdStockReservationPerGrade.getStockReservationPerGrade(_currentTrans, stockRoomID, productID, sizeDefID,
                customerOwnedYN, customerID, qualityGradeID);
        // A missing grade record also creates the definition through getSDIForReservation when
        // that is missing.
        if (srg == null) {
            //create the stock definition if it does not exist yet
            StockDefinitionPerItem sdi = getSDIForReservation(_currentTrans, stockRoomID, productID, sizeDefID, customerOwnedYN, customerID);
            srg = new StockReservationPerGrade();
            srg.setStockDefinitionPerItem(sdi);
            srg.setQualityGrade(new QualityGrade(qualityGradeID));
            srg.setID(pdStockReservationPerGrade.create(_currentTrans, srg));
        } else {
            //for the caller to reload
            StockDefinitionPerItem sdi = srg.getStockDefinitionPerItem();
            // An existing record gets its definition's product, size, stockroom, ownership and
            // customer references filled from the given ids, so callers can reload it with those
            // keys.
            sdi.setProduct(new Product(productID));
            sdi.setSizeDefinition(new SizeDefinition(sizeDefID));
            sdi.setStockRoom(new StockRoom(stockRoomID));
            sdi.setCustomerOwned(customerOwnedYN);
            if (customerID > 0) {
                sdi.setCustomer(new Customer(customerID));
            }
        }

        return srg;
    }

    /**
     * Finds the stock definition or creates one with default maxima of 999 new and used.
     */
    public StockDefinitionPerItem getSDIForReservation(Transaction _currentTrans, long stockRoomID, long productID, long sizeDefID, boolean customerOwnedYN, long customerID) throws ServerArchipelException {
        StockDefinitionPerItem sdi = (StockDefinitionPerItem) pdStockDefinitionPerItem.getStockDefinitionPerItem(_currentTrans, stockRoomID, productID, sizeDefID, customerOwnedYN, customerID);
        if (sdi == null) {
            sdi = new StockDefinitionPerItem();
            sdi.setStockRoom(new StockRoom(stockRoomID));
            sdi.setProduct(new Product(productID));
            sdi.setSizeDefinition(new SizeDefinition(sizeDefID));
            sdi.setCustomer(customerID > 0 ? new Customer(customerID) : null);
            // New definitions are always stored as not customer-owned, whatever customerOwnedYN
            // was passed.
            sdi.setCustomerOwned(false);
            sdi.setMaxQtyNew(999);
            sdi.setMaxQtyUsed(999);

            //with advanced purchasing the default supplier is left empty
            if (hasAdvancedPurchasing) {
                sdi.setDefaultSupplier(null);
            } else {
                // Without advanced purchasing the data layer fills in a default supplier;
                // isReserveUnique and isReserveRequestedGrade later depend on it.
                pdStockDefinitionPerItem.putDefaultSupplier(_currentTrans, sdi);
            }

            sdi.setID(pdStockDefinitionPerItem.create(_currentTrans, sdi));

        }
        return sdi;
    }

    /**
     * Builds the same stockroom list as reserveProductSizeGradeOnStock, with the same priority and
     * preferred-stockroom rules, for callers outside the reservation path.
     */
    public ArrayList<StockRoom> getStockroomsForReservations(Transaction _currentTrans, WorkOrder workOrder, WorkOrderLine workOrderLine) throws ServerArchipelException {

        ArrayList<StockRoom> stockrooms = null;

        // Requires a line with a product; merchandise type 4 selects emblem stockrooms.
        boolean emblem = pdProduct.getTypeOfMerchandise(_currentTrans, workOrderLine.getProduct().getID()) == 4;

        long bu_ID = -1;
        if (workOrder != null && workOrder.getBusinessUnit() != null) {
            bu_ID = workOrder.getBusinessUnit().getID();
        } else {
            bu_ID = session.getCurrentBusinessUnit().getID();
        }

        boolean useStockRoomPriority = false;

        useStockRoomPriority = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "USESTOCKROOMPRIORITY");

        //stockroom priority is never used for these origins
        if (workOrder != null && (workOrder.getOrigin() == 8 || workOrder.getOrigin() == 9)) {
            useStockRoomPriority = false;
        }

        // The processing stockroom of the order is preferred; -1 when there is no order or no
        // stockroom.
        long preferredStockRoomId = (workOrder != null && workOrder.getProcessingStockRoom() != null) ? workOrder.getProcessingStockRoom().getID() : -1;

        stockrooms = pdStockRoomServicingBU.loadAllForReservation(_currentTrans, bu_ID, false, emblem, preferredStockRoomId, useStockRoomPriority);

        return stockrooms;
    }

    /**
     * Returns the last purchase stockroom of the list, or the first stockroom if there is none.
     */
    public StockRoom getPurchaseStockroomForReservation(Transaction _currentTrans, ArrayList<StockRoom> stockrooms, boolean emblem, long preferredStockRoomID, boolean useStockRoomPriority, long buID) throws Exception {

        // An empty or null list always throws: a logged emblem message for emblems, a message
        // naming the preferred stockroom when it was set without priority, otherwise a plain
        // message.
        if (stockrooms == null || stockrooms.size() == 0) {
            if (emblem) {
                ExceptionHandlerServer.addToLogOnly(res.getString("msgNoStockRoomForEmblems") + ", for BusinessUnit= " + session.getCurrentBusinessUnit().getID()
                        + ", preferredStockRoomId= " + preferredStockRoomID + ", useStockRoomPriority= " + useStockRoomPriority + "bu_ID=" + buID);
                throw new ServerArchipelException(res.getString("msgNoStockRoomForEmblems"));
            } else if (preferredStockRoomID != -1 && !useStockRoomPriority) {
                StockRoom preferredStockRoom = new StockRoom(preferredStockRoomID);
                pdStockRoom.loadInfo(_currentTrans, preferredStockRoom);
                throw new Exception(res.getString("msg_repl_Processing_stockroom") + " " + preferredStockRoom.getCode() + " " + res.getString("msg_repl_does_not_service_BU") + " (ID = " + buID + " )");
            } else {
                throw new Exception("There are no stockrooms atached to current business unit !");
            }
        }

        PersistentObject object = null;

        Iterator itSt = stockrooms.iterator();
        // No break, so when several stockrooms are purchase stockrooms the last one in list order
        // wins.
        while (itSt.hasNext()) {
            StockRoomServicingBU sr = (StockRoomServicingBU) itSt.next();
            if (sr.isPurchaseStockroom()) {
                object = sr;
            }
        }

        // Without any purchase stockroom the first listed one is used.
        if (object == null) {
            object = stockrooms.get(0);
        }

        return (StockRoom) object;
    }

    /**
     * decreaseQty is negative. Example: rows 4 and 6 with -5: the first row is removed and its
     * counter lowered by 4, leaving -1; the second becomes 5, its counter lowered by 1, and the
     * loop stops.
     */
    public void decreaseEmblemReservations(Transaction _currentTrans, WorkOrderLineEmblem embl, int decreaseQty) throws ServerArchipelException {

        SelectionCriteria sc = new SelectionCriteria();

        sc.addCondition("id", 1, Long.valueOf(embl.getID()), 9);

        ArrayList<WorkOrderLineEmblemReservation> reservations = pdWorkOrderLineEmblemReservation.getCollection(_currentTrans, sc);

        if (reservations == null) {
            return;
        }

        for (Iterator<WorkOrderLineEmblemReservation> it2 = reservations.iterator(); it2.hasNext() && decreaseQty != 0;) {
            WorkOrderLineEmblemReservation woler = it2.next();

            // A row that can absorb the whole rest is reduced and removed only when it reaches
            // exactly zero.
            if (woler.getQuantity() >= -decreaseQty) {

                woler.setQuantity(woler.getQuantity() + decreaseQty);

                if (woler.getQuantity() == 0) {
                    pdWorkOrderLineEmblemReservation.remove(_currentTrans, woler);
                } else {
                    pdWorkOrderLineEmblemReservation.storeInfo(_currentTrans, woler);
                }

                //also decrease reservation
                StockReservationPerGrade srpg = new StockReservationPerGrade(woler.getStockReservationPerGrade().getID());

                pdStockReservationPerGrade.loadInfo(_currentTrans, srpg);

                srpg.setQtyNonUniqueReserved(srpg.getQtyNonUniqueReserved() + decreaseQty);

                pdStockReservationPerGrade.store(_currentTrans, srpg);

                decreaseQty = 0;

            } else {
                // A smaller row is removed entirely and its quantity both released and added to
                // the negative rest.
                pdWorkOrderLineEmblemReservation.remove(_currentTrans, woler);

                //also decrease reservation
                StockReservationPerGrade srpg = new StockReservationPerGrade(woler.getStockReservationPerGrade().getID());

                pdStockReservationPerGrade.loadInfo(_currentTrans, srpg);

                srpg.setQtyNonUniqueReserved(srpg.getQtyNonUniqueReserved() - woler.getQuantity());

                pdStockReservationPerGrade.store(_currentTrans, srpg);

                decreaseQty += woler.getQuantity();

            }
        }

    }

    /**
     * Reuses the reservation path for just the difference by overwriting the caller's emblem
     * requested quantity and zeroing issued.
     */
    private void increaseEmblemReservations(Transaction _currentTrans, WorkOrderLineEmblem embl, int increaseQty) throws ServerArchipelException {
        embl.setQtyRequested(increaseQty);
        embl.setQtyIssued(0);

        makeWorkOrderLineEmblemReservation(_currentTrans, embl);

    }

    /**
     * Returns open emblem quantity minus quantity already reserved, counting back orders as
     * reserved; zero when no synchronization applies.
     */
    private int qtyToUpdateEmblemReservations(Transaction _currentTrans, WorkOrderLineEmblem embl) throws ServerArchipelException {

        int diff = 0;

        // Module off, a status that fails isWorkOrderStatusNew, or picking means no change.
        if (!this.useStockroomModule ||
                !isWorkOrderStatusNew(_currentTrans, embl.getID()) ||
                this.useWorkOrderPicking) {

            return diff;
        }

        Product product = null;
        SizeDefinition size = null;
        // A template line supplies product and size; otherwise the emblem's own are used, as in
        // getProductForEmblemProcessing and getSizeForEmblemProcessing.
        if (embl.getEmblemTemplateLine() != null) {
            pdEmblemTemplateLine.loadInfo(_currentTrans, embl.getEmblemTemplateLine());
            product = embl.getEmblemTemplateLine().getProduct();
            size = embl.getEmblemTemplateLine().getSizeDefinition();
        } else {
            product = embl.getProduct();
            size = embl.getSizeDefinition();
        }

        if (product == null || size == null) {
            return diff;
        }

        pdProduct.loadInfo(_currentTrans, product);

        if (!product.isRecordPassiveStock()) {
            //nothing to be done
            return diff;
        }

        int qtyToBeReserved = embl.getQtyRequested() - embl.getQtyIssued();

        // Sums existing emblem reservation rows, e.g. 10 open with 6 reserved and a back order of
        // 1 gives 3 more to reserve.
        int qtyReserved = pdWorkOrderLineEmblemReservation.getQuantityReserved(_currentTrans, embl.getID());

        //back ordered quantity counts as reserved
        if (hasAdvancedPurchasing) {
            BackOrderWOLE bWOLE = pdBackOrderWOLE.getBackOrderWOLE(_currentTrans, embl.getID());
            if (bWOLE != null) {
                qtyReserved += bWOLE.getQuantity();
            }
        }

        diff = qtyToBeReserved - qtyReserved;

        return diff;
    }

    /**
     * Lists stockrooms serving emblems; without an order, priority stays on and the session's
     * business unit is used.
     */
    public ArrayList getStockroomsForEmblemProcessing(Transaction _currentTrans, WorkOrder workorder) throws ServerArchipelException {
        // Priority defaults to true here, unlike the garment path where it comes only from the
        // setting.
        boolean useStockRoomPriority = true;
        long preferredStockRoomId = -1;
        long BUId = session.getCurrentBusinessUnit().getID();
        if (workorder != null) {
            useStockRoomPriority = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "USESTOCKROOMPRIORITY");
            //stockroom priority is never used for these origins
            if (workorder.getOrigin() == 8 || workorder.getOrigin() == 9) {
                useStockRoomPriority = false;
            }

            StockRoom preferredStockRoom = workorder.getProcessingStockRoom();
            preferredStockRoomId = (preferredStockRoom != null) ? preferredStockRoom.getID() : -1;
            // With an order its business unit is used, so the order must have one.
            BUId = workorder.getBusinessUnit().getID();
        }

        ArrayList stockrooms = pdStockRoomServicingBU.loadAllForEmblems(_currentTrans, BUId, preferredStockRoomId, useStockRoomPriority);

        // Throws after logging when no stockroom serves emblems, so callers never get an empty
        // list.
        if (stockrooms == null || stockrooms.size() == 0) {
            ExceptionHandlerServer.addToLogOnly(res.getString("msgNoStockRoomForEmblems") + ", for BusinessUnit= " + session.getCurrentBusinessUnit().getID()
                    + ", preferredStockRoomId= " + preferredStockRoomId + ", useStockRoomPriority= " + useStockRoomPriority);
            throw new ServerArchipelException(res.getString("msgNoStockRoomForEmblems"));
        }

        return stockrooms;
    }

    /**
     * Returns the first purchase stockroom, or the first stockroom if there is none.
     */
    public StockRoom getPurchaseStockroomForEmblemProcessing(ArrayList stockrooms) {
        // Takes the first purchase stockroom, falling back to the first stockroom; expects a
        // non-empty list, which getStockroomsForEmblemProcessing ensures.
        PersistentObject object = null;

        Iterator itSt = stockrooms.iterator();
        while (itSt.hasNext()) {
            StockRoomServicingBU sr = (StockRoomServicingBU) itSt.next();
            if (sr.isPurchaseStockroom()) {
                object = sr;
                break;
            }
        }

        if (object == null) {
            object = (StockRoom) stockrooms.get(0);
        }

        return (StockRoom) object;
    }

    /**
     * Returns the emblem's product, loaded, or null when there is none or it does not record
     * passive stock.
     */
    public Product getProductForEmblemProcessing(Transaction _currentTrans, WorkOrderLineEmblem embl) throws ServerArchipelException {

        Product product = null;
        if (embl.getEmblemTemplateLine() != null) {
            pdEmblemTemplateLine.loadInfo(_currentTrans, embl.getEmblemTemplateLine());
            product = embl.getEmblemTemplateLine().getProduct();
        } else {
            product = embl.getProduct();
        }

        if (product != null) {
            pdProduct.loadInfo(_currentTrans, product);

        }
        // Null tells makeWorkOrderLineEmblemReservation to reserve nothing.
        if (product != null && !product.isRecordPassiveStock()) {
            //nothing to be done
            product = null;
        }

        return product;
    }

    /**
     * Template line size when a template exists, otherwise the emblem's own size; may be null.
     */
    public SizeDefinition getSizeForEmblemProcessing(Transaction _currentTrans, WorkOrderLineEmblem embl) throws ServerArchipelException {

        SizeDefinition size = null;

        if (embl.getEmblemTemplateLine() != null) {
            pdEmblemTemplateLine.loadInfo(_currentTrans, embl.getEmblemTemplateLine());
            size = embl.getEmblemTemplateLine().getSizeDefinition();
        } else {
            size = embl.getSizeDefinition();
        }

        return size;
    }

    /**
     * Takes the first grade returned for priority 2; an empty or null result throws with the
     * msgNoQualityGrade1 key as its text.
     */
    public QualityGrade getQualityGradeForEmblemProcessing(Transaction _currentTrans) throws ServerArchipelException {
        QualityGrade qg = null;
        ArrayList grades = pdQualityGrade.getQualityGradesWithHigherPriority(_currentTrans, 2);
        if (grades == null || grades.size() == 0) {
            throw new ServerArchipelException("msgNoQualityGrade1");
        }
        qg = (QualityGrade) grades.get(0);

        return qg;
    }

}
