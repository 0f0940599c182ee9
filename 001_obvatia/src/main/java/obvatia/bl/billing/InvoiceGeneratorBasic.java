package obvatia.bl.billing;

import obvatia.bl.customer.CostCenter;
import obvatia.bl.garment.ProductSizePrice;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.Session;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class InvoiceGeneratorBasic extends AbstractInvoiceGenerator {
    protected int noOfMissingPrices = 0;
    protected int noOfNotProcessedNotes = 0;
    protected int noOfNotInvoicedActivities = 0;
    protected int noOfNotInvoicedCustomers = 0;
    protected int noOfNotClosedBatches = 0;
    protected Hashtable allProcessingBUPerActivity;
    protected boolean defaultBUisProcessBU;

    public InvoiceGeneratorBasic(Session session) throws ServerArchipelException {
        super(session);
    }

    /**
     * This adds quantity to the matching line, or appends a new line, and never removes a line
     * that reaches zero.
     */
    protected double insertOrUpdateCostCenterReport(ArrayList costCenterReportLines, CostCenter costCenter, int year, int week, double quantity) {
        return insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, quantity, false);
    }

    /**
     * The list is changed in place, and the method returns the line's quantity after the update.
     */
    protected double insertOrUpdateCostCenterReport(ArrayList costCenterReportLines, CostCenter costCenter, int year, int week, double quantity, boolean removeZeroQtyLine) {
        Iterator it = costCenterReportLines.iterator();
        CostCenterReport costReportInfo = null;
        while (it.hasNext()) {
            costReportInfo = (CostCenterReport) it.next();
            // A line is matched on cost center ID, year and week, with at most one line per
            // triple. Quantities for the same triple accumulate instead of adding a duplicate.
            if (costReportInfo.getCostCenter().getID() == costCenter.getID() && costReportInfo.getYear() == year && costReportInfo.getWeek() == week) {
                costReportInfo.setQuantity(costReportInfo.getQuantity() + quantity);
                // The zero test uses exact double equality, so a sum such as 0.1 + 0.2 - 0.3
                // leaves a line in place even when removeZeroQtyLine is set.
                if (removeZeroQtyLine && costReportInfo.getQuantity() == 0)
                    it.remove();
                // This returns the accumulated total even when the line has just been removed, so
                // a caller sees 0 and the line is gone.
                return costReportInfo.getQuantity();
            }
        }
        costReportInfo = new CostCenterReport();
        costReportInfo.setCostCenter(costCenter);
        costReportInfo.setYear(year);
        costReportInfo.setWeek(week);
        costReportInfo.setQuantity(quantity);
        costCenterReportLines.add(costReportInfo);
        return costReportInfo.getQuantity();
    }

    /**
     * This accumulates quantity, minimum quantity and delivered quantity on one line per cost
     * center, year and week. Nothing is clamped and nothing is removed.
     */
    protected void insertOrUpdateCostCenterReport_UnderuseUK(ArrayList costCenterReportLines, CostCenter costCenter, int year, int week, double quantity, double minimumQty, double deliveredQty) {
        Iterator it = costCenterReportLines.iterator();
        CostCenterReport costReportInfo = null;
        while (it.hasNext()) {
            costReportInfo = (CostCenterReport) it.next();
            if (costReportInfo.getCostCenter().getID() == costCenter.getID() && costReportInfo.getYear() == year && costReportInfo.getWeek() == week) {
                costReportInfo.setQuantity(costReportInfo.getQuantity() + quantity);
                costReportInfo.setMinimumQty(costReportInfo.getMinimumQty() + minimumQty);
                costReportInfo.setDeliveredQty(costReportInfo.getDeliveredQty() + deliveredQty);
                return;
            }
        }
        costReportInfo = new CostCenterReport();
        costReportInfo.setCostCenter(costCenter);
        costReportInfo.setYear(year);
        costReportInfo.setWeek(week);
        costReportInfo.setQuantity(quantity);
        costReportInfo.setMinimumQty(minimumQty);
        costReportInfo.setDeliveredQty(deliveredQty);
        costCenterReportLines.add(costReportInfo);
    }

    /**
     * The week-based year is used for the key, not the calendar year, so dates near a year
     * boundary group with the week they belong to. The result is the clamped quantity now stored
     * on the line.
     */
    protected double insertOrUpdateCostCenterReport_Excess(ArrayList costCenterReportLines, CostCenter costCenter, Date date, double quantity, double minimumQty) {
        int year = ABSUtil.getYearNumberOfWeek(date);
        int week = ABSUtil.getWeekNumber(date);
        Iterator it = costCenterReportLines.iterator();
        CostCenterReport costReportInfo = null;
        while (it.hasNext()) {
            costReportInfo = (CostCenterReport) it.next();
            if (costReportInfo.getCostCenter().getID() == costCenter.getID() && costReportInfo.getYear() == year && costReportInfo.getWeek() == week) {
                // Excess clamp: the new running total is kept only if it lies within
                // 0..minimumQty, and anything outside that range, above or below zero, sets the
                // line to minimumQty. Example with minimumQty 100: a stored 80 plus 30 gives 110,
                // so the line becomes 100; a stored 10 plus -20 gives -10, so it also becomes 100,
                // not 0.
                costReportInfo.setQuantity(!((costReportInfo.getQuantity() + (double) quantity) > minimumQty) && !((costReportInfo.getQuantity() + (double) quantity) < 0) ? costReportInfo.getQuantity() + (double) quantity : (double) minimumQty);
                return costReportInfo.getQuantity();
            }
        }
        costReportInfo = new CostCenterReport();
        costReportInfo.setCostCenter(costCenter);
        costReportInfo.setYear(year);
        costReportInfo.setWeek(week);
        // A new line takes the same clamp as an existing one. A quantity of 150 against a minimum
        // of 100 is stored as 100, and -5 is stored as 100 too.
        costReportInfo.setQuantity(!((double) quantity > minimumQty) && !((double) quantity < 0) ? (double) quantity : (double) minimumQty);
        costCenterReportLines.add(costReportInfo);
        return costReportInfo.getQuantity();
    }

    /**
     * This accumulates quantity and amount together on one line per cost center, year and week.
     */
    protected void insertOrUpdateCostCenterReport(ArrayList costCenterReportLines, CostCenter costCenter, int year, int week, double quantity, double amount) {
        Iterator it = costCenterReportLines.iterator();
        CostCenterReport costReportInfo = null;
        while (it.hasNext()) {
            costReportInfo = (CostCenterReport) it.next();
            if (costReportInfo.getCostCenter().getID() == costCenter.getID() && costReportInfo.getYear() == year && costReportInfo.getWeek() == week) {
                costReportInfo.setQuantity(costReportInfo.getQuantity() + quantity);
                costReportInfo.setAmount(costReportInfo.getAmount() + amount);
                return;
            }
        }
        costReportInfo = new CostCenterReport();
        costReportInfo.setCostCenter(costCenter);
        costReportInfo.setYear(year);
        costReportInfo.setWeek(week);
        costReportInfo.setQuantity(quantity);
        costReportInfo.setAmount(amount);
        costCenterReportLines.add(costReportInfo);
    }

    protected void insertOrUpdateCostCenterReportHTBudget(Hashtable costCenterReportLinesPerPrice, CostCenter costCenter, int year, int week, double quantity, double price, String budget) {
        // Lines are grouped per budget and price pair, and KeyStructure must give equal keys for
        // equal pairs for the grouping to merge.
        KeyStructure key = new KeyStructure(budget, price);
        ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice.get(key);
        if (costCenterReportLines == null)
            costCenterReportLines = new ArrayList();
        insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, quantity);
        // The put is needed because a list that has just been created is not yet in the table. For
        // an existing list it is harmless.
        costCenterReportLinesPerPrice.put(key, costCenterReportLines);
    }

    protected void insertOrUpdateCostCenterReportHT(Hashtable costCenterReportLinesPerPrice, CostCenter costCenter, int year, int week, double quantity, double price) {
        // The double price is autoboxed to Double as the key. Prices that differ only by rounding,
        // or 0.0 against -0.0, land in separate groups.
        ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice.get(price);
        if (costCenterReportLines == null)
            costCenterReportLines = new ArrayList();
        insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, quantity);
        costCenterReportLinesPerPrice.put(price, costCenterReportLines);
    }

    protected void insertOrUpdateCostCenterReportHT(Hashtable costCenterReportLinesPerPrice, CostCenter costCenter, int year, int week, double quantity, double amount, double price) {
        ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice.get(price);
        if (costCenterReportLines == null)
            costCenterReportLines = new ArrayList();
        insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, quantity, amount);
        costCenterReportLinesPerPrice.put(price, costCenterReportLines);
    }

    protected void insertOrUpdateCostCenterReportHTBudget(Hashtable costCenterReportLinesPerPrice, CostCenter costCenter, int year, int week, double quantity, double amount, double price, String budget) {
        KeyStructure key = new KeyStructure(budget, price);
        ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice.get(key);
        if (costCenterReportLines == null)
            costCenterReportLines = new ArrayList();
        insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, quantity, amount);
        costCenterReportLinesPerPrice.put(key, costCenterReportLines);
    }

    protected void insertOrUpdateCostCenterReportHT(Hashtable costCenterReportLinesPerPrice, CostCenter costCenter, Date date, double quantity, double price) {
        insertOrUpdateCostCenterReportHT(costCenterReportLinesPerPrice, costCenter, date, quantity, price, false, 0);
    }

    /**
     * When chargeExcess is false, minimumQty is ignored and the quantity accumulates without
     * bound. The return value is the line's stored quantity after the update.
     */
    protected double insertOrUpdateCostCenterReportHT(Hashtable costCenterReportLinesPerPrice, CostCenter costCenter, Date date, double quantity, double price, boolean chargeExcess, double minimumQty) {
        ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice.get(price);
        if (costCenterReportLines == null)
            costCenterReportLines = new ArrayList();
        double qty = 0;
        if (chargeExcess)
            qty = insertOrUpdateCostCenterReport_Excess(costCenterReportLines, costCenter, date, quantity, minimumQty);
        else
            qty = insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, date, quantity);
        costCenterReportLinesPerPrice.put(price, costCenterReportLines);
        return qty;
    }

    protected void insertOrUpdateCostCenterReportHTBudgetPrice(Hashtable costCenterReportLinesPerPrice, CostCenter costCenter, Date date, double quantity, double price, String budget) {
        KeyStructure key = new KeyStructure(budget, price);
        ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice.get(key);
        if (costCenterReportLines == null)
            costCenterReportLines = new ArrayList();
        insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, date, quantity);
        costCenterReportLinesPerPrice.put(key, costCenterReportLines);
    }

    protected void insertOrUpdateCostCenterReportHT(Hashtable costCenterReportLinesPerProductSizePrice, CostCenter costCenter, int year, int week, double quantity, double amount, double price, long productID, long sizeID) {
        // Lines are grouped per product, size and price, which relies on how ProductSizePrice
        // defines equality.
        ProductSizePrice psp = new ProductSizePrice(productID, sizeID, price);
        ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerProductSizePrice.get(psp);
        if (costCenterReportLines == null)
            costCenterReportLines = new ArrayList();
        insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, quantity, amount);
        costCenterReportLinesPerProductSizePrice.put(psp, costCenterReportLines);
    }

    protected void insertOrUpdateInvoiceLineActivitiesPeProductSizePrice(Hashtable invoiceLineActivitiesPeProductSizePrice, BusinessUnit procBU, CostCenter costCenter, int year, int week, double quantity, double amount, double price, long productID, long sizeID) {
        ProductSizePrice psp = new ProductSizePrice(productID, sizeID, price);
        ArrayList invoiceLineActivities = (ArrayList) invoiceLineActivitiesPeProductSizePrice.get(psp);
        if (invoiceLineActivities == null)
            invoiceLineActivities = new ArrayList();
        // The per-BU merge is delegated. The list is keyed by product, size and price, the same
        // way as the cost center report.
        insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivities, procBU, costCenter, year, week, quantity, amount);
        invoiceLineActivitiesPeProductSizePrice.put(psp, invoiceLineActivities);
    }

    protected void insertOrUpdateCostCenterReportBudget(Hashtable costCenterReportLinesPerBudget, CostCenter costCenter, int year, int week, double quantity, String budgetCode) {
        ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerBudget.get(budgetCode);
        if (costCenterReportLines == null)
            costCenterReportLines = new ArrayList();
        insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, quantity);
        costCenterReportLinesPerBudget.put(budgetCode, costCenterReportLines);
    }

    protected void insertOrUpdateCostCenterInvoiceBudget(Hashtable costCenterInvoiceLinesPerBudget, CostCenter costCenter, double quantity, boolean updateDelQty, String budgetCode) {
        ArrayList costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerBudget.get(budgetCode);
        if (costCenterInvoiceLines == null)
            costCenterInvoiceLines = new ArrayList();
        // Quantity is passed as the delivered quantity too. With updateDelQty, the delivered count
        // is the quantity truncated to int.
        insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, quantity, quantity, updateDelQty);
        costCenterInvoiceLinesPerBudget.put(budgetCode, costCenterInvoiceLines);
    }

    protected void insertOrUpdateCostCenterInvoiceHT(Hashtable costCenterInvoiceLinesPerPrice, CostCenter costCenter, double quantity, double amount, double price) {
        // Delivered quantity defaults to the quantity, but updateDelQty is false, so the delivered
        // count is left unchanged.
        insertOrUpdateCostCenterInvoiceHT(costCenterInvoiceLinesPerPrice, costCenter, quantity, amount, price, quantity, false);
    }

    protected void insertOrUpdateCostCenterInvoiceHT(Hashtable costCenterInvoiceLinesPerPrice, CostCenter costCenter, double quantity, double amount, double price, double deliveredQty, boolean updateDelQty) {
        ArrayList costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerPrice.get(price);
        if (costCenterInvoiceLines == null)
            costCenterInvoiceLines = new ArrayList();
        insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, quantity, amount, deliveredQty, updateDelQty);
        costCenterInvoiceLinesPerPrice.put(price, costCenterInvoiceLines);
    }

    protected void insertOrUpdateCostCenterInvoiceHTBudget(Hashtable costCenterInvoiceLinesPerPrice, CostCenter costCenter, double quantity, double amount, double price, double deliveredQty, boolean updateDelQty, String budget) {
        KeyStructure key = new KeyStructure(budget, price);
        ArrayList costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerPrice.get(key);
        if (costCenterInvoiceLines == null)
            costCenterInvoiceLines = new ArrayList();
        insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, quantity, amount, deliveredQty, updateDelQty);
        costCenterInvoiceLinesPerPrice.put(key, costCenterInvoiceLines);
    }

    protected void insertOrUpdateCostCenterInvoiceHT(Hashtable costCenterInvoiceLinesPerPrice, CostCenter costCenter, double quantity, double price) {
        // Using no excess charge and a minimum of 0 means the call takes the plain accumulate
        // path.
        insertOrUpdateCostCenterInvoiceHT(costCenterInvoiceLinesPerPrice, costCenter, quantity, price, quantity, false, false, 0);
    }

    protected void insertOrUpdateCostCenterInvoiceHT(Hashtable costCenterInvoiceLinesPerPrice, CostCenter costCenter, double quantity, double price, double deliveredQty, boolean updateDelQty) {
        insertOrUpdateCostCenterInvoiceHT(costCenterInvoiceLinesPerPrice, costCenter, quantity, price, deliveredQty, updateDelQty, false, 0);
    }

    protected void insertOrUpdateCostCenterInvoiceHT(Hashtable costCenterInvoiceLinesPerPrice, CostCenter costCenter, double quantity, double price, double deliveredQty, boolean updateDelQty, boolean chargeExcess, double minimumQty) {
        ArrayList costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerPrice.get(price);
        if (costCenterInvoiceLines == null)
            costCenterInvoiceLines = new ArrayList();
        if (chargeExcess)
            insertOrUpdateCostCenterInvoice_Excess(costCenterInvoiceLines, costCenter, quantity, deliveredQty, updateDelQty, minimumQty);
        else
            insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, quantity, deliveredQty, updateDelQty);
        costCenterInvoiceLinesPerPrice.put(price, costCenterInvoiceLines);
    }

    protected void insertOrUpdateCostCenterInvoiceHTBudget(Hashtable costCenterInvoiceLinesPerPrice, CostCenter costCenter, double quantity, double price, double deliveredQty, boolean updateDelQty, boolean chargeExcess, double minimumQty, String budget) {
        KeyStructure key = new KeyStructure(budget, price);
        ArrayList costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerPrice.get(key);
        if (costCenterInvoiceLines == null)
            costCenterInvoiceLines = new ArrayList();
        if (chargeExcess)
            insertOrUpdateCostCenterInvoice_Excess(costCenterInvoiceLines, costCenter, quantity, deliveredQty, updateDelQty, minimumQty);
        else
            insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, quantity, deliveredQty, updateDelQty);
        costCenterInvoiceLinesPerPrice.put(key, costCenterInvoiceLines);
    }

    protected void insertOrUpdateCostCenterInvoiceHT(Hashtable costCenterInvoiceLinesPerProductSizePrice, CostCenter costCenter, double quantity, double price, double deliveredQty, long productID, long sizeID) {
        ProductSizePrice psp = new ProductSizePrice(productID, sizeID, price);
        ArrayList costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerProductSizePrice.get(psp);
        if (costCenterInvoiceLines == null)
            costCenterInvoiceLines = new ArrayList();
        // The delivered quantity is passed, but updateDelQty is false, so it has no effect here.
        insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, quantity, deliveredQty, false);
        costCenterInvoiceLinesPerProductSizePrice.put(psp, costCenterInvoiceLines);
    }

    /**
     * Invoice lines are keyed by cost center only; year and week play no part, unlike report
     * lines.
     */
    protected void insertOrUpdateCostCenterInvoice_Excess(ArrayList costCenterInvoiceLines, CostCenter costCenter, double quantity, double deliveredQty, boolean updateDelQty, double minimumQty) {
        Iterator it = costCenterInvoiceLines.iterator();
        CostCenterInvoiceLine costReportInfo = null;
        while (it.hasNext()) {
            costReportInfo = (CostCenterInvoiceLine) it.next();
            if (costReportInfo.getCostCenter().getID() == costCenter.getID()) {
                // The same 0..minimumQty clamp as the report variant applies here. Any sum outside
                // the range, negative included, is replaced by minimumQty.
                costReportInfo.setQuantity(!((costReportInfo.getQuantity() + (double) quantity) > minimumQty) && !((costReportInfo.getQuantity() + (double) quantity) < 0) ? costReportInfo.getQuantity() + (double) quantity : (double) minimumQty);
                if (updateDelQty)
                    costReportInfo.setDeliveredQuantity(costReportInfo.getDeliveredQuantity() + (int) deliveredQty > (int) minimumQty ? (int) minimumQty : costReportInfo.getDeliveredQuantity() + (int) deliveredQty);
                return;
            }
        }
        costReportInfo = new CostCenterInvoiceLine();
        costReportInfo.setCostCenter(costCenter);
        costReportInfo.setQuantity(!((double) quantity > minimumQty) && !((double) quantity < 0) ? (double) quantity : (double) minimumQty);
        if (updateDelQty)
            costReportInfo.setDeliveredQuantity((int) deliveredQty);
        costCenterInvoiceLines.add(costReportInfo);
    }

    protected double insertOrUpdateCostCenterReport(ArrayList costCenterReportLines, CostCenter costCenter, Date date, double quantity) {
        // The date is converted to the week-based year and week number before the lookup, so every
        // date within one week shares a line.
        int year = ABSUtil.getYearNumberOfWeek(date);
        int week = ABSUtil.getWeekNumber(date);
        return insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, quantity);
    }

    protected void insertOrUpdateCostCenterInvoice(ArrayList costCenterInvoiceLines, CostCenter costCenter, double quantity) {
        insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, quantity, quantity, false);
    }

    protected void insertOrUpdateCostCenterInvoice(ArrayList costCenterInvoiceLines, CostCenter costCenter, double quantity, double deliveredQty, boolean updateDelQty) {
        insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, quantity, deliveredQty, updateDelQty, false);
    }

    /**
     * One invoice line is kept per cost center ID. On update the quantity is added, and the
     * delivered count gains the delivered quantity truncated to int only when updateDelQty is set.
     */
    protected void insertOrUpdateCostCenterInvoice(ArrayList costCenterInvoiceLines, CostCenter costCenter, double quantity, double deliveredQty, boolean updateDelQty, boolean removeZeroQtyLine) {
        Iterator it = costCenterInvoiceLines.iterator();
        CostCenterInvoiceLine costReportInfo = null;
        while (it.hasNext()) {
            costReportInfo = (CostCenterInvoiceLine) it.next();
            if (costReportInfo.getCostCenter().getID() == costCenter.getID()) {
                costReportInfo.setQuantity(costReportInfo.getQuantity() + quantity);
                if (updateDelQty) {
                    costReportInfo.setDeliveredQuantity(costReportInfo.getDeliveredQuantity() + (int) deliveredQty);
                }
                // Exact double comparison applies here too; a line is removed only when its total
                // is exactly 0.
                if (removeZeroQtyLine && costReportInfo.getQuantity() == 0)
                    it.remove();
                return;
            }
        }
        costReportInfo = new CostCenterInvoiceLine();
        costReportInfo.setCostCenter(costCenter);
        costReportInfo.setQuantity((double) quantity);
        if (updateDelQty) {
            costReportInfo.setDeliveredQuantity((int) deliveredQty);
        }
        costCenterInvoiceLines.add(costReportInfo);
    }

    /**
     * This only updates an existing line's amount. If no line matches the cost center, the amount
     * is silently dropped.
     */
    protected void updateCostCenterInvoice(ArrayList costCenterInvoiceLines, CostCenter costCenter, double amount) {
        Iterator it = costCenterInvoiceLines.iterator();
        CostCenterInvoiceLine costReportInfo = null;
        while (it.hasNext()) {
            costReportInfo = (CostCenterInvoiceLine) it.next();
            if (costReportInfo.getCostCenter().getID() == costCenter.getID()) {
                costReportInfo.setAmount(costReportInfo.getAmount() + amount);
                return;
            }
        }
    }

}
