package obvatia.bl.scan;
import obvatia.bl.ServerMgr;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SubstituteProduct;
import obvatia.bl.product.SubstituteSize;
import obvatia.bl.product.Supplier;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dto.DTONumber2;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class ScanProcedures extends ScanProcesses
{   
    /**
    Methode to return a group of Non-unique items to stock.

        @param customer_id on which customer to return the items to stock.
        @param weareremployment_id for which wearer.
        @param dpoint_id for which distribution point.
        @param product_id for which the items should be returned.
        @param size_id for which the items should be returned.
        @param calculatedPercentage the theoretical loss charge percentage.
        @param enteredPercentage the loss charge percentage after override.
        @param reasonCode the reason of out of circulation.
        @param customerRelated if the non-unique items are customer related
        @param stockRoom_id the stockroom to which the garments are returned
        @param locations the stocklocations to which the items are returned
        @param createWearerGarmBudgetTrans true to create garmetnbudgettransaction
    */
    public void returnToStockNonUniqueItem(Transaction trans,
                                           ArrayList nonUniqueItems, 
                                           long product_id,
                                           long size_id,
                                           long customer_id,
                                           long customerDefBU_id,
                                           long weareremployment_id,
                                           long dpoint_id,
                                           double calculatedPercentage,
                                           double enteredPercentage,
                                           ReasonCode reasonCode,
                                           long quality_id,
                                           boolean customerRelated,
                                           int normLifeTime,
                                           long stockRoom_id,
                                           ArrayList locations,
                                           boolean createWearerGarmBudgetTrans,
                                           int action) throws ServerArchipelException
    {
        long transactionTypeID = AppServer.getInstance().getTransactionTypeID("15", session.getLocale()); 
        Date currentDate = new Date(System.currentTimeMillis());
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        int weeksGracePeriod = getWeeksLossGracePeriod();
        int items = nonUniqueItems.size();
        if (items < 1)
            return;
        
        NonUniqueItem nonunique = (NonUniqueItem)nonUniqueItems.get(0);
        Flag flagReplacement = this.getAutomaticFlag(trans, 4);
        Flag flagDecrease = this.getAutomaticFlag(trans, 7);
        int settingOutOfCircHistOpn = 0;
        try
        {
            settingOutOfCircHistOpn = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "OUTOFCIRCHISTORYTOPN");
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handleWithLogOnly(e, res.getString("Error_setting") + "OUTOFCIRCHISTORYTOPN");
            settingOutOfCircHistOpn = 0;
        }
        WearerInventory wi = nonunique.getWearerInventory();
        this.pdWearerInventory.loadInfo(trans, wi);
        Date lossChargeDate = wi.getLossChargeDate();
        InvoiceLineProduct lossChargeInvoiceLine = wi.getLossChargeInvoiceLine();
        Date invoiceDate = null;
        if (lossChargeInvoiceLine != null && lossChargeInvoiceLine.getID() > 0)
            invoiceDate = this.pdInvoiceHeader.getInvoiceDateFromInvoiceLine(trans, lossChargeInvoiceLine.getID());
        int freeItems = 0;
        // Count free items and items flagged for replacement or budget decrease.
        int replaced = 0;
        boolean returnDecreaseMax = false;
        NonUniqueItem nui = null;
        for (Iterator it5 = nonUniqueItems.iterator(); it5.hasNext();)
        {
            nui = (NonUniqueItem)it5.next();
            if (nui.isFreeItem())
                freeItems++;
            if (flagReplacement != null && nui.getFlag() != null && nui.getFlag().getID() == flagReplacement.getID() && ABSUtil.compareSQLDates(currentDate, nui.getFlagStartDate()) >= 0)
                replaced++;
            if (flagDecrease != null && nui.getFlag() != null && nui.getFlag().getID() == flagDecrease.getID() && ABSUtil.compareSQLDates(currentDate, nui.getFlagStartDate()) >= 0)
                returnDecreaseMax = true;
        }
        boolean incrementReturn = false;
        // Items charged for loss that come back within the grace period are credited.
        if (nonunique.isChargedForLoss() && weeksGracePeriod > 0 && lossChargeInvoiceLine != null && lossChargeInvoiceLine.getID() != 0 &&
           ((lossChargeDate == null && ABSUtil.compareSQLDates(ABSUtil.getDatePlusDays(invoiceDate, 7 * weeksGracePeriod), currentDate) >= 0) || (lossChargeDate != null && ABSUtil.compareSQLDates(ABSUtil.getDatePlusDays(lossChargeDate, 7 * weeksGracePeriod), currentDate) >= 0)))
        {
            incrementReturn = true;
            this.createUpdateWearerInventoryCredit(trans, null, wi, false, items, freeItems);
        }
        
        this.disconnectLocker(trans, new WearerEmployment(weareremployment_id));

        OutOfCirculationHistory history = new OutOfCirculationHistory();
        history.setProcessBusinessUnit(session.getCurrentBusinessUnit());
        history.setForBusinessUnit(new BusinessUnit(customerDefBU_id));
        history.setUniqueItem(null);
        history.setOutOfCircDate(timestamp);
        history.setInCircDate(nonunique.getIssueDate());
        history.setReasonCode(reasonCode);
        history.setQuantity(items);
        Calendar calendar = Calendar.getInstance();
        history.setOutOfCircYear(ABSUtil.getYearNumberOfWeek(calendar.getTime()));
        history.setOutOfCircWeek(ABSUtil.getWeekNumber(calendar.getTime()));
        history.setOutOfCircDay(ABSUtil.fromJavaToABSDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK)));        
        history.setWeeksInUseThisIssue((int)ABSUtil.round(ABSUtil.getDaysBetween(nonunique.getIssueDate(),currentDate )/7.0,0));
        history.setNormLifeTime(normLifeTime);
        history.setTheoreticalPercentage(calculatedPercentage);
        history.setEnteredPercentage(enteredPercentage);
        history.setToBeChargePercentage(enteredPercentage);
        history.setCustomer(new Customer(customer_id));
        if (!reasonCode.isChargeResidualValue())
            history.setStatus(1);
        else
            history.setStatus(0);
        history.setWearerEmployment(new WearerEmployment(weareremployment_id));
        history.setDistributionPoint(new DistributionPoint(dpoint_id));
        history.setProduct(new Product(product_id));
        history.setSizeDefinition(new SizeDefinition(size_id));
        history.setWorkstationCode(session.getWorkstationCode());
        history.setCustomerOwned(false);
        history.setCustomerRelated(customerRelated);
        history.setQualityGrade(new QualityGrade(quality_id));
        if (stockRoom_id > 0)
            history.setStockRoom(new StockRoom(stockRoom_id));

        // Charge type 1 records the residual value; charge type 2 below records the restocking fee.
        history.setChargeType(1);
        // Remember the location first scanned into
        if (locations != null && locations.size() > 0)
        {
            StockRoomLocation srl = (StockRoomLocation)locations.get(0);
            history.setRowCode(srl.getRowCode());
            history.setLocationCode(srl.getLocationCode());
            history.setAreaCode(srl.getAreaCode());
        }
        this.pdOutOfCirculationHistory.create(trans, history);
        
        Customer cust = this.pdCustomer.getCustomerInfo(trans, customer_id);
        boolean chargeCustomer = cust.isChargeRestockingFee();
        history.setChargeType(2);
        // Status 0 only if both the reason code and the customer charge a restocking fee.
        if(reasonCode.isChargeRestockingFee() && chargeCustomer)
        {
            history.setStatus(0);
        }
        else
            history.setStatus(1);

        // Do not charge again if already charged for loss.
        if (lossChargeDate != null)
            history.setStatus(1);
            
        if (settingOutOfCircHistOpn != 1 && cust.getScansOnDeliveryNote() < 8)
            history.setPackingNoteID(-1);
        else
            history.setPackingNoteID(-999L);
        this.pdOutOfCirculationHistory.create(trans, history);

        boolean hasVariableServices = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "VARIABLESERVICES");
        if (hasVariableServices)
            scanService.createRepairHistoryForVariableServices(trans, false, history, history.isCustomerOwned());
        
        NonUniqueItem nu = null;
        for(Iterator it = nonUniqueItems.iterator(); it.hasNext();)
        {
            nu = (NonUniqueItem)it.next();

            //WorkOrderLines may have substitute-quantity ordered.
            //Return the substitute quantity for this NonUniqueItem to that quantity.
            if (nu.getSubstituteWorkOrderLine() != null)
                this.pdWorkOrderLine.updateSubstituteQuantity(trans, nu.getSubstituteWorkOrderLine().getID(), 1);
            
            this.pdNonUniqueItem.remove(trans, nu.getID());
        }

        int value = ServerMgr.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "MAG");
        if ( value != 0 ) 
        {
            if ( value == 1 )  
            {
                Exception e = new Exception( "Licence for stockroom has expired !" );
                ExceptionHandlerServer.handleWithLogOnly( e, "Licence stockroom" );
            }
        }
        else
            if (this.pdProduct.isRecordPassiveStock(trans, product_id))
                updateStockQuantityForReturnToStockNonUnique(trans, customerRelated, customer_id, stockRoom_id, product_id, size_id, quality_id, transactionTypeID, items, reasonCode, locations);

        if (createWearerGarmBudgetTrans)
            createWearerBudgetTransaction(trans,  null, customer_id, weareremployment_id, product_id, size_id, wi.getFinishingMethod().getID(), items );

        //True as last parameter changes the calculation of (available)freeitems
        this.pdWearerInventory.updateWearerInventoryForReturnToStockNonUnique(trans, nonunique.getWearerInventory().getID(), freeItems, items, replaced, incrementReturn, returnDecreaseMax, (action == 2));
    }

    public void ragNonUniqueItem(Transaction trans,
                                 ArrayList nonUniqueItems,
                                 long product_id,
                                 long size_id,
                                 long customer_id,
                                 long customerDefBU_id,
                                 long weareremployment_id,
                                 long dpoint_id,
                                 double calculatedPercentage,
                                 double enteredPercentage,
                                 ReasonCode reasonCode,
                                 RagReason ragreason,
                                 boolean customerRelated,
                                 int normLifeTime,
                                 boolean createWearerGarmBudgetTrans
                                 ) throws ServerArchipelException
    {
        ragNonUniqueItem(trans, nonUniqueItems, product_id, size_id, customer_id, customerDefBU_id, weareremployment_id, dpoint_id, calculatedPercentage, enteredPercentage, reasonCode, ragreason, customerRelated, normLifeTime, false, createWearerGarmBudgetTrans, -1);
    }
    
    public void ragNonUniqueItem(Transaction trans,
                                 ArrayList nonUniqueItems,
                                 long product_id,
                                 long size_id,
                                 long customer_id,
                                 long customerDefBU_id,
                                 long weareremployment_id,
                                 long dpoint_id,
                                 double calculatedPercentage,
                                 double enteredPercentage,
                                 ReasonCode reasonCode,
                                 RagReason ragreason,
                                 boolean customerRelated,
                                 int normLifeTime
                                 ) throws ServerArchipelException
    {
        ragNonUniqueItem(trans, nonUniqueItems, product_id, size_id, customer_id, customerDefBU_id, weareremployment_id, dpoint_id, calculatedPercentage, enteredPercentage, reasonCode, ragreason, customerRelated, normLifeTime, false, false, -1);
    }

    public void ragNonUniqueItem(Transaction trans,
                                 ArrayList nonUniqueItems,
                                 long product_id,
                                 long size_id,
                                 long customer_id,
                                 long customerDefBU_id,
                                 long weareremployment_id,
                                 long dpoint_id,
                                 double calculatedPercentage,
                                 double enteredPercentage,
                                 ReasonCode reasonCode,
                                 RagReason ragreason,
                                 boolean customerRelated,
                                 int normLifeTime,
                                 boolean ragInBatch,
                                 boolean createWearerGarmBudgetTrans,
                                 int action) throws ServerArchipelException
    {
        Date currentDate = new Date(System.currentTimeMillis());
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        int items = nonUniqueItems.size();
        int weeksGracePeriod = getWeeksLossGracePeriod();
        
        NonUniqueItem nonunique = (NonUniqueItem)nonUniqueItems.get(0);
        Flag flagReplacement = this.getAutomaticFlag(trans, 4);
        Flag flagDecrease = this.getAutomaticFlag(trans, 7);
        int settingOutOfCircHistOpn = 0;
        try
        {
            settingOutOfCircHistOpn = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "OUTOFCIRCHISTORYTOPN");
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handleWithLogOnly(e, res.getString("Error_setting") + "OUTOFCIRCHISTORYTOPN");
            settingOutOfCircHistOpn = 0;
        }
        WearerInventory wi = nonunique.getWearerInventory();
        this.pdWearerInventory.loadInfo(trans, wi);
        Date lossChargeDate = wi.getLossChargeDate();
        InvoiceLineProduct lossChargeInvoiceLine = wi.getLossChargeInvoiceLine();
        if (lossChargeInvoiceLine == null)
            lossChargeInvoiceLine = nonunique.getLossChargeInvoiceLine();
        Date invoiceDate = null;
        if (lossChargeInvoiceLine != null && lossChargeInvoiceLine.getID() > 0)
            invoiceDate = this.pdInvoiceHeader.getInvoiceDateFromInvoiceLine(trans, lossChargeInvoiceLine.getID());
        int freeItems = 0;
        // Count free items and items flagged for replacement or budget decrease.
        int replaced = 0;
        boolean returnDecreaseMax = false;
        NonUniqueItem nui = null;
        for (Iterator it2 = nonUniqueItems.iterator(); it2.hasNext();)
        {
            nui = (NonUniqueItem)it2.next();
            if (nui.isFreeItem())
                freeItems++;
            if (flagReplacement != null && nui.getFlag() != null && nui.getFlag().getID() == flagReplacement.getID() && ABSUtil.compareSQLDates(currentDate, nui.getFlagStartDate()) >= 0)
                replaced++;
            if (flagDecrease != null && nui.getFlag() != null && nui.getFlag().getID() == flagDecrease.getID() && ABSUtil.compareSQLDates(currentDate, nui.getFlagStartDate()) >= 0)
                returnDecreaseMax = true;
        }
        boolean incrementReturn = false;
        // Items charged for loss that come back within the grace period are credited.
        if (nonunique.isChargedForLoss() && weeksGracePeriod > 0 && lossChargeInvoiceLine != null && lossChargeInvoiceLine.getID() != 0 &&
                ((lossChargeDate == null && ABSUtil.compareSQLDates(ABSUtil.getDatePlusDays(invoiceDate, 7 * weeksGracePeriod), currentDate) >= 0) || 
                 (lossChargeDate != null && ABSUtil.compareSQLDates(ABSUtil.getDatePlusDays(lossChargeDate, 7 * weeksGracePeriod), currentDate) >= 0)))
        {
            incrementReturn = true;
            this.createUpdateWearerInventoryCredit(trans, null, wi, false, items, freeItems);
        }

        this.disconnectLocker(trans, new WearerEmployment(weareremployment_id));

        OutOfCirculationHistory history = new OutOfCirculationHistory();
        history.setProcessBusinessUnit(session.getCurrentBusinessUnit() == null ? new BusinessUnit(customerDefBU_id) : session.getCurrentBusinessUnit());
        history.setForBusinessUnit(new BusinessUnit(customerDefBU_id));
        history.setUniqueItem(null);
        history.setOutOfCircDate(timestamp);
        history.setInCircDate(nonunique.getIssueDate());
        history.setReasonCode(reasonCode);
        history.setQuantity(items);
        Calendar calendar = Calendar.getInstance();
        history.setOutOfCircYear(ABSUtil.getYearNumberOfWeek(calendar.getTime()));
        history.setOutOfCircWeek(ABSUtil.getWeekNumber(calendar.getTime()));
        history.setOutOfCircDay(ABSUtil.fromJavaToABSDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK)));        
        history.setWeeksInUseThisIssue((int)ABSUtil.round(ABSUtil.getDaysBetween(nonunique.getIssueDate(),currentDate )/7.0,0));
        history.setNormLifeTime(normLifeTime);
        history.setTheoreticalPercentage(calculatedPercentage);
        history.setEnteredPercentage(enteredPercentage);
        history.setToBeChargePercentage(enteredPercentage);
        history.setRagReason(ragreason);
        history.setCustomer(new Customer(customer_id));
        if (!history.getReasonCode().isChargeResidualValue() && !history.getRagReason().isChargeResidualValue())
            history.setStatus(1);
        else
            history.setStatus(0);
        history.setWearerEmployment(new WearerEmployment(weareremployment_id));
        history.setDistributionPoint(new DistributionPoint(dpoint_id));
        history.setProduct(new Product(product_id));
        history.setSizeDefinition(new SizeDefinition(size_id));
        history.setWorkstationCode(session.getWorkstationCode());
        if (history.getWorkstationCode() == null || "".equalsIgnoreCase(history.getWorkstationCode().trim()))
            if (this.plantProcess != null)
                history.setWorkstationCode(this.pdWorkstation.getFirstWorkstationCode(trans, this.plantProcess.getPlant().getID()));
        history.setCustomerOwned(false);
        history.setCustomerRelated(customerRelated);
        history.setQualityGrade(null);

        // Charge type 1 records the residual value.
        history.setChargeType(1);

        ProductListPerCustomer dummyPLPC = new ProductListPerCustomer();
        dummyPLPC.setBillingMethod(1);
        dummyPLPC.setCustomer(history.getCustomer());
        dummyPLPC.setProduct(history.getProduct());
        dummyPLPC.setSizeDefinition(history.getSizeDefinition());
        GenericPrice price = this.pdPrices.findPrice(trans, 3, dummyPLPC, currentDate);
        double replacePrice = 0;
        if (price != null)
            replacePrice = price.getPrice();
        history.setResidualValue(replacePrice);
        history.setAmount(replacePrice * items * enteredPercentage/100);
        
        Customer cust = this.pdCustomer.getCustomerInfo(trans, customer_id);
        if (settingOutOfCircHistOpn != 1 && cust.getScansOnDeliveryNote() < 8)
            history.setPackingNoteID(-1);
        else
            history.setPackingNoteID(-999L);
        this.pdOutOfCirculationHistory.create(trans, history);
        
        boolean hasVariableServices = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "VARIABLESERVICES");
        if (hasVariableServices)
            scanService.createRepairHistoryForVariableServices(trans, true, history, history.isCustomerOwned());

        NonUniqueItem nu = null;
        for(Iterator it = nonUniqueItems.iterator(); it.hasNext();)
        {
            nu = (NonUniqueItem)it.next();

            //WorkOrderLines may have substitute-quantity ordered.
            //Return the substitute quantity for this NonUniqueItem to that quantity.
            if (nu.getSubstituteWorkOrderLine() != null)
                this.pdWorkOrderLine.updateSubstituteQuantity(trans, nu.getSubstituteWorkOrderLine().getID(), 1);

            this.pdNonUniqueItem.remove(trans, nu.getID());
        }
        if (createWearerGarmBudgetTrans)
            createWearerBudgetTransaction(trans, null, customer_id, weareremployment_id, product_id, size_id, wi.getFinishingMethod().getID(), items );

        //True as last parameter changes the calculation of (available)freeitems
        this.pdWearerInventory.updateWearerInventoryForReturnToStockNonUnique(trans, nonunique.getWearerInventory().getID(), freeItems, items, replaced, incrementReturn, returnDecreaseMax, (action == 2));
    }    
    
    /**
     * Assigns (scans-out) Unique Items not available in stock.
     *
     * @throws ServerArchipelException
     */
    public ArrayList issueNonPoolUniqueItem(Transaction trans,
                                    boolean issueDirect,
                                    WearerInventory wearerInventory,
                                    Product product,
                                    SizeDefinition sizeDef,
                                    FinishingMethod finishingMethod,
                                    WearerEmployment wearerEmployment,
                                    long workOrderID,
                                    BusinessUnit processBusinessUnit,
                                    Date deliveryDate,
                                    Route route,
                                    int startRentFrom,
                                    Date startDateFullRent,
                                    Date endDateFullRent,
                                    ReasonCode reasonCode,
                                    Date flagStartDate,
                                    Supplier supplier,
                                    Currency currency,
                                    Customer customerRelated,
                                    boolean itemWillBeSold,
                                    boolean itemFreeOfCharge,
                                    QualityGrade qualityGrade,
                                    QualityGrade requestedGrade,
                                    int garmSeqNo,
                                    boolean issueFromStock,
                                    UniqueItemNonPool uniqueItem,
                                    ArrayList modifications,
                                    ArrayList emblems,
									long codeLabelLayoutID,
									long nameLabelLayoutID,
									long codeLabelPrinterID,
									long nameLabelPrinterID,
                                    boolean issueFromUniqueStock,
                                    boolean issueAsLeaseItem,
                                    double replacementPrice,
                                    boolean fromCustomerOwnedStock,
                                    boolean putMissingFlag,
                                    Date missingFlagDate,
                                    String missingFlagRemark,
                                    SubstituteProduct substProduct, 
                                    SubstituteSize substSize, 
                                    int qtyToIssue, 
                                    WorkOrderLine workOrderLine,
                                    boolean issueCustomerOwned,
                                    boolean updateUniqueItemsProductSize,
                                    boolean calledFromDirectIssue,
                                    ArrayList uiFlagMissingModifications,
                                    int optionSelected,
                                    long stopID,
                                    DTONumber2 dtoPhaseInQty,
                                    List<QualityGrade> cachedQG) throws ServerArchipelException
    {
        return issueNonPoolUniqueItem(trans, issueDirect, wearerInventory, product, sizeDef, finishingMethod, wearerEmployment, workOrderID,
                processBusinessUnit,
                deliveryDate, route, startRentFrom, startDateFullRent, endDateFullRent, reasonCode, flagStartDate, supplier, currency,
                customerRelated, itemWillBeSold, itemFreeOfCharge, qualityGrade, requestedGrade, garmSeqNo,
                issueFromStock, uniqueItem, modifications, emblems, codeLabelLayoutID, nameLabelLayoutID, codeLabelPrinterID, nameLabelPrinterID,
                issueFromUniqueStock, false, null, issueAsLeaseItem, replacementPrice, fromCustomerOwnedStock, putMissingFlag, missingFlagDate,
                missingFlagRemark, substProduct, substSize, qtyToIssue, workOrderLine, issueCustomerOwned, updateUniqueItemsProductSize,
                calledFromDirectIssue, uiFlagMissingModifications, optionSelected, stopID, dtoPhaseInQty, null, cachedQG);       
    }
}
