package obvatia.bl.scan;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResidualValueHistory;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.product.Supplier;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ScanProcedures extends ScanProcesses
{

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

}
