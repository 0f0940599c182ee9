package obvatia.bl.scan;
import obvatia.bl.ServerMgr;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.bl.session.Session;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.ProductConversionLine;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.GDTransaction;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.Supplier;
import obvatia.bl.HelperService;
import obvatia.bl.applicationaccess.IPrintQueue;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.util.ABSResourceBundle;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.delivery.Route;
import obvatia.bl.product.SubstituteProduct;
import obvatia.bl.product.SubstituteSize;
import obvatia.dto.DTONumber2;
import java.util.List;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.CustomerReissuePrice;
import obvatia.bl.delivery.PackingNoteGenerator;
import obvatia.bl.plant.Plant;
import obvatia.dal.PersistenceDelegate;
import obvatia.dto.DTODeliveryDateWithRouteStop;
import obvatia.exceptions.NoDataFoundException;
import java.util.Optional;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.ResidualValueHistory;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.Wearer;
import obvatia.callback.CallbackObject;
import obvatia.dal.TransactionManager;
import obvatia.util.ProcessCancelledException;
import java.text.SimpleDateFormat;
import obvatia.bl.garment.Locker;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSFolders;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Locale;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.bl.garment.ReceiveInStockHistory;
import java.sql.Types;
import obvatia.bl.garment.StockTransferHeader;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.UnrelatedLoan;
import obvatia.bl.garment.CustomerGarmentDispenser;
import obvatia.bl.plant.PlantDepartment;
import java.sql.SQLException;

public class ScanProcedures extends ScanProcesses {

	public ScanProcedures(Session session) throws ServerArchipelException {
		super(session, null, null);
	}

	public ScanProcedures(Session session, Transaction trans) throws ServerArchipelException {
		super(session, null, trans);
	}

	public ScanProcedures(Session session, PlantProcess plantProcess, Transaction trans) throws ServerArchipelException {
		super(session, plantProcess, trans);
	}

	public void returnToStockUniqueItem(Transaction trans, UniqueItem uniqueitem,
            SizeDefinition prevSize, double enteredPercentage, double calculatedPercentage,
            int normLifeTime, QualityGrade prevQuality, ArrayList scanFlags,
            boolean createWearerGarmBudgetTrans, ProductListPerCustomer plpc, int action,
            long replacementWorkOrderID, int residualValueHistoryTransactionType) throws ServerArchipelException {
            
        /*
        * Return to stock
        * - purpose is to store this UniqueItem for later reuse
        */
        int settingOutOfCircHistOpn = 0;
        
        // get setting
        try {
            settingOutOfCircHistOpn = AppServer.getInstance ().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "OUTOFCIRCHISTORYTOPN");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, res.getString ("Error_setting") + "OUTOFCIRCHISTORYTOPN");
            settingOutOfCircHistOpn = 0;
        }
        
        // get the module for Residual Value History
        boolean hasResidualValueHistory = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "RESIDUALVALUEHISTORY");
        
        // check if the currrent customer is EUT (create delivery scan for Returned To Stock items using the currernt unique item data)
        boolean isCustomerEUT = false;
		isCustomerEUT = AppServer.getInstance().getDatabaseCode().equalsIgnoreCase("EUT");

        // get module for variable services
        boolean hasVariableServices = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "VARIABLESERVICES");

        // get indication if unique item is Customer Owned
        boolean isCustomerOwned = false;
        if (hasVariableServices) {
            isCustomerOwned = pdUniqueItem.isUniqueItemCOG(trans, uniqueitem.getID());
        }
        
        if (isCustomerEUT){
            createDeliveryScanBeforeReturnToStockUniqueItem(trans, uniqueitem);
        } 
        
        pdUniqueItem.updateORPackStatus(trans, uniqueitem);
        boolean pool = (uniqueitem.getPoolItem() == 1);
        Timestamp timestamp = new Timestamp(System.currentTimeMillis ());
        Date currentDate = new Date(System.currentTimeMillis ());
        
        UniqueItemRoute uir = null;
        
        BusinessUnit oldBusinessUnit = uniqueitem.getBusinessUnit();
        if (uniqueitem.getProduct().isRecordPassiveStock() && AppServer.getInstance().isDatabaseSettingsOverAllUniqueGarmentID()) {
            uniqueitem.setBusinessUnit(uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom().getManagedByBU());
        } else {
            uniqueitem.setBusinessUnit(session.getCurrentBusinessUnit());
        }
        
        uniqueitem.setPrevStatus(uniqueitem.getStatus());
        uniqueitem.setStatus(getStatus("10"));
        uniqueitem.setStatusChangeDate(timestamp);
        uniqueitem.setPrevStay(uniqueitem.getStay());
        uniqueitem.setStayChangeDate(timestamp);
        uniqueitem.setStay(new Stay(AppServer.getInstance().getStayID(1, 10, session.getLocale())));
        if (uniqueitem.getLeaseWeeks() != null && uniqueitem.getLeaseWeeks().intValue() == 0) {
            uniqueitem.setLeaseWeeks(null);
        }
        long transactionTypeID = 0;
        if (uniqueitem.getPrevStatus().getCode().equals("30")) {
            //return returned to stock personally
            transactionTypeID = AppServer.getInstance().getTransactionTypeID("16", session.getLocale());
        } else if (uniqueitem.getPrevStatus().getCode().equals("25") || uniqueitem.getPrevStatus().getCode().equals("10")) {
            //return returned to stock procurement
            transactionTypeID = AppServer.getInstance().getTransactionTypeID("412", session.getLocale());
        } else if (uniqueitem.getPrevStatus().getCode().equals("70")){
            //return prev status RETURN_TO_STOCK_PREORDER
            transactionTypeID = AppServer.getInstance().getTransactionTypeID("18", session.getLocale());
        } else {
            transactionTypeID = AppServer.getInstance().getTransactionTypeID("15", session.getLocale());
        }
        Scan scan = uniqueitem.makeScan(session.toUserSession(), transactionTypeID);
        scan.setIssueDate(null);
        scan.setDaysLate(0);
        scan.setReasonCode(uniqueitem.getUniqueItemFixedInfo().getReasonCode());
        scan.setRoute(null);
        scan.setCustomerOwned(uniqueitem.isCustomerOwned());

        // calculate the replacementValueAmount 
        double replacementPrice = contractService.calculateActualReplacementPrice(trans, plpc,
                                            uniqueitem.getUniqueItemFixedInfo());

        ArrayList residualValue = null;
        if (hasResidualValueHistory) {
            ResidualValueScheme rvs = plpc.getResidualValueScheme();
            if (rvs.getCalculationBasis() == 3) {
                    residualValue = calculateResidualValueActualWeeksInUse(trans, rvs, uniqueitem, replacementPrice, null, true, true);
            }
        }

        OutOfCirculationHistory history = null;
        if ((uniqueitem.getCustomer() != null && !uniqueitem.getPrevStatus().getCode().equals("25")) && !uniqueitem.getPrevStatus().getCode().equals("10")) {
            history = new OutOfCirculationHistory();
            history.setProcessBusinessUnit(session.getCurrentBusinessUnit());
            history.setForBusinessUnit(oldBusinessUnit);
            history.setUniqueItem(uniqueitem);
            history.setOutOfCircDate(timestamp);
            history.setInCircDate(uniqueitem.getUniqueItemFixedInfo().getFirstIssueDate());
            history.setReasonCode(uniqueitem.getUniqueItemFixedInfo().getReasonCode());
            history.setQuantity(1);
            Calendar calendar = Calendar.getInstance();
            history.setOutOfCircYear(ABSUtil.getYearNumberOfWeek(calendar.getTime()));
            history.setOutOfCircWeek(ABSUtil.getWeekNumber(calendar.getTime()));
            history.setOutOfCircDay(ABSUtil.fromJavaToABSDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK)));
            history.setWeeksInUsePrevIssue((int)ABSUtil.round((double)uniqueitem.getUniqueItemFixedInfo().getDaysInCircPrevIssue() / 7.0, 0));
            history.setWeeksInUseThisIssue((int)ABSUtil.round((double)ABSUtil.getDaysBetween(uniqueitem.getUniqueItemFixedInfo().getLastIssueDate(), currentDate) / 7.0, 0));
            history.setNormLifeTime(normLifeTime);
            history.setEndDateFullRent(uniqueitem.getUniqueItemFixedInfo().getEndDateFullRent());
            if (uniqueitem.getLeaseWeeks() == null) {
                history.setTheoreticalPercentage(calculatedPercentage);
                history.setEnteredPercentage(enteredPercentage);
                history.setToBeChargePercentage(enteredPercentage);
            } else {
                //One Time Rental, there is no calculation on residual value.
                history.setTheoreticalPercentage(uniqueitem.getResidualValue());
                history.setEnteredPercentage(0);
                history.setToBeChargePercentage(0);
            }
            history.setRagReason(null);
            if (pool == true) {
                if (((UniqueItemPool) uniqueitem).getDistributionPoint() != null)
                    history.setCustomer(((UniqueItemPool)uniqueitem).getDistributionPoint().getDepartment().getCustomer());
                else if (((UniqueItemPool)uniqueitem).getLastDistributionPointLink() != null)
                    history.setCustomer(((UniqueItemPool)uniqueitem).getLastDistributionPointLink().getDepartmentLink().getCustomerLink().getCustomer());
                else
                    history.setCustomer(uniqueitem.getRelatedCustomer());
            } else {
                history.setCustomer(uniqueitem.getCustomer());
            }
            if (uniqueitem.getLeaseWeeks() != null) {
                history.setStatus(4);
            } else {
                // no residual value charge when the reason code excludes it, the item was already charged as lost,
                // the item is customer owned, or only new garments are charged and this one was not new
                if ((history.getReasonCode() != null && !history.getReasonCode().isChargeResidualValue())
                        || (pool == false && (((UniqueItemNonPool) uniqueitem).getWearerInventory().getLossChargeDate() != null || uniqueitem.getUniqueItemFixedInfo().getLossChargeDate() != null))
                        || uniqueitem.isCustomerOwned()
                        || (getChargeResValueForGrade() != 0 && plpc.isChargeResValueNewOnly() && !prevQuality.isNewGarment())) {
                    history.setStatus(1);
                } else {
                    history.setStatus(0);
                }
            }
            if (pool == false) {
                history.setWearerEmployment(((UniqueItemNonPool) uniqueitem).getWearerEmployment());
                history.setDistributionPoint(((UniqueItemNonPool) uniqueitem).getWearerEmployment().getDistributionPoint());
            } else {
                history.setWearerEmployment(null);
                if (((UniqueItemPool)uniqueitem).getDistributionPoint() != null)
                    history.setDistributionPoint(((UniqueItemPool)uniqueitem).getDistributionPoint());
                else if (((UniqueItemPool)uniqueitem).getLastDistributionPointLink() != null)
                    history.setDistributionPoint(((UniqueItemPool)uniqueitem).getLastDistributionPointLink().getDistributionPoint());
                else if (uniqueitem.getRelatedCustomer() != null)
                    history.setDistributionPoint(new DistributionPoint(pdCustomer.getLastDistibutionOfLastDepartment(trans, uniqueitem.getRelatedCustomer().getID ())));
            }
            history.setInvoiceHeaderID(0);
            history.setProduct(uniqueitem.getProduct());
            history.setSizeDefinition(prevSize);
            history.setWorkstationCode(session.getWorkstationCode());
            history.setCustomerOwned(uniqueitem.isCustomerOwned());
            history.setCustomerRelated(uniqueitem.getRelatedCustomer() != null);
            history.setQualityGrade(uniqueitem.getUniqueItemFixedInfo().getQualityGrade());
            if (!hasResidualValueHistory) {
                history.setAmount(0);
            } else {
                history.setResidualValue(replacementPrice);
                history.setAmount(ABSUtil.round((replacementPrice * enteredPercentage) / 100.0, uniqueitem.getCustomer().getCurrency().getDecimals()));
                ResidualValueScheme rvs = plpc.getResidualValueScheme();
                if (rvs.getCalculationBasis() == 3) {
                   history.setAmount(((Double)residualValue.get(0)).doubleValue());
                }
                history.setCurrency(uniqueitem.getUniqueItemFixedInfo().getCurrency());
            }
            if (uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
                history.setStockRoom(uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom());
                history.setRowCode(uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getRowCode());
                history.setLocationCode(uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getLocationCode());
                history.setAreaCode(uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getAreaCode());
            }
            history.setChargeType(1);
            history.setPrimaryID(uniqueitem.getPrimaryID());
            history.getCustomer().setScansOnDeliveryNote(pdCustomer.getScansOnDeliveryNoteForCustomer(trans, history.getCustomer().getID()));
            if (history.getCustomer().isReturnedToStockItems() == true || settingOutOfCircHistOpn == 1){
                history.setPackingNoteID(-999L);
            } else {
                history.setPackingNoteID(-1L);
            }
            if (history.getCustomer() != null) {
                history.setInvoicedBusinessUnit(pdProduct.getInvoiceBusinessUnit(trans, history.getCustomer().getID(), history.getProduct().getID(), true, false));
            } else {
                history.setInvoicedBusinessUnit(pdProduct.getInvoiceBusinessUnit(trans, -1, history.getProduct().getID(), true, false));
            }
        }

        scanService.undoRagResidualValueHistory(trans, uniqueitem, plpc, history, 
                                                residualValueHistoryTransactionType, enteredPercentage, calculatedPercentage);
        
        uniqueitem.setPlannedDeliveryDate(null);
        uniqueitem.setLastInScanDate(null);
        uniqueitem.setLastOutScanDate(null);
        uniqueitem.setLastScanDate(timestamp);
        if (pool == true) {
            if (((UniqueItemPool) uniqueitem).getDistributionPoint() != null)
                ((UniqueItemPool) uniqueitem).setLastDistributionPointLink(new DistributionPointLink(((UniqueItemPool) uniqueitem).getDistributionPoint().getID()));
            ((UniqueItemPool) uniqueitem).setDistributionPoint(null);
        } else if (uniqueitem instanceof UniqueItemNonPool){
            uniqueitem.setLastWearerEmploymentLink(new WearerEmploymentLink(((UniqueItemNonPool) uniqueitem).getWearerEmployment().getID()));
        }

        uniqueitem.setDeliveryFromStock(false);
        uniqueitem.setPoolItem(0);
        uniqueitem.getUniqueItemFixedInfo().setLastOnStockDate(currentDate);
        uniqueitem.getUniqueItemFixedInfo().setDaysInCircPrevIssue(uniqueitem.getUniqueItemFixedInfo().getDaysInCircPrevIssue() + ABSUtil.getDaysBetween(uniqueitem.getUniqueItemFixedInfo().getLastIssueDate(), currentDate));
        if (!hasResidualValueHistory) {
            uniqueitem.setResidualValueAmount(-999);
        } else {
            if (plpc.getResetRvUponReissue() == 1) {
                uniqueitem.setResidualValueAmount(0);
            } else {
                ResidualValueScheme rvs = plpc.getResidualValueScheme();
                if (rvs.getCalculationBasis() == 3) {
                      uniqueitem.setResidualValueAmount(((Double)residualValue.get(0)).doubleValue());
                } else {
                      uniqueitem.setResidualValueAmount((calculatedPercentage * replacementPrice) / 100);
                }
            }
            uniqueitem.setResidualValue(enteredPercentage);
        }
        ArrayList flags = pdUniqueItemFlag.loadAll(trans, uniqueitem.getID(), false);
        if (flags != null) {
            Iterator iter = flags.iterator();
            while (iter.hasNext()) {
                UniqueItemFlag flag = (UniqueItemFlag) iter.next();
                flag.setDbFlag('D');
            }
            uniqueitem.setAllUniqueItemFlags(flags);
        }
        
        String prevStatusCode = uniqueitem.getPrevStatus().getCode();
        if (pool == false && uniqueitem instanceof UniqueItemNonPool &&
        		!(prevStatusCode.equals("25") || prevStatusCode.equals("10") || prevStatusCode.equals("70"))){
        	createOrUpdateWearerInvAndInvCredit(trans, uniqueitem, plpc, action, currentDate);
        }

        if (replacementWorkOrderID > 0) {
            uniqueitem.setReplacementWorkOrder(new WorkOrder(replacementWorkOrderID));
        }
        if (uniqueitem.getAllUniqueItemFlags() != null && uniqueitem.getAllUniqueItemFlags().size() > 0) {
            ArrayList uiFlags = new ArrayList();
            Iterator iter = uniqueitem.getAllUniqueItemFlags().iterator();
            while (iter.hasNext()) {
                UniqueItemFlag flag = (UniqueItemFlag) iter.next();
                flag.setDbFlag('D');
                uiFlags.add(flag);
            }
            uniqueitem.setAllUniqueItemFlags(uiFlags);
        }

        pdUniqueItem.store(trans, uniqueitem);
        updateCleanroomBatchContentForReturnedToStockItem(trans, uniqueitem);
        
        if (uniqueitem.getPrevStatus() != null && !uniqueitem.getPrevStatus().getCode().equals("25") && !uniqueitem.getPrevStatus().getCode().equals("10")) {
            long webServiceTransactionID = pdUniqueItem.createWebServiceTransaction(trans, uniqueitem, "D", -1);
            uir = new UniqueItemRoute(uniqueitem.getID());
            try {
                pdUniqueItemRoute.loadInfo(trans, uir, false);
                uniqueitem.setUniqueItemRoute(uir);
            } catch (Exception e) {
                uniqueitem.setUniqueItemRoute(null);
            }
            if (uniqueitem.getUniqueItemRoute() != null)
                pdUniqueItemRoute.remove(trans, uniqueitem.getID());
            if (pool == false)
                pdUniqueItemNonPool.remove(trans, uniqueitem.getID());
            pdScan.create(trans, scan);
            pdWebServiceTransaction.updateScanID(trans, webServiceTransactionID, scan.getID());
            pdDeliveryScan.deleteAllDeliveryScansConectedToUniqueItem(trans, uniqueitem.getID(), -1, isCustomerEUT);
        }
        if (history != null) {
            pdOutOfCirculationHistory.create(trans, history);
            history.setChargeType(2);
            boolean chargeCustomer = pdCustomer.isCustomerChargeRestockingFee(trans, history.getCustomer().getID());
            if (history.getReasonCode().isChargeRestockingFee() && chargeCustomer) {
                history.setStatus(0);
            } else {
                history.setStatus(1);
            }
            pdOutOfCirculationHistory.create(trans, history);
            // create a new record in repair history for a COG item
            if (hasVariableServices && !pool) {
                scanService.createRepairHistoryForVariableServices(trans, false, history, isCustomerOwned);
            }
        }
        int value = ServerMgr.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "MAG");
        if (value == 1) {
            ExceptionHandlerServer.handleWithLogOnly(new Exception("Licence for stockroom has expired !"), "Licence stockroom");
        } else if (value == 0) {
            if (uniqueitem.getProduct().isRecordPassiveStock()) {
                updateStockQuantityForReturnToStock(trans, uniqueitem, transactionTypeID);
            }
        }
        if (pool == false 
        	&& uniqueitem instanceof UniqueItemNonPool 
        	&& !uniqueitem.getPrevStatus().getCode().equals("25") 
        	&& uniqueitem.getPrevStatus() != null 
        	&& !uniqueitem.getPrevStatus().getCode().equals("10")) {
            WearerEmployment we = ((UniqueItemNonPool) uniqueitem).getWearerEmployment();
            pdWearerEmployment.loadRelatedInfo(trans, we);
            if (we.getGarmentDispenser() != null) {
                pdWearerEmployment.createGDTransactionForReturnToStockOrRag(trans, oldBusinessUnit, we, uniqueitem, prevSize, 
                                                                            prevQuality, false);
            }
            if (createWearerGarmBudgetTrans == true) {
                createWearerBudgetTransaction (trans, uniqueitem, -1, -1, -1, -1, -1, 1);
            }
        } else {
           createGarmentDispenserTransactionWNC (trans, uniqueitem, 21);
        }
       
        // all uniqueitems will be charged one rent (if required by customer)
        
        // create garments returns rent
        // this will be set on the customer
        boolean hasRentBasedOnReturnWeeks = false;
        try {
            hasRentBasedOnReturnWeeks = AppServer.getInstance ().hasModule (session.getCurrentBusinessUnit ().getPlant ().getCode (), "RENTBASEDONRETURNWEEKS");
        } catch (Exception ex) {
            hasRentBasedOnReturnWeeks = false;
        }
        
        // check and read setting of module Settlement
        boolean settlementActive = false;
        try {
            settlementActive = AppServer.getInstance ().getBooleanSettingValue (session.getCurrentBusinessUnit ().getPlant (), "SETTLEMENTACTIVE");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, res.getString ("Error_setting") + "SETTLEMENTACTIVE");
            settlementActive = false;
        }
        // only create data if the uniqueitem doesn't have procurement status
        // and is not a POOL item
        if (hasRentBasedOnReturnWeeks && !settlementActive && 
            plpc != null && (uniqueitem.getPrevStatus() != null) && uniqueitem.getPrevStatus() != null && 
            !uniqueitem.getPrevStatus().getCode().equals("25") && !uniqueitem.getPrevStatus().getCode().equals("10") &&
            plpc.getCustomer() != null && plpc.getCustomer().getAllowChargeReturnRent() == 1 && 
            plpc.getCustomer().getReturnRentWeeks() > 0 && 
            !pool && uniqueitem instanceof UniqueItemNonPool &&
            !((UniqueItemNonPool)uniqueitem).isFreeExtraGarment() && 
            ABSUtil.compareSQLDates(uniqueitem.getUniqueItemFixedInfo().getLastIssueDate(), currentDate) < 0) {
            createUniqueItemReturnRent(trans, uniqueitem, currentDate, false, plpc.getCustomer());
        }
            
        // create garments min returns rent
        // this will be set on the customer
        if (hasRentBasedOnReturnWeeks && !settlementActive && 
            plpc != null && (uniqueitem.getPrevStatus() != null) && uniqueitem.getPrevStatus() != null && 
            !uniqueitem.getPrevStatus().getCode().equals("25") && !uniqueitem.getPrevStatus().getCode().equals("10") &&
            plpc.getCustomer() != null && plpc.getCustomer().getAllowChargeMinRent() == 1 && 
            plpc.getCustomer().getMinRentWeeks() > 0 && 
            !pool && uniqueitem instanceof UniqueItemNonPool &&
            !((UniqueItemNonPool)uniqueitem).isFreeExtraGarment() && 
            ABSUtil.compareSQLDates(uniqueitem.getUniqueItemFixedInfo().getLastIssueDate(), currentDate) < 0) {
            createUniqueItemReturnRent(trans, uniqueitem, currentDate, true, plpc.getCustomer());
        }
    }
	
	public void createOrUpdateWearerInventory(Transaction trans, UniqueItem uniqueitem, ProductListPerCustomer plpc, int action, Date currentDate) 
	throws ServerArchipelException{
		
		updateWearerInventoryForReturnToStock(trans, uniqueitem, action);        
        contractService.setTemporaryRentStopEndDate(trans, uniqueitem, currentDate);
        
        createDestWearerInvForProductConversionLine(trans, uniqueitem, plpc, action);
        disconnectLocker(trans, ((UniqueItemNonPool) uniqueitem).getWearerEmployment());
        
        updateUniqueItemSubstitute(trans, uniqueitem);
	}
	
	public void createOrUpdateWearerInvAndInvCredit(Transaction trans, UniqueItem uniqueitem, ProductListPerCustomer plpc, int action, Date currentDate)
	throws ServerArchipelException{
		
		createOrUpdateWearerInventoryCredit(trans, uniqueitem, currentDate);
		
		createOrUpdateWearerInventory(trans, uniqueitem, plpc, action, currentDate);
	}


	private void updateUniqueItemSubstitute(Transaction trans, UniqueItem uniqueitem)throws ServerArchipelException{
		if ((uniqueitem.getSubstituteProduct() != null) || (uniqueitem.getSubstituteSizeDefinition() != null)){
			if (uniqueitem.getSubstituteWorkOrderLine() != null){
				pdWorkOrderLine.updateSubstituteQuantity(trans, uniqueitem.getSubstituteWorkOrderLine().getID(),1);
			}
			uniqueitem.setSubstituteProduct(null);
			uniqueitem.setSubstituteSizeDefinition(null);
			uniqueitem.setSubstituteWorkOrderLine(null);
		}
	}

	private void createDestWearerInvForProductConversionLine(Transaction trans, UniqueItem uniqueitem, ProductListPerCustomer plpc, int action)throws ServerArchipelException{
		if ((hasCustomerConversionProduct) && ((!(((UniqueItemNonPool)uniqueitem).isFreeExtraGarment())) ) && (action == 2)){
			ProductConversionLine conversionLine = pdProductConversionLine.getProductLineToConvertTo(trans, plpc.getID(), -1);
			if (conversionLine != null){
				pdProductListPerCustomer.loadInfo(trans, conversionLine.getDestinationPLPC());
				if (conversionLine.getDestinationPLPC().isActive(new java.sql.Date(System.currentTimeMillis()))){
					long sizeToConvertTo = pdProductConversionSize.getSizeToConvertTo(trans, conversionLine.getProductConversion().getID(), uniqueitem.getSizeDefinition().getID(), -1);
					WearerInventory destWi = pdWearerInventory.getWearerInventory(trans, ((UniqueItemNonPool)uniqueitem).getWearerEmployment().getID(), conversionLine.getDestinationPLPC().getProduct().getID(), sizeToConvertTo);
					if (destWi == null){
						destWi = (WearerInventory)((UniqueItemNonPool)uniqueitem).getWearerInventory().makeCopy();
						destWi.setProduct(conversionLine.getDestinationPLPC().getProduct());
						destWi.setSizeDefinition(new SizeDefinition(sizeToConvertTo));
						destWi.setMaxInventory(0);
						destWi.setCircInventory(0);
						destWi.setChangesPerWeek(0);
						destWi.setDateActive(conversionLine.getProductConversion().getStartDate());
						destWi.setDateInActive(ABSUtil.getABSMaxDate());
						destWi.setReturnedQty(0);
						destWi.setQtyToBeReturnedDecreaseMax(0);
						destWi.setQtyToBeReturnedReplacement(0);	
						pdWearerInventory.create(trans, destWi);
					}
				}
			}
		}
	}

	private void updateWearerInventoryForReturnToStock(Transaction trans, UniqueItem uniqueitem, int action)throws ServerArchipelException{
		// automatic flags: replacement, forced maximum decrease, automatic decrease
		Flag flagReplacement = getAutomaticFlag(trans, 4);
		Flag flagDecrease = getAutomaticFlag(trans, 7);
		Flag flagAutoDecrease = getAutomaticFlag(trans, 16);
		ArrayList flags2 = pdUniqueItemFlag.loadAll(trans, uniqueitem.getID(), true);
		
		pdWearerInventory.updateWearerInventoryForReturnToStock(trans, 
																uniqueitem.getID(), 
																((flagReplacement!=null && flags2!=null && flags2.contains(new UniqueItemFlag(flagReplacement.getID()))) ? true:false),
																((flagDecrease!=null && flags2!=null && flags2.contains(new UniqueItemFlag(flagDecrease.getID()))) ? true:false),
																((flagAutoDecrease!=null && flags2!=null && flags2.contains(new UniqueItemFlag(flagAutoDecrease.getID()))) ? true:false), 
																(action==2 ? true:false));
	}

	
	private void createOrUpdateWearerInventoryCredit(Transaction trans, UniqueItem uniqueitem, Date currentDate)throws ServerArchipelException{
		Date lossChargeDate = ((UniqueItemNonPool)uniqueitem).getWearerInventory().getLossChargeDate();
		InvoiceLineProduct lossChargeInvoiceLine = ((UniqueItemNonPool)uniqueitem).getWearerInventory().getLossChargeInvoiceLine();

		Date lossChargeDateUI = uniqueitem.getUniqueItemFixedInfo().getLossChargeDate();
		InvoiceLineProduct lossChargeInvoiceLineUI = uniqueitem.getUniqueItemFixedInfo().getLossChargeInvoiceLine();
		
		Date invoiceDate = null;
		int weeksGracePeriod = getWeeksLossGracePeriod();
		
		if ((lossChargeInvoiceLine != null) && (lossChargeInvoiceLine.getID()>0)){
			invoiceDate = pdInvoiceHeader.getInvoiceDateFromInvoiceLine(trans, lossChargeInvoiceLine.getID());
		}else if ((lossChargeInvoiceLineUI != null) && (lossChargeInvoiceLineUI.getID()>0)){
			invoiceDate = pdInvoiceHeader.getInvoiceDateFromInvoiceLine(trans, lossChargeInvoiceLineUI.getID());
		}
		// credit only when the loss charge is still within the grace period (in weeks)
		if ((((UniqueItemNonPool)uniqueitem).isChargedForLoss()) &&
			(weeksGracePeriod > 0) && (
			   (
				  ((lossChargeInvoiceLine != null) && (lossChargeInvoiceLine.getID() != 0) && 
				  	(   (lossChargeDate == null && ABSUtil.compareSQLDates(ABSUtil.getDatePlusDays(invoiceDate,(7*weeksGracePeriod)),currentDate) >= 0) || 
					    (lossChargeDate != null && ABSUtil.compareSQLDates(ABSUtil.getDatePlusDays(lossChargeDate,(7*weeksGracePeriod)),currentDate) >= 0)
				    )
				  )
				  ||
				  ((lossChargeInvoiceLineUI != null) && (lossChargeInvoiceLineUI.getID() != 0) && 
				    (   (lossChargeDateUI == null && ABSUtil.compareSQLDates(ABSUtil.getDatePlusDays(invoiceDate,(7*weeksGracePeriod)),currentDate) >= 0) || 
						(lossChargeDateUI != null && ABSUtil.compareSQLDates(ABSUtil.getDatePlusDays(lossChargeDateUI,(7*weeksGracePeriod)),currentDate) >= 0)
					)
			      ) 
				)
			   )
		){
			 long wicID = createUpdateWearerInventoryCredit(trans, uniqueitem, ((UniqueItemNonPool)uniqueitem).getWearerInventory(), 
			 											((UniqueItemNonPool)uniqueitem).isFreeExtraGarment(), 1,0);
			 uniqueitem.getUniqueItemFixedInfo().setWearerInventoryCreditID(wicID);
		}
	}

	
	public void ragUniqueItem(Transaction trans,
							  UniqueItem uniqueitem,
							  SizeDefinition prevSize,
							  double enteredPercentage,
							  double calculatedPercentage,
							  int normLifeTime,
							  RagReason ragReason,
							  QualityGrade prevQuality, ArrayList scanFlags)throws ServerArchipelException{
		ragUniqueItem(trans, false, false, uniqueitem, prevSize, enteredPercentage, calculatedPercentage, normLifeTime, ragReason, prevQuality, scanFlags, null, -1, false, null, -1, -1);
	}

	
	
	
	public void ragUniqueItem(Transaction trans,
							  boolean forRagBatch,
							  UniqueItem uniqueitem,
							  SizeDefinition prevSize,
							  double enteredPercentage,
							  double calculatedPercentage,
							  int normLifeTime,
							  RagReason ragReason,
							  QualityGrade prevQuality, ArrayList scanFlags)throws ServerArchipelException{
		ragUniqueItem(trans, false, forRagBatch, uniqueitem, prevSize, enteredPercentage, calculatedPercentage, normLifeTime, ragReason, prevQuality, scanFlags, null, -1, false, null, -1, -1);
	}

		
	public void ragUniqueItem(Transaction trans,
							  boolean forRagBatch,
							  UniqueItem uniqueitem,
							  SizeDefinition prevSize,
							  double enteredPercentage,
							  double calculatedPercentage,
							  int normLifeTime,
							  RagReason ragReason,
							  QualityGrade prevQuality, ArrayList scanFlags,
							  ReasonCode reasonCode)throws ServerArchipelException{
		ragUniqueItem(trans, false, forRagBatch, uniqueitem, prevSize, enteredPercentage, calculatedPercentage, normLifeTime, ragReason, prevQuality, scanFlags, reasonCode, -1, false, null, -1, -1);
	}

		
	public void ragUniqueItem(Transaction trans,
			  boolean forRagBatch,
			  UniqueItem uniqueitem,
			  SizeDefinition prevSize,
			  double enteredPercentage,
			  double calculatedPercentage,
			  int normLifeTime,
			  RagReason ragReason,
			  QualityGrade prevQuality, ArrayList scanFlags,
			  ReasonCode reasonCode, long invoiceHeaderID)throws ServerArchipelException{
		ragUniqueItem(trans, false,forRagBatch, uniqueitem, prevSize, enteredPercentage, calculatedPercentage, normLifeTime, ragReason, prevQuality, scanFlags, reasonCode, invoiceHeaderID, false, null, -1, -1);
	}

	
	public void ragUniqueItem(Transaction trans,
							  boolean forReturnToStock,
							  boolean forRagBatch,
							  UniqueItem uniqueitem,
							  SizeDefinition prevSize,
							  double enteredPercentage,
							  double calculatedPercentage,
							  int normLifeTime,
							  RagReason ragReason,
							  QualityGrade prevQuality, ArrayList scanFlags,
							  ReasonCode reasonCode,
							  long invoiceHeaderID,
							  boolean createWearerGarmBudgetTrans,
							  ProductListPerCustomer plpc,int action, 
							  int transactionType)throws ServerArchipelException{
		ragUniqueItem(trans, forReturnToStock, forRagBatch, uniqueitem, prevSize, enteredPercentage, calculatedPercentage, normLifeTime, ragReason, prevQuality, scanFlags, reasonCode, invoiceHeaderID, createWearerGarmBudgetTrans, plpc, action,-1L, transactionType);
	}

	/** Rag a unique item that is in circulation: the item leaves circulation as a ragged item,
	 *  with a scan and an out of circulation history carrying the rag reason.
	 *  Follows returnToStockUniqueItem (history, wearer inventory) and ragUniqueItemFromStock (rag, scan).
	 */
	public void ragUniqueItem(Transaction trans,
							  boolean forReturnToStock,
							  boolean forRagBatch,
							  UniqueItem uniqueitem,
							  SizeDefinition prevSize,
							  double enteredPercentage,
							  double calculatedPercentage,
							  int normLifeTime,
							  RagReason ragReason,
							  QualityGrade prevQuality, ArrayList scanFlags,
							  ReasonCode reasonCode,
							  long invoiceHeaderID,
							  boolean createWearerGarmBudgetTrans,
							  ProductListPerCustomer plpc, int action,
							  long replacementWorkOrderID,
							  int residualValueHistoryTransactionType)throws ServerArchipelException{
		boolean hasResidualValueHistory = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "RESIDUALVALUEHISTORY");
		boolean pool = (uniqueitem.getPoolItem() == 1);
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		Date currentDate = new Date(System.currentTimeMillis());
		if (reasonCode != null) {
			uniqueitem.getUniqueItemFixedInfo().setReasonCode(reasonCode);
		}

		RaggedItem rag = uniqueitem.makeRaggedItem(ragReason);
		rag.setReasonCode(uniqueitem.getUniqueItemFixedInfo().getReasonCode());
		rag.setLastWearerEmploymentLink(uniqueitem.getLastWearerEmploymentLink());
		if (uniqueitem.getLeaseWeeks() != null)
			rag.setResValueCharged(1);
		else if (rag.getReasonCode() != null && !rag.getReasonCode().isChargeResidualValue() || !ragReason.isChargeResidualValue() || uniqueitem.isCustomerOwned())
			rag.setResValueCharged(0);
		else
			rag.setResValueCharged(1);

		long transactionTypeID = !forRagBatch ? AppServer.getInstance().getTransactionTypeID("40", session.getLocale()) : AppServer.getInstance().getTransactionTypeID("41", session.getLocale());
		Scan scan = uniqueitem.makeScan(session.toUserSession(), transactionTypeID);
		scan.setRoute(null);
		scan.setDaysLate(0);
		scan.setReasonCode(rag.getReasonCode());
		scan.setCustomerOwned(uniqueitem.isCustomerOwned());
		scan.setStatus(getStatus("40")); // RAGGED
		if (scanFlags != null) {
			scan.setAllFlags(scanFlags);
		}

		double replacementPrice = 0;
		if (plpc != null) {
			replacementPrice = contractService.calculateActualReplacementPrice(trans, plpc, uniqueitem.getUniqueItemFixedInfo());
		}
		ArrayList residualValue = null;
		if (hasResidualValueHistory && plpc != null && plpc.getResidualValueScheme().getCalculationBasis() == 3) {
			residualValue = calculateResidualValueActualWeeksInUse(trans, plpc.getResidualValueScheme(), uniqueitem, replacementPrice, null, true, true);
		}

		OutOfCirculationHistory history = null;
		if (uniqueitem.getCustomer() != null || pool) {
			history = new OutOfCirculationHistory();
			history.setProcessBusinessUnit(session.getCurrentBusinessUnit());
			history.setForBusinessUnit(uniqueitem.getBusinessUnit());
			history.setUniqueItem(uniqueitem);
			history.setOutOfCircDate(timestamp);
			history.setInCircDate(uniqueitem.getUniqueItemFixedInfo().getFirstIssueDate());
			history.setReasonCode(rag.getReasonCode());
			history.setQuantity(1);
			history.setOutOfCircYear(ABSUtil.getYearNumberOfWeek(currentDate));
			history.setOutOfCircWeek(ABSUtil.getWeekNumber(currentDate));
			history.setOutOfCircDay(ABSUtil.getABSDayOfWeek(currentDate));
			history.setWeeksInUsePrevIssue((int)ABSUtil.round((double)uniqueitem.getUniqueItemFixedInfo().getDaysInCircPrevIssue() / 7.0, 0));
			history.setWeeksInUseThisIssue((int)ABSUtil.round((double)ABSUtil.getDaysBetween(uniqueitem.getUniqueItemFixedInfo().getLastIssueDate(), currentDate) / 7.0, 0));
			history.setNormLifeTime(normLifeTime);
			history.setEndDateFullRent(uniqueitem.getUniqueItemFixedInfo().getEndDateFullRent());
			if (uniqueitem.getLeaseWeeks() == null) {
				history.setTheoreticalPercentage(calculatedPercentage);
				history.setEnteredPercentage(enteredPercentage);
				history.setToBeChargePercentage(enteredPercentage);
			} else {
				//One Time Rental, there is no calculation on residual value.
				history.setTheoreticalPercentage(uniqueitem.getResidualValue());
				history.setEnteredPercentage(0);
				history.setToBeChargePercentage(uniqueitem.getResidualValue());
			}
			history.setRagReason(ragReason);
			if (pool) {
				UniqueItemPool uip = (UniqueItemPool) uniqueitem;
				if (uip.getDistributionPoint() != null) {
					history.setCustomer(uip.getDistributionPoint().getDepartment().getCustomer());
					history.setDistributionPoint(uip.getDistributionPoint());
				} else if (uip.getLastDistributionPointLink() != null) {
					history.setCustomer(uip.getLastDistributionPointLink().getDepartmentLink().getCustomerLink().getCustomer());
					history.setDistributionPoint(uip.getLastDistributionPointLink().getDistributionPoint());
				} else {
					history.setCustomer(uniqueitem.getRelatedCustomer());
				}
			} else {
				history.setCustomer(uniqueitem.getCustomer());
				history.setWearerEmployment(((UniqueItemNonPool) uniqueitem).getWearerEmployment());
				history.setDistributionPoint(((UniqueItemNonPool) uniqueitem).getWearerEmployment().getDistributionPoint());
			}
			if (uniqueitem.getLeaseWeeks() != null) {
				history.setStatus(5);
			} else if (rag.getResValueCharged() == 0
					|| (!pool && (((UniqueItemNonPool) uniqueitem).getWearerInventory().getLossChargeDate() != null || uniqueitem.getUniqueItemFixedInfo().getLossChargeDate() != null))
					|| (plpc != null && prevQuality != null && getChargeResValueForGrade() != 0 && plpc.isChargeResValueNewOnly() && !prevQuality.isNewGarment())) {
				history.setStatus(1);
			} else {
				history.setStatus(0);
			}
			history.setInvoiceHeaderID(invoiceHeaderID > 0 ? (int) invoiceHeaderID : 0);
			history.setProduct(uniqueitem.getProduct());
			history.setSizeDefinition(prevSize);
			history.setWorkstationCode(session.getWorkstationCode());
			history.setCustomerOwned(uniqueitem.isCustomerOwned());
			history.setCustomerRelated(uniqueitem.getRelatedCustomer() != null);
			history.setQualityGrade(uniqueitem.getUniqueItemFixedInfo().getQualityGrade());
			if (uniqueitem.getLeaseWeeks() != null) {
				history.setResidualValue(uniqueitem.getResidualValueAmount());
				history.setAmount(uniqueitem.getResidualValueAmount());
			} else if (!hasResidualValueHistory || plpc == null) {
				history.setAmount(0);
			} else {
				history.setResidualValue(replacementPrice);
				history.setAmount(ABSUtil.round((replacementPrice * enteredPercentage) / 100.0, uniqueitem.getCustomer().getCurrency().getDecimals()));
				if (residualValue != null) {
					history.setAmount(((Double) residualValue.get(0)).doubleValue());
				}
			}
			history.setCurrency(uniqueitem.getUniqueItemFixedInfo().getCurrency());
			if (uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
				history.setStockRoom(uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom());
				history.setRowCode(uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getRowCode());
				history.setLocationCode(uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getLocationCode());
				history.setAreaCode(uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getAreaCode());
			}
			history.setChargeType(3);
			history.setPrimaryID(uniqueitem.getPrimaryID());
			history.setPackingNoteID(-1L);
			if (history.getCustomer() != null) {
				history.setInvoicedBusinessUnit(pdProduct.getInvoiceBusinessUnit(trans, history.getCustomer().getID(), history.getProduct().getID(), true, false));
			} else {
				history.setInvoicedBusinessUnit(pdProduct.getInvoiceBusinessUnit(trans, -1, history.getProduct().getID(), true, false));
			}
		}

		if (plpc != null) {
			scanService.undoRagResidualValueHistory(trans, uniqueitem, plpc, history,
													residualValueHistoryTransactionType, enteredPercentage, calculatedPercentage);
		}

		if (!pool && uniqueitem instanceof UniqueItemNonPool) {
			if (replacementWorkOrderID > 0) {
				uniqueitem.setReplacementWorkOrder(new WorkOrder(replacementWorkOrderID));
			}
			createOrUpdateWearerInvAndInvCredit(trans, uniqueitem, plpc, action, currentDate);
		}

		// the item leaves circulation: its flags, route and non pool record go with it
		ArrayList flags = pdUniqueItemFlag.loadAll(trans, uniqueitem.getID(), false);
		if (flags != null && flags.size() > 0) {
			Iterator iter = flags.iterator();
			while (iter.hasNext()) {
				((UniqueItemFlag) iter.next()).setDbFlag('D');
			}
			pdUniqueItemFlag.storeAll(trans, uniqueitem.getID(), flags);
		}
		UniqueItemRoute uir = new UniqueItemRoute(uniqueitem.getID());
		try {
			pdUniqueItemRoute.loadInfo(trans, uir, false);
			pdUniqueItemRoute.remove(trans, uniqueitem.getID());
		} catch (Exception e) {
			// the item has no route
		}
		pdDeliveryScan.deleteAllDeliveryScansConectedToUniqueItem(trans, uniqueitem.getID(), -1, false);
		pdRaggedItem.create(trans, rag);
		pdScan.create(trans, scan);
		updateCleanroomBatchContentForUniqueItem(trans, uniqueitem, rag);
		if (!pool && uniqueitem instanceof UniqueItemNonPool) {
			pdUniqueItemNonPool.remove(trans, uniqueitem.getID());
		}
		pdUniqueItem.remove(trans, uniqueitem.getID());
		if (history != null) {
			pdOutOfCirculationHistory.create(trans, history);
		}

		if (!pool && uniqueitem instanceof UniqueItemNonPool) {
			WearerEmployment we = ((UniqueItemNonPool) uniqueitem).getWearerEmployment();
			pdWearerEmployment.loadRelatedInfo(trans, we);
			if (we.getGarmentDispenser() != null) {
				pdWearerEmployment.createGDTransactionForReturnToStockOrRag(trans, uniqueitem.getBusinessUnit(), we, uniqueitem, prevSize,
																			prevQuality, true);
			}
			if (createWearerGarmBudgetTrans) {
				createWearerBudgetTransaction(trans, uniqueitem, -1, -1, -1, -1, -1, 1);
			}
		}
	}

	/** Creates a delivery scan for a unique item that is returned to stock, from the item's own
	 *  data (customer, wearer, distribution point, product, size); the item itself is not changed.
	 */
	public void createDeliveryScanBeforeReturnToStockUniqueItem(Transaction trans, UniqueItem uniqueitem) throws ServerArchipelException {
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		DistributionPoint dip = null;
		long customerID = -1;
		DeliveryScan deliveryScan = new DeliveryScan();
		if (uniqueitem instanceof UniqueItemNonPool) {
			WearerEmployment we = ((UniqueItemNonPool) uniqueitem).getWearerEmployment();
			deliveryScan.setWearerEmploymentLink(new WearerEmploymentLink(we.getID()));
			dip = we.getDistributionPoint();
			customerID = uniqueitem.getCustomer().getID();
		} else {
			dip = ((UniqueItemPool) uniqueitem).getDistributionPoint();
			customerID = dip.getDepartment().getCustomer().getID();
		}
		DistributionPoint disPoint = new DistributionPoint(dip.getID());
		pdDistributionPoint.load(disPoint);
		deliveryScan.setBusinessUnit(session.getCurrentBusinessUnit());
		deliveryScan.setInternalProcessingBU(pdCustomerActivities.getInternalBUForProduct(trans, customerID,
				uniqueitem.getProduct().getID(), session.getCurrentBusinessUnit().getID()));
		deliveryScan.setScanTimeStamp(timestamp);
		deliveryScan.setUniqueItemLink(new UniqueItemLink(uniqueitem.getID()));
		deliveryScan.setCustomerLink(new CustomerLink(customerID));
		deliveryScan.setDistributionPointLink(new DistributionPointLink(dip.getID()));
		deliveryScan.setDeliveryPointLink(new DeliveryPointLink(disPoint.getDeliveryPoint().getID()));
		deliveryScan.setProductLink(new ProductLink(uniqueitem.getProduct().getID()));
		deliveryScan.setSizeDefinitionLink(new SizeDefinitionLink(uniqueitem.getSizeDefinition().getID()));
		deliveryScan.setFinishingMethod(uniqueitem.getFinishingMethod());
		deliveryScan.setPackingNote(null);
		deliveryScan.setFromStock(false);
		deliveryScan.setPreviousStay(uniqueitem.getStay());
		deliveryScan.setReasonCode(uniqueitem.getUniqueItemFixedInfo().getReasonCode());
		deliveryScan.setPlantDepartment(session.getWorkstation().getPlantDepartment());
		deliveryScan.setChargeWashing(false);
		deliveryScan.setOutScanNoDelivery(0);
		deliveryScan.setPlannedDeliveryDate(uniqueitem.getPlannedDeliveryDate());
		deliveryScan.setScanStation(session.getWorkstationCode());
		pdDeliveryScan.create(trans, deliveryScan);
	}

	/* ================================= Private Methods ================================== */
	private void createGarmentDispenserTransactionWNC(Transaction trans, UniqueItem uniqueItem, int gdTransactionType) throws ServerArchipelException 
	{
		GDTransaction gdTransaction;
		DistributionPoint dip = null;
		
		if(((UniqueItemPool)uniqueItem).getDistributionPoint() != null)
		{
			dip = ((UniqueItemPool)uniqueItem).getDistributionPoint();
			pdDistributionPoint.loadRelatedInfo(trans,dip);
		}else if(((UniqueItemPool)uniqueItem).getLastDistributionPointLink() != null)
		{
			dip = new DistributionPoint(((UniqueItemPool)uniqueItem).getLastDistributionPointLink().getID());
			pdDistributionPoint.loadRelatedInfo(trans,dip);
		}

		if(dip != null)
		{
			//------------------------------------ Garment Dispenser
			GarmentDispenser gd = pdGarmentDispenser.getGarmentDispenserForDeliveryPoint(trans,dip.getDepartment().getCustomer().getID(),dip.getDeliveryPoint().getID());
			
			if(pdCustomerGarmentDispenser.existsGarmentDispenserForCustomer(trans,dip.getDepartment().getCustomer().getID()) &&
				((pdCustomerGarmentDispenser.isRelatedPoolCustomerGarmentDispenser(trans,dip.getDepartment().getCustomer().getID()) && uniqueItem.getRelatedCustomer() != null) ||
								(pdCustomerGarmentDispenser.isGeneralPoolCustomerGarmentDispenser(trans,dip.getDepartment().getCustomer().getID()) && uniqueItem.getRelatedCustomer() == null) )&&
								gd.getInterfaceType() == 6 )
			{
				gdTransaction = contractService.createGDTransaction(gdTransactionType, dip.getDepartment().getCustomer(),uniqueItem.getProduct().getCode(),
										uniqueItem.getSizeDefinition().getCode(),null,null);
				gdTransaction.setBusinessUnit(uniqueItem.getBusinessUnit());
				gdTransaction.setGarmentDispenserCode(gd.getCode());
				gdTransaction.setDepartmentNumber(dip.getDepartment().getNumber());
				gdTransaction.setPrimaryID(uniqueItem.getPrimaryID());
				gdTransaction.setSecondaryID(uniqueItem.getSecondaryID());
				gdTransaction. setLastIssueDate(uniqueItem.getUniqueItemFixedInfo().getLastIssueDate());
				gdTransaction.setGradeCode(uniqueItem.getUniqueItemFixedInfo().getQualityGrade().getCode());
				gdTransaction.setNumberOfWashings(uniqueItem.getWashesTotal());
				gdTransaction.setCustomerOwned(uniqueItem.isCustomerOwned());				
				pdGDTransaction.create(trans,gdTransaction);
			}
			
		}
	}

	/* ================================= Public Methods ================================== */
	public ArrayList issuePoolItem(	Transaction trans, boolean isUniqueItem, boolean isDirectIssue, long workOrderID, long customerID, long productID, 
									long sizeDefID, long finMethodID, long reasonCodeID, long requestedQualityGradeID, long issuedQualityGradeID, String primaryID, 
									long codeLabelLayoutID, long nameLabelLayoutID, ArrayList emblemTemplateLines, Date endDateFullRent,
									boolean isCustomerOwned, boolean isCustomerRelated, BusinessUnit bu, Supplier supplier, long codeLabelPrinterID, 
									long nameLabelPrinterID, long uniqueItemID, boolean calledFromReceiveItemsFromPO, PurchaseOrderLine purchaseOrderLine, 
									boolean issueAsLeaseItem, double replacementPrice, boolean putMissingFlag, Date missingFlagDate, String missingFlagRemark, 
									int qtyToIssue, WorkOrderLine workOrderLine, DistributionPoint dip, boolean itemWillBeSold) throws Exception
	{
		return issuePoolItem(trans, isUniqueItem, isDirectIssue, workOrderID, customerID, productID, sizeDefID, finMethodID, reasonCodeID, requestedQualityGradeID,
								issuedQualityGradeID, primaryID, codeLabelLayoutID,nameLabelLayoutID, emblemTemplateLines, endDateFullRent, isCustomerOwned,isCustomerRelated, 
								bu, supplier, codeLabelPrinterID, nameLabelPrinterID, uniqueItemID, calledFromReceiveItemsFromPO, purchaseOrderLine, 
								issueAsLeaseItem, replacementPrice, putMissingFlag, missingFlagDate, missingFlagRemark, qtyToIssue, workOrderLine, dip, itemWillBeSold, null);
	}

    public ArrayList issuePoolItem(Transaction t, boolean createUI, boolean issueFromStock, long workOrderID, long customerId,
            long productID, long sizeDefID, long finMethodID, long reasonCodeID,
            long gradeID, long issuedGradeID, String primaryID, long codeLabelLayoutID, long nameLabelLayoutID,
            ArrayList emblems, Date endDateFullRent, boolean customerOwned, boolean isRelatedCustomer, BusinessUnit bu, Supplier supplier, long codeLabelPrinterID, long nameLabelPrinterID,
            long poolUniqueItemID, boolean fromPurchasesOrder, PurchaseOrderLine pol, boolean leaseItem,
            double replacePrice, boolean markExitFlagMissingEmblem, Date markExitFlagDateMissingEmblem,
            String markExitFlagRemarkMissingEmblem, int quantity, WorkOrderLine wol, DistributionPoint dp, boolean willBeSold, String companySerial) throws Exception {

        Timestamp ts = new Timestamp(System.currentTimeMillis());
        Date date = new java.sql.Date(System.currentTimeMillis());
        Status status = new Status(AppServer.getInstance().getStatusID("UI", "20", session.getLocale()));
        Stay stay = new Stay(AppServer.getInstance().getStayID(1, 10, session.getLocale()));
        long prevGradeID = -1;
        long prevStockRoomlocationID = -1;
        long prevStockRoomloc = -1;
        boolean prevCustomerOwned = customerOwned;
        long clWebServiceTransID = -1;
        Scan scan;
        UniqueItem pool;

        if (!issueFromStock && poolUniqueItemID != -1) {
            //get the unique item
            pool = new UniqueItemPool(poolUniqueItemID);
            pdUniqueItem.load(t, pool);

            if (pol != null && pol.getID() > 0) {
                pdPurchaseOrderLine.load(t, pol);

            }
            Stay prevstay = pool.getStay();
            //set fields of the unique item based on the scanned information found in the scan transaction
            //of the scan device
            pool.setPrevStatus(pool.getStatus());
            pool.setPrevStay(pool.getStay());
            pool.setStatus(status);
            pool.setStatusChangeDate(ts);

            if (companySerial != null) {
                pool.setSecondaryID(companySerial);
            }

            if (pool.getStay() == null || pool.getStay().getID() != stay.getID()) {
                pool.setStayChangeDate(ts);
            }
            pool.setStay(stay);
            pool.setFinishingMethod(new FinishingMethod(finMethodID));
            pool.setPoolItem(1);
            prevCustomerOwned = pool.isCustomerOwned();
            pool.setCustomerOwned(customerOwned);

            if (customerId != -1) {
                long masterAccId = HelperService.getIDByCode(t, "customer", "customer_id", "masteraccount_id", new Long(customerId));
                int customerType = (int) HelperService.getIDByCode(t, "customer", "customer_id", "customerrelated", new Long(customerId));
                if (masterAccId != customerId && customerType == 3) {
                    pool.setRelatedCustomer(new MasterAccount(masterAccId));
                } else {
                    pool.setRelatedCustomer(new Customer(customerId));
                }
            } else {
                pool.setRelatedCustomer(null);
            }
            pool.setDeliveryFromStock(false);
            pool.setStartRentFrom(1);

            //update the fixed info 
            if (pool.getUniqueItemFixedInfo().getFirstIssueDate() == null) {
                pool.getUniqueItemFixedInfo().setFirstIssueDate(date);
            }
            pool.getUniqueItemFixedInfo().setLastIssueDate(date);
            pool.getUniqueItemFixedInfo().setNumberOfIssues(pool.getUniqueItemFixedInfo().getNumberOfIssues() + 1);
            pool.getUniqueItemFixedInfo().setEndDateFullRent(endDateFullRent);
            prevGradeID = pool.getUniqueItemFixedInfo().getQualityGrade().getID();
            pool.getUniqueItemFixedInfo().setQualityGrade(new QualityGrade(issuedGradeID));
            pool.getUniqueItemFixedInfo().setIssuedByWorkOrder(new WorkOrder(workOrderID));
            pool.getUniqueItemFixedInfo().setReasonCode(new ReasonCode(reasonCodeID));
            // update the days in stock
            pool.getUniqueItemFixedInfo().setDaysInStockPrevious(pool.getUniqueItemFixedInfo().getDaysInCircPrevIssue()
                    + ABSUtil.getNoDaysInBetween(pool.getUniqueItemFixedInfo().getLastOnStockDate(), date));
            pool.getUniqueItemFixedInfo().setTemporaryID(false);

            prevStockRoomlocationID = pool.getUniqueItemFixedInfo().getStockRoomLocation() != null ? pool.getUniqueItemFixedInfo().getStockRoomLocation().getID() : 0;

            if (prevStockRoomlocationID > 0) {
                prevStockRoomloc = HelperService.getIDByCode(t, "StockRoomLocation", "StockRoomLocation_id", "StockRoom_ID", prevStockRoomlocationID);
            }
            //the unique item is now out of stock, so set stockroomlocation to null
            pool.getUniqueItemFixedInfo().setStockRoomLocation(null);
            pool.getUniqueItemFixedInfo().setLossChargeInvoiceLine(new InvoiceLineProduct(0L));
            pool.getUniqueItemFixedInfo().setLossChargeDate(null);

            // lease item
            if (leaseItem) {
                if (pool.getLeaseWeeks() == null) {
                    pool.setLeaseWeeks(0);
                    pool.setReplacementPrice(replacePrice);
                    pool.setResidualValueAmount(replacePrice);
                    pool.setResidualValue(100.0);
                }
            } else {
                pool.setResidualValue(0.0);
            }
            ((UniqueItemPool) pool).setDistributionPoint(dp);
            //take the purchase price and count the item as received on the purchase order line
            if (pol != null && pol.getID() > 0 && !issueFromStock) {
                pool.getUniqueItemFixedInfo().setPurchasePrice(pol.getPurchasePrice());
                if (pol.getQuantityReceived() < pol.getQuantityOrdered()) {
                    pol.setQuantityReceived(pol.getQuantityReceived() + 1);
                    pdPurchaseOrderLine.store(t, pol);
                }
            }
            //save the unique item
            pdUniqueItem.store(t, pool);

            clWebServiceTransID = pdUniqueItem.createWebServiceTransaction(t, pool, "U", -1);

            long transactionTypeID = AppServer.getInstance().getTransactionTypeID("22", session.getLocale());
            //create scan record
            scan = pool.makeScan(session.toUserSession(), transactionTypeID);
            scan.setPrevStay(prevstay);

        } else {
            //else if non existing pool - new pool item is added to the system

            //create the unique item
            pool = new UniqueItemPool(-1);
            pool.setBusinessUnit(bu);
            pool.setPrimaryID(primaryID);
            if (scanService.isAssignIDCodeToSecondary(t, pool.getBusinessUnit().getID(), 1, pool.getPrimaryID())) {
                pool.setSecondaryID(pool.getPrimaryID());
            }
            if (companySerial != null) {
                pool.setSecondaryID(companySerial);
            }
            pool.setIdCodeSequenceNumber(1);

            pool.setStatus(status);
            pool.setStatusChangeDate(ts);
            pool.setStay(stay);
            pool.setStayChangeDate(ts);
            pool.setLastScanDate(ts);
            pool.setItemInfoUpdateDate(date);
            pool.setProduct(new Product(productID));
            pool.setSizeDefinition(new SizeDefinition(sizeDefID));
            pool.setFinishingMethod(new FinishingMethod(finMethodID));
            pool.setPoolItem(1);
            pool.setCustomerOwned(customerOwned);
            if (customerId != -1) {
                long masterAccId = HelperService.getIDByCode(t, "customer", "customer_id", "masteraccount_id", customerId);
                int customerType = (int) HelperService.getIDByCode(t, "customer", "customer_id", "customerrelated", customerId);
                if (masterAccId != customerId && customerType == 3) {
                    pool.setRelatedCustomer(new MasterAccount(masterAccId));
                } else {
                    pool.setRelatedCustomer(new Customer(customerId));
                }
            } else {
                pool.setRelatedCustomer(null);
            }
            pool.setDeliveryFromStock(false);
            pool.setStartRentFrom(1);

            //set the purchase date, first issue date, last issue date
            //get and set supplier and purchase price from the purchase order line
            UniqueItemFixedInfo fixedInfo = new UniqueItemFixedInfo();
            fixedInfo.setPurchaseDate(date);
            fixedInfo.setFirstIssueDate(date);
            fixedInfo.setLastIssueDate(date);
            fixedInfo.setNumberOfIssues(1);
            fixedInfo.setEndDateFullRent(endDateFullRent);
            fixedInfo.setQualityGrade(new QualityGrade(issuedGradeID));
            if (!fromPurchasesOrder) {
                fixedInfo.setSupplier(supplier);
                fixedInfo.setCurrency(supplier.getCurrency());
                if (pool.getID() == -1) {
                    fixedInfo.setPurchasePrice(0.0);
                }
            } else {
                fixedInfo.setSupplier(pol != null && pol.getPurchaseOrderHeader() != null ? pol.getPurchaseOrderHeader().getSupplier() : supplier);
                fixedInfo.setCurrency(pol != null && pol.getPurchaseOrderHeader() != null ? pol.getPurchaseOrderHeader().getCurrency() : supplier.getCurrency());
                fixedInfo.setPurchasePrice(pol != null ? pol.getPurchasePrice() : 0.0);
            }
            fixedInfo.setIssuedByWorkOrder(new WorkOrder(workOrderID));
            fixedInfo.setReasonCode(new ReasonCode(reasonCodeID));
            pool.setUniqueItemFixedInfo(fixedInfo);

            // lease item
            if (leaseItem) {
                pool.setLeaseWeeks(0);
                pool.setReplacementPrice(replacePrice);
                pool.setResidualValueAmount(replacePrice);
                pool.setResidualValue(100.0);
            } else {
                pool.setResidualValue(0.0);
            }

            ((UniqueItemPool) pool).setDistributionPoint(dp);
            //save the unique item and get its new id
            long uniqueItemID = pdUniqueItem.create(t, pool);
            if (pool.getSecondaryID() != null && !pool.getSecondaryID().equals("")) {
                pdUniqueItem.addSecondaryID(t, uniqueItemID, pool.getSecondaryID(), pool.getPrimaryID(), pool.getBusinessUnit().getID());
            }
            //generate web service transaction
            clWebServiceTransID = pdUniqueItem.createWebServiceTransaction(t, pool, "A", -1);
            long transactionTypeID = AppServer.getInstance().getTransactionTypeID("20", session.getLocale());
            //create scan record
            scan = pool.makeScan(session.toUserSession(), transactionTypeID);
        }

        //add the automatic missing emblem flag
        if (markExitFlagMissingEmblem) {
            Flag missingEmblemFlag = getAutomaticFlag(t, 11);
            if (missingEmblemFlag != null) {
                UniqueItemFlag clFlag = new UniqueItemFlag(missingEmblemFlag, markExitFlagDateMissingEmblem,
                        markExitFlagRemarkMissingEmblem);
                clFlag.setDbFlag('I');
                if (pool.getAllUniqueItemFlags() == null) {
                    pool.setAllUniqueItemFlags(new ArrayList<UniqueItemFlag>());
                }
                pool.getAllUniqueItemFlags().add(clFlag);
                pdUniqueItemFlag.storeAll(t, pool.getID(), pool.getAllUniqueItemFlags());
            }
        }

        //create the scan record
        pdScan.create(t, scan);

        //link the web service transaction to the scan
        pdWebServiceTransaction.updateScanID(t, clWebServiceTransID, scan.getID());

        IssueHistory ih = pool.makeIssueHistory(session.toUserSession(), date, gradeID,
                (pool.getRelatedCustomer() == null));
        if (fromPurchasesOrder && pol != null) {
            ih.setStockRoom(pol.getPurchaseOrderHeader().getStockRoom());
        }
        ih.setDistributionPoint(dp);
        ih.setWorkOrder(workOrderID != -1 ? new WorkOrder(workOrderID) : null);
        if (ih.getCustomer() != null) {
            ih.setInvoicedBusinessUnit(pdProduct.getInvoiceBusinessUnit(t, ih.getCustomer().getID(), ih.getProduct().getID(), true, false));
        }
        if (issueFromStock && workOrderID != -1) {
            //get stockroom id from work order 

            long stockroomID = pdWorkOrder.getProcessingStockroom(t, workOrderID);
            if (stockroomID > 0) {
                ih.setStockRoom(new StockRoom(stockroomID));
            } else {
                ih.setStockRoom(null);
            }

        }
        if (issueFromStock) {
            ih.setOriginalGrade(pool.getUniqueItemFixedInfo() != null ? pool.getUniqueItemFixedInfo().getQualityGrade() : null);
            ih.setStockRoomLocation(null);
            ih.setFromNonUniqueStock(poolUniqueItemID == -1 ? true : false);
        } else if (poolUniqueItemID != -1) {

            StockReservationPerGrade srg = null;
            try {
                srg = (StockReservationPerGrade) pdStockReservationPerGrade.getStockReservationPerGrade(t, prevStockRoomloc, pool.getProduct().getID(),
                        pool.getSizeDefinition().getID(), pool.isCustomerOwned(), isRelatedCustomer
                        ? customerId : -1, pool.getUniqueItemFixedInfo().getQualityGrade().getID());
            } catch (ServerArchipelException sae) {
                ExceptionHandlerServer.handleWithLogOnly(sae, "ERR-issueNonPoolUniqueItem-srg:" + sae.getMessage());
            }

            ih.setOriginalStockDefPerItem(srg != null ? srg.getStockDefinitionPerItem() : null);
            ih.setOriginalGrade(prevGradeID > 0 ? new QualityGrade(prevGradeID) : null);
            ih.setOriginalStockDefPerItem(null);
            ih.setStockRoomLocation(prevStockRoomlocationID > 0 ? new StockRoomLocation(prevStockRoomlocationID) : null);
            ih.setFromNonUniqueStock(false);

        }

        pdIssueHistory.create(t, ih);

        updateUIEmblems(t, emblems, pool, new Product(productID), ih, customerId == -1 ? null : new Customer(customerId),
                null, null, new ReasonCode(reasonCodeID), ih.getIssueStatus(), quantity, 1, wol.getID());

        if (willBeSold) {

            if (dp == null) {
                dp = pdDistributionPoint.getFirstDistributionPointOfCustomer(t, pool.getCustomer().getID());
            }

            // 1 when the item was customer owned before, otherwise 0
            int salesStatus = 0;
            if (prevCustomerOwned) {
                salesStatus = 1;
            }
            createGarmentSalesHistory(t, pool, pool.getCustomer(), dp != null ? dp.getDepartment() : null, dp, null, pool.getProduct(), pool.getSizeDefinition(),
                    new QualityGrade(gradeID), customerId != -1, 1, 0.0,
                    fromPurchasesOrder ? pol.getPurchaseOrderHeader().getStockRoom() : issueFromStock ? ih.getStockRoom() : null,
                    wol, salesStatus, new ReasonCode(reasonCodeID));
        }
        ArrayList uiPo = new ArrayList();
        uiPo.add(pool);
        if (codeLabelPrinterID != -1
                && codeLabelLayoutID != -1) {
            IPrintQueue pq = applicationAccessService.createPrinterQueueRecord(t, pool, 1, codeLabelPrinterID, codeLabelLayoutID, 1, date, 0, false);
            uiPo.add(pq);
        }
        if (customerId > 0) {
            //look up the garment dispenser codes for the customer, product, size and grade
            GDTransaction gdtCheck = pdGDTransaction.loadCodesForGDTransaction(t, customerId, productID, sizeDefID, issuedGradeID);
            if (gdtCheck != null) {
                String gdCode = pdGarmentDispenser.getFirstGarmentDispenserCode(t, customerId, true);
                if (gdCode == null) {
                    //log the missing garment dispenser

                    ABSResourceBundle res = ABSResourceBundle.getBundle("GarmentDispenser_Res");
                    ExceptionHandlerServer.addToLog(res.getString("msgNoGarmentDispenser") + " "
                            + gdtCheck.getCustomer().getNumber());
                } else {
                    //generate garment dispenser transaction 
                    GDTransaction gdTransaction = contractService.createGDTransaction(20, new Customer(customerId),
                            gdtCheck.getProductCode(), gdtCheck.getSizeCode(), null, null);
                    gdTransaction.setBusinessUnit(pool.getBusinessUnit());
                    gdTransaction.setGarmentDispenserCode(gdCode);
                    gdTransaction.setPrimaryID(pool.getPrimaryID());
                    gdTransaction.setSecondaryID(pool.getSecondaryID());
                    gdTransaction.setLastIssueDate(pool.getUniqueItemFixedInfo().getLastIssueDate());
                    gdTransaction.setGradeCode(gdtCheck.getGradeCode());
                    gdTransaction.setNumberOfWashings(pool.getWashesTotal());
                    gdTransaction.setCustomerOwned(pool.isCustomerOwned());
                    pdGDTransaction.create(t, gdTransaction);
                }
            }
        }
        return uiPo;
    }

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

	public ArrayList issueNonPoolUniqueItem(Transaction trans, boolean issueDirect, WearerInventory wearerInventory, Product product, SizeDefinition sizeDef, FinishingMethod finishingMethod, WearerEmployment wearerEmployment, long workOrderID, BusinessUnit processBusinessUnit, Date deliveryDate, Route route, int startRentFrom, Date startDateFullRent, Date endDateFullRent, ReasonCode reasonCode, Date flagStartDate, Supplier supplier, Currency currency, Customer customerRelated, boolean itemWillBeSold, boolean itemFreeOfCharge, QualityGrade qualityGrade, QualityGrade requestedGrade, int garmSeqNo, boolean issueFromStock, UniqueItemNonPool uniqueItem, ArrayList modifications, ArrayList emblems, long codeLabelLayoutID, long nameLabelLayoutID, long codeLabelPrinterID, long nameLabelPrinterID, boolean issueFromUniqueStock, boolean calledFromReceiveItemsFromPO, PurchaseOrderLine purchaseOrderLine, boolean issueAsLeaseItem, double replacementPrice, boolean fromCustomerOwnedStock, boolean putMissingFlag, Date missingFlagDate, String missingFlagRemark, SubstituteProduct substProduct, SubstituteSize substSize, int qtyToIssue, WorkOrderLine workOrderLine, boolean issueCustomerOwned, boolean updateUniqueItemsProductSize, boolean calledFromDirectIssue, ArrayList uiFlagMissingModifications, int optionSelected, long stopID, DTONumber2 dtoPhaseInQty, ProductListPerCustomer plpc, List<QualityGrade> listQG) throws ServerArchipelException {
		long workOrderLineID = -1;
		long webServiceTransactionID = -1L;
		boolean createWebServiceTransactionForProductSizChange = false;
		
		if(optionSelected == 0) {
			try {
				optionSelected = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "UPDATEGRADEUPONISSUE");
			}catch(Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		}
		
		if(workOrderLine != null)
			workOrderLineID = workOrderLine.getID();
		
		// determine if scan by route is required for this user/transaction
		boolean scanByRoute = isScanByRoute();

		// read quality grade info
		// get the qualityGrade from the list if it has been loaded before, to not load all quality grades again
		long qg_id = qualityGrade.getID();
		Optional<QualityGrade> qgOptional = listQG.stream().filter(q -> q.getID() == qg_id).findFirst();
		if(qgOptional.isPresent()) {
			qualityGrade =  qgOptional.get();
		}else {
			pdQualityGrade.loadInfo(trans, qualityGrade);
			listQG.add(qualityGrade);
		}

		// read & set basic info in unique item		
		Timestamp now = new Timestamp(System.currentTimeMillis());
		Date today = new Date(System.currentTimeMillis());
		Flag flagFreeOfCharge = getAutomaticFlag(trans, 5);
		Flag flagMissingEmblem = getAutomaticFlag(trans, 11);		
		Flag flagSubstitute = getAutomaticFlag(trans, 12);
		
		// Read current uniqueItem's data
		UniqueItemNonPool oldUniqueItem = null;
		if (uniqueItem.getID() > 0) {
			oldUniqueItem = new UniqueItemNonPool(uniqueItem.getID());
			
			try {
				pdUniqueItem.load(trans, oldUniqueItem);
				// load sec ID also
				uniqueItem.setSecondaryID(oldUniqueItem.getSecondaryID());
			} catch (NoDataFoundException ndfe) {
				throw new ServerArchipelException(res.getString("msgUniqueItemNotFound"));
			}
		}
		
		uniqueItem.setBusinessUnit(processBusinessUnit);
		uniqueItem.setIdCodeSequenceNumber(1);
		uniqueItem.setPrevStatus(uniqueItem.getStatus());
		uniqueItem.setStartRentFrom(startRentFrom);				
		if (plantProcess == null) // for normal issuing
			uniqueItem.setStatus(getStatus(startRentFrom == 1 || startRentFrom == 5 ? "20" : "30"));
		else // for in plant import issuing through PGD machine
			uniqueItem.setStatus(getStatus("20")); // always active because item should be in stock of plant on the "import point"
		uniqueItem.setStatusChangeDate(now);
		if (plantProcess == null) // for normal issuing through main GD or PGD machine
			uniqueItem.setStay(new Stay(AppServer.getInstance().getStayID(1, 10, session.getLocale())));
		else // for in plant importing through plant's PGD machine
			uniqueItem.setStay(new Stay(AppServer.getInstance().getStayID(1, 23, session.getLocale())));
		uniqueItem.setStayChangeDate(now);
		uniqueItem.setPlannedDeliveryDate(deliveryDate);
		uniqueItem.setLastInScanDate(null);
		uniqueItem.setLastOutScanDate(null);
		uniqueItem.setLastScanDate(now);
		uniqueItem.setItemInfoUpdateDate(today);
		// check whether the new size is an alternative for the current size of the item
		boolean alternativeSize = false;
		if(oldUniqueItem != null) {
			alternativeSize = pdAlternativeSizeDefinition.isAlternativeForSize(trans, oldUniqueItem.getSizeDefinition().getID(), sizeDef.getID());
		}
		if (substProduct != null) {
			uniqueItem.setProduct(substProduct.getProduct());
			createWebServiceTransactionForProductSizChange = true;
		} else if (oldUniqueItem != null)
			uniqueItem.setProduct(updateUniqueItemsProductSize ? product : oldUniqueItem.getProduct());
			else if(dtoPhaseInQty == null){
				uniqueItem.setProduct(product);
			}
		if (substSize != null && !alternativeSize) {
			uniqueItem.setSizeDefinition(substSize.getSize());
			createWebServiceTransactionForProductSizChange = true;
		} else if (oldUniqueItem != null && !alternativeSize) {
			uniqueItem.setSizeDefinition(updateUniqueItemsProductSize ? sizeDef : oldUniqueItem.getSizeDefinition());
		} else if(dtoPhaseInQty == null || alternativeSize){
			uniqueItem.setSizeDefinition(sizeDef);
		}
		uniqueItem.setFinishingMethod(dtoPhaseInQty != null && dtoPhaseInQty.getNumber2() > 0? new FinishingMethod(dtoPhaseInQty.getNumber2()) :finishingMethod);
		uniqueItem.setPoolItem(2);

		// remember the customer owned state of an existing item before it is overwritten
		final boolean saveCOGUnique = uniqueItem.getID() == -1 ? issueCustomerOwned : uniqueItem.isCustomerOwned();
		uniqueItem.setCustomerOwned(issueCustomerOwned);

		uniqueItem.setRelatedCustomer(customerRelated);
		uniqueItem.setDeliveryFromStock(true); // item is being delivered from stock
		uniqueItem.setStartRentFrom(startRentFrom);
		StockRoom stockRoom = null;

		// read & set production info in unique item
		if (uniqueItem.getUniqueItemFixedInfo() == null)
			uniqueItem.setUniqueItemFixedInfo(new UniqueItemFixedInfo());
		uniqueItem.getUniqueItemFixedInfo().setPurchaseDate(today);
		uniqueItem.getUniqueItemFixedInfo().setLossChargeInvoiceLine(new InvoiceLineProduct(0)); // reset loss charge info
		uniqueItem.getUniqueItemFixedInfo().setLossChargeDate(null);

		boolean isFirstIssue = false;
		if (uniqueItem.getUniqueItemFixedInfo().getFirstIssueDate() == null) {
			isFirstIssue = true;
			if (startRentFrom == 4) {
				uniqueItem.getUniqueItemFixedInfo().setFirstIssueDate(startDateFullRent);
			}
			else if (!uniqueItem.getStatus().getCode().equals("30")) {
				if(startRentFrom == 5){
					uniqueItem.getUniqueItemFixedInfo().setFirstIssueDate(startDateFullRent);
				}else{
					uniqueItem.getUniqueItemFixedInfo().setFirstIssueDate(today);
				}
			}
		}
		if (startRentFrom == 4)
			uniqueItem.getUniqueItemFixedInfo().setLastIssueDate(startDateFullRent);
		else if (uniqueItem.getStatus().getCode().equals("30")) // reserved
			uniqueItem.getUniqueItemFixedInfo().setLastIssueDate(null); // last issue date should be null
		else
			if(startRentFrom == 5){
				uniqueItem.getUniqueItemFixedInfo().setLastIssueDate(startDateFullRent);
			}else {
				uniqueItem.getUniqueItemFixedInfo().setLastIssueDate(today);
			}
		if (!uniqueItem.getStatus().getCode().equals("30"))
			uniqueItem.getUniqueItemFixedInfo().setNumberOfIssues(uniqueItem.getUniqueItemFixedInfo().getNumberOfIssues() + 1);
		uniqueItem.getUniqueItemFixedInfo().setEndDateFullRent(endDateFullRent);
		if(substSize != null && substSize.getQualityGrade() != null) {
			uniqueItem.getUniqueItemFixedInfo().setQualityGrade(substSize.getQualityGrade());
		}else if(optionSelected == 2 || uniqueItem.getUniqueItemFixedInfo().getQualityGrade() == null) {
			uniqueItem.getUniqueItemFixedInfo().setQualityGrade(qualityGrade);
		}
		if (!uniqueItem.getStatus().getCode().equals("30"))
			uniqueItem.getUniqueItemFixedInfo().setDaysInStockPrevious(uniqueItem.getUniqueItemFixedInfo().getDaysInCircPrevIssue() + ABSUtil.getNoDaysInBetween(uniqueItem.getUniqueItemFixedInfo().getLastOnStockDate(), today));
		uniqueItem.getUniqueItemFixedInfo().setSupplier(supplier);
		uniqueItem.getUniqueItemFixedInfo().setCurrency(currency);

		if (uniqueItem.getID() == -1) // first creation of product
			uniqueItem.getUniqueItemFixedInfo().setPurchasePrice(0.0);

		if (calledFromReceiveItemsFromPO && purchaseOrderLine != null) {
			if (purchaseOrderLine.getPurchaseOrderHeader() != null) {
				uniqueItem.getUniqueItemFixedInfo().setSupplier(purchaseOrderLine.getPurchaseOrderHeader().getSupplier());
				uniqueItem.getUniqueItemFixedInfo().setCurrency(purchaseOrderLine.getPurchaseOrderHeader().getCurrency());
			}
			uniqueItem.getUniqueItemFixedInfo().setPurchasePrice(purchaseOrderLine.getPurchasePrice());
		}

		uniqueItem.getUniqueItemFixedInfo().setReasonCode(reasonCode);

		// read stock room from actual stock room location
		if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
			pdStockRoomLocation.loadInfo(trans, uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation());
			stockRoom = uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom();
		}
		
		// remove stock room location unless the stock room moves items into transit
		long moveItemsIntoTransit = 0;
		try {
			moveItemsIntoTransit = HelperService.getIDByCode(trans, "stockRoom", "stockRoom_ID", "MoveItemsIntoTransit", stockRoom.getID());
		} catch(Exception exc) {}
		if (moveItemsIntoTransit != 1)
			uniqueItem.getUniqueItemFixedInfo().setStockRoomLocation(null);

		// determine if work order exists
		if (workOrderID != -1)
			uniqueItem.getUniqueItemFixedInfo().setIssuedByWorkOrder(new WorkOrder(workOrderID));

		// read & set garment info in unique item
		uniqueItem.setGarmentSequenceNumber(garmSeqNo);
		uniqueItem.setWearerInventory(wearerInventory);
		uniqueItem.setWearerEmployment(wearerEmployment);
		uniqueItem.setFreeExtraGarment(itemFreeOfCharge);
		// add "free of charge" flag to item if the flag was found and the item is issued free of charge
		if (itemFreeOfCharge && flagFreeOfCharge != null) {
			UniqueItemFlag uniqueItemFlag = new UniqueItemFlag(flagFreeOfCharge, flagStartDate, "");
			uniqueItemFlag.setDbFlag('I'); // always add, even when the same flag already exists
			if (uniqueItem.getAllUniqueItemFlags() == null)
				uniqueItem.setAllUniqueItemFlags(new ArrayList());
			uniqueItem.getAllUniqueItemFlags().add(uniqueItemFlag);
		}
		// add "missing emblem" flag to item if the flag was found and it was requested
		if (putMissingFlag && flagMissingEmblem != null) {
			UniqueItemFlag uniqueItemFlag = new UniqueItemFlag(flagMissingEmblem, missingFlagDate, missingFlagRemark);
			uniqueItemFlag.setDbFlag('I'); // always add, even when the same flag already exists
			if (uniqueItem.getAllUniqueItemFlags() == null)
				uniqueItem.setAllUniqueItemFlags(new ArrayList());
			uniqueItem.getAllUniqueItemFlags().add(uniqueItemFlag);
		}
		// add "substitution flag" to item if the flag was found and the substitutionProduct object is not null
		if (substProduct != null && flagSubstitute != null) {
			UniqueItemFlag uniqueItemFlag = new UniqueItemFlag(flagSubstitute, null, "");
			uniqueItemFlag.setStartDate(ABSUtil.getABSMaxDate());
			uniqueItemFlag.setDbFlag('I'); // always add, even when the same flag already exists
			if (uniqueItem.getAllUniqueItemFlags() == null)
				uniqueItem.setAllUniqueItemFlags(new ArrayList());
			uniqueItem.getAllUniqueItemFlags().add(uniqueItemFlag);
		}
		
		// write any missing flag modifications made through the ui into uniqueItem object
		if (uiFlagMissingModifications != null && uiFlagMissingModifications.size() > 0) {
			if (uniqueItem.getAllUniqueItemFlags() == null)
				uniqueItem.setAllUniqueItemFlags(new ArrayList());
			uniqueItem.getAllUniqueItemFlags().addAll(uiFlagMissingModifications);
		}
		
		// create link to route if plant at which transaction takes place uses scanning by route
		if (scanByRoute && plantProcess == null) {
			uniqueItem.setUniqueItemRoute(new UniqueItemRoute(uniqueItem.getID()));
			uniqueItem.getUniqueItemRoute().setPlannedOutDate(deliveryDate);
			// set route if from front end and stop if not done from front end
			if (route != null && route.getID() > 0)
				uniqueItem.getUniqueItemRoute().setPlannedOutRoute(route);
			if (stopID > 0)
				uniqueItem.getUniqueItemRoute().setPlannedOutStop(new Stop(stopID));
			else {
				// attempt to determine the route and stop automatically
				try {
					long idPlant = HelperService.getIDByCode(trans, "BUSINESSUNIT", "BUSINESSUNIT_ID", "PLANT_ID", uniqueItem.getBusinessUnit().getID());
					
					int settingRouteControl = AppServer.getInstance().getIntSettingValue(new Plant(idPlant), "ROUTECONTROLCREATION");
					if (settingRouteControl == 3 || settingRouteControl == 4) {
						// attempt to lookup any route control details
						RouteControl rc = null;
						if (route != null)
							rc = (RouteControl) pdRouteControl.getRouteControlForRouteAndDate(trans, route.getID(), deliveryDate);
						// -- create route control if route control does not yet exist and a route was given
						if (route != null && route.getID() > 0 && rc == null) {
							pdRoute.load(trans, route); // load rest of route info first (needed in next step)
							rc = PackingNoteGenerator.createNewRouteControl(session, pdRouteControl, trans, route, deliveryDate, route.getPlant(), 1, true);
						}
						
						// attempt to determine next out-scan stop
						DTODeliveryDateWithRouteStop dtoDeliveryDateWithRouteStop = contractService.getNextDeliveryDateWithRouteStopFromWearer(trans, ABSUtil.fromDateToLong(deliveryDate), wearerEmployment.getWearer().getCustomer().getID(), wearerEmployment.getDistributionPoint() != null && wearerEmployment.getDistributionPoint().getDepartment() != null ? wearerEmployment.getDistributionPoint().getDepartment().getID() : -1, 2, true, wearerEmployment.getWearer().getID(), -1, true);
						if (dtoDeliveryDateWithRouteStop != null && dtoDeliveryDateWithRouteStop.getPlannedOutStopID() > 0)
							// -- stop to which garment should be delivered
							uniqueItem.getUniqueItemRoute().setPlannedOutStop(new Stop(dtoDeliveryDateWithRouteStop.getPlannedOutStopID()));
					}
				} catch (ServerArchipelException exc) { ExceptionHandlerServer.addToLogOnly(ABSUtil.getPrintStackTrace(-1, 0)); }
			}
		}
		
		uniqueItem.setAllUniqueItemModifications(modifications);

		// treat unique item as lease product if it should be issued as such
		if (issueAsLeaseItem) {
			if (uniqueItem.getID() == -1 || uniqueItem.getLeaseWeeks() == null) { // -- don't overwrite existing value if unique item exists
				uniqueItem.setLeaseWeeks(0);
				uniqueItem.setReplacementPrice(replacementPrice);
				uniqueItem.setResidualValueAmount(replacementPrice);
				uniqueItem.setResidualValue(100);
			}
		} else
			uniqueItem.setResidualValue(0.0);

		// read product list data to determine residual value data
		try {
			if(plpc == null) {
				plpc = scanService.getProductListPerCustomer(trans, wearerEmployment.getWearer().getCustomer().getID(), product.getID(), sizeDef.getID(), finishingMethod.getID(), ABSUtil.fromDateToLong(deliveryDate));
			}
			if (plpc != null && plpc.getBillingMethod() != 5) {
				// residual value history values
				boolean hasResidualValueHistory = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "RESIDUALVALUEHISTORY");
				double replacementPrice1 = 0.0;
				
				double actualPrice=0.0;
				if(hasResidualValueHistory){
					GenericPrice price = null;
					price = pdPrices.findPrice(trans, 3, plpc, new Date(System.currentTimeMillis()));
					if (price != null)
						actualPrice = price.getPrice();
					if(!isFirstIssue){
						//if the previous used price is blank, the new actual price is automatically the previous used price
						if(uniqueItem.getUniqueItemFixedInfo().getHistReplacementPriceFirstUse() == 0) {
							uniqueItem.getUniqueItemFixedInfo().setHistReplacementPriceFirstUse(actualPrice);
						}
						if(uniqueItem.getUniqueItemFixedInfo().getHistReplacementPriceLastUse() == 0) {
							uniqueItem.getUniqueItemFixedInfo().setHistReplacementPriceLastUse(actualPrice);
						}
					}
					replacementPrice1 = contractService.calculateActualReplacementPrice(trans,plpc,uniqueItem.getUniqueItemFixedInfo());
	
					ResidualValueScheme rvs = plpc.getResidualValueScheme();
					if(rvs != null && (rvs.getReplacementPriceType() == 1 || rvs.getReplacementPriceType() == 2 || rvs.getReplacementPriceType() == 3 )) {
						if (isFirstIssue) {
							uniqueItem.setReplacementPrice(actualPrice);
							uniqueItem.setResidualValueAmount(uniqueItem.getReplacementPrice());
							uniqueItem.setResidualValue(100);
						}
						else {
							if (rvs.getReplacementPriceType() == 1)
								uniqueItem.setReplacementPrice(actualPrice);
							else if (rvs.getReplacementPriceType() == 2)
								uniqueItem.setReplacementPrice(uniqueItem.getUniqueItemFixedInfo().getHistReplacementPriceFirstUse());
							else if (rvs.getReplacementPriceType() == 3)
								uniqueItem.setReplacementPrice(replacementPrice1);
							// differentiate between reset rv and don't upon reissue
							if (!isFirstIssue && plpc.getResetRvUponReissue() == 1) {
								CustomerReissuePrice crprice = pdCustomerReissuePrice.getActualPrice(trans, plpc.getID(), new Date(System.currentTimeMillis()));
								if (crprice != null)
									uniqueItem.setResidualValueAmount(crprice.getPrice() + uniqueItem.getResidualValueAmount());
								// calculate new residualValue
								if (uniqueItem.getReplacementPrice() != 0)
									uniqueItem.setResidualValue((long) ((uniqueItem.getResidualValueAmount() / uniqueItem.getReplacementPrice()) * 100));
							}
						}
					}

					//if isfirstissue, we take the last and the first value as the actual value
					//if not it takes the actual historical value of the customer
					//also set the new replacement price
					if(isFirstIssue){
						uniqueItem.getUniqueItemFixedInfo().setHistReplacementPriceFirstUse(actualPrice);
						uniqueItem.getUniqueItemFixedInfo().setHistReplacementPriceLastUse(actualPrice);
					}else{
						if(plpc.getResetRvUponReissue() == 0){
							uniqueItem.getUniqueItemFixedInfo().setHistReplacementPriceLastUse(replacementPrice1);
						}else if(plpc.getResetRvUponReissue() == 1){
							uniqueItem.getUniqueItemFixedInfo().setHistReplacementPriceLastUse(replacementPrice1);
						}
					}
				}
			} else
				uniqueItem.setResidualValue(0.0); // set residual value back to 0.00, because there is no billable product list
		} catch (ServerArchipelException exc) { ExceptionHandlerServer.addToLogOnly(ABSUtil.getPrintStackTrace(-1, 0)); }

		// -- if unique item exists and substitute product or sizeDef are still filled, keep on updating unique item
		if (substProduct != null) {
			uniqueItem.setSubstituteProduct(product);
			createWebServiceTransactionForProductSizChange = true;
		}
		if (substSize != null) {
			uniqueItem.setSubstituteSizeDefinition(sizeDef);
			createWebServiceTransactionForProductSizChange = true;
		}
		
		// store/create unique item
		if (uniqueItem.getID() == -1) {
			long newID = pdUniqueItem.create(trans, uniqueItem);
			POUpdateInfo poUpdateInfo = PersistenceDelegate.getPOUpdateInfo(trans, "UNIQUEITEM", uniqueItem.getID(), session.getLocale());
			uniqueItem.setTimestamp(poUpdateInfo.getTimestamp()); // updated timestamp of unique item
			uniqueItem.setSystemUserID(poUpdateInfo.getSystemUserID());
			// store secondary ID in table to make it searchable
			if (uniqueItem.getSecondaryID() != null && !uniqueItem.getSecondaryID().equals(""))
				pdUniqueItem.addSecondaryID(trans, newID, uniqueItem.getSecondaryID(), uniqueItem.getPrimaryID(), uniqueItem.getBusinessUnit().getID());
			// create web service transaction
			webServiceTransactionID = pdUniqueItem.createWebServiceTransaction(trans, uniqueItem, "A", -1L);
		}
		else {
			// update stock info for the old and new product/size when the product/size of the item is changed;
			// this is done before the unique item is stored
			if (updateUniqueItemsProductSize) {
				try {
					scanService.updateStockWhenChangingUniqueItem(trans, uniqueItem, oldUniqueItem);
				} catch (Exception e) {
					ExceptionHandlerServer.handle(e);
				}
			}
			
			uniqueItem.setLastWearerEmploymentLink(null); // do not overwrite the last_WearerEmployment_Link_id field when saving the unique item
			uniqueItem.setReplacementWorkOrder(null); // same for the replacement work order reference
			pdUniqueItem.store(trans, uniqueItem);
			// create web service transaction
			webServiceTransactionID = pdUniqueItem.createWebServiceTransaction(trans, uniqueItem, "U", -1L);			
		}
		
		// create link to route if plant at which transaction takes place uses scanning by route
		if (scanByRoute && plantProcess == null) {
			uniqueItem.getUniqueItemRoute().setID(uniqueItem.getID());
			pdUniqueItemRoute.createOrStoreInscan(trans, uniqueItem.getUniqueItemRoute());
		}
		
		// create scan for unique item
		String transactionTypeCode = getTransactionTypeCode(issueDirect || calledFromDirectIssue, workOrderID == -1, uniqueItem.getStatus().getCode());
		if (plantProcess != null) // for in plant importing through plant's PGD machine
			transactionTypeCode = "28";
		Scan scan = null;
		if (plantProcess == null) // for normal issuing
			scan = uniqueItem.makeScan(session.toUserSession(), AppServer.getInstance().getTransactionTypeID(transactionTypeCode, session.getLocale()));
		else { // for in plant importing through plant's PGD machine
			scan = uniqueItem.makeScan(null, AppServer.getInstance().getTransactionTypeID(transactionTypeCode, session.getLocale()));
			scan.setBusinessUnit(processBusinessUnit); // set correct business unit
		}
		if (scanByRoute && route != null && route.getID() > 0)
			scan.setRoute(route);
		
		scan.setScanTimestamp(new java.sql.Timestamp(System.currentTimeMillis() + 1000L));
		
		pdScan.create(trans, scan);
		pdWebServiceTransaction.updateScanID(trans, webServiceTransactionID, scan.getID());
		if(createWebServiceTransactionForProductSizChange) {
			pdUniqueItem.createWebServiceTransaction(trans, uniqueItem, "U", -1L);
		}
		// create issue history if unique item was delivered from a stock room
		IssueHistory issueHistory = null;
		if (issueFromUniqueStock) {
			if (plantProcess == null) { // for normal issuing through main GD machine
				issueHistory = uniqueItem.makeIssueHistory(session.toUserSession(), uniqueItem.getStatus().getCode().equals("20") ? today : null, uniqueItem.getCustomer(), requestedGrade.getID(), itemFreeOfCharge); // set issue date according to item issued from reservation or stock
				
				// determine issue status for flat rated customers
				if(issueHistory.getIssueStatus() == 0 && wearerEmployment.getDistributionPoint().getDepartment().getCustomer().isFlatRatedTypeCharge()) {
					boolean firstIssue = isFirstIssuePerEmployment(trans, wearerEmployment.getID());
					if(!firstIssue) issueHistory.setIssueStatus(1);
				}
			}
			else { // for in plant importing through plant's PGD machine
				issueHistory = uniqueItem.makeIssueHistory(null, uniqueItem.getStatus().getCode().equals("20") ? today : null, uniqueItem.getCustomer(), requestedGrade.getID(), itemFreeOfCharge); // set issue date according to item issued from reservation or stock
				issueHistory.setProcessBusinessUnit(processBusinessUnit);
				String importGDWorkstation = pdWorkstation.getFirstWorkstationCode(trans, plantProcess.getPlant().getID());
				issueHistory.setWorkstationCode(importGDWorkstation);
				issueHistory.setIssueStatus(1);
			}
			issueHistory.setWearerEmployment(wearerEmployment);
			issueHistory.setDistributionPoint(wearerEmployment.getDistributionPoint());
			// issues received from a purchase order get the stock room of that purchase order, else the reservation stock room
			issueHistory.setStockRoom(stockRoom);
			if (calledFromReceiveItemsFromPO && purchaseOrderLine != null && purchaseOrderLine.getPurchaseOrderHeader() != null)
				issueHistory.setStockRoom(purchaseOrderLine.getPurchaseOrderHeader().getStockRoom());
			if (substProduct != null)
				issueHistory.setSubstituteProduct(product); // -- substituted product
			if (sizeDef != null)
				issueHistory.setSubstituteSizeDefinition(sizeDef); // -- substituted size definition
			issueHistory.setWorkOrder(workOrderID != -1 ? new WorkOrder(workOrderID) : null);
			if (issueHistory.getCustomer() != null) {
				issueHistory.setInvoicedBusinessUnit(pdProduct.getInvoiceBusinessUnit(trans, issueHistory.getCustomer().getID(), issueHistory.getProduct().getID(), true, false)); // -- determine invoice business unit from active list
			}
			
			// read original stockgrade in case of direct issuing (for later adjustment of stock at check-in)
			if (issueDirect) {
				// set original grade in case of direct issuing - for item check-in
				issueHistory.setOriginalGrade(oldUniqueItem != null && oldUniqueItem.getUniqueItemFixedInfo() != null ? oldUniqueItem.getUniqueItemFixedInfo().getQualityGrade() : null);
				issueHistory.setOriginalStockDefPerItem(null);
				issueHistory.setStockRoomLocation(null);
				issueHistory.setFromNonUniqueStock(false);
			}
			else if (uniqueItem != null && uniqueItem.getUniqueItemFixedInfo() != null) {
				StockRoomLocation srl = oldUniqueItem != null && oldUniqueItem.getUniqueItemFixedInfo() != null ? oldUniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() : null;
				if (srl == null && oldUniqueItem != null && oldUniqueItem.getUniqueItemFixedInfo() != null) {
					pdUniqueItemFixedInfo.loadInfo(trans, oldUniqueItem.getUniqueItemFixedInfo());
					srl = oldUniqueItem.getUniqueItemFixedInfo().getStockRoomLocation();
				}
				// read original grade out of the stockReservationPerGrade table (if it exists, if it doesn't exist, there was no stockdef. per item specified for this product size grade combination)
				StockReservationPerGrade srg = null;
				// an item returned to stock without the stock room module has no location, nor a stock room to look in
				if (stockRoom != null || srl != null) try {
					srg = (StockReservationPerGrade) pdStockReservationPerGrade.getStockReservationPerGrade(trans, stockRoom != null ? stockRoom.getID() : srl.getStockRoom().getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.isCustomerOwned(), customerRelated == null ? -1 : customerRelated.getID(), uniqueItem.getUniqueItemFixedInfo().getQualityGrade() != null ? uniqueItem.getUniqueItemFixedInfo().getQualityGrade().getID() : qualityGrade.getID());
				} catch (ServerArchipelException sae) { ExceptionHandlerServer.handleWithLogOnly(sae, "ERR-issueNonPoolUniqueItem-srg:" + sae.getMessage()); }
				// set issue history values - for item check-in to adjust stock
				issueHistory.setOriginalGrade(srg != null ? srg.getQualityGrade() : null);
				issueHistory.setOriginalStockDefPerItem(srg != null ? srg.getStockDefinitionPerItem() : null);
				issueHistory.setStockRoomLocation(srl);
				issueHistory.setFromNonUniqueStock(false);						
			}
			
			pdIssueHistory.create(trans, issueHistory);
			
			// create unique emblem information for unique item and it's issue history 
			updateUIEmblems(trans, emblems, uniqueItem, uniqueItem.getProduct(), issueHistory, uniqueItem.getCustomer(), wearerEmployment.getDistributionPoint(), wearerEmployment, reasonCode, issueHistory.getIssueStatus(), qtyToIssue, 1, workOrderLineID);
			
			// create sales histories if garment will be sold
			if (itemWillBeSold) {
				double resValue = 0;
				if (issueFromStock) {
					ArrayList normValueAndResValue = determineResidualValue(trans, uniqueItem, new Date(System.currentTimeMillis()));
					resValue = ((Double) normValueAndResValue.get(1)).doubleValue();
				}
				// create sales history
				int status = 0;
				if(saveCOGUnique && !issueDirect)
					status = 1; //-- Insert cog as invoiced already	
				createGarmentSalesHistory(trans, uniqueItem, uniqueItem.getCustomer(), wearerEmployment.getDistributionPoint().getDepartment(), wearerEmployment.getDistributionPoint(), wearerEmployment, uniqueItem.getProduct(), uniqueItem.getSizeDefinition(), requestedGrade, customerRelated != null, 1, resValue, calledFromReceiveItemsFromPO && purchaseOrderLine != null ? purchaseOrderLine.getPurchaseOrderHeader().getStockRoom() : stockRoom, workOrderLine, status, reasonCode);
			}
		}
		
		// create transaction record to export if issuing TO a garment dispenser and not still issuing FROM the import point business unit; and product is not possibly substitute product
		if (wearerEmployment.getGarmentDispenser() != null && plantProcess == null && substProduct == null) {
			long gdTransactionStatusID = AppServer.getInstance().getStatusID("GD", "10", session.getLocale());
			if (uniqueItem.getSizeDefinition() != null) {
				String sizeDefinitionLegacySizeCode = (String) HelperService.getObjectByCode(trans, "sizedefinition", "legacysizecode", 1, new String[]{"sizedefinition_id"}, new Long[]{uniqueItem.getSizeDefinition().getID()});
				uniqueItem.getSizeDefinition().setLegacySizeCode(sizeDefinitionLegacySizeCode);
			}
			GDTransaction gdTransaction = uniqueItem.makeGDTransactionForIssue(gdTransactionStatusID);
			gdTransaction.setPersonalizedItem(wearerInventory.isPersonalizedGarment());
			gdTransaction.setDummyForPool(wearerEmployment.getWearer().isDummyForPool());
			gdTransaction.setSecondaryID(uniqueItem.getSecondaryID());
			gdTransaction.setAdminNr(wearerEmployment.getWearer().getCustomerEmployeeNumber());
			gdTransaction.setWearerName(wearerEmployment.getWearer().getFullName());
			gdTransaction.setCustomerOwned(uniqueItem.isCustomerOwned());
			pdGDTransaction.create(trans, gdTransaction);
		}
		
		// create repair history for attached modifications if an automatic repair should be done
		if (uniqueItem.getCustomer() != null && (uniqueItem.getCustomer().getVariableServices() != 0 ) && (modifications != null && modifications.size() > 0)) {
			ArrayList modificationsRepair = pdModification.getModificationRepair(trans, modifications, uniqueItem.isCustomerOwned());
			// create repair items
			for (int j = 0; j < modificationsRepair.size(); j++) {
				RepairHistory rh = new RepairHistory();
				RepairType repair = (RepairType) modificationsRepair.get(j);
				rh.setRepairType(repair);
				rh.setCustomer(uniqueItem.getCustomer());
				rh.setDistributionPoint(wearerEmployment.getDistributionPoint());
				rh.setWearerEmployment(wearerEmployment);
				rh.setProduct(uniqueItem.getProduct());
				rh.setUniqueItem(uniqueItem);
				rh.setRepairDate(now);	
				rh.setYear(ABSUtil.getYearNumber(today));
				rh.setWeek(ABSUtil.getWeekNumber(today));
				rh.setDay(ABSUtil.getDayOfMonth(today));
				rh.setBusinessUnit(session.getCurrentBusinessUnit());
				//need to set it because it cannot generate the primary ID
				rh.setPrimaryID(uniqueItem.getPrimaryID());
				rh.setAmount(0.0);
				rh.setQuantity(repair.getDefaultFor());
				rh.setMinutes(repair.getDefaultTime());
				rh.setCustomerOwned(uniqueItem.isCustomerOwned());
				// store values
				pdRepairHistory.create(trans, rh);
			}
		}
		
		// determine which invoice business unit should be responsible for invoicing of the added customer/product relation
		BusinessUnit invoiceBU = pdProduct.getInvoiceBusinessUnit(trans, wearerEmployment.getWearer().getCustomer().getID(), uniqueItem.getProduct().getID());
		
		WearerEmployment savWearerEmployment = (WearerEmployment) wearerEmployment.makeCopy();
		
		
		ArrayList valuesToReturn = new ArrayList();
		
		try {
			//PRINTER JOBS
			if (codeLabelPrinterID != -1 && codeLabelLayoutID != -1) {
				IPrintQueue printQueue = applicationAccessService.createPrinterQueueRecord(trans, uniqueItem, 1, codeLabelPrinterID, codeLabelLayoutID, 1, today, garmSeqNo, false);
				valuesToReturn.add(printQueue);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Code Label not printed when issuing unique item " + uniqueItem.getPrimaryID());
		}
		
		try {
			if (nameLabelPrinterID != -1 && nameLabelLayoutID != -1) {
				if (invoiceBU != null) {
					invoiceBU = pdProduct.getInvoiceBusinessUnit(trans, wearerEmployment.getWearer().getCustomer().getID(), uniqueItem.getProduct().getID(), true, false); // get invoiceBU again from the active list
					IPrintQueue printQueue = applicationAccessService.createPrinterQueueRecord(trans, wearerEmployment, 2, nameLabelPrinterID, nameLabelLayoutID, 1, today, garmSeqNo, invoiceBU, false);
					valuesToReturn.add(printQueue);
				} else
					ExceptionHandlerServer.addToLog("Name Label not printed when issuing unique item " + uniqueItem.getPrimaryID() + "; no invoiceBU found for customer/product!");
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Name Label not printed when issuing unique item " + uniqueItem.getPrimaryID());
		}
		
		// set the wearer employment copy back on the unique item
		uniqueItem.setWearerEmployment(savWearerEmployment);
		return valuesToReturn;
	}

	public ArrayList issueNonPoolNonUniqueItem(Transaction trans, WearerInventory wearerInventory
			, WearerEmployment wearerEmployment
			, BusinessUnit processBusinessUnit
			, Date deliveryDate
			, Route route
			, int startRentFrom
			, Date startDateFullRent
			, Date endDateFullRent
			, Date flagStartDate
			, ReasonCode reasonCode
			, Customer customer
			, Customer relatedCustomer
			, boolean itemWillBeSold
			, boolean itemFreeOfCharge
			, QualityGrade qualityGrade
			, QualityGrade requestedGrade
			, int garmSeqNo
			, boolean issueFromStock
			, ArrayList emblems
			, long codeLabelLayoutID
			, long nameLabelLayoutID
			, long codeLabelPrinterID
			, long nameLabelPrinterID
			, boolean putMissingFlag
			, Date missingFlagDate
			, SubstituteProduct substProduct
			, SubstituteSize substSize
			, long workorderLineID
			, long stopID
	) throws ServerArchipelException {
        Date today = new Date(System.currentTimeMillis());
        // automatic flag 12: substitute
        Flag flagSubstitute = getAutomaticFlag(trans, 12);

		NonUniqueItem nonUniqueItem = new NonUniqueItem(-1L);
		nonUniqueItem.setWearerInventory(wearerInventory);
        nonUniqueItem.setIssueDate(today);
        nonUniqueItem.setStartRentDate(startDateFullRent);
		nonUniqueItem.setSequenceNumber(garmSeqNo);
		nonUniqueItem.setReasonCode(reasonCode);
		if (itemFreeOfCharge) {
            nonUniqueItem.setFlag(getAutomaticFlag(trans, 5));
            if (nonUniqueItem.getFlag() != null)
                nonUniqueItem.setFlagStartDate(flagStartDate);
        }
        else if (putMissingFlag) {
            // set missing flag
			nonUniqueItem.setFlag(getAutomaticFlag(trans, 11));
            if (nonUniqueItem.getFlag() != null)
                nonUniqueItem.setFlagStartDate(missingFlagDate);
        }
		nonUniqueItem.setFreeItem(itemFreeOfCharge);
        if (substProduct != null){
            nonUniqueItem.setSubstituteProduct(substProduct.getProduct());
            nonUniqueItem.setSubstituteSizeDefinition(substSize.getSize());
            nonUniqueItem.setFlag(flagSubstitute);
            nonUniqueItem.setFlagStartDate(ABSUtil.getABSMaxDate());
        }
        if (substProduct != null && workorderLineID > 0L)
			nonUniqueItem.setSubstituteWorkOrderLine(new WorkOrderLine(workorderLineID));

		pdNonUniqueItem.create(trans, nonUniqueItem);

        ArrayList printQueuesToReturn = new ArrayList();

		try {
			// now print the code label
			if ((codeLabelPrinterID != -1L) && (codeLabelLayoutID != -1L)) {
				printQueuesToReturn.add(applicationAccessService.createPrinterQueueRecord(trans, nonUniqueItem, 4, codeLabelPrinterID, codeLabelLayoutID, 1, today, garmSeqNo, false));
            }
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Code Label not printed when issuing non unique item " + nonUniqueItem.getID());
		}

		try {
			// now print the name label on request
			if ((nameLabelPrinterID != -1L) && (nameLabelLayoutID != -1L)) {
                BusinessUnit invoiceBU = pdProduct.getInvoiceBusinessUnit(trans, wearerEmployment.getWearer().getCustomer().getID(), nonUniqueItem.getWearerInventory().getProduct().getID());
				printQueuesToReturn.add(applicationAccessService.createPrinterQueueRecord(trans, wearerEmployment, 2, nameLabelPrinterID, nameLabelLayoutID, 1, today, garmSeqNo, invoiceBU, false));
	        }
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Name Label not printed when issuing non unique item " + nonUniqueItem.getID());
		}

		return printQueuesToReturn;
	}

	public void putAssignedInCirculationOnDeliveryNote(Transaction trans
            , long uniqueItemID
            , Date deliveryDate
    ) throws ServerArchipelException {
        putAssignedInCirculationOnDeliveryNote(trans, uniqueItemID, deliveryDate, true);
    }

	public void putAssignedInCirculationOnDeliveryNote(Transaction trans
			, long uniqueItemID
			, Date deliveryDate
			, boolean decrementScanTimestamp
	) throws ServerArchipelException {
		putAssignedInCirculationOnDeliveryNote(trans, uniqueItemID, deliveryDate, decrementScanTimestamp, false);
	}

	public void putAssignedInCirculationOnDeliveryNote(Transaction trans
			, long uniqueItemID
			, Date deliveryDate
			, boolean decrementScanTimestamp
			, boolean bDelayInCirc
	) throws ServerArchipelException {
		if (uniqueItemID > 0L) {
			this.bDelayInCirc = bDelayInCirc;
			String IDCode = pdUniqueItem.getPrimaryOrSecondaryID(trans, uniqueItemID, true);
			if (logger.isDebugEnabled() && IDCode == null)
				logger.debug("putAssignedInCirculationOnDeliveryNote. Cannot find IDCode for uniqueItemID = " + uniqueItemID);
            UniqueItem uniqueItem = pdUniqueItem.getUniqueItemByIDCode(trans, session.getCurrentBusinessUnit().getID(), IDCode);

            Status statusAssigned = new Status(AppServer.getInstance().getStatusID("UI", "30", session.getLocale()));
            if ((uniqueItem.getStatus().getID() == statusAssigned.getID()) &&  (uniqueItem.getStartRentFrom() == 2 || uniqueItem.getStartRentFrom() == 0)) {    //is assigned ?
                uniqueItem.setUniqueItemFixedInfo(new UniqueItemFixedInfo(uniqueItem.getID()));
                pdUniqueItemFixedInfo.loadInfo(trans, uniqueItem.getUniqueItemFixedInfo());

                Status statusInCirc = new Status(AppServer.getInstance().getStatusID("UI", "20", session.getLocale()));

                if (uniqueItem instanceof UniqueItemPool) {
                    if (((UniqueItemPool)uniqueItem).getDistributionPoint() != null) {
                        pdDistributionPoint.loadRelatedInfo(trans, ((UniqueItemPool)uniqueItem).getDistributionPoint());
                    }
                    else if (((UniqueItemPool)uniqueItem).getLastDistributionPointLink() != null) {
                        DistributionPoint dip = new DistributionPoint(((UniqueItemPool)uniqueItem).getLastDistributionPointLink().getID());
                        pdDistributionPoint.loadRelatedInfo(trans, dip); // vul alle top levels
                        ((UniqueItemPool)uniqueItem).getLastDistributionPointLink().setDistributionPointNumber(dip.getDistributionPointNumber());
                        ((UniqueItemPool)uniqueItem).getLastDistributionPointLink().setDescription(dip.getDescription());
                        DepartmentLink dept = new DepartmentLink(dip.getDepartment().getID());
                        dept.setDepartmentNumber(dip.getDepartment().getNumber());
                        dept.setDescription(dip.getDepartment().getDescription());
                        CustomerLink cust = new CustomerLink(dip.getDepartment().getCustomer().getID());
                        cust.setCustomerNumber(dip.getDepartment().getCustomer().getNumber());
                        cust.setName(dip.getDepartment().getCustomer().getName());
                        dept.setCustomerLink(cust);
                        ((UniqueItemPool)uniqueItem).getLastDistributionPointLink().setDepartmentLink(dept);
                    }
                }
                else if (uniqueItem instanceof UniqueItemNonPool) {
                    if (((UniqueItemNonPool)uniqueItem).getWearerEmployment() != null) {
                        pdWearerEmployment.loadRelatedInfo(trans, ((UniqueItemNonPool)uniqueItem).getWearerEmployment());
                    }

                    if (((UniqueItemNonPool)uniqueItem).getLastWearerEmploymentLink() != null) {
                        pdWearerEmploymentLink.loadInfo(trans, ((UniqueItemNonPool)uniqueItem).getLastWearerEmploymentLink());
                        DistributionPoint dip = new DistributionPoint(((UniqueItemNonPool)uniqueItem).getLastWearerEmploymentLink().getDistributionPoint().getID());
                        pdDistributionPoint.loadRelatedInfo(trans, dip); // vul alle top levels
                        ((UniqueItemNonPool)uniqueItem).getLastWearerEmploymentLink().getDistributionPoint().setDistributionPointNumber(dip.getDistributionPointNumber());
                        ((UniqueItemNonPool)uniqueItem).getLastWearerEmploymentLink().getDistributionPoint().setDescription(dip.getDescription());
                        DepartmentLink dept = new DepartmentLink(dip.getDepartment().getID());
                        dept.setDepartmentNumber(dip.getDepartment().getNumber());
                        dept.setDescription(dip.getDepartment().getDescription());
                        CustomerLink cust = new CustomerLink(dip.getDepartment().getCustomer().getID());
                        cust.setCustomerNumber(dip.getDepartment().getCustomer().getNumber());
                        cust.setName(dip.getDepartment().getCustomer().getName());
                        dept.setCustomerLink(cust);
                        ((UniqueItemNonPool)uniqueItem).getLastWearerEmploymentLink().getDistributionPoint().setDepartmentLink(dept);
                    }
                }

				if (!bDelayInCirc) {
					uniqueItem.setPrevStatus(uniqueItem.getStatus());
					uniqueItem.setStatus(statusInCirc);
					uniqueItem.setStatusChangeDate(new Timestamp(deliveryDate.getTime()));
					uniqueItem.setStartRentFrom(0);
           		}
           		else {
					uniqueItem.setStatus(statusAssigned);
					uniqueItem.setPrevStatus(uniqueItem.getPrevStatus());
					uniqueItem.setStartRentFrom(4);
           		}
				pdUniqueItem.storeInfo(trans, uniqueItem);
				if (!bDelayInCirc) {
					long transactionTypeID = AppServer.getInstance().getTransactionTypeID("24", session.getLocale());
					putAssignedInCirculation(trans, uniqueItem, deliveryDate, new Timestamp(System.currentTimeMillis()), transactionTypeID, decrementScanTimestamp, deliveryDate, bDelayInCirc);
				}
				else {
					long transactionTypeID = AppServer.getInstance().getTransactionTypeID("35", session.getLocale());
                    putAssignedInCirculation(trans, uniqueItem, deliveryDate, new Timestamp(System.currentTimeMillis()), transactionTypeID, decrementScanTimestamp, deliveryDate, bDelayInCirc);
				}
            }
        }
    }

    public void ragUniqueItemFromStockCorrection(Transaction trans, UniqueItem uniqueitem, RagReason ragReason, boolean modifiedStock, ReasonCode reason) throws ServerArchipelException {
        ragUniqueItemFromStock(trans, false, uniqueitem, ragReason, modifiedStock, true, reason);
    }

    public void ragUniqueItemFromStock(Transaction trans, UniqueItem uniqueitem, RagReason ragReason, boolean modifiedStock) throws ServerArchipelException{
        ragUniqueItemFromStock(trans, false, uniqueitem, ragReason, modifiedStock, false, null);
    }

    /** Rag a unique item from stock
     */
    public void ragUniqueItemFromStock(Transaction trans, boolean forRagBatch, UniqueItem uniqueitem, RagReason ragReason, boolean modifiedStock, boolean correction, ReasonCode reason) throws ServerArchipelException
    {
        // we need time and actual time
        java.sql.Timestamp timestamp = new java.sql.Timestamp(System.currentTimeMillis());
        java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());
        long time = System.currentTimeMillis();
        // Check for module RESIDUALVALUEHISTORY
        boolean hasResidualValueHistory = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "RESIDUALVALUEHISTORY");

        RaggedItem rag = uniqueitem.makeRaggedItem(ragReason);
        // only set reasoncode and residual value when doing a ragbatch
        if (forRagBatch)
        {
            rag.setReasonCode(uniqueitem.getUniqueItemFixedInfo().getReasonCode());
            if (uniqueitem.getLeaseWeeks() != null)
                rag.setResidualValue(uniqueitem.getResidualValueAmount());
        }

        // reasoncode correction
        if (correction)
        {
            rag.setReasonCode(reason);
        }

        rag.setLastWearerEmploymentLink(uniqueitem.getLastWearerEmploymentLink());
        if (uniqueitem.getLeaseWeeks() != null)
            rag.setResValueCharged(1);
        else if (reason != null && !reason.isChargeResidualValue() || !ragReason.isChargeResidualValue() || uniqueitem.isCustomerOwned())
            rag.setResValueCharged(0);
        else
            rag.setResValueCharged(1);
        // now create scan
        long transactionTypeID;
        if (correction)
            transactionTypeID = AppServer.getInstance().getTransactionTypeID("44", session.getLocale()); // transaction type for rag reasoncode correction
        else
            transactionTypeID = !forRagBatch ? AppServer.getInstance().getTransactionTypeID("40", session.getLocale()) : AppServer.getInstance().getTransactionTypeID("41", session.getLocale());
        Scan scan = uniqueitem.makeScan(session.toUserSession(), transactionTypeID);
        if (!forRagBatch)
        {
            scan.setIssueDate(null);
            scan.setWearerEmploymentLink(null);
            scan.setDistributionPointLink(null);
        }
        else if (uniqueitem.getPrevStay() != null)
            scan.setStay(uniqueitem.getPrevStay());
        if (correction)
            scan.setReasonCode(reason);

        scan.setRoute(null);
        scan.setDaysLate(0);
        scan.setCustomerOwned(uniqueitem.isCustomerOwned());
        scan.setStatus(getStatus("40")); // set the status of the scan to RAGGED

        OutOfStockHistory history = null;
        StockReservationPerGrade srg = null;
        if (uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation() != null)
        {
            history = uniqueitem.makeOutOfStockHistory(session.getCurrentBusinessUnit(), ragReason);
            history.setReasoncode(uniqueitem.getUniqueItemFixedInfo().getReasonCode());
            if (correction)
                history.setReasoncode(reason);

            srg = (StockReservationPerGrade) pdStockReservationPerGrade.getStockReservationPerGrade(trans, uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom().getID(), uniqueitem.getProduct().getID(), uniqueitem.getSizeDefinition().getID(), uniqueitem.isCustomerOwned(), uniqueitem.getRelatedCustomer() == null ? 0 : uniqueitem.getRelatedCustomer().getID(), uniqueitem.getUniqueItemFixedInfo().getQualityGrade().getID());
            if (srg != null)
            {
                ArrayList woList =  pdWorkOrder.getWorkOrdersForSRG(trans, srg.getID());
                // create or update the existing stockquantity.
                stockRoomService.createOrStoreStockQuantity(trans, srg.getID(), uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getID(), -1, !modifiedStock);

                // correct the stock difference
                if (correction)
                {
                    StockQuantity sq = new StockQuantity();
                    sq.setStockReservationPerGrade(srg);
                    sq.setStockRoomLocation(uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation());
                    pdStockQuantity.load(trans, sq);
                    if (sq.getStockDifference() != null && sq.getStockDifference().longValue() != 0L)
                    {
                        pdStockQuantity.updateStockDifference(trans, sq, 1L);
                    }
                }

                // Automatic recalculation of reservations after rag
                try
                {
                    int settingRECALCSTOCKRESERVAFTERRAG = 0;
                    settingRECALCSTOCKRESERVAFTERRAG = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "RECALCSTOCKRESERVAFTERRAG");
                    if (settingRECALCSTOCKRESERVAFTERRAG == 1 && !pdStockRoom.isStockRegisterPicking(trans, srg.getID()))
                        garmentService.recalculateReservations(trans, null, woList, false, null);
                }
                catch (Exception exc)
                {
                    ExceptionHandlerServer.addToLog(ABSUtil.getPrintStackTrace(0, -1) + exc.getMessage());
                }
            }
            // Level stockvalue also when new garment gets ragged
            if (srg != null && stockRoomService.hasModuleFifoValuation() && !uniqueitem.isCustomerOwned() && uniqueitem.getUniqueItemFixedInfo().getQualityGrade().isNewGarment()) // customer owned garments don't have a stock value(cost)
                stockRoomService.decreaseStockValueFifo(trans, srg, 1, 3, null /* no schedule lines */, null /* no itemmovements */);
        }

        OutOfCirculationHistory history2 = null;
        if (uniqueitem.getLeaseWeeks() != null)
        {
            history2 = new OutOfCirculationHistory();

            history2.setProcessBusinessUnit(session.getCurrentBusinessUnit());

            history2.setForBusinessUnit(rag.getBusinessUnit());

            history2.setUniqueItem(uniqueitem);
            history2.setOutOfCircDate(timestamp);
            if (forRagBatch)
            {
                history2.setInCircDate(rag.getFirstIssueDate());
            }
            else
            {
                history2.setInCircDate(rag.getLastIssueDate());
            }
            history2.setReasonCode(rag.getReasonCode());
            history2.setQuantity(1);
            history2.setOutOfCircYear(ABSUtil.getYearNumberOfWeek(currentDate));
            history2.setOutOfCircWeek(ABSUtil.getWeekNumber(currentDate));
            history2.setOutOfCircDay(ABSUtil.getABSDayOfWeek(currentDate));
            history2.setWeeksInUsePrevIssue((int) ABSUtil.roundUp(uniqueitem.getUniqueItemFixedInfo().getDaysInCircPrevIssue() / 7.0));
            history2.setEndDateFullRent(rag.getEndDateFullRent());
            history2.setTheoreticalPercentage(uniqueitem.getResidualValue());
            history2.setEnteredPercentage(0);
            history2.setToBeChargePercentage(uniqueitem.getResidualValue()); // this remains the same.
            history2.setRagReason(rag.getRagReason());
            if (uniqueitem.getLastCustomer() == null)
            {
                history2.setCustomer(uniqueitem.getRelatedCustomer());
            }
            else
                history2.setCustomer(uniqueitem.getLastCustomer());
            history2.setStatus(5);
            if (uniqueitem.getLastWearerEmploymentLink() != null)
            {
                WearerEmployment we = new WearerEmployment(uniqueitem.getLastWearerEmploymentLink().getID());
                history2.setWearerEmployment(we);
            }
            history2.setDistributionPoint(uniqueitem.getLastDistributionPoint());
            if (history2.getDistributionPoint() == null)
            {
                // try to get the first distributionpoint
                // of a customer,
                if (history2.getCustomer() != null)
                    history2.setDistributionPoint(pdDistributionPoint.getFirstDistributionPointOfCustomer(trans, history2.getCustomer().getID()));
            }
            history2.setProduct(new Product(rag.getProductLink().getID()));
            history2.setSizeDefinition(new SizeDefinition(rag.getSizeDefinitionLink().getID()));
            history2.setWorkstationCode(session.getWorkstationCode());
            history2.setCustomerOwned(rag.isCustomerOwned());
            history2.setCustomerRelated(rag.getRelatedCustomer() != null);
            history2.setResidualValue(uniqueitem.getResidualValueAmount());
            history2.setAmount(uniqueitem.getResidualValueAmount());
            history2.setCurrency(uniqueitem.getUniqueItemFixedInfo().getCurrency());

            if (uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation() != null)
                history2.setStockRoom(uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom());
            history2.setPrimaryID(uniqueitem.getPrimaryID());

            history2.setChargeType(3);
            if (uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation() != null)
            {
                history2.setRowCode(uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getRowCode());
                history2.setLocationCode(uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getLocationCode());
            }
            history2.setReasonCode(uniqueitem.getUniqueItemFixedInfo().getReasonCode());
        }
        // end of out of circulation history.

        pdRaggedItem.create(trans, rag);
        pdScan.create(trans, scan);
        updateCleanroomBatchContentForUniqueItem(trans, uniqueitem, rag);
        pdUniqueItem.remove(trans, uniqueitem.getID());
        if (srg != null)
        {
            long stockTransactionID = stockRoomService.createOrStoreStockTransaction(trans, srg.getID(), correction ? reason.getID() : uniqueitem.getUniqueItemFixedInfo().getReasonCode().getID(), -1, true, transactionTypeID, false, new java.sql.Date(time), new java.sql.Timestamp(time), uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getID(), -1, 0, 0, null, 0, 0d, rag.getID());
            if (transactionTypeID == AppServer.getInstance().getTransactionTypeID("41", session.getLocale()) || transactionTypeID == AppServer.getInstance().getTransactionTypeID("40", session.getLocale()) || transactionTypeID == AppServer.getInstance().getTransactionTypeID("44", session.getLocale()))
                pdStockTransaction.updateStockTransaction(trans, stockTransactionID, transactionTypeID, srg.getID());
        }

        // create out of stock history
        if (history != null)
            pdOutOfStockHistory.create(trans, history);
        if (history2 != null)
            pdOutOfCirculationHistory.create(trans, history2);

        if (hasResidualValueHistory)
        {
            SelectionCriteria sc1 = new SelectionCriteria();
            sc1.addCondition("UNIQUEITEM_LINK_ID", 1, Long.valueOf(uniqueitem.getID()), 9);
            ArrayList<ResidualValueHistory> list = pdResidualValueHistory.getCollection(trans, sc1);
            ResidualValueHistory rvh = null;
            if (list != null && list.size() > 0)
            {
                rvh = list.get(0);
                rvh.setID(0L);
                rvh.setCalculationDate(timestamp);
                rvh.setTransactionType(4);
                rvh.setYear(ABSUtil.getYearNumberOfWeek(currentDate));
                rvh.setWeek(ABSUtil.getWeekNumber(currentDate));
                rvh.setResidualValueAmount(0d);
            }
            else // create the rvh
            {
                rvh = new ResidualValueHistory();
                rvh.setUniqueItemLink(new UniqueItemLink(uniqueitem.getID()));
                if (uniqueitem.getProduct() != null)
                    rvh.setProductLink(new ProductLink(uniqueitem.getProduct().getID()));
                if (uniqueitem.getSizeDefinition() != null)
                    rvh.setSizeDefinitionLink(new SizeDefinitionLink(uniqueitem.getSizeDefinition().getID()));
                rvh.setFinishingMethod(uniqueitem.getFinishingMethod());
                rvh.setCalculationDate(timestamp);
                rvh.setTransactionType(4);
                rvh.setYear(ABSUtil.getYearNumberOfWeek(currentDate));
                rvh.setWeek(ABSUtil.getWeekNumber(currentDate));
                rvh.setBaseCalculationWeeks(0);
                rvh.setReplacementPriceType((byte) 1);
                rvh.setDefinitionType((byte) 1);
                rvh.setReplacementPrice(0.0);
                if (uniqueitem.getCustomer() != null)
                {
                    ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomerForResValue(trans, new java.sql.Date(System.currentTimeMillis()), uniqueitem.getCustomer().getID(), uniqueitem.getProduct().getID(), uniqueitem.getSizeDefinition().getID(), uniqueitem.getFinishingMethod() == null ? -1 : uniqueitem.getFinishingMethod().getID());
                    ResidualValueScheme rvs = null;
                    if (plpc != null)
                    {
                        rvs = plpc.getResidualValueScheme();
                        pdResidualValueScheme.load(rvs); // update calcbasis
                    }
                    if (rvs != null)
                        rvh.setCalculationBasis(rvs.getCalculationBasis());
                }
                // set the residual value percentage.
                rvh.setResidualValuePercentage(0.0);
                rvh.setResidualValueAmount(0.0);
                // currency from uniqueitem fixedInfo.
                rvh.setCurrency(uniqueitem.getUniqueItemFixedInfo().getCurrency());

                rvh.setCalculationWeeks((int) ABSUtil.roundUp(uniqueitem.getUniqueItemFixedInfo().getDaysInCircPrevIssue() / 7.0));
                rvh.setWeeksInCirc((int) ABSUtil.roundUp(uniqueitem.getUniqueItemFixedInfo().getDaysInCircPrevIssue() / 7.0));
                rvh.setWeeksOnStock((int) ABSUtil.roundUp((uniqueitem.getUniqueItemFixedInfo().getDaysInStockPrevious() + ABSUtil.getDaysBetween(currentDate, uniqueitem.getUniqueItemFixedInfo().getLastOnStockDate())) / 7.0));
                rvh.setWashes(uniqueitem.getWashesTotal());
            }

            pdResidualValueHistory.create(trans, rvh);
        }
    }

    private void updateCleanroomBatchContentForUniqueItem(Transaction trans, UniqueItem uniqueitem, RaggedItem rag) throws ServerArchipelException
    {
        List<CleanroomBatch> cleanroomBatchList = pdCleanroomBatch.getCleanroomBatchForUniqueItem(trans, uniqueitem.getID());
        for (CleanroomBatch cleanroomBatch : cleanroomBatchList)
        {
            // batch status 2: completed
            if (cleanroomBatch.getBatchStatus() == 2)
            {
                pdCleanroomBatchContent.updateCleanroomBatchContentForUniqueItem(trans, uniqueitem.getID(), rag.getID(), cleanroomBatch.getID());
            }
            else
            {
                updateCleanroomBatchWhenStatusIsNotCompleted(trans, uniqueitem, cleanroomBatch);
            }
        }
    }

    private void updateCleanroomBatchWhenStatusIsNotCompleted(Transaction trans, UniqueItem uniqueitem, CleanroomBatch cleanroomBatch) throws ServerArchipelException
    {
        List<Long> cleanroomBatchCustomerList = pdCleanroomBatchContent.getCleanroomBatchCustomerForUniqueItem(trans, uniqueitem.getID(), cleanroomBatch.getID());
        pdCleanroomBatchContent.deleteCleanroomBatchContentForUniqueItem(trans, uniqueitem.getID(), cleanroomBatch.getID());
        // remove batch customers that have no content left
        for (long cleanroomBatchCustomerId : cleanroomBatchCustomerList)
        {
            boolean areStillCountsConnectedToCustomer = pdCleanroomBatchCountContent.areStillRecordsForCleanroomBatchCustomer(trans, cleanroomBatchCustomerId);
            boolean areStillUniqueItemsConnectedToCustomer = pdCleanroomBatchContent.areStillRecordsForCleanroomBatchCustomer(trans, cleanroomBatchCustomerId);
            if(!areStillCountsConnectedToCustomer && !areStillUniqueItemsConnectedToCustomer)
            {
                pdCleanroomBatchCust.remove(trans, cleanroomBatchCustomerId);
            }
        }
    }

     private void updateCleanroomBatchContentForReturnedToStockItem(Transaction trans, UniqueItem uniqueitem) throws ServerArchipelException
    {
        List<CleanroomBatch> cleanroomBatchList = pdCleanroomBatch.getCleanroomBatchForUniqueItem(trans, uniqueitem.getID());
        for (CleanroomBatch cleanroomBatch : cleanroomBatchList)
        {
            if (cleanroomBatch.getBatchStatus() != 2)
            {
                updateCleanroomBatchWhenStatusIsNotCompleted(trans, uniqueitem, cleanroomBatch);
            }
        }
    }

    /** Rag a non unique item from stock
     */
    public void ragNonUniqueItemFromStock(Transaction trans, long stockRoomID, boolean customerOwned, long customerID, long productID, long supplierID, long sizeID, long gradeID, long ragReasonID, int quantity, long reasonCodeID, boolean storeNonUniqueLoc, long locationID, long stockResGradeID) throws ServerArchipelException
    {
        java.sql.Timestamp timestamp = new java.sql.Timestamp(System.currentTimeMillis());

        OutOfStockHistory history = new OutOfStockHistory();

        history.setProcessedBusinessUnit(session.getCurrentBusinessUnit());

        history.setStockroom(new StockRoom(stockRoomID));
        history.setUniqueitem(null);
        history.setOutOfStockDate(timestamp);
        history.setQuantity(quantity);
        history.setProduct(new Product(productID));
        history.setSizeDefinition(new SizeDefinition(sizeID));
        history.setQualityGrade(new QualityGrade(gradeID));
        history.setCustomerOwned(customerOwned);
        history.setRelatedCustomer(customerID > 0 ? new Customer(customerID) : null);
        // Now set the year, week and day using the current date.
        java.util.Calendar calendar = Calendar.getInstance();
        history.setOutOfStockYear(ABSUtil.getYearNumberOfWeek(calendar.getTime()));
        history.setOutOfStockWeek(ABSUtil.getWeekNumber(calendar.getTime()));
        history.setOutOfStockDay(ABSUtil.fromJavaToABSDayOfWeek(calendar.get(java.util.Calendar.DAY_OF_WEEK)));
        history.setRagReason(new RagReason(ragReasonID));
        if (supplierID > 0)
            history.setSupplier(new Supplier(supplierID));
        else
            history.setSupplier(null);
        history.setReasoncode(new ReasonCode(reasonCodeID));


        StockReservationPerGrade srg = new StockReservationPerGrade(stockResGradeID);
        pdStockReservationPerGrade.load(srg);

        // update the stockreservation per grade two possibilities: direct or with location
        if (srg != null)
        {
            if (!storeNonUniqueLoc)
            {
                srg.setQtyNonUnique(srg.getQtyNonUnique() - quantity);
                if (srg.getQtyNonUnique() < 0)
                    srg.setQtyNonUnique(0);

                pdStockReservationPerGrade.store(trans, srg);

            }
            else
            {
                StockQuantity sq = new StockQuantity();
                sq.setStockReservationPerGrade(new StockReservationPerGrade(stockResGradeID));
                sq.setStockRoomLocation(new StockRoomLocation(locationID));
                pdStockQuantity.load(sq);

                sq.setQtyNonUnique(sq.getQtyNonUnique() - quantity);

                if (sq.getQtyNonUnique() < 0)
                    sq.setQtyNonUnique(0);

                pdStockQuantity.store(trans, sq);
            }
            // Automatic recalculation of reservations after rag
            try
            {
                int settingRECALCSTOCKRESERVAFTERRAG = 0;
                settingRECALCSTOCKRESERVAFTERRAG = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "RECALCSTOCKRESERVAFTERRAG");
                ArrayList woList =  pdWorkOrder.getWorkOrdersForSRG(trans, srg.getID());
                if (settingRECALCSTOCKRESERVAFTERRAG == 1 && !pdStockRoom.isStockRegisterPicking(trans, srg.getID()))
                    garmentService.recalculateReservations(trans, null, woList, false, null);
            }
            catch (Exception exc)
            {
                ExceptionHandlerServer.addToLog(ABSUtil.getPrintStackTrace(0, -1) + exc.getMessage());
            }
            // Write stocktransaction for the change.
            long time = System.currentTimeMillis();
            long transactionTypeID = AppServer.getInstance().getTransactionTypeID("40", session.getLocale());
            long stockTransactionID = stockRoomService.createOrStoreStockTransaction(trans, srg.getID(), reasonCodeID, -quantity, false, transactionTypeID, false, new java.sql.Date(time), new java.sql.Timestamp(time), locationID, -1, 0, 0, (String) null, 0, 0d, -1);
            pdStockTransaction.updateStockTransaction(trans, stockTransactionID, transactionTypeID, srg.getID());


            // Level stockvalue also when new garment gets ragged
            pdQualityGrade.loadInfo(trans, srg.getQualityGrade());
            // customer owned garments doesnt have a stockvalue(cost)
        }

        if (stockRoomService.hasModuleFifoValuation() && !customerOwned && srg.getQualityGrade().isNewGarment())
            stockRoomService.decreaseStockValueFifo(trans, srg, quantity, 3, null /* no schedule lines */, null /* no itemmovements */);

        pdOutOfStockHistory.create(trans, history);

        trans.commit();
    }

    /**
     * Adds the warning message to the progress listener (in the GUI) and the log file
     */
    private void showWarningMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message)
    {
        try
        {
            proxyPL.setWarningMessage(message);
            addToLog(fw, message, 2);
        }
        catch (java.io.IOException ex)
        {
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_into_log"));
        }
    }

    /**
     * Adds the message (info or error) to the progress listener (in the GUI) and the log file
     */
    private void showMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message, boolean error)
    {
        try
        {
            if (error)
            {
                proxyPL.setErrorMessage(message);
                addToLog(fw, message, 3);
            }
            else
            {
                proxyPL.setMessage(message);
                addToLog(fw, message, 1);
            }
        }
        catch (java.io.IOException ex)
        {
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_into_log"));
        }
    }

    /**
     * Utility method to add a message line to the log file.
     */
    private void addToLog(ScheduledProcessLogFile fw, String message, int priority) throws java.io.IOException
    {
        try
        {
            fw.addMessageLinePlusNewLine(message, priority);
        }
        catch (ServerArchipelException ex)
        {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }

    }

    /*
     * Rags the items matched by the selection criteria in one batch: non-pool and pool items
     * in circulation and stock items, writing a report to the process log. A test run changes nothing.
     */
    public void ragItemsInBatch(CallbackObject progress, SelectionCriteria sc, int settingLogDestination, long absLogProcessJobID, ArrayList stays) throws ServerArchipelException {
        //conditions
        boolean ragUnique = false;
        boolean ragNonUnique = false;
        boolean testRun=true;
        boolean ragNonPoolItems=false;
        boolean ragPoolItems=false;
        boolean ragStockItems=false;
        int poolType=0;
        long customerRelatedID = -1;
        int stockType=0;
        long customerStockRelatedID=-1;
        Customer customerStockRelated=null;
        String stockRoomCode=null;
        String stockRoomName=null;
        String rowCode=null;
        String locationCode=null;
        
        long minCustomerNo = -1;
        long maxCustomerNo = -1;
        long minDepartmentNo = -1;
        long maxDepartmentNo = -1;
        long minWearerNo = -1;
        long maxWearerNo = -1;
        long minWearerEmpNo = -1;
        long maxWearerEmpNo = -1;
        String minProductCode = null;
        String maxProductCode = null;
        String minSizeCode = null;
        String maxSizeCode = null;
        String minQualityGradeCode = null;
        String maxQualityGradeCode = null;
        Date minDate = null;
        Date maxDate = null;
        
        Date minLastScannedDate = null;
        Date maxLastScannedDate = null;
        
        ReasonCode adjustmentReason=null;
        RagReason ragReason=null;
        
        boolean allCustomers = true;
        boolean allDepartments = true;
        boolean allWearers = true;
        boolean allWearerEmployments = true;
        boolean allProducts = true;
        boolean allSizes = true;
        boolean allQualityGrades = true;
        boolean allDates = true;
        
        UniqueItem uniqueItem=null;
        NonUniqueItem nonUniqueItem=null;
       
        Customer previousCustomer=null;
        Customer customer=null;
        Wearer wearer=null;
        Wearer previousWearer=null;
        long totalWearer=0;
        long totalCustomer=0;
        long totalNotRaggedWearer=0;
        long totalNotRaggedCustomer=0;
        Customer customerRelated=null;
        
        Flag flag = null;
        Date flagStartDate_StartDate = null;
        Date flagStartDate_EndDate = null;
        boolean createWearerGarmBudgetTrans = false;
        
        
        boolean includeAssigned = true;
        ArrayList assignedItems=null;
        ArrayList returnedItems=null;
        ArrayList notDeliveredItems=null;
        ArrayList invalidStayItems=null;
        boolean includeReturned = false;
        
        int settingRagInBatchStay=0;
        try {
			settingRagInBatchStay=AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),"RAGINBATCHSTAY");
		} catch (Exception e3) {
			ExceptionHandlerServer.handle(e3);
		}
        int settingRagInBatchExtraLog=0;
        try {
			settingRagInBatchExtraLog=AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),"RAGINBATCHEXTRALOG");
		} catch (Exception e2) {
			ExceptionHandlerServer.handle(e2);
		}
        
        SelectionCriteria.ConditionObject co = sc.getConditionForField("testRun");
        if (co!=null) {
           testRun=((Boolean)co.value).booleanValue();
        }
        co = sc.getConditionForField("adjustmentReason");
		if (co!=null) {
		    adjustmentReason=(ReasonCode)co.value;
		}
		co = sc.getConditionForField("ragReason");
		if (co!=null) {
		    ragReason=(RagReason)co.value;
		}
		co = sc.getConditionForField("ragNonPoolItems");
		if (co!=null) {
		    ragNonPoolItems=((Boolean)co.value).booleanValue();
		    sc.removeCondition(co);
		}
		co = sc.getConditionForField("ragStockItems");
		if (co!=null) {
		    ragStockItems=((Boolean)co.value).booleanValue();
		    sc.removeCondition(co);
		}
		co = sc.getConditionForField("ragPoolItems");
		if (co!=null) {
		    ragPoolItems=((Boolean)co.value).booleanValue();
		    sc.removeCondition(co);
		    co = sc.getConditionForField("poolType");
			if (co!=null) {
			    poolType=((Integer)co.value).intValue();
			    co = sc.getConditionForField("customerRelatedID");
				if (co!=null) {
				    customerRelatedID=((Long)co.value).longValue();
				    co = sc.getConditionForField("customerRelated");
					if (co!=null) {
					    customerRelated=(Customer)co.value;
					    sc.removeCondition(co);
					}
				}
			}
		}
		if (ragStockItems) {
		    co = sc.getConditionForField("stockType");
			if (co!=null) {
			    stockType=((Integer)co.value).intValue();
			    co = sc.getConditionForField("customerStockRelatedID");
				if (co!=null) {
				    customerStockRelatedID=((Long)co.value).longValue();
				    co = sc.getConditionForField("customerStockRelated");
					if (co!=null) {
					    customerStockRelated=(Customer)co.value;
					    sc.removeCondition(co);
					}
				}
			}
		    co = sc.getConditionForField("stockRoomCode");
			if (co!=null) {
			    stockRoomCode=(String)co.value;
			}
			co = sc.getConditionForField("stockRoomName");
			if (co!=null) {
			    stockRoomName=(String)co.value;
			}
			co = sc.getConditionForField("rowCode");
			if (co!=null) {
			    rowCode=(String)co.value;
			}
			co = sc.getConditionForField("locationCode");
			if (co!=null) {
			    locationCode=(String)co.value;
			}
		}
        co = sc.getConditionForField("uniqueness");
        if (co!=null) {
            int uniqueness=((Integer)co.value).intValue();
            sc.removeCondition(co);
            // 1 = unique, 2 = non-unique, 3 = both
            if (uniqueness == 1 
                    || uniqueness == 3) {
                ragUnique = true;
            }
            if (uniqueness == 2
                    || uniqueness == 3) {
                ragNonUnique = true;
            }
        }
        co = sc.getConditionForField("minCustomerNo");
        if (co!=null) {
            minCustomerNo=((Long)co.value).longValue();
        }
        co = sc.getConditionForField("maxCustomerNo");
        if (co!=null) {
            maxCustomerNo=((Long)co.value).longValue();
        }
        co = sc.getConditionForField("minDepartmentNo");
        if (co!=null) {
            minDepartmentNo=((Long)co.value).longValue();
        }
        co = sc.getConditionForField("maxDepartmentNo");
        if (co!=null) {
            maxDepartmentNo=((Long)co.value).longValue();
        }
        co = sc.getConditionForField("minWearerNo");
        if (co!=null) {
            minWearerNo=((Long)co.value).longValue();
        }
        co = sc.getConditionForField("maxWearerNo");
        if (co!=null) {
            maxWearerNo=((Long)co.value).longValue();
        }
        co = sc.getConditionForField("minWearerEmpNo");
        if (co!=null) {
            minWearerEmpNo=((Long)co.value).longValue();
        }
        co = sc.getConditionForField("maxWearerEmpNo");
        if (co!=null) {
            maxWearerEmpNo=((Long)co.value).longValue();
        }
        co = sc.getConditionForField("minProductCode");
        if (co!=null) {
            minProductCode=(String)co.value;
        }
        co = sc.getConditionForField("maxProductCode");
        if (co!=null) {
            maxProductCode=(String)co.value;
        }
        co = sc.getConditionForField("minSizeCode");
        if (co!=null) {
            minSizeCode=(String)co.value;
        }
        co = sc.getConditionForField("maxSizeCode");
        if (co!=null) {
            maxSizeCode=(String)co.value;
        }
        co = sc.getConditionForField("minDate");
        if (co!=null) {
            minDate=(Date)co.value;
        }
        co = sc.getConditionForField("maxDate");
        if (co!=null) {
            maxDate=(Date)co.value;
        }
        co = sc.getConditionForField("minLastScannedDate");
        if (co!=null) {
            minLastScannedDate=(Date)co.value;
        }
        co = sc.getConditionForField("maxLastScannedDate");
        if (co!=null) {
            maxLastScannedDate=(Date)co.value;
        }
        co = sc.getConditionForField("minQualityGradeCode");
        if (co!=null) {
            minQualityGradeCode=(String)co.value;
        }
        co = sc.getConditionForField("maxQualityGradeCode");
        if (co!=null) {
            maxQualityGradeCode=(String)co.value;
        }        
        co = sc.getConditionForField("flag");
        if (co!=null) {
            flag=(Flag)co.value;
        }
        co = sc.getConditionForField("flagStartDate_StartDate");
        if (co!=null) {
            flagStartDate_StartDate=(Date)co.value;
        }
        co = sc.getConditionForField("flagStartDate_EndDate");
        if (co!=null) {
            flagStartDate_EndDate=(Date)co.value;
        }
        co = sc.getConditionForField("createWearerGarmBudgetTrans");
        if (co!=null) {
            createWearerGarmBudgetTrans=((Boolean)co.value).booleanValue();
            sc.removeCondition(co);
        }
        co = sc.getConditionForField("includeAssigned");
        if (co!=null) {
            includeAssigned=((Boolean)co.value).booleanValue();
        }
        co = sc.getConditionForField("includeReturned");
        if (co!=null) {
            includeReturned=((Boolean)co.value).booleanValue();
        }
        allCustomers = (minCustomerNo == -1);
        allDepartments = (minDepartmentNo == -1);
        allWearers = (minWearerNo == -1);
        allWearerEmployments = (minWearerEmpNo == -1);
        allProducts = (minProductCode == null);
        allSizes = (minSizeCode == null);
        allDates = (minDate == null);
        allQualityGrades = (minQualityGradeCode == null);
        
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
        
        ScheduledProcessLogFile logProcessing =null;
        Transaction trans =null;
        int nrRecords = 0;
        String msg = "";
        String name = "RagInBatch";
        
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");
        
        try {
        		trans = TransactionManager.getInstance().getTransaction(session);
            proxyPL.startProcess();
             
    		    logProcessing = new ScheduledProcessLogFile(name,sdf.format(Calendar.getInstance().getTime()),"",-1,absLogProcessJobID,settingLogDestination);
    		    msg = ABSUtil.rightPad(res.getString("msgSPDateTime")+":",15,' ')+new Timestamp(System.currentTimeMillis());
    		    showMessage(proxyPL, logProcessing, msg,false);
    	        msg = ABSUtil.rightPad(res.getString("msgSPUser")+":",15,' ')+session.getSysUserProfile().getName();
    	        showMessage(proxyPL, logProcessing, msg,false);
    	        msg = ABSUtil.rightPad(res.getString("msgSPTypeRun")+":",15,' ')+((testRun)?res.getString("msgSPTest"):res.getString("msgSPDefinitive"));
    		    showMessage(proxyPL, logProcessing, msg,false);
    		    msg = ABSUtil.rightPad(res.getString("msgSPRagFromCirc")+":",25,' ')+((!ragNonPoolItems && !ragPoolItems)?"N":"Y");
    		    showMessage(proxyPL, logProcessing, msg,false);
    		    msg = ABSUtil.rightPad(res.getString("msgSPRagStock")+":",25,' ')+((ragStockItems)?"Y":"N");
    		    showMessage(proxyPL, logProcessing, msg,false);
    		    msg=ABSUtil.rightPad(res.getString("msgStockRoom")+":",25,' ') + stockRoomCode + " " + stockRoomName;
        		showMessage(proxyPL, logProcessing, msg,false);
        		msg=ABSUtil.rightPad(res.getString("msgRowLocation")+":",25,' ') + rowCode + " / " + locationCode;
        		showMessage(proxyPL, logProcessing, msg,false);
    		    
    		    String strC = "";
    		    if (ragPoolItems && customerRelated!=null) {
    		    		strC = customerRelated.getNumber() + " " + customerRelated.getName();
    		    } else if (allCustomers) {
    		    		strC = res.getString("msgSPAll");
    		    } else {
    		 	    	strC = minCustomerNo + " - " + maxCustomerNo;
    		    }
        		msg = ABSUtil.rightPad(res.getString("msgSPCustomer")+":",15,' ') + strC;
        		showMessage(proxyPL, logProcessing, msg,false);
        		msg = ABSUtil.rightPad(res.getString("msgSPDepartment")+":",15,' ') + ((allDepartments)?res.getString("msgSPAll"):minDepartmentNo + " - " + maxDepartmentNo);
        		showMessage(proxyPL, logProcessing, msg,false);
        		if (ragNonPoolItems) {
        	 		msg = ABSUtil.rightPad(res.getString("msgSPWearer")+":",15,' ') + ((allWearers)?res.getString("msgSPAll"):minWearerNo + " - " + maxWearerNo);
        	 		showMessage(proxyPL, logProcessing, msg,false);
        	 		msg = ABSUtil.rightPad(res.getString("msgSPWearerEmp")+":",15,' ') +  ((allWearerEmployments)?res.getString("msgSPAll"):minWearerEmpNo + " - " + maxWearerEmpNo);
        	 		showMessage(proxyPL, logProcessing, msg,false);
        		}
        		msg = ABSUtil.rightPad(res.getString("msgSPProduct")+":",15,' ') +  ((allProducts)?res.getString("msgSPAll"):minProductCode + " - " + maxProductCode);
        		showMessage(proxyPL, logProcessing, msg,false);
        		msg = ABSUtil.rightPad(res.getString("msgSPSize")+":",15,' ') +  ((allSizes)?res.getString("msgSPAll"):minSizeCode + " - " + maxSizeCode);
        		showMessage(proxyPL, logProcessing, msg,false);
        		msg = ABSUtil.rightPad(res.getString("msgQualityGrade")+":",15,' ') +  ((allQualityGrades)?res.getString("msgSPAll"):minQualityGradeCode + " - " + maxQualityGradeCode);
        		showMessage(proxyPL, logProcessing, msg,false);
        		msg = res.getString("msgSPEndContr")+ ": " + ((allDates)?res.getString("msgSPAll"):ABSUtil.getDefaultDateFormat().format(minDate) + " - " + ABSUtil.getDefaultDateFormat().format(maxDate));
        		showMessage(proxyPL, logProcessing, msg,false);
        		msg = res.getString("msgSPForFlag")+ ": " +((flag==null)?res.getString("msgSPAll"):
        		    					flag.getCode() + " " + ((flag.getDescription(session.getCurrentLanguage())!=null)?flag.getDescription(session.getCurrentLanguage()).getDescription():"") + ", " + res.getString("msgSPForFlagStartDate") + ABSUtil.getDefaultDateFormat().format(flagStartDate_StartDate) + " - " + ABSUtil.getDefaultDateFormat().format(flagStartDate_EndDate));
        		showMessage(proxyPL, logProcessing, msg,false);
                                
        		if (ragNonPoolItems) { // Non pool Items
            		msg = res.getString("msgSPRagFromCirc")+ " " + res.getString("msgSPRagNonPool");
                    showMessage(proxyPL, logProcessing, msg,false);
                    if (ragUnique && !ragNonUnique) {
                    		msg = res.getString("lblRagFrom")+" "+res.getString("rbUnique");
                        showMessage(proxyPL, logProcessing, msg,false);
                    } else if (!ragUnique && ragNonUnique) {
                    		msg = res.getString("lblRagFrom")+" "+res.getString("rbNonUnique");
                        showMessage(proxyPL, logProcessing, msg,false);
                    } else {
                    		msg = res.getString("lblRagFrom")+" "+res.getString("rbUniqueAndNot");
                        showMessage(proxyPL, logProcessing, msg,false);
                    }
                        
                    SelectionCriteria scInCirculation = (SelectionCriteria)sc.makeCopy();
                    scInCirculation.addCondition("ragNonPoolItems",1,Boolean.TRUE,9);
            
                    ArrayList allUniqueItemsToRag = null;
                    if (ragUnique) {
            	 	    msg = res.getString("msgPleaseWaitUnique");
            	 		showMessage(proxyPL, logProcessing, msg,false);
            	 		allUniqueItemsToRag = pdUniqueItem.getUniqueItemsToRag(trans, scInCirculation);
                    } 
                    
                    ArrayList allNonUniqueItemsToRag = null;
                    if (ragNonUnique) {
                		msg = res.getString("msgPleaseWaitNUnique");
                		showMessage(proxyPL, logProcessing, msg,false);
                		allNonUniqueItemsToRag = pdNonUniqueItem.getNonUniqueItemsToRag(trans, scInCirculation);
                    }    
            
                    msg = res.getString("msgStartPr");
                    showMessage(proxyPL, logProcessing, msg,false);
                    // Mix alluniqueitemstorag and nonuniqueitemstorag
                    
                    ArrayList mixedItemsToRag = mixArrays(allUniqueItemsToRag, allNonUniqueItemsToRag);
                    if (mixedItemsToRag == null) return;
                    
                    Iterator it = mixedItemsToRag.iterator();
                    
                    Product crtProduct;
                    SizeDefinition crtSizeDefinition;
                    WearerEmployment crtWEmp;
                    Product previousProduct = null;
                    while (it.hasNext()) {
                        PersistentObject po = (PersistentObject)it.next();
                        if (po instanceof UniqueItemNonPool) {
                            uniqueItem = (UniqueItemNonPool)po;
                            if (((UniqueItemNonPool)uniqueItem).getWearerEmployment().getWearer().getCustomer()!=null &&
                                    pdCustomerRagReason.isCustomerRagReasonForCustomer(trans,((UniqueItemNonPool)uniqueItem).getWearerEmployment().getWearer().getCustomer().getID(),-1) && 
                                    !pdCustomerRagReason.isCustomerRagReasonForCustomer(trans,((UniqueItemNonPool)uniqueItem).getWearerEmployment().getWearer().getCustomer().getID(),ragReason.getID())) {
                                if (!((UniqueItemNonPool)uniqueItem).getWearerEmployment().getWearer().getCustomer().equals(previousCustomer)) {
                            	   		msg = res.getString("msgRagReason") + " " + ragReason.getCode() + " " +
                            	   				res.getString("not allowed for customer") + " " +
                            	   				((UniqueItemNonPool)uniqueItem).getWearerEmployment().getWearer().getCustomer().getNumber() + ".";
                            	   		showMessage(proxyPL, logProcessing, msg,false);
                                }
                                previousCustomer = ((UniqueItemNonPool)uniqueItem).getWearerEmployment().getWearer().getCustomer();
                                continue;
                            }
                            
                            // Load all relevant data to determine residual value
                            // Item related data
                            pdUniqueItem.loadInfo(trans,uniqueItem);
                            pdUniqueItem.loadSecondaryIDInfo(trans,uniqueItem);
                            pdProduct.loadInfo(trans,uniqueItem.getProduct());
                            pdSizeDefinition.loadInfo(trans,uniqueItem.getSizeDefinition());
                            pdUniqueItemNonPool.loadInfo(trans, (UniqueItemNonPool)uniqueItem);
                            pdWearerEmployment.loadRelatedInfo(trans,((UniqueItemNonPool)uniqueItem).getWearerEmployment());
                            pdStatus.loadInfo(trans,uniqueItem.getStatus());
                            if (uniqueItem.getPrevStatus() != null) pdStatus.loadInfo(trans,uniqueItem.getPrevStatus());
                            pdStay.loadInfo(trans,uniqueItem.getStay());
                            if (uniqueItem.getPrevStay() != null) pdStay.loadInfo(trans,uniqueItem.getPrevStay());
                            
                            // Get the Unique Item Fixed Info
                            UniqueItemFixedInfo uniqueItemFixedInfo = new UniqueItemFixedInfo(uniqueItem.getID());
                            uniqueItem.setUniqueItemFixedInfo(uniqueItemFixedInfo);
                            pdUniqueItemFixedInfo.load(trans, uniqueItem.getUniqueItemFixedInfo());
                            
                            nonUniqueItem = null;
                            crtProduct = uniqueItem.getProduct();
                            crtSizeDefinition = uniqueItem.getSizeDefinition();
                            crtWEmp = ((UniqueItemNonPool)uniqueItem).getWearerEmployment();
                            customer = ((UniqueItemNonPool)uniqueItem).getCustomer();
                        }else {
                        		uniqueItem = null;
                        		nonUniqueItem = (NonUniqueItem)po;
                        		crtProduct = nonUniqueItem.getWearerInventory().getProduct();
                        		crtSizeDefinition = nonUniqueItem.getWearerInventory().getSizeDefinition();
                        		crtWEmp = nonUniqueItem.getWearerInventory().getWearerEmployment();
                        		customer = nonUniqueItem.getWearerInventory().getWearerEmployment().getWearer().getCustomer();
                        		if (customer!=null && pdCustomerRagReason.isCustomerRagReasonForCustomer(trans,customer.getID(),-1) && 
                        				!pdCustomerRagReason.isCustomerRagReasonForCustomer(trans,customer.getID(),ragReason.getID())) {
                        			if (!customer.equals(previousCustomer)) {	
                        				msg = res.getString("msgRagReason") + " " + ragReason.getCode() + " " +
                        				res.getString("not allowed for customer") + " " +
                        				customer.getNumber() + ".";
                        				showMessage(proxyPL, logProcessing, msg,false);
                        			}
                        			
                        			previousCustomer = customer;
                        			continue;
                        		}
                        }
                        
                        // print data    	                				
                        wearer=crtWEmp.getWearer();
                        if (previousCustomer == null || !customer.equals(previousCustomer)) {
                            if (previousWearer!=null) {
                                msg = "    "+res.getString("msgSPTotalWearer")+ " "+ previousWearer.getWearerNumber() + " " + res.getString("msgSPRagged") +": " + totalWearer;
                                if (settingRagInBatchExtraLog==1) {
                                	msg+= " " + res.getString("msgSPNotRagged") + ": " + totalNotRaggedWearer;
                                }
                                showMessage(proxyPL, logProcessing, msg,false);
                            }
                            if (previousCustomer != null) {
                                if (settingRagInBatchExtraLog==1) {
                                	printAssignedItems(assignedItems,proxyPL,logProcessing);
                                	if (assignedItems!=null) {
                                	    totalNotRaggedCustomer+=assignedItems.size();
                                	}
                                	assignedItems=null;
                                	printReturnedItems(returnedItems,proxyPL,logProcessing);
                                	if (returnedItems!=null) {
                                	    totalNotRaggedCustomer+=returnedItems.size();
                                	}
                                	returnedItems=null;
                                	printNotDeliveredItems(notDeliveredItems,proxyPL,logProcessing);
                                	if (notDeliveredItems!=null) {
                                	    totalNotRaggedCustomer+=notDeliveredItems.size();
                                	}
                                	notDeliveredItems=null;
                                	printInvalidStayItems(invalidStayItems,proxyPL,logProcessing,true);
                                	if (invalidStayItems!=null) {
                                	    totalNotRaggedCustomer+=invalidStayItems.size();
                                	}
                                	invalidStayItems=null;
                                }
                                msg = res.getString("msgSPTotalCustomer")+ " "+ previousCustomer.getNumber() + " " + res.getString("msgSPRagged") + ": " + totalCustomer;
                                if (settingRagInBatchExtraLog==1) {
                                	msg+= " " + res.getString("msgSPNotRagged") + ": " + totalNotRaggedCustomer;
                                }
                                showMessage(proxyPL, logProcessing, msg,false);
                            }
                            msg = res.getString("msgSPCustomer")+ ": "+ customer.getNumber() + " " + customer.getName();
                            showMessage(proxyPL, logProcessing, msg,false);
                            previousCustomer = customer;
                            previousWearer=null;
                            previousProduct = null;
                            totalWearer=totalNotRaggedWearer=0;
                            totalCustomer=totalNotRaggedCustomer=0;
                        }
                        if (previousWearer==null || !wearer.equals(previousWearer)) {
                            previousProduct = null;
                            // Print totalWearer
                            if (previousWearer!=null) {
                                msg = "  ";
                                msg += res.getString("msgSPTotalWearer")+ " "+  previousWearer.getWearerNumber() + " " + res.getString("msgSPRagged") + ": " + totalWearer;
                                if (settingRagInBatchExtraLog==1) {
                                	msg+= " " + res.getString("msgSPNotRagged") + ": " + totalNotRaggedWearer;
                                }
                                showMessage(proxyPL, logProcessing, msg,false);
                                totalWearer=0;
                                totalNotRaggedWearer=0;
                            }
                            msg = "  ";
                            msg += res.getString("msgSPWearer") + ": "+ wearer.getWearerNumber() + " " + wearer.getFullName();
                            showMessage(proxyPL, logProcessing, msg,false);
                            previousWearer = wearer;
                            
                        }
                        // Commit transaction
                        if (!testRun && previousProduct!=null && !previousProduct.equals(crtProduct)) {
                            trans.commit();
                        }
                        
                        String productDesc = "";
                        if (crtProduct.getDescription(session.getCurrentLanguage())!=null) {
                            productDesc = crtProduct.getDescription(session.getCurrentLanguage()).getDescription();
                        }
                        boolean assigned=false;
                        if (uniqueItem!=null && uniqueItem.getStatus()!=null) {
                            assigned=(!includeAssigned && uniqueItem.getStatus().equals(getStatus("30")));
                        }
                        boolean returned=false;
                        if (uniqueItem!=null && uniqueItem.getStatus()!=null) {
                            returned=(!includeReturned && uniqueItem.getStatus().equals(getStatus("70")));
                        }
                        boolean notDelivered = (uniqueItem!=null && uniqueItem.isNotDelivered());
                        boolean invalidStay=false;
                        if (uniqueItem!=null && uniqueItem.getStay()!=null) {
                            invalidStay=(stays!=null && !stays.contains(uniqueItem.getStay())) || (settingRagInBatchStay==1 && stays==null && !uniqueItem.getStay().isIncludedRagInBatch());
                        }
                        
                        if ((!(uniqueItem instanceof UniqueItemNonPool)) || (assigned || returned)) {
                            msg = "    " + ABSUtil.rightPad(" ",20,' ') + " ";
                            msg += ABSUtil.rightPad(crtProduct.getCode(),8,' ') + " ";
                            msg += ABSUtil.rightPad(productDesc,30,' ') + " ";
                            msg += ABSUtil.rightPad(crtSizeDefinition.getCode(),8,' ');
                            // Print msg only if the product is not assigned or not returned
                            if (!assigned && !returned) {
                                showMessage(proxyPL, logProcessing, msg,false);
                                totalWearer++;
                                totalCustomer++;
                            }
                            if (assigned) {
                                if (assignedItems==null) {
                                    assignedItems=new ArrayList();
                                }
                                assignedItems.add(uniqueItem);
                                totalNotRaggedWearer++;
                            }
                            if (returned) {
                                if (returnedItems==null) {
                                    returnedItems=new ArrayList();
                                }
                                returnedItems.add(uniqueItem);
                                totalNotRaggedWearer++;
                            }
                        } else {
                            if (notDelivered) {
                                if (notDeliveredItems==null) {
                                    notDeliveredItems=new ArrayList();
                                }
                                notDeliveredItems.add(uniqueItem);
                                totalNotRaggedWearer++;
                            } else if (invalidStay) {
                                if (invalidStayItems==null) {
                                    invalidStayItems=new ArrayList();
                                }
                                invalidStayItems.add(uniqueItem);
                                totalNotRaggedWearer++;
                            } else {
                                msg = "    " + ABSUtil.rightPad(uniqueItem.getPrimaryID(),20,' ') + " ";
                                msg += ABSUtil.rightPad(crtProduct.getCode(),8,' ') + " ";
                                msg += ABSUtil.rightPad(productDesc,30,' ') + " ";
                                msg += ABSUtil.rightPad(crtSizeDefinition.getCode(),8,' ') + " ";
                                msg += ABSUtil.getDefaultDateFormat().format(uniqueItem.getUniqueItemFixedInfo().getEndDateFullRent());
                                showMessage(proxyPL, logProcessing, msg,false);
                                totalWearer++;
                                totalCustomer++;
                            }
                        }
                        
                        if (!testRun) {
                       	 if (uniqueItem instanceof UniqueItemNonPool) {
                       		    if (assigned || returned 
                       		    		|| notDelivered || invalidStay) {
                       		        continue;
                       		    }
            	   		
	           	       	        int normLifeTime = 0;
	           	       	        double calculatedPercentage = 0;
	           	       	        ProductListPerCustomer plpc=null;
	           	       	    ArrayList normValueAndResValue = determineResidualValue(trans,uniqueItem,uniqueItem.getUniqueItemFixedInfo().getReasonCode(),new java.sql.Date(System.currentTimeMillis()));
	           	       	    normLifeTime = ((Integer)normValueAndResValue.get(0)).intValue();
	           	       	    calculatedPercentage = ((Double)normValueAndResValue.get(1)).doubleValue();
	           	       	    plpc = (ProductListPerCustomer)normValueAndResValue.get(2);
            		    
	           	       	     uniqueItem.getUniqueItemFixedInfo().setReasonCode(adjustmentReason);
	           		    
	           	       	     ragUniqueItem(trans,false,true,uniqueItem,uniqueItem.getSizeDefinition(),calculatedPercentage,calculatedPercentage,normLifeTime,ragReason,
	           	       	            uniqueItem.getUniqueItemFixedInfo().getQualityGrade(), null, null, -1,createWearerGarmBudgetTrans,plpc,-1,3);
	           	       	     WearerInventory wearerInv=((UniqueItemNonPool)uniqueItem).getWearerInventory();
	           	       	     pdWearerInventory.updateColumn(trans, "wearerinventory", "circinventory", wearerInv.getID(), Integer.valueOf(wearerInv.getCircInventory()-1));
                       	
                       	 } else {
                       	    	long finID=-1;
                       	    	if (nonUniqueItem.getWearerInventory().getFinishingMethod()!=null) {
                       	    	    finID=nonUniqueItem.getWearerInventory().getFinishingMethod().getID();
                       	    	}
                       	    	long reasonID=-1;
                       	    	if (nonUniqueItem.getReasonCode()!=null) {
                       	    	    reasonID=nonUniqueItem.getReasonCode().getID();
                       	    	}                       	    	
                       	    	ArrayList normValueAndResValue = determineResidualValue(trans,customer.getID(),nonUniqueItem.getWearerInventory().getProduct().getID(),nonUniqueItem.getWearerInventory().getSizeDefinition().getID(),finID,reasonID,nonUniqueItem.getIssueDate(),new java.sql.Date(System.currentTimeMillis()));
                       	    	int normLifeTime = ((Integer)normValueAndResValue.get(0)).intValue();
                       	        double calculatedPercentage = ((Double)normValueAndResValue.get(1)).doubleValue();
                       	        
                       	        ArrayList nonUniqueItems = new ArrayList();
                       	        nonUniqueItems.add(nonUniqueItem);
                       	        ragNonUniqueItem(trans, nonUniqueItems, crtProduct.getID(), crtSizeDefinition.getID(), 
                       	        		customer.getID(),customer.getDefaultBU().getID(),crtWEmp.getID(), 
                       	        		crtWEmp.getDistributionPoint().getID(), 
                       	        		calculatedPercentage, calculatedPercentage, 
                       	        		adjustmentReason, ragReason, false, normLifeTime, true, createWearerGarmBudgetTrans,-1);
                       	    	WearerInventory wearerInv=nonUniqueItem.getWearerInventory();
                       	    	pdWearerInventory.updateColumn(trans, "wearerinventory", "circinventory", wearerInv.getID(), Integer.valueOf(wearerInv.getCircInventory()-1));
                       	 }
                       	
                        }
                    }
                   
                    if (!testRun) {
                        trans.commit();
                    }
                    
                    if (wearer!=null) {
                        msg = " ";
                        msg += res.getString("msgSPTotalWearer")+ " "+  wearer.getWearerNumber() + " " + res.getString("msgSPRagged") + ": " + totalWearer;
                        if (settingRagInBatchExtraLog==1) {
                        	msg+= " " + res.getString("msgSPNotRagged") + ": " + totalNotRaggedWearer;
                        }
                        showMessage(proxyPL, logProcessing, msg,false);
                    }
                    if (customer!=null) {
                    	 totalNotRaggedCustomer=0;
                    	 if (settingRagInBatchExtraLog==1) {
                       	 printAssignedItems(assignedItems,proxyPL,logProcessing);
                       	 if (assignedItems!=null) {
                       	     totalNotRaggedCustomer+=assignedItems.size();
                       	 }
                       	 assignedItems=null;
                       	 printReturnedItems(returnedItems,proxyPL,logProcessing);
                       	 if (returnedItems!=null) {
                       	     totalNotRaggedCustomer+=returnedItems.size();
                       	 }
                       	 returnedItems=null;
                       	 printNotDeliveredItems(notDeliveredItems,proxyPL,logProcessing);
                       	 if (notDeliveredItems!=null) {
                       	     totalNotRaggedCustomer+=notDeliveredItems.size();
                       	 }
                       	 notDeliveredItems=null;
                       	 printInvalidStayItems(invalidStayItems,proxyPL,logProcessing,true);
                       	 if (invalidStayItems!=null) {
                       	     totalNotRaggedCustomer+=invalidStayItems.size();
                       	 }
                       	 invalidStayItems=null;
                       	 }
                       	msg = res.getString("msgSPTotalCustomer")+ " "+ customer.getNumber() + " " + res.getString("msgSPRagged") + ": " + totalCustomer;
                       if (settingRagInBatchExtraLog==1) {
                       	msg+= " " + res.getString("msgSPNotRagged") + ": " + totalNotRaggedCustomer;
                       }
                       showMessage(proxyPL, logProcessing, msg,false);
                    }
                }
                if (ragPoolItems) { // Pool Items
                    // pool type 1 = general, 2 = customer related, 3 = at customer
                    String strMsg;
                    if (poolType == 1) {
                		strMsg=res.getString("msgSPRagGenPool");
                    } else if (poolType == 2) {
 					   strMsg=res.getString("msgSPRagCRPool");
 				   } else {
 					   strMsg=res.getString("msgSPRagAtCustPool");
 				   }
 			       msg = res.getString("msgSPRagFromCirc")+ " " + strMsg;
 			       showMessage(proxyPL, logProcessing, msg,false);
 			       
     		       msg = res.getString("lblRagFrom") + " "+ res.getString("rbUnique");
     		       showMessage(proxyPL, logProcessing, msg,false);
     		       
 			       SelectionCriteria scInCirculation = (SelectionCriteria)sc.makeCopy();
  			       scInCirculation.addCondition("ragPoolItems",1,Boolean.TRUE,9);
 			       
 			       msg = res.getString("msgPleaseWaitUnique");
 			       showMessage(proxyPL, logProcessing, msg,false);
 			       
 			       ArrayList allUniqueItemsToRag = pdUniqueItem.getUniqueItemsToRag(trans, scInCirculation);
 			       msg = res.getString("msgStartPr");
 			       showMessage(proxyPL, logProcessing, msg,false);
 			       
                   if (allUniqueItemsToRag == null) return;
                
                   Iterator it = allUniqueItemsToRag.iterator();
                
                   Product crtProduct;
                   SizeDefinition crtSizeDefinition;
                   Product previousProduct = null;
		           long totalQty=0;
                   while (it.hasNext()) {
                       PersistentObject po = (PersistentObject)it.next();
                       uniqueItem = (UniqueItemPool)po;
                       DistributionPoint savedDip=((UniqueItemPool)uniqueItem).getDistributionPoint();
                       if (poolType==3) {
                    	   customer=((UniqueItemPool)uniqueItem).getDistributionPoint().getDepartment().getCustomer();
                       } else if (poolType==2) {
                    	   customer=((UniqueItemPool)uniqueItem).getRelatedCustomer();
                       }
                       
                       if (poolType!=1 && pdCustomerRagReason.isCustomerRagReasonForCustomer(trans,customer.getID(),-1) && 
	           				!pdCustomerRagReason.isCustomerRagReasonForCustomer(trans,customer.getID(),ragReason.getID())) {
	           			if (poolType!=1 && !customer.equals(previousCustomer)) {	
	           				msg = res.getString("msgRagReason") + " " + ragReason.getCode() + " " +
	           				res.getString("not allowed for customer") + " " +
	           				customer.getNumber() + ".";
	           				showMessage(proxyPL, logProcessing, msg,false);
	           			}
	           			previousCustomer = customer;
	           			continue;
	           		}
                       
                       // Load all relevant data to determine residual value
		               // Item related data
		               pdUniqueItem.loadInfo(trans,uniqueItem);
		               pdUniqueItem.loadSecondaryIDInfo(trans,uniqueItem);
		               if (((UniqueItemPool)uniqueItem).getLastDistributionPointLink()!=null) {
		                   pdDistributionPoint.loadRelatedInfoLink(trans,((UniqueItemPool)uniqueItem).getLastDistributionPointLink());
			           }
		               ((UniqueItemPool)uniqueItem).setDistributionPoint(savedDip);
			           pdProduct.loadInfo(trans,uniqueItem.getProduct());
			           pdSizeDefinition.loadInfo(trans,uniqueItem.getSizeDefinition());
			           
			           
			           // Get the Unique Item Fixed Info
	                   UniqueItemFixedInfo uniqueItemFixedInfo = new UniqueItemFixedInfo(uniqueItem.getID());
	                   uniqueItem.setUniqueItemFixedInfo(uniqueItemFixedInfo);
	                   pdUniqueItemFixedInfo.load(trans, uniqueItem.getUniqueItemFixedInfo());
	                   
	                   crtProduct = uniqueItem.getProduct();
		               crtSizeDefinition = uniqueItem.getSizeDefinition();
                       
		               // print data, break down by customer
		               
		               if (poolType!=1 && (previousCustomer == null || !customer.equals(previousCustomer))) {
	                        if (previousCustomer != null) {
	                        	if (settingRagInBatchExtraLog==1) {
		                        	printInvalidStayItems(invalidStayItems,proxyPL,logProcessing,false);
		                        	if (invalidStayItems!=null) {
		                        	    totalNotRaggedCustomer+=invalidStayItems.size();
		                        	}
		                        	invalidStayItems=null;
		                        }
                                msg = res.getString("msgSPTotalCustomer")+ " "+ previousCustomer.getNumber() + " " + res.getString("msgSPRagged") + ": " + totalCustomer;
                                if (settingRagInBatchExtraLog==1) {
                                	msg+= " " + res.getString("msgSPNotRagged") + ": " + totalNotRaggedCustomer;
                                }
                                showMessage(proxyPL, logProcessing, msg,false);
	                        }
	                        msg = res.getString("msgSPCustomer")+ ": "+ customer.getNumber() + " " + customer.getName();
	                        showMessage(proxyPL, logProcessing, msg,false);
	                        previousCustomer = customer;
	                        previousProduct=null;
	                        totalCustomer=0;
	                        totalNotRaggedCustomer=0;
		               }
		               
		               if (!testRun && previousProduct!=null && !previousProduct.equals(crtProduct)) {
	                        trans.commit();
	                   }
	                       
		               String productDesc = "";
		               
	                       if (crtProduct.getDescription(session.getCurrentLanguage())!=null) {
		                	productDesc = crtProduct.getDescription(session.getCurrentLanguage()).getDescription();
		               }
	                       boolean assigned=false;
		               if (uniqueItem!=null && uniqueItem.getStatus()!=null) {
		                   assigned=(!includeAssigned && uniqueItem.getStatus().equals(getStatus("30")));
		               }
		               boolean returned=false;
		               if (uniqueItem!=null && uniqueItem.getStatus()!=null) {
		                   returned=(!includeReturned && uniqueItem.getStatus().equals(getStatus("70")));
		               }
		               boolean notDelivered = (uniqueItem!=null && uniqueItem.isNotDelivered());
		               boolean invalidStay=false;
		               if (uniqueItem!=null && uniqueItem.getStay()!=null) {
		                   invalidStay=(stays!=null && !stays.contains(uniqueItem.getStay())) || (settingRagInBatchStay==1 && stays==null && !uniqueItem.getStay().isIncludedRagInBatch());
		               }
		               
		               
		               if (assigned || returned) {
		                   if (assigned) {
		                       if (assignedItems==null) {
		                           assignedItems=new ArrayList();
		                       }
		                       assignedItems.add(uniqueItem);
		                   }
		                   if (returned) {
		                       if (returnedItems==null) {
		                           returnedItems=new ArrayList();
		                       }
		                       returnedItems.add(uniqueItem);
		                   }
		                   
		               } else
		               if (notDelivered) {
		                   if (notDeliveredItems==null) {
		                       notDeliveredItems=new ArrayList();
		                   }
		                   notDeliveredItems.add(uniqueItem);
		               } else if (invalidStay) {
		                   if (invalidStayItems==null) {
		                      invalidStayItems=new ArrayList();
		                      }
		                   invalidStayItems.add(uniqueItem);
		               } else {
		                   msg = "    " + ABSUtil.rightPad(uniqueItem.getPrimaryID(),20,' ') + " ";
		                   msg += ABSUtil.rightPad(crtProduct.getCode(),8,' ') + " ";
		                   msg += ABSUtil.rightPad(productDesc,30,' ') + " ";
		                   msg += ABSUtil.rightPad(crtSizeDefinition.getCode(),8,' ');
		                   showMessage(proxyPL, logProcessing, msg,false);
		                   totalCustomer++;
		                   totalQty++;
		           }
	                      
	                       if (!testRun && !assigned && !returned && !notDelivered && !invalidStay) {
		                       
	                       	ArrayList normValueAndResValue = determineResidualValue(trans,uniqueItem,new java.sql.Date(System.currentTimeMillis()));
			               int normLifeTime = ((Integer)normValueAndResValue.get(0)).intValue();
			               double calculatedPercentage = ((Double)normValueAndResValue.get(1)).doubleValue();
			               ProductListPerCustomer plpc = (ProductListPerCustomer)normValueAndResValue.get(2);
	                       
			               uniqueItem.getUniqueItemFixedInfo().setReasonCode(adjustmentReason);
			               
	                       ragUniqueItem(trans,false,true,uniqueItem,uniqueItem.getSizeDefinition(),calculatedPercentage,calculatedPercentage,
	                               normLifeTime,ragReason, uniqueItem.getUniqueItemFixedInfo().getQualityGrade(), 
	                               null, null, -1, false,plpc,-1,3);
		               	 }
                      
                   }
                   
                  if (!testRun) {
                      trans.commit();
                  }
			      if (poolType!=1 && customer!=null) {
					totalNotRaggedCustomer=0;
					if (settingRagInBatchExtraLog==1) {
						printAssignedItems(assignedItems,proxyPL,logProcessing);
						assignedItems=null;
						printReturnedItems(returnedItems,proxyPL,logProcessing);
						returnedItems=null;
						if (notDeliveredItems!=null) {
	                        msg = "    "+ res.getString("msgNotRaggedNotDelivered");
           	                showMessage(proxyPL, logProcessing, msg,false);
           	                msg = "    " + ABSUtil.rightPad(res.getString("msgIDCode"),20,' ') + " ";
           	                msg += ABSUtil.rightPad(res.getString("msgProduct"),8,' ') + " ";
						    msg += ABSUtil.rightPad(res.getString("Product_Description"),30,' ') + " ";
						    msg += ABSUtil.rightPad(res.getString("msgSizeCode"),8,' ') + " ";
						    msg += ABSUtil.rightPad(res.getString("msg_repl_End_Date"),10,' ');
                            showMessage(proxyPL, logProcessing, msg,false);
                            Iterator it1 = notDeliveredItems.iterator();
                            while (it1.hasNext()) {
                                UniqueItemPool ui = (UniqueItemPool)it1.next();
                                String productDesc="";
                                if (ui.getProduct().getDescription(session.getCurrentLanguage())!=null) {
                                    productDesc = ui.getProduct().getDescription(session.getCurrentLanguage()).getDescription();
                                }	
                                msg = "    " + ABSUtil.rightPad(ui.getPrimaryID(),20,' ') + " ";
                			    msg += ABSUtil.rightPad(ui.getProduct().getCode(),8,' ') + " ";
						        msg += ABSUtil.rightPad(productDesc,30,' ') + " ";
						        msg += ABSUtil.rightPad(ui.getSizeDefinition().getCode(),8,' ') + " ";
						        msg += ABSUtil.getDefaultDateFormat().format(ui.getUniqueItemFixedInfo().getEndDateFullRent());
                            	showMessage(proxyPL, logProcessing, msg,false);
                            }
                        }
						printInvalidStayItems(invalidStayItems,proxyPL,logProcessing,false);
						if (invalidStayItems!=null) {
                    	    totalNotRaggedCustomer+=invalidStayItems.size();
                    	}
                    	invalidStayItems=null;
					}
                msg = res.getString("msgSPTotalCustomer")+ " "+ customer.getNumber() + " " + res.getString("msgSPRagged") + ": " + totalCustomer;
                if (settingRagInBatchExtraLog==1) {
                	msg+= " " + res.getString("msgSPNotRagged") + ": " + totalNotRaggedCustomer;
                }
                showMessage(proxyPL, logProcessing, msg,false);
			      }
			      if (poolType==1) {
					msg = res.getString("msgSPTotalRagStoc")+ ": " + totalQty;
					showMessage(proxyPL, logProcessing, msg,false);
			      }
                }
                msg = "";
                showMessage(proxyPL, logProcessing, msg,false);
                if (ragStockItems) { // Stock Items
                     // Process stock items
                     msg = res.getString("msgSPRagStock");
                     showMessage(proxyPL, logProcessing, msg,false);
                     SelectionCriteria scStock = (SelectionCriteria) sc.makeCopy();
                     scStock.addCondition("ragStockItems",1,Boolean.valueOf(true),9);
                     ArrayList allUniqueItemsToRag = pdUniqueItem.getUniqueItemsToRag(trans, scStock);
                     Iterator it = allUniqueItemsToRag.iterator();
                     long totalragStock = 0;
                     long prevCustID=-1;
                     while (it.hasNext()) {
                	     uniqueItem = (UniqueItem)it.next();
                	     if (uniqueItem.getRelatedCustomer()!=null && pdCustomerRagReason.isCustomerRagReasonForCustomer(trans,customerStockRelatedID,-1) &&
     	        			!pdCustomerRagReason.isCustomerRagReasonForCustomer(trans,customerStockRelatedID,ragReason.getID())) {
     	        			        	     
     	        			if (prevCustID!=uniqueItem.getRelatedCustomer().getID()) {
     	        			        	     
     	        				msg = res.getString("msgRagReason") + " " + ragReason.getCode() + " " +
     	        				res.getString("not allowed for customer") + " " +
     	        				uniqueItem.getRelatedCustomer().getNumber() + ".";
     	        				showMessage(proxyPL, logProcessing, msg,false);
     	        			}
     	        			        	     
     	        			prevCustID = uniqueItem.getRelatedCustomer().getID();
	        			
     	        			continue;
     	        		}
                	     
                	     // Item related data
                	     pdUniqueItem.loadInfo(trans,uniqueItem);
		                 pdUniqueItem.loadSecondaryIDInfo(trans,uniqueItem);
		                 pdProduct.loadInfo(trans,uniqueItem.getProduct());
		                 pdSizeDefinition.loadInfo(trans,uniqueItem.getSizeDefinition());
		                 
		                 String productDesc="";
		                 if (uniqueItem.getProduct().getDescription(session.getCurrentLanguage())!=null) {
		                     productDesc = uniqueItem.getProduct().getDescription(session.getCurrentLanguage()).getDescription();
		                 }
		                 
	                       boolean invalidStay=false;
			               if (uniqueItem!=null && uniqueItem.getStay()!=null) {
			                   invalidStay=(stays!=null && !stays.contains(uniqueItem.getStay())) || (settingRagInBatchStay==1 && stays==null && !uniqueItem.getStay().isIncludedRagInBatch());
			               }
			               if (invalidStay) {
			                   if (invalidStayItems==null) {
			                      invalidStayItems=new ArrayList();
			                      }
			                   invalidStayItems.add(uniqueItem);
			               } else {
		                 msg = ABSUtil.rightPad(uniqueItem.getPrimaryID(),20,' ') + " ";
		                 msg += ABSUtil.rightPad(uniqueItem.getProduct().getCode(),8,' ') + " ";
		                 msg += ABSUtil.rightPad(productDesc,30,' ') + " ";
		                 msg += ABSUtil.rightPad(uniqueItem.getSizeDefinition().getCode(),8,' ');
		                 showMessage(proxyPL, logProcessing, msg,false);
			               }
                      
                        if (!testRun && !invalidStay) {
                        	             		 
                        		UniqueItemFixedInfo uniqueItemFixedInfo = new UniqueItemFixedInfo(uniqueItem.getID());
                        		uniqueItem.setUniqueItemFixedInfo(uniqueItemFixedInfo);
                        		pdUniqueItemFixedInfo.load(trans,uniqueItemFixedInfo);
                        		uniqueItem.getUniqueItemFixedInfo().setReasonCode(adjustmentReason);
                        		if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation()!=null) {
                        			pdStockRoomLocation.loadInfo(trans,uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation());
                        		}
                        		
                        		uniqueItem.setAllUniqueItemModifications(pdUniqueItem.loadAllModifications(trans,uniqueItem.getID()));
                        		ragUniqueItemFromStock(trans, true, uniqueItem, ragReason, (!uniqueItem.isStockWithStandardSize()), false, null);
                           
	                        		
	                        		trans.commit();
                        	
                        }
                    	totalragStock++;
                    }
                    msg = res.getString("msgSPTotalRagStoc")+ " " + totalragStock;
                    showMessage(proxyPL, logProcessing, msg,false);
                }
        } catch (ProcessCancelledException pce){
            proxyPL.setCancelledMessage(nrRecords+" "+res.getString("proxyPL_CancelledMessage100"));
        } catch (Exception ex){
            ExceptionHandlerServer.handle(ex);
        } finally {
        		proxyPL.endProcess(session);
            if (trans!=null) {
      		   TransactionManager.getInstance().releaseTransaction(trans);
      	   }
		    try {
		        if (logProcessing!=null)    logProcessing.end();
		    }catch (Exception ex){
		        ExceptionHandlerServer.handle(ex);
		    }
        }
    }

  private void printAssignedItems(final ArrayList assignedItems, final ProxyCallbackProgressListener proxyPL,
      final ScheduledProcessLogFile logProcessing) {
    String msg = "";
    if (assignedItems != null) {
      msg = "    " + res.getString("msgNotRaggedAssigned");
      showWarningMessage(proxyPL, logProcessing, msg);
      msg = "    " + ABSUtil.rightPad(res.getString("msgSPWearer"), 10, ' ') + " "
          + ABSUtil.rightPad(res.getString("msgIDCode"), 20, ' ') + " "
          + ABSUtil.rightPad(res.getString("msgProduct"), 8, ' ') + " "
          + ABSUtil.rightPad(res.getString("Product_Description"), 30, ' ') + " "
          + ABSUtil.rightPad(res.getString("msgSizeCode"), 8, ' ') + " "
          + ABSUtil.rightPad(res.getString("msg_repl_End_Date"), 10, ' ');
      showWarningMessage(proxyPL, logProcessing, msg);
      final Iterator it1 = assignedItems.iterator();
      while (it1.hasNext()) {
        final PersistentObject po = (PersistentObject) it1.next();
        if (po instanceof UniqueItemNonPool) {
          final UniqueItemNonPool ui = (UniqueItemNonPool) po;
          String productDesc = "";
          if (ui.getProduct().getDescription(session.getCurrentLanguage()) != null) {
            productDesc = ui.getProduct().getDescription(session.getCurrentLanguage()).getDescription();
          }
          msg = "    " + ABSUtil.rightPad(ui.getWearerEmployment().getWearer().getWearerNumber() + "", 10, ' ') + " "
              + ABSUtil.rightPad(ui.getPrimaryID(), 20, ' ') + " "
              + ABSUtil.rightPad(ui.getProduct().getCode(), 8, ' ') + " "
              + ABSUtil.rightPad(productDesc, 30, ' ') + " "
              + ABSUtil.rightPad(ui.getSizeDefinition().getCode(), 8, ' ') + " "
              + ABSUtil.getDefaultDateFormat().format(ui.getUniqueItemFixedInfo().getEndDateFullRent());
          showWarningMessage(proxyPL, logProcessing, msg);
        }
      }
    }
  }

  private void printNotDeliveredItems(final ArrayList notDeliveredItems, final ProxyCallbackProgressListener proxyPL,
      final ScheduledProcessLogFile logProcessing) {
    String msg = "";
    if (notDeliveredItems != null) {
      msg = "    " + res.getString("msgNotRaggedNotDelivered");
      showWarningMessage(proxyPL, logProcessing, msg);
      msg = "    " + ABSUtil.rightPad(res.getString("msgSPWearer"), 10, ' ') + " "
          + ABSUtil.rightPad(res.getString("msgIDCode"), 20, ' ') + " "
          + ABSUtil.rightPad(res.getString("msgProduct"), 8, ' ') + " "
          + ABSUtil.rightPad(res.getString("Product_Description"), 30, ' ') + " "
          + ABSUtil.rightPad(res.getString("msgSizeCode"), 8, ' ') + " "
          + ABSUtil.rightPad(res.getString("msgScanDate"), 10, ' ');
      showWarningMessage(proxyPL, logProcessing, msg);
      final Iterator it1 = notDeliveredItems.iterator();
      while (it1.hasNext()) {
        final PersistentObject po = (PersistentObject) it1.next();
        if (po instanceof UniqueItemNonPool) {
          final UniqueItemNonPool ui = (UniqueItemNonPool) po;
          String productDesc = "";
          if (ui.getProduct().getDescription(session.getCurrentLanguage()) != null) {
            productDesc = ui.getProduct().getDescription(session.getCurrentLanguage()).getDescription();
          }
          msg = "    " + ABSUtil.rightPad(ui.getWearerEmployment().getWearer().getWearerNumber() + "", 10, ' ') + " "
              + ABSUtil.rightPad(ui.getPrimaryID(), 20, ' ') + " "
              + ABSUtil.rightPad(ui.getProduct().getCode(), 8, ' ') + " "
              + ABSUtil.rightPad(productDesc, 30, ' ') + " "
              + ABSUtil.rightPad(ui.getSizeDefinition().getCode(), 8, ' ') + " "
              + ABSUtil.getDefaultDateFormat().format(ui.getLastScanDate());
          showWarningMessage(proxyPL, logProcessing, msg);
        }
      }
    }
  }

  private void printInvalidStayItems(final ArrayList invalidStayItems, final ProxyCallbackProgressListener proxyPL,
      final ScheduledProcessLogFile logProcessing, final boolean nonPool) {
    String msg = "";
    if (invalidStayItems != null) {
      msg = "    " + res.getString("msgNotRaggedInvalidStay");
      showWarningMessage(proxyPL, logProcessing, msg);
      msg = "    ";
      if (nonPool) {
        msg += ABSUtil.rightPad(res.getString("msgSPWearer"), 10, ' ') + " ";
      }
      msg += ABSUtil.rightPad(res.getString("msgIDCode"), 20, ' ') + " "
          + ABSUtil.rightPad(res.getString("msgProduct"), 8, ' ') + " "
          + ABSUtil.rightPad(res.getString("Product_Description"), 30, ' ') + " "
          + ABSUtil.rightPad(res.getString("msgSizeCode"), 8, ' ') + " "
          + ABSUtil.rightPad(res.getString("msgStay"), 30, ' ');
      showWarningMessage(proxyPL, logProcessing, msg);
      final Iterator it1 = invalidStayItems.iterator();
      while (it1.hasNext()) {
        final PersistentObject po = (PersistentObject) it1.next();
        if (po instanceof UniqueItemNonPool) {
          final UniqueItemNonPool ui = (UniqueItemNonPool) po;
          String productDesc = "";
          if (ui.getProduct().getDescription(session.getCurrentLanguage()) != null) {
            productDesc = ui.getProduct().getDescription(session.getCurrentLanguage()).getDescription();
          }
          String stayDesc = "";
          if (ui.getStay().getDescription(session.getCurrentLanguage()) != null) {
            stayDesc = ui.getStay().getDescription(session.getCurrentLanguage()).getDescription();
          }
          else {
            stayDesc = ui.getStay().getFactoryDescription();
          }
          msg = "    " + ABSUtil.rightPad(ui.getWearerEmployment().getWearer().getWearerNumber() + "", 10, ' ') + " "
              + ABSUtil.rightPad(ui.getPrimaryID(), 20, ' ') + " "
              + ABSUtil.rightPad(ui.getProduct().getCode(), 8, ' ') + " "
              + ABSUtil.rightPad(productDesc, 30, ' ') + " "
              + ABSUtil.rightPad(ui.getSizeDefinition().getCode(), 8, ' ') + " "
              + ABSUtil.rightPad(stayDesc, 30, ' ');
          showWarningMessage(proxyPL, logProcessing, msg);
        }
        else {
          final UniqueItemPool ui = (UniqueItemPool) po;
          String productDesc = "";
          if (ui.getProduct().getDescription(session.getCurrentLanguage()) != null) {
            productDesc = ui.getProduct().getDescription(session.getCurrentLanguage()).getDescription();
          }
          msg = "    " + ABSUtil.rightPad(ui.getPrimaryID(), 20, ' ') + " "
              + ABSUtil.rightPad(ui.getProduct().getCode(), 8, ' ') + " "
              + ABSUtil.rightPad(productDesc, 30, ' ') + " "
              + ABSUtil.rightPad(ui.getSizeDefinition().getCode(), 8, ' ') + " "
              + ABSUtil.rightPad(ui.getStay().getFactoryDescription() + "", 30, ' ');
          showWarningMessage(proxyPL, logProcessing, msg);
        }
      }
    }
  }

  private void printReturnedItems(final ArrayList returnedItems, final ProxyCallbackProgressListener proxyPL,
      final ScheduledProcessLogFile logProcessing) {
    String msg = "";
    if (returnedItems != null) {
      msg = "    " + res.getString("msgNotRaggedReturned");
      showWarningMessage(proxyPL, logProcessing, msg);
      msg = "    " + ABSUtil.rightPad(res.getString("msgSPWearer"), 10, ' ') + " "
          + ABSUtil.rightPad(res.getString("msgIDCode"), 20, ' ') + " "
          + ABSUtil.rightPad(res.getString("msgProduct"), 8, ' ') + " "
          + ABSUtil.rightPad(res.getString("Product_Description"), 30, ' ') + " "
          + ABSUtil.rightPad(res.getString("msgSizeCode"), 8, ' ') + " "
          + ABSUtil.rightPad(res.getString("msg_repl_End_Date"), 10, ' ');
      showWarningMessage(proxyPL, logProcessing, msg);
      final Iterator it1 = returnedItems.iterator();
      while (it1.hasNext()) {
        final PersistentObject po = (PersistentObject) it1.next();
        if (po instanceof UniqueItemNonPool) {
          final UniqueItemNonPool ui = (UniqueItemNonPool) po;
          String productDesc = "";
          if (ui.getProduct().getDescription(session.getCurrentLanguage()) != null) {
            productDesc = ui.getProduct().getDescription(session.getCurrentLanguage()).getDescription();
          }
          msg = "    " + ABSUtil.rightPad(ui.getWearerEmployment().getWearer().getWearerNumber() + "", 10, ' ') + " "
              + ABSUtil.rightPad(ui.getPrimaryID(), 20, ' ') + " "
              + ABSUtil.rightPad(ui.getProduct().getCode(), 8, ' ') + " "
              + ABSUtil.rightPad(productDesc, 30, ' ') + " "
              + ABSUtil.rightPad(ui.getSizeDefinition().getCode(), 8, ' ') + " "
              + ABSUtil.getDefaultDateFormat().format(ui.getUniqueItemFixedInfo().getEndDateFullRent());
          showWarningMessage(proxyPL, logProcessing, msg);
        }
      }
    }
  }

  public void assignChipCodeToUniqueItem(final Transaction trans, final long uniqueItemID, final String newChipCode,
      final int mode) throws ServerArchipelException, ScanException {
    final UniqueItem uniqueItem = getCurrentUniqueItem(uniqueItemID);
    if (uniqueItem == null && session.isReconnected()) {
      throw new ScanException(this.res.getString("msgReconnectedTo") + " " + AppServer.getInstance().getHostName() + ":"
          + AppServer.getInstance().getPortNumber() + "." + " " + this.res.getString("msgScanAgain"));
    }
    final Timestamp timestamp = new Timestamp(System.currentTimeMillis());
    if (mode == 2) {
      try {
        pdUniqueItem.addSecondaryID(trans, uniqueItemID, newChipCode, null, session.getCurrentBusinessUnit().getID());
      }
      catch (final Exception e) {
        if (e instanceof UniqueConstrainedException) {
          if (((UniqueConstrainedException) e).getOriginalMessage().contains("XPKSECONDARYUNIQUEITEM")) {
            pdUniqueItem.changeUniqueItemIDCode(trans, uniqueItemID, newChipCode, false);
          }
          if (((UniqueConstrainedException) e).getOriginalMessage().contains("XAK1SECONDARYUNIQUEITEM")) {
            final ABSResourceBundle res = ABSResourceBundle.getBundle("AssignChipScanForm_Res");
            throw new ServerArchipelException(res.getString("msgChiIsStillInUse"));
          }
        }
      }
      uniqueItem.setSecondaryID(newChipCode);
    }
    if (mode == 1) {
      uniqueItem.setPrimaryID(newChipCode);
    }
    uniqueItem.setLastScanDate(timestamp);
    pdUniqueItem.storeInfo(trans, uniqueItem);
    final long transactionTypeID = AppServer.getInstance().getTransactionTypeID("91", session.getLocale());
    final Scan scan = uniqueItem.makeScan(session.toUserSession(), transactionTypeID);
    scan.setDaysLate(0);
    scan.setReasonCode(null);
    scan.setRoute(null);
    scan.setBatchnumber(null);
    scan.setScanDateOffset(0);
    scan.setQualityTestType(null);
    pdScan.create(trans, scan);
    removeUI(uniqueItemID);
  }

  public boolean attachMaxXXWashesFlag(final long uiID, final int inscanOrUpdateFromMulti)
      throws ServerArchipelException, ScanException {
    Transaction trans = null;
    try {
      trans = TransactionManager.getInstance().getTransaction(session);
      final boolean b = attachMaxXXWashesFlagWithinTrans(trans, uiID, inscanOrUpdateFromMulti);
      trans.commit();
      return b;
    }
    finally {
      TransactionManager.getInstance().releaseTransaction(trans);
    }
  }

  public boolean attachMaxXXWashesFlagWithinTrans(final Transaction trans, final long uiID,
      final int inscanOrUpdateFromMulti) throws ServerArchipelException, ScanException {
    final UniqueItem currentUniqueItem = getCurrentUniqueItem(uiID);
    if (currentUniqueItem == null) {
      throw new ScanException(
          "Reconnected to server " + AppServer.getInstance().getHostName() + ". Please scan again the item.");
    }
    final int inscanAllowHourInterval = getInscanAllowHourInterval();
    final int outscanAllowHourInterval = getOutscanAllowHourInterval();
    final Flag flagMaxXXWashes = getAutomaticFlag(trans, 6);
    if (flagMaxXXWashes == null) {
      return false;
    }
    UniqueItemFlag uif = pdUniqueItemFlag.getUniqueItemFlag(trans, currentUniqueItem.getID(), flagMaxXXWashes.getID());
    // do nothing if the flag was already set
    if (uif != null) {
      return false;
    }
    if (currentUniqueItem.getCustomer() == null) {
      return false;
    }
    final ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomerForUniqueItem(trans,
        new Date(System.currentTimeMillis()), currentUniqueItem, -1, false, true);
    if (plpc == null) {
      return false;
    }
    final int noOfWashesTotal = currentUniqueItem.getWashesTotal() + 1;
    final int plpcNoWashes = pdProductListPerCustomer.getNumberWashesSpecialTreatment(trans, plpc.getID());
    // do nothing if XX is 0 or less
    if (plpcNoWashes <= 0) {
      return false;
    }
    boolean createUIFlag = true;
    final char countWashesAt = getCountWashesAt();
    switch (inscanOrUpdateFromMulti) {
      case 1:
        if (countWashesAt == 'I' || countWashesAt == 'O' && inscanAllowHourInterval > 0
            && currentUniqueItem.getStay().getStayNr() == 30) {
          createUIFlag = ((noOfWashesTotal % plpcNoWashes) == 0);
        }
        else {
          createUIFlag = false;
        }
        break;
      case 11:
        if (getUseTreatmentCheck() == 0 && countWashesAt == 'O'
            || countWashesAt == 'I' && outscanAllowHourInterval > 0 && currentUniqueItem.getStay().getStayNr() == 20) {
          createUIFlag = ((noOfWashesTotal % plpcNoWashes) == 0);
        }
        else {
          createUIFlag = false;
        }
        break;
      case 3:
      case 6:
        createUIFlag = false;
        break;
      case 22:
      case 2:
        if (countWashesAt == 'O' || countWashesAt == 'I' && outscanAllowHourInterval > 0
            && currentUniqueItem.getStay().getStayNr() == 20) {
          createUIFlag = ((noOfWashesTotal % plpcNoWashes) == 0);
        }
        else {
          createUIFlag = false;
        }
        break;
      case 4:
        createUIFlag = ((noOfWashesTotal % plpcNoWashes) == 0);
        break;
      case 7:
        createUIFlag = false;
        break;
      case 13:
        createUIFlag = false;
        break;
      case 14:
        createUIFlag = false;
        break;
      case 15:
        if (countWashesAt == 'O' || countWashesAt == 'I' && outscanAllowHourInterval > 0
            && currentUniqueItem.getStay().getStayNr() == 20) {
          createUIFlag = ((noOfWashesTotal % plpcNoWashes) == 0);
        }
        else {
          createUIFlag = false;
        }
        break;
      case 16:
        createUIFlag = false;
        break;
      default:
        createUIFlag = false;
    }
    if (!createUIFlag) {
      return false;
    }
    uif = new UniqueItemFlag(flagMaxXXWashes, new Date(System.currentTimeMillis()), "");
    uif.setDbFlag('I');
    final ArrayList flags = new ArrayList();
    flags.add(uif);
    pdUniqueItemFlag.storeAll(trans, currentUniqueItem.getID(), flags);
    return true;
  }

  public void disconnectLocker(final Transaction trans, final WearerEmployment we) throws ServerArchipelException {
    try {
      pdWearerEmployment.loadJustInfo(trans, we);
      if (we.getLocker() == null) {
        return;
      }
      // if wearer inactive & does not have any circ item, disconnect locker
      if (pdWearerInventory.countWearerInventoryWithCircInventory(trans, we.getID()) == 0
          && ABSUtil.compareSQLDates(ABSUtil.getABSMaxDate(),
              pdWearerEmployment.getWearerDateInactive(trans, we.getID())) > 0) {
        final Locker locker = we.getLocker();
        pdLocker.loadInfo(trans, locker);
        final int lockerUsersCount = pdLocker.getNoOfConnectedEmployments(trans, locker.getID());
        // nobody else uses this locker, make it free
        if (lockerUsersCount == 1) {
          locker.setLockerStatus((short) 1);
          locker.setConnectedWearerEmp(null);
          pdLocker.store(trans, locker);
        }
        we.setLocker(null);
        we.setDeliveryPoint(locker.getDeliveryPoint());
        pdWearer.loadInfo(trans, we.getWearer());
        pdWearerEmployment.storeInfo(trans, we);
      }
    }
    catch (final Exception e) {
      ExceptionHandlerServer.handle(e);
    }
  }

        public void ragAfterGracePeriod(Transaction trans) throws ServerArchipelException
        {
            OutputStreamWriter log = null;
            int countUI = 0;
            int countWINV = 0;

            try
            {
                String path = ABSFolders.getInstance().getLogFolder() + File.separatorChar + "processes" + File.separatorChar + "RagAfterGracePeriod" + "_" + ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis())) + ".txt";
                log = new OutputStreamWriter(new FileOutputStream(path));

                this.writeToLog(log, res.getString("RagafterGracePeriod"));
                this.writeToLog(log, " ");
                this.writeToLog(log, res.getString("Processingdate") + " " + ABSUtil.getDefaultDateFormat().format(new java.sql.Date(System.currentTimeMillis())));
                this.writeToLog(log, " ");
                this.writeToLog(log, ABSUtil.LeftPad(res.getString("Customer"), 10, ' ') +
                                     ABSUtil.LeftPad(res.getString("WearerEmployment"), 18, ' ') +
                                     ABSUtil.LeftPad(res.getString("Product"), 14, ' ') +
                                     ABSUtil.LeftPad(res.getString("Size"), 10, ' ') +
                                     ABSUtil.LeftPad(res.getString("LossChargeDate"), 17, ' ') +
                                     ABSUtil.LeftPad(res.getString("Qtyragged"), 11, ' '));
                this.writeToLog(log, ABSUtil.LeftPad("", 80, '-'));

                SelectionCriteria sc = new SelectionCriteria();
                sc.addCondition("processlostitems", 1, "Y", 9);
                ArrayList reasons = garmentService.genericGetAll(trans, sc, ReasonCode.class);
                if (reasons == null || reasons.size() == 0)
                {
                    this.writeToLog(log, res.getString("msgReasonCodeLost"));
                    return;
                }

                ReasonCode reasonCode = (ReasonCode) reasons.get(0);
                reasonCode.setChargeResidualValue(false);

                sc = new SelectionCriteria();
                sc.addCondition("PROCESSLOSTITEMS", 1, Boolean.TRUE, 9);
                reasons = scanService.genericGetAll(trans, sc, RagReason.class);
                if (reasons == null || reasons.size() == 0)
                {
                    this.writeToLog(log, res.getString("msgReasonRagLost"));
                    return;
                }

                RagReason ragReason = (RagReason) reasons.get(0);
                ragReason.setChargeResidualValue(false);

                //Get weeks setting
                int noOfWeeks = AppServer.getInstance().getIntSettingValue(plantProcess.getPlant(), "WEEKSLOSSGRACEPERIOD");

                java.sql.Date lossChargeDateTill = ABSUtil.getDatePlusWeeks(new java.sql.Date(System.currentTimeMillis()), -noOfWeeks);

                ArrayList wearerInventories = this.pdWearerInventory.getAllWInvForRagAfterGracePeriod(trans, lossChargeDateTill, plantProcess.getPlant().getID());

                if (wearerInventories == null || wearerInventories.size() == 0)
                {
                    //No items found nor processed
                }
                else
                {
                    /*
                     * Rag the garments of each wearer inventory
                     */
                    for (Iterator it = wearerInventories.iterator(); it.hasNext(); )
                    {
                        WearerInventory wInv = (WearerInventory)it.next();

                        WearerEmployment wEmp = wInv.getWearerEmployment();

                        this.pdWearerInventory.loadInfo(trans, wInv);
                        this.pdProduct.loadInfo(trans, wInv.getProduct());
                        this.pdSizeDefinition.loadInfo(trans, wInv.getSizeDefinition());

                        wInv.setWearerEmployment(wEmp);

                        this.pdWearerInventory.lockAndGetUpdateInfo(trans, wInv);

                        int qty = this.pdUniqueItem.ragInBatch(trans, wInv, reasonCode, ragReason, this);
                        qty += this.pdNonUniqueItem.ragInBatch(trans, wInv, reasonCode, ragReason, this);

                        this.writeToLog(log, ABSUtil.LeftPad("" + wInv.getWearerEmployment().getWearer().getCustomer().getNumber(), 10, ' ') +
                                             ABSUtil.LeftPad("" + wInv.getWearerEmployment().getWearer().getWearerNumber(), 15) + "/" +
                                             ABSUtil.LeftPad("" + wInv.getWearerEmployment().getSequenceNumber(), 2, ' ') +
                                             ABSUtil.LeftPad(wInv.getProduct().getCode(), 14, ' ') +
                                             ABSUtil.LeftPad(wInv.getSizeDefinition().getCode(), 10, ' ') +
                                             (wInv.getLossChargeDate() != null
                                                ? ABSUtil.LeftPad(ABSUtil.getDefaultDateFormat().format(wInv.getLossChargeDate()), 17, ' ')
                                                :  "") +
                                             ABSUtil.LeftPad("" + qty, 11, ' '));

                        wInv.setCircInventory(0);
                        wInv.setFreeOfChargerQty(0);
                        this.pdWearerInventory.storeInfo(trans, wInv);
                        trans.commit();

                        countUI += qty;
                        countWINV++;
                    }
                }

                //
                // Uniqueitems
                //

                ArrayList uniqueItems = pdUniqueItem.getAllUIFixedInfoForRagAfterGracePeriod(trans, lossChargeDateTill);
                UniqueItemNonPool uinp;

                if (uniqueItems != null && uniqueItems.size() > 0)
                {
                    WearerInventory prevWInv = new WearerInventory(-1L);
                    WearerInventory wInvWithInfo = new WearerInventory(-1L);
                    WearerInventory wInv;
                    int qty = 0;
                    for (Iterator itui = uniqueItems.iterator(); itui.hasNext(); )
                    {
                        uinp = (UniqueItemNonPool)itui.next();
                        pdUniqueItem.ragUniqueItem(trans, uinp, reasonCode, ragReason, this);
                        qty++;
                        countUI++;
                        wInv = uinp.getWearerInventory();
                        if (!wInv.equals(prevWInv))
                        {
                            if (wInvWithInfo.getID() != -1)
                            {
                                if (wInvWithInfo.getFreeOfChargerQty() < 0)
                                    wInvWithInfo.setFreeOfChargerQty(0);

                                if (wInvWithInfo.getCircInventory() < 0)
                                    wInvWithInfo.setCircInventory(0);

                                this.pdWearerInventory.lockAndGetUpdateInfo(trans, wInvWithInfo);
                                this.pdWearerInventory.storeInfo(trans, wInvWithInfo);
                                trans.commit();

                                countWINV++;

                                if (wInvWithInfo.getLossChargeDate() != null)
                                {
                                    this.writeToLog(log, ABSUtil.LeftPad("" + wInvWithInfo.getWearerEmployment().getWearer().getCustomer().getNumber(), 10, ' ') +
                                                         ABSUtil.LeftPad("" + wInvWithInfo.getWearerEmployment().getWearer().getWearerNumber(), 15) + "/" +
                                                         ABSUtil.LeftPad("" + wInvWithInfo.getWearerEmployment().getSequenceNumber(), 2, ' ') +
                                                         ABSUtil.LeftPad(wInvWithInfo.getProduct().getCode(), 14, ' ') +
                                                         ABSUtil.LeftPad(wInvWithInfo.getSizeDefinition().getCode(), 10, ' ') +
                                                         ABSUtil.LeftPad(ABSUtil.getDefaultDateFormat().format(wInvWithInfo.getLossChargeDate()), 17, ' ') +
                                                         ABSUtil.LeftPad("" + qty, 11, ' '));
                                }
                                else
                                {
                                    this.writeToLog(log, ABSUtil.LeftPad("" + wInvWithInfo.getWearerEmployment().getWearer().getCustomer().getNumber(), 10, ' ') +
                                                         ABSUtil.LeftPad("" + wInvWithInfo.getWearerEmployment().getWearer().getWearerNumber(), 15) + "/" +
                                                         ABSUtil.LeftPad("" + wInvWithInfo.getWearerEmployment().getSequenceNumber(), 2, ' ') +
                                                         ABSUtil.LeftPad(wInvWithInfo.getProduct().getCode(), 14, ' ') +
                                                         ABSUtil.LeftPad(wInvWithInfo.getSizeDefinition().getCode(), 10, ' ') +
                                                         ABSUtil.LeftPad("" + qty, 11, ' '));
                                }

                            }

                            qty = 0;

                            //Load new
                            wInvWithInfo.setID(wInv.getID());
                            WearerEmployment wEmp = wInv.getWearerEmployment();

                            this.pdWearerInventory.loadInfo(trans, wInvWithInfo);
                            this.pdProduct.loadInfo(trans, wInvWithInfo.getProduct());
                            this.pdSizeDefinition.loadInfo(trans, wInvWithInfo.getSizeDefinition());

                            wInvWithInfo.setWearerEmployment(wEmp);

                            if (uinp.isFreeExtraGarment())
                                wInvWithInfo.setFreeOfChargerQty(wInvWithInfo.getFreeOfChargerQty() - 1);
                            else
                                wInvWithInfo.setCircInventory(wInvWithInfo.getCircInventory() - 1);
                        }

                        prevWInv.setID(wInv.getID());
                    }

                    if (wInvWithInfo.getFreeOfChargerQty() < 0)
                        wInvWithInfo.setFreeOfChargerQty(0);

                    if (wInvWithInfo.getCircInventory() < 0)
                        wInvWithInfo.setCircInventory(0);

                    this.pdWearerInventory.lockAndGetUpdateInfo(trans, wInvWithInfo);
                    this.pdWearerInventory.storeInfo(trans, wInvWithInfo);
                    trans.commit();

                    countWINV++;
                    if (wInvWithInfo.getLossChargeDate() != null)
                    {
                        this.writeToLog(log, ABSUtil.LeftPad("" + wInvWithInfo.getWearerEmployment().getWearer().getCustomer().getNumber(), 10, ' ') +
                                             ABSUtil.LeftPad("" + wInvWithInfo.getWearerEmployment().getWearer().getWearerNumber(), 15) + "/" +
                                             ABSUtil.LeftPad("" + wInvWithInfo.getWearerEmployment().getSequenceNumber(), 2, ' ') +
                                             ABSUtil.LeftPad(wInvWithInfo.getProduct().getCode(), 14, ' ') +
                                             ABSUtil.LeftPad(wInvWithInfo.getSizeDefinition().getCode(), 10, ' ') +
                                             ABSUtil.LeftPad(ABSUtil.getDefaultDateFormat().format(wInvWithInfo.getLossChargeDate()), 17, ' ') +
                                             ABSUtil.LeftPad("" + qty, 11, ' '));
                    }
                    else
                    {
                        this.writeToLog(log, ABSUtil.LeftPad("" + wInvWithInfo.getWearerEmployment().getWearer().getCustomer().getNumber(), 10, ' ') +
                                             ABSUtil.LeftPad("" + wInvWithInfo.getWearerEmployment().getWearer().getWearerNumber(), 15) + "/" +
                                             ABSUtil.LeftPad("" + wInvWithInfo.getWearerEmployment().getSequenceNumber(), 2, ' ') +
                                             ABSUtil.LeftPad(wInvWithInfo.getProduct().getCode(), 14, ' ') +
                                             ABSUtil.LeftPad(wInvWithInfo.getSizeDefinition().getCode(), 10, ' ') +
                                             ABSUtil.LeftPad("" + qty, 11, ' '));
                    }
                }
            }
            catch (IOException ex)
            {
                ExceptionHandlerServer.handle(ex, " ", session, Locale.getDefault());
            }
            finally
            {
                try
                {
                    this.writeToLog(log, ABSUtil.rightPad(res.getString("Total"), 75, ' ') + ABSUtil.LeftPad("" + countUI, 5, ' '));
                    this.writeToLog(log, res.getString("msgTotalInv") + " " + countWINV);

                    if (log != null)
                        log.close();
                }
                catch (Exception ex)
                {
                    ExceptionHandlerServer.handleWithLogOnly(ex, "Error closing file !");
                }
            }
        }

    // return credit items to stock

    /**
     * This method returns credit items (RT RTS).
     * 
     * @param trans       the current transaction
     * @param uniqueItem  the unique item
     * @param workorderID the workorder id
     * @param updateStatusToInProgress set the workorder status to 20 (in progress)
     * @param updateStatusToCompleted set the workorder status to 30 (completed)
     * @param workorderLineID the workorder line id
     * @param qtyReturned the quantity returned
     * @param unique is unique booked in
     * @param srl the stockroom location
     * @param customerRelated is the item customerRelated booked in
     * @param sizeID the size id
     * @param grade the quality grade
     * @param rag rag item from replace credit
     * @param ragReason if there is rag involved the ragReason
     * @throws ServerArchipelException
     */
    public void returnCreditItems(Transaction trans, UniqueItem uniqueItem, long workorderID,
            boolean updateStatusToInProgress, boolean updateStatusToCompleted, long workorderLineID, int qtyReturned,
            boolean unique, StockRoomLocation srl, boolean customerRelated, long sizeID, QualityGrade grade,
            boolean rag, RagReason ragReason) throws ServerArchipelException {
        Date today = new Date(System.currentTimeMillis());
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        
        // Load WorkOrder
        WorkOrder wo = new WorkOrder(workorderID);
        pdWorkOrder.load(trans, wo);
        pdCustomer.loadInfo(trans, wo.getCustomer());
        pdCurrency.loadInfo(trans, wo.getCustomer().getCurrency());
        
        // Update WorkOrder Status if needed
        if (updateStatusToCompleted) {
            long statusID = AppServer.getInstance().getStatusID("WO", "30", session.getLocale());
            wo.setStatus(new Status(statusID));
            wo.setCompletionDate(today);
            pdWorkOrder.store(trans, wo);
        } else if (updateStatusToInProgress) {
            long statusID = AppServer.getInstance().getStatusID("WO", "20", session.getLocale());
            wo.setStatus(new Status(statusID));
            pdWorkOrder.store(trans, wo);
        }

        // Update WorkOrderLine Quantity returned
        WorkOrderLine wol = new WorkOrderLine(workorderLineID);
        pdWorkOrderLine.load(trans, wol);
        wol.setQuantityReturned(wol.getQuantityReturned() + qtyReturned);
        if (wol.getQuantityReturned() == wol.getQuantityToBeCredited())
            wol.setCompletionDate(today);
        pdWorkOrderLine.store(trans, wol);
        
        // Get the invoice business unit
        long invoiceBU = pdCustomerActivities.getInvoiceBUForCustProduct(trans, wo.getCustomer().getID(), wol
                .getProduct().getID(), session.getCurrentBusinessUnit().getID());
        if (invoiceBU == -1)
            invoiceBU = pdCustomerActivities.getInvoiceBUForCustProduct(trans, wo.getCustomer().getID(), wol
                    .getProduct().getID(), -1L);
        if (invoiceBU == -1)
            invoiceBU = wo.getCustomer().getDefaultBU().getID();
        
        // Book in salesHistory
        GarmentSalesHistory gsh = new GarmentSalesHistory();
        gsh.setProcessBusinessUnit(session.getCurrentBusinessUnit());
        gsh.setInvoiceBusinessUnit(new BusinessUnit(invoiceBU));
        gsh.setCustomer(wo.getCustomer());
        gsh.setDepartment(wo.getDistributionPoint().getDepartment());
        gsh.setDistributionPoint(wo.getDistributionPoint());
        gsh.setProduct(wol.getProduct());
        gsh.setSizeDefinition(wol.getSizeDefinition());
        if (unique) {
            gsh.setQualityGrade(uniqueItem.getUniqueItemFixedInfo().getQualityGrade());
            gsh.setUniqueItem(uniqueItem);
            gsh.setQuantity(-1);
            gsh.setPrimaryID(uniqueItem.getPrimaryID());
        } else {
            gsh.setQualityGrade(wol.getRequestedGrade());
            gsh.setQuantity(-qtyReturned);
        }
        if (srl != null) {
            gsh.setStockRoom(srl.getStockRoom());
        }
        gsh.setSalesdate(timestamp);
        gsh.setCustomerRelated(customerRelated);
        gsh.setResValPercentage(100.0);
        gsh.setSalesPrice(wol.getSalesPrice());
        gsh.setStatus(1);
        gsh.setYear(ABSUtil.getYearNumber(today));
        gsh.setWeek(ABSUtil.getWeekNumber(today));
        gsh.setDay(ABSUtil.getABSDayOfWeek(today));
        gsh.setCurrency(wo.getCustomer().getCurrency());
        gsh.setAmount(ABSUtil.round(qtyReturned * wol.getSalesPrice(), wo.getCustomer().getCurrency()
                .getInvoiceAmountDecimals()));
        gsh.setWorkOrderLine(wol);
        gsh.setReasonCode(wol.getReasonCode());
        pdGarmentSalesHistory.create(trans, gsh);

        // Prepare RaggedItem when necessary
        RaggedItem ragitem = null;
        if (rag && uniqueItem != null) {
            ragitem = uniqueItem.makeRaggedItem(ragReason);
            if (uniqueItem instanceof UniqueItemPool) {
                if (((UniqueItemPool) uniqueItem).getDistributionPoint() != null) {
                    ragitem.setDistributionPointLink(new DistributionPointLink(((UniqueItemPool) uniqueItem)
                            .getDistributionPoint().getID()));
                }
                if (uniqueItem.getLastDistributionPoint() != null) {
                    ragitem.setLastDistributionPointLink(((UniqueItemPool) uniqueItem).getLastDistributionPointLink());
                }
            }
            ragitem.setReasonCode(wol.getReasonCode());
        }

        // handle unique item
        if (uniqueItem != null && !rag) {
            uniqueItem.setCustomerOwned(false);
            if (customerRelated)
                uniqueItem.setRelatedCustomer(pdCustomer.getCustomerRelatedInfo(trans, wo.getCustomer().getID()));
            else
                uniqueItem.setRelatedCustomer(null);
            uniqueItem.setPrevStatus(uniqueItem.getStatus());
            uniqueItem.setStatus(getStatus("10"));
            uniqueItem.setPrevStay(uniqueItem.getStay());
            uniqueItem.setStayChangeDate(timestamp);
            uniqueItem.setStay(new Stay(AppServer.getInstance().getStayID(1, 10, session.getLocale())));
            uniqueItem.setLastScanDate(timestamp);
            uniqueItem.setPoolItem(0);
            if (uniqueItem instanceof UniqueItemPool) {
                UniqueItemPool uinp = (UniqueItemPool) uniqueItem;
                if (uinp.getDistributionPoint() != null) {
                    uinp.setLastDistributionPointLink(new DistributionPointLink(uinp.getDistributionPoint().getID()));

                }
                uinp.setDistributionPoint(null);
            }
            uniqueItem.setSizeDefinition(new SizeDefinition(sizeID));
            uniqueItem.setItemInfoUpdateDate(today);
            uniqueItem.getUniqueItemFixedInfo().setLastOnStockDate(today);
            uniqueItem.getUniqueItemFixedInfo().setQualityGrade(grade);
            uniqueItem.getUniqueItemFixedInfo().setReasonCode(wol.getReasonCode());
            uniqueItem.getUniqueItemFixedInfo().setStockRoomLocation(srl);

            pdUniqueItem.store(trans, uniqueItem);
        }
        
        // Make Scan
        long transactionTypeID = AppServer.getInstance().getTransactionTypeID("53", session.getLocale());
        if (uniqueItem != null) {
            Scan scan = new Scan();
            scan.setBusinessUnit(session.getCurrentBusinessUnit());
            scan.setPrimaryID(uniqueItem.getPrimaryID());
            scan.setUniqueItemLink(new UniqueItemLink(uniqueItem.getID()));
            scan.setScanTimestamp(timestamp);
            scan.setCustomerLink(new CustomerLink(wo.getCustomer().getID()));
            scan.setDistributionPointLink(new DistributionPointLink(wo.getDistributionPoint().getID()));
            scan.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
            scan.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));
            if (!rag) {
                scan.setStay(uniqueItem.getStay());
                scan.setStatus(uniqueItem.getStatus());
                scan.setPrevStay(uniqueItem.getPrevStay());
            } else {
                scan.setStay(new Stay(AppServer.getInstance().getStayID(1, 10, session.getLocale())));
                scan.setStatus(getStatus("40"));
                scan.setPrevStay(uniqueItem.getStay());
            }
            scan.setScanStation(session.getWorkstationCode());
            scan.setTransactionType(new TransactionType(transactionTypeID));
            scan.setReasonCode(wol.getReasonCode());
            scan.setCustomerOwned(false);
            scan.setQualityGrade(grade);
            scan.setYear(ABSUtil.getYearNumber(today));
            scan.setWeek(ABSUtil.getWeekNumber(today));
            scan.setDayNo(ABSUtil.getABSDayOfWeek(today));
            pdScan.create(trans, scan);
        }
        if (rag && uniqueItem != null) {
            pdUniqueItem.remove(trans, uniqueItem.getID());
            pdRaggedItem.create(trans, ragitem);
        }

        // Update stock if required
        if (!rag && wol.getProduct().isRecordPassiveStock()) {
            if (uniqueItem != null) {
                updateStockQuantityForReturnToStock(trans, uniqueItem, transactionTypeID, workorderLineID);
            } else {
                ArrayList locations = new ArrayList();
                locations.add(srl);
                updateStockQuantityForReturnToStockNonUnique(trans, customerRelated, wo.getCustomer().getID(), srl
                        .getStockRoom().getID(), wol.getProduct().getID(), wol.getSizeDefinition().getID(), grade
                        .getID(), wol.getID(), transactionTypeID, qtyReturned, wol.getReasonCode(), null, locations);
            }
        }

    }

    // ------------------------------------------------------------------------------
    /**
     * Method for moving a unique garment to a wearer of another customer.
     * 
     * @param Transaction trans active transaction.
     * @param long uniqueItemID the id of the item to be moved.
     * @param long customerID id of the customer to which the item is to be moved.
     * @param boolean temporary keep the original employment and inventory on the item.
     * @throws ServerArchipelException an exception that can occur
     */
    public void moveGarmentToAnotherCustomer(Transaction trans, long uniqueItemID, long customerID, boolean temporary)
            throws ServerArchipelException {

        // Prepare UniqueItemNonPool for processing
        UniqueItemNonPool uinp = new UniqueItemNonPool(uniqueItemID);
        pdUniqueItem.loadInfo(trans, uinp);
        pdUniqueItemNonPool.loadInfo(trans, uinp);
        UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uinp.getID());
        pdUniqueItemFixedInfo.loadInfo(trans, uif);
        if (uif.getQualityGrade() != null)
            pdQualityGrade.loadInfo(trans, uif.getQualityGrade());
        uinp.setUniqueItemFixedInfo(uif);

        // Find Employment to move garment to
        long wearernr = pdWearer.getMaxWearerActive(trans, customerID);
        long wearerID = 0l;
        try {
            wearerID = HelperService.getIDByCode(trans, "WEARER", "WEARER_ID", "CUSTOMER_ID", Long.valueOf(customerID),
                    "WEARERNUMBER", Long.valueOf(wearernr));
        } catch (ExhaustedResultSetException e2) {
            throw new ServerArchipelException(res.getString("msgNoWearer"));
        }
        WearerInventory wi = pdWearerInventory.getFirstWearerInventory(trans, wearerID, uinp.getProduct().getID(), uinp
                .getSizeDefinition().getID());

        // Create new Inventory line in new Employment if necessary
        if (wi == null) {
            // Take the first Employment of the new Wearer
            ArrayList employments = pdWearerEmployment.loadAll(trans, wearerID);

            wi = new WearerInventory();
            wi.setWearerEmployment((WearerEmployment) employments.get(0));
            wi.setProduct(uinp.getProduct());
            wi.setSizeDefinition(uinp.getSizeDefinition());
            wi.setFinishingMethod(uinp.getFinishingMethod());
            wi.setChangesPerWeek(1);
            wi.setCircInventory(1);
            wi.setMaxInventory(1);
            wi.setDateActive(new Date(System.currentTimeMillis()));
            wi.setDateInActive(ABSUtil.getABSMaxDate());
            wi.setPersonalizedGarment(true);

            pdWearerInventory.create(trans, wi);

        } else {
            // Increase inventory in new Employment
            wi.setCircInventory(wi.getCircInventory() + 1);
            wi.setMaxInventory(wi.getMaxInventory() + 1);
            pdWearerInventory.store(trans, wi);
        }

        // Subtract inventory in old Employment
        pdWearerInventory.loadInfo(trans, uinp.getWearerInventory());
        uinp.getWearerInventory().setCircInventory(uinp.getWearerInventory().getCircInventory() - 1);
        if (uinp.getWearerInventory().getCircInventory() < 0)
            uinp.getWearerInventory().setCircInventory(0);
        uinp.getWearerInventory().setMaxInventory(uinp.getWearerInventory().getMaxInventory() - 1);
        if (uinp.getWearerInventory().getMaxInventory() < 0)
            uinp.getWearerInventory().setMaxInventory(0);
        pdWearerInventory.store(trans, uinp.getWearerInventory());

        // Update WearerInventory link at UniqueItem (and related
        // records) to point at the new WearerInventory

        // When temporary, remember the original Employment and Inventory on the item
        if (temporary) {
            uinp.setOriginalWearerEmployment(uinp.getWearerEmployment());
            uinp.setOriginalWearerInventory(uinp.getWearerInventory());
            uinp.setMovedDate(new Date(System.currentTimeMillis()));
        } else {
            uinp.setOriginalWearerEmployment(null);
            uinp.setOriginalWearerInventory(null);
            uinp.setMovedDate(null);
        }

        uinp.setWearerEmployment(wi.getWearerEmployment());
        pdWearerEmployment.loadInfo(trans, uinp.getWearerEmployment());
        uinp.setWearerInventory(wi);
        pdUniqueItemNonPool.storeInfo(trans, uinp);

        // Insert Scan (transaction type 88, moved to other customer)
        uinp.getWearerEmployment().getWearer().setCustomer(pdCustomer.getCustomerMinimalInfo(trans, customerID));
        Scan scan = uinp.makeScan(session.toUserSession(), AppServer.getInstance().getTransactionTypeID("88",
                session.getLocale()));
        pdScan.create(trans, scan);

    }

    // ------------------------------------------------------------------------------
    /**
     * Method to receive the items from a dismounting work order.
     * 
     * @param Transaction trans active transaction.
     * @param UniqueItem uniqueitem complete item.
     * @param int normLifeTime the normal lifetime of the product.
     * @param WorkOrder workOrder the dismounting work order.
     * @param long wolID object code of the work order line.
     * @param long qualityGradeID object code of the quality grade.
     * @param boolean isCustomerRelated is the item customer related.
     */
    public void receiveItemsFromDismountingOrderUnique(Transaction trans, UniqueItem uniqueitem, int normLifeTime,
            WorkOrder workOrder, long wolID, long qualityGradeID, boolean isCustomerRelated)
            throws ServerArchipelException, ScanException {

        Date currentDate = new Date(System.currentTimeMillis());
        BusinessUnit oldBusinessUnit = uniqueitem.getBusinessUnit();
        long transactionTypeID = 0;

        if (uniqueitem.getPrevStatus() != null) {
            pdStatus.loadInfo(trans, uniqueitem.getPrevStatus());
            if (uniqueitem.getPrevStatus().getCode().equals("30")) {
                transactionTypeID = AppServer.getInstance().getTransactionTypeID("16", session.getLocale());
            }
        } else {
            transactionTypeID = AppServer.getInstance().getTransactionTypeID("15", session.getLocale());
        }

        fillUniqueItemForDismounting(uniqueitem, workOrder, isCustomerRelated);
        uniqueitem.getUniqueItemFixedInfo().setQualityGrade(new QualityGrade(qualityGradeID));
        uniqueitem.getUniqueItemFixedInfo().setLastOnStockDate(currentDate);

        uniqueitem.getUniqueItemFixedInfo().setDaysInCircPrevIssue(
                uniqueitem.getUniqueItemFixedInfo().getDaysInCircPrevIssue()
                        + ABSUtil.getDaysBetween(uniqueitem.getUniqueItemFixedInfo().getLastIssueDate(), currentDate));

        UniqueItemRoute uir = new UniqueItemRoute(uniqueitem.getID());
        try {
            pdUniqueItemRoute.loadInfo(trans, uir, false);
            uniqueitem.setUniqueItemRoute(uir);
        } catch (Exception e) {
            uniqueitem.setUniqueItemRoute(null);
        }
        if (uniqueitem.getUniqueItemRoute() != null)
            pdUniqueItemRoute.remove(trans, uniqueitem.getID());
        ArrayList flags = pdUniqueItemFlag.loadAll(trans, uniqueitem.getID(), false);
        if (flags != null) {
            Iterator it = flags.iterator();
            while (it.hasNext()) {
                UniqueItemFlag flag = (UniqueItemFlag) it.next();
                flag.setDbFlag('D');
            }
            uniqueitem.setAllUniqueItemFlags(flags);
        }
        pdUniqueItem.store(trans, uniqueitem);

        Scan scan = fillScanForDismounting(uniqueitem, workOrder, transactionTypeID);
        pdScan.create(trans, scan);

        // delete all deliveryscans for an item.
        pdDeliveryScan.deleteAllDeliveryScansConectedToUniqueItem(trans, uniqueitem.getID());

        OutOfCirculationHistory history = fillOutOfCirculationHistoryForDismounting(trans, uniqueitem, workOrder,
                oldBusinessUnit, normLifeTime);

        if (history != null) {
            pdOutOfCirculationHistory.create(trans, history);
            history.setChargeType(2);
            boolean chargeCustomer = pdCustomer.isCustomerChargeRestockingFee(trans, history.getCustomer().getID());
            if (history.getReasonCode().isChargeRestockingFee() && chargeCustomer) {
                history.setStatus(0);
            } else
                history.setStatus(1);
            pdOutOfCirculationHistory.create(trans, history);
        }

        // Update passive stock if required
        long stockTransactionID = -1l;
        int value = ServerMgr.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "MAG");
        switch (value) {
        case 0: // ok
            if (pdProduct.isRecordPassiveStock(trans, uniqueitem.getProduct().getID())) {
                stockTransactionID = updateStockQuantityForReturnToStock(trans, uniqueitem, transactionTypeID);
            }
            break;
        // case 1: not valid, log only
        case 1:
            ExceptionHandlerServer.handleWithLogOnly(new Exception("Licence for stockroom has expired !"),
                    "Licence stockroom");
            break;
        }

        // update workorderline
        WorkOrderLine wol = new WorkOrderLine(wolID);
        pdWorkOrderLine.loadInfo(trans, wol);
        wol.setQuantityReturned(wol.getQuantityReturned() + 1);
        pdWorkOrderLine.store(trans, wol);
        // update workorder status
        WorkOrder wo = wol.getWorkOrder();
        pdWorkOrder.loadInfo(trans, wo);
        long statusMOCompleted = AppServer.getInstance().getStatusID("MO", "30", session.getLocale());
        if (wo.getStatus().getID() != statusMOCompleted) {
            long statusMoInProgress = AppServer.getInstance().getStatusID("MO", "20", session.getLocale());
            wo.setStatus(new Status(statusMoInProgress));
            pdWorkOrder.store(trans, wo);
        }

        // workorderline -> stockrooms.workorder.workorderStockmovement
        if (stockTransactionID > 0) {
            stockRoomService.createOrStoreWorkOrderStockTransaction(trans, stockTransactionID, wol.getID(), 1L);
        }

    }

    // ------------------------------------------------------------------------------
    /**
     * Method to receive the non unique items from a dismounting work order.
     * 
     * @param Transaction trans active transaction.
     * @param WorkOrder workOrder the dismounting work order.
     * @param WorkOrderLine workOrderLine the work order line.
     * @param int normLifeTime the normal lifetime of the product.
     * @param boolean isCustomerRelated are the items customer related.
     * @param ReasonCode reasonCode the reason code.
     * @param long qualityGradeID object code of the quality grade.
     * @param ArrayList stockRoomLocations the stockroom locations.
     * @param int quantity the quantity received.
     */
    public void receiveItemsFromDismountingOrderNonUnique(Transaction trans, WorkOrder workOrder,
            WorkOrderLine workOrderLine, int normLifeTime, boolean isCustomerRelated, ReasonCode reasonCode,
            long qualityGradeID, ArrayList stockRoomLocations, int quantity) throws ServerArchipelException,
            ScanException {

        OutOfCirculationHistory history = null;
        StockRoomLocation srl = null;
        long statusMOCompleted = AppServer.getInstance().getStatusID("MO", "30", session.getLocale());

        if (stockRoomLocations != null && stockRoomLocations.size() > 0)
            srl = (StockRoomLocation) stockRoomLocations.get(0);

        history = fillOutOfCirculationHistoryForDismountingNU(trans, workOrder, workOrderLine, normLifeTime,
                reasonCode, qualityGradeID, srl, quantity);
        if (history != null) {
            pdOutOfCirculationHistory.create(trans, history);
            history.setChargeType(2);
            boolean chargeCustomer = pdCustomer.isCustomerChargeRestockingFee(trans, history.getCustomer().getID());
            if (history.getReasonCode().isChargeRestockingFee() && chargeCustomer) {
                history.setStatus(0);
            } else
                history.setStatus(1);
            pdOutOfCirculationHistory.create(trans, history);
        }

        // Update stock if required
        int value = ServerMgr.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "MAG");
        long transactionTypeID;
        switch (value) {
        case 0: // ok
            if (pdProduct.isRecordPassiveStock(trans, workOrderLine.getProduct().getID()) && srl != null
                    && srl.getStockRoom() != null) {

                transactionTypeID = AppServer.getInstance().getTransactionTypeID("15", session.getLocale());

                // Update quantity returned
                pdWorkOrderLine.loadInfo(trans, workOrderLine);
                workOrderLine.setQuantityReturned(workOrderLine.getQuantityReturned() + quantity);
                pdWorkOrderLine.store(trans, workOrderLine);
                boolean stockTransactionDelayed = statusMOCompleted != workOrder.getStatus().getID();
                // Update stock
                updateStockQuantityForReturnToStockNonUnique(trans, isCustomerRelated, workOrder.getCustomer().getID(),
                        srl.getStockRoom().getID(), workOrderLine.getProduct().getID(), workOrderLine
                                .getSizeDefinition().getID(), qualityGradeID, workOrderLine.getID(), transactionTypeID,
                        quantity, reasonCode, Boolean.valueOf(stockTransactionDelayed), stockRoomLocations);
            }
            break;
        // case 1: not valid, log only
        case 1:
            ExceptionHandlerServer.handleWithLogOnly(new Exception("Licence for stockroom has expired !"),
                    "Licence stockroom");
            break;
        }

        // update workorder status 20
        pdWorkOrder.loadInfo(trans, workOrder);
        if (workOrder.getStatus().getID() != statusMOCompleted) {
            long statusMoInProgress = AppServer.getInstance().getStatusID("MO", "20", session.getLocale());
            workOrder.setStatus(new Status(statusMoInProgress));
            pdWorkOrder.store(trans, workOrder);
        }
    }

    // ------------------------------------------------------------------------------
    /**
     * Undo Outscan (OC) with default arguments.
     */
    public int undoOutscanSortBatch(Transaction trans, String idCode) throws ServerArchipelException {
        return undoOutscanSortBatch(trans, idCode, null, 0);
    }

    // ------------------------------------------------------------------------------
    /**
     * Undo Outscan (OC) with default arguments.
     */
    public int undoOutscanSortBatch(Transaction trans, String idCode, Timestamp scanTime,
            boolean isOverAllUniqueGarmentID) throws ServerArchipelException {
        return undoOutscanSortBatch(trans, idCode, scanTime, isOverAllUniqueGarmentID, 0);
    }

    /**
     * Undo Outscan (OC) with default arguments.
     */
    public int undoOutscanSortBatch(Transaction trans, String idCode, int outScanNoDelivery)
            throws ServerArchipelException {
        return undoOutscanSortBatch(trans, idCode, null, outScanNoDelivery);
    }

    /**
     * Undo Outscan (OC) with default arguments.
     */
    public int undoOutscanSortBatch(Transaction trans, String idCode, Timestamp scanTime, int outScanNoDelivery)
            throws ServerArchipelException {
        return undoOutscanSortBatch(trans, idCode, scanTime, false, outScanNoDelivery);
    }

	public int undoOutscanSortBatch(Transaction trans, String idCode, Timestamp scanTime, boolean isOverAllUniqueGarmentID, int outScanNoDelivery) throws ServerArchipelException {
		return undoOutscanSortBatch(trans, idCode, scanTime, isOverAllUniqueGarmentID, outScanNoDelivery, true);
	}

	
	public int undoOutscanSortBatch(Transaction trans, String idCode, Timestamp scanTime, boolean isOverAllUniqueGarmentID, int outScanNoDelivery, boolean fromOSB) throws ServerArchipelException {		
		return undoOutscanSortBatch(trans, idCode, scanTime, isOverAllUniqueGarmentID, outScanNoDelivery, fromOSB, -1);
	}

	
	public int undoOutscanSortBatch(Transaction trans, String idCode, Timestamp scanTime, boolean isOverAllUniqueGarmentID, int outScanNoDelivery, boolean fromOSB, int scanType) throws ServerArchipelException {
		UniqueItem currentUniqueItem = this.getCurrentUniqueItem(idCode);
		int retVal = 0;
		
		if (currentUniqueItem == null) {
			if (session.getCurrentBusinessUnit() != null) {
				currentUniqueItem = getUniqueItemByIDCode(trans, session.getCurrentBusinessUnit().getID(), idCode, true, isOverAllUniqueGarmentID);
			} else {
				currentUniqueItem = getUniqueItemByIDCode(trans, -1L, idCode, true, true);
			}
		}

		// Reload UniqueItemFixedInfo
		UniqueItemFixedInfo uif = new UniqueItemFixedInfo(currentUniqueItem.getID());
		pdUniqueItemFixedInfo.loadInfo(trans, uif);
		currentUniqueItem.setUniqueItemFixedInfo(uif);

		boolean scanByRoute = ((plantProcess == null) ? isScanByRoute() : false);

		if (scanByRoute) {
			UniqueItemRoute uir = new UniqueItemRoute(currentUniqueItem.getID());
			try {
				pdUniqueItemRoute.loadInfo(trans, uir, false);
				currentUniqueItem.setUniqueItemRoute(uir);
			} catch (Exception ex) {
				currentUniqueItem.setUniqueItemRoute(new UniqueItemRoute(0));//SETS A ZERO
			}

		}
		
		if ((currentUniqueItem instanceof UniqueItemNonPool) && (((UniqueItemNonPool) currentUniqueItem).getWearerEmployment() != null)) {
			pdWearerEmployment.loadRelatedInfo(trans, ((UniqueItemNonPool) currentUniqueItem).getWearerEmployment());
		}
		
		// If the item is not on the expected stay no further processing is needed
		long stayID = AppServer.getInstance().getStayID(1, 20, session.getLocale());
		if (currentUniqueItem.getStay().getID() != stayID) {
			return 1;
		}

		Date today = new Date(System.currentTimeMillis());
		Date deliveryDate = pdDeliveryScan.getDeliveryDateForDeliveryNoteOnDeliveryScans(trans, currentUniqueItem.getID(), currentUniqueItem.getBusinessUnit().getID());
		
		if (deliveryDate != null) {
			if(ABSUtil.compareSQLDates(deliveryDate, today) < 0)
				return 0;
			
			String scanAction = null;
			
			switch(scanType)
			{
			case 3: scanAction = " repair "; break;
			case 4: scanAction = " rewash "; break;
			case 25: scanAction = " treatment "; break;
			default: scanAction = " replacement ";
			}
			
			boolean bnl = false;
			
			try {
				bnl = AppServer.getInstance().getDatabaseCode().equals("BNL");
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
				bnl = false;
			}
			
			if (bnl) {
				return 2;
			} else {
				throw new ServerArchipelException(res.getString("msgOutscanItemOnPackingNote1") + scanAction + res.getString("msgOutscanItemOnPackingNote2"));
			}
		}
		
		/* Delete last outscan from OSB, Repair or Treatment processing based on fromOSB */
		deleteOrUpdateDeliveryScansOutscanSortBatch(trans, scanTime, outScanNoDelivery, fromOSB, scanType, currentUniqueItem);
		
		pdScan.deleteCancelledScanFromOSB(trans, currentUniqueItem.getID());

		// Get Product for optima processing
		pdProduct.loadInfo(trans, currentUniqueItem.getProduct());
		createOptimaHistory(trans, currentUniqueItem.getProduct(), 1.0, false);

		currentUniqueItem.setStay(currentUniqueItem.getPrevStay());
		currentUniqueItem.setLastOutScanDate(m_lastoutscandate);
		currentUniqueItem.setPlannedDeliveryDate(m_planneddeliverydate);
		
		// Remove the washes that were added by the outscan
		if (m_increaseWashes) {
			currentUniqueItem.setWashesTotal(currentUniqueItem.getWashesTotal() - 1);
			((UniqueItemNonPool) currentUniqueItem).setWashesThisIssue(((UniqueItemNonPool) currentUniqueItem).getWashesThisIssue() - 1);
		}

		pdUniqueItem.storeInfo(trans, currentUniqueItem);
		pdUniqueItem.load(trans, currentUniqueItem);

		if (m_increaseWashes) {
			pdUniqueItemNonPool.storeInfo(trans, (UniqueItemNonPool) currentUniqueItem);
		}

		try {
			if(scanTime == null) // scanTime can be null
				processOutScan(trans, currentUniqueItem, null, false, true, null, new Timestamp(System.currentTimeMillis() - 1000), 0, 22);
			else
				processOutScan(trans, currentUniqueItem, null, false, true, null, scanTime, 0, 22);
		} catch (NoDataFoundException ex1) {
			return 1;
		}

		addUI(currentUniqueItem);

		if (retVal != 0) {
			return retVal;
		}

		return 0;
	}

	private void deleteOrUpdateDeliveryScansOutscanSortBatch(Transaction trans, Timestamp scanTime, int outScanNoDelivery, boolean fromOSB, int scanType, UniqueItem currentUniqueItem)	throws ServerArchipelException {
		boolean isFromStock = pdDeliveryScan.isFromStock(trans, currentUniqueItem.getID());
		
		if (fromOSB) {
			pdDeliveryScan.deleteOrUpdateDeliveryScansFromOutscanSortBatch(trans, currentUniqueItem.getID(), scanTime, outScanNoDelivery);
		}
		else {
			pdDeliveryScan.deleteOrUpdateDeliveryScansFromRepairOrTreatmentScan(trans, currentUniqueItem.getID(), outScanNoDelivery,
					currentUniqueItem.getBusinessUnit().getID());
		}
		
		if ((scanType == 4 || scanType == 3 || scanType == 6 || scanType == -1) && isFromStock) {
			currentUniqueItem.setDeliveryFromStock(true);
		}
	}

	
	public void clearActiveStockLocationsAlternativeProcedure(Transaction trans, long routeControlID) throws ServerArchipelException {
		// retrieve all the records for a specific route where the items is not scanned for the alternative procedure
		ArrayList aSDDForAlternativeProcedures = pdActiveStockDelivery.getAllForActiveOutscanAlternativeProcedure(trans, routeControlID);
		
		if (aSDDForAlternativeProcedures == null || aSDDForAlternativeProcedures.size() == 0) {
			return;
		}
		
		Iterator it = aSDDForAlternativeProcedures.iterator();
		while (it.hasNext()) {
			// get first record and retrieve the items with the uniqueid
			ActiveStockDeliveryDetail asdd = (ActiveStockDeliveryDetail) it.next();
			pdActiveStockDelivery.load(trans, asdd.getActiveStockDelivery());
			UniqueItem uniqueItem = getUniqueItemByIDCode(trans, session.getCurrentBusinessUnit().getID(), asdd.getUniqueID(), true);
			UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
			pdUniqueItemFixedInfo.loadInfo(trans, uif);
			uniqueItem.setUniqueItemFixedInfo(uif);
			
			pdStatus.loadInfo(trans, uniqueItem.getStatus()); // Get status
			pdStay.loadInfo(trans, uniqueItem.getStay()); // Get stay
			
			UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());
			try {
				pdUniqueItemRoute.loadInfo(trans, uir, false);
				uniqueItem.setUniqueItemRoute(uir);
			} catch (Exception err) {
				uniqueItem.setUniqueItemRoute(null);
			}
			
			if (uniqueItem.getUniqueItemRoute() == null) {
				uir = new UniqueItemRoute(0);
				uniqueItem.setUniqueItemRoute(uir);
			}
			
			setActiveStockOutscanDelivery(asdd.getActiveStockDelivery(), null, null);
			
			this.processActiveStockOutScan(trans, (UniqueItemPool)uniqueItem, null, true, true, true);
		}
		
		// sets the flag ACTIVESTOCKCOMPLETED in the routecontrol header for the update to be completed
		pdRouteControl.updateColumn(trans, "ROUTECONTROL", "ROUTECONTROL_ID", Long.valueOf(routeControlID), "ACTIVESTOCKCOMPLETED", "Y", Types.VARCHAR);
		trans.commit();
	}

	public void undoStockReceptionUnique(Transaction trans, long stockRoomID, UniqueItem uniqueitem, ReceiveInStockHistory receiveInStockHistory,
			PurchaseOrderLine purchaseOrderLine) throws ServerArchipelException {
		/* Get the purchase order line to check on the remaining quantity to receive */
		long purchaseOrderLineID = purchaseOrderLine.getID();
		long time = System.currentTimeMillis();
		long ragReasonDefaultID = -1;
		long rcDefaultID = -1;

		try {
			ragReasonDefaultID = HelperService.getIDByCode(trans, "RAGREASON", "DEFAULTREASONUNDORECEIVEPO", "RAGREASON_ID", "Y");
		} catch (Exception sae) {
			throw new ServerArchipelException(res.getString("msgDefaultRagReasonStockReceptionNotFound"));
		}
		try {
			rcDefaultID = HelperService.getIDByCode(trans, "REASONCODE", "DEFAULTREASONUNDORECEIVEPO", "REASONCODE_ID", "Y");
		} catch (Exception re) {
			throw new ServerArchipelException(res.getString("msgDefaultReasonStockReceptionNotFound"));
		}
		/* Get Default stockroom linked to the purchase order header linked to the purchase order line linked to the unique item */
		stockRoomID = HelperService.getIDByCode(trans, "PURCHASEORDERHEADER", "PURCHASEORDERHEADER_ID", "STOCKROOM_ID", Long.valueOf(purchaseOrderLine.getPurchaseOrderHeader().getID()));
		
		RaggedItem rag = uniqueitem.makeRaggedItem(new RagReason(ragReasonDefaultID));
		rag.setReasonCode(new ReasonCode(rcDefaultID));
		// Getting the TransactionTypeID for the TransactionType with code 102
		long transactionTypeID = AppServer.getInstance().getTransactionTypeID("102", session.getLocale());
		Scan scan = uniqueitem.makeScan(session.toUserSession(), transactionTypeID);

		pdUniqueItem.remove(trans, uniqueitem.getID());
		pdRaggedItem.create(trans, rag);

		scan.setUniqueItemLink(new UniqueItemLink(rag.getID()));
		scan.setTransactionType(new TransactionType(transactionTypeID));
		scan.setStatus(new Status(AppServer.getInstance().getStatusID("UI", "40", session.getLocale())));
		scan.setReasonCode(rag.getReasonCode());

		pdScan.create(trans, scan);

		OutOfStockHistory history = null;
		StockReservationPerGrade srg = null;

		long srlID = -1;
		if (uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
			srlID = uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getID();
		} else {
			String[] fieldNames = { "STOCKROOM_ID", "ROWCODE", "LOCATIONCODE" };
			Object[] values = { receiveInStockHistory.getStockRoom().getID(), receiveInStockHistory.getRowCode(), receiveInStockHistory.getLocationCode() };
			srlID = HelperService.getIDByCode(trans, "STOCKROOMLOCATION", "STOCKROOMLOCATION_ID",
					fieldNames.length, fieldNames, values);
			// Load the stockroomlocation found for the received item
			StockRoomLocation srl = new StockRoomLocation(srlID);
			pdStockRoomLocation.loadInfo(trans, srl);
		}
		
		history = uniqueitem.makeOutOfStockHistory(session.getCurrentBusinessUnit(), rag.getRagReason());
		history.setReasoncode(uniqueitem.getUniqueItemFixedInfo().getReasonCode());
		history.setReasoncode(rag.getReasonCode());
		history.setStockroom(new StockRoom(stockRoomID));

		// Get stockdefinition per item ID
		long sdiID = stockRoomService.createOrGetStockDefinitionPerItem(trans, stockRoomID, uniqueitem.getProduct().getID(), uniqueitem.getSizeDefinition().getID(),
				(uniqueitem.getRelatedCustomer() == null ? -1 : uniqueitem.getRelatedCustomer().getID()), uniqueitem.isCustomerOwned(), true);
		// Get stockreservationpergrade ID
		long srgID = stockRoomService.createOrGetStockReservationPerGrade(trans, sdiID, uniqueitem.getUniqueItemFixedInfo().getQualityGrade().getID(), true);
		srg = new StockReservationPerGrade(srgID);

		long stockQuantityID = -1;
		long stockTransactionID = -1;
		// Create or retrieve stockquantity based on stockreservationpergradeid and stockroomlocationid 
		stockRoomService.createOrStoreStockQuantity(trans, srg.getID(), srlID, -1, true);

		// Create stocktransaction
		stockTransactionID = stockRoomService.createOrStoreStockTransaction(trans, srg.getID(), 
																			rag.getReasonCode().getID(), -1, true, transactionTypeID, false, new Date(time), 
																			new Timestamp(time), srlID, -1, 0, 0, null, 0, 0.0, rag.getID());

		pdStockTransaction.updateStockTransaction(trans, stockTransactionID, transactionTypeID, srg.getID(), purchaseOrderLine.getPurchaseOrderHeader().getPurchaseOrderNumber(),
				purchaseOrderLine.getPurchaseOrderHeader().getPurchaseorderType() == 0 ? 2 : 1);
		// get the purchaseorderline remaining quantity
		long m_pol_RemainingQty =	purchaseOrderLine.getQuantityOrdered() - purchaseOrderLine.getQuantityReceived() - purchaseOrderLine.getQuantityCancelled();
		try {
			m_pol_RemainingQty = HelperService.getIDByCode(trans, "PURCHASEORDERLINE", "PURCHASEORDERLINE_ID", "QUANTITYORDERED - QUANTITYRECEIVED", Long.valueOf(purchaseOrderLineID));
		} catch (ExhaustedResultSetException ndfe) {
			ExceptionHandlerServer.addToLog("ScanProcedures.undoStockReceptionUnique, purchaseOrderLineID=" + purchaseOrderLineID + ", stacktrace:\n" +
					ABSUtil.getPrintStackTrace(0, -1));
			m_pol_RemainingQty = 0;
		}
		
		// Update purchaseorderstocktransaction
		if (purchaseOrderLineID > 0 && stockTransactionID != -1) {
			stockRoomService.createOrStorePurchaseOrderStockTransaction(trans, stockTransactionID, purchaseOrderLineID, -1,
					(String) HelperService.getObjectByCode(trans, "receiveInStockHistory", "supplierdelnotenumber", 1,
							new String[] { "receiveInStockHistory_id" }, new Object[] { receiveInStockHistory.getID() }));
			pdPurchaseOrderLine.updateQuantity(trans, purchaseOrderLineID, "quantityReceived", -1);
		}
		// Subtract the value for the SRG if FIFO is enabled and it's a new garment
		if(stockRoomService.hasModuleFifoValuation() && !uniqueitem.isCustomerOwned() && uniqueitem.getUniqueItemFixedInfo().getQualityGrade().isNewGarment()) {
			stockRoomService.decreaseStockValueFifo(trans, srg, 1, 3, null, null);				
		}
		if (m_pol_RemainingQty >= 0) {
			boolean polUnique = "Y".equals(
					(String) HelperService.getObjectByCode(trans, "PURCHASEORDERLINE", "UNIQUEITEM", 1, 
							new String[] { "PURCHASEORDERLINE_ID" }, new Object[] { purchaseOrderLineID }));
			// update stockreservationpergrade
			pdStockReservationPerGrade.updateQtyOrdered(trans, srg.getID(), -1, polUnique);
		}

		pdOutOfStockHistory.create(trans, history);
		// delete the receive in stock history record
		pdReceiveInStockHistory.remove(trans, receiveInStockHistory.getID());
	}

  
  /*
   * Reverses a non-unique stock reception for one received line, adjusting
   * stock quantities, transactions, purchase order lines, out-of-stock history
   * and stock transfer lines.
   */
  public void undoStockReceptionNonUnique(Transaction trans, long stockRoomID, ReceiveInStockHistory receiveInStockHistory, PurchaseOrderLine purchaseOrderLine, long stockTransferHeaderID, long stockTransferLineID, int quantity) throws ServerArchipelException {
    long time = System.currentTimeMillis();
    long srlID = -1L;
    String supplDelNoteNumber = (String) HelperService.getObjectByCode(trans, "receiveInStockHistory", "supplierdelnotenumber", 1, new String[]{"receiveInStockHistory_id"}, new Object[]{receiveInStockHistory.getID()});
    int qtyStock = pdReceiveInStockHistory.getAvailableQtyForReceiveHistory(trans, receiveInStockHistory.getID());
    if (qtyStock < quantity) {
      throw new ServerArchipelException(res.getString("msgQtyNotEnoughStock"));
    }
    pdReceiveInStockHistory.loadInfo(trans, receiveInStockHistory);
    if (receiveInStockHistory.getQuantity() > quantity) {
      pdReceiveInStockHistory.updateQuantity(trans, receiveInStockHistory.getID(), "quantity", -quantity);
    }
    else {
      pdReceiveInStockHistory.remove(trans, receiveInStockHistory.getID());
    }
    long ragReasonDefaultID = -1L;
    long rcDefaultID = -1L;
    try {
      ragReasonDefaultID = HelperService.getIDByCode(trans, "RAGREASON", "DEFAULTREASONUNDORECEIVEPO", "RAGREASON_ID", "Y");
    }
    catch (Exception sae) {
      throw new ServerArchipelException(res.getString("msgDefaultRagReasonStockReceptionNotFound"));
    }
    try {
      rcDefaultID = HelperService.getIDByCode(trans, "REASONCODE", "DEFAULTREASONUNDORECEIVEPO", "REASONCODE_ID", "Y");
    }
    catch (Exception re) {
      throw new ServerArchipelException(res.getString("msgDefaultReasonStockReceptionNotFound"));
    }
    stockRoomID = HelperService.getIDByCode(trans, "PURCHASEORDERHEADER", "PURCHASEORDERHEADER_ID", "STOCKROOM_ID", purchaseOrderLine.getPurchaseOrderHeader().getID());

    boolean hasTransferStock = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "TRANSFERSTOCK");
    //------------------- CREATE HISTORY for RAGREASON
    OutOfStockHistory history = new OutOfStockHistory();
    history.setProcessedBusinessUnit(session.getCurrentBusinessUnit());
    history.setStockroom(new StockRoom(stockRoomID));
    history.setUniqueitem(null);
    history.setOutOfStockDate(new Timestamp(time));
    history.setQuantity(quantity);
    history.setProduct(receiveInStockHistory.getProduct());
    history.setSizeDefinition(receiveInStockHistory.getSizeDefinition());
    history.setQualityGrade(receiveInStockHistory.getQualityGrade());
    history.setCustomerOwned(receiveInStockHistory.isCustomerOwned());
    history.setRelatedCustomer(receiveInStockHistory.getCustomer() != null && receiveInStockHistory.getCustomer().getID() > 0L ? receiveInStockHistory.getCustomer() : null);
    Calendar calendar = Calendar.getInstance();
    history.setOutOfStockYear(ABSUtil.getYearNumberOfWeek(calendar.getTime()));
    history.setOutOfStockWeek(ABSUtil.getWeekNumber(calendar.getTime()));
    history.setOutOfStockDay(ABSUtil.fromJavaToABSDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK)));
    history.setRagReason(new RagReason(ragReasonDefaultID));
    history.setSupplier(purchaseOrderLine.getPurchaseOrderHeader().getSupplier());
    history.setReasoncode(new ReasonCode(rcDefaultID));
    long stockDefPerItemID = stockRoomService.createOrGetStockDefinitionPerItem(trans, stockRoomID, receiveInStockHistory.getProduct().getID(), receiveInStockHistory.getSizeDefinition().getID(), receiveInStockHistory.getCustomer().getID(), receiveInStockHistory.isCustomerOwned(), true, purchaseOrderLine.getPurchaseOrderHeader().getSupplier() == null ? -1L : purchaseOrderLine.getPurchaseOrderHeader().getSupplier().getID());
    long stockResPerGradeID = stockRoomService.createOrGetStockReservationPerGrade(trans, stockDefPerItemID, receiveInStockHistory.getQualityGrade().getID(), true);
    String[] fieldNames = {"STOCKROOM_ID", "ROWCODE", "LOCATIONCODE"};
    Object[] values = {receiveInStockHistory.getStockRoom().getID(), receiveInStockHistory.getRowCode(), receiveInStockHistory.getLocationCode()};
    try {
      srlID = HelperService.getIDByCode(trans, "STOCKROOMLOCATION", "STOCKROOMLOCATION_ID", fieldNames.length, fieldNames, values);
    } catch (ExhaustedResultSetException ndfe) {
      throw new ServerArchipelException(res.getString("msgStockRoomLocNotDetermined"));
    }
    StockRoomLocation srl = new StockRoomLocation(srlID);
    pdStockRoomLocation.loadInfo(trans, srl);
    long stockQuantityID = HelperService.getIDByCode(trans, "STOCKQUANTITY", "STOCKRESERVATIONPERGRADE_ID", "STOCKRESERVATIONPERGRADE_ID", stockResPerGradeID, "STOCKROOMLOCATION_ID", srlID);
    StockQuantity stockQuantity = new StockQuantity(stockQuantityID);
    stockQuantity.setStockReservationPerGrade(new StockReservationPerGrade(stockResPerGradeID));
    stockQuantity.setStockRoomLocation(new StockRoomLocation(srlID));
    if(stockQuantityID > 0) {
      pdStockQuantity.load(trans, stockQuantity);
    }
    long qtyNU = stockQuantity.getQtyNonUnique() - quantity;
    stockQuantity.setQtyNonUnique(qtyNU < 0 ? 0L : qtyNU);
    if(stockQuantityID <= 0) {
      pdStockQuantity.create(trans, stockQuantity);
    }
    else {
      pdStockQuantity.store(trans, stockQuantity);
    } //update stockquantity
    long transactionTypeID = AppServer.getInstance().getTransactionTypeID("102", session.getLocale());
    long stockTransactionID = stockRoomService.createOrStoreStockTransaction(trans, stockResPerGradeID, rcDefaultID, -quantity, false, transactionTypeID, false, new Date(time), new Timestamp(time), srlID, -1L, 0, purchaseOrderLine.getPurchaseOrderHeader().getPurchaseOrderNumber(), null, 0, 0d, -1L);
    pdStockTransaction.updateStockTransaction(trans, stockTransactionID, transactionTypeID, stockResPerGradeID, purchaseOrderLine.getPurchaseOrderHeader().getPurchaseOrderNumber(), purchaseOrderLine.getPurchaseOrderHeader().getPurchaseorderType() == 0 ? 2 : 1);
    long m_pol_RemainingQty = purchaseOrderLine.getQuantityOrdered() - purchaseOrderLine.getQuantityReceived() - purchaseOrderLine.getQuantityCancelled();
    if(purchaseOrderLine.getID() > -1L && stockTransactionID != -1) {
      stockRoomService.createOrStorePurchaseOrderStockTransaction(trans, stockTransactionID, purchaseOrderLine.getID(), -quantity, supplDelNoteNumber);
      pdPurchaseOrderLine.updateQuantity(trans, purchaseOrderLine.getID(), "quantityReceived", -quantity);
    } // update PURCHASEORDER

    StockReservationPerGrade srg = new StockReservationPerGrade(stockResPerGradeID);
    if(srg != null && stockRoomService.hasModuleFifoValuation() && receiveInStockHistory.isCustomerOwned() && receiveInStockHistory.getQualityGrade().isNewGarment()) {
      stockRoomService.decreaseStockValueFifo(trans, srg, quantity, 3, null, null);
    }
    long m_ToReduce = quantity;
    if (m_pol_RemainingQty <= 0) {
      m_ToReduce = purchaseOrderLine.getQuantityOrdered() - (purchaseOrderLine.getQuantityReceived() - quantity);
      if (m_ToReduce < 0) m_ToReduce = 0;
    }
    pdStockReservationPerGrade.updateQtyOrdered(trans, srg.getID(), -((int)m_ToReduce), false);
    // REDUCE ORDERED QUANTITY

    pdOutOfStockHistory.create(trans, history);

    //transferstock
    if (purchaseOrderLine.getPurchaseOrderHeader().getPurchaseorderType() == 1 && hasTransferStock) {
      if(stockTransferHeaderID <= 0) {
        StockTransferHeader sth = pdStockTransferHeader.getStockTransferHeaderForPurchaseOrder(trans, purchaseOrderLine.getPurchaseOrderHeader().getBusinessUnit().getID(), purchaseOrderLine.getPurchaseOrderHeader().getStockRoom().getID(), purchaseOrderLine.getPurchaseOrderHeader().getID());
        stockTransferHeaderID = sth.getID();
      }
      String[] fieldNamesSTL = {"STOCKTRANSFERHEADER_ID", "PRODUCT_LINK_ID", "SIZEDEFINITION_LINK_ID", "QUALITYGRADE_ID", "CUSTOMER_LINK_ID", "CUSTOMEROWNED", "UNIQUELYCODED"};
      try {
        if(stockTransferLineID <= 0) {
          Object[] valuesSTL = {stockTransferHeaderID, purchaseOrderLine.getProduct().getID(), purchaseOrderLine.getSizeDefinition().getID(), purchaseOrderLine.getQualityGrade().getID(), null, "N", purchaseOrderLine.isUniqueitem() ? 2L : 0L};
          stockTransferLineID = HelperService.getIDByCode(trans, "STOCKTRANSFERLINE", "STOCKTRANSFERLINE_ID", fieldNamesSTL.length, fieldNamesSTL, valuesSTL);
        }
        else {
          Object[] valuesSTL = {stockTransferHeaderID, purchaseOrderLine.getProduct().getID(), purchaseOrderLine.getSizeDefinition().getID(), purchaseOrderLine.getQualityGrade().getID(), null, "N", purchaseOrderLine.isUniqueitem() ? 0L : 2L};
          stockTransferLineID = HelperService.getIDByCode(trans, "STOCKTRANSFERLINE", "STOCKTRANSFERLINE_ID", fieldNamesSTL.length, fieldNamesSTL, valuesSTL);
        }
      }
      catch(ServerArchipelException sae) {
        logger.error("STOCKTRANSFERLINE not found for " + " stockTransferHeaderID / ProductID / SizeDefinitionID / QualityGrade /  Uniqueitem:" + stockTransferHeaderID + " / " + purchaseOrderLine.getProduct().getID() + " / " + purchaseOrderLine.getSizeDefinition().getID() + " / " + purchaseOrderLine.getQualityGrade().getID() + " / " + purchaseOrderLine.isUniqueitem());
      }
    }
    if(stockTransferLineID > 0) {
      pdStockTransferLine.updateQuantityReceivedForSDOPush(trans, stockTransferLineID, -quantity);
      pdStockTransferHeader.updateQuantityReceivedForSDOPush(trans, stockTransferHeaderID);
    }
  }

    /**
     * Scans a pool item out to a customer's distribution point.
     *
     * @param uiID       the ID of the pool item being scanned out.
     * @param newFmID    the finishing method the item gets.
     * @param refDate    the date associated with the out scan.
     * @param customerID the customer the item is scanned out for.
     * @param dipID      the new distribution point where the item will stay.
     */
    public void processOutScanFromScansAndCounts(Transaction trans,
                                                 long uiID, long newFmID,
                                                 long customerID,
                                                 java.sql.Date refDate,
                                                 long depID,
                                                 long dipID,
                                                 ArrayList scanFlags) throws ServerArchipelException,
            ScanException {

        Timestamp ts = new Timestamp(System.currentTimeMillis());
        Date curDate = new Date(System.currentTimeMillis());
        UniqueItem currentUniqueItem = getCurrentUniqueItem(uiID);
        //this is used only when user was reconnected
        if (currentUniqueItem == null && session.isReconnected()) {
            throw new ScanException(res.getString("msgReconnectedTo") + " "
                    + AppServer.getInstance().getHostName() + ":"
                    + AppServer.getInstance().getPortNumber() + "."
                    + " " + res.getString("msgScanAgain"));
        }
        DeliverySchemeProcedures dp = new DeliverySchemeProcedures();
        Customer c = new Customer(customerID);
        pdCustomer.loadInfo(trans, c);
        if (!(currentUniqueItem instanceof UniqueItemPool)) {
            throw new ScanException(res.getString("msgUnique_item_is_not"));
        }

        boolean scanByRoute = (plantProcess == null ? isScanByRoute() : false);
        char countWashesAt = getCountWashesAt();
        int outscanAllowHourInterval = getOutscanAllowHourInterval();

        Flag flag = getAutomaticFlag(trans, 1);


        UniqueItemPool uniqueItem = (UniqueItemPool) currentUniqueItem;
        pdUniqueItem.loadInfo(trans, uniqueItem);

        //Keep old distribution point
        DistributionPoint oldDistributionPoint = uniqueItem.getDistributionPoint();

        if (uniqueItem.getRelatedCustomer() == null && oldDistributionPoint != null) {

            pdDistributionPoint.loadRelatedInfo(trans, oldDistributionPoint);


            GarmentDispenser garmentDispenser = pdGarmentDispenser.getGarmentDispenserForDeliveryPoint(trans, oldDistributionPoint.getDepartment().getCustomer().getID(), oldDistributionPoint.getDeliveryPoint().getID());
            if (garmentDispenser != null && pdCustomerGarmentDispenser.isGeneralPoolCustomerGarmentDispenser(trans, oldDistributionPoint.getDepartment().getCustomer().getID())) {
                CustomerGarmentDispenser customerGarmentDispenser = new CustomerGarmentDispenser(oldDistributionPoint.getDepartment().getCustomer().getID());
                pdCustomerGarmentDispenser.loadInfo(trans, customerGarmentDispenser);
                if (customerGarmentDispenser.getInterfaceI() != 6) {
                    // create garment dispenser transaction
                    long statusID = AppServer.getInstance().getStatusID("GD", "10", session.getLocale());
                    Timestamp ts2 = new Timestamp(System.currentTimeMillis());

                    GDTransaction gdt = new GDTransaction();
                    gdt.setCustomer(oldDistributionPoint.getDepartment().getCustomer());
                    gdt.setGdTransactionType(21);
                    gdt.setCreationDate(ts2);
                    gdt.setStatus(new Status(statusID));
                    gdt.setGarmentDispenserCode(garmentDispenser.getCode());
                    gdt.setPrimaryID(uniqueItem.getPrimaryID());
                    //Last issue date is the last out scan date, or now if there is none
                    gdt.setLastIssueDate(uniqueItem.getLastOutScanDate() == null ? ABSUtil.fromTimestampToDate(ts2)
                            : ABSUtil.fromTimestampToDate(uniqueItem.getLastOutScanDate()));
                    gdt.setProductCode(uniqueItem.getProduct().getCode());
                    gdt.setSizeCode(uniqueItem.getSizeDefinition().getCode());
                    gdt.setNumberOfWashings(0L);
                    gdt.setBusinessUnit(uniqueItem.getBusinessUnit());
                    gdt.setChangesPerWeek(0);
                    gdt.setPersonalizedItem(false);
                    gdt.setCredit(0);
                    gdt.setCustomerOwned(false);
                    pdGDTransaction.create(trans, gdt);
                }
            }
        }
        //update the necessary fields

        ts = new Timestamp(System.currentTimeMillis());
        uniqueItem.setLastOutScanDate(ts);
        uniqueItem.setLastScanDate(ts);

        uniqueItem.setActiveStockLocation(null);

        uniqueItem.setPrevStay(uniqueItem.getStay());
        uniqueItem.setStayChangeDate(ts);
        long newStayID = AppServer.getInstance().getStayID(1, 20, session.getLocale());
        uniqueItem.setStay(new Stay(newStayID));

        if (countWashesAt == 'O' || (countWashesAt == 'I' && outscanAllowHourInterval > 0 && uniqueItem.getPrevStay().getID() == newStayID)) {
            uniqueItem.setWashesTotal(uniqueItem.getWashesTotal() + 1);
            int maxWashes = getMaxWashes(trans, uniqueItem, null);
            if (maxWashes != 0 && maxWashes == uniqueItem.getWashesTotal() && flag != null) {
                UniqueItemFlag uniqueItemFlag = new UniqueItemFlag(flag.getID());
                uniqueItemFlag.setFlagType((short) 1);
                uniqueItemFlag.setStartDate(curDate);
                uniqueItemFlag.setDbFlag('I');
                if (uniqueItem.getAllUniqueItemFlags() == null) {
                    uniqueItem.setAllUniqueItemFlags(new ArrayList<UniqueItemFlag>());
                }
                uniqueItem.getAllUniqueItemFlags().add(uniqueItemFlag);
            }
        }
        uniqueItem.setDeliveryFromStock(false);
        uniqueItem.setPlannedDeliveryDate(null);

        if (uniqueItem.getDistributionPoint() != null) {
            uniqueItem.setLastDistributionPointLink(new DistributionPointLink(uniqueItem.getDistributionPoint().getID()));
        }
        uniqueItem.setDistributionPoint(new DistributionPoint(dipID));
        uniqueItem.setFinishingMethod(new FinishingMethod(newFmID));
        if (uniqueItem.getUnrelatedLoan() != null) {
            UnrelatedLoan ul = uniqueItem.getUnrelatedLoan();
            pdUnrelatedLoan.loadInfo(trans, ul);
            ul.setReturnedQty(1 + ul.getReturnedQty());
            ul.setReturnDate(curDate);
            pdUnrelatedLoan.storeInfo(trans, ul);
            //remove the unrelated loan
            uniqueItem.setUnrelatedLoan(null);
        }

        //create deliveryScan
        DeliveryScan deliveryScan = new DeliveryScan();

        deliveryScan.setBusinessUnit(session.getCurrentBusinessUnit());
        deliveryScan.setInternalProcessingBU(
                pdCustomerActivities.getInternalBUForProduct(trans,
                        customerID, uniqueItem.getProduct().getID(),
                        session.getCurrentBusinessUnit().getID()));
        deliveryScan.setTimestamp(ts);
        deliveryScan.setScanTimeStamp(ts);

        deliveryScan.setUniqueItemLink(new UniqueItemLink(uniqueItem.getID()));
        deliveryScan.setCustomerLink(new CustomerLink(c.getID()));
        deliveryScan.setWearerEmploymentLink(null);
        DistributionPoint disPoint = new DistributionPoint(dipID);
        pdDistributionPoint.load(disPoint);
        deliveryScan.setDistributionPointLink(
                new DistributionPointLink(dipID));
        deliveryScan.setDeliveryPointLink(new DeliveryPointLink(
                disPoint.getDeliveryPoint().getID()));
        deliveryScan.setProductLink(
                new ProductLink(uniqueItem.getProduct().getID()));
        deliveryScan.setSizeDefinitionLink(
                new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));

        deliveryScan.setFinishingMethod(new FinishingMethod(
                uniqueItem.getFinishingMethod().getID()));
        deliveryScan.setPackingNote(null);
        deliveryScan.setFromStock(uniqueItem.isDeliveryFromStock());
        deliveryScan.setPreviousStay(uniqueItem.isDeliveryFromStock()
                ? null : uniqueItem.getStay());
        deliveryScan.setReasonCode(null);
        deliveryScan.setPlantDepartment(
                session.getWorkstation().getPlantDepartment());
        deliveryScan.setChargeWashing(true);
        deliveryScan.setOutScanNoDelivery(0);
        deliveryScan.setPlannedDeliveryDate(refDate);

        if (scanByRoute) {
            Route outsideRoute = null;
            Date rcDate = curDate;
            try {
                DeliveryPoint deliveryPoint =
                        new DeliveryPoint(deliveryScan.getDeliveryPointLink().
                        getID());
                boolean hasRouteStops = (pdRouteStop.getNoOfRouteStopsForCustomer(trans, customerID, deliveryPoint.getID(), plantProcess == null ? session.getCurrentBusinessUnit().getPlant().getID() : plantProcess.getPlant().getID()) != 0);
                int iCount = 0; //Find the next delivery date but no more than 1 year
                while (hasRouteStops && iCount < 365 && outsideRoute == null) {
                    rcDate = dp.getNextDeliveryDate(trans, rcDate, customerID, -1L, 2, false);

                    RouteStop rs = dp.getRouteStopForCustomer(trans,
                            rcDate, customerID, deliveryPoint.getID(),
                            plantProcess == null ? null : plantProcess.getPlant(),
                            0L);
                    if (rs != null) {
                        outsideRoute = rs.getRoute();
                        ArrayList allRouteStops = new ArrayList();
                        allRouteStops.add(rs);
                        outsideRoute.setAllRouteStops(allRouteStops);
                    } else {
                        rcDate = ABSUtil.getDatePlusDays(rcDate, 1);
                    }
                    iCount++;
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
            if (outsideRoute != null) {
                deliveryScan.setRouteControl(
                        (RouteControl) pdRouteControl.
                        getRouteControlForRouteAndDate(trans,
                        outsideRoute.getID(), rcDate));
            }
        }

        long transTypeID =
                AppServer.getInstance().getTransactionTypeID("2",
                session.getLocale());
        Scan scan = uniqueItem.makeScan(session.toUserSession(), transTypeID);
        fillScan(scan, uniqueItem, null, ts, customerID, new DistributionPoint(dipID));

        pdUniqueItem.storeInfo(trans, uniqueItem);
        pdUniqueItemLoss.updateReturnedDateForInscan(trans, uniqueItem.getID(), new Date(System.currentTimeMillis()));
        updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("OutScan"));
        pdUniqueItemFlag.storeAll(trans, uniqueItem.getID(), uniqueItem.getAllUniqueItemFlags());

        pdDeliveryScan.create(trans, deliveryScan);

        scan.setAllFlags(scanFlags);
        pdScan.create(trans, scan);

        boolean recOnSiteInv = AppServer.getInstance().getBooleanSettingValue(session.
                getCurrentBusinessUnit().getPlant(), "RECORDONSITEINVENTORY");
        ProductListPerCustomer plpc = pdProductListPerCustomer.
                getProductListPerCustomer(trans, curDate, customerID, uniqueItem.getProduct().getID(),
                        uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID(), -1, false, true);
        if (uniqueItem.getPoolItem() == 3 && plpc != null && plpc.getDeliveryLabelLayout() != null
                && session.getWorkstation().getWorkstationLabelPrinters() != null
                && session.getWorkstation().getWorkstationLabelPrinters().size() > 0) {
            try {
                long layoutID = -1;
                long lpID = -1;
                if (plpc.getDeliveryLabelLayout() != null) {
                    layoutID = plpc.getDeliveryLabelLayout().getID();
                }
                lpID = scanService.getConfiguredLabelPrinterID(trans, layoutID);
                if (lpID != -1 && layoutID != -1) {

                    //Load the related data of the unique item
                    uniqueItem.setRelatedCustomer(new Customer(customerID));
                    pdCustomer.loadInfo(trans, uniqueItem.getRelatedCustomer());
                    pdFinishingMethod.loadInfo(trans, uniqueItem.getFinishingMethod());
                    pdDeliveryPoint.loadInfo(trans, uniqueItem.getDistributionPoint().getDeliveryPoint());
                    pdProduct.load(trans, uniqueItem.getProduct());
                    if (uniqueItem.getBusinessUnit().getPlant() != null) {
                        pdPlant.loadInfo(trans, uniqueItem.getBusinessUnit().getPlant());
                    }

                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

        if (uniqueItem.getPrevStay().getID() == uniqueItem.getStay().getID() && uniqueItem.getLastDistributionPointLink() != null) {
            DistributionPoint distrPoint = new DistributionPoint(uniqueItem.getLastDistributionPointLink().getID());
            Customer customer = new Customer(pdDistributionPoint.getCustomerOfDistributionPoint(trans, distrPoint.getID()));
            if (recOnSiteInv) {
                pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(trans, curDate, customer.getID(),
                        distrPoint.getID(), uniqueItem.getProduct().getID(),
                        uniqueItem.getSizeDefinition().getID(),
                        uniqueItem.getFinishingMethod().getID(), 5, null, -1);
            }
            plpc = pdProductListPerCustomer.
                    getProductListPerCustomer(trans, curDate, customer.getID(), uniqueItem.getProduct().getID(),
                            uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID(), -1, false, true);
            DistributionPoint newDP = new DistributionPoint(dipID);
            if (plpc != null && plpc.getDelayedEvenExchange() > 0 && newDP != null && newDP.getID() != uniqueItem.getLastDistributionPointLink().getID()) {
                //Make an entry in deliveryVariations
                DeliveryVariations deliveryVariations = new DeliveryVariations(-1L);

                deliveryVariations.setDistributionPoint(distrPoint);

                deliveryVariations.setProduct(uniqueItem.getProduct());
                deliveryVariations.setSizeDefinition(uniqueItem.getSizeDefinition());
                deliveryVariations.setFinishingMethod(uniqueItem.getFinishingMethod());
                deliveryVariations.setDeliveryDate(curDate);
                deliveryVariations.setAmount(1);
                deliveryVariations.setFixedAmount(false);
                deliveryVariations.setProcessed(false);
                deliveryVariations.setOrigin(1);
                deliveryVariations.setUpdateRentQty(false);
                try {
                    pdDeliveryVariations.create(trans, deliveryVariations);
                } catch (Exception e) {
                    if (e instanceof UniqueConstrainedException || ((e instanceof SQLException)
                            && (((SQLException) e).getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX
                            || ((SQLException) e).getErrorCode() == ExceptionHandlerServer.PRIMARY_KEY_VIOLATED))) {
                        DeliveryVariations var = pdDeliveryVariations.
                                getDeliveryVariationsByUniqueIndex(trans,
                                deliveryVariations.getDistributionPoint().getID(),
                                deliveryVariations.getProduct().getID(),
                                deliveryVariations.getSizeDefinition().getID(),
                                deliveryVariations.getFinishingMethod().getID(),
                                -1, false,
                                deliveryVariations.getDeliveryDate(),
                                deliveryVariations.getOrigin(),
                                deliveryVariations.getCauseNote().getID(),
                                deliveryVariations.isUpdateRentQty(),
                                deliveryVariations.getSoilCountSubType(),
                                deliveryVariations.getReference(),
                                deliveryVariations.getWebOrderLine() == null ? -1l : deliveryVariations.getWebOrderLine().getID(), -1, -1, -1);
                        if (var != null) {
                            var.setAmount(var.getAmount() + 1);
                            pdDeliveryVariations.store(trans, var);
                        } else {
                            ExceptionHandlerServer.handle(e);
                        }
                    } else {
                        ExceptionHandlerServer.handle(e);
                    }
                }
            }
        }
        if (useBatchJob) {
            pdProduct.loadInfo(trans, uniqueItem.getProduct());
            PlantDepartment pd = new PlantDepartment(session.getWorkstation().getPlantDepartment().getID());
            pdPlantDepartment.load(trans, pd);
            createOptimaHistory(trans, uniqueItem.getProduct(), 1.0, true, pd);
        }
    }

	/**
	 * Issues the specified number of items for a bundle sort scan. In case no primaryID is present,
	 * an idcode is generated for each item, otherwise the given primaryID is set as the item's
	 * primaryID.<br/><br/>
	 *
	 * Next, product, size and fixed info are filled for each item, the item is created and a scan and
	 * an issue history are recorded. For pool type 1, the precharges setting of the customer is
	 * checked in order to determine the issue status.<br/><br/>
	 *
	 * Finally, a specific issue is made for a customer garmentdispenser, if it exists, the item is
	 * added to the bundle sort box and, if requested, a label is queued for printing.
	 * @return the print queue records of the labels to print
     * @throws obvatia.exceptions.ServerArchipelException
	 */
	public ArrayList<IPrintQueue> issueItemsForBundleSortScan(
        Transaction trans, int qty, String primaryID, long productID, long sizeID, int poolType,
		long customerID, int qualityGradeType, long reasonCodeID, boolean printLabels, long bundleSortBoxID) throws ServerArchipelException {

        ArrayList<IPrintQueue> labelsForPrinting = new ArrayList<>(qty);
		ArrayList<UniqueItemPool> itemsToIssue = new ArrayList<>(qty);
		if (primaryID == null) {
            for (int i = 1; i <= qty; i++) {
                String idCode = scanService.generateIdCode(trans, 1);
                UniqueItemPool ui = new UniqueItemPool(-1L);
                ui.setPrimaryID(idCode);
                itemsToIssue.add(ui);
            }
		}
		else {
			UniqueItemPool ui = new UniqueItemPool(-1L);
			ui.setPrimaryID(primaryID);
			itemsToIssue.add(ui);
		}

		BusinessUnit bu = session.getCurrentBusinessUnit();
		Timestamp todayTimestamp = new Timestamp(System.currentTimeMillis());
		Date todayDate = new Date(System.currentTimeMillis());
        Status statusInCirc = new Status(AppServer.getInstance().getStatusID("UI", "20", session.getLocale()));
        Stay stayBundleScan = new Stay(AppServer.getInstance().getStayID(1, 39, session.getLocale()));

		for (UniqueItemPool uniqueItem : itemsToIssue) {
			uniqueItem.setBusinessUnit(bu);
			if (scanService.isAssignIDCodeToSecondary(trans, uniqueItem.getBusinessUnit().getID(), 1, uniqueItem.getPrimaryID()))
				uniqueItem.setSecondaryID(uniqueItem.getPrimaryID());
			uniqueItem.setIdCodeSequenceNumber(1);
			uniqueItem.setStatus(statusInCirc);
			uniqueItem.setStatusChangeDate(todayTimestamp);
			uniqueItem.setStay(stayBundleScan);
			uniqueItem.setStayChangeDate(todayTimestamp);
			uniqueItem.setLastScanDate(todayTimestamp);
			uniqueItem.setItemInfoUpdateDate(todayDate);
			uniqueItem.setProduct(new Product(productID));
			uniqueItem.setSizeDefinition(new SizeDefinition(sizeID));
			uniqueItem.setFinishingMethod(null);
			uniqueItem.setPoolItem(1);
			if (qualityGradeType != 0)
				uniqueItem.setWashesTotal(5);
			uniqueItem.setCustomerOwned(poolType == 2);
			if (poolType != 0 && customerID > 0)
				uniqueItem.setRelatedCustomer(new Customer(customerID));
			uniqueItem.setDeliveryFromStock(false);
			uniqueItem.setStartRentFrom(1);

			UniqueItemFixedInfo uniqueItemFixedInfo = new UniqueItemFixedInfo();
			uniqueItemFixedInfo.setPurchaseDate(todayDate);
			uniqueItemFixedInfo.setFirstIssueDate(todayDate);
			uniqueItemFixedInfo.setLastIssueDate(todayDate);
			uniqueItemFixedInfo.setNumberOfIssues(1);
			uniqueItemFixedInfo.setEndDateFullRent(ABSUtil.getABSMaxDate());
			uniqueItemFixedInfo.setQualityGrade(new QualityGrade(
                pdQualityGrade.getQualityGradeForConversion(trans, qualityGradeType == 0)));
			Supplier supplier;
			if(hasAdvancedPurchasing()) {
				supplier = stockRoomService.getProductDefaultSupplierForAdvancePurchasing(
                    trans, session.getCurrentBusinessUnit().getID());
			} else {
				supplier = pdProduct.getSupplierInfo(trans, productID);
			}
			uniqueItemFixedInfo.setSupplier(supplier);
			uniqueItemFixedInfo.setCurrency(supplier.getCurrency());
			uniqueItemFixedInfo.setReasonCode(new ReasonCode(reasonCodeID));
			uniqueItem.setUniqueItemFixedInfo(uniqueItemFixedInfo);

			long newID = pdUniqueItem.create(trans, uniqueItem);

			if (uniqueItem.getSecondaryID() != null && !uniqueItem.getSecondaryID().equals(""))
				pdUniqueItem.addSecondaryID(trans, newID, uniqueItem.getSecondaryID(), uniqueItem.getPrimaryID(), uniqueItem.getBusinessUnit().getID());

			long transactionTypeID = AppServer.getInstance().getTransactionTypeID("37", session.getLocale());
			Scan scan = uniqueItem.makeScan(session.toUserSession(), transactionTypeID);
			pdScan.create(trans, scan);

			IssueHistory issueHistory = uniqueItem.makeIssueHistory(session.toUserSession(), todayDate, uniqueItemFixedInfo.getQualityGrade().getID(), uniqueItem.getRelatedCustomer() == null);
			issueHistory.setFromNonUniqueStock(false);
			if(poolType != 1) {
				issueHistory.setIssueStatus(1);
			} else {
				Object customerChargePreCharges = pdCustomer.selectOneColumnGeneric(trans, "SELECT chargeprecharges FROM CUSTOMER WHERE CUSTOMER_ID = " + customerID);
				if ("N".equals(customerChargePreCharges)) {
					issueHistory.setIssueStatus(1);
				} else {
					issueHistory.setIssueStatus(0);
				}
			}
			if (issueHistory.getIssueStatus() == 0 && issueHistory.getCustomer() != null) {
				issueHistory.setInvoicedBusinessUnit(pdProduct.getInvoiceBusinessUnit(trans, issueHistory.getCustomer().getID(), issueHistory.getProduct().getID(), true, false));
			}
			pdIssueHistory.create(trans, issueHistory);

			if (poolType > 0 && customerID > 0) {
				GDTransaction gdtCheck = pdGDTransaction.loadCodesForGDTransaction(trans, customerID, productID, sizeID, uniqueItemFixedInfo.getQualityGrade().getID());
				if (gdtCheck != null) {
					String gdCode = pdGarmentDispenser.getFirstGarmentDispenserCode(trans, customerID, true);
					if (gdCode == null) {
						ABSResourceBundle res = ABSResourceBundle.getBundle("GarmentDispenser_Res");
						ExceptionHandlerServer.addToLog(res.getString("msgNoGarmentDispenser") + " " + gdtCheck.getCustomer().getNumber());
					} else {
						GDTransaction gdTransaction = contractService.createGDTransaction(20, new Customer(customerID), gdtCheck.getProductCode(), gdtCheck.getSizeCode(), null, null);
						gdTransaction.setBusinessUnit(uniqueItem.getBusinessUnit());
						gdTransaction.setGarmentDispenserCode(gdCode);
						gdTransaction.setPrimaryID(uniqueItem.getPrimaryID());
						gdTransaction.setSecondaryID(uniqueItem.getSecondaryID());
						gdTransaction.setLastIssueDate(uniqueItemFixedInfo.getLastIssueDate());
						gdTransaction.setGradeCode(gdtCheck.getGradeCode());
						gdTransaction.setNumberOfWashings(uniqueItem.getWashesTotal());
						gdTransaction.setCustomerOwned(uniqueItem.isCustomerOwned());
						pdGDTransaction.create(trans, gdTransaction);
					}
				}
			}

			// Update the bundlesortbox
			pdBundleSortBox.getBundleSortBoxForScan(trans, uniqueItem, bundleSortBoxID);

			// Print label:
			if (printLabels) {
				long codeLabelLayoutID = -1;
				long codeLabelPrinterID = -1;
				
				// Read the code label printout layout id
				codeLabelLayoutID = ABSUtil.toInt(pdCustomer.selectOneColumnGeneric(trans, "SELECT bundlesortlabellayout_id FROM BUSINESSUNIT WHERE BUSINESSUNIT_ID = " + session.getCurrentBusinessUnit().getID()), -1);
				if(codeLabelLayoutID > 0) {
					codeLabelPrinterID = scanService.getConfiguredLabelPrinterID(trans, codeLabelLayoutID);
				}
				
				if(codeLabelPrinterID != -1 && codeLabelLayoutID != -1) {
					try{
						//Create the label print queue record
						IPrintQueue printQueue = applicationAccessService.createPrinterQueueRecord(trans, uniqueItem, 1, codeLabelPrinterID, codeLabelLayoutID, 1, todayDate, 0, false);
					
						labelsForPrinting.add(printQueue);
					} catch (Exception e) {
						ExceptionHandlerServer.handleWithLogOnly(e, this.res.getString("Error"));
					}

				}
			}
		}

		return labelsForPrinting;

	}

	/**
	 * @return List of generated uniquebundle primary ID
     * @throws obvatia.exceptions.ServerArchipelException
	 */
	public ArrayList<String> createBundles(
			Transaction trans, String idCode, boolean generate, int nrBundles,
			long customerID,
			long productID, long sizeID, long finishingMethodID, int qty, int maxQty,
			ArrayList<BundleSortBoxContents> bsbcList) throws ServerArchipelException {

		ArrayList<String> bundles = new ArrayList<>(nrBundles);
		UniqueBundle ub = new UniqueBundle();
		ub.setBusinessUnit(session.getCurrentBusinessUnit());
		ub.setCreationDate(new Date(System.currentTimeMillis()));
		if (customerID > 0)
			ub.setCustomer(new Customer(customerID));
        ub.setStatus(new Status(AppServer.getInstance().getStatusID("BN", "10", session.getLocale())));
        ub.setStay(new Stay(AppServer.getInstance().getStayID(4, 10, session.getLocale())));
		ub.setProduct(new Product(productID));
		ub.setSizeDefinition(new SizeDefinition(sizeID));
		ub.setFinishingMethod(bsbcList != null ? null : new FinishingMethod(finishingMethodID));
		ub.setContentsType(bsbcList != null ? "U" : "N");
		ub.setQuantity(qty);
		if (bsbcList != null)
			ub.setMaxQuantity(maxQty);

		if (!generate) {
			ub.setPrimaryID(idCode);
			pdUniqueBundle.create(trans, ub);
			bundles.add(idCode);
		} else {
			for (int i = 1; i <= nrBundles; i++) {
				idCode = scanService.generateIdCode(trans, 4);
				ub.setPrimaryID(idCode);
				pdUniqueBundle.create(trans, ub);
				bundles.add(idCode);
			}
		}

		if (bsbcList != null) {
			long bsbID = 0;
			for (BundleSortBoxContents bsbc : bsbcList) {
				UniqueBundleItemLink ubil = new UniqueBundleItemLink();
				ubil.setUniqueBundle(ub);
				ubil.setBundleScanDate(bsbc.getTimestamp());
				ubil.setUniqueItem(bsbc.getUniqueitem());
				pdUniqueBundleItemLink.create(trans, ubil);
				pdUniqueBundleItemLink.updateUniqueItem(trans, bsbc.getUniqueitem().getID(), ub.getID());
				if (bsbID == 0)
					bsbID = bsbc.getID();
			}
			pdBundleSortBox.remove(trans, bsbID);
		}

		return bundles;
	}

	private boolean hasAdvancedPurchasing() {
		boolean hasADVANCEDPURCHASING = false;

		try {
			hasADVANCEDPURCHASING = AppServer.getInstance().
                hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "ADVANCEDPURCHASING");
		} catch (Exception ex) {
			hasADVANCEDPURCHASING = false;
			ExceptionHandlerServer.handleWithLogOnly(ex,"");
		}

		return hasADVANCEDPURCHASING;
	}
}
