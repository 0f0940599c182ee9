/*
 * Manages a customer's contracted product list and its standard delivery lines inside a
 * Transaction that the caller supplies. Adding a product list entry stores the entry, reuses or
 * creates the per-distribution-point row, creates standard delivery lines, and adds order lines to
 * unprocessed internet orders. For customers that use a garment dispenser, product changes also
 * queue garment dispenser transactions. Other methods find next delivery dates and routes, close a
 * lost customer's business, run the scheduled average-based recalculation of standard delivery
 * amounts, and fill in prices. Each method writes through the data access fields, so the caller
 * owns commit and rollback.
 */
package obvatia.bl.customer;

import obvatia.bl.AmountPerDay;
import obvatia.bl.DescriptionObject;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.Stop;
import obvatia.bl.delivery.InternetOrder;
import obvatia.bl.delivery.InternetOrderLine;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.CustomerGarmentDispenser;
import obvatia.bl.garment.GDTransaction;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Activity;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.RecalculateEndDateForRentProcedures;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemRoute;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDRouteAssistantTransaction;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDContractCustomer;
import obvatia.dal.customer.IPDContractsPerCustomer;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDMatOrderingInfo;
import obvatia.dal.customer.IPDPriceListPerCustomer;
import obvatia.dal.customer.IPDProductGroupPerCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.customer.IPDWeighingCategoryPerCustomer;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.delivery.IPDInternetOrder;
import obvatia.dal.delivery.IPDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.garment.IPDCustomerGarmentDispenser;
import obvatia.dal.garment.IPDGDTransaction;
import obvatia.dal.garment.IPDGarmentDispenser;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductSize;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.product.IPDSizeType;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.dal.scan.IPDUniqueItemRoute;
import obvatia.dto.DTODeliveryDateWithRouteStop;
import obvatia.dto.customer.DTORouteDeliveryDateInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Service;

/**
 * Spring service bean that extends GenericService, from which it takes the session, the current
 * business unit and the resource bundle for messages. Every public method works on the Transaction
 * it is given and has no commit of its own, so all writes in one call succeed or roll back
 * together under the caller's control.
 */
@Service
public class ContractService extends GenericService {

    /**
     * The fields declared here are only data access objects. Per-call data therefore travels
     * through method parameters and the Transaction, not through fields of this class.
     */
    private IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;
    private IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;
    private IPDProductListPerCustomer pdProductListPerCustomer;
    private IPDInternetOrder pdInternetOrder;
    private IPDCustomer pdCustomer;
    private IPDProduct pdProduct;
    private IPDPlant pdPlant;
    private IPDSizeType pdSizeType;
    private IPDDistributionPoint pdDistributionPoint;
    private IPDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;
    private IPDStandardDeliveryLine pdStandardDeliveryLine;
    private IPDRouteAssistantTransaction pdRouteAssistantTransaction;
    private IPDCustomerGarmentDispenser pdCustomerGarmentDispenser;
    private IPDGarmentDispenser pdGarmentDispenser;
    private IPDGDTransaction pdGDTransaction;
    private IPDMatOrderingInfo pdMatOrderingInfo;
    private IPDSizeDefinition pdSizeDefinition;
    private IPDProductSize pdProductSize;
    private IPDWeighingCategoryPerCustomer pdWeighingCategoryPerCustomer;
    private IPDProductGroupPerCustomer pdProductGroupPerCustomer;
    private IPDContractsPerCustomer pdContractsPerCustomer;
    private IPDWearer pdWearer;
    private IPDPriceListPerCustomer pdPriceListPerCustomer;
    private IPDUniqueItem pdUniqueItem;
    private IPDWearerInventory pdWearerInventory;
    private IPDStop pdStop;
    private IPDContractCustomer pdCustomerContracts;
    private IPDRouteStop pdRouteStop;
    private IPDPackingNoteLine pdPackingNoteLine;
    private IPDRoute pdRoute;
    private IPDUniqueItemFlag pdUniqueItemFlag;
    private IPDUniqueItemRoute pdUniqueItemRoute;
    private IPDCustomerActivities pdCustomerActivities;

    /**
     * Convenience overload: duplicate-key failures on the delivery line inserts are caught and
     * dropped (flag true), and no route assistant transaction is updated (-1).
     */
    public long addStandardDeliveryLine(Transaction trans, StandardDeliveryLine obj)
            throws ServerArchipelException {
        return this.addStandardDeliveryLine(trans, obj, true, -1L);
    }

    /**
     * Same as the full overload with no route assistant transaction (-1). The caller chooses
     * whether a duplicate-key failure is caught (true) or reaches it (false).
     */
    public long addStandardDeliveryLine(Transaction trans, StandardDeliveryLine obj,
            boolean logUniqueConstrainedException) throws ServerArchipelException {
        return this.addStandardDeliveryLine(trans, obj, logUniqueConstrainedException, -1L);
    }

    /**
     * Stores one standard delivery line with its related lines. It first ensures the
     * per-distribution-point product row exists, then adds matching lines to unprocessed internet
     * orders and, when an ID is given, updates the route assistant transaction. It returns the ID
     * held by sdl after creation.
     */
    public long addStandardDeliveryLine(Transaction trans, StandardDeliveryLine sdl,
            boolean logUniqueConstrainedException, long routeAssistantTransaction_ID)
            throws ServerArchipelException {
        // Looks up the existing row for this distribution point, product, size definition and
        // finishing method. A positive ID means the row is already stored, and the code reuses it
        // instead of inserting a second one.
        long plpdpID = pdProductListPerDistributionPoint.getPLPDPID(trans,
                sdl.getProductListPerDistrPoint().getDistributionPoint().getID(),
                sdl.getProductListPerDistrPoint().getProduct().getID(),
                sdl.getProductListPerDistrPoint().getSizeDefinition().getID(),
                sdl.getProductListPerDistrPoint().getFinishingMethod().getID());
        if (plpdpID > 0L) {
            // Putting the found ID on the line's row makes the later store update that database
            // row and point the delivery line at it.
            sdl.getProductListPerDistrPoint().setID(plpdpID);
            ProductListPerDistributionPoint plpdp = new ProductListPerDistributionPoint(plpdpID);
            // The stored copy is loaded only to read its count sequence. Storing the incoming
            // object with its own sequence would move the product's place in the distribution
            // point's count order.
            pdProductListPerDistributionPoint.loadInfo(trans, plpdp);

            sdl.getProductListPerDistrPoint().setAdjustCircInventory(sdl.getProductListPerDistrPoint().getAdjustCircInventory());
            sdl.getProductListPerDistrPoint().setCountSequence(plpdp.getCountSequence());
            pdProductListPerDistributionPoint.store(trans, sdl.getProductListPerDistrPoint());
        } else {
            // A new row goes after the last one counted at the distribution point. For example, a
            // highest sequence of 7 gives 8. The value is narrowed to short.
            int seq = pdProductListPerDistributionPoint.getMaxSequenceForDistributionPoint(trans,
                    sdl.getProductListPerDistrPoint().getDistributionPoint().getID()) + 1;
            sdl.getProductListPerDistrPoint().setCountSequence((short) seq);
            pdProductListPerDistributionPoint.create(trans, sdl.getProductListPerDistrPoint());
            // Rental quantity adjustments and on-site inventories are stored only for a newly
            // created row, keyed by the ID on the object after create. A reused row keeps its
            // existing children.
            pdRentalQuantityAdjustment.storeAllForProductListPerDistribPoint(trans, sdl.getProductListPerDistrPoint().getAllRentalQuantitiesAdjustment(), sdl.getProductListPerDistrPoint().getID());
            pdOnSiteInventoryAdjustment.storeAllForProductListPerDistribPoint(trans, sdl.getProductListPerDistrPoint().getAllOnSiteInventories(), sdl.getProductListPerDistrPoint().getID());
        }

        // With the flag true, a UniqueConstrainedException from the insert is swallowed, so an
        // already existing line does not abort the rest of the work. With false, the exception
        // reaches the caller.
        if (logUniqueConstrainedException) {
            try {
                pdStandardDeliveryLine.create(trans, sdl, logUniqueConstrainedException);
            } catch (UniqueConstrainedException ex) {
            }
        } else {
            pdStandardDeliveryLine.create(trans, sdl, logUniqueConstrainedException);
        }

        // Each related line takes over the main line's distribution point row, customer list ID,
        // standard delivery and active dates before it is created. This keeps all of them on the
        // same row and lifespan, and the same duplicate handling applies to them.
        if (sdl.getAllRelatedLines() != null) {
            Iterator<StandardDeliveryLine> it = sdl.getAllRelatedLines().iterator();
            while (it.hasNext()) {
                StandardDeliveryLine sdl1 = it.next();
                sdl1.setProductListPerDistrPoint(sdl.getProductListPerDistrPoint());
                sdl1.setProductListPerCustomerID(sdl.getProductListPerCustomerID());
                sdl1.setStandardDelivery(sdl.getStandardDelivery());
                sdl1.setDateActive(sdl.getDateActive());
                sdl1.setDateInactive(sdl.getDateInactive());

                if (logUniqueConstrainedException) {
                    try {
                        pdStandardDeliveryLine.create(trans, sdl1, logUniqueConstrainedException);
                    } catch (UniqueConstrainedException ex) {
                    }
                } else {
                    pdStandardDeliveryLine.create(trans, sdl1, logUniqueConstrainedException);
                }
            }
        }

        sdl.setSeason(null);
        // Internet orders that are not yet processed for this distribution point get an order line
        // for the new product, so pending orders reflect the new standard.
        ArrayList<InternetOrder> internetOrders = pdInternetOrder.getNotProcessedForDistrPoint(
                trans, sdl.getProductListPerDistrPoint().getDistributionPoint().getID());
        if ((internetOrders != null) && (!internetOrders.isEmpty())) {
            Iterator<InternetOrder> it = internetOrders.iterator();
            // The customer's language is loaded once, on the first matching order, with -1 meaning
            // not yet loaded. The plant language of the session's business unit is the fallback
            // when no description exists in the customer's language.
            long languageID1 = -1L;
            Plant plant = new Plant(getSession().getCurrentBusinessUnit().getPlant().getID());
            pdPlant.loadInfo(trans, plant);
            long languageID2 = plant.getLanguage().getID();
            while (it.hasNext()) {
                InternetOrder io = it.next();
                // Only orders whose date falls inside the delivery line's active period, and on
                // which the distribution point row is counted, get a line.
                if ((sdl.isActive(io.getDate())) && (sdl.getProductListPerDistrPoint().isCounted(io.getDate()))) {
                    ProductListPerCustomer plpc = new ProductListPerCustomer(sdl.getProductListPerCustomerID());
                    pdProductListPerCustomer.loadInfo(trans, plpc);
                    if (languageID1 == -1L) {
                        pdCustomer.loadInfo(trans, plpc.getCustomer());
                        languageID1 = plpc.getCustomer().getLanguage().getID();
                    }

                    InternetOrderLine iol = new InternetOrderLine();
                    iol.setProduct(sdl.getProductListPerDistrPoint().getProduct());
                    iol.setSizeDefinition(sdl.getProductListPerDistrPoint().getSizeDefinition());
                    iol.setFinishingMethod(sdl.getProductListPerDistrPoint().getFinishingMethod());
                    iol.setType(sdl.getProductListPerDistrPoint().getOrderingMethod());
                    // Picks the amount whose day number equals the order date's day of week. If
                    // several match, the last one wins. If none match, the standard amount stays
                    // unset.
                    if (sdl.getAllAmounts() != null) {
                        Iterator<AmountPerDay> itAmt = sdl.getAllAmounts().iterator();
                        while (itAmt.hasNext()) {
                            AmountPerDay amount = itAmt.next();
                            if (amount.getDayNumber() != ABSUtil.getABSDayOfWeek(io.getDate())) {
                                continue;
                            }
                            iol.setStandardDeliveryAmount(amount.getAmount());
                        }
                    }

                    // A customer-specific code or description on the product list replaces the
                    // product's own for the order line. Without a custom description, the
                    // description in the customer's language is used, then the one in the plant
                    // language.
                    if (plpc.getCustomCode() != null) {
                        iol.getProduct().setCode(plpc.getCustomCode());
                    }
                    if (plpc.getCustomDescription() != null) {
                        iol.getProduct().addDescription(new DescriptionObject('X', null, plpc.getCustomDescription()));
                    } else {
                        String description = pdProduct.getDescription(trans, iol.getProduct().getID(), languageID1);
                        if (description == null) {
                            description = pdProduct.getDescription(trans, iol.getProduct().getID(), languageID2);
                        }
                        iol.getProduct().addDescription(new DescriptionObject('X', null, description));
                    }

                    // The department is loaded on demand because returnStdAmount below needs its
                    // ID.
                    if (sdl.getProductListPerDistrPoint().getDistributionPoint().getDepartment() == null) {
                        pdDistributionPoint.loadDepartmentInfo(trans, sdl.getProductListPerDistrPoint().getDistributionPoint());
                    }

                    // The day amount, or 0 when no amount matched the order's weekday, is passed
                    // to returnStdAmount together with the delivery line, order date, customer and
                    // department.
                    int stdAmount = 0;
                    if (iol.getStandardDeliveryAmount() != null) {
                        stdAmount = pdInternetOrder.returnStdAmount(trans, sdl.getID(), io.getDate(),
                                plpc.getCustomer().getID(), sdl.getProductListPerDistrPoint().getDistributionPoint().getDepartment().getID(), iol.getStandardDeliveryAmount());
                    } else {
                        stdAmount = pdInternetOrder.returnStdAmount(trans, sdl.getID(), io.getDate(), plpc.getCustomer().getID(), sdl.getProductListPerDistrPoint().getDistributionPoint().getDepartment().getID(), 0);
                    }

                    // Only a computed result of 0 overwrites the order line's amount. For example,
                    // a day amount of 5 with a result of 0 gives 0, while a result of 3 leaves 5
                    // on the line.
                    if (stdAmount == 0) {
                        iol.setStandardDeliveryAmount(stdAmount);
                    }
                    // A failure on one order line is swallowed, so the remaining orders and the
                    // delivery line itself still go through.
                    try {
                        pdInternetOrder.createLine(trans, io.getID(), iol);
                    } catch (Exception ex) {
                    }
                }

            }

        }
        // Only a positive ID names a route assistant transaction. The -1 used by the shorter
        // overloads skips this step.
        if (routeAssistantTransaction_ID > 0L) {
            pdRouteAssistantTransaction.updateRouteAssistantTransaction(trans, routeAssistantTransaction_ID, sdl);
        }
        return sdl.getID();
    }

    /**
     * Creates a customer product list entry and then the new delivery lines under it. Garment
     * dispenser transactions are queued when the customer uses a dispenser, and the optional mat
     * ordering info is stored. Returns the new entry's ID.
     */
    public long addProductListPerCustomerAndSDL(Transaction trans, ProductListPerCustomer plpc,
            ArrayList sdlLines, MatOrderingInfo matInfo, long routeAssistantTransaction_ID)
            throws ServerArchipelException {
        // Existence is checked before the insert, so the flag tells whether the customer already
        // had this product. It later limits the type 30 dispenser transaction to the product's
        // first entry.
        boolean bExists = pdProductListPerCustomer.extstsProductListPerCustomer(trans, plpc.getCustomer().getID(), plpc.getProduct().getID());
        pdCustomer.loadInfo(trans, plpc.getCustomer());
        // The product group and customer activity records for the product are created before the
        // product list entry itself.
        pdProduct.createPgpcAndCustomerActivities(trans, plpc.getProduct(), plpc.getCustomer());
        long id = pdProductListPerCustomer.create(trans, plpc);
        if (routeAssistantTransaction_ID > 0L) {
            pdRouteAssistantTransaction.updateRouteAssistantTransaction(trans, routeAssistantTransaction_ID, plpc);

        }
        // Pushes the new entry into the shared remote data container under the product list key,
        // so holders of that container see the addition.
        AppServer.addObjectInRemoteDataContainer("productListPerCustDataContainer", plpc);
        // Works on a flattened copy in which related lines are separate entries with their own
        // related lists cleared. Each line is then created exactly once by
        // addStandardDeliveryLine.
        ArrayList sdlLinesNew = reorganiseSDL(sdlLines);
        if ((sdlLinesNew != null) && (sdlLinesNew.size() != 0)) {
            Iterator it = sdlLinesNew.iterator();
            while (it.hasNext()) {
                StandardDeliveryLine sdl = (StandardDeliveryLine) it.next();
                // Only lines not yet stored (ID -1) are created, and each is attached to the new
                // entry's ID.
                if (sdl.getID() == -1L) {
                    sdl.setProductListPerCustomerID(id);
                    // With a unique location set on the entry, every line takes the entry's
                    // location. Otherwise only lines whose location is null or blank take it, and
                    // lines with their own location keep it.
                    if ((plpc.isUniqueLocation()) && (plpc.getLocation() != null)) {
                        sdl.setLocation(plpc.getLocation());
                    } else if (((sdl.getLocation() == null) || ("".equalsIgnoreCase(sdl.getLocation().trim()))) && (plpc.getLocation() != null)) {
                        sdl.setLocation(plpc.getLocation());
                    }
                    // Passes false, so a duplicate-key failure on a delivery line reaches the
                    // caller instead of being ignored.
                    addStandardDeliveryLine(trans, sdl, false);
                }
            }
        }
        // Dispenser transactions are produced only for dispenser customers and only for
        // merchandise type 2.
        if (plpc.getCustomer().isUsesGarmentDispenser()) {
            pdProduct.loadInfo(trans, plpc.getProduct());
            if (plpc.getProduct().getTypeOfMerchandise() == 2) {
                pdSizeDefinition.loadInfo(trans, plpc.getSizeDefinition());
                if (!bExists) {
                    CustomerGarmentDispenser cgd = new CustomerGarmentDispenser(plpc.getCustomer().getID());
                    pdCustomerGarmentDispenser.loadInfo(trans, cgd);

                    String sizeType = null;
                    // Chooses the size sent with type 30. Interfaces 5 and 6 use the product's
                    // size type code. Interface 2 uses the size definition code unless that is
                    // missing or "*". Any other case sends the size type value, which is null
                    // outside interfaces 5 and 6. For example, interface 2 with size M sends "M",
                    // and with "*" it sends null.
                    if ((cgd.getInterfaceI() == 6) || (cgd.getInterfaceI() == 5)) {
                        sizeType = pdSizeType.getSizeTypeCodeForProduct(trans, plpc.getProduct().getID());
                    }

                    createGDTransaction(trans, 30, plpc.getCustomer(),
                            plpc.getProduct().getCode(),
                            ((cgd.getInterfaceI() == 2) && (plpc.getSizeDefinition() != null) && (!"*".equals(plpc.getSizeDefinition().getCode())) ? plpc.getSizeDefinition().getCode() : sizeType),
                            "" + plpc.getProduct().getDescription(getSession().getCurrentLanguage()),
                            plpc.getDateActive(), plpc.getProduct().getID());
                }
                // A "*" size covers all sizes, so one type 33 transaction is queued per product
                // size other than "*". Each uses the legacy size code when one is set, otherwise
                // the size code.
                if (plpc.getSizeDefinition().getCode().equals("*")) {
                    ArrayList sizes = pdProductSize.loadAll(trans, plpc.getProduct().getID());
                    if (sizes != null) {
                        for (Iterator it = sizes.iterator(); it.hasNext();) {
                            ProductSize productSize = (ProductSize) it.next();
                            if (!productSize.getCode().equals("*")) {
                                CustomerGarmentDispenser cgd = new CustomerGarmentDispenser(plpc.getCustomer().getID());
                                pdCustomerGarmentDispenser.loadInfo(trans, cgd);
                                createGDTransaction(trans, 33, plpc.getCustomer(), plpc.getProduct().getCode(),
                                        (productSize.getLegacySizeCode() != null ? productSize.getLegacySizeCode() : productSize.getCode()),
                                        "" + plpc.getProduct().getDescription(getSession().getCurrentLanguage()), plpc.getDateActive(), plpc.getProduct().getID());
                            }
                        }
                    }
                } else {
                    // A single size gives one type 33 transaction, again preferring the legacy
                    // size code.
                    createGDTransaction(trans, 33, plpc.getCustomer(), plpc.getProduct().getCode(),
                            (plpc.getSizeDefinition().getLegacySizeCode() != null ? plpc.getSizeDefinition().getLegacySizeCode() : plpc.getSizeDefinition().getCode()),
                            "" + plpc.getProduct().getDescription(getSession().getCurrentLanguage()), plpc.getDateActive(), plpc.getProduct().getID());
                }
            }
        }
        if (matInfo != null) {
            pdMatOrderingInfo.createInfo(trans, matInfo);
        }

        return id;
    }

    /**
     * Returns null for a null or empty input. Otherwise the list holds copies of the top-level
     * lines with their related lists cleared, followed by copies of related lines not already
     * present by equalsOnUniqueIndex. For example, A with related lines B and A2, where A2 matches
     * A on the unique index, gives A and B.
     */
    private ArrayList<StandardDeliveryLine> reorganiseSDL(ArrayList sdlLines) {
        if ((sdlLines == null) || (sdlLines.size() == 0)) {
            return null;
        }
        ArrayList<StandardDeliveryLine> sdlLinesNew = new ArrayList();

        Iterator it = sdlLines.iterator();
        while (it.hasNext()) {
            StandardDeliveryLine sdl = (StandardDeliveryLine) it.next();
            StandardDeliveryLine sdlNew = (StandardDeliveryLine) sdl.makeCopy();
            sdlNew.setAllRelatedLines(null);
            sdlLinesNew.add(sdlNew);
        }

        it = sdlLines.iterator();
        while (it.hasNext()) {
            StandardDeliveryLine sdl = (StandardDeliveryLine) it.next();
            if (sdl.getAllRelatedLines() != null) {
                Iterator it1 = sdl.getAllRelatedLines().iterator();
                while (it1.hasNext()) {
                    StandardDeliveryLine sdl1 = (StandardDeliveryLine) it1.next();
                    boolean notFound = true;
                    // The search covers every entry added so far, including related lines taken
                    // from earlier top-level lines, so a related line shared by two parents
                    // appears once.
                    Iterator itx = sdlLinesNew.iterator();
                    while (itx.hasNext()) {
                        StandardDeliveryLine sdlx = (StandardDeliveryLine) itx.next();
                        if (sdl1.equalsOnUniqueIndex(sdlx)) {
                            notFound = false;

                            break;
                        }
                    }
                    if (notFound) {
                        StandardDeliveryLine sdlNew = (StandardDeliveryLine) sdl1.makeCopy();
                        sdlNew.setAllRelatedLines(null);

                        sdlLinesNew.add(sdlNew);
                    }

                }

            }

        }

        return sdlLinesNew;
    }

    /**
     * Builds an unsaved dispenser transaction for the session's business unit (-1) with no
     * dispenser code. Storing it is up to the caller.
     */
    public GDTransaction createGDTransaction(int type, Customer customer, String productCode,
            String sizeCode, String productDescription, java.sql.Date productTransactionDate)
            throws ServerArchipelException {
        return createGDTransaction(-1L, type, customer, productCode, sizeCode, productDescription,
                productTransactionDate);
    }

    /**
     * Stores a dispenser transaction for the customer's first garment dispenser. It throws when
     * the customer has none, so nothing is written in that case.
     */
    public void createGDTransaction(Transaction trans, int type, Customer customer, String productCode,
            String sizeCode, String productDescription, java.sql.Date productTransactionDate, long productID)
            throws ServerArchipelException {
        String gdCode = pdGarmentDispenser.getFirstGarmentDispenserCode(trans, customer.getID(), false);
        if (gdCode == null) {
            throw new ServerArchipelException(getResourceBundle().getString("msgNoGarmDisenser"), getResourceBundle().getString("msgNoGarmDisenser"));
        }
        // The business unit that processes this product for the customer. A non-positive result
        // falls back to the session's business unit in the builder.
        long buID = pdCustomerActivities.getProcessBUForProduct(trans, customer.getID(), productID);

        GDTransaction gdTransaction = createGDTransaction(buID, type, customer, productCode, sizeCode, productDescription,
                productTransactionDate);
        gdTransaction.setGarmentDispenserCode(gdCode);
        pdGDTransaction.create(trans, gdTransaction);
    }

    /**
     * Fills a new product-level transaction. The status is code 10 of group GD, the creation time
     * is now, and export and accept dates are empty. Wearer, department, card and counter fields
     * are zeroed or null because these transactions carry product data only.
     */
    public GDTransaction createGDTransaction(long buID, int type, Customer customer, String productCode,
            String sizeCode, String productDescription, java.sql.Date productTransactionDate) throws ServerArchipelException {
        GDTransaction gdTransaction = new GDTransaction();
        // Only a positive ID selects a specific business unit.
        gdTransaction.setBusinessUnit((buID > 0L ? new BusinessUnit(buID) : getSession().getCurrentBusinessUnit()));
        gdTransaction.setCustomer(customer);
        gdTransaction.setGdTransactionType(type);
        gdTransaction.setCreationDate(new Timestamp(System.currentTimeMillis()));
        gdTransaction.setExportDate(null);
        gdTransaction.setAcceptDate(null);
        gdTransaction.setStatus(new Status(AppServer.getInstance().getStatusID("GD", "10", getSession().getLocale())));
        gdTransaction.setWearerNumber(0L);
        gdTransaction.setWearerName(null);
        gdTransaction.setWearerDateActive(null);
        gdTransaction.setWearerDateInactive(null);
        gdTransaction.setDepartmentNumber(0L);
        gdTransaction.setCardNumber(null);
        gdTransaction.setSex(null);
        gdTransaction.setFunctionCode(null);
        gdTransaction.setPrimaryID(null);
        gdTransaction.setLastIssueDate(null);
        gdTransaction.setProductCode(productCode);
        gdTransaction.setSizeCode(sizeCode);
        gdTransaction.setGradeCode(null);
        gdTransaction.setNumberOfWashings(0L);
        gdTransaction.setCredit(0);
        gdTransaction.setChangesPerWeek(0);
        gdTransaction.setPersonalizedItem(false);
        gdTransaction.setWearerFirstName(null);
        gdTransaction.setProductDescription(productDescription);
        gdTransaction.setProductTransactionDate(productTransactionDate);
        return gdTransaction;
    }

    /**
     * Stores changes to a customer product list entry. It first refuses to narrow the lifespan
     * when prices would fall outside it, then adjusts delivery line dates and locations. It also
     * queues dispenser and quit-mat changes and recalculates rent end dates where residual value
     * schemes apply.
     */
    public void updateProductListPerCustomer(Transaction trans, ProductListPerCustomer productListPerCustomer, boolean updateUnderlyingSDLEndDate, boolean quitMat) throws ServerArchipelException {
        boolean hasBDE = false;
        // An error while checking the BDE module counts as no module.
        try {
            hasBDE = AppServer.getInstance().hasModule("BDE");
        } catch (Exception ex) {
            hasBDE = false;
        }
        // The number of distribution points for the customer decides how the delivery line dates
        // follow the entry's dates below.
        int noCP = pdDistributionPoint.getNoDistrPointsPerCustomer(trans, productListPerCustomer.getCustomerID());
        ProductListPerCustomer oldPLPC = new ProductListPerCustomer(productListPerCustomer.getID());
        pdProductListPerCustomer.loadInfo(trans, oldPLPC);

        // Runs only when compareSQLDates puts the old start before the new start or the old end
        // after the new end. Rent prices (true) and, except for merchandise type 3, wash prices
        // (false) that lie outside the new lifespan are then counted.
        if ((ABSUtil.compareSQLDates(oldPLPC.getDateActive(), productListPerCustomer.getDateActive()) < 0)
                || (ABSUtil.compareSQLDates(oldPLPC.getDateInactive(), productListPerCustomer.getDateInactive()) > 0)) {
            int noRent = new PricesPDHelper().getNoOfPricesOutsidePLPCLifespan(trans, productListPerCustomer, true);

            int noWash = 0;
            if (productListPerCustomer.getProduct().getTypeOfMerchandise() != 3) {
                noWash = new PricesPDHelper().getNoOfPricesOutsidePLPCLifespan(trans, productListPerCustomer, false);
            }

            // Billing method 4 is exempt. Otherwise any stray price aborts before storing, with
            // the total in the message. For example, 2 rent plus 1 wash price reports 3.
            if ((noRent + noWash > 0) && (productListPerCustomer.getBillingMethod() != 4)) {
                throw new ServerArchipelException(getResourceBundle().getString("msgThere_are") + " " + (noRent + noWash) + " " + getResourceBundle().getString("msgRWOutside"));
            }
        }
        pdProductListPerCustomer.store(trans, productListPerCustomer);
        // With exactly one distribution point, the delivery lines take both dates. Otherwise only
        // the end date is changed, and only when the caller asks; the null start leaves start
        // dates as they are.
        if (noCP == 1) {
            pdStandardDeliveryLine.updateSDLLifespan(trans, productListPerCustomer.getID(), productListPerCustomer.getDateActive(), productListPerCustomer.getDateInactive());

        } else if (updateUnderlyingSDLEndDate) {
            pdStandardDeliveryLine.updateSDLLifespan(trans, productListPerCustomer.getID(), null, productListPerCustomer.getDateInactive());
        }

        pdCustomer.loadInfo(trans, productListPerCustomer.getCustomer());
        // A type 31 transaction without a size is queued when the custom description was added,
        // removed or changed on a type 2 product of a dispenser customer.
        if (productListPerCustomer.getCustomer().isUsesGarmentDispenser()) {
            pdProduct.loadInfo(trans, productListPerCustomer.getProduct());
            if ((productListPerCustomer.getProduct().getTypeOfMerchandise() == 2)
                    && (((oldPLPC.getCustomDescription() == null) && (productListPerCustomer.getCustomDescription() != null)) || ((oldPLPC.getCustomDescription() != null) && (productListPerCustomer.getCustomDescription() == null)) || ((oldPLPC.getCustomDescription() != null) && (!oldPLPC.getCustomDescription().equals(productListPerCustomer.getCustomDescription()))))) {
                createGDTransaction(trans, 31, productListPerCustomer.getCustomer(),
                        productListPerCustomer.getProduct().getCode(), null,
                        "" + productListPerCustomer.getProduct().getDescription(getSession().getCurrentLanguage()),
                        productListPerCustomer.getDateActive(), productListPerCustomer.getProduct().getID());
            }

        }

        // Flags the customer's unique items of this product, size and finishing method for quit
        // mat from the new inactive date.
        if (quitMat) {
            pdUniqueItem.putFlagForQuitMat(trans, productListPerCustomer.getCustomer().getID(),
                    productListPerCustomer.getDateInactive(), productListPerCustomer.getProduct().getID(),
                    productListPerCustomer.getSizeDefinition().getID(), productListPerCustomer.getFinishingMethod().getID());
        }

        // On reactivation, returned quantities in wearer inventories are updated. The special "*"
        // size ID is passed as -1 for the size filter, while the real size ID is still passed as
        // the fourth argument.
        if (productListPerCustomer.isReactivate()) {
            long sizeStarID = pdProductListPerCustomer.getSpecialSizeID();
            pdWearerInventory.updateWearerInventoryReturnedQty(trans, productListPerCustomer.getCustomer().getID(),
                    productListPerCustomer.getProduct().getID(),
                    (productListPerCustomer.getSizeDefinition().getID() == sizeStarID ? -1L : productListPerCustomer.getSizeDefinition().getID()),
                    productListPerCustomer.getSizeDefinition().getID(),
                    productListPerCustomer.getFinishingMethod().getID());
        }

        if (hasBDE) {
            // Covers all three location changes: none to X, X to none, and X to Y. The delivery
            // lines are moved from the old location to the new one.
            if (((productListPerCustomer.getLocation() != null)
                    && (!productListPerCustomer.getLocation().equals(oldPLPC.getLocation())))
                    || (
                    (
                    (oldPLPC.getLocation() != null)
                    && (!oldPLPC.getLocation().equals(productListPerCustomer.getLocation()))))) {
                pdStandardDeliveryLine.updateStandardDeliveryLineLocation(trans,
                        productListPerCustomer.getID(), productListPerCustomer.getLocation(), oldPLPC.getLocation());
            }
        }

        // Only for the company whose short name matches the VEN code, and only when the residual
        // value scheme was added, removed or changed. A removed scheme is passed as -1.
        if ((CustomerCode.VEN.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName()))
                && (((productListPerCustomer.getResidualValueScheme() != null)
                && (!productListPerCustomer.getResidualValueScheme().equals(oldPLPC.getResidualValueScheme())))
                || (
                (oldPLPC.getResidualValueScheme() != null)
                && (!oldPLPC.getResidualValueScheme().equals(productListPerCustomer.getResidualValueScheme()))))) {
            // A "*" size is passed as null. The same customer number, product code and size are
            // used as both bounds of the range.
            String sizeDef = "*".equals(productListPerCustomer.getSizeDefinition().getCode()) ? null : productListPerCustomer.getSizeDefinition().getCode();

            long residualValueSchemeId = productListPerCustomer.getResidualValueScheme() == null ? -1L
                    : productListPerCustomer.getResidualValueScheme().getID();
            RecalculateEndDateForRentProcedures r = new RecalculateEndDateForRentProcedures();
            r.doRecalculate(trans, null, productListPerCustomer.getCustomer().getNumber(),
                    productListPerCustomer.getCustomer().getNumber(),
                    productListPerCustomer.getProduct().getCode(),
                    productListPerCustomer.getProduct().getCode(), sizeDef, sizeDef, null, null, false,
                    residualValueSchemeId);
        }

        // Replaces the entry in the shared remote data container after all stores are done.
        AppServer.updateObjectInRemoteDataContainer("productListPerCustDataContainer", productListPerCustomer);
    }

    /**
     * Delegates to DeliverySchemeProcedures and takes no route stops into account.
     */
    public java.sql.Date getNextDeliveryDate(Transaction trans, java.sql.Date date, long customerID,
            long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays)
            throws ServerArchipelException {
        DeliverySchemeProcedures deliverySchemesProcedures = new DeliverySchemeProcedures();
        return deliverySchemesProcedures.getNextDeliveryDate(trans, date, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays);
    }

    /**
     * Returns a two-element list: the first delivery date from the scheme, and the route of the
     * first day that has a route stop, or null. The date is the first scheme date even when the
     * route was found on a later day.
     */
    public ArrayList getNextDeliveryDateAndRouteWithRouteStop(Transaction trans, java.sql.Date date,
            long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays, long deliveryPointID)
            throws ServerArchipelException {
        ArrayList list = new ArrayList(2);

        DeliverySchemeProcedures deliverySchemesProcedures = new DeliverySchemeProcedures();
        java.sql.Date firstDeliveryDate = deliverySchemesProcedures.getNextDeliveryDate(trans, date, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays);
        // With no route stops for the customer and delivery point at the session plant, no route
        // can be found, so the route is null.
        if (pdRouteStop.getNoOfRouteStopsForCustomer(trans, customerID, deliveryPointID, getSession().getCurrentBusinessUnit().getPlant().getID()) <= 0) {
            list.add(firstDeliveryDate);
            list.add(null);
            return list;
        }
        RouteStop rs = deliverySchemesProcedures.getRouteStopForCustomer(trans, firstDeliveryDate, customerID, deliveryPointID);
        if (rs != null) {
            list.add(firstDeliveryDate);
            list.add(rs.getRoute());
            return list;
        }
        date = firstDeliveryDate;
        // Probes at most 199 more days. Each pass moves the start date one day past the previous
        // start and takes the next scheme date from there, so the same delivery date can be
        // checked more than once.
        for (int contor = 1; contor < 200; contor++) {
            date = ABSUtil.getDatePlusDays(date, 1);
            java.sql.Date deliveryDate = deliverySchemesProcedures.getNextDeliveryDate(trans, date, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays);
            rs = deliverySchemesProcedures.getRouteStopForCustomer(trans, deliveryDate, customerID, deliveryPointID);
            if (rs != null) {
                list.add(firstDeliveryDate);
                list.add(rs.getRoute());
                return list;
            }
        }
        list.add(firstDeliveryDate);
        list.add(null);
        return list;
    }

    /**
     * Same search as the list variant, but returns the delivery date on which a route stop was
     * found. It falls back to the first scheme date when none turns up in 199 probes.
     */
    public java.sql.Date getNextDeliveryDateWithRouteStop(Transaction trans, java.sql.Date date, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays, long deliveryPointID) throws ServerArchipelException {
        DeliverySchemeProcedures deliverySchemesProcedures = new DeliverySchemeProcedures();
        java.sql.Date firstDeliveryDate = deliverySchemesProcedures.getNextDeliveryDate(trans, date, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays);
        if (pdRouteStop.getNoOfRouteStopsForCustomer(trans, customerID, deliveryPointID, getSession().getCurrentBusinessUnit().getPlant().getID()) <= 0) {
            return firstDeliveryDate;
        }
        RouteStop rs = deliverySchemesProcedures.getRouteStopForCustomer(trans, firstDeliveryDate, customerID, deliveryPointID);
        if (rs != null) {
            return firstDeliveryDate;
        }
        date = firstDeliveryDate;
        for (int contor = 1; contor < 200; contor++) {
            date = ABSUtil.getDatePlusDays(date, 1);
            java.sql.Date deliveryDate = deliverySchemesProcedures.getNextDeliveryDate(trans, date, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays);
            rs = deliverySchemesProcedures.getRouteStopForCustomer(trans, deliveryDate, customerID, deliveryPointID);
            if (rs != null) {
                return deliveryDate;
            }
        }
        return firstDeliveryDate;
    }

    /**
     * looks for the next delivery date and route stop
     *
     * @param trans
     * @param startDate
     * @param typeOfMerchandise
     * @return
     * @throws ServerArchipelException
     */
    public DTORouteDeliveryDateInfo getNextDeliveryDateAndRouteStop(Transaction trans, java.sql.Date startDate, long processingPlantID, long customerID, int typeOfMerchandise, boolean checkNonBusinessDays, long deliveryPointID) throws ServerArchipelException {
        // Route stops are searched at the given processing plant, not the session plant.
        DeliverySchemeProcedures deliverySchemesProcedures = new DeliverySchemeProcedures();
        Plant processingPlant = new Plant(processingPlantID);
        // The first date comes from the moved-stop-aware lookup with department -1, merchandise
        // type 2, non-business days checked and one extra day. The typeOfMerchandise and
        // checkNonBusinessDays parameters are used only in the later search loop.
        java.sql.Date firstDeliveryDate = getNextDeliveryDateWithinTrans(trans, startDate, customerID, -1L, 2, true, true, 1L, deliveryPointID);
        // A type 3 moved stop between the start date and that date replaces the date with its
        // driving date and supplies the route stop.
        Stop s = pdRoute.getNextDateFromMovedStops(trans, startDate, firstDeliveryDate, customerID, 3, deliveryPointID);
        if (s != null) {
            firstDeliveryDate = s.getRouteControl().getDrivingDate();
        }
        DTORouteDeliveryDateInfo dto = null;
        int noOfRouteStops = pdRouteStop.getNoOfRouteStopsForCustomer(trans, customerID, deliveryPointID, processingPlantID);
        // Without route stops at the plant, the result carries the date and no route.
        if (noOfRouteStops <= 0) {
            dto = new DTORouteDeliveryDateInfo(null, firstDeliveryDate);
            return dto;
        }
        RouteStop routeStop = null;
        if (s != null) {
            routeStop = s.getRouteStop();
        } else {
            routeStop = deliverySchemesProcedures.getRouteStopForCustomer(trans, firstDeliveryDate, customerID, deliveryPointID, processingPlant, 0L);
        }
        if (routeStop != null) {
            // A route stop from the scheme alone only counts when its route exists and is visited
            // for the customer on that date. Otherwise the result carries the date with no route.
            if ((s == null) && ((routeStop.getRoute() == null) || (!pdRoute.isRouteStopVisited(trans, firstDeliveryDate, customerID, routeStop.getRoute().getID())))) {
                dto = new DTORouteDeliveryDateInfo(null, firstDeliveryDate);
                return dto;
            }
            // A moved stop's route comes from its route control, while a scheme stop's route comes
            // from the route stop.
            dto = new DTORouteDeliveryDateInfo((s == null ? routeStop.getRoute() : s.getRouteControl().getRoute()), firstDeliveryDate);
            return dto;
        }
        java.sql.Date deliveryDate = null;
        startDate = firstDeliveryDate;
        // Searches up to 199 later days. If nothing is found, dto is still null and null is
        // returned.
        for (int contor = 1; contor < 200; contor++) {
            startDate = ABSUtil.getDatePlusDays(startDate, 1);
            deliveryDate = deliverySchemesProcedures.getNextDeliveryDate(trans, startDate, customerID, -1L, typeOfMerchandise, checkNonBusinessDays, -1L);
            s = pdRoute.getNextDateFromMovedStops(trans, startDate, deliveryDate, customerID, 3, deliveryPointID);
            if (s != null) {
                deliveryDate = s.getRouteControl().getDrivingDate();
                routeStop = s.getRouteStop();
            } else {
                routeStop = deliverySchemesProcedures.getRouteStopForCustomer(trans, deliveryDate, customerID, deliveryPointID, processingPlant, 0L);
            }
            if (routeStop != null) {
                dto = new DTORouteDeliveryDateInfo((s == null ? routeStop.getRoute() : s.getRouteControl().getRoute()), deliveryDate);
                return dto;
            }
        }
        return dto;
    }

    /**
     * Gets the next delivery date for the wearer's delivery point when a wearer
     * is given, otherwise the customer's next delivery date
     *
     * @return java.sql.Date
     * @exception ServerArchipelException
     */
    public java.sql.Date getNextDeliveryDate(Transaction trans, DeliverySchemeProcedures deliverySchemesProcedures, long wearerID, java.sql.Date startDate, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays) throws ServerArchipelException {
        // With a wearer (positive ID), the wearer's delivery point of employment is used and route
        // stops are considered. Without one, the supplied DeliverySchemeProcedures gives the
        // customer or department date, and the delivery point is not used.
        long deliveryPointID = -1L;
        if (wearerID > 0L) {
            deliveryPointID = pdWearer.getDeliveryPointOfEmployment(trans, wearerID, 1);
        }
        java.sql.Date nextDeliveryDate = null;
        if (wearerID > 0L) {
            nextDeliveryDate = getNextDeliveryDateWithRouteStop(trans, startDate, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, deliveryPointID);
        } else {
            nextDeliveryDate = deliverySchemesProcedures.getNextDeliveryDate(trans, startDate, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays);
        }
        return nextDeliveryDate;
    }

    /**
     * Finds the next scheme date and, when asked, lets a moved-in stop move it. Any exception is
     * passed to the handler and gives null instead of being thrown.
     */
    public java.sql.Date getNextDeliveryDateWithinTrans(Transaction trans, java.sql.Date date, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays, boolean lookForStopMovedin, long addNrDays, long deliveryPointID) throws ServerArchipelException {
        java.sql.Date nextDeliveryDate = null;
        try {
            nextDeliveryDate = getNextDeliveryDate(trans, date, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays);

            if (lookForStopMovedin) {
                Stop s = null, sMovedOutForDate = null;
                java.sql.Date nextDeliveryDatePlusNr;
                boolean existsMovedOutStopForDate = false;
                // A type 2 moved stop from the given date is looked up only when extra days are
                // requested.
                if (addNrDays > 0L) {
                    sMovedOutForDate = pdRoute.getNextDateFromMovedStops(trans, date, null, customerID, 2, deliveryPointID);
                    existsMovedOutStopForDate = (sMovedOutForDate != null);
                }
                // When such a stop exists and the next delivery falls on the start date itself,
                // the moved-in search reaches further. The upper bound becomes the next delivery
                // date counted from the start plus addNrDays. For example, start day 10 with a
                // delivery on day 10 and addNrDays 1 searches up to the delivery found from day
                // 11.
                if ((addNrDays > 0L)
                        && (existsMovedOutStopForDate)
                        && (ABSUtil.getDaysBetween(date, nextDeliveryDate) == 0)) {
                    nextDeliveryDatePlusNr = getNextDeliveryDate(trans, ABSUtil.getDatePlusDays(date, (int) addNrDays), customerID, departmentID, typeOfMerchandise, checkNonBusinessDays);

                    s = pdRoute.getNextDateFromMovedInStops(trans, date, nextDeliveryDatePlusNr, customerID, deliveryPointID);
                } else {
                    s = pdRoute.getNextDateFromMovedInStops(trans, date, nextDeliveryDate, customerID, deliveryPointID);
                }
                // A moved-in stop's driving date replaces the scheme date.
                if (s != null) {
                    nextDeliveryDate = s.getRouteControl().getDrivingDate();
                }
            }
        } catch (Exception ex) {
            nextDeliveryDate = null;
            ExceptionHandlerServer.handle(ex);
        }
        return nextDeliveryDate;
    }

    /**
     * Stores a rental quantity adjustment. When it comes from a route assistant transaction and
     * its distribution point row is not stored yet (negative ID), the matching row is reused or
     * created first.
     */
    public long addRentalQuantityAdjustment(Transaction trans, PersistentObject obj, long routeAssistantTransaction_ID) throws ServerArchipelException {

        RentalQuantityAdjustment rqa = (RentalQuantityAdjustment) obj;

        if ((routeAssistantTransaction_ID > 0L)
                && (rqa.getProductListPerDistributionPoint() != null)
                && (rqa.getProductListPerDistributionPoint().getID() < 0L)) {

            long plpdpID = pdProductListPerDistributionPoint.getPLPDPID(trans,
                    rqa.getProductListPerDistributionPoint().getDistributionPoint().getID(),
                    rqa.getProductListPerDistributionPoint().getProduct().getID(),
                    rqa.getProductListPerDistributionPoint().getSizeDefinition().getID(),
                    rqa.getProductListPerDistributionPoint().getFinishingMethod().getID());
            // Existing row: its ID and count sequence are taken over and the row is updated.
            if (plpdpID > 0L) {
                rqa.getProductListPerDistributionPoint().setID(plpdpID);

                ProductListPerDistributionPoint plpdp = new ProductListPerDistributionPoint(plpdpID);
                pdProductListPerDistributionPoint.loadInfo(trans, plpdp);

                rqa.getProductListPerDistributionPoint().setCountSequence(plpdp.getCountSequence());
                pdProductListPerDistributionPoint.store(trans, rqa.getProductListPerDistributionPoint());
            } else {

                // A new row gets the next count sequence, for example 4 after a highest value of
                // 3. A delivery line is then created for it when none exists yet.
                int seq = 1 + pdProductListPerDistributionPoint.getMaxSequenceForDistributionPoint(trans, rqa.getProductListPerDistributionPoint().getDistributionPoint().getID());
                rqa.getProductListPerDistributionPoint().setCountSequence((short) seq);

                plpdpID = pdProductListPerDistributionPoint.create(trans, rqa.getProductListPerDistributionPoint());
                rqa.getProductListPerDistributionPoint().setID(plpdpID);
                pdStandardDeliveryLine.createNotExistingSDL(trans, plpdpID, rqa.getProductListPerDistributionPoint().getProduct().getID(), rqa.getProductListPerDistributionPoint().getSizeDefinition().getID(), rqa.getProductListPerDistributionPoint().getFinishingMethod().getID());
            }
        }

        // The adjustment is created after its row ID is settled, so it refers to the stored row.
        pdRentalQuantityAdjustment.create(trans, rqa);
        if (routeAssistantTransaction_ID > 0L) {
            pdRouteAssistantTransaction.updateRouteAssistantTransaction(trans, routeAssistantTransaction_ID, rqa);
        }
        return rqa.getID();
    }

    /**
     * Records lost business for an account
     *
     * @param pl
     * @param customer
     * @param lostCompleteCustomer
     * @param activity
     * @param linactiveDate
     * @param lostReason
     * @param competitor
     * @param markAllWearersAsInactive
     * @param lflagStartDate flagStartDate - the date for setting quit mat
     * @throws ServerArchipelException
     * @throws SQLException
     */
    public void recordLostBusiness(Transaction trans, CallbackObject pl, Customer customer,
            boolean lostCompleteCustomer, Activity activity, long linactiveDate,
            GainLostReason lostReason, Competitor competitor, boolean markAllWearersAsInactive,
            long lflagStartDate) throws ServerArchipelException, SQLException {
        // Dates arrive as longs. A flag start equal to the maximum system date means no quit-mat
        // flag date is set (null).
        java.sql.Date inactiveDate = ABSUtil.fromLongToDate(linactiveDate);
        java.sql.Date flagStartDate = (lflagStartDate == ABSUtil.fromDateToLong(ABSUtil.getABSMaxDate())) ? null : ABSUtil.fromLongToDate(lflagStartDate);
        try {
            // Progress goes to the caller's callback through a proxy that is started here and
            // ended after the last step.
            ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
            proxyPL.startProcess();
            // Product lists and product groups for the activity go inactive first. Wearers are
            // deactivated only on request. Delivery line end dates are then set, and lines
            // starting after the inactive date are deleted.
            pdProductListPerCustomer.setProductListPerCustomerInactive(proxyPL, trans, customer, activity, inactiveDate, lostReason, competitor);
            pdProductGroupPerCustomer.setProductGroupPerCustomerInactive(proxyPL, trans, customer, activity);
            if (markAllWearersAsInactive) {
                pdWearer.setWearerInactive(trans, customer, inactiveDate);
                pdWearerInventory.updateWearerInventoriesIssuedQuitAndEndDateForAllWearers(trans, customer.getID());
            }
            pdStandardDeliveryLine.updateStandardDeliveryLineEndDate(trans, customer.getID(), inactiveDate, activity);

            pdStandardDeliveryLine.deleteFutureSDLofCustomer(trans, customer.getID(), inactiveDate, activity);

            // Everything below runs only when the whole customer is lost, not just one activity.
            if ((lostCompleteCustomer)) {
                pdCustomer.setCustomerInactive(trans, customer, inactiveDate);
                if (flagStartDate != null) {
                    // The unique item flag is created or updated only when a flag start date was
                    // given.
                    pdUniqueItemFlag.createOrUpdateUniqueItemFlag(trans, customer.getID(), flagStartDate);
                }
                pdWeighingCategoryPerCustomer.setWeighingCategoryPerCustomerInactive(proxyPL, trans, customer, inactiveDate);
                // Contract usage 0 deactivates the customer's own contracts with reason and
                // competitor. Other values go through the master account contracts, and the
                // contracts returned are listed in an _Ok log.
                if (customer.getContractUsage() == 0) {
                    pdContractsPerCustomer.setContractsPerCustomerInactive(proxyPL, trans, customer, inactiveDate, lostReason, competitor);
                } else {
                    ArrayList arrayCust = pdCustomerContracts.setContractsCustomerMasterAcc(proxyPL, trans, customer, inactiveDate);
                    if ((arrayCust != null) && (arrayCust.size() > 0)) {
                        Iterator it = arrayCust.iterator();
                        ScheduledProcessLogFile logOk = null;

                        logOk = new ScheduledProcessLogFile("RecordLostBusiness", ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis())), "_Ok", 3);
                        // The log has columns for contract (30 chars), sign date (15) and start
                        // date (15), and the dates use a dd-MMM-yyyy format.
                        logOk.addMessageLine(ABSUtil.rightPad(getResourceBundle().getString("msgContract"), 30, ' ') + ABSUtil.rightPad(getResourceBundle().getString("msgSignDate"), 15, ' ') + ABSUtil.rightPad(getResourceBundle().getString("msgStartDate"), 15, ' '));
                        logOk.addMessageLine(ABSUtil.rightPad("-", 70, '-'));
                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");

                        while (it.hasNext()) {
                            Contract contract = (Contract) it.next();
                            logOk.addMessageLine(ABSUtil.rightPad(contract.getCode() + " " + contract.getDescription(), 30, ' ') + ABSUtil.rightPad(dateFormat.format(contract.getSignDate()), 15, ' ') + ABSUtil.rightPad(dateFormat.format(contract.getStartDate()), 15, ' '));
                            ABSUtil.rightPad(getResourceBundle().getString("msgStartDate"), 12, ' ');
                        }
                        if (logOk != null) {
                            logOk.end();
                        }
                    }
                }
                // The quit-mat flag on all the customer's unique items needs the MATSTORAGE module
                // for the plant and auto flag 13 for the session plant, with -1 when the session
                // has no plant.
                if (AppServer.getInstance().hasModule(getSession().getCurrentBusinessUnit().getPlant().getCode(), "MATSTORAGE")
                        && AppServer.getInstance().getAutoFlag(trans, 13, ((getSession() != null) && (getSession().getCurrentBusinessUnit() != null) && (getSession().getCurrentBusinessUnit().getPlant() != null) ? getSession().getCurrentBusinessUnit().getPlant().getID() : -1L)) != null) {
                    pdUniqueItem.putFlagForQuitMat(trans, customer.getID(), inactiveDate);
                }

                pdStop.setStopsInactive(proxyPL, trans, customer, inactiveDate);
            }
            proxyPL.endProcess(getSession());
        } catch (ServerArchipelException | SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        }
    }

    /**
     * Scheduled job that resets standard delivery amounts to averages of recent packing note
     * lines, per customer and per distribution point, product, size and finishing method. It
     * writes to an Ok log and a _Failed log, rolls back on any exception, and always closes both
     * logs.
     */
    public void averageCalculationStandardDeliveries(Transaction trans, PlantProcess plantprocess) throws Exception {
        ScheduledProcessLogFile logOk = null;
        ScheduledProcessLogFile logFailed = null;
        long absLogProcessJobID = -1L;
        int settingLogDestination = -1;
        try {
            settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(plantprocess.getPlant());
            // A job ID is attached only when a log destination is set and it is not the file
            // destination.
            if (((settingLogDestination > -1)) && (settingLogDestination != ScheduledProcessLogFile.LOG_DESTINATION_FILE) && (plantprocess.getAbsLogProcessJob() != null)) {
                absLogProcessJobID = plantprocess.getAbsLogProcessJob().getID();
            }
            logOk = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(), ABSUtil.getTimestampToString(plantprocess.getLastRun()), null, 0, absLogProcessJobID, settingLogDestination);
            logOk.addMessageLinePlusNewLine("");
            // The _Failed log goes to destination 1 with no job ID.
            logFailed = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(), ABSUtil.getTimestampToString(plantprocess.getLastRun()), "_Failed", 0, -1L, 1);

            boolean hasModule = AppServer.getInstance().hasModule(plantprocess.getPlant().getCode(), "AVERAGEBASEDSTANDARDS");
            if (!hasModule) {
                logOk.addMessageLinePlusNewLine(getResourceBundle().getString("msgModule") + " " + "AVERAGEBASEDSTANDARDS" + " " + getResourceBundle().getString("msgNot_in_license"), 3);
                logFailed.addMessageLinePlusNewLine(getResourceBundle().getString("msgModule") + " " + "AVERAGEBASEDSTANDARDS" + " " + getResourceBundle().getString("msgNot_in_license"), 3);
            } else {

                int noWeeks = AppServer.getInstance().getIntSettingValue(plantprocess.getPlant(), "WEEKSAVGCALCDELSTD");
                int settingAvgBasedCalc = AppServer.getInstance().getIntSettingValue(plantprocess.getPlant(), "AVERAGEBASEDCALC");

                // At least two weeks of history are needed; otherwise both logs explain why no
                // average was calculated.
                if (noWeeks > 1) {
                    ArrayList customers = pdCustomer.getAllCustomersForAverageCalcDelStd(trans, plantprocess.getPlant().getID());
                    if ((customers == null) || (customers.size() == 0)) {
                        logOk.addMessageLinePlusNewLine(getResourceBundle().getString("msgNo_customers_found"));
                    } else {
                        Iterator it = customers.iterator();
                        Customer cust = null;
                        int noRec = 0;
                        while (it.hasNext()) {
                            cust = (Customer) it.next();
                            noRec = 0;
                            logOk.addMessageLinePlusNewLine(getResourceBundle().getString("Customer") + " " + cust.getNumber() + " " + cust.getName());

                            // The window runs from noWeeks weeks before today up to today, and
                            // today is also the date passed with each update.
                            java.sql.Date toDate = new java.sql.Date(System.currentTimeMillis());
                            java.sql.Date fromDate = ABSUtil.getDatePlusWeeks(toDate, -noWeeks);
                            // Lines must arrive grouped by distribution point, product, size and
                            // finishing method, and within that by week or day number. A group is
                            // closed whenever consecutive lines differ on these keys.
                            ArrayList products = pdPackingNoteLine.getAllLinesForAverageCalcDelStd(trans, cust.getID(), fromDate, toDate, cust.getStandardsBasedOn(), settingAvgBasedCalc);
                            if ((products == null) || (products.size() == 0)) {
                                logOk.addMessageLinePlusNewLine("\t" + getResourceBundle().getString("msgNo_products_found"));
                            } else {
                                long prevDipID = -1L;
                                long prevProdID = -1L;
                                long prevSizeID = -1L;
                                long prevFmID = -1L;
                                int prevWeek = 0;
                                int prevYear = 0;
                                int prevDaynr = 0;
                                int noDelDays = 0;
                                int delAmnt = 0;
                                int nrWeeks = 1;
                                int avg = 0;
                                int weekAvg = 0;
                                int totAvg = 0;
                                java.util.Iterator itprod = products.iterator();
                                PackingNoteLine pnl = null;
                                while (itprod.hasNext()) {
                                    pnl = (PackingNoteLine) itprod.next();
                                    // A change of key closes the previous group; prevDipID -1
                                    // means no group is open yet.
                                    if (((prevDipID != pnl.getPackingNote().getDistributionPoint().getID())
                                            || (prevProdID != pnl.getProduct().getID())
                                            || (prevSizeID != pnl.getSizeDefinition().getID())
                                            || (prevFmID != pnl.getFinishingMethod().getID()))
                                            && (prevDipID != -1L)) {
                                        // Based-on 1 averages whole weeks. Each week's integer
                                        // average per delivery day is summed, and the average over
                                        // weeks is rounded up. For example, week one 10 and 12
                                        // gives 11, and week two 9 gives 9, so roundUp(20/2) = 10.
                                        // Any other value averages all days at once.
                                        if (cust.getStandardsBasedOn() == 1) {
                                            weekAvg = delAmnt / noDelDays;
                                            totAvg = totAvg + weekAvg;
                                            avg = (int) ABSUtil.roundUp(totAvg / (double) nrWeeks);
                                        } else {
                                            avg = (int) ABSUtil.roundUp(delAmnt / (double) noDelDays);
                                        }
                                        // For based-on 2 the update targets the previous day
                                        // number; otherwise -1 updates without a day.
                                        noRec += pdStandardDeliveryLine.updateStdDelAmntForAvgCalculation(trans, prevDipID, prevProdID, prevSizeID, prevFmID, (cust.getStandardsBasedOn() == 2) ? prevDaynr : -1, avg, toDate);
                                        delAmnt = 0;
                                        noDelDays = 0;
                                        totAvg = 0;
                                        nrWeeks = 1;
                                        // Resetting the marker keeps the day and week checks below
                                        // from firing on the first line of the new group.
                                        prevDipID = -1L;
                                    }

                                    // Based-on 2 writes one average per day number within the
                                    // group. For example, two Mondays with 10 and 13 give
                                    // roundUp(11.5) = 12 for Monday.
                                    if ((cust.getStandardsBasedOn() == 2) && (prevDipID != -1L) && (prevDaynr != pnl.getPackingNote().getDayNumber())) {
                                        avg = (int) ABSUtil.roundUp(delAmnt / (double) noDelDays);
                                        noRec += pdStandardDeliveryLine.updateStdDelAmntForAvgCalculation(trans, prevDipID, prevProdID, prevSizeID, prevFmID, prevDaynr, avg, toDate);
                                        delAmnt = 0;
                                        noDelDays = 0;
                                    } else if ((cust.getStandardsBasedOn() == 1) && (prevDipID != -1L) && ((prevYear != pnl.getPackingNote().getYear()) || (prevWeek != pnl.getPackingNote().getWeek()))) {
                                        weekAvg = delAmnt / noDelDays;
                                        totAvg = totAvg + weekAvg;
                                        nrWeeks++;
                                        noDelDays = 0;
                                        delAmnt = 0;
                                    }

                                    // Setting 1 averages delivered amounts; any other value uses
                                    // the amounts to be delivered.
                                    delAmnt = delAmnt + ((settingAvgBasedCalc == 1) ? pnl.getDeliveredAmount() : pnl.getToBeDeliveredAmount());
                                    noDelDays++;

                                    prevDipID = pnl.getPackingNote().getDistributionPoint().getID();
                                    prevProdID = pnl.getProduct().getID();
                                    prevSizeID = pnl.getSizeDefinition().getID();
                                    prevFmID = pnl.getFinishingMethod().getID();
                                    prevYear = pnl.getPackingNote().getYear();
                                    prevWeek = pnl.getPackingNote().getWeek();
                                    prevDaynr = pnl.getPackingNote().getDayNumber();
                                }

                                // The last group is still open after the loop and is written here,
                                // using the keys of the final line.
                                if (pnl != null) {
                                    if (cust.getStandardsBasedOn() == 1) {
                                        weekAvg = delAmnt / noDelDays;
                                        totAvg = totAvg + weekAvg;

                                        avg = (int) ABSUtil.roundUp(totAvg / (double) nrWeeks);
                                    } else {
                                        avg = (int) ABSUtil.roundUp(delAmnt / (double) noDelDays);
                                    }
                                    noRec += pdStandardDeliveryLine.updateStdDelAmntForAvgCalculation(trans, pnl.getPackingNote().getDistributionPoint().getID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID(), (cust.getStandardsBasedOn() == 2) ? prevDaynr : -1, avg, toDate);
                                }
                            }
                            logOk.addMessageLinePlusNewLine("\t" + noRec + " " + getResourceBundle().getString("msgStandard_delivery_lines"));
                        }
                    }
                } else {
                    logOk.addMessageLinePlusNewLine(getResourceBundle().getString(" proxyPL_Message6") + " WEEKSAVGCALCDELSTD =" + " " + noWeeks + " " + "." + " " + getResourceBundle().getString("msgNo_Average_can"), 3);
                    logFailed.addMessageLinePlusNewLine(getResourceBundle().getString(" proxyPL_Message6") + " WEEKSAVGCALCDELSTD =" + " " + noWeeks + " " + "." + " " + getResourceBundle().getString("msgNo_Average_can"), 3);
                }
            }
        } catch (Exception e) {
            // Any failure rolls back the caller's transaction before it is handled.
            if (trans != null) {
                trans.rollback();
            }
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                if (logOk != null) {
                    logOk.end();
                }
                if (logFailed != null) {
                    logFailed.end();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }

    }

    /**
     * Calculates the replacement price
     *
     * @param plpc
     * @param uif
     * @return
     * @throws ServerArchipelException
     */
    public double calculateActualReplacementPrice(Transaction trans, ProductListPerCustomer plpc, UniqueItemFixedInfo uif) throws ServerArchipelException {
        // Returns 0 unless a residual value scheme decides otherwise. Type 1 uses today's price of
        // type 3 for the entry, type 2 the item's historical replacement price at first use, and
        // type 3 the one at last use. Types 2 and 3 need item info.
        double replacementPrice = 0.0D;
        if (plpc != null) {
            ResidualValueScheme rvs = plpc.getResidualValueScheme();
            if (rvs != null) {
                if (rvs.getReplacementPriceType() == 1) {
                    GenericPrice price = null;
                    price = new PricesPDHelper().findPrice(trans, 3, plpc, new java.sql.Date(System.currentTimeMillis()));
                    if (price != null) {
                        replacementPrice = price.getPrice();
                    }
                } else if (rvs.getReplacementPriceType() == 2) {
                    if (uif != null) {
                        replacementPrice = uif.getHistReplacementPriceFirstUse();
                    }
                } else if ((rvs.getReplacementPriceType() == 3) && (uif != null)) {
                    replacementPrice = uif.getHistReplacementPriceLastUse();
                }
            }
        }
        return replacementPrice;
    }

    /**
     * Sets the end date of the temporary rent stop on the wearer inventory of a
     * non-pool item that is not a lease item, once the grace period setting is
     * positive and has passed since the rent stop started
     *
     * @param trans
     * @param uniqueItem
     * @param currentDate
     * @throws ServerArchipelException
     */
    public void setTemporaryRentStopEndDate(Transaction trans, UniqueItem uniqueItem, java.sql.Date currentDate) throws ServerArchipelException {
        // A missing setting leaves the grace period at 0, which disables the method.
        int tempRentStopGracePeriod = 0;
        try {
            tempRentStopGracePeriod = AppServer.getIntSettingValue("TEMPRENTSTOPGRACEPERIOD");
        } catch (Exception ex) {
            ExceptionHandlerServer.addToLogOnly("System setting TEMPRENTSTOPGRACEPERIOD not found !");
        }
        // The item is reloaded by ID to read its stored pool indicator.
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("UNIQUEITEM_ID", 1, Long.valueOf(uniqueItem.getID()), 9);
        ArrayList<UniqueItem> list = pdUniqueItem.getCollection(trans, sc);
        if (list.size() > 0) {
            UniqueItem uiTemp = list.get(0);
            // Applies only with a positive grace period, no lease weeks on the given item, and a
            // stored pool indicator of 2.
            if ((tempRentStopGracePeriod > 0) && (uniqueItem.getLeaseWeeks() == null) && (uiTemp.getPoolItem() == 2)) {

                WearerInventory wi = (uniqueItem instanceof UniqueItemNonPool) ? ((UniqueItemNonPool) uniqueItem).getWearerInventory() : null;
                if ((uniqueItem instanceof UniqueItemNonPool) && (wi != null)) {
                    pdWearerInventory.loadInfo(trans, wi);
                    // All three conditions must hold. The rent stop has started by the current
                    // date, its end date is still the maximum date (open), and the current date is
                    // past start plus grace. For example, a start on day 10 with 14 days grace
                    // ends only after day 24.
                    if ((ABSUtil.compareSQLDates(wi.getTemporaryRentStopStartDate(), currentDate) != 1) && (ABSUtil.compareSQLDates(wi.getTemporaryRentStopEndDate(), ABSUtil.getABSMaxDate()) == 0) && (ABSUtil.compareSQLDates(currentDate, ABSUtil.getDatePlusDays(wi.getTemporaryRentStopStartDate(), tempRentStopGracePeriod)) == 1)) {
                        wi.setTemporaryRentStopEndDate(currentDate);
                        // The item that closed the rent stop is recorded with the new end date.
                        wi.setRentStopDeactivatedByItem_ID(uniqueItem.getID());
                        pdWearerInventory.storeInfo(trans, wi);
                    }
                }
            }
        }
    }

    /**
     * Looks for the product list per customer; if it doesn't exist and getDummy
     * is set, a dummy one is used. The returned object is filled in with the
     * prices and discounts valid on the given date; the wash price is looked up
     * with the wash COG price kept separate.
     *
     * @param trans
     * @param customerID
     * @param productID
     * @param sizeDefinitionID
     * @param finishingMethodID
     * @param date
     * @param getDummy
     * @return
     */
    public ProductListPerCustomer getProductListPerCustomerAndActivePrices(Transaction trans, long customerID, long productID,
            long sizeDefinitionID, long finishingMethodID, java.sql.Date date, boolean getDummy) throws ServerArchipelException {
        // One helper serves all lookups here, so its wash COG switch must be turned off again
        // after the type 1 lookup.
        PricesPDHelper pdPrices = new PricesPDHelper();

        ProductListPerCustomer productListPerCustomer = pdProductListPerCustomer.getProductListPerCustomer(trans, date, customerID, productID, sizeDefinitionID, finishingMethodID);

        // The dummy has billing method 3 and is not stored. It only lets prices be found for a
        // missing entry.
        if ((productListPerCustomer == null) && (getDummy)) {
            productListPerCustomer = new ProductListPerCustomer();
            productListPerCustomer.setCustomerID(customerID);
            productListPerCustomer.setProduct(new Product(productID));
            productListPerCustomer.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
            productListPerCustomer.setFinishingMethod(new FinishingMethod(finishingMethodID));
            productListPerCustomer.setBillingMethod(3);
        }
        if (productListPerCustomer != null) {
            // Price types already set on the entry are left alone. Types 1 to 4 get a price and a
            // discount for the date, and type 9 gets a price only.
            if (productListPerCustomer.getCurrentPrice(1) == null) {
                pdPrices.setWashCOGPriceSeparate(true);
                productListPerCustomer.setCurrentPrice(1, pdPrices.findPrice(trans, 1, productListPerCustomer, date));
                productListPerCustomer.setCurrentDiscount(1, pdPrices.findDiscount(trans, 1, productListPerCustomer, date));
                pdPrices.setWashCOGPriceSeparate(false);
            }
            if (productListPerCustomer.getCurrentPrice(2) == null) {
                productListPerCustomer.setCurrentPrice(2, pdPrices.findPrice(trans, 2, productListPerCustomer, date));
                productListPerCustomer.setCurrentDiscount(2, pdPrices.findDiscount(trans, 2, productListPerCustomer, date));
            }
            if (productListPerCustomer.getCurrentPrice(3) == null) {
                productListPerCustomer.setCurrentPrice(3, pdPrices.findPrice(trans, 3, productListPerCustomer, date));
                productListPerCustomer.setCurrentDiscount(3, pdPrices.findDiscount(trans, 3, productListPerCustomer, date));
            }
            if (productListPerCustomer.getCurrentPrice(4) == null) {
                productListPerCustomer.setCurrentPrice(4, pdPrices.findPrice(trans, 4, productListPerCustomer, date));
                productListPerCustomer.setCurrentDiscount(4, pdPrices.findDiscount(trans, 4, productListPerCustomer, date));
            }
            if (productListPerCustomer.getCurrentPrice(9) == null) {
                productListPerCustomer.setCurrentPrice(9, pdPrices.findPrice(trans, 9, productListPerCustomer, date));
            }
        }
        return productListPerCustomer;
    }

    /**
     * Looks up a price with wash COG kept separate on a new helper used for this lookup only.
     */
    public GenericPrice findPrice(Transaction trans, int priceType, PersistentObject po, java.sql.Date date) throws ServerArchipelException {
        PricesPDHelper pdPrices = new PricesPDHelper();
        pdPrices.setWashCOGPriceSeparate(true);

        return pdPrices.findPrice(trans, priceType, po, date);
    }

    public DTODeliveryDateWithRouteStop getNextDeliveryDateWithRouteStopFromWearer(Transaction trans, long ldate,
            long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays, long wearerID, long plpcID, boolean useCustomerPlantWhenNoPlpc) throws ServerArchipelException {
        // The wearer's delivery point of employment is used. The delivery determination setting
        // picks the route-stop method (0) or the unique item route method (any other value).
        java.sql.Date date = ABSUtil.fromLongToDate(ldate);
        long deliveryPointID = pdWearer.getDeliveryPointOfEmployment(trans, wearerID, 1);
        int deliveryDetermination = new ScanProcedures(getSession()).getDeliveryDetermination();
        DTODeliveryDateWithRouteStop dtoDeliveryDateWithRouteStop = new DTODeliveryDateWithRouteStop();

        if (deliveryDetermination == 0) {
            dtoDeliveryDateWithRouteStop.setLplannedOutDate(ABSUtil.fromDateToLong(getNextDeliveryDateWithRouteStop(trans, date, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, deliveryPointID)));

            DeliverySchemeProcedures deliverySchemesProcedures = new DeliverySchemeProcedures();

            // Without a route stop at the wearer's delivery point, the search is repeated with -2
            // as the delivery point.
            RouteStop rs = deliverySchemesProcedures.getNextRouteStopForCustomer(trans, date, customerID, departmentID, 2, true, deliveryPointID);
            if (rs == null) {
                rs = deliverySchemesProcedures.getNextRouteStopForCustomer(trans, date, customerID, departmentID, 2, true, -2L);
            }

            if (rs != null) {
                // The stop number is first taken from the route stop. When a stop ID is positive,
                // it is replaced by the STOPNUMBER read for that stop.
                dtoDeliveryDateWithRouteStop.setPlannedOutStopNumber(rs.getStopNumber());
                if ((rs.getRoute() != null) && (rs.getRoute().getID() > 0L)) {
                    dtoDeliveryDateWithRouteStop.setPlannedOutRouteID(rs.getRoute().getID());

                    // Reads the ROUTENUMBER stored for this ROUTE_ID.
                    long plannedOutRouteNumber = HelperService.getIDByCode(trans, "ROUTE", "ROUTE_ID", "ROUTENUMBER", Long.valueOf(rs.getRoute().getID()));
                    dtoDeliveryDateWithRouteStop.setPlannedOutRouteNumber(plannedOutRouteNumber);
                }
                if (rs.getStopID() > 0L) {
                    dtoDeliveryDateWithRouteStop.setPlannedOutStopID(rs.getStopID());
                    long plannedOutRouteStop = HelperService.getIDByCode(trans, "STOP", "STOP_ID", "STOPNUMBER", Long.valueOf(rs.getStopID()));
                    dtoDeliveryDateWithRouteStop.setPlannedOutStopNumber(plannedOutRouteStop);
                }
            }
            dtoDeliveryDateWithRouteStop.setRouteStopID(rs != null ? rs.getID() : -1L);
        } else {
            long plantID = -1L;

            // The plant comes from the customer's processing business unit when asked and no entry
            // is given (-1), otherwise from the entry's processing business unit. A -1 result
            // falls back to the session plant.
            if ((useCustomerPlantWhenNoPlpc) && (plpcID == -1L)) {
                plantID = pdCustomerActivities.getPlantIDForProcessingBUForCustomer(trans, customerID);
            } else {
                plantID = pdCustomerActivities.getPlantIDForProcessingBUForPLPC(trans, plpcID);
            }

            UniqueItemRoute uniqueitemroute = pdUniqueItemRoute.determineDeliveryDateRouteClean(trans, ((plantID != -1L) ? plantID : getSession().getCurrentBusinessUnit().getPlant().getID()), customerID, deliveryPointID, departmentID, typeOfMerchandise, date, -1L, -1L, "N", false);

            // Only a planned out date that is present is copied, so otherwise the DTO keeps its
            // own default.
            if (uniqueitemroute.getPlannedOutDate() != null) {
                dtoDeliveryDateWithRouteStop.setLplannedOutDate(ABSUtil.fromDateToLong(uniqueitemroute.getPlannedOutDate()));
            }

            if ((uniqueitemroute.getPlannedOutRoute() != null) && (uniqueitemroute.getPlannedOutRoute().getID() > 0L)) {
                dtoDeliveryDateWithRouteStop.setPlannedOutRouteID(uniqueitemroute.getPlannedOutRoute().getID());
                long plannedOutRouteNumber = HelperService.getIDByCode(trans, "ROUTE", "ROUTE_ID", "ROUTENUMBER", Long.valueOf(uniqueitemroute.getPlannedOutRoute().getID()));
                dtoDeliveryDateWithRouteStop.setPlannedOutRouteNumber(plannedOutRouteNumber);
            }

            if (uniqueitemroute.getLastOutStop() != null) {
                dtoDeliveryDateWithRouteStop.setPlannedOutStopNumber(uniqueitemroute.getLastOutStop().getStopNumber());
                if (uniqueitemroute.getLastOutStop().getID() > 0L) {
                    dtoDeliveryDateWithRouteStop.setPlannedOutStopID(uniqueitemroute.getLastOutStop().getID());
                    long plannedOutRouteStop = HelperService.getIDByCode(trans, "STOP", "STOP_ID", "STOPNUMBER", Long.valueOf(uniqueitemroute.getLastOutStop().getID()));
                    dtoDeliveryDateWithRouteStop.setPlannedOutStopNumber(plannedOutRouteStop);
                }
            }

            // -1 marks that no planned route stop was determined.
            dtoDeliveryDateWithRouteStop.setRouteStopID(uniqueitemroute.getPlannedOutRS() != null ? uniqueitemroute.getPlannedOutRS().getID() : -1L);
        }
        return dtoDeliveryDateWithRouteStop;
    }
}
