package obvatia.bl.scan;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResValSchemeDefinition;
import obvatia.bl.customer.ResidualValueHistory;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.StockRoomService;
import obvatia.bl.garment.StockTransaction;
import obvatia.bl.garment.StockValueFifo;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDResidualValueHistory;
import obvatia.dal.customer.IPDResidualValueScheme;
import obvatia.dal.garment.IPDQualityGrade;
import obvatia.dal.garment.IPDStockDefinitionPerItem;
import obvatia.dal.garment.IPDStockQuantity;
import obvatia.dal.garment.IPDStockReservationPerGrade;
import obvatia.dal.garment.IPDStockTransaction;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.product.IPDSupplier;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

public class GenericScanProcedures extends MethodObject implements IGenericScanProcedures {

    protected StockRoomService stockRoomService;

    protected IPDQualityGrade pdQualityGrade;
    protected IPDCustomer pdCustomer;
    protected IPDResidualValueScheme pdResidualValueScheme;
    protected IPDStockDefinitionPerItem pdStockDefinitionPerItem;
    protected IPDStockReservationPerGrade pdStockReservationPerGrade;
    protected IPDSupplier pdSupplier;
    protected IPDWorkOrderLine pdWorkOrderLine;
    protected IPDStockQuantity pdStockQuantity;
    protected IPDStockTransaction pdStockTransaction;
    protected IPDResidualValueHistory pdResidualValueHistory;

    protected Session session;

    protected boolean bDelayInCirc;

    /**
     * Returns null when there is no scheme or no fixed info. Otherwise it returns a list of
     * amount, then percentage. Basis 3 goes to the weeks-in-use calculation.
     */
    public ArrayList calculateResidualValue(Transaction trans, ProductListPerCustomer plpc, UniqueItem uniqueitem, double replacementPrice) throws ServerArchipelException {
        if (plpc.getResidualValueScheme() == null || uniqueitem.getUniqueItemFixedInfo() == null) {
            return null;
        }
        pdResidualValueScheme.loadInfo(trans, plpc.getResidualValueScheme());
        ArrayList result = new ArrayList();
        double residualValueAmount = 0;
        double residualValuePercentage = 0;

        int age = 0;
        // The 7.0 keeps the division in floating point so ceil can round up. For example, 10
        // earlier days plus 5 days since the last issue is 15 days, which gives 3 weeks. This runs
        // for every basis, even when it is not used.
        int ageInWeeks = (int)Math.ceil((uniqueitem.getUniqueItemFixedInfo().getDaysInCircPrevIssue() + ABSUtil.getDaysBetween(uniqueitem.getUniqueItemFixedInfo().getLastIssueDate(),new java.sql.Date(System.currentTimeMillis())))/7.0);

        if (plpc.getResidualValueScheme().getCalculationBasis() == 1)// weeks in circulation
        {
            age = ageInWeeks;
        } else if (plpc.getResidualValueScheme().getCalculationBasis() == 2){
            age = uniqueitem.getWashesTotal();
        }else if (plpc.getResidualValueScheme().getCalculationBasis() == 3){// actual weeks in use
            return calculateResidualValueActualWeeksInUse(trans, plpc.getResidualValueScheme(), uniqueitem, replacementPrice, null, true);

        }
        // An age of 0 also covers an unknown basis other than 1, 2 or 3, which gives the full
        // value.
        if (age == 0)// no age yet: full value
        {
            residualValuePercentage = 100;
        } else {
            // If no definition matches the age, the percentage stays 0 and the amount is 0.
            ResValSchemeDefinition def = plpc.getResidualValueScheme().getProperDefinition(age);
            if (def != null)
            {
                residualValuePercentage = def.getCalculatedValue(age);
            }
        }

        // For example, a price of 80 at 62.5% gives 50.
        residualValueAmount = replacementPrice * residualValuePercentage / 100;
        // The amount is rounded to the currency's decimals only when a currency is set.
        if (uniqueitem.getUniqueItemFixedInfo().getCurrency() != null) {
            residualValueAmount = ABSUtil.round(residualValueAmount, uniqueitem.getUniqueItemFixedInfo().getCurrency().getDecimals());
        }

        result.add(residualValueAmount);
        result.add(residualValuePercentage);
        return result;
    }

    public ArrayList calculateResidualValueActualWeeksInUse(Transaction trans, ResidualValueScheme rvs, UniqueItem ui, double replacementPrice, ResidualValueHistory rvh, boolean loadResidualValueHistory) throws ServerArchipelException {
        return calculateResidualValueActualWeeksInUse(trans, rvs, ui, replacementPrice, rvh, loadResidualValueHistory, false);
    }

    /**
     * Returns null without a scheme. For a basis other than 3 it returns [0.0, 0.0]. The first
     * overload passes isInStock as false.
     */
    public ArrayList calculateResidualValueActualWeeksInUse(Transaction trans, ResidualValueScheme rvs, UniqueItem ui, double replacementPrice, ResidualValueHistory rvh, boolean loadResidualValueHistory, boolean isInStock) throws ServerArchipelException {
        java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());

        if(rvs == null) return null;

        pdResidualValueScheme.loadInfo(trans, rvs);

        ArrayList result = new ArrayList();
        double residualValueAmount = 0;
        double residualValuePercentage = 0;

        // Spreads the price evenly over the scheme's weeks, so 104 over 52 weeks is 2 per week.
        // Zero weeks means no depreciation.
        double weeklyDepreciationAmount = rvs.getCalculationWeeks() != 0 ? replacementPrice / rvs.getCalculationWeeks() : 0.0;

        if (rvs.getCalculationBasis() == 3) {
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("UNIQUEITEM_LINK_ID", 1, Long.valueOf(ui.getID()), 9);

            // When asked to load, the first history row found replaces the passed rvh. If none is
            // found, the passed rvh is kept.
            if(loadResidualValueHistory) {
                ArrayList<ResidualValueHistory> list = pdResidualValueHistory.getCollection(trans, sc);
                if (list != null && list.size() > 0) {
                    rvh = list.get(0);
                }
            }

            if (rvh != null) {
                // A history row calculated less than seven days ago is reused as stored, so the
                // value changes at most once a week per item.
                if (ABSUtil.compareSQLDates(ABSUtil.fromTimestampToDate(rvh.getCalculationDate()), ABSUtil.getDatePlusDays(currentDate, -7)) > 0) {
                    residualValueAmount = rvh.getResidualValueAmount();
                    residualValuePercentage = rvh.getResidualValuePercentage();
                } else {
                    // Only status "20" or stock items depreciate further. Other items keep the
                    // stored history values.
                    if (ui.getStatus().getCode().equals("20") || isInStock) {
                        // Weeks since the stored calculation round up, so 9 days count as 2 weeks.
                        // With a stored 60, a price of 104 over 52 weeks (2 per week) gives 60 - 4
                        // = 56, about 53.8%.
                        int calcWeeks = (int)Math.ceil(ABSUtil.getNoDaysInBetween(currentDate, ABSUtil.fromTimestampToDate(rvh.getCalculationDate())) / 7.0);
                        residualValueAmount = rvh.getResidualValueAmount() - (weeklyDepreciationAmount * calcWeeks);
                        // Depreciation never takes the amount below 0.
                        if (residualValueAmount < 0) residualValueAmount = 0;
                        // With a zero price the percentage stays 0.
                        if (replacementPrice != 0) {
                            residualValuePercentage = (residualValueAmount / replacementPrice) * 100;
                        }
                    }
                    else {
                        residualValueAmount = rvh.getResidualValueAmount();
                        residualValuePercentage = rvh.getResidualValuePercentage();
                    }
                }
            } else {
                // With no history, depreciation starts from the item's own residual amount and
                // counts weeks since the last issue date.
                if (ui.getStatus().getCode().equals("20") || isInStock) {
                    int m_weeksInCirc = (int)Math.ceil(ABSUtil.getNoDaysInBetween(ui.getUniqueItemFixedInfo().getLastIssueDate(), currentDate) / 7.0);
                    double m_depreciation = weeklyDepreciationAmount * m_weeksInCirc;
                    residualValueAmount = ui.getResidualValueAmount() - m_depreciation;
                    if (residualValueAmount < 0) residualValueAmount = 0;

                    if (replacementPrice != 0) {
                        residualValuePercentage = (residualValueAmount / replacementPrice) * 100;
                    }
                }
                else {
                    // The percentage is recomputed from the amount here. The history branch takes
                    // the stored percentage instead.
                    residualValueAmount = ui.getResidualValueAmount();
                    if (replacementPrice != 0) {
                        residualValuePercentage = (residualValueAmount / replacementPrice) * 100;
                    }
                }
            }
        }

        result.add(residualValueAmount);
        result.add(residualValuePercentage);
        return result;
    }

    /**
     * A work-order id of -1 means no work-order link.
     */
    public long updateStockQuantityForReturnToStock(Transaction trans, UniqueItem uniqueitem, long transactionTypeID) throws ServerArchipelException {
        return updateStockQuantityForReturnToStock(trans, uniqueitem, transactionTypeID, -1);
    }

    public long updateStockQuantityForReturnToStock(Transaction trans, UniqueItem uniqueitem, long transactionTypeID, long wolID) throws ServerArchipelException {
        long stockTransactionID = -1;
        long time = System.currentTimeMillis();

        // The flag passed to createOrStoreStockQuantity is true only for standard-size stock.
        boolean withModifications = !uniqueitem.isStockWithStandardSize();

        // A customer id of -1 marks stock with no related customer.
        long stockDefinitionPerItemID = stockRoomService.createOrGetStockDefinitionPerItem(
                trans, uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom().getID(), uniqueitem.getProduct().getID(),
                uniqueitem.getSizeDefinition().getID(), uniqueitem.getRelatedCustomer() == null ? -1 : uniqueitem.getRelatedCustomer().getID(), uniqueitem.isCustomerOwned(), true);
        long stockReservationPerGradeID = stockRoomService.createOrGetStockReservationPerGrade(
                trans, stockDefinitionPerItemID, uniqueitem.getUniqueItemFixedInfo().getQualityGrade().getID(), true);
        // A unique item always adds a quantity of 1.
        stockRoomService.createOrStoreStockQuantity(trans, stockReservationPerGradeID, uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getID(), 1, !withModifications);
        stockTransactionID = stockRoomService.createOrStoreStockTransaction(trans, stockReservationPerGradeID, uniqueitem.getUniqueItemFixedInfo().getReasonCode().getID(), 1, true,
                transactionTypeID, false, new java.sql.Date(time), new java.sql.Timestamp(time), -1, uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getID(), 0, 0, null, 0, 0.0, uniqueitem.getID());

        // stockTransactionWOLink
        if (wolID > 0) {
            stockRoomService.createOrStoreWorkOrderStockTransaction(trans, stockTransactionID, wolID, 1);
        }

        // Only these transaction types get a follow-up update. Any other type keeps the
        // transaction as created. Types "15" with origin 11 and type "53" also record the parent
        // work-order number.
        if (transactionTypeID == AppServer.getInstance().getTransactionTypeID("15", session.getLocale())) {
            int origin = pdWorkOrderLine.getParentOrigin(trans, wolID);

            if (origin == 11) {
                pdStockTransaction.updateStockTransaction(trans, stockTransactionID, transactionTypeID, stockReservationPerGradeID,
                        pdWorkOrderLine.getParentWONumber(trans, wolID), 11);
            } else pdStockTransaction.updateStockTransaction(trans, stockTransactionID, transactionTypeID, stockReservationPerGradeID);
        } else
        if (transactionTypeID == AppServer.getInstance().getTransactionTypeID("53", session.getLocale())) {
            pdStockTransaction.updateStockTransaction(trans, stockTransactionID, transactionTypeID, stockReservationPerGradeID,
                    pdWorkOrderLine.getParentWONumber(trans, wolID), 7);
        } else
        if (transactionTypeID == AppServer.getInstance().getTransactionTypeID("13", session.getLocale())) {
            pdStockTransaction.updateStockTransaction(trans, stockTransactionID, transactionTypeID, stockReservationPerGradeID);
        } else
        if (transactionTypeID == AppServer.getInstance().getTransactionTypeID("16", session.getLocale())) {
            pdStockTransaction.updateStockTransaction(trans, stockTransactionID, transactionTypeID, stockReservationPerGradeID);
        }

        // A FIFO value record is written only for items not owned by a customer, with a
        // new-garment grade, when the FIFO module is on and the valuation method is 1.
        if (!uniqueitem.isCustomerOwned() && uniqueitem.getUniqueItemFixedInfo().getQualityGrade().isNewGarment() &&
                stockRoomService.hasModuleFifoValuation() && uniqueitem.getUniqueItemFixedInfo().getQualityGrade().getStockValuationMethod() == 1) {

            StockDefinitionPerItem sdi = new StockDefinitionPerItem(stockDefinitionPerItemID);
            pdStockDefinitionPerItem.loadInfo(trans, sdi);

            // The supplier is loaded only when its currency is missing, because
            // convertToPlantCurrency needs it.
            if (sdi.getDefaultSupplier().getCurrency() == null) {
                pdSupplier.loadInfo(trans, sdi.getDefaultSupplier());
            }

            StockValueFifo svf = new StockValueFifo();
            svf.setStockReservationPerGrade(new StockReservationPerGrade(stockReservationPerGradeID));
            svf.setTransactionDate(new java.sql.Date(System.currentTimeMillis()));
            svf.setTransactionType(1);
            svf.setOrigin(3);
            svf.setPieceValue(stockRoomService.convertToPlantCurrency(trans, stockRoomService.getPieceValue(trans, sdi), sdi.getDefaultSupplier().getCurrency()));
            svf.setQuantity(1);
            svf.setQtyActualStock(1);
            stockRoomService.createOrStoreStockValueFifo(trans, svf);
        }

        return stockTransactionID;
    }

    /**
     * This overload uses -1 for the work order and null for the delayed flag, so neither is
     * recorded.
     */
    public void updateStockQuantityForReturnToStockNonUnique(Transaction trans, boolean customerRelated, long customer_id, long stockRoom_id, long product_id, long size_id, long quality_id, long transactionType, int items, ReasonCode reasonCode, ArrayList locations) throws ServerArchipelException {
        updateStockQuantityForReturnToStockNonUnique(trans,customerRelated, customer_id, stockRoom_id, product_id, size_id, quality_id, -1, transactionType, items, reasonCode, null, locations);
    }

    public void updateStockQuantityForReturnToStockNonUnique(Transaction trans, boolean customerRelated, long customer_id, long stockRoom_id, long product_id, long size_id, long quality_id, long workOrderLine_id, long transactionType, int items, ReasonCode reasonCode, Boolean stockTransactionDelayed, ArrayList locations) throws ServerArchipelException {
        final long time = System.currentTimeMillis();

        if (customerRelated) {
            // The customer id is replaced by the ID that getCustomerRelatedInfo returns, and that
            // ID keys the stock definition.
            Customer cust = pdCustomer.getCustomerRelatedInfo(trans, customer_id);
            customer_id = cust.getID();
        }

        long stockDefinitionPerItemID = stockRoomService.createOrGetStockDefinitionPerItem(trans, stockRoom_id, product_id, size_id, customerRelated ? customer_id : -1, false, true);
        long stockReservationPerGradeID = stockRoomService.createOrGetStockReservationPerGrade(trans, stockDefinitionPerItemID, quality_id, true);

        StockReservationPerGrade srg = new StockReservationPerGrade(stockReservationPerGradeID);
        pdStockReservationPerGrade.loadInfo(trans, srg);
        // In per-location mode the non-unique count is kept on the StockQuantity rows below.
        // Otherwise it is kept here. The row is stored either way.
        if (!isStoreNonUniquePerLocation())
            srg.setQtyNonUnique(srg.getQtyNonUnique() + items);
        pdStockReservationPerGrade.storeInfo(trans, srg);

        long toStockRoomLocation = -1;
        // A destination location goes on the transaction only when exactly one location is given.
        // Otherwise it is -1.
        if (locations != null && locations.size() == 1) {
            toStockRoomLocation = ((StockRoomLocation) locations.get(0)).getID();
        }

        long stockTransactionID = -1;
        stockTransactionID = stockRoomService.createOrStoreStockTransaction(trans, srg.getID(), reasonCode.getID(), items, false,
                transactionType, false, new java.sql.Date(time), new java.sql.Timestamp(time), -1, toStockRoomLocation);

        if (transactionType == AppServer.getInstance().getTransactionTypeID("15", session.getLocale())) {
            int origin = pdWorkOrderLine.getParentOrigin(trans, workOrderLine_id);

            if (origin == 11) {
                pdStockTransaction.updateStockTransaction(trans, stockTransactionID, transactionType, stockReservationPerGradeID,
                        pdWorkOrderLine.getParentWONumber(trans, workOrderLine_id), 11);
            } else {
                pdStockTransaction.updateStockTransaction(trans, stockTransactionID, transactionType, stockReservationPerGradeID);
            }
        } else
        if (transactionType == AppServer.getInstance().getTransactionTypeID("53",session.getLocale())) {
            pdStockTransaction.updateStockTransaction(trans, stockTransactionID, transactionType, stockReservationPerGradeID,
                    pdWorkOrderLine.getParentWONumber(trans, workOrderLine_id), 7);
        }

        // Null leaves the delayed flag as created. A non-null value is written back through a load
        // and store.
        if (stockTransactionDelayed != null) {
            StockTransaction stockTransaction = new StockTransaction(stockTransactionID);
            pdStockTransaction.loadInfo(trans, stockTransaction);
            stockTransaction.setDelayed(stockTransactionDelayed);
            pdStockTransaction.storeInfo(trans, stockTransaction);
        }

        // Here a work-order id of 0 still creates a link. The unique-item variant links only ids
        // above 0.
        if (workOrderLine_id > - 1) {
            stockRoomService.createOrStoreWorkOrderStockTransaction(trans, stockTransactionID, workOrderLine_id, items);
        }

        if (locations != null) {
            StockRoomLocation srl;
            for (Iterator it2 = locations.iterator(); it2.hasNext(); ) {
                long stockQuantityID = -1;
                srl = (StockRoomLocation) it2.next();

                // Quantity 0 only makes sure a row exists for each location. In per-location mode
                // every location gets the full items count, so 5 items with two locations add 5 to
                // each.
                stockQuantityID = stockRoomService.createOrStoreStockQuantity(trans, srg.getID(), srl.getID(), 0, true);
                if(isStoreNonUniquePerLocation()) {
                    StockQuantity stockQuantity = new StockQuantity(stockQuantityID);
                    stockQuantity.setStockReservationPerGrade(srg);
                    stockQuantity.setStockRoomLocation(srl);
                    pdStockQuantity.loadInfo(trans, stockQuantity);

                    stockQuantity.setQtyNonUnique(stockQuantity.getQtyNonUnique() + items);
                    pdStockQuantity.store(trans, stockQuantity);
                }
            }
        }

        // The grade's details are loaded before its flags are read.
        pdQualityGrade.loadInfo(trans, srg.getQualityGrade());

        // Unlike the unique-item path, there is no customer-ownership check here, and the FIFO
        // quantity is the whole items count.
        if (srg.getQualityGrade().isNewGarment() && stockRoomService.hasModuleFifoValuation() && srg.getQualityGrade().getStockValuationMethod() == 1) {
            StockDefinitionPerItem sdi = new StockDefinitionPerItem(stockDefinitionPerItemID);
            pdStockDefinitionPerItem.loadInfo(trans, sdi);

            if (sdi.getDefaultSupplier().getCurrency() == null) {
                pdSupplier.loadInfo(trans, sdi.getDefaultSupplier());
            }

            StockValueFifo svf = new StockValueFifo();
            svf.setStockReservationPerGrade(srg);
            svf.setTransactionDate(new java.sql.Date(System.currentTimeMillis()));
            svf.setTransactionType(1);
            svf.setOrigin(3);
            svf.setPieceValue(stockRoomService.convertToPlantCurrency(trans, stockRoomService.getPieceValue(trans, sdi), sdi.getDefaultSupplier().getCurrency()));
            svf.setQuantity(items);
            svf.setQtyActualStock(items);
            stockRoomService.createOrStoreStockValueFifo(trans, svf);
        }
    }

    public void putAssignedInCirculation (Transaction trans, UniqueItem uniqueItem, java.sql.Date date, java.sql.Timestamp timestamp, long transactionTypeID, Date inscanDate) throws ServerArchipelException {
        // Always passes true, and the instance's bDelayInCirc setting.
        putAssignedInCirculation(trans, uniqueItem, date, timestamp, transactionTypeID, true, inscanDate, bDelayInCirc);
    }
}
