package obvatia.bl.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.customer.ContractService;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WebOrderLine;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductConversion;
import obvatia.dal.customer.IPDProductConversionCPL;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDResidualValueScheme;
import obvatia.dal.customer.IPDTemporaryDeliveryStop;
import obvatia.dal.delivery.IPDContainer;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.scan.IPDUniqueBundle;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemNonPool;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * Shared base for scan procedures. It holds the data access objects and the state of the scan in
 * progress: current container, bundle, stock delivery and inscan date.
 */
public class GenericScanProcedures extends MethodObject implements IGenericScanProcedures
{
    protected ABSResourceBundle res = null;

    protected ContractService contractService = null;
    protected IPDUniqueItem pdUniqueItem = null;
    protected IPDUniqueItemNonPool pdUniqueItemNonPool = null;
    protected IPDProductListPerCustomer pdProductListPerCustomer = null;
    protected IPDDistributionPoint pdDistributionPoint = null;
    protected IPDDepartment pdDepartment = null;
    protected IPDDeliveryVariations pdDeliveryVariations = null;
    protected IPDResidualValueScheme pdResidualValueScheme = null;
    protected IPDContainer pdContainer = null;
    protected IPDUniqueBundle pdUniqueBundle = null;
    protected IPDWorkOrder pdWorkOrder = null;
    protected IPDProductConversionCPL pdProductConversionCPL = null;
    protected IPDProductConversion pdProductConversion = null;
    private transient IPDTemporaryDeliveryStop pdTemporaryDeliveryStop = null;

    protected Session session = null;
    protected PlantProcess plantProcess = null;
    protected Container currentContainer = null;
    protected ActiveStockDelivery activeStockDelivery = null;
    protected ActiveStockDeliveryDetail activeStockDeliveryDetail = null;
    protected ActiveStockLocation activeStockLocation = null;
    protected boolean normalOutscanPerRoute = false;
    protected StockRoomLocation currentStockRoomLocation = null;
    protected UniqueBundle currentUniqueBundle = null;
    protected Date m_inscanDate = null;
    private ScanProcedures scanProcedures = null;
    /**
     * Uses the plant of the plant process when one is set, else the plant of the session's
     * business unit. Any failure is logged and treated as no image viewer.
     */
    protected boolean isUseImageViewer() {
        try {
            String plantCode = plantProcess == null ? session.getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode();
            return AppServer.getInstance().hasModule(plantCode, "IMAGEVIEWER");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        return false;
    }

    /**
     * All three codes on the work order must match. A missing work order or reason code gives
     * false.
     */
    protected boolean isReplacementWorkOrder(Transaction trans, long workOrderID) throws ServerArchipelException {
        WorkOrder wo = pdWorkOrder.getMinimumInfoForReplacement(trans, workOrderID);
        return (wo != null && wo.getReasonCode() != null
                && wo.getReasonCode().getInventoryTrigger() == 6
                && wo.getActivateReplacementFlag() == 3
                && wo.getStartRentFrom() == 3);

    }


    /**
     * When the setting cannot be read the error is handled without being rethrown and "01" is
     * returned.
     */
    protected String getOverflowSortaddress() throws ServerArchipelException {
        try {
            return AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "OVERFLOWSORTADDRESS");
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, res.getString("Scanning"), res.getString("Error_getting1") + " " + "OVERFLOWSORTADDRESS" + " " + res.getString("systemsetting_"),
                    false, true, session, null);
            return "01";
        }
    }


    protected ContainerScanInfo getContainerInfoForScan(Transaction trans, String IDCode)
            throws ServerArchipelException, ScanException {
        try {
            Container container = (Container) pdContainer.getContainer(trans, IDCode);

            if (container == null)
                throw new ScanException(res.getString("msgContainerNotExist"));
            // The container is rejected when its active date compares greater than today or its
            // inactive date compares less than today. A date equal to today on either side passes.
            if (ABSUtil.compareSQLDates(container.getDateActive(), (new Date((new java.util.Date()).getTime()))) > 0 ||
                    ABSUtil.compareSQLDates(container.getDateInactive(), (new Date((new java.util.Date()).getTime()))) < 0)
                throw new ScanException(res.getString("msgContainerActive"));

            // Assigned only after both checks pass, so a rejected scan leaves the previous
            // container in place.
            currentContainer = container;
            ContainerScanInfo uisi = new ContainerScanInfo();
            if (container.getBusinessUnit() != null) {
                uisi.setBusinessUnitCode(container.getBusinessUnit().getCode());
                uisi.setBusinessUnitDescr(container.getBusinessUnit().getDescription());
                uisi.setBuID(container.getBusinessUnit().getID());
            }
            if (container.getDistributionPoint() != null) {
                uisi.setCustomerNumber(container.getDistributionPoint().getDepartment().getCustomer().getNumber());
                uisi.setCustomerName(container.getDistributionPoint().getDepartment().getCustomer().getName());
                uisi.setDepartmentNumber(container.getDistributionPoint().getDepartment().getNumber());
                uisi.setDepartmentDescription(container.getDistributionPoint().getDepartment().getDescription());
                uisi.setConsPointNumber(container.getDistributionPoint().getDistributionPointNumber());
                uisi.setConsPointDescription(container.getDistributionPoint().getDescription());
                uisi.setDipID(container.getDistributionPoint().getID());
                uisi.setCustomerID(container.getDistributionPoint().getDepartment().getCustomer().getID());
            }
            uisi.setContainerTypeCode(container.getContainerType().getCode());
            DescriptionObject dObj = container.getContainerType().getDescription(session.getCurrentLanguage());
            uisi.setContainerTypeDescr(dObj == null ? "" : dObj.getDescription());
            uisi.setStayNr(container.getStay().getStayNr());
            dObj = container.getStay().getDescription(session.getCurrentLanguage());
            uisi.setStayDescription(dObj == null ? "" : dObj.getDescription());
            uisi.setStayChangeDate(container.getStayChangeDate());
            uisi.setTareWeight(container.getTareWeight());
            if (container.getContainerType().isDisinfectBeforeDelivery())
                uisi.setDisinfect("Disinfect");

            // -1 stands for no owning business unit or customer. The owner name is null and the
            // owner number is -1 in the same case.
            uisi.setOwnerBU_ID(container.getOwnerBusinessUnit() != null ? container.getOwnerBusinessUnit().getID() : -1);
            uisi.setOwnerCustomer_ID(container.getOwnerCustomer() != null ? container.getOwnerCustomer().getID() : -1);
            uisi.setLastOutscanDate(container.getLastOutScanDate());
            uisi.setLastInscanDate(container.getLastInScanDate());
            uisi.setUsedByOtherBU(container.isUsedByOtherBU());
            uisi.setStayID(container.getStay().getID());
            uisi.setContainerIDCode(IDCode);
            uisi.setContainerID(container.getID());
            uisi.setContainerTypeID(container.getContainerType().getID());
            uisi.setOwnerCustomerName(container.getOwnerCustomer() != null ? container.getOwnerCustomer().getName() : null);
            uisi.setOwnerCustomerNumber(container.getOwnerCustomer() != null ? container.getOwnerCustomer().getNumber() : -1);
            return uisi;
        } catch (ScanException se) {
            throw se;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
        return null;
    }

    /**
     * A failed lookup is handled and treated as not required.
     */
    protected boolean isMatInscanRequired() throws ServerArchipelException {
        try {
            return AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "MATINSCANREQUIRED");
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, res.getString("Scanning"), res.getString("Error_getting1") + " " + "MATINSCANREQUIRED" + " " + res.getString("systemsetting_"),
                    false, true, session, null);
            return false;
        }
    }

    public void setActiveStockOutscanDelivery(ActiveStockDelivery asd, ActiveStockLocation asl, ActiveStockDeliveryDetail asdd){
      activeStockDelivery = asd;
      activeStockLocation = asl;
      activeStockDeliveryDetail = asdd;
    }

    public void setNormalModeOutscanPerRoute(boolean b){
      normalOutscanPerRoute = b;
    }

    /**
     * Copies the planned out date and route into the last out fields. It does nothing when the
     * item is unknown or has no route.
     */
    public void setOutgoingRouteAsPlannedOutRoute(long uiID){
       UniqueItem currentUniqueItem = getCurrentUniqueItem(uiID);
       if(currentUniqueItem != null && currentUniqueItem.getUniqueItemRoute() != null){
          currentUniqueItem.getUniqueItemRoute().setLastOutDate(currentUniqueItem.getUniqueItemRoute().getPlannedOutDate());
          currentUniqueItem.getUniqueItemRoute().setLastOutRoute(currentUniqueItem.getUniqueItemRoute().getPlannedOutRoute());
       }
    }

    /**
     * Pool items without a related customer always use the product's max washes. Other items use
     * the CPL value when it is above zero; a zero or negative CPL value falls back to the product.
     * Example: CPL 0 and product 50 gives 50.
     */
    protected int getMaxWashes(Transaction trans, UniqueItem uniqueItem, ProductListPerCustomer plpc) throws ServerArchipelException {
        //check if maxWashes might be exceeded
        if (uniqueItem.getPoolItem() == 1 && uniqueItem.getRelatedCustomer() == null)
            return uniqueItem.getProduct().getMaxWashes();
        else {
            // A missing CPL is looked up for today only when the item has a customer.
            if (plpc == null && uniqueItem.getCustomer() != null) { // no CPL found but customer exists
                plpc = pdProductListPerCustomer.getProductListPerCustomerForUniqueItem(trans, new Date(System.currentTimeMillis()), uniqueItem, -1, false, true);
            }
            if (plpc == null)
                return uniqueItem.getProduct().getMaxWashes();
            else {
                // If MAXWASHES belongs to CPL and is filled
                if (plpc.getMaxWashes() > 0)
                    return plpc.getMaxWashes();
                else // if MAXWASHES belongs to CPL is not filled, still use the MAXWASHES of the product
                    return uniqueItem.getProduct().getMaxWashes();
            }
        }
    }

    public StockRoomLocation getCurrentStockRoomLocation() {
        return currentStockRoomLocation;
    }

    /**
     * The transaction is released even when the lookup throws.
     */
    public ArrayList getAndRefreshUniqueItemFlagsPerDialog(long uiID, int scanType) throws ServerArchipelException, ScanException {
        Transaction trans = null;
        try{
          trans = TransactionManager.getInstance().getTransaction(session);
          return getAndRefreshUniqueItemFlagsPerDialogWithinTrans(trans, uiID, scanType);
        }finally{
          TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Refreshes only the flags shown for the given scan type, then returns every flag held on the
     * item.
     */
    public ArrayList getAndRefreshUniqueItemFlagsPerDialogWithinTrans(Transaction trans, long uiID, int scanType ) throws ServerArchipelException{
          UniqueItem currentUniqueItem = getCurrentUniqueItem(uiID);
          buildFlagsList(trans, currentUniqueItem, getShowFlagsPerDialog(scanType));
          return  currentUniqueItem.getAllUniqueItemFlags();
    }

    public void createDeliveryVariation(Transaction trans, UniqueItem uniqueItem, ProductListPerCustomer plpc, DistributionPoint dipForUniqueItem, boolean methodIsPack, WebOrderLine wol) throws ServerArchipelException {

        Date today = new Date(System.currentTimeMillis());
        // Nothing is recorded unless the CPL has a delayed even exchange above zero, the item is a
        // pool item and a distribution point is given. Any other combination returns without
        // touching the database.
        if (plpc != null && plpc.getDelayedEvenExchange() > 0 && uniqueItem instanceof UniqueItemPool && dipForUniqueItem != null) {
            UniqueItemPool uip = (UniqueItemPool) uniqueItem;
            DeliveryVariations delVars = new DeliveryVariations(-1);

            // Pack uses the product, size and finishing method from the CPL. Any other method uses
            // the item's own, so the variation follows what is actually being delivered.
            if (methodIsPack){
               delVars.setDistributionPoint(dipForUniqueItem);
               delVars.setProduct(plpc.getProduct());
               delVars.setSizeDefinition(plpc.getSizeDefinition());
               delVars.setFinishingMethod(plpc.getFinishingMethod());
            }else{
               delVars.setDistributionPoint(dipForUniqueItem);
               delVars.setProduct(uip.getProduct());
               delVars.setSizeDefinition(uip.getSizeDefinition());
               delVars.setFinishingMethod(uip.getFinishingMethod());
            }

            boolean ssAddORSToExistingPN = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "ADDORSTOEXISTINGPN");
            if(methodIsPack && ssAddORSToExistingPN)
              delVars.setAddToExistingPN(true);

            if (uniqueItem.getUniqueItemRoute() != null && uniqueItem.getUniqueItemRoute().getPlannedOutDate() != null) {
              delVars.setDeliveryDate(uniqueItem.getUniqueItemRoute().getPlannedOutDate());
            } else {
                // No planned out date yet: determine the next delivery date, falling back to today
                Date nextVisitDate = today;
                try {
                    Date lastVisitDate2 = m_inscanDate;
                    if (((UniqueItemPool) uniqueItem).getDistributionPoint() != null) {
                        DistributionPoint dip = new DistributionPoint(uip.getDistributionPoint().getID());
                        if (dip != null) {
                            pdDistributionPoint.loadInfo(trans, dip);
                            pdDistributionPoint.loadDepartmentInfo(trans, dip);
                            pdDepartment.load(trans, dip.getDepartment());
                        }
                    } else if (((UniqueItemPool) uniqueItem).getLastDistributionPoint() != null) {
                        DistributionPoint dip = new DistributionPoint(((UniqueItemPool) uniqueItem).getLastDistributionPoint().getID());
                        if (dip != null) {
                            pdDistributionPoint.loadInfo(trans, dip);
                            pdDistributionPoint.loadDepartmentInfo(trans, dip);
                            pdDepartment.load(trans, dip.getDepartment());
                        }
                    }
                    // Created on first use and kept for later calls on this object.
                    if (scanProcedures == null)
                       scanProcedures = new ScanProcedures(session, trans);

                    pdUniqueItem.load(trans, uip);
                    // A delivery determination of 0 selects full route determination. Any other
                    // value determines only the inscan delivery date. Either way the result is
                    // read from the item's planned out date.
                    if (getDeliveryDetermination() == 0)
                      scanProcedures.determineAndFillRoute(trans, uip, false, lastVisitDate2, plpc);
                    else
                      scanProcedures.determineDeliveryDateInscan(trans, uip, lastVisitDate2, plpc);
                    nextVisitDate = uip.getUniqueItemRoute().getPlannedOutDate();
                } catch (Exception ex) {
                    ExceptionHandlerServer.addToLogOnly("lastVisitDate2 not use the next del date, for reason : " + ex.getMessage());
                    nextVisitDate = today;
                }
                // A null planned out date after determination also falls back to today.
                delVars.setDeliveryDate(nextVisitDate != null ? nextVisitDate : today);
            }
            delVars.setAmount(1);
            delVars.setFixedAmount(false);
            int ssAlwaysConsiderDelStopCPL = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "ALWAYSCONSIDERDELSTOPCPL");
            // Only the setting value 2 checks for a temporary delivery stop on the delivery date.
            // A matching stop marks the variation processed at once.
            if (ssAlwaysConsiderDelStopCPL == 2 && pdTemporaryDeliveryStop.hasTemporaryDeliveryStop(trans, delVars.getProduct().getID(), delVars.getSizeDefinition().getID(), delVars.getFinishingMethod().getID(), delVars.getDistributionPoint().getID(), delVars.getDeliveryDate()))
                delVars.setProcessed(true);
            else
                delVars.setProcessed(false);
            // Origin 6 marks a variation raised from a web order line, 1 one raised by scanning.
            delVars.setOrigin(wol == null ? 1 : 6);
            delVars.setSoilCountSubType(1);
            delVars.setUpdateRentQty(false);
            delVars.setWebOrderLine(wol);

            //Check to use SubstProduct
            long phaseOutProdID = pdProductConversionCPL.getPhaseOutConversionProduct(trans,
                      delVars.getProduct().getID(),
                      delVars.getSizeDefinition().getID(),
                      delVars.getFinishingMethod().getID(),
                      delVars.getDistributionPoint().getID(),
                      delVars.getDeliveryDate());

            // A phase-out conversion replaces product, size and finishing method with its
            // destination. The returned list is read as three Longs in that order and is skipped
            // when empty.
            if(phaseOutProdID > 0){
              ArrayList prodSizeFM = pdProductConversion.getPhaseOutDestinationProdSizeFM(trans,
                      delVars.getProduct().getID(),
                      delVars.getSizeDefinition().getID(),
                      delVars.getFinishingMethod().getID(),
                      phaseOutProdID);
              if(prodSizeFM.size() > 0){
                 delVars.setProduct(new Product(((Long)prodSizeFM.get(0)).longValue()));
                 delVars.setSizeDefinition(new SizeDefinition(((Long)prodSizeFM.get(1)).longValue()));
                 delVars.setFinishingMethod(new FinishingMethod(((Long)prodSizeFM.get(2)).longValue()));
              }
            }

            // getUnique returns -1 when no matching variation exists, and a new one is created
            // with amount 1. Otherwise the amount held in delVars is raised by one and stored.
            long id = pdDeliveryVariations.getUnique(trans, delVars);
            if (id == -1)
                pdDeliveryVariations.create(trans, delVars);
            else {
                delVars.setAmount(delVars.getAmount() + 1);
                pdDeliveryVariations.store(trans, delVars);
            }
        }
    }

    /**
     * Does nothing without a current bundle. The bundle is cleared after storing, so a second call
     * is a no-op until setCurrentUniqueBundle is called again.
     */
    public void createBundle(Transaction trans, String bundleID, int maxInventory) throws ServerArchipelException {
        if (currentUniqueBundle != null) {
            currentUniqueBundle.setPrimaryID(bundleID);
            currentUniqueBundle.setMaxQuantity(maxInventory);
            pdUniqueBundle.storeInfo(trans, currentUniqueBundle);
            currentUniqueBundle = null;
        }
    }

    public void setCurrentUniqueBundle(UniqueBundle ub) throws ServerArchipelException {
        currentUniqueBundle = ub;
    }

    /**
     * The item for uiID must be a non-pool item; the cast fails for any other kind.
     */
    public void updateUniqueItemDepositStockLocation(Transaction trans, long uiID, String depositStockScanLocation) throws ServerArchipelException {
        UniqueItem currentUniqueItem = getCurrentUniqueItem(uiID);
        ((UniqueItemNonPool)currentUniqueItem).setDepositStockLocation(depositStockScanLocation);
        pdUniqueItemNonPool.storeInfo(trans, ((UniqueItemNonPool)currentUniqueItem));
    }

    /**
     * Requires a current bundle from setCurrentUniqueBundle. It is null after createBundle has
     * run.
     */
    public void updateMaxQuantityUniqueBundle(Transaction trans, int maxQuantity) throws ServerArchipelException {
        currentUniqueBundle.setMaxQuantity(maxQuantity);
        pdUniqueBundle.storeInfo(trans, currentUniqueBundle);
    }

    /**
     * The plant is chosen as in isUseImageViewer. A failed lookup is handled and treated as false.
     */
    protected boolean isReissueRaggedItem() throws ServerArchipelException {
        try {
            return AppServer.getInstance().getBooleanSettingValue(plantProcess == null ? session.getCurrentBusinessUnit().getPlant() : plantProcess.getPlant(), "REISSUERAGGEDITEM");
        } catch (Exception ex) {

            ExceptionHandlerServer.handle(ex, res.getString("Scanning"), res.getString("Error_getting1") + " " + "REISSUERAGGEDITEM" + " " + res.getString("systemsetting_"),
                    false, true, session, null);
            return false;
        }
    }

    /**
     * Builds an unsaved non-pool item from the ragged item's product, size, finishing method and
     * wearer employment only to look up today's CPL. The current wearer employment link is
     * preferred over the last one. With neither, no wearer employment is set.
     */
    public double determineReplacementPriceForRaggedItem(Transaction trans, RaggedItem rag) throws ServerArchipelException {
        WearerEmployment we = null;
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        Date today = new Date(timestamp.getTime());

        if(rag.getWearerEmploymentLink() != null)
          we = new WearerEmployment(rag.getWearerEmploymentLink().getID());
        else if(rag.getLastWearerEmploymentLink() != null)
          we = new WearerEmployment(rag.getLastWearerEmploymentLink().getID());

        UniqueItemNonPool ui = new UniqueItemNonPool();
        ui.setProduct(new Product(rag.getProductLink().getID()));
        ui.setSizeDefinition(new SizeDefinition(rag.getSizeDefinitionLink().getID()));
        ui.setFinishingMethod(rag.getFinishingMethod());
        ui.setWearerEmployment(we);
        UniqueItemFixedInfo uif = new UniqueItemFixedInfo();
        uif.setHistReplacementPriceFirstUse(rag.getHistReplacementPriceFirstUse());
        uif.setHistReplacementPriceLastUse(rag.getHistReplacementPriceLastUse());
        ui.setUniqueItemFixedInfo(uif);
        ProductListPerCustomer plpc = null;

        plpc = pdProductListPerCustomer.getProductListPerCustomerForUniqueItem(trans, today, ui, -1, false, true);
        double replacementPrice = 0;
        // Returns 0 when no CPL is found or the price calculation fails.
        if (plpc != null) {
            // The residual value scheme is loaded before the price calculation that receives the
            // CPL.
            if (plpc.getResidualValueScheme() != null)
                pdResidualValueScheme.loadInfo(trans, plpc.getResidualValueScheme());

            try {
             replacementPrice =  contractService.calculateActualReplacementPrice(trans, plpc, ui.getUniqueItemFixedInfo());
            } catch (Exception e) {
             ExceptionHandlerServer.handle(e);
            }
        }
        return replacementPrice;
    }


}
