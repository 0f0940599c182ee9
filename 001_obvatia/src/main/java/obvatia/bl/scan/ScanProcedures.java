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
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public class ScanProcedures extends ScanProcesses {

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

}
