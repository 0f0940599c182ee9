/*
 * Builds invoice lines for a billing run, together with their breakdowns per cost center and per
 * processing business unit. Quantities are accumulated per week into CostCenterReport,
 * CostCenterInvoiceLine and InvoiceLineActivity lists. These lists are mostly kept in Hashtables
 * keyed by price, by a KeyStructure of budget and price, or by ProductSizePrice. The
 * removeQuantity methods then subtract free-of-charge quantities, and the process methods round
 * and price each list. The create methods and fillInvoiceLine turn the totals into lines attached
 * to an InvoiceHeader, which collapseInvoiceLinesFromModelsToProducts may merge later. Report and
 * invoice lists of one key must be filled together, because removal looks up each report line's
 * invoice line under that key.
 */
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
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.garment.WearerEmployment;
import obvatia.util.ProxyCallbackProgressListener;
import java.util.HashMap;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.SQItemInCirculation;
import obvatia.bl.garment.SQMatInCirculation;
import obvatia.bl.garment.SQSetInCirculation;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLinePerDelScheme;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.bl.pwb.ClientDeliveryNoteSpecCharge;
import obvatia.dal.Transaction;
import java.util.Collections;
import java.util.Comparator;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliverySchemeProcedures;
import java.io.IOException;
import obvatia.bl.customer.CustomerRentDiscount;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.CustomerSalesPrice;
import obvatia.bl.customer.CustomerWashDiscount;
import obvatia.bl.customer.CustomerWashPrice;
import obvatia.bl.customer.GeneralRentDiscount;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.bl.customer.GeneralWashDiscount;
import obvatia.bl.customer.GeneralWashPrice;
import obvatia.bl.customer.GenericDiscount;
import obvatia.bl.garment.SQMaxItemInCirculation;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.dto.delivery.DTOPackingNote;
import java.util.HashSet;
import obvatia.bl.pwb.ClientBillingInfo;

public class InvoiceGeneratorBasic extends AbstractInvoiceGenerator {
    /**
     * Counts lines logged with the -999 missing price. writeLogMissingPrices and
     * writeLogMissingPricesInvoiceJob each add one per logged line, and nothing here resets it, so
     * the count grows across every invoice this generator handles.
     */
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
     * Keeps lines whose running quantity reaches zero; callers that need such lines dropped use
     * the overload with removeZeroQtyLine.
     */
    protected double insertOrUpdateCostCenterReport(ArrayList costCenterReportLines, CostCenter costCenter, int year, int week, double quantity) {
        return insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, quantity, false);
    }

    /**
     * Finds the first line with the same cost center ID, year and week, adds quantity to it and
     * returns the new total. Without a match it appends a fresh line, even for a zero or negative
     * quantity, and returns that quantity. For example, a line of cost center 7 in week 12 holding
     * 5 becomes 8 after adding 3, and 8 is returned. Matching is by ID, so two CostCenter objects
     * with the same ID share a line. The list must hold only CostCenterReport objects, or the cast
     * throws.
     */
    protected double insertOrUpdateCostCenterReport(ArrayList costCenterReportLines, CostCenter costCenter, int year, int week, double quantity, boolean removeZeroQtyLine) {
        Iterator it = costCenterReportLines.iterator();
        CostCenterReport costReportInfo = null;
        while (it.hasNext()) {
            costReportInfo = (CostCenterReport) it.next();
            if (costReportInfo.getCostCenter().getID() == costCenter.getID() && costReportInfo.getYear() == year && costReportInfo.getWeek() == week) {
                costReportInfo.setQuantity(costReportInfo.getQuantity() + quantity);
                // The test is exact equality on doubles, so 5 − 5 empties the line but 0.1 + 0.2 −
                // 0.3 does not. A removed line's total of 0 is still returned.
                if (removeZeroQtyLine && costReportInfo.getQuantity() == 0)
                    it.remove();
                return costReportInfo.getQuantity();
            }
        }
        // Reached only when no line matched, so each cost center, year and week combination
        // appears at most once in a list filled through these methods.
        costReportInfo = new CostCenterReport();
        costReportInfo.setCostCenter(costCenter);
        costReportInfo.setYear(year);
        costReportInfo.setWeek(week);
        costReportInfo.setQuantity(quantity);
        costCenterReportLines.add(costReportInfo);
        return costReportInfo.getQuantity();
    }

    /**
     * Variant used for under-use charging. Besides the quantity, it keeps running sums of the
     * minimum and delivered quantities on the same cost center, year and week line. Nothing is
     * returned and zero lines are never removed, so callers read the sums back from the list.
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
     * Adds quantity to the line of the date's week-based year and week, then clamps the result for
     * excess charging. A sum between 0 and minimumQty is kept; any sum above minimumQty or below 0
     * is replaced by minimumQty. With minimumQty 10, a line at 8 plus 5 gives 13 and is stored as
     * 10, and a first quantity of −2 is also stored as 10. The stored, clamped value is returned.
     */
    protected double insertOrUpdateCostCenterReport_Excess(ArrayList costCenterReportLines, CostCenter costCenter, Date date, double quantity, double minimumQty) {
        int year = ABSUtil.getYearNumberOfWeek(date);
        int week = ABSUtil.getWeekNumber(date);
        Iterator it = costCenterReportLines.iterator();
        CostCenterReport costReportInfo = null;
        while (it.hasNext()) {
            costReportInfo = (CostCenterReport) it.next();
            if (costReportInfo.getCostCenter().getID() == costCenter.getID() && costReportInfo.getYear() == year && costReportInfo.getWeek() == week) {
                // Both bounds are checked on the same sum; the negations keep values exactly equal
                // to 0 or to minimumQty unchanged.
                costReportInfo.setQuantity(!((costReportInfo.getQuantity() + quantity) > minimumQty) && !((costReportInfo.getQuantity() + quantity) < 0) ? costReportInfo.getQuantity() + quantity : minimumQty);
                return costReportInfo.getQuantity();
            }
        }
        costReportInfo = new CostCenterReport();
        costReportInfo.setCostCenter(costCenter);
        costReportInfo.setYear(year);
        costReportInfo.setWeek(week);
        costReportInfo.setQuantity(!(quantity > minimumQty) && !(quantity < 0) ? quantity : minimumQty);
        costCenterReportLines.add(costReportInfo);
        return costReportInfo.getQuantity();
    }

    /**
     * Adds both quantity and amount to the matching cost center, year and week line, or appends
     * one line carrying both. Used when amounts are already computed, for example when merging
     * lists in mergeCostCenterReportLines.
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

    /**
     * Groups report lines by budget code and price. The list is looked up with a new KeyStructure,
     * so two keys built from the same budget and price must be equal for lines to accumulate in
     * one list. Putting the list back is what stores a newly created list; for an existing list it
     * is a harmless replacement.
     */
    protected void insertOrUpdateCostCenterReportHTBudget(Hashtable costCenterReportLinesPerPrice, CostCenter costCenter, int year, int week, double quantity, double price, String budget) {
        KeyStructure key = new KeyStructure(budget, price);
        ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice.get(key);
        if (costCenterReportLines == null)
            costCenterReportLines = new ArrayList();
        insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, quantity);
        costCenterReportLinesPerPrice.put(key, costCenterReportLines);
    }

    /**
     * Keys the table by the autoboxed price, a Double, not by KeyStructure. Tables filled this way
     * must not be handed to the removeQuantity methods, which cast every key to KeyStructure.
     */
    protected void insertOrUpdateCostCenterReportHT(Hashtable costCenterReportLinesPerPrice, CostCenter costCenter, int year, int week, double quantity, double price) {
        ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice.get(price);
        if (costCenterReportLines == null)
            costCenterReportLines = new ArrayList();
        insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, quantity);
        costCenterReportLinesPerPrice.put(price, costCenterReportLines);
    }

    /**
     * Same price-keyed grouping as the quantity-only overload, but the line also accumulates an
     * already computed amount.
     */
    protected void insertOrUpdateCostCenterReportHT(Hashtable costCenterReportLinesPerPrice, CostCenter costCenter, int year, int week, double quantity, double amount, double price) {
        ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice.get(price);
        if (costCenterReportLines == null)
            costCenterReportLines = new ArrayList();
        insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, quantity, amount);
        costCenterReportLinesPerPrice.put(price, costCenterReportLines);
    }

    /**
     * Budget-and-price keyed grouping that accumulates amount as well as quantity.
     * mergeCostCenterReportLines uses it to fold the tables of moved distribution points into one.
     */
    protected void insertOrUpdateCostCenterReportHTBudget(Hashtable costCenterReportLinesPerPrice, CostCenter costCenter, int year, int week, double quantity, double amount, double price, String budget) {
        KeyStructure key = new KeyStructure(budget, price);
        ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice.get(key);
        if (costCenterReportLines == null)
            costCenterReportLines = new ArrayList();
        insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, quantity, amount);
        costCenterReportLinesPerPrice.put(key, costCenterReportLines);
    }

    /**
     * Takes the week from the date and never clamps, passing chargeExcess false and minimumQty 0.
     */
    protected void insertOrUpdateCostCenterReportHT(Hashtable costCenterReportLinesPerPrice, CostCenter costCenter, Date date, double quantity, double price) {
        insertOrUpdateCostCenterReportHT(costCenterReportLinesPerPrice, costCenter, date, quantity, price, false, 0);
    }

    /**
     * With chargeExcess, the week's total is clamped to minimumQty by
     * insertOrUpdateCostCenterReport_Excess; otherwise it is summed freely. The returned value is
     * the stored total of that week after the update, which callers can compare against
     * minimumQty.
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

    /**
     * Date-based variant keyed by budget and price; the week and week-based year come from the
     * date, as in insertOrUpdateCostCenterReport with a Date.
     */
    protected void insertOrUpdateCostCenterReportHTBudgetPrice(Hashtable costCenterReportLinesPerPrice, CostCenter costCenter, Date date, double quantity, double price, String budget) {
        KeyStructure key = new KeyStructure(budget, price);
        ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice.get(key);
        if (costCenterReportLines == null)
            costCenterReportLines = new ArrayList();
        insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, date, quantity);
        costCenterReportLinesPerPrice.put(key, costCenterReportLines);
    }

    /**
     * Groups by product, size and price through a ProductSizePrice key, so lines of different
     * sizes at the same price stay apart. The key's equality decides which list a line joins.
     */
    protected void insertOrUpdateCostCenterReportHT(Hashtable costCenterReportLinesPerProductSizePrice, CostCenter costCenter, int year, int week, double quantity, double amount, double price, long productID, long sizeID) {
        ProductSizePrice psp = new ProductSizePrice(productID, sizeID, price);
        ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerProductSizePrice.get(psp);
        if (costCenterReportLines == null)
            costCenterReportLines = new ArrayList();
        insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, quantity, amount);
        costCenterReportLinesPerProductSizePrice.put(psp, costCenterReportLines);
    }

    /**
     * Keeps InvoiceLineActivity lists per product, size and price. Within a list, the
     * amount-taking overload of insertOrUpdateInvoiceLineActivitiesPerProcBU matches lines by
     * processing business unit, year, week and cost center.
     */
    protected void insertOrUpdateInvoiceLineActivitiesPeProductSizePrice(Hashtable invoiceLineActivitiesPeProductSizePrice, BusinessUnit procBU, CostCenter costCenter, int year, int week, double quantity, double amount, double price, long productID, long sizeID) {
        ProductSizePrice psp = new ProductSizePrice(productID, sizeID, price);
        ArrayList invoiceLineActivities = (ArrayList) invoiceLineActivitiesPeProductSizePrice.get(psp);
        if (invoiceLineActivities == null)
            invoiceLineActivities = new ArrayList();
        insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivities, procBU, costCenter, year, week, quantity, amount);
        invoiceLineActivitiesPeProductSizePrice.put(psp, invoiceLineActivities);
    }

    /**
     * Groups by the budget code string alone, so the price plays no part in which list a line
     * joins.
     */
    protected void insertOrUpdateCostCenterReportBudget(Hashtable costCenterReportLinesPerBudget, CostCenter costCenter, int year, int week, double quantity, String budgetCode) {
        ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerBudget.get(budgetCode);
        if (costCenterReportLines == null)
            costCenterReportLines = new ArrayList();
        insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, quantity);
        costCenterReportLinesPerBudget.put(budgetCode, costCenterReportLines);
    }

    /**
     * Passes quantity both as billed and as delivered quantity; the delivered quantity is only
     * added when updateDelQty is true.
     */
    protected void insertOrUpdateCostCenterInvoiceBudget(Hashtable costCenterInvoiceLinesPerBudget, CostCenter costCenter, double quantity, boolean updateDelQty, String budgetCode) {
        ArrayList costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerBudget.get(budgetCode);
        if (costCenterInvoiceLines == null)
            costCenterInvoiceLines = new ArrayList();
        insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, quantity, quantity, updateDelQty);
        costCenterInvoiceLinesPerBudget.put(budgetCode, costCenterInvoiceLines);
    }

    /**
     * Shortcut with delivered quantity equal to the billed quantity and delivered tracking off, so
     * only quantity and amount accumulate.
     */
    protected void insertOrUpdateCostCenterInvoiceHT(Hashtable costCenterInvoiceLinesPerPrice, CostCenter costCenter, double quantity, double amount, double price) {
        insertOrUpdateCostCenterInvoiceHT(costCenterInvoiceLinesPerPrice, costCenter, quantity, amount, price, quantity, false);
    }

    /**
     * Price-keyed grouping of cost center invoice lines. It accumulates quantity and amount, plus
     * the delivered quantity truncated to int when updateDelQty is set.
     */
    protected void insertOrUpdateCostCenterInvoiceHT(Hashtable costCenterInvoiceLinesPerPrice, CostCenter costCenter, double quantity, double amount, double price, double deliveredQty, boolean updateDelQty) {
        ArrayList costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerPrice.get(price);
        if (costCenterInvoiceLines == null)
            costCenterInvoiceLines = new ArrayList();
        insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, quantity, amount, deliveredQty, updateDelQty);
        costCenterInvoiceLinesPerPrice.put(price, costCenterInvoiceLines);
    }

    /**
     * Same as the price-keyed overload, but the key is a KeyStructure of budget and price,
     * matching the keys of the report tables filled by insertOrUpdateCostCenterReportHTBudget.
     */
    protected void insertOrUpdateCostCenterInvoiceHTBudget(Hashtable costCenterInvoiceLinesPerPrice, CostCenter costCenter, double quantity, double amount, double price, double deliveredQty, boolean updateDelQty, String budget) {
        KeyStructure key = new KeyStructure(budget, price);
        ArrayList costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerPrice.get(key);
        if (costCenterInvoiceLines == null)
            costCenterInvoiceLines = new ArrayList();
        insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, quantity, amount, deliveredQty, updateDelQty);
        costCenterInvoiceLinesPerPrice.put(key, costCenterInvoiceLines);
    }

    /**
     * Shortcut where delivered quantity equals the billed quantity but is not tracked, with no
     * excess clamping.
     */
    protected void insertOrUpdateCostCenterInvoiceHT(Hashtable costCenterInvoiceLinesPerPrice, CostCenter costCenter, double quantity, double price) {
        insertOrUpdateCostCenterInvoiceHT(costCenterInvoiceLinesPerPrice, costCenter, quantity, price, quantity, false, false, 0);
    }

    /**
     * Delivered quantity can be tracked, but the total is never clamped.
     */
    protected void insertOrUpdateCostCenterInvoiceHT(Hashtable costCenterInvoiceLinesPerPrice, CostCenter costCenter, double quantity, double price, double deliveredQty, boolean updateDelQty) {
        insertOrUpdateCostCenterInvoiceHT(costCenterInvoiceLinesPerPrice, costCenter, quantity, price, deliveredQty, updateDelQty, false, 0);
    }

    /**
     * Price-keyed entry point that chooses between the clamped excess update and the plain sum.
     * Invoice lines are matched by cost center only, so all weeks of one cost center fall on one
     * line, whereas report lines are also split by week.
     */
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

    /**
     * Budget-and-price keyed counterpart of the price-keyed overload.
     * createCCLinesFromSQItemInCirculation feeds every main, beyond, deposit-stock and pool table
     * through it, so that report and invoice tables share the same keys.
     */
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

    /**
     * Product, size and price keyed invoice lines. Delivered quantity is passed but never stored,
     * because updateDelQty is fixed to false.
     */
    protected void insertOrUpdateCostCenterInvoiceHT(Hashtable costCenterInvoiceLinesPerProductSizePrice, CostCenter costCenter, double quantity, double price, double deliveredQty, long productID, long sizeID) {
        ProductSizePrice psp = new ProductSizePrice(productID, sizeID, price);
        ArrayList costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerProductSizePrice.get(psp);
        if (costCenterInvoiceLines == null)
            costCenterInvoiceLines = new ArrayList();
        insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, quantity, deliveredQty, false);
        costCenterInvoiceLinesPerProductSizePrice.put(psp, costCenterInvoiceLines);
    }

    /**
     * Clamps the cost center's billed total to the range 0..minimumQty the same way as
     * insertOrUpdateCostCenterReport_Excess, a sum outside the range becoming minimumQty. On an
     * existing line the delivered quantity is truncated to int and capped at minimumQty, also
     * truncated: with minimumQty 10.7, delivered 8 plus 5 gives 13 and is stored as 10. On a new
     * line the delivered quantity is stored truncated but not capped.
     */
    protected void insertOrUpdateCostCenterInvoice_Excess(ArrayList costCenterInvoiceLines, CostCenter costCenter, double quantity, double deliveredQty, boolean updateDelQty, double minimumQty) {
        Iterator it = costCenterInvoiceLines.iterator();
        CostCenterInvoiceLine costReportInfo = null;
        while (it.hasNext()) {
            costReportInfo = (CostCenterInvoiceLine) it.next();
            if (costReportInfo.getCostCenter().getID() == costCenter.getID()) {
                costReportInfo.setQuantity(!((costReportInfo.getQuantity() + quantity) > minimumQty) && !((costReportInfo.getQuantity() + quantity) < 0) ? costReportInfo.getQuantity() + quantity : minimumQty);
                if (updateDelQty)
                    costReportInfo.setDeliveredQuantity(costReportInfo.getDeliveredQuantity() + (int) deliveredQty > (int) minimumQty ? (int) minimumQty : costReportInfo.getDeliveredQuantity() + (int) deliveredQty);
                return;
            }
        }
        costReportInfo = new CostCenterInvoiceLine();
        costReportInfo.setCostCenter(costCenter);
        costReportInfo.setQuantity(!(quantity > minimumQty) && !(quantity < 0) ? quantity : minimumQty);
        if (updateDelQty)
            costReportInfo.setDeliveredQuantity((int) deliveredQty);
        costCenterInvoiceLines.add(costReportInfo);
    }

    /**
     * Converts the date to week-based year and week through ABSUtil before the normal update, so
     * every day of one week lands on the same line.
     */
    protected double insertOrUpdateCostCenterReport(ArrayList costCenterReportLines, CostCenter costCenter, Date date, double quantity) {
        int year = ABSUtil.getYearNumberOfWeek(date);
        int week = ABSUtil.getWeekNumber(date);
        return insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, quantity);
    }

    /**
     * Quantity-only shortcut; delivered quantity is not tracked.
     */
    protected void insertOrUpdateCostCenterInvoice(ArrayList costCenterInvoiceLines, CostCenter costCenter, double quantity) {
        insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, quantity, quantity, false);
    }

    /**
     * Keeps lines whose quantity reaches zero.
     */
    protected void insertOrUpdateCostCenterInvoice(ArrayList costCenterInvoiceLines, CostCenter costCenter, double quantity, double deliveredQty, boolean updateDelQty) {
        insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, quantity, deliveredQty, updateDelQty, false);
    }

    /**
     * Matches by cost center ID only and adds to the first match; otherwise a new line is
     * appended. Delivered quantity is added truncated to int, so 2.9 counts as 2. With
     * removeZeroQtyLine, a line whose quantity sums exactly to 0 is removed, whatever its
     * delivered quantity.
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
                if (removeZeroQtyLine && costReportInfo.getQuantity() == 0)
                    it.remove();
                return;
            }
        }
        costReportInfo = new CostCenterInvoiceLine();
        costReportInfo.setCostCenter(costCenter);
        costReportInfo.setQuantity(quantity);
        if (updateDelQty) {
            costReportInfo.setDeliveredQuantity((int) deliveredQty);
        }
        costCenterInvoiceLines.add(costReportInfo);
    }

    /**
     * Adds an amount to the first invoice line of the cost center. When the cost center has no
     * line yet, nothing is created and the amount is not recorded anywhere, so the line must be
     * inserted first.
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


	/**
	 * Shortcut that accumulates quantity and amount without delivered quantity.
	 */
	protected void insertOrUpdateCostCenterInvoice(ArrayList costCenterInvoiceLines,CostCenter costCenter, double quantity, double amount) {
		insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, quantity, amount, quantity, false);
	}

	/**
	 * Same matching as the quantity-only update, by cost center ID, but the loop stops on the
	 * update flag rather than by returning, and zero lines are never removed. Delivered quantity
	 * is truncated to int when tracked.
	 */
	protected void insertOrUpdateCostCenterInvoice(ArrayList costCenterInvoiceLines,CostCenter costCenter, double quantity, double amount, double deliveredQty, boolean updateDelQty) {
		CostCenterInvoiceLine costReportInfo;
		boolean update = false;
		Iterator it = costCenterInvoiceLines.iterator();

		while (it.hasNext() && !update) {
			costReportInfo = (CostCenterInvoiceLine) it.next();
			if (costReportInfo.getCostCenter().getID() == costCenter.getID()) {
				update = true;
				costReportInfo.setQuantity(costReportInfo.getQuantity() + quantity);
				costReportInfo.setAmount(costReportInfo.getAmount() + amount);
				if (updateDelQty) {
					costReportInfo.setDeliveredQuantity(costReportInfo.getDeliveredQuantity() + (int)deliveredQty);
				}
			}
		}
		if (!update) {
			costReportInfo = new CostCenterInvoiceLine();
			costReportInfo.setCostCenter(costCenter);
			costReportInfo.setQuantity(quantity);
			costReportInfo.setAmount(amount);
			if (updateDelQty) {
				costReportInfo.setDeliveredQuantity((int)deliveredQty);
			}
			costCenterInvoiceLines.add(costReportInfo);
		}
	}

	/**
	 * Splits a map of sequence number to quantity into one addition per sequence for the given
	 * wearer employment and week. Keys must be Integer and values Long, or the casts throw. The
	 * map's iteration order does not matter, since each sequence gets its own line.
	 */
	protected void insertOrUpdateInvoiceLineAddition(ArrayList invoiceLineAdditions,WearerEmployment wEmp, int year,int week,HashMap qtysPerSEQ) {
		Integer sequence;
		Long quantity;
		Iterator it = qtysPerSEQ.keySet().iterator();
		while (it.hasNext()) {
			sequence = (Integer) it.next();
			quantity = (Long) qtysPerSEQ.get(sequence);
			insertOrUpdateInvoiceLineAddition(invoiceLineAdditions, wEmp, year, week, quantity.doubleValue(), sequence.intValue());
		}
	}

	/**
	 * Keeps additions whose quantity reaches zero.
	 */
	protected void insertOrUpdateInvoiceLineAddition(ArrayList invoiceLineAdditions, WearerEmployment wEmp, int year, int week, double quantity, int sequence) {
		insertOrUpdateInvoiceLineAddition(invoiceLineAdditions, wEmp, year, week, quantity, sequence, false);
	}

	/**
	 * An addition matches when both wearer employments are null or share an ID, and year, week and
	 * sequence number are equal; the first match gets the quantity added. A null employment only
	 * matches another null one, so additions without a wearer form their own lines.
	 */
	protected void insertOrUpdateInvoiceLineAddition(ArrayList invoiceLineAdditions, WearerEmployment wEmp, int year, int week, double quantity, int sequence, boolean removeZeroQtyLine) {
		InvoiceLineAddition ila;
		boolean update = false;
		for (Iterator it = invoiceLineAdditions.iterator(); it.hasNext() && !update; ) {
			ila = (InvoiceLineAddition) it.next();
			if (((ila.getWearerEmployment() == null && wEmp == null)|| (ila.getWearerEmployment() != null && wEmp != null && ila.getWearerEmployment().getID() == wEmp.getID())) && (ila.getYear() == year && ila.getWeek() == week) && ila.getSequenceNumber() == sequence) {
				update = true;
				ila.setQuantity(ila.getQuantity() + quantity);
				// Exact zero test on doubles. The iterator's remove is needed because the list is
				// being walked.
				if (removeZeroQtyLine && ila.getQuantity() == 0) {
					it.remove();
				}
			}
		}
		if (!update) {
			ila = new InvoiceLineAddition();
			ila.setYear(year);
			ila.setWeek(week);
			ila.setWearerEmployment(wEmp);
			ila.setQuantity(quantity);
			ila.setSequenceNumber(sequence);
			invoiceLineAdditions.add(ila);
		}
	}

	/**
	 * Collects every distinct year and week present in any report list of the table, then lets
	 * extractQuantities remove the full quantity once per week. Three weeks and quantity 2
	 * therefore remove up to 6. The contains test relies on YearWeek equality, and keys must be
	 * KeyStructure.
	 */
	protected void removeQuantityPerWeek(Hashtable costCenterReportLinesPerPrice, Hashtable costCenterInvoiceLinesPerPrice, Hashtable invoicelineActivitiesPerProcBU_PerPrice, int quantity) {

		KeyStructure key;
		ArrayList yws = new ArrayList();

		for (Iterator itx = costCenterReportLinesPerPrice.keySet().iterator(); itx.hasNext(); ) {
			key = (KeyStructure) itx.next();
			ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice.get(key);
			for (Iterator it = costCenterReportLines.iterator(); it.hasNext(); ) {
				CostCenterReport costReportInfo = (CostCenterReport) it.next();
				YearWeek yw = new YearWeek(costReportInfo.getYear(), costReportInfo.getWeek());
				if (!yws.contains(yw)) {
					yws.add(yw);
				}
			}
		}

		Iterator itYWs = yws.iterator();

		extractQuantities(costCenterReportLinesPerPrice, costCenterInvoiceLinesPerPrice, invoicelineActivitiesPerProcBU_PerPrice, quantity, itYWs);

	}

	/**
	 * Builds the 4-weekly ranges to charge: always the period's own year and week, plus each
	 * report line's week whose distance from it gives ABSUtil.calculateRest(distance, 4) == 0.
	 * Within the same year the distance is week − line week, so week 10 takes lines of weeks 2 and
	 * 6 but not 7. Across a year it is week + weeksInYear(line year) − line week, so week 2 with a
	 * 52-week previous year takes week 50 (2 + 2 = 4). The ILA table is not touched.
	 */
	protected void removeQuantityPer4Weekly(Hashtable costCenterReportLinesPerPrice, Hashtable costCenterInvoiceLinesPerPrice, int quantity, int year, int week) {
		KeyStructure key;
		ArrayList yws = new ArrayList();

		for (Iterator itx = costCenterReportLinesPerPrice.keySet().iterator(); itx.hasNext(); ) {
			key = (KeyStructure) itx.next();
			ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice.get(key);
			Iterator it = costCenterReportLines.iterator();
			CostCenterReport costReportInfo;
			// Added inside the key loop, so an empty table yields no ranges at all and nothing is
			// removed.
			YearWeek yw = new YearWeek(year, week);
			if (!yws.contains(yw)) {
				yws.add(yw);
			}
			while (it.hasNext()) {
				costReportInfo = (CostCenterReport) it.next();
				yw = new YearWeek(costReportInfo.getYear(), costReportInfo.getWeek());
				if (!yws.contains(yw)) {
					if (costReportInfo.getYear() == year && (ABSUtil.calculateRest(week - costReportInfo.getWeek(), 4) == 0)) {
						yws.add(yw);
					} else if (costReportInfo.getYear() != year && (ABSUtil.calculateRest(week + (ABSUtil.getWeeksInYear(costReportInfo.getYear()) - costReportInfo.getWeek()),4) == 0)) {
						yws.add(yw);
					}
				}
			}
		}

		Iterator itYWs = yws.iterator();

		extractQuantities(costCenterReportLinesPerPrice, costCenterInvoiceLinesPerPrice, null, quantity, itYWs);
	}

	/**
	 * Builds one year and week per month of the period, taken at each month's last day, and
	 * removes the full quantity once per such week through extractQuantities. The ILA table is not
	 * touched.
	 */
	protected void removeQuantityPerMonthly(Hashtable costCenterReportLinesPerPrice, Hashtable costCenterInvoiceLinesPerPrice, int quantity, Date startDate, Date endDate) {

		ArrayList yws = new ArrayList();

		Iterator itx = null;

		int monthStart = ABSUtil.getMonthNumber(startDate);
		int monthEnd = ABSUtil.getMonthNumber(endDate);
		int yearStart = ABSUtil.getYearNumber(startDate);
		int yearEnd = ABSUtil.getYearNumber(endDate);

		Date dateIterator = startDate;

		if (yearStart == yearEnd) {
			// Within one year the month count is monthEnd − monthStart + 1, so March to May gives
			// three month-ends.
			for (int i = 0; i <= (monthEnd - monthStart); i++) {
				YearWeek yw;
				dateIterator = ABSUtil.getDateLastDayOfMonth(dateIterator);
				yw = new YearWeek(ABSUtil.getYearWeekNumber(dateIterator)[0], ABSUtil.getYearWeekNumber(dateIterator)[1]);
				yws.add(yw);
				// Moving one day past a month's last day lands on the first of the next month, so
				// the next getDateLastDayOfMonth call gives that month's end.
				dateIterator = ABSUtil.getDatePlusDays(dateIterator, 1);
			}

		} else {
			// Across years the loop runs monthEnd + (12 − monthStart) + 12 × (yearEnd − yearStart
			// − 1) + 1 times. November of one year to February of the next gives 2 + 1 + 0 + 1 = 4
			// months.
			for (int i = 0; i <= (monthEnd + (12 - monthStart) + 12 * (yearEnd - yearStart - 1)); i++) {
				YearWeek yw;
				dateIterator = ABSUtil.getDateLastDayOfMonth(dateIterator);
				yw = new YearWeek(ABSUtil.getYearWeekNumber(dateIterator)[0], ABSUtil.getYearWeekNumber(dateIterator)[1]);
				yws.add(yw);
				dateIterator = ABSUtil.getDatePlusDays(dateIterator, 1);
			}
		}
		Iterator itYWs = yws.iterator();

		extractQuantities(costCenterReportLinesPerPrice, costCenterInvoiceLinesPerPrice, null, quantity, itYWs);
	}

	/**
	 * Removes quantity once for every listed year and week. For each week the budget restarts at
	 * quantity and is shared across all keys of the table. Lines are visited in list order, each
	 * visited line is first rounded to whole units, and only lines of that week lose quantity. The
	 * matching cost center invoice line of the same key loses the same amount, so each report line
	 * needs one under that key. Example: quantity 5 with week lines of 3 and 4 leaves 0 and 2.
	 */
	private void extractQuantities(Hashtable costCenterReportLinesPerPrice, Hashtable costCenterInvoiceLinesPerPrice, Hashtable invoicelineActivitiesPerProcBU_PerPrice, int quantity, Iterator itYWs) {
		int qtyToRemove;
		KeyStructure key;
		while (itYWs.hasNext()) {
			YearWeek yw = (YearWeek) itYWs.next();
			qtyToRemove = quantity;
			for (Iterator itx = costCenterReportLinesPerPrice.keySet().iterator(); itx.hasNext();) {
				key = (KeyStructure) itx.next();
				ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice.get(key);
				ArrayList costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerPrice.get(key);
				CostCenterInvoiceLine ccil1;
				// Visiting stops as soon as the budget is used up, so lines after that point are
				// not rounded.
				for (Iterator itLines = costCenterReportLines.iterator(); itLines.hasNext() && qtyToRemove > 0;) {
					CostCenterReport costReportInfo = (CostCenterReport) itLines.next();
					costReportInfo.setQuantity(ABSUtil.round(costReportInfo.getQuantity(), 0));
					CostCenterInvoiceLine ccil = null;
					for (Iterator it1 = costCenterInvoiceLines.iterator(); it1.hasNext() && ccil == null; ) {
						ccil1 = (CostCenterInvoiceLine) it1.next();
						if (ccil1.getCostCenter().getID() == costReportInfo.getCostCenter().getID()) {
							ccil = ccil1;
						}
					}
					if (costReportInfo.getYear() == yw.year && costReportInfo.getWeek() == yw.week) {
						// Takes only what is left when the line can cover it; otherwise it empties
						// the line and carries the rest to the next line.
						if (costReportInfo.getQuantity() >= qtyToRemove) {
							costReportInfo.setQuantity(costReportInfo.getQuantity() - qtyToRemove);
							ccil.setQuantity(ccil.getQuantity() - qtyToRemove);
							qtyToRemove = 0;
						} else {
							// The cast is exact because the line was just rounded to whole units.
							qtyToRemove -= (int)costReportInfo.getQuantity();
							ccil.setQuantity(ccil.getQuantity() - costReportInfo.getQuantity());
							costReportInfo.setQuantity(0);
						}
					}

				}
			}
			// Callers that keep no activity table pass null, and then only the report and invoice
			// lines are reduced.
			if (invoicelineActivitiesPerProcBU_PerPrice == null) {
				continue;
			}
			Iterator ity = invoicelineActivitiesPerProcBU_PerPrice.keySet().iterator();
			// Activities have their own budget, restarted at quantity, so their reduction mirrors
			// the report lines without depending on how much those absorbed.
			qtyToRemove = quantity;
			for (; ity.hasNext();) {
				key = (KeyStructure) ity.next();
				ArrayList invoicelineActivitiesPerProcBU = (ArrayList) invoicelineActivitiesPerProcBU_PerPrice.get(key);
				InvoiceLineActivity ilA;
				for (Iterator itLines = invoicelineActivitiesPerProcBU.iterator(); itLines.hasNext() && qtyToRemove > 0;) {
					ilA = (InvoiceLineActivity) itLines.next();
					ilA.setBilledQty(ABSUtil.round(ilA.getBilledQty(), 0));
					if (ilA.getYear() == yw.year && ilA.getWeek() == yw.week) {
						if (ilA.getBilledQty() >= qtyToRemove) {
							ilA.setBilledQty(ilA.getBilledQty() - qtyToRemove);
							qtyToRemove = 0;
						} else {
							qtyToRemove -= (int)ilA.getBilledQty();
							ilA.setBilledQty(0);
						}
					}
				}
			}
		}
	}

	/**
	 * Removes quantity once for the whole invoice, ignoring weeks. Report lines are drained in
	 * list order across all keys until the budget runs out; each visited line is rounded to whole
	 * units and its cost center invoice line is reduced by the same amount. The activity table,
	 * when given, is then drained with a fresh budget of the same quantity. Quantity 7 over lines
	 * of 4 and 5 leaves 0 and 2.
	 */
	protected void removeQuantityPerInvoice(Hashtable costCenterReportLinesPerPrice, Hashtable costCenterInvoiceLinesPerPrice, Hashtable invoicelineActivitiesPerProcBU_PerPrice, int quantity) {

		KeyStructure key;
		int qtyToRemove = quantity;
		Iterator itx;
		for (itx = costCenterReportLinesPerPrice.keySet().iterator(); itx.hasNext();) {
			key = (KeyStructure) itx.next();
			ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice.get(key);
			ArrayList costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerPrice.get(key);
			for (Iterator itLines = costCenterReportLines.iterator(); itLines.hasNext() && qtyToRemove > 0;) {
				CostCenterReport costReportInfo = (CostCenterReport) itLines.next();
				costReportInfo.setQuantity(ABSUtil.round(costReportInfo.getQuantity(), 0));
				CostCenterInvoiceLine ccil = null;
				CostCenterInvoiceLine ccil1;
				for (Iterator it1 = costCenterInvoiceLines.iterator(); it1.hasNext() && ccil == null;) {
					ccil1 = (CostCenterInvoiceLine) it1.next();
					if (ccil1.getCostCenter().getID() == costReportInfo.getCostCenter().getID()) {
						ccil = ccil1;
					}
				}
				if (costReportInfo.getQuantity() >= qtyToRemove) {
					costReportInfo.setQuantity(costReportInfo.getQuantity() - qtyToRemove);
					ccil.setQuantity(ccil.getQuantity() - qtyToRemove);
					qtyToRemove = 0;
				} else {
					qtyToRemove -= (int)costReportInfo.getQuantity();
					ccil.setQuantity(ccil.getQuantity() - costReportInfo.getQuantity());
					costReportInfo.setQuantity(0);
				}
			}
		}
		qtyToRemove = quantity;
		InvoiceLineActivity ilA;
		if (invoicelineActivitiesPerProcBU_PerPrice == null) {
			return;
		}
		for (itx = invoicelineActivitiesPerProcBU_PerPrice.keySet().iterator(); itx.hasNext();) {
			key = (KeyStructure) itx.next();
			ArrayList invoicelineActivitiesPerProcBU = (ArrayList) invoicelineActivitiesPerProcBU_PerPrice.get(key);
			for (Iterator itLines = invoicelineActivitiesPerProcBU.iterator(); itLines.hasNext() && qtyToRemove > 0; ) {
				ilA = (InvoiceLineActivity) itLines.next();
				ilA.setBilledQty(ABSUtil.round(ilA.getBilledQty(), 0));
				if (ilA.getBilledQty() >= qtyToRemove) {
					ilA.setBilledQty(ilA.getBilledQty() - qtyToRemove);
					qtyToRemove = 0;
				} else {
					qtyToRemove -= (int)ilA.getBilledQty();
					ilA.setBilledQty(0);
				}
			}
		}

	}

	/**
	 * Returns the last day of each month from the start date's month to the end date's month, as
	 * Date objects rather than year and week pairs. Within a year there are monthEnd − monthStart
	 * + 1 dates; across a year boundary there are monthEnd + (12 − monthStart) + 1, so November to
	 * February gives four.
	 */
	private ArrayList getYWS(Date startDate, Date endDate) {
		ArrayList yws = new ArrayList();
		int monthStart = ABSUtil.getMonthNumber(startDate);
		int monthEnd = ABSUtil.getMonthNumber(endDate);
		int yearStart = ABSUtil.getYearNumber(startDate);
		int yearEnd = ABSUtil.getYearNumber(endDate);
		Date dateIterator = startDate;
		if (yearStart == yearEnd) {
			for (int i = 0; i <= (monthEnd - monthStart); i++) {
				dateIterator = ABSUtil.getDateLastDayOfMonth(dateIterator);
				yws.add(dateIterator);
				dateIterator = ABSUtil.getDatePlusDays(dateIterator, 1);
			}
		} else {
			for (int i = 0; i <= (monthEnd + (12 - monthStart)); i++) {
				dateIterator = ABSUtil.getDateLastDayOfMonth(dateIterator);
				yws.add(dateIterator);
				dateIterator = ABSUtil.getDatePlusDays(dateIterator, 1);
			}
		}
		return yws;
	}

	/**
	 * Removes the distribution point's free-of-charge quantity month by month, only from lines of
	 * that standard delivery line's cost center. Each month's free quantity comes from the
	 * distribution point's adjustments for that month when freeOfChargeInCplPerDate is set,
	 * otherwise from the line's fixed quantity. It is added to what previous months left over,
	 * then taken from lines in weeks up to the month's last week, latest weeks first after
	 * reorder. Month 1 with 10 free and 6 delivered leaves 4, so month 2 with 10 free removes up
	 * to 14.
	 */
	protected void removeQuantityPerMonthlyAndCostCenter(ProxyCallbackProgressListener proxyPL,
			ScheduledProcessLogFile logProcessing,
			Hashtable costCenterReportLinesPerPrice,
			Hashtable costCenterInvoiceLinesPerPrice,
			StandardDeliveryLine sdl,
			Date startDate, Date endDate) {
		KeyStructure key;
		int year;
		int qtyToRemove = 0;
		int qtyToRemoveCalculated = 0;
		ArrayList yws = getYWS(startDate,endDate);
		boolean sdlOK = true;
		for(Iterator itx = null, it = yws.iterator(); it.hasNext();){
			Date date = (Date)it.next();
			year = ABSUtil.getYearNumber(date);
			int week = ABSUtil.getWeekNumber(date);
			// A month's last day can fall in week 1 of the next year. The year is moved forward so
			// the week compares correctly with the lines' week-based years.
			if (week == 1 && ABSUtil.getMonthNumber(date) == 12){
				year += 1;
			}

			qtyToRemoveCalculated = freeOfChargeInCplPerDate ?
					sdl.getProductListPerDistrPoint().getAllFreeOfChargeAdjustmentsPerMonth(date):
						sdl.getQtyFreeOfCharge();

					// The balance is cumulative. A negative adjustment leaves a negative balance
					// that blocks removal this month and lowers the next month's total.
					qtyToRemove += qtyToRemoveCalculated;
					if (freeOfChargeInCplPerDate && qtyToRemove >=0) {
						showDebugMessage(proxyPL, logProcessing,4,
								"For month : "+ABSUtil.getMonthNumber(date)+" , year : "+year+" , date : "+date+" ,quantity free of charge = "+qtyToRemoveCalculated);
					}
					for(itx = costCenterReportLinesPerPrice.keySet().iterator();itx.hasNext();){
						key = (KeyStructure) itx.next();
						ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice.get(key);
						ArrayList costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerPrice.get(key);
						// Reordering puts later weeks first, so the quantity is taken from the
						// most recent weeks before older ones.
						if(qtyToRemove > 0){
							reorder(costCenterReportLines);
						}

						for (Iterator itLines = costCenterReportLines.iterator(); itLines.hasNext() && qtyToRemove > 0;) {
							CostCenterReport costReportInfo = (CostCenterReport) itLines.next();
							// CostCenter.equals decides the match here, whereas the invoice line
							// lookup below compares IDs.
							sdlOK = costReportInfo.getCostCenter().equals(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter());

							if(!sdlOK){
								continue;
							}

							costReportInfo.setQuantity(ABSUtil.round(costReportInfo.getQuantity(), 0));
							CostCenterInvoiceLine ccil = null;
							for (Iterator it1 = costCenterInvoiceLines.iterator(); it1.hasNext() && ccil == null; ) {
								CostCenterInvoiceLine ccil1 = (CostCenterInvoiceLine) it1.next();
								if (ccil1.getCostCenter().getID() == costReportInfo.getCostCenter().getID()) {
									ccil = ccil1;
								}
							}
							// Only lines up to the month's last week may absorb the quantity, so
							// deliveries of later months in the period stay untouched for now.
							if (costReportInfo.getYear() < year ||
									(costReportInfo.getYear() == year && costReportInfo.getWeek() <= week)) {
								if (costReportInfo.getQuantity() >= qtyToRemove) {
									costReportInfo.setQuantity(costReportInfo.getQuantity() - qtyToRemove);
									ccil.setQuantity(ccil.getQuantity() - qtyToRemove);
									qtyToRemove = 0;
								} else {
									qtyToRemove -= (int) costReportInfo.getQuantity();
									ccil.setQuantity(ccil.getQuantity() - costReportInfo.getQuantity());
									costReportInfo.setQuantity(0);
								}
							}
						}
						// Logged once per key while a balance remains; the balance is kept for the
						// next month-end date.
						if(qtyToRemove > 0){
							showDebugMessage(proxyPL, logProcessing,4,"Quantity : "+qtyToRemove+" is not substracted from quantities delivered this month, will be reported to next month inside this invoice period.");
						}
					}
		}
	}

	/**
	 * Removes the monthly free of charge quantity from the invoice line activities
	 * of the cost center of the delivery line.
	 *
	 * @param proxyPL
	 *            the progress listener
	 * @param logProcessing
	 *            the log file
	 * @param invoicelineActivitiesPerProcBU_PerPrice
	 *            the invoice line activities per key
	 * @param sdl
	 *            the standard delivery line
	 * @param startDate
	 *            the start date
	 * @param endDate
	 *            the end date
	 */
	protected void removeQuantityPerMonthlyAndCostCenter_fromILA(ProxyCallbackProgressListener proxyPL,
			ScheduledProcessLogFile logProcessing, Hashtable invoicelineActivitiesPerProcBU_PerPrice,
			StandardDeliveryLine sdl, Date startDate, Date endDate) {
		// Same monthly, cumulative removal as removeQuantityPerMonthlyAndCostCenter, applied to
		// the billed quantity of the invoice line activities instead of to report and invoice
		// lines.
		ArrayList yws = getYWS(startDate, endDate);
		int qtyToRemove = 0;
		int qtyToRemoveCalculated = 0;
		Iterator itx = null;
		for (Iterator it = yws.iterator(); it.hasNext();) {
			Date date = (Date) it.next();
			int year = ABSUtil.getYearNumber(date);
			int week = ABSUtil.getWeekNumber(date);
			if (week == 1 && ABSUtil.getMonthNumber(date) == 12) {
				// cas de la derniere semaine d'un mois mais qui appartient à l'année suivante
				year = year + 1;
			}
			// The month's free quantity comes from the adjustments when freeOfChargeInCplPerDate
			// is set, otherwise from the standard delivery line's fixed quantity, and is added to
			// any leftover balance.
			qtyToRemoveCalculated = (freeOfChargeInCplPerDate)
					? sdl.getProductListPerDistrPoint().getAllFreeOfChargeAdjustmentsPerMonth(date)
					: sdl.getQtyFreeOfCharge();
			qtyToRemove += qtyToRemoveCalculated;
			if (freeOfChargeInCplPerDate && qtyToRemove >= 0)
				showDebugMessage(proxyPL, logProcessing, 4,
						"For InvoiceLineActivities: For month : " + ABSUtil.getMonthNumber(date) + " , year : " + year + " , date : " + date + " ,quantity free of charge = "
								+ qtyToRemoveCalculated);
			itx = invoicelineActivitiesPerProcBU_PerPrice.keySet().iterator();
			while (itx.hasNext()) {
				KeyStructure key = (KeyStructure) itx.next();
				ArrayList invoicelineActivitiesPerProcBU = (ArrayList) invoicelineActivitiesPerProcBU_PerPrice.get(key);
				// Later weeks come first, so the most recent activities absorb the free quantity
				// before older ones.
				if (qtyToRemove > 0)
					reorderILA(invoicelineActivitiesPerProcBU);
				Iterator itLines = invoicelineActivitiesPerProcBU.iterator();
				while (itLines.hasNext() && qtyToRemove > 0) {
					InvoiceLineActivity iLA = (InvoiceLineActivity) itLines.next();
					boolean sdlOK = false;
					// The comparison runs from the distribution point's cost center, so an
					// activity without a cost center simply does not match.
					sdlOK = (sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter().equals(iLA.getCostCenter()));
					if (sdlOK) {
						iLA.setBilledQty(ABSUtil.round(iLA.getBilledQty(), 0));
						if ((iLA.getYear() < year) || ((iLA.getYear() == year) && (iLA.getWeek() <= week))) // on ne soustrait que si les
																											// lignes sont dans les semaines précédentes
						{
							if (iLA.getBilledQty() >= qtyToRemove) {
								iLA.setBilledQty(iLA.getBilledQty() - qtyToRemove);
								qtyToRemove = 0;
							} else {
								qtyToRemove -= (int) iLA.getBilledQty();
								iLA.setBilledQty(0);
							}
						}
					}
				}
				if (qtyToRemove > 0)
					showDebugMessage(proxyPL, logProcessing, 4,
							"For InvoiceLineActivities: Quantity : " + qtyToRemove + " is not substracted from quantities delivered this month, will be reported to next month inside this invoice period.");
			}
		}
	}

	/**
	 * 4-weekly variant restricted to the standard delivery line's cost center. Ranges are the
	 * period's own year and week plus the weeks of that cost center's report lines a multiple of 4
	 * away, using the same cross-year distance as removeQuantityPer4Weekly. For each range, in the
	 * order collected, the free quantity of a 4-week span is added to the balance and taken from
	 * lines up to the range's week, latest first. Leftovers carry into the next range.
	 */
	protected void removeQuantityPer4WeeklyAndCostCenter(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Hashtable costCenterReportLinesPerPrice,
			Hashtable costCenterInvoiceLinesPerPrice, StandardDeliveryLine sdl, int year, int week) {
		ArrayList yws = new ArrayList();
		Iterator itx = costCenterReportLinesPerPrice.keySet().iterator();
		while (itx.hasNext()) {
			KeyStructure key = (KeyStructure) itx.next();
			ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice.get(key);
			ArrayList costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerPrice.get(key);
			Iterator it = costCenterReportLines.iterator();
			AbstractInvoiceGenerator.YearWeek yw = new AbstractInvoiceGenerator.YearWeek(year, week);
			if (!yws.contains(yw))
				yws.add(yw);
			while (it.hasNext()) {
				CostCenterReport costReportInfo = (CostCenterReport) it.next();
				yw = new AbstractInvoiceGenerator.YearWeek(costReportInfo.getYear(), costReportInfo.getWeek());
				// Only lines of the distribution point's cost center define extra ranges.
				if (costReportInfo.getCostCenter().equals(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter()) && !yws.contains(yw)) {
					if (costReportInfo.getYear() == year && ABSUtil.calculateRest(week - costReportInfo.getWeek(), 4) == 0)
						yws.add(yw);
					else if (costReportInfo.getYear() != year
							&& ABSUtil.calculateRest(week + (ABSUtil.getWeeksInYear(costReportInfo.getYear()) - costReportInfo.getWeek()), 4) == 0)
						yws.add(yw);
				}
			}
		}
		int qtyToRemove = 0;
		for (Iterator it = yws.iterator(); it.hasNext();) {
			AbstractInvoiceGenerator.YearWeek yw = (AbstractInvoiceGenerator.YearWeek) it.next();
			// With freeOfChargeInCplPerDate the quantity is the adjustment total for a 4-week span
			// at this range's week; otherwise it is the fixed free quantity per range.
			qtyToRemove += (freeOfChargeInCplPerDate) ? sdl.getProductListPerDistrPoint().getAllFreeOfChargeAdjustmentsPerWeeks(yw.year, yw.week, 4) : sdl.getQtyFreeOfCharge();
			// The logged figure is the running balance, including leftovers of earlier ranges, not
			// just this range's free quantity.
			if (freeOfChargeInCplPerDate && qtyToRemove >= 0)
				showDebugMessage(proxyPL, logProcessing, 4,
						"For week : " + yw.week + " , year : " + yw.year + " ,quantity free of charge = " + qtyToRemove);
			itx = costCenterReportLinesPerPrice.keySet().iterator();
			while (itx.hasNext()) {
				KeyStructure key = (KeyStructure) itx.next();
				ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice.get(key);
				ArrayList costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerPrice.get(key);
				if (qtyToRemove > 0)
					reorder(costCenterReportLines);
				Iterator itLines = costCenterReportLines.iterator();
				while (itLines.hasNext() && qtyToRemove > 0) {
					CostCenterReport costReportInfo = (CostCenterReport) itLines.next();
					boolean sdlOK = false;
					sdlOK = costReportInfo.getCostCenter().equals(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter());
					if (sdlOK) {
						costReportInfo.setQuantity(ABSUtil.round(costReportInfo.getQuantity(), 0));
						CostCenterInvoiceLine ccil = null;
						Iterator it1 = costCenterInvoiceLines.iterator();
						while (it1.hasNext() && ccil == null) {
							CostCenterInvoiceLine ccil1 = (CostCenterInvoiceLine) it1.next();
							if (ccil1.getCostCenter().getID() == costReportInfo.getCostCenter().getID())
								ccil = ccil1;
						}
						// Lines of earlier years, or of this year up to the range's week, may
						// absorb quantity; later weeks are kept for their own range.
						if ((costReportInfo.getYear() < yw.year) || ((costReportInfo.getYear() == yw.year) && (costReportInfo.getWeek() <= yw.week))) {
							if (costReportInfo.getQuantity() >= qtyToRemove) {
								costReportInfo.setQuantity(costReportInfo.getQuantity() - qtyToRemove);
								ccil.setQuantity(ccil.getQuantity() - qtyToRemove);
								qtyToRemove = 0;
							} else {
								qtyToRemove -= (int) costReportInfo.getQuantity();
								ccil.setQuantity(ccil.getQuantity() - costReportInfo.getQuantity());
								costReportInfo.setQuantity(0);
							}
						}
					}
				}
			}
			if (qtyToRemove > 0)
				showDebugMessage(proxyPL, logProcessing, 4,
						"Quantity : " + qtyToRemove + " is not substarcted from quantities delivered this range, will be reported to next range inside this invoice period.");
		}
	}

	/**
	 * Invoice line activity counterpart of removeQuantityPer4WeeklyAndCostCenter, with the same
	 * ranges and cumulative balance, reducing billed quantities. An activity without a cost center
	 * counts as belonging to the standard delivery line's cost center, both when collecting ranges
	 * and when removing.
	 */
	protected void removeQuantityPer4WeeklyAndCostCenter_fromILA(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Hashtable invoicelineActivitiesPerProcBU_PerPrice,
			StandardDeliveryLine sdl, int year, int week) {
		ArrayList yws = new ArrayList();
		Iterator itx = invoicelineActivitiesPerProcBU_PerPrice.keySet().iterator();
		while (itx.hasNext()) {
			KeyStructure key = (KeyStructure) itx.next();
			ArrayList invoicelineActivitiesPerProcBU = (ArrayList) invoicelineActivitiesPerProcBU_PerPrice.get(key);
			Iterator it = invoicelineActivitiesPerProcBU.iterator();
			AbstractInvoiceGenerator.YearWeek yw = new AbstractInvoiceGenerator.YearWeek(year, week);
			if (!yws.contains(yw))
				yws.add(yw);
			while (it.hasNext()) {
				InvoiceLineActivity ilA = (InvoiceLineActivity) it.next();
				yw = new AbstractInvoiceGenerator.YearWeek(ilA.getYear(), ilA.getWeek());
				if ((ilA.getCostCenter() == null || ilA.getCostCenter().equals(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter())) && !yws.contains(yw)) {
					if (ilA.getYear() == year && ABSUtil.calculateRest(week - ilA.getWeek(), 4) == 0)
						yws.add(yw);
					else if (ilA.getYear() != year
							&& ABSUtil.calculateRest(week + (ABSUtil.getWeeksInYear(ilA.getYear()) - ilA.getWeek()), 4) == 0)
						yws.add(yw);
				}
			}
		}
		int qtyToRemove = 0;
		for (Iterator it = yws.iterator(); it.hasNext();) {
			AbstractInvoiceGenerator.YearWeek yw = (AbstractInvoiceGenerator.YearWeek) it.next();
			qtyToRemove += (freeOfChargeInCplPerDate) ? sdl.getProductListPerDistrPoint().getAllFreeOfChargeAdjustmentsPerWeeks(yw.year, yw.week, 4) : sdl.getQtyFreeOfCharge();
			if (freeOfChargeInCplPerDate && qtyToRemove >= 0)
				showDebugMessage(proxyPL, logProcessing, 4,
						"For InvoiceLineActivities: For week : " + yw.week + " , year : " + yw.year + " ,quantity free of charge = " + qtyToRemove);
			itx = invoicelineActivitiesPerProcBU_PerPrice.keySet().iterator();
			while (itx.hasNext()) {
				KeyStructure key = (KeyStructure) itx.next();
				ArrayList invoicelineActivitiesPerProcBU = (ArrayList) invoicelineActivitiesPerProcBU_PerPrice.get(key);
				if (qtyToRemove > 0)
					reorderILA(invoicelineActivitiesPerProcBU);
				Iterator itLines = invoicelineActivitiesPerProcBU.iterator();
				while (itLines.hasNext() && qtyToRemove > 0) {
					InvoiceLineActivity iLA = (InvoiceLineActivity) itLines.next();
					boolean sdlOK = iLA.getCostCenter() == null ? true : iLA.getCostCenter().equals(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter());
					if (sdlOK) {
						iLA.setBilledQty(ABSUtil.round(iLA.getBilledQty(), 0));
						// Year and week are each compared on their own. A line of week 3 passes
						// for a range at week 5 of the same or a later year; a line of week 6 does
						// not.
						if ((iLA.getYear() <= yw.year) && ((iLA.getWeek() <= yw.week))) // On soustraie uniquement si derniere ligne de la range est
																										// inclue dans la range
						{
							if (iLA.getBilledQty() >= qtyToRemove) {
								iLA.setBilledQty(iLA.getBilledQty() - qtyToRemove);
								qtyToRemove = 0;
							} else {
								qtyToRemove -= (int) iLA.getBilledQty();
								iLA.setBilledQty(0);
							}
						}
					}
				}
			}
			if (qtyToRemove > 0)
				showDebugMessage(proxyPL, logProcessing, 4,
						"For InvoiceLineActivities :Quantity : " + qtyToRemove + " is not substarcted from quantities delivered this range, will be reported to next range inside this invoice period.");
		}
	}

	/**
	 * Weekly variant for one standard delivery line. The weeks are those holding report lines of
	 * its cost center. Each week removes its own free quantity rather than a cumulative balance,
	 * so a week's leftover is dropped. The week's quantity is shared across all keys of the table
	 * and taken from lines of that cost center up to the week, latest first.
	 */
	protected void removeQuantityPerWeekAndCostCenter(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Hashtable costCenterReportLinesPerPrice,
			Hashtable costCenterInvoiceLinesPerPrice, StandardDeliveryLine sdl) {
		ArrayList yws = new ArrayList();
		Iterator itx = costCenterReportLinesPerPrice.keySet().iterator();
		while (itx.hasNext()) {
			KeyStructure key = (KeyStructure) itx.next();
			// Lookups here use the whole key, as the removal loop does, so the two resolve to the
			// same lists.
			ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice.get(key);
			ArrayList costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerPrice.get(key);
			if (costCenterReportLines == null)
				continue;
			Iterator it = costCenterReportLines.iterator();
			while (it.hasNext()) {
				CostCenterReport costReportInfo = (CostCenterReport) it.next();
				AbstractInvoiceGenerator.YearWeek yw = new AbstractInvoiceGenerator.YearWeek(costReportInfo.getYear(), costReportInfo.getWeek());
				if (costReportInfo.getCostCenter().equals(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter()) && !yws.contains(yw))
					yws.add(yw);
			}
		}
		for (Iterator it = yws.iterator(); it.hasNext();) {
			AbstractInvoiceGenerator.YearWeek yw = (AbstractInvoiceGenerator.YearWeek) it.next();
			// Per week, either the adjustment total for a 1-week span or the fixed free quantity.
			int qtyToRemove = (freeOfChargeInCplPerDate) ? sdl.getProductListPerDistrPoint().getAllFreeOfChargeAdjustmentsPerWeeks(yw.year, yw.week, 1) : sdl.getQtyFreeOfCharge();
			if (freeOfChargeInCplPerDate)
				showDebugMessage(proxyPL, logProcessing, 4,
						"For week : " + yw.week + " , year : " + yw.year + " , quantity free of charge = " + qtyToRemove);
			itx = costCenterReportLinesPerPrice.keySet().iterator();
			// Declared outside the key loop, so what one key absorbs is no longer available to the
			// next key in the same week.
			int qtyToRemove_forCC = qtyToRemove;
			while (itx.hasNext()) {
				KeyStructure key = (KeyStructure) itx.next();
				ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice.get(key);
				ArrayList costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerPrice.get(key);
				if (qtyToRemove_forCC > 0)
					reorder(costCenterReportLines);
				Iterator itLines = costCenterReportLines.iterator();
				while (itLines.hasNext() && qtyToRemove_forCC > 0) {
					CostCenterReport costReportInfo = (CostCenterReport) itLines.next();
					boolean sdlOK = false;
					sdlOK = costReportInfo.getCostCenter().equals(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter());
					if (sdlOK) {
						costReportInfo.setQuantity(ABSUtil.round(costReportInfo.getQuantity(), 0));
						CostCenterInvoiceLine ccil = null;
						Iterator it1 = costCenterInvoiceLines.iterator();
						while (it1.hasNext() && ccil == null) {
							CostCenterInvoiceLine ccil1 = (CostCenterInvoiceLine) it1.next();
							if (ccil1.getCostCenter().getID() == costReportInfo.getCostCenter().getID())
								ccil = ccil1;
						}
						// Year and week are compared separately, so a line of week 2 passes for
						// week 4 of the same or a later year.
						if ((costReportInfo.getYear() <= yw.year) && ((costReportInfo.getWeek() <= yw.week))) {
							if (costReportInfo.getQuantity() >= qtyToRemove_forCC) {
								costReportInfo.setQuantity(costReportInfo.getQuantity() - qtyToRemove_forCC);
								ccil.setQuantity(ccil.getQuantity() - qtyToRemove_forCC);
								qtyToRemove_forCC = 0;
							} else {
								qtyToRemove_forCC -= (int) costReportInfo.getQuantity();
								ccil.setQuantity(ccil.getQuantity() - costReportInfo.getQuantity());
								costReportInfo.setQuantity(0);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Weekly counterpart for invoice line activities. Weeks come from the activities of the
	 * standard delivery line's cost center. Each week's free quantity is recomputed rather than
	 * carried over, and is taken from that cost center's activities up to that week, latest first.
	 */
	protected void removeQuantityPerWeekAndCostCenter_fromILA(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Hashtable invoicelineActivitiesPerProcBU_PerPrice,
			StandardDeliveryLine sdl) {
		ArrayList yws = new ArrayList();
		Iterator itx = invoicelineActivitiesPerProcBU_PerPrice.keySet().iterator();
		while (itx.hasNext()) {
			KeyStructure key = (KeyStructure) itx.next();
			ArrayList invoicelineActivitiesPerProcBU = (ArrayList) invoicelineActivitiesPerProcBU_PerPrice.get(key);
			Iterator it = invoicelineActivitiesPerProcBU.iterator();
			while (it.hasNext()) {
				InvoiceLineActivity ilA = (InvoiceLineActivity) it.next();
				AbstractInvoiceGenerator.YearWeek yw = new AbstractInvoiceGenerator.YearWeek(ilA.getYear(), ilA.getWeek());
				if (sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter().equals(ilA.getCostCenter()) && !yws.contains(yw))
					yws.add(yw);
			}
		}
		for (Iterator it = yws.iterator(); it.hasNext();) {
			AbstractInvoiceGenerator.YearWeek yw = (AbstractInvoiceGenerator.YearWeek) it.next();
			int qtyToRemove = (freeOfChargeInCplPerDate) ? sdl.getProductListPerDistrPoint().getAllFreeOfChargeAdjustmentsPerWeeks(yw.year, yw.week, 1) : sdl.getQtyFreeOfCharge();
			if (freeOfChargeInCplPerDate)
				showDebugMessage(proxyPL, logProcessing, 4,
						"For InvoiceLineActivities: For week : " + yw.week + " , year : " + yw.year + " , quantity free of charge = " + qtyToRemove);
			if (invoicelineActivitiesPerProcBU_PerPrice != null) {
				itx = invoicelineActivitiesPerProcBU_PerPrice.keySet().iterator();
				while (itx.hasNext()) {
					KeyStructure key = (KeyStructure) itx.next();
					ArrayList invoicelineActivitiesPerProcBU = (ArrayList) invoicelineActivitiesPerProcBU_PerPrice.get(key);
					if (qtyToRemove > 0)
						reorderILA(invoicelineActivitiesPerProcBU);
					Iterator itLines = invoicelineActivitiesPerProcBU.iterator();
					while (itLines.hasNext() && qtyToRemove > 0) {
						InvoiceLineActivity ilA = (InvoiceLineActivity) itLines.next();
						boolean sdlOK = false;
						sdlOK = ilA.getCostCenter().equals(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter());
						if (sdlOK) {
							ilA.setBilledQty(ABSUtil.round(ilA.getBilledQty(), 0));
							if ((ilA.getYear() <= yw.year) && ((ilA.getWeek() <= yw.week))) {
								if (ilA.getBilledQty() >= qtyToRemove) {
									ilA.setBilledQty(ilA.getBilledQty() - qtyToRemove);
									qtyToRemove = 0;
								} else {
									qtyToRemove -= (int) ilA.getBilledQty();
									ilA.setBilledQty(0);
								}
							}
						}
					}
				}
			}
		}
	}

    
    /** Removes the free of charge quantity from the cost center report lines and the matching cost center invoice lines. */
    protected void removeQuantityPerInvoiceAndCostCenter(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
                                                            Hashtable costCenterReportLinesPerPrice, 
                                                            Hashtable costCenterInvoiceLinesPerPrice,
                                                            StandardDeliveryLine sdl, java.sql.Date date) {
        // A single free quantity for the whole invoice: the adjustment total for the given date
        // when freeOfChargeInCplPerDate is set, otherwise the fixed quantity of the standard
        // delivery line.
        int qtyToRemove = 0;
        if (freeOfChargeInCplPerDate)
            qtyToRemove = sdl.getProductListPerDistrPoint().getAllFreeOfChargeAdjustmentsPerWeeks(date);
        else
            qtyToRemove = sdl.getQtyFreeOfCharge();
        if (freeOfChargeInCplPerDate && qtyToRemove >= 0) {
            showDebugMessage(proxyPL, logProcessing, 4, ", freeOfChargeQty= " + String.valueOf(qtyToRemove));
        }
        
        // The balance is shared across keys, so what the first key's lines cannot absorb is taken
        // from the next key's lines. Weeks play no part; lines are drained latest week first after
        // reorder.
        Iterator itx = costCenterReportLinesPerPrice.keySet().iterator();
        while (itx.hasNext()) {
            KeyStructure key = (KeyStructure)itx.next();
            ArrayList costCenterReportLines = (ArrayList)costCenterReportLinesPerPrice.get(key);
            ArrayList costCenterInvoiceLines = (ArrayList)costCenterInvoiceLinesPerPrice.get(key);
            
            if (qtyToRemove > 0)
                reorder(costCenterReportLines);
        
            Iterator itLines = costCenterReportLines.iterator();
            while (itLines.hasNext() && qtyToRemove > 0) {
                CostCenterReport costReportInfo = (CostCenterReport)itLines.next();
                boolean sdlOK = costReportInfo.getCostCenter().equals(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter());
                if (!sdlOK)
                    continue;
                costReportInfo.setQuantity(ABSUtil.round(costReportInfo.getQuantity(), 0)); 
                CostCenterInvoiceLine ccil = null;
                Iterator it1 = costCenterInvoiceLines.iterator();
                while (it1.hasNext() && ccil == null) {
                    CostCenterInvoiceLine ccil1 = (CostCenterInvoiceLine)it1.next();
                    if (ccil1.getCostCenter().getID() == costReportInfo.getCostCenter().getID())
                        ccil = ccil1;
                }
                if (costReportInfo.getQuantity() >= qtyToRemove) {
                    costReportInfo.setQuantity(costReportInfo.getQuantity() - qtyToRemove);
                    // ca sa fie consistenta informatia din costCenterReportLines si costCenterInvoiceLines, mai reduc
                    // din cantitatea aferenta aceluiasi cost center si din costCenterInvoiceLine
                    ccil.setQuantity(ccil.getQuantity() - qtyToRemove);
                    qtyToRemove = 0;
                }
                else {
                    qtyToRemove -=  (int)costReportInfo.getQuantity();
                    ccil.setQuantity(ccil.getQuantity() - costReportInfo.getQuantity());
                    costReportInfo.setQuantity(0D);
                }
            }
        }
    }

    /** Removes the free of charge quantity from the invoice line activities. */
    protected void removeQuantityPerInvoiceAndCostCenter_fromILA(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
                                                            Hashtable invoicelineActivitiesPerProcBU_PerPrice, StandardDeliveryLine sdl,
                                                            java.sql.Date date) {
        // Same single, invoice-wide free quantity as removeQuantityPerInvoiceAndCostCenter, here
        // taken from the billed quantities of the activities of the standard delivery line's cost
        // center, latest week first, across all keys.
        int qtyToRemove = 0;
        if (freeOfChargeInCplPerDate)
            qtyToRemove = sdl.getProductListPerDistrPoint().getAllFreeOfChargeAdjustmentsPerWeeks(date);
        else
            qtyToRemove = sdl.getQtyFreeOfCharge();
        
        if (freeOfChargeInCplPerDate && qtyToRemove >= 0) {
            showDebugMessage(proxyPL, logProcessing, 4, ",(for InvoiceLineActivities:) freeOfChargeQty= " + String.valueOf(qtyToRemove));
        }
        
        Iterator itx = invoicelineActivitiesPerProcBU_PerPrice.keySet().iterator();
        while (itx.hasNext()) {
            KeyStructure key = (KeyStructure)itx.next();
            ArrayList invoicelineActivitiesPerProcBU = (ArrayList)invoicelineActivitiesPerProcBU_PerPrice.get(key);

            if (qtyToRemove > 0)
                reorderILA(invoicelineActivitiesPerProcBU);

            Iterator itLines = invoicelineActivitiesPerProcBU.iterator();
            while (itLines.hasNext() && qtyToRemove > 0) {
                InvoiceLineActivity iLA = (InvoiceLineActivity)itLines.next();
                boolean sdlOK = iLA.getCostCenter().equals(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter());
                if (!sdlOK)
                    continue;
                iLA.setBilledQty(ABSUtil.round(iLA.getBilledQty(), 0)); 
                if (iLA.getBilledQty() >= qtyToRemove) {
                    iLA.setBilledQty(iLA.getBilledQty() - qtyToRemove);
                    qtyToRemove = 0;
                }
                else {
                    qtyToRemove -=  (int)iLA.getBilledQty();
                    iLA.setBilledQty(0D);
                }
            }
        }
    }

    /** This method updates also cost center report lines. */
       protected double processCostCenterReport(ArrayList costCenterLines, double price,
                            double discount, int decimals) {
        // Rounds quantities and returns their sum without touching amounts, since updateAmounts is
        // false.
        return processCostCenterReport(costCenterLines, price, discount, decimals, false, 1);                
    }

    
    /** This method updates also cost center report lines. */
       protected double processCostCenterReport(ArrayList costCenterLines, double price,
                            double discount, int decimals, int priceFactor) {
        // Rounds quantities and prices each line with the given price factor and discount, with no
        // frequency coefficient because no invoice header is passed.
        return processCostCenterReport(costCenterLines, price, discount, decimals, true, priceFactor);        
    }

    /** This method updates or not cost center report lines. */
  protected double processCostCenterReport(ArrayList costCenterLines, double price,
                double discount, int decimals, boolean updateAmounts, int priceFactor) {
        // Routes to the coefficient version with no header, which makes the coefficient 1.
        return processCostCenterReportWithPriceCoefficient(costCenterLines, price, discount, decimals, updateAmounts, priceFactor, false,  null, 1);
    }

  
    /** This method updates or not cost center report lines. */
    protected double processCostCenterReportWithPriceCoefficient(ArrayList costCenterLines, double price,
                double discount, int decimals, boolean updateAmounts, int priceFactor, 
                boolean isSpecialChargePercentage, InvoiceHeader invoiceHeader, int invoiceLineType) {
        return processCostCenterReport(costCenterLines, price, discount, decimals, updateAmounts, priceFactor, isSpecialChargePercentage, false,
                   invoiceHeader,  invoiceLineType);  // useRound5 is false here
    }

    
    /**
     * Variant that always updates amounts and applies the frequency coefficient of the given
     * header and line type.
     */
    protected double processCostCenterReport(ArrayList costCenterLines, double price,
                                                            double discount, int decimals, int priceFactor, InvoiceHeader invoiceHeader, int invoieLineType) {
        return processCostCenterReport(costCenterLines, price, discount, decimals, true, priceFactor, false, false, invoiceHeader,  invoieLineType);      
    }

    
    /** This method updates cost center report lines if "updateAmounts" equals true. */
    protected double processCostCenterReport(ArrayList costCenterLines, double price,
                                                            double discount, int decimals, boolean updateAmounts, int priceFactor, 
                                                            boolean isSpecialChargePercentage, boolean useRound5, InvoiceHeader invoiceHeader, int invoieLineType) {
        // Rounds each line's quantity to decimals and returns the sum of rounded quantities. When
        // asked, it also sets each line's amount as round(price × coefficient / priceFactor ×
        // quantity × (100 − discount) / 100, decimals). Example: price 2.50, coefficient 1,
        // priceFactor 2, quantity 10 and discount 20 give 2.50 / 2 × 10 × 80 / 100 = 10.00. A null
        // or empty list returns 0.
        double quantity = 0D;
        double coeff;
        
        // A non-positive factor would divide by zero or flip signs, so it falls back to 1.
        if (priceFactor <= 0)
            priceFactor = 1;
        
        if (costCenterLines == null || costCenterLines.size() == 0)
            return quantity;
        Iterator it = costCenterLines.iterator();
        while (it.hasNext()) {
            CostCenterReport costReportInfo = (CostCenterReport)it.next();
            costReportInfo.setQuantity(ABSUtil.round(costReportInfo.getQuantity(), decimals));
            // a price of -999 means the price is not to be processed
            if (updateAmounts && price != -999.0) {
                coeff=1;
                // Depends only on header and line type, so every line of the list gets the same
                // coefficient.
                coeff = getCoefficientCalculation(invoiceHeader, invoieLineType);
                double amount = ABSUtil.round(price * coeff/priceFactor * costReportInfo.getQuantity() * (100 - discount)/100, decimals);
                // useRound5 rounds the already rounded amount again to 0 decimals, so 10.49 is
                // stored as 10.
                if (useRound5)
                    amount = ABSUtil.round(amount, 0);
                costReportInfo.setAmount(amount);
            }
            // Summed before the percentage case clears it, so the total still reports the billed
            // quantity.
            quantity += costReportInfo.getQuantity();
            if (isSpecialChargePercentage) {
                // treats this case: percentage addition to the price
                costReportInfo.setQuantity(0D);
            }
        }
        return quantity;
    }

    /** This method returns the sum of Amount from cost center report lines list. */
    protected double processCostCenterReportAmount(ArrayList costCenterLines, double price,
                                                            double discount, int decimals, int priceFactor) {
        // Sums the amounts already stored on the lines, for example by processCostCenterReport
        // with updateAmounts; nothing is recomputed.
        double amount = 0D;
        Iterator it = costCenterLines.iterator();
        while (it.hasNext()) {
            CostCenterReport costReportInfo = (CostCenterReport)it.next();
            amount += costReportInfo.getAmount();
        }
        return amount;
    }

    
    /**
     * Reads a nested table of boxed price to (CostCenter to Integer delivered quantity), as filled
     * by getDeliveredAmtIncludingNoCharge. Returns 0 when either level has no entry. The Double
     * key is compared by value, so the -999.0 missing-price key is found like any other price.
     */
    protected int getDeliveredAmtIncludingNoChargefromHTHT(double price, CostCenter costCenter, Hashtable deliveredAmtIncludingNoChargePerPrice) {
            Double dPrice = new Double(price);
            int deliveredAmtIncludingNoCharge = 0;
            if ((deliveredAmtIncludingNoChargePerPrice.get(dPrice)) != null) {
                Hashtable ht = (Hashtable)deliveredAmtIncludingNoChargePerPrice.get(dPrice);
               if ((ht.get(costCenter)) != null) {
                   Integer val = (Integer)ht.get(costCenter);
                   return val;
               } else
                   return 0; // no delivered qty computed for the costCenter
            }
            return 0; // no delivered qty applied for the price
        }

    
    /**
     * Sums the delivered quantities of every cost center under one price; returns 0 when the price
     * has no entry.
     */
    protected int getDeliveredAmtIncludingNoChargefromHTHT(Double dPrice, Hashtable deliveredAmtIncludingNoChargePerPrice) {
            int deliveredAmtIncludingNoCharge = 0;
            if ((deliveredAmtIncludingNoChargePerPrice.get(dPrice)) != null) {
                Hashtable ht = (Hashtable)deliveredAmtIncludingNoChargePerPrice.get(dPrice);
                Iterator e = ht.values().iterator();
                while(e.hasNext()){
                    Integer val = (Integer)e.next();
                    deliveredAmtIncludingNoCharge+=val;
                }
            }
            return deliveredAmtIncludingNoCharge;
        }

    
    /**
     * For each cost center invoice line, rounds the quantity, recomputes the amount when a price
     * exists, and replaces the delivered quantity with the one recorded for its cost center under
     * this price. Returns the sum of amounts. With the -999 price the lines keep their previous
     * amounts and those amounts are still summed.
     */
    protected double processCostCenterInvoiceFillDelQty(ArrayList costCenterReportLines, double price,
                                                            double discount, int decimals, Hashtable deliveredAmtIncludingNoChargePerPrice, int priceFactor, InvoiceHeader invoiceHeader, int invoiceLineType) {
        if (priceFactor <= 0) {
            priceFactor = 1;
        }
        Iterator it = costCenterReportLines.iterator();
        
        double amount = 0D;
        double coeff = 1;
        while (it.hasNext()) {
            CostCenterInvoiceLine costReportInfo = (CostCenterInvoiceLine)it.next();
            int delAmtIncludingNoChargePerCC = getDeliveredAmtIncludingNoChargefromHTHT(price, costReportInfo.getCostCenter(), deliveredAmtIncludingNoChargePerPrice);
            costReportInfo.setQuantity(ABSUtil.round(costReportInfo.getQuantity(), decimals));
            if (price != -999.0) {
                coeff = 1;
                coeff = getCoefficientCalculation(invoiceHeader, invoiceLineType);
                costReportInfo.setAmount(ABSUtil.round(price * coeff/priceFactor * costReportInfo.getQuantity() * (100 - discount)/100, decimals));
            }
            amount += costReportInfo.getAmount();
            // Overwrites rather than adds, so delivered quantities accumulated earlier on the line
            // are replaced.
            costReportInfo.setDeliveredQuantity(delAmtIncludingNoChargePerCC);
        }
        return amount;
    }

    
    /** This method updates cost center invoice lines. */
    protected void processCostCenterInvoice(ArrayList costCenterReportLines, double price,
                                                            double discount, int decimals) {
          // Prices without a frequency coefficient and discards the returned total.
          processCostCenterInvoice(costCenterReportLines, price, discount, decimals, 1);
    }

    
    /** This method updates cost center invoice lines. */
    protected double processCostCenterInvoice(ArrayList costCenterReportLines, double price,
                                                            double discount, int decimals, int priceFactor) {
        return processCostCenterInvoice(costCenterReportLines, price, discount, decimals, priceFactor, false, null, 1);
    }

    
    /** This method updates cost center invoice lines. */
    protected double processCostCenterInvoiceWithPriceCoefficient(ArrayList costCenterReportLines, double price,
                                                            double discount, int decimals, int priceFactor, InvoiceHeader invoiceHeader, int invoiceLineType) {
        return processCostCenterInvoice(costCenterReportLines, price, discount, decimals, priceFactor, false, invoiceHeader, invoiceLineType);
    }

    
    /**
     * Rounds each invoice line's quantity and, when a price exists, sets its amount with the same
     * formula as processCostCenterReport and adds it to the returned total. With the -999 price,
     * quantities are rounded but 0 is returned and stored amounts stay.
     */
    protected double processCostCenterInvoice(ArrayList costCenterReportLines, double price,
                                                            double discount, int decimals, int priceFactor, boolean useRound5, InvoiceHeader invoiceHeader, int invoiceLineType) {
        double coeff;                                                    
        if (priceFactor <= 0)
            priceFactor = 1;
        double amount = 0D;
        if (costCenterReportLines == null || costCenterReportLines.size() == 0)
            return amount;
        Iterator it = costCenterReportLines.iterator();
        while (it.hasNext()) {
            CostCenterInvoiceLine costReportInfo = (CostCenterInvoiceLine)it.next();
            costReportInfo.setQuantity(ABSUtil.round(costReportInfo.getQuantity(), decimals));
            if (price != -999.0) {
                
                coeff=1;
                coeff = getCoefficientCalculation(invoiceHeader, invoiceLineType);
                
                double amountLine = ABSUtil.round(price * coeff/priceFactor * costReportInfo.getQuantity() * (100 - discount)/100, decimals);
                if (useRound5)
                    amountLine = ABSUtil.round(amountLine, 0);
                costReportInfo.setAmount(amountLine);
                amount += costReportInfo.getAmount();
            }
        }
        return amount;
    }

    
    /**
     * Sets each invoice line's delivered quantity from getCCAmount for its cost center and returns
     * the sum of those quantities.
     */
    protected int processCCDelAmounts(Hashtable deliveredAmtIncludingNoChargeCC, ArrayList costCenterInvoiceLines) {
        int amount = 0;
        
        Iterator it = costCenterInvoiceLines.iterator();
        while (it.hasNext()) {
            CostCenterInvoiceLine costReportInfo = (CostCenterInvoiceLine)it.next();
            costReportInfo.setDeliveredQuantity(getCCAmount(costReportInfo.getCostCenter(), deliveredAmtIncludingNoChargeCC));
            amount += costReportInfo.getDeliveredQuantity();
        }
        return amount;
    }

    
    /**
     * Gives an invoice line one report line and one invoice line for a single cost center,
     * carrying its whole billed quantity and amount and replacing any lists it had. A null cost
     * center leaves the line untouched.
     */
    protected void createDefaultCostCenterRecords(InvoiceLine invoiceLine, CostCenter costCenter, int year, int week) {
        if (costCenter == null)
            return;
        ArrayList costCenterReportLines = new ArrayList();
        CostCenterReport costReportInfo = new CostCenterReport();
        costReportInfo.setCostCenter(costCenter);
        costReportInfo.setYear(year);
        costReportInfo.setWeek(week);
        costReportInfo.setQuantity(invoiceLine.getBilledQty());
        costReportInfo.setAmount(invoiceLine.getAmount());
        costCenterReportLines.add(costReportInfo);
        invoiceLine.setAllCostCenterReportLines(costCenterReportLines);
        
        ArrayList costCenterInvoiceLines = new ArrayList();
        CostCenterInvoiceLine costCenterInvoiceLine = new CostCenterInvoiceLine();
        costCenterInvoiceLine.setCostCenter(costCenter);
        costCenterInvoiceLine.setQuantity(invoiceLine.getBilledQty());
        costCenterInvoiceLine.setAmount(invoiceLine.getAmount());
        costCenterInvoiceLines.add(costCenterInvoiceLine);
        invoiceLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
    }

    
    
    
    protected void createDefaultCostCenterRecords(InvoiceLine invoiceLine, CostCenter costCenter) {
        // Uses the week holding the invoice header's end date, with its week-based year.
        createDefaultCostCenterRecords(invoiceLine, costCenter,  ABSUtil.getYearNumberOfWeek(invoiceLine.getInvoiceHeader().getEndDate()), ABSUtil.getWeekNumber(invoiceLine.getInvoiceHeader().getEndDate()));
    }

    
    protected boolean match(InvoiceLineProduct invoiceLine, PackingNoteLine packingNoteLine) {
        if (invoiceLine == null)
            return false;
        // This is true only if product, size definition and finishing method all match by ID.
        // Each of these must be non-null on both lines.
        if (invoiceLine.getProduct().getID() == packingNoteLine.getProduct().getID() && 
                invoiceLine.getSizeDefinition().getID() == packingNoteLine.getSizeDefinition().getID() &&
                invoiceLine.getFinishingMethod().getID() == packingNoteLine.getFinishingMethod().getID())
            return true;
        return false;
    }

    
    /**
     * Sums quantities as stored; callers that need rounded figures run processCostCenterReport
     * first.
     */
    protected double getTotalQuantityCostCenterReport(ArrayList costCenterLines) {
        double quantity =0;
        Iterator it = costCenterLines.iterator();
        while (it.hasNext()) {
            CostCenterReport costReportInfo = (CostCenterReport)it.next();
            quantity += costReportInfo.getQuantity();
        }
        return quantity;
    }

    
    protected double getTotalAmountCostCenterInvoiceLine(ArrayList costCenterLines) {
        double amount =0;
        Iterator it = costCenterLines.iterator();
        while (it.hasNext()) {
            CostCenterInvoiceLine costCenterInvoiceLines = (CostCenterInvoiceLine)it.next();
            amount += costCenterInvoiceLines.getAmount();
        }
        return amount;
    }

    
    /**
     * Returns the delivered quantities summed as a double, although each is stored as an integer.
     */
    protected double getDeliveredAmountCostCenterInvoiceLine(ArrayList costCenterLines) {
        double amount =0;
        Iterator it = costCenterLines.iterator();
        while (it.hasNext()) {
            CostCenterInvoiceLine costCenterInvoiceLines = (CostCenterInvoiceLine)it.next();
            amount += costCenterInvoiceLines.getDeliveredQuantity();
        }
        return amount;
    }

    
    protected double getTotalAmountCostCenterReport(ArrayList costCenterLines) {
        double amount =0;
        Iterator it = costCenterLines.iterator();
        while (it.hasNext()) {
            CostCenterReport costReportInfo = (CostCenterReport)it.next();
            amount += costReportInfo.getAmount();
        }
        return amount;
    }

    
     /** Creates a ProductInvoiceLine based on parameters. */
    protected InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, InvoiceLineType invoiceLineType, 
                                                          InvoiceHeader invoiceHeader, Product product, SizeDefinition sizeDefinition, FinishingMethod finMethod, 
                                                          String customCode, String customDescription, int billingMethod, int soilCountMethod, double price, 
                                                          double discount, double billedQty, int deliveredQty,
                                                          int inventoryQty, double notRoundAmount, long processBU_ID) throws ServerArchipelException {
        // Overload chain: each step fills a default (soil quantity 0, empty budget code, no
        // product list line, repair minutes and price 0) and passes on. The chain ends in the full
        // version that builds the line.
        return createProductInvoiceLine(proxyPL, logProcessing, invoiceLineType, invoiceHeader, product, sizeDefinition, finMethod, customCode, customDescription, 
                                        billingMethod, soilCountMethod, price, discount, billedQty, deliveredQty, inventoryQty, notRoundAmount, 
                                        processBU_ID, 0);
    }

     /** Creates a ProductInvoiceLine based on parameters. */
    protected InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, InvoiceLineType invoiceLineType, 
                                                          InvoiceHeader invoiceHeader, Product product, SizeDefinition sizeDefinition, FinishingMethod finMethod, 
                                                          String customCode, String customDescription, int billingMethod, int soilCountMethod, double price, 
                                                          double discount, double billedQty, int deliveredQty,
                                                          int inventoryQty, double notRoundAmount, long processBU_ID,
                                                          ProductListPerCustomer plpc) throws ServerArchipelException {
        return createProductInvoiceLine(proxyPL, logProcessing, invoiceLineType, invoiceHeader, product, sizeDefinition, finMethod, customCode, customDescription, 
                                        billingMethod, soilCountMethod, price, discount, billedQty, deliveredQty, inventoryQty, notRoundAmount, 
                                        processBU_ID, 0, "", plpc);
    }

     /** Creates a ProductInvoiceLine based on parameters. */
    protected InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, InvoiceLineType invoiceLineType, 
                                                          InvoiceHeader invoiceHeader, Product product, SizeDefinition sizeDefinition, FinishingMethod finMethod, 
                                                          String customCode, String customDescription, int billingMethod, int soilCountMethod, double price, 
                                                          double discount, double billedQty, int deliveredQty,
                                                          long inventoryQty, double notRoundAmount, long processBU_ID, int soilQty) throws ServerArchipelException {
        return createProductInvoiceLine(proxyPL, logProcessing, invoiceLineType, invoiceHeader, product, sizeDefinition, finMethod, customCode, customDescription, 
                                        billingMethod, soilCountMethod, price, discount, billedQty, deliveredQty, inventoryQty, notRoundAmount, 
                                        processBU_ID, soilQty, "");
    }

    
    /** Creates a ProductInvoiceLine based on parameters. */
    protected InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, InvoiceLineType invoiceLineType, 
                                                          InvoiceHeader invoiceHeader, Product product, SizeDefinition sizeDefinition, FinishingMethod finMethod, 
                                                          String customCode, String customDescription, int billingMethod, int soilCountMethod, double price, 
                                                          double discount, double billedQty, int deliveredQty,
                                                          long inventoryQty, double notRoundAmount, long processBU_ID, int soilQty,
                                                          ProductListPerCustomer plpc) throws ServerArchipelException {
        return createProductInvoiceLine(proxyPL, logProcessing, invoiceLineType, invoiceHeader, product, sizeDefinition, finMethod, customCode, customDescription, 
                                        billingMethod, soilCountMethod, price, discount, billedQty, deliveredQty, inventoryQty, notRoundAmount, 
                                        processBU_ID, soilQty, "", plpc);
    }

    
    /** Creates a ProductInvoiceLine based on parameters. */
    protected InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, InvoiceLineType invoiceLineType, 
                                                          InvoiceHeader invoiceHeader, Product product, SizeDefinition sizeDefinition, FinishingMethod finMethod, 
                                                          String customCode, String customDescription, int billingMethod, int soilCountMethod, double price, 
                                                          double discount, double billedQty, int deliveredQty,
                                                          long inventoryQty, double notRoundAmount, long processBU_ID, int soilQty, String budgetCode) throws ServerArchipelException {
        return createProductInvoiceLine(proxyPL, logProcessing, invoiceLineType, invoiceHeader, product, sizeDefinition, finMethod, customCode, customDescription, 
                                        billingMethod, soilCountMethod, price, discount, billedQty, deliveredQty, inventoryQty, notRoundAmount, 
                                        processBU_ID, soilQty, budgetCode, null);
    }

	protected InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, Product product, SizeDefinition sizeDefinition, FinishingMethod finMethod, 
			String customCode, String customDescription, int billingMethod, int soilCountMethod, double price, double discount, double billedQty, 
			int deliveredQty, long inventoryQty, double notRoundAmount, long processBU_ID, int soilQty, String budgetCode, ProductListPerCustomer plpc) throws ServerArchipelException {
		return createProductInvoiceLine(proxyPL, logProcessing, invoiceLineType, invoiceHeader, product, sizeDefinition, finMethod, customCode, customDescription, billingMethod,
				soilCountMethod, price, discount, billedQty, deliveredQty, inventoryQty, notRoundAmount, processBU_ID, soilQty, budgetCode, plpc, /* repairNumberOfMinutes */ 0, /* repairPricePerMinute */ 0);
	}

	
	/**
	 * Builds a product invoice line from an already computed, unrounded amount. The price is
	 * rounded to the customer currency's decimals and the amount to the header currency's invoice
	 * amount decimals. Code and description come from the custom values when non-empty, else from
	 * the product, else a dash. fillInvoiceLine decides whether the line is added to the header
	 * and sets the shared fields; the product-specific fields are set afterwards.
	 */
	protected InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, Product product, SizeDefinition sizeDefinition, FinishingMethod finMethod, 
			String customCode, String customDescription, int billingMethod, int soilCountMethod, double price, double discount, double billedQty, 
			int deliveredQty, long inventoryQty, double notRoundAmount, long processBU_ID, int soilQty, String budgetCode, ProductListPerCustomer plpc,
			int repairNumberOfMinutes, double repairPricePerMinute) throws ServerArchipelException {
		InvoiceLineProduct invoiceLine = new InvoiceLineProduct();
		
		// The finishing method's price factor applies only when positive. It divides the price in
		// amount computations and is stored on the line.
		int priceFactor = 1;
		if( finMethod!=null && finMethod.getPriceFactor()>0 ) 
			priceFactor = finMethod.getPriceFactor();		
		showDebugMessage( proxyPL, logProcessing, 5, "notRoundAmount=" + notRoundAmount );
		// Must run before the contract coefficient is set below, because fillInvoiceLine resets it
		// to -999.0. The line object is added to the header by reference, so fields set after this
		// call are still seen there.
		fillInvoiceLine(proxyPL, logProcessing, invoiceLine, invoiceLineType, invoiceHeader, 
						(customCode!=null && !customCode.equals("")) ? customCode : (product!=null ? product.getCode() : "-"),
						(customDescription!=null && !customDescription.equals("")) ? customDescription : (product!=null ? product.getStrDescription() : "-"), 
						billedQty, ABSUtil.round( price, invoiceHeader.getCustomer().getCurrency().getDecimals() ), discount, 
						ABSUtil.round( notRoundAmount, invoiceHeader.getCurrency().getInvoiceAmountDecimals() ), (product!=null ? product.isPermitInvoiceAdjust() : false), priceFactor, budgetCode);
		// invoice frequencies 112 and 115 carry a contract coefficient
		if( invoiceHeader.getInvoiceFrequency().getID() == 112L)
			invoiceLine.setContractCoefficient(invoiceHeader.getCustomer().getContractCoefficient());
		else if( invoiceHeader.getInvoiceFrequency().getID() == 115L)
			invoiceLine.setContractCoefficient(4.33d);
		// line type 26: sub type depends on the finishing method's wash type
		if( invoiceLineType.getType() == 26 )
			if (finMethod.getWashType() == 0)
				invoiceLine.setInvoiceLineSubType(29L);
			else
				invoiceLine.setInvoiceLineSubType(30L);
		else
			invoiceLine.setInvoiceLineSubType(0L);
		invoiceLine.setProduct(product);
		invoiceLine.setSizeDefinition(sizeDefinition);
		invoiceLine.setFinishingMethod(finMethod);
		invoiceLine.setWeighingCategory(null);
		invoiceLine.setWearerEmployment(null);
		invoiceLine.setInvoiceQtyColumn(0);
		invoiceLine.setInventoryQty( inventoryQty );
		invoiceLine.setDeliveredQty(deliveredQty);
		invoiceLine.setAbusedQuantity(0L); 
		invoiceLine.setSoilQuantity( soilQty );
		invoiceLine.setSoilCountMethod( soilCountMethod );
		invoiceLine.setDelayedEvenExchange(0);
		invoiceLine.setReplacementPrice(0D);
		invoiceLine.setBillingMethod( billingMethod );
		invoiceLine.setPriceFactor( priceFactor );
		if( product!=null )
			invoiceLine.setProductGroup(product.getProductGroup());
		// Only the processing business unit's ID is given; the line gets a BusinessUnit built from
		// it.
		invoiceLine.setProcessingBusinessUnit(new BusinessUnit(processBU_ID));
		invoiceLine.setBudgetCode(budgetCode);
		// A product list line is linked only when it has a positive ID.
		if (plpc!=null && plpc.getID()>0) 
			invoiceLine.setProductListPerCustomer(plpc);	
		invoiceLine.setRepairNumberOfMinutes( repairNumberOfMinutes );
		invoiceLine.setRepairPricePerMinute( repairPricePerMinute );
		return invoiceLine;
	}

	
	protected InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, Product product, SizeDefinition sizeDefinition, FinishingMethod finMethod, String customCode, String customDescription, int billingMethod,
			int soilCountMethod, double price, double discount, double billedQty, int deliveredQty, int inventoryQty, long processBU_ID) throws ServerArchipelException {
		// Overloads taking an int inventory quantity and no amount add defaults and end in a
		// version that computes the unrounded amount itself.
		return createProductInvoiceLine(proxyPL, logProcessing, invoiceLineType, invoiceHeader, product, sizeDefinition, finMethod, customCode, customDescription, billingMethod,
				soilCountMethod, price, discount, billedQty, deliveredQty, inventoryQty, processBU_ID, 0);
	}

	protected InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, Product product, SizeDefinition sizeDefinition, FinishingMethod finMethod, String customCode, String customDescription, int billingMethod,
			int soilCountMethod, double price, double discount, double billedQty, int deliveredQty, int inventoryQty, long processBU_ID, ProductListPerCustomer plpc) throws ServerArchipelException {
		return createProductInvoiceLine(proxyPL, logProcessing, invoiceLineType, invoiceHeader, product, sizeDefinition, finMethod, customCode, customDescription, billingMethod,
				soilCountMethod, price, discount, billedQty, deliveredQty, inventoryQty, processBU_ID, 0, "", plpc);
	}

	protected InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, Product product, SizeDefinition sizeDefinition, FinishingMethod finMethod, String customCode, String customDescription, int billingMethod,
			int soilCountMethod, double price, double discount, double billedQty, int deliveredQty, int inventoryQty, long processBU_ID, int soilQty) throws ServerArchipelException {
		return createProductInvoiceLine(proxyPL, logProcessing, invoiceLineType, invoiceHeader, product, sizeDefinition, finMethod, customCode, customDescription, billingMethod,
				soilCountMethod, price, discount, billedQty, deliveredQty, inventoryQty, processBU_ID, soilQty, "");
	}

	protected InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, Product product, SizeDefinition sizeDefinition, FinishingMethod finMethod, String customCode, String customDescription, int billingMethod,
			int soilCountMethod, double price, double discount, double billedQty, int deliveredQty, int inventoryQty, long processBU_ID, int soilQty, ProductListPerCustomer plpc) throws ServerArchipelException {
		return createProductInvoiceLine(proxyPL, logProcessing, invoiceLineType, invoiceHeader, product, sizeDefinition, finMethod, customCode, customDescription, billingMethod,
				soilCountMethod, price, discount, billedQty, deliveredQty, inventoryQty, processBU_ID, soilQty, "", plpc);
	}

	/**
	 * Computes the unrounded amount as billedQty × (price × coefficient / priceFactor) × (100 −
	 * discount) / 100, or 0 with the -999 price, then delegates; rounding happens later in the
	 * full version. Example: quantity 4, price 3.00, coefficient 1, factor 1 and discount 10 give
	 * 10.80.
	 */
	protected InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, 
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, Product product, SizeDefinition sizeDefinition, FinishingMethod finMethod, String customCode, String customDescription, int billingMethod, 
			int soilCountMethod, double price, double discount, double billedQty, int deliveredQty, int inventoryQty, long processBU_ID, int soilQty, String budgetCode) throws ServerArchipelException {
		int priceFactor = 1;
		if( finMethod!=null && finMethod.getPriceFactor()>0 ) 
			priceFactor = finMethod.getPriceFactor();		
		double notRoundAmount = 0;
		if( price != -999 ) {
			double coeff = 1;
			coeff = getCoefficientCalculation(invoiceHeader, invoiceLineType.getType());
			notRoundAmount = billedQty * (price * coeff / priceFactor) * (100 - discount) / 100;
		}
		return createProductInvoiceLine(proxyPL, logProcessing, invoiceLineType, invoiceHeader, product, sizeDefinition, finMethod, customCode, customDescription, billingMethod, 
				soilCountMethod, price, discount, billedQty, deliveredQty, inventoryQty, notRoundAmount, processBU_ID, soilQty, budgetCode);
	}

	
	/**
	 * Same amount computation as the overload without a product list line, but passes the line on
	 * so it can be linked.
	 */
	protected InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, 
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, Product product, SizeDefinition sizeDefinition, FinishingMethod finMethod, String customCode, String customDescription, int billingMethod, 
			int soilCountMethod, double price, double discount, double billedQty, int deliveredQty, int inventoryQty, long processBU_ID, int soilQty, String budgetCode, ProductListPerCustomer plpc) throws ServerArchipelException {
		int priceFactor = 1;
		if( finMethod!=null && finMethod.getPriceFactor()>0 ) 
			priceFactor = finMethod.getPriceFactor();		
		double notRoundAmount = 0;
		if( price != -999 ) {
			double coeff = 1;
			coeff = getCoefficientCalculation(invoiceHeader, invoiceLineType.getType());
			notRoundAmount = billedQty * (price * coeff / priceFactor) * (100 - discount) / 100;
		}
		return createProductInvoiceLine(proxyPL, logProcessing, invoiceLineType, invoiceHeader, product, sizeDefinition, finMethod, customCode, customDescription, billingMethod, 
				soilCountMethod, price, discount, billedQty, deliveredQty, inventoryQty, notRoundAmount, processBU_ID, soilQty, budgetCode, plpc);
	}

	/**
	 * Returns the multiplier applied to prices. It is 1 unless a header is given, the line type is
	 * 1 and coefficientCalculationSS is 1. In that case frequency 112 uses the customer's contract
	 * coefficient, 115 uses the fixed 4.33, and other frequencies stay at 1. With frequency 112,
	 * contract coefficient 1.2 and coefficientCalculationSS 1, a price of 10 is charged as 12;
	 * with coefficientCalculationSS 0 it stays 10.
	 */
	public double getCoefficientCalculation(InvoiceHeader invoiceHeader, int invoiceLineType) {
		double coeff = 1;
		// only line type 1 is scaled by the frequency's coefficient
		if (invoiceHeader != null && invoiceLineType == 1) {
			if( invoiceHeader.getInvoiceFrequency().getID() == 112L )
				coeff = invoiceHeader.getCustomer().getContractCoefficient();
			else if( invoiceHeader.getInvoiceFrequency().getID() == 115L )
				coeff = 4.33d;
			// The setting switches the coefficient off as a whole, after it has been chosen.
			coeff = coefficientCalculationSS==1 ? coeff : 1;
		}
		return coeff;
	}

	
	/**
	 * Builds a weighing line. The amount is billedQty × price × (100 − discount) / 100, rounded to
	 * the header's invoice amount decimals, with no frequency coefficient or price factor; the
	 * price is kept unrounded. Product, size and finishing method are cleared and the weighing
	 * category is set.
	 */
	protected InvoiceLineProduct createWeighingInvoiceLine( ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, WeighingCategory weighingCategory, double price, double discount, 
			double billedQty, long processBU_ID, String budget ) throws ServerArchipelException {
		InvoiceLineProduct invoiceLine = new InvoiceLineProduct();
		double notRoundAmount = 0;
		if( price != -999 ) {
			notRoundAmount = billedQty * price * (100 - discount) / 100;
		}
		fillInvoiceLine(proxyPL, logProcessing, invoiceLine, invoiceLineType, invoiceHeader, weighingCategory.getCode(),
						weighingCategory.getStrDescription(), billedQty, price, discount, ABSUtil.round(notRoundAmount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()),
						true, 1, budget);
		// A processing business unit ID below 1 falls back to the session's current business unit.
		if (processBU_ID<1) {
			processBU_ID = session.getCurrentBusinessUnit().getID();
		}
		if (weighingCategory.getWeightingUse() == 1)
			invoiceLine.setInvoiceLineSubType(42L);
		else
			invoiceLine.setInvoiceLineSubType(0L);
		invoiceLine.setProduct(null);
		invoiceLine.setSizeDefinition(null);
		invoiceLine.setFinishingMethod(null);
		invoiceLine.setWeighingCategory(weighingCategory);
		invoiceLine.setWearerEmployment(null);
		invoiceLine.setInvoiceQtyColumn(0);
		invoiceLine.setInventoryQty( 0 );
		// Only line type 4 reports the billed quantity as delivered; other types report 0.
		invoiceLine.setDeliveredQty( (invoiceLineType.getType() == 4) ? billedQty : 0 );
		invoiceLine.setAbusedQuantity(0L);
		invoiceLine.setSoilQuantity( 0 );
		invoiceLine.setSoilCountMethod( 0 );
		invoiceLine.setDelayedEvenExchange(0);
		invoiceLine.setReplacementPrice(0D);
		invoiceLine.setProcessingBusinessUnit(new BusinessUnit(processBU_ID));
		return invoiceLine;
	}

	protected InvoiceLineVarious createVariousInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, String code, String description, 
			double billQuantity, double overAmount, double percentage, double amount,
			double price, long processBU_ID, String budgetCode) {
		// Various-line overloads: each fills defaults (no minimum or maximum amount, no repair
		// minutes or price, price 0, empty budget code) and ends in the full version.
		return createVariousInvoiceLine( proxyPL, logProcessing, invoiceLineType, invoiceHeader, code, description, billQuantity, 
				overAmount, percentage, amount, price, processBU_ID, budgetCode, /* minimumAmount */ 0, /* maximumAmount */ 0);
	}

	
	protected InvoiceLineVarious createVariousInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, String code, String description, 
			double billQuantity, double overAmount, double percentage, double amount,
			double price, long processBU_ID, String budgetCode, double minimumAmount, double maximumAmount) {
		return createVariousInvoiceLine( proxyPL, logProcessing, invoiceLineType, invoiceHeader, code, description, billQuantity, 
				overAmount, percentage, amount, price, processBU_ID, budgetCode, minimumAmount, maximumAmount, /* repairNumberOfMinutes */ 0, /* repairPricePerMinute */ 0);
	}

	
	/**
	 * Builds a various line from a precomputed amount, rounded to the header's invoice amount
	 * decimals. No discount and a price factor of 1 are passed to fillInvoiceLine. Over amount and
	 * percentage are stored as given, and the transaction date and type are cleared with null and
	 * -999.
	 */
	protected InvoiceLineVarious createVariousInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, 
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, String code, String description, 
			double billQuantity, double overAmount, double percentage, double amount,
			double price, long processBU_ID, String budgetCode, double minimumAmount, double maximumAmount, int repairNumberOfMinutes, double repairPricePerMinute) {
		InvoiceLineVarious invoiceLine = new InvoiceLineVarious();
		fillInvoiceLine(proxyPL, logProcessing, invoiceLine, invoiceLineType, invoiceHeader, code,
						description, billQuantity, price, 0, ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()),
						true, 1, budgetCode);
		invoiceLine.setOverAmount(overAmount);
		invoiceLine.setPercentage(percentage);
		invoiceLine.setTransactionDate(null);
		invoiceLine.setTransactionType(-999);
		invoiceLine.setProcessingBusinessUnit(new BusinessUnit(processBU_ID));
		invoiceLine.setBudgetCode(budgetCode);
		invoiceLine.setMinimumAmount(minimumAmount);
		invoiceLine.setMaximumAmount(maximumAmount);
		invoiceLine.setRepairNumberOfMinutes(repairNumberOfMinutes);
		invoiceLine.setRepairPricePerMinute(repairPricePerMinute);
		return invoiceLine;
	}

	
	protected InvoiceLineVarious createVariousInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, String code, String description, 
			double billQuantity, double overAmount, double percentage, double amount,
			long processBU_ID) {
		return createVariousInvoiceLine( proxyPL, logProcessing, invoiceLineType, invoiceHeader, code, description, billQuantity, 
				overAmount, percentage, amount, /* price */0d, processBU_ID, /* budgetCode */ "");
	}

	
	protected InvoiceLineVarious createVariousInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, String code, String description, 
			double billQuantity, double overAmount, double percentage, double amount,
			long processBU_ID, double minimumAmount, double maximumAmount) {
		return createVariousInvoiceLine( proxyPL, logProcessing, invoiceLineType, invoiceHeader, code, description, billQuantity, 
				overAmount, percentage, amount, /* price */0d, processBU_ID, /* budgetCode */ "", minimumAmount, maximumAmount);
	}

	
	/**
	 * Attaches a line to the header and fills the fields shared by all line types. The line is
	 * added before its fields are set, but by reference, so the header sees the final values.
	 * Zero-amount lines are kept only in the listed cases; otherwise the line is still filled and
	 * returned to the caller but is not on the header. Several fields are reset to defaults, among
	 * them the contract coefficient to -999.0, which callers override afterwards.
	 */
	protected void fillInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			InvoiceLine invoiceLine, InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, String customCode, String customDescription, double billedQuantity, double price,
			double discount, double amount, boolean permitInvoiceAdjust, int priceFactor, String budgetCode) {
		// The header's list is created lazily so the first line of a new header can be added.
		if( invoiceHeader.getInvoiceLines() == null ){  
			invoiceHeader.setInvoiceLines(new ArrayList<>());
		}	
		// Document types 4 and 5 keep zero-amount lines, just as the zeroLines setting does.
		boolean zeroLinesOrRevenue = (zeroLines || invoiceHeader.getDocumentType()==4 || invoiceHeader.getDocumentType()==5);
		boolean addedToHeader = true;
		boolean isSubTypeRentFreeOfCharge = false;
		// Only the first sub type decides; sub type 45 keeps zero-amount lines.
		if( invoiceLineType!=null && invoiceLineType.getSubType()!=null && invoiceLineType.getSubType().size()>0 )
			isSubTypeRentFreeOfCharge = (invoiceLineType.getSubType().get(0).getSubtype() == 45L);
		// zero-amount lines are dropped unless one of these exceptions applies
		if( zeroLinesOrRevenue || amount != 0 || price == -999 || 
			invoiceLine.getInvoiceLineType().getID()==26L || 
			invoiceLine.getInvoiceLineType().getID()==27L ||
			invoiceLineType.getType() == 9 || isSubTypeRentFreeOfCharge ) { 
			invoiceHeader.getInvoiceLines().add( invoiceLine );
		} else if( invoiceLine.getInvoiceLineType().getID()==15L ) {
			invoiceHeader.getInvoiceLines().add( invoiceLine );
		} else 
			addedToHeader = false;
		// Only the debug text differs: for frequency 115 or a monthly-price frequency, the price
		// of line types 1, 19 and 20 is reported as per month.
		if( (invoiceHeader.getInvoiceFrequency().getID() == 115L || isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())) &&
			(invoiceLineType.getType() == 1 || 
					invoiceLineType.getType() == 19 || invoiceLineType.getType() == 20 )) {
			showDebugMessage( proxyPL, logProcessing, 5, "Invoice Line: price/month=" + price + ", discount=" + discount + ", qty=" + billedQuantity + ", amount=" + amount + ", priceFactor=" + priceFactor + 			
					(!addedToHeader ? ", NOT ADDED because of SystemSetting.ZEROAMOUNTINVOICELINES, price and amount! " : "") + (hasTextileControlling ? ", budget code="+budgetCode: ""));
		} else 
			showDebugMessage( proxyPL, logProcessing, 5, "Invoice Line: price=" + price + ", discount=" + discount + ", qty=" + billedQuantity + ", amount=" + amount + ", priceFactor=" + priceFactor + 			
					(!addedToHeader ? ", NOT CREATED because of SystemSetting.ZEROAMOUNTINVOICELINES, price and amount! " : "") + (hasTextileControlling ? ", budget code="+budgetCode: ""));
		invoiceLine.setInvoiceHeader(invoiceHeader);
		invoiceLine.setLineNumber(0);
		invoiceLine.setInvoiceLineType(invoiceLineType);
		invoiceLine.setRemark(null);
		invoiceLine.setCode(customCode);
		invoiceLine.setDescription(customDescription);
		invoiceLine.setAdjustmentAmount(0);
		invoiceLine.setAdjustmentPrice(0);
		invoiceLine.setAdjustmentBilledQty(0);
		invoiceLine.setExtend(true);
		invoiceLine.setAmount(amount);
		invoiceLine.setPrice(price);
		invoiceLine.setDiscountPercentage(discount);
		invoiceLine.setBilledQty(billedQuantity);
		invoiceLine.setAdjustmentReason(null);
		invoiceLine.setAdjustmentPermitted(permitInvoiceAdjust);
		invoiceLine.setTaxType(0);
		invoiceLine.setTaxGroup(null);
		// A null line type makes the line not subject to the minimum.
		invoiceLine.setSubjectToMinimum(invoiceLineType==null? false: invoiceLineType.isIncludeInMinimumCalc());
		invoiceLine.setTurnoverGroup(null);
		invoiceLine.setGenerated(true);
		invoiceLine.setOriginalAmount(0);
		invoiceLine.setBudgetCode(budgetCode);
		invoiceLine.setContractCoefficient(-999.0);
	}

	/**
	 * List-based shortcut with no deposit stock and no deposit lists.
	 */
	public void createCCLinesFromSQItemInCirculation(long qtyRentedPerPiece, long qtyBeyondLifeTimeCirc, CostCenter costCenter, ArrayList costCenterReportLines, ArrayList costCenterInvoiceLines, ArrayList costCenterReportBeyondLines, ArrayList costCenterInvoiceBeyondLines, int year, int week, int percentageAfterDepreciation) {
		createCCLinesFromSQItemInCirculation(qtyRentedPerPiece, qtyBeyondLifeTimeCirc, 0, costCenter, costCenterReportLines, costCenterInvoiceLines, costCenterReportBeyondLines, costCenterInvoiceBeyondLines, null, null, year, week, percentageAfterDepreciation);
	}

	/**
	 * Spreads the circulating quantities of one cost center over the right tables, all keyed by
	 * budget and price except the free-of-charge lists. Outside pool mode,
	 * percentageAfterDepreciation decides where items beyond their lifetime go: 100 bills them
	 * with the rented items, 0 drops them, and any other value puts them in the separate beyond
	 * tables. Deposit stock and free-of-charge quantities have their own tables. In pool mode only
	 * the pool quantity is recorded. Activities are recorded only when a processing business unit
	 * is given, always with amount 0.
	 */
	public void createCCLinesFromSQItemInCirculation(long qtyRentedPerPiece, long qtyBeyondLifeTimeCirc, 
													 long qtyDepositStock, long qtyRentedPerPiecePool, long qtyFreeOfCharge, 
													 CostCenter costCenter, 
													 Hashtable costCenterReportLinesPerPrice, Hashtable costCenterInvoiceLinesPerPrice, 
													 Hashtable costCenterReportBeyondLinesPerPrice, Hashtable costCenterInvoiceBeyondLinesPerPrice, 
													 Hashtable costCenterReportDepositStockLinesPerPrice, Hashtable costCenterInvoiceDepositStockLinesPerPrice, 
													 Hashtable costCenterReportLinesPerPricePool, Hashtable costCenterInvoiceLinesPerPricePool, 
													 ArrayList costCenterReportLinesFreeOfCharge, ArrayList costCenterInvoiceLinesFreeOfCharge, 
													 int year, int week, int percentageAfterDepreciation, 
													 double price, double deliveredQty, boolean updateDelQty, 
													 boolean rentReturnPoolItems, String budgetCode, 
													 BusinessUnit processBU, 
													 Hashtable invoicelineActivitiesPerProcBU_PerPrice, Hashtable invoicelineActivitiesBeyondPerProcBU_PerPrice
													 , Hashtable invoicelineActivitiesDepositStockPerProcBU_PerPrice
													 , Hashtable invoicelineActivitiesFreeOfChargePerProcBU) {
		if (!rentReturnPoolItems) {
			if (qtyRentedPerPiece != 0 || qtyBeyondLifeTimeCirc != 0) {
				// Example: 8 rented and 2 beyond lifetime give 10 in the main tables at 100, 8 at
				// 0, and 8 main plus 2 beyond for any other value.
				if (percentageAfterDepreciation == 100) {
					insertOrUpdateCostCenterReportHTBudget(costCenterReportLinesPerPrice, costCenter, year, week, qtyRentedPerPiece + qtyBeyondLifeTimeCirc, price, budgetCode);
					// Delivered quantity is tracked only on the main invoice lines; the beyond,
					// deposit and pool invoice lines get 0 and no tracking.
					insertOrUpdateCostCenterInvoiceHTBudget(costCenterInvoiceLinesPerPrice, costCenter, qtyRentedPerPiece + qtyBeyondLifeTimeCirc, price, deliveredQty, updateDelQty, false, 0, budgetCode);
					if (processBU!=null)
						insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(invoicelineActivitiesPerProcBU_PerPrice, processBU, year, week, qtyRentedPerPiece + qtyBeyondLifeTimeCirc, 0, price, budgetCode, costCenter);
				}
				else if (percentageAfterDepreciation == 0) {
					if (qtyRentedPerPiece != 0) {
						insertOrUpdateCostCenterReportHTBudget(costCenterReportLinesPerPrice, costCenter, year, week, qtyRentedPerPiece, price, budgetCode);
						insertOrUpdateCostCenterInvoiceHTBudget(costCenterInvoiceLinesPerPrice, costCenter, qtyRentedPerPiece, price, deliveredQty, updateDelQty, false, 0, budgetCode);
						if (processBU!=null)
							insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(invoicelineActivitiesPerProcBU_PerPrice, processBU, year, week, qtyRentedPerPiece, 0, price, budgetCode, costCenter);
					}
				} else {
					if (qtyRentedPerPiece != 0) {
						insertOrUpdateCostCenterReportHTBudget(costCenterReportLinesPerPrice, costCenter, year, week, qtyRentedPerPiece, price, budgetCode);
						insertOrUpdateCostCenterInvoiceHTBudget(costCenterInvoiceLinesPerPrice, costCenter, qtyRentedPerPiece, price, deliveredQty, updateDelQty, false, 0, budgetCode);
						if (processBU!=null)
							insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(invoicelineActivitiesPerProcBU_PerPrice, processBU, year, week, qtyRentedPerPiece, 0, price, budgetCode, costCenter);
					}
					if (qtyBeyondLifeTimeCirc != 0) {
						insertOrUpdateCostCenterReportHTBudget(costCenterReportBeyondLinesPerPrice, costCenter, year, week, qtyBeyondLifeTimeCirc, price,  budgetCode);
						insertOrUpdateCostCenterInvoiceHTBudget(costCenterInvoiceBeyondLinesPerPrice, costCenter, qtyBeyondLifeTimeCirc, price, 0, false, false, 0, budgetCode);
						if (processBU!=null)
							insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(invoicelineActivitiesBeyondPerProcBU_PerPrice, processBU, year, week, qtyBeyondLifeTimeCirc, 0, price, budgetCode, costCenter);
					}
				}
			}
			
	
			if (qtyDepositStock != 0) {
				// Only the report table is checked, so a caller passing a deposit report table
				// must pass the matching invoice table too.
				if (costCenterReportDepositStockLinesPerPrice != null) {
					insertOrUpdateCostCenterReportHTBudget(costCenterReportDepositStockLinesPerPrice, costCenter, year, week, qtyDepositStock, price,  budgetCode);
					insertOrUpdateCostCenterInvoiceHTBudget(costCenterInvoiceDepositStockLinesPerPrice, costCenter, qtyDepositStock, price, 0, false, false, 0, budgetCode);
					if (processBU!=null)
						insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(invoicelineActivitiesDepositStockPerProcBU_PerPrice, processBU, year, week, qtyDepositStock, 0, price, budgetCode, costCenter);
				}
			}
			
			// Only positive free quantities are recorded, in plain lists without price keys. Their
			// activities go to a table keyed by the boxed price 0.
			if (qtyFreeOfCharge>0) {
				
				if (costCenterReportLinesFreeOfCharge != null) {
					insertOrUpdateCostCenterReport(costCenterReportLinesFreeOfCharge, costCenter, year, week, qtyFreeOfCharge);
					insertOrUpdateCostCenterInvoice(costCenterInvoiceLinesFreeOfCharge, costCenter, qtyFreeOfCharge);
					if (processBU!=null)
						insertOrUpdateInvoiceLineActivitiesPerProcBU_HT(invoicelineActivitiesFreeOfChargePerProcBU, processBU, year, week, qtyFreeOfCharge, 0, 0, costCenter);
				}
			}		

		} else {
			if (qtyRentedPerPiecePool != 0) {
				if (costCenterReportLinesPerPricePool != null && costCenterInvoiceLinesPerPricePool != null) {
					insertOrUpdateCostCenterReportHTBudget(costCenterReportLinesPerPricePool, costCenter, year, week, qtyRentedPerPiecePool, price,  budgetCode);
					insertOrUpdateCostCenterInvoiceHTBudget(costCenterInvoiceLinesPerPricePool, costCenter, qtyRentedPerPiecePool, price, 0, false, false, 0, budgetCode);
				}
			}			
		}
	}

	
	/**
	 * List-based version of the same split, without prices, budgets or activities.
	 * percentageAfterDepreciation routes beyond-lifetime items as in the Hashtable version, and
	 * deposit stock is recorded only when both deposit lists are given.
	 */
	public void createCCLinesFromSQItemInCirculation(long qtyRentedPerPiece, long qtyBeyondLifeTimeCirc, long qtyDepositStock, CostCenter costCenter, ArrayList costCenterReportLines, ArrayList costCenterInvoiceLines, ArrayList costCenterReportBeyondLines, ArrayList costCenterInvoiceBeyondLines, ArrayList costCenterReportDepositStockLines, ArrayList costCenterInvoiceDepositStockLines, int year, int week, int percentageAfterDepreciation) {
		if (qtyRentedPerPiece != 0 || qtyBeyondLifeTimeCirc != 0) {
			if (percentageAfterDepreciation == 100) {
				insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, qtyRentedPerPiece + qtyBeyondLifeTimeCirc);
				insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, qtyRentedPerPiece + qtyBeyondLifeTimeCirc);
			}
			else if (percentageAfterDepreciation == 0) {
				if (qtyRentedPerPiece != 0) {
					insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, qtyRentedPerPiece);
					insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, qtyRentedPerPiece);
				}
			} else {
				if (qtyRentedPerPiece != 0) {
					insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, qtyRentedPerPiece);
					insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, qtyRentedPerPiece);
				}
				if (qtyBeyondLifeTimeCirc != 0) {
					insertOrUpdateCostCenterReport(costCenterReportBeyondLines, costCenter, year, week, qtyBeyondLifeTimeCirc);
					insertOrUpdateCostCenterInvoice(costCenterInvoiceBeyondLines, costCenter, qtyBeyondLifeTimeCirc);
				}
			}
		}

		if (qtyDepositStock != 0) {
			if (costCenterReportDepositStockLines != null && costCenterInvoiceDepositStockLines != null) {
				insertOrUpdateCostCenterReport(costCenterReportDepositStockLines, costCenter, year, week, qtyDepositStock);
				insertOrUpdateCostCenterInvoice(costCenterInvoiceDepositStockLines, costCenter, qtyDepositStock);
			}
		}

	}

	
	/**
	 * Records a billed quantity in a price-keyed pair of report and invoice tables; a zero
	 * quantity creates nothing.
	 */
	protected void createCCLinesHT(CostCenter costCenter, Hashtable costCenterReportLinesPerPrice, Hashtable costCenterInvoiceLinesPerPrice, int year, int week, double billedQty, double price) {
		if(billedQty!=0) {
			insertOrUpdateCostCenterReportHT(costCenterReportLinesPerPrice, costCenter, year, week, billedQty, price);
			insertOrUpdateCostCenterInvoiceHT(costCenterInvoiceLinesPerPrice, costCenter, billedQty, price);
		}
	}

	
	
	/**
	 * Budget-and-price keyed pair; a zero quantity creates nothing, and delivered quantity is not
	 * tracked.
	 */
	protected void createCCLinesHTBudget(CostCenter costCenter, Hashtable costCenterReportLinesPerPrice, Hashtable costCenterInvoiceLinesPerPrice, int year, int week, double billedQty, double price, String budget) {
		if(billedQty!=0) {
			insertOrUpdateCostCenterReportHTBudget(costCenterReportLinesPerPrice, costCenter, year, week, billedQty, price, budget);
			insertOrUpdateCostCenterInvoiceHTBudget(costCenterInvoiceLinesPerPrice, costCenter, billedQty, price, 0, false, false, 0, budget);
		}
	}

	
	protected void createCCLines(CostCenter costCenter, ArrayList costCenterReportLines, ArrayList costCenterInvoiceLines, int year, int week, double billedQty) {
		createCCLines(costCenter, costCenterReportLines, costCenterInvoiceLines, year, week, billedQty, billedQty, false);
	}

	
	/**
	 * A zero billed quantity is skipped so no empty lines appear. Otherwise the week's report line
	 * and the cost center's invoice line are updated together.
	 */
	protected void createCCLines(CostCenter costCenter, ArrayList costCenterReportLines, ArrayList costCenterInvoiceLines, int year, int week, double billedQty, double deliveredQty, boolean updateDelQty) {
		if(billedQty!=0) {
			insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, billedQty);
			insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, billedQty, deliveredQty, updateDelQty);
		}
	}

	/**
	 * Adds every line of the source list, quantity and amount, into the target list, matching by
	 * cost center, year and week; the source list is not changed.
	 */
	protected void mergeCostCenterReportLines(ArrayList costCenterReportLines_To, ArrayList costCenterReportLines_From) {
		Iterator it = costCenterReportLines_From.iterator();
		while(it.hasNext()) {
			CostCenterReport ccr=(CostCenterReport)it.next();
			insertOrUpdateCostCenterReport(costCenterReportLines_To, ccr.getCostCenter(), ccr.getYear(), ccr.getWeek(), ccr.getQuantity(), ccr.getAmount());
		}
	}

	
	/**
	 * Adds quantities and amounts per cost center into the target; delivered quantities are not
	 * carried over.
	 */
	protected void mergeCostCenterInvoiceLines(ArrayList costCenterInvoiceLines_To, ArrayList costCenterInvoiceLines_From) {
		Iterator it = costCenterInvoiceLines_From.iterator();
		while(it.hasNext()) {
			CostCenterInvoiceLine ccil=(CostCenterInvoiceLine)it.next();
			insertOrUpdateCostCenterInvoice(costCenterInvoiceLines_To, ccil.getCostCenter(), ccil.getQuantity(), ccil.getAmount(), 0, false);
		}
	}

	
	/**
	 * Adds each source addition into the target, matched by wearer employment, week and sequence
	 * number.
	 */
	protected void mergeInvoiceLineAdditions(ArrayList invoiceLineAdditions_To, ArrayList invoiceLineAdditions_From) {
		Iterator it = invoiceLineAdditions_From.iterator();
		while(it.hasNext()) {
			InvoiceLineAddition ila=(InvoiceLineAddition)it.next();
			insertOrUpdateInvoiceLineAddition(invoiceLineAdditions_To, ila.getWearerEmployment(), ila.getYear(), ila.getWeek(), ila.getQuantity(),ila.getSequenceNumber());
		}
	}

	/**
	 * Activities keyed by the boxed price; within the list they are matched by processing business
	 * unit, year, week and cost center.
	 */
	protected void insertOrUpdateInvoiceLineActivitiesPerProcBU_HT(Hashtable invoicelineActivitiesPerProcBU_PerPrice, 
																	BusinessUnit procBU, 
																	int year, 
																	int week, 
																	double quantity, 
																	double amount, 
																	double price, 
																	CostCenter cc
																	) {
		ArrayList invoicelineActivitiesPerProcBU = (ArrayList)invoicelineActivitiesPerProcBU_PerPrice.get(price);
		if (invoicelineActivitiesPerProcBU==null) {
			invoicelineActivitiesPerProcBU = new ArrayList();
		}
		insertOrUpdateInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU, procBU, cc, year, week, quantity, amount);
		invoicelineActivitiesPerProcBU_PerPrice.put(price,invoicelineActivitiesPerProcBU);
	}

	// Lines are grouped per combination of budget code and price
	protected void insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(Hashtable invoicelineActivitiesPerProcBU_PerPrice, BusinessUnit procBU, 
																 int year, int week, double quantity, double amount, double price, String budgetCode, CostCenter cc) {
		// The key is rebuilt on every call, so grouping depends on KeyStructure equality of budget
		// and price. mergeInvoiceLineActivitiesLines relies on this to fold tables of moved lines
		// together.
		KeyStructure key = new KeyStructure(budgetCode, price);
		ArrayList invoicelineActivitiesPerProcBU = (ArrayList)invoicelineActivitiesPerProcBU_PerPrice.get(key);
		if (invoicelineActivitiesPerProcBU==null)
			invoicelineActivitiesPerProcBU = new ArrayList();
		insertOrUpdateInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU, procBU, cc, year, week, quantity, amount);
		invoicelineActivitiesPerProcBU_PerPrice.put(key,invoicelineActivitiesPerProcBU);
	}

	/**
	 * Without a cost center, the activity is matched on business unit and week alone, and a new
	 * activity has no cost center.
	 */
	protected void insertOrUpdateInvoiceLineActivitiesPerProcBU_HT(Hashtable invoiceLineActivitiesPerProcBU_PerPrice, BusinessUnit procBU, Date date, double quantity, double price) {
		insertOrUpdateInvoiceLineActivitiesPerProcBU_HT(invoiceLineActivitiesPerProcBU_PerPrice, procBU, null, date, quantity, price);
	}

	
	/**
	 * Date-based, price-keyed variant; the week and week-based year come from the date.
	 */
	protected void insertOrUpdateInvoiceLineActivitiesPerProcBU_HT(Hashtable invoiceLineActivitiesPerProcBU_PerPrice, BusinessUnit procBU, CostCenter costCenter, Date date, double quantity, double price) {

		ArrayList invoiceLineActivitiesPerProcBU = (ArrayList)invoiceLineActivitiesPerProcBU_PerPrice.get(price);
		if (invoiceLineActivitiesPerProcBU==null) {
			invoiceLineActivitiesPerProcBU = new ArrayList();
		}
		insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, procBU, costCenter, date, quantity);
		
		invoiceLineActivitiesPerProcBU_PerPrice.put(price,invoiceLineActivitiesPerProcBU);
		
	}

	/**
	 * Date-based variant keyed by budget and price.
	 */
	protected void insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(Hashtable invoiceLineActivitiesPerProcBU_PerPrice, BusinessUnit procBU, CostCenter costCenter, Date date, double quantity, double price, String budget) {
		
		
		KeyStructure key = new KeyStructure(budget, price);
		ArrayList invoiceLineActivitiesPerProcBU = (ArrayList)invoiceLineActivitiesPerProcBU_PerPrice.get(key);
		if (invoiceLineActivitiesPerProcBU==null)
			invoiceLineActivitiesPerProcBU = new ArrayList();
		insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, procBU, costCenter, date, quantity);
		invoiceLineActivitiesPerProcBU_PerPrice.put(key,invoiceLineActivitiesPerProcBU);
	}

	
	
	// The billed quantity of a line is capped at minimumQty
	protected void insertOrUpdateInvoiceLineActivitiesPerProcBU_Excess(ArrayList invoiceLineActivitiesPerProcBU,BusinessUnit procBU, Date date, double quantity, double minimumQty) {
		// Matches by processing business unit and week only, ignoring cost centers, and caps the
		// total at minimumQty without a lower bound. With minimum 10, 7 plus 6 gives 10, and 7
		// minus 9 gives −2. Activities without a business unit never match.
		int year = ABSUtil.getYearNumberOfWeek(date);
		int week = ABSUtil.getWeekNumber(date);
		Iterator it = invoiceLineActivitiesPerProcBU.iterator();
		while(it.hasNext()) {
			InvoiceLineActivity ilA=(InvoiceLineActivity)it.next();
			if(ilA.getProcessingBusinessUnit()!=null && procBU!=null && ilA.getProcessingBusinessUnit().getID()== procBU.getID() && ilA.getYear() == year && ilA.getWeek() == week) {
				ilA.setBilledQty(ilA.getBilledQty()+quantity>minimumQty?minimumQty:ilA.getBilledQty()+quantity);
				return;
			}
		}
		
		InvoiceLineActivity ilA = new InvoiceLineActivity();
		ilA.setProcessingBusinessUnit(procBU);
		ilA.setYear(year); ilA.setWeek(week);
		ilA.setBilledQty(quantity>minimumQty?minimumQty:quantity);
		
		invoiceLineActivitiesPerProcBU.add(ilA);
		
	}

	
	/**
	 * Without a cost center, any activity of that business unit and week absorbs the quantity.
	 */
	protected void insertOrUpdateInvoiceLineActivitiesPerProcBU(ArrayList invoiceLineActivitiesPerProcBU, BusinessUnit procBU, Date date, double quantity) {
		insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU,procBU,null,date,quantity);
	}

	
	
	/**
	 * Converts the date to week-based year and week and keeps zero activities.
	 */
	protected void insertOrUpdateInvoiceLineActivitiesPerProcBU(ArrayList invoiceLineActivitiesPerProcBU, BusinessUnit procBU, CostCenter costCenter, Date date, double quantity) {
		int year = ABSUtil.getYearNumberOfWeek(date);
		int week = ABSUtil.getWeekNumber(date);

		insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU,procBU,costCenter,year,week,quantity,false);
		
	}

	/**
	 * Finds the first activity with the same processing business unit ID, year and week whose cost
	 * center matches. A null costCenter matches any activity of that unit and week, whereas a
	 * given one needs an activity with the same cost center ID. The quantity is added there, or a
	 * new activity is appended. With removeZeroQtyLine, an activity summing exactly to 0 is
	 * removed.
	 */
	protected void insertOrUpdateInvoiceLineActivitiesPerProcBU(ArrayList invoiceLineActivitiesPerProcBU, BusinessUnit procBU, CostCenter costCenter, int year, int week, double quantity, boolean removeZeroQtyLine) {
		Iterator it = invoiceLineActivitiesPerProcBU.iterator();
		while(it.hasNext()) {
			InvoiceLineActivity ilA=(InvoiceLineActivity)it.next();
			if(ilA.getProcessingBusinessUnit()!=null && procBU!=null && ilA.getProcessingBusinessUnit().getID() == procBU.getID() && ilA.getYear() == year && ilA.getWeek() == week) {
				if (costCenter==null || ilA.getCostCenter()!=null && ilA.getCostCenter().getID()==costCenter.getID()) {
					ilA.setBilledQty(ilA.getBilledQty()+quantity);
					if (removeZeroQtyLine && ilA.getBilledQty()==0)
						it.remove();
					return;
				}
			}
		}
		
		InvoiceLineActivity ilA = new InvoiceLineActivity();
		ilA.setProcessingBusinessUnit(procBU);
		ilA.setCostCenter(costCenter);
		ilA.setYear(year); ilA.setWeek(week);
	    ilA.setBilledQty(quantity);
		
		invoiceLineActivitiesPerProcBU.add(ilA);
		
	}

	
	/**
	 * Inserts or updates a {@link InvoiceLineActivity}, for the given processing business unit
	 * @param procBU {@link BusinessUnit} 
	 * @param costCenter {@link CostCenter} 
	 * @param year year
	 * @param week week
	 * @param quantity quantity
	 * @param amount amount
	 */
	protected void insertOrUpdateInvoiceLineActivitiesPerProcBU(ArrayList invoiceLineActivitiesPerProcBU, 
		BusinessUnit procBU, CostCenter costCenter, int year, int week, double quantity, double amount) {
		if (invoiceLineActivitiesPerProcBU == null) {
			invoiceLineActivitiesPerProcBU = new ArrayList<InvoiceLineActivity>();
		}
		// For each ILA
		for (Iterator it = invoiceLineActivitiesPerProcBU.iterator(); it.hasNext();) {		
			InvoiceLineActivity ilA = (InvoiceLineActivity) it.next();
			// Same matching as the quantity-only overload: a null costCenter matches any activity
			// of the business unit and week. Both quantity and amount accumulate, and a new
			// activity is appended only when nothing matches.
			if (ilA.getProcessingBusinessUnit() != null && procBU != null &&
				ilA.getProcessingBusinessUnit().getID() == procBU.getID() &&
				ilA.getYear() == year &&
				ilA.getWeek() == week && 
				(costCenter == null || 
					(ilA.getCostCenter() != null && 
					 ilA.getCostCenter().getID() == costCenter.getID()))
					) {
				// 	found processing business unit -> update quantities and amounts
				ilA.setBilledQty(ilA.getBilledQty() + quantity);
				ilA.setAmount(ilA.getAmount() + amount);
				return;
			}
		}
		// if business unit is not found -> create new entry
		InvoiceLineActivity ilA = new InvoiceLineActivity();
		ilA.setProcessingBusinessUnit(procBU);
		ilA.setCostCenter(costCenter);
		ilA.setYear(year);
		ilA.setWeek(week);
		ilA.setBilledQty(quantity);
		ilA.setAmount(amount);
		invoiceLineActivitiesPerProcBU.add(ilA);
	}

	
	/**
	 * Processes the list of invoice line activities per processing business unit: round the quantity and/or
	 * compute the amount
	 * @param invoiceLineActivitiesPerProcBU invoice line activities
	 * @param price price
	 * @param discount discount
	 * @param decimals needed decimal precision
	 * @param priceFactor price factor
	 * @return total quantity
	 */
	protected double processInvoiceLineActivitiesPerProc(ArrayList invoiceLineActivitiesPerProcBU, 
		double price,	double discount, int decimals, int priceFactor) {
		// Null-safe entry that updates amounts without a coefficient, pricing by billed quantity.
		if (invoiceLineActivitiesPerProcBU == null) {
			return 0;
		}
		return processInvoiceLineActivitiesPerProc(invoiceLineActivitiesPerProcBU, price, discount, decimals, true, priceFactor, false, null, 1);
	}

	
	/**
	 * Processes the list of invoice line activities per processing business unit: round the quantity and/or
	 * compute the amount
	 * @param invoiceLineActivitiesPerProcBU invoice line activities
	 * @param price price
	 * @param discount discount
	 * @param decimals needed decimal precision
	 * @param updateAmounts update the amount
	 * @param priceFactor price factor
	 * @param useOldAmount use old amount
	 * @return total quantity
	 */
	protected double processInvoiceLineActivitiesPerProc(ArrayList invoiceLineActivitiesPerProcBU, 
		double price,	double discount, int decimals, boolean updateAmounts, int priceFactor, boolean useOldAmount, InvoiceHeader invoiceHeader, int invoiceLineType) {
		// Rounds each activity's billed quantity. When updateAmounts is set and a price exists, it
		// sets the amount to round(coefficient × price / priceFactor × base × (100 − discount) /
		// 100, decimals). The base is the billed quantity, or the stored amount when useOldAmount
		// is set: an amount of 4 at price 1.5 and discount 0 becomes 6. Returns the sum of rounded
		// quantities.
		double quantity = 0;
		double amount = 0;
		if (priceFactor <= 0) {
			priceFactor = 1;
		}
		// For each processing BU
		for (Iterator it = invoiceLineActivitiesPerProcBU.iterator(); it.hasNext();) {
			// round the quantity and/or actualize the amount
			InvoiceLineActivity ilA = (InvoiceLineActivity) it.next();
			// get the corrected (rounded) qty
			ilA.setBilledQty(ABSUtil.round(ilA.getBilledQty(), decimals));
			// -999.0 marks a missing price
			if (updateAmounts &&
			    price != -999.0) {
			    double coeff = 1;
				coeff = getCoefficientCalculation(invoiceHeader, invoiceLineType);
				amount = ABSUtil.round(coeff * price
					/priceFactor
					* (useOldAmount ? ilA.getAmount() : ilA.getBilledQty())
					* (100 - discount)
					/ 100, decimals);
				ilA.setAmount(amount);
			}
			quantity += ilA.getBilledQty();
		}
		return quantity;
	}

	
	/**
	 * Merges invoice line activities for moved lines (price per size and wearers classes)
	 * @param invoicelineActivitiesPerProcBU_PerPricePerSize invoice line activities per price per size
	 * @return invoice line activities merged per price and budget code
	 */
	protected Hashtable mergeInvoiceLineActivitiesLines(Hashtable invoicelineActivitiesPerProcBU_PerPricePerSize) {
		// Folds per-size tables of activities into one table keyed by budget and price. The first
		// inner table met becomes the accumulator itself, so it is changed in place; which table
		// is first depends on the Hashtable's order. The others are added into it line by line.
		// Returns null for a null or empty outer table.
		if (invoicelineActivitiesPerProcBU_PerPricePerSize == null) {
			return null;
		}
		Hashtable invoicelineActivitiesPerProcBU_PerPriceCummulated = null;
		// get invoice lines hashtables per price and budget code
		for (Iterator it = invoicelineActivitiesPerProcBU_PerPricePerSize.keySet().iterator(); it.hasNext();) {
			ObjectKeyValueForSDL objectKeyValueForSDL = (ObjectKeyValueForSDL) it.next();
			if (invoicelineActivitiesPerProcBU_PerPriceCummulated == null) {
				invoicelineActivitiesPerProcBU_PerPriceCummulated = (Hashtable) invoicelineActivitiesPerProcBU_PerPricePerSize.get(objectKeyValueForSDL);
			}
			else {
				Hashtable invoicelineActivitiesPerProcBUPerPriceS = (Hashtable) invoicelineActivitiesPerProcBU_PerPricePerSize.get(objectKeyValueForSDL);
				// get invoice lines for each price and budget code
				for (Iterator itPrice = invoicelineActivitiesPerProcBUPerPriceS.keySet().iterator(); itPrice.hasNext();) {
					KeyStructure key = (KeyStructure) itPrice.next();
					for (Iterator itBU = ((ArrayList) invoicelineActivitiesPerProcBUPerPriceS.get(key)).iterator(); itBU.hasNext();) {
						InvoiceLineActivity ilA = (InvoiceLineActivity) itBU.next();
						insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(invoicelineActivitiesPerProcBU_PerPriceCummulated, 
							ilA.getProcessingBusinessUnit(), 
							ilA.getYear(), ilA.getWeek(), 
							ilA.getBilledQty(), ilA.getAmount(), key.getPrice().doubleValue(), key.getBudget(), ilA.getCostCenter());
					}
				}
			}
		}
		return invoicelineActivitiesPerProcBU_PerPriceCummulated;
	}

	
	/**
	 * Gets all the distribution points for the linen items identified for a certain product line from product list (product line from product list per customer used only for data comparison)
	 * @param plpc product line from product list per customer
	 * @param sqLines linen items, wearer movements or SQ movements
	 * @return all distribution points possible
	 */
	protected ArrayList getAllDistributionPoints(ProductListPerCustomer plpc, ArrayList sqLines) {
		// Collects the distinct distribution points of circulation records that match the product
		// list line's product, finishing method and size; a size "*" matches any size. Returns
		// null for a null or empty list. It also returns null as soon as a record is neither an
		// item nor a mat in circulation, even after others matched.
		ArrayList allDIPs = new ArrayList();
		DistributionPoint dip = null;
		PersistentObject po = null;
		// check for wrong values (null)
		if (sqLines == null || sqLines.size() <= 0) {
			return null;
		}
		for (Iterator it = sqLines.iterator(); it.hasNext(); ) {
			po = (PersistentObject) it.next();
			boolean recordOK = false;
			if (po instanceof SQItemInCirculation) {
				dip = ((SQItemInCirculation) po).getDistributionPoint();
				recordOK = ((SQItemInCirculation) po).getProduct().equals(plpc.getProduct()) &&
						   (((SQItemInCirculation) po).getSizeDefinition().equals(plpc.getSizeDefinition()) ||
						    (plpc.getSizeDefinition().getCode().equals("*")))
						   &&
						   ((SQItemInCirculation) po).getFinishingMethod().equals(plpc.getFinishingMethod());
			}
			else if (po instanceof SQMatInCirculation) {
				dip = ((SQMatInCirculation) po).getDistributionPoint();
				recordOK = ((SQMatInCirculation) po).getProduct().equals(plpc.getProduct()) &&
				   	(((SQMatInCirculation) po).getSizeDefinition().equals(plpc.getSizeDefinition()) ||
					(plpc.getSizeDefinition().getCode().equals("*")))
					&&
					((SQMatInCirculation) po).getFinishingMethod().equals(plpc.getFinishingMethod());
			}
			else {
				return null;
			}
			if (recordOK) {
				if (!allDIPs.contains(dip)) {
					allDIPs.add(dip);
				}
			}
		}
		return allDIPs;
	}

	
	/**
	 * Gets all the distribution points/wearer employments for the linen items identified for a certain product line from product list (product line from product list per customer used only for data comparison)
	 * @param plpc product line from product
	 * @param sqLines linen items, wearer movements or SQ movements
	 * @return all distribution points/wearer employments possible
	 */
	protected Hashtable getAllWearersEmpPerDistP(ProductListPerCustomer plpc, ArrayList sqLines) {
		// Maps each matching distribution point to the distinct wearer employments found there,
		// using the same product, size and finishing method test as getAllDistributionPoints. Null
		// records are skipped. Mats carry no wearer employment, so their points can map to an
		// empty list. Any other record type returns null.
		Hashtable allDIPWEs = new Hashtable();
		DistributionPoint dip = null;
		WearerEmployment we = null;
		PersistentObject po = null;
		// check for wrong values (null)
		if (sqLines == null || sqLines.size() <= 0) {
			return null;
		}
		for (Iterator it = sqLines.iterator(); it.hasNext(); ) {
			po = (PersistentObject) it.next();
			if (po == null) {
				continue;
			}
			boolean recordOK = false;
			we = null;
			if (po instanceof SQItemInCirculation) {
				dip = ((SQItemInCirculation) po).getDistributionPoint();
				we = ((SQItemInCirculation) po).getWearerEmployment();
				recordOK = ((SQItemInCirculation) po).getProduct().equals(plpc.getProduct()) &&
						   (((SQItemInCirculation) po).getSizeDefinition().equals(plpc.getSizeDefinition()) ||
						    (plpc.getSizeDefinition().getCode().equals("*")))
						   &&
						   ((SQItemInCirculation) po).getFinishingMethod().equals(plpc.getFinishingMethod());
			}
			else if (po instanceof SQMatInCirculation) {
				dip = ((SQMatInCirculation) po).getDistributionPoint();
				recordOK = ((SQMatInCirculation) po).getProduct().equals(plpc.getProduct()) &&
				   	(((SQMatInCirculation) po).getSizeDefinition().equals(plpc.getSizeDefinition()) ||
					(plpc.getSizeDefinition().getCode().equals("*")))
					&&
					((SQMatInCirculation) po).getFinishingMethod().equals(plpc.getFinishingMethod());
			}
			else {
				return null;
			}
			// A fresh list is built for every record but stored only for a point not yet in the
			// table.
			ArrayList wePerDp = new ArrayList();
			if (recordOK) {
				if (!allDIPWEs.containsKey(dip)) {
					allDIPWEs.put(dip, wePerDp);
				}
			}
			if (recordOK && we != null) {
				// update wearer employments per DIP
				if (!((ArrayList) allDIPWEs.get(dip)).contains(we)) {
					((ArrayList) allDIPWEs.get(dip)).add(we);
				}
			}				
		}
		return allDIPWEs;
	}

	/**
	 * Gets all the wearer employments for the linen items identified for a certain product line from product
	 * @param plpc product line from product
	 * @param sqLines linen items, wearer movements or SQ movements
	 * @return all wearer employments possible
	 */
	protected ArrayList getAllWearerEmployments(ProductListPerCustomer plpc, ArrayList sqLines) {
		// Only item records are accepted: null records are skipped and any other type returns
		// null. Matching records contribute their wearer employment once; records without one add
		// nothing.
		WearerEmployment we = null;
		PersistentObject po = null;
		// check for wrong values (null)
		if (sqLines == null || sqLines.size() <= 0) {
			return null;
		}
		ArrayList allWearerEmployments = new ArrayList();
		for (Iterator it = sqLines.iterator(); it.hasNext(); ) {
			po = (PersistentObject) it.next();
			boolean recordOK = false;
			if (po == null) {
				continue;
			}
			else if (po instanceof SQItemInCirculation) {
				we = ((SQItemInCirculation) po).getWearerEmployment();
				recordOK = ((SQItemInCirculation) po).getProduct().equals(plpc.getProduct()) &&
						   (((SQItemInCirculation) po).getSizeDefinition().equals(plpc.getSizeDefinition()) ||
						    (plpc.getSizeDefinition().getCode().equals("*")))
						   &&
						   ((SQItemInCirculation) po).getFinishingMethod().equals(plpc.getFinishingMethod());
			}
			else {
				return null;
			}
			if (recordOK) {
				if (we != null && !allWearerEmployments.contains(we)) {
					allWearerEmployments.add(we);
				}
			}
		}
		return allWearerEmployments;
	}

	/**
	 * Gets all distribution points for a certain product line from product list 
	 * @param plpc product
	 * @param sqLines set movements
	 * @param changesPerWeek number of provision changes per week
	 * @return all distribution points possible
	 */
	protected ArrayList getAllDistributionPoints(ProductListPerCustomer plpc, ArrayList sqLines, int changesPerWeek) {
		// check for wrong values (null)
		if (sqLines == null || sqLines.size() <= 0) {
			return null;
		}
		// Set variant: records must be sets in circulation with the same product, a matching or
		// "*" size, and exactly the given changes per week; the finishing method is not compared.
		// Any other record type, including null, returns null.
		ArrayList allDIPs = new ArrayList();
		DistributionPoint dip = null;
		PersistentObject po = null;
		for (Iterator it = sqLines.iterator(); it.hasNext(); ) {
			po = (PersistentObject) it.next();
			boolean recordOK = false;
			if (po instanceof SQSetInCirculation) {
				dip = ((SQSetInCirculation) po).getDistributionPoint();
				recordOK = ((SQSetInCirculation) po).getProduct().equals(plpc.getProduct()) &&
				   	(((SQSetInCirculation) po).getSizeDefinition().equals(plpc.getSizeDefinition()) ||
				   	(plpc.getSizeDefinition().getCode().equals("*")))
				   	&&
				   ((SQSetInCirculation) po).getChangesPerWeek() == changesPerWeek;
			}
			else {
				return null;
			}
			if (recordOK) {
				if (!allDIPs.contains(dip)) {
					allDIPs.add(dip);
				}					
			}
		}
		return allDIPs;
	}

	
	
	/**
	 * Gets all wearer employments
	 * @param plpc product from product list
	 * @param sqLines set movements
	 * @param changesPerWeek number of provision changes per week
	 * @return all wearer employments
	 */
	protected ArrayList getAllWearerEmployments(ProductListPerCustomer plpc, ArrayList sqLines, int changesPerWeek) {
		// Returns the distinct wearer employments of matching sets, using the same test as the set
		// variant of getAllDistributionPoints. Null records are skipped; other types return null.
		WearerEmployment we = null;
		PersistentObject po = null;
		// check for wrong values (null)
		if (sqLines == null || sqLines.size() <= 0) {
			return null;
		}
		ArrayList allWearerEmployments = new ArrayList();
		for (Iterator it = sqLines.iterator(); it.hasNext(); ) {
			po = (PersistentObject) it.next();
			boolean recordOK = false;
			if (po == null) {
				continue;
			}
			else if (po instanceof SQSetInCirculation) {
				we = ((SQSetInCirculation) po).getWearerEmployment();
				recordOK = ((SQSetInCirculation) po).getProduct().equals(plpc.getProduct()) &&
				   	(((SQSetInCirculation) po).getSizeDefinition().equals(plpc.getSizeDefinition()) ||
				   	(plpc.getSizeDefinition().getCode().equals("*")))
				   	&&
				   ((SQSetInCirculation) po).getChangesPerWeek() == changesPerWeek;
			}
			else {
				return null;
			}
			if (recordOK) {
				if (we != null && !allWearerEmployments.contains(we)) {
					allWearerEmployments.add(we);
				}
			}
		}
		return allWearerEmployments;
	}

	
	/**
	 * Gets the price at the end of the week for the given week
	 * @param date date
	 * @param pricesPerDate prices per date for the invoice line product or billing method
	 * @return price
	 */
	protected double getPriceAtWeekend(Date date, Hashtable pricesPerDate) {
		// get last day of the week
		Date lastDayOfWeek = ABSUtil.getDateLastDayOfWeek(date);
		// The price table is keyed by the last day of each week, moved one day back when
		// forCompanyLLG is set; buildPriceListsPerDate applies the same shift to its keys. Both
		// sides must build the date the same way, or the lookup misses and returns the -999.0
		// missing price.
		if (forCompanyLLG) {
			lastDayOfWeek = ABSUtil.getDatePlusDays(lastDayOfWeek, -1);
		}
		// get the price at the end of the week; if it does not exist -> error (-999.0)
		Double dPrice = (Double) pricesPerDate.get(lastDayOfWeek);
		return (dPrice != null ? dPrice.doubleValue() : -999.0);
	}

	
	/**
	 * Matches the special charges of two invoice lines
	 * @param invoiceLine1	invoice line 1
	 * @param invoiceLine2 invoice line 2
	 * @return true if the two lines have the same special charges
	 */
	protected boolean matchSpecialCharges(InvoiceLine invoiceLine1, InvoiceLine invoiceLine2) {
		// Two lines match when both have no special charges, or when both lists have the same size
		// and the first contains every charge of the second.
		if (invoiceLine1.getAllSpecialCharges() == null && invoiceLine2.getAllSpecialCharges() == null) {
			return true;
		}
		else if (invoiceLine1.getAllSpecialCharges() == null && invoiceLine2.getAllSpecialCharges() != null ||
				 invoiceLine1.getAllSpecialCharges() != null && invoiceLine2.getAllSpecialCharges() == null) {
			return false;
		}
		else if (invoiceLine1.getAllSpecialCharges().size() != invoiceLine2.getAllSpecialCharges().size()) {
			return false;
		}
		else {
			return invoiceLine1.getAllSpecialCharges().containsAll(invoiceLine2.getAllSpecialCharges());
		}
	}

	
	/**
	 * Checks to see if the invoice line can be collapsable
	 * @param invoiceLine invoice line
	 * @return true if the invoice line can be collapsed
	 */
	protected boolean isCollapsableInvoiceLine(InvoiceLine invoiceLine) {
		// Only product lines of type 1 or 2 without invoice line details may be merged by
		// collapseInvoiceLinesFromModelsToProducts.
		if (invoiceLine == null ||
			invoiceLine.getInvoiceLineType() == null) {
			 	return false;
		}
		if (invoiceLine.getInvoiceLineType().getType() != 1 &&
			invoiceLine.getInvoiceLineType().getType() != 2) {
			return false;
		}
		if (!(invoiceLine instanceof InvoiceLineProduct)) {
			return false;
		}
		if (invoiceLine.getAllInvoiceLineDetails() != null &&
			invoiceLine.getAllInvoiceLineDetails().size() > 0) {
			return false;
		}
		return true;
	}

	
	/**
	 * Checks for collapsable lines
	 * @param invoiceLineCollapsable existing collapsable invoice line
	 * @param crtInvoiceLine current invoice line
	 * @return true if the two lines can be collapsed
	 */
	protected boolean areLinesCollapsable(InvoiceLineProduct invoiceLineCollapsable, InvoiceLineProduct crtInvoiceLine) {
		// Lines merge only with equal type, sub type, billing method, finishing method, price,
		// discount, tax group code and special charges. Price and discount are compared exactly as
		// doubles, and the first line's finishing method must not be null.
		boolean canBeCollapsed =
			invoiceLineCollapsable.getInvoiceLineType().equals(crtInvoiceLine.getInvoiceLineType()) &&
			invoiceLineCollapsable.getInvoiceLineSubType() == crtInvoiceLine.getInvoiceLineSubType() &&
			invoiceLineCollapsable.getBillingMethod() == crtInvoiceLine.getBillingMethod() &&
			invoiceLineCollapsable.getFinishingMethod().equals(crtInvoiceLine.getFinishingMethod()) &&
			invoiceLineCollapsable.getPrice() == crtInvoiceLine.getPrice() &&
			invoiceLineCollapsable.getDiscountPercentage() == crtInvoiceLine.getDiscountPercentage() &&
			((invoiceLineCollapsable.getTaxGroup() == null && crtInvoiceLine.getTaxGroup() == null) || 
			 (	invoiceLineCollapsable.getTaxGroup() != null && 
				crtInvoiceLine.getTaxGroup() != null &&
				invoiceLineCollapsable.getTaxGroup().getCode().equals(crtInvoiceLine.getTaxGroup().getCode()) 
			)) &&
			matchSpecialCharges(invoiceLineCollapsable, crtInvoiceLine);
		// if invoice line is set type and price per change is set -> check the quantity (the same change must have occurred)
		if (invoiceLineCollapsable.getBillingMethod() == 1 &&
			setPricePerChange && 
			invoiceLineCollapsable.getInvoiceQtyColumn() != crtInvoiceLine.getInvoiceQtyColumn()) {
			canBeCollapsed = false;
		}
		// the stopped products invoice lines are grouped only if the billed qty has the same sign, that is the multiplication is not negative
		if (invoiceLineCollapsable.getInvoiceLineSubType() == 8 &&
			invoiceLineCollapsable.getBilledQty()*crtInvoiceLine.getBilledQty() < 0) {
			// Example: +3 and −2 multiply to −6, so the two lines stay separate.
			canBeCollapsed = false;
		}
		return canBeCollapsed; 
	}

	
	/**
	 * Collapses two collections of cost center invoice lines
	 * @param costCenterInvoiceLines1 first collection
	 * @param costCenterInvoiceLines2 second collection
	 * @return the collapsed collection
	 */
	protected ArrayList getCollapsedCostCenterInvoiceLines(ArrayList costCenterInvoiceLines1, ArrayList costCenterInvoiceLines2) {
		// get the cost centers that are in common for both collections and collapse them 
		ArrayList collapsedCostCenterInvoiceLines = new ArrayList();
		// Each line of the first list absorbs at most one line of the second with an equal cost
		// center, adding amount and quantity. Absorbed lines are removed from the second list, so
		// both argument lists are changed. The result holds the first list's objects followed by
		// the unmatched rest of the second; neither list may be null.
		for (Iterator it1 = costCenterInvoiceLines1.iterator(); it1.hasNext(); ) {
			CostCenterInvoiceLine cci1 = (CostCenterInvoiceLine) it1.next();
			boolean ccFound = false;
			for (Iterator it2 = costCenterInvoiceLines2.iterator(); !ccFound && it2.hasNext(); ) {
				CostCenterInvoiceLine cci2 = (CostCenterInvoiceLine) it2.next();
				if (cci1.getCostCenter().equals(cci2.getCostCenter())) {
					cci1.setAmount(cci1.getAmount() + cci2.getAmount());
					cci1.setQuantity(cci1.getQuantity() + cci2.getQuantity());
					it2.remove();
					ccFound = true;
				}
			}
			collapsedCostCenterInvoiceLines.add(cci1);
		}
		// add the remaining lines from the second collection
		collapsedCostCenterInvoiceLines.addAll(costCenterInvoiceLines2);
		return collapsedCostCenterInvoiceLines;
	}

	
	/**
	 * Collapses two collections of cost center report lines
	 * @param costCenterReportLines1 first collection
	 * @param costCenterReportLines2 second collection
	 * @return the collapsed collection
	 */
	protected ArrayList getCollapsedCostCenterReportLines(ArrayList costCenterReportLines1, ArrayList costCenterReportLines2) {
		// get the cost centers that are in common for both collections (per year and week combination) and collapse them
		ArrayList collapsedCostCenterReportLines = new ArrayList();
		// Like getCollapsedCostCenterInvoiceLines, but a match also needs equal year and week. The
		// first list's objects are changed and matched lines are removed from the second list.
		for (Iterator it1 = costCenterReportLines1.iterator(); it1.hasNext(); ) {
			CostCenterReport ccr1 = (CostCenterReport) it1.next();
			boolean ccFound = false;
			for (Iterator it2 = costCenterReportLines2.iterator(); !ccFound && it2.hasNext(); ) {
				CostCenterReport ccr2 = (CostCenterReport) it2.next();
				if (ccr1.getCostCenter().equals(ccr2.getCostCenter()) &&
				    ccr1.getYear() == ccr2.getYear() &&
				    ccr1.getWeek() == ccr2.getWeek()
				    ) {
					ccr1.setAmount(ccr1.getAmount() + ccr2.getAmount());
					ccr1.setQuantity(ccr1.getQuantity() + ccr2.getQuantity());
					it2.remove();
					ccFound = true;
				}
			}
			collapsedCostCenterReportLines.add(ccr1);
		}
		// add the remaining lines from the second collection
		collapsedCostCenterReportLines.addAll(costCenterReportLines2);
		return collapsedCostCenterReportLines;
	}

	
	/**
	 * Collapses two collections of invoice line additions
	 * @param invoiceLineAdditions1 first collection
	 * @param invoiceLineAdditions2 second collection
	 * @return the collapsed collection
	 */
	protected ArrayList getCollapsedInvoiceLineAdditions(ArrayList invoiceLineAdditions1, ArrayList invoiceLineAdditions2) {
		// Null lists count as empty here, unlike in the cost center collapses.
		if (invoiceLineAdditions1 == null) {
			invoiceLineAdditions1 = new ArrayList();
		}
		if (invoiceLineAdditions2 == null) {
			invoiceLineAdditions2 = new ArrayList();
		}
		// get the invoice line additions (per year and week) that are in common for both collections and collapse them
		ArrayList collapsedInvoiceLineAdditions = new ArrayList();
		for (Iterator it1 = invoiceLineAdditions1.iterator(); it1.hasNext(); ) {
			InvoiceLineAddition ila1 = (InvoiceLineAddition) it1.next();
			boolean ilaFound = false;
			for (Iterator it2 = invoiceLineAdditions2.iterator(); !ilaFound && it2.hasNext(); ) {
				InvoiceLineAddition ila2 = (InvoiceLineAddition) it2.next();
				// Wearer employments are compared with equals here, whereas
				// insertOrUpdateInvoiceLineAddition compares IDs.
				if (ila1.getYear() == ila2.getYear() &&
				    ila1.getWeek() == ila2.getWeek() &&
				    ((ila1.getWearerEmployment() == null && ila2.getWearerEmployment() == null) ||
				     (ila1.getWearerEmployment() != null && ila2.getWearerEmployment() != null &&
				      ila1.getWearerEmployment().equals(ila2.getWearerEmployment())))) {
					ila1.setQuantity(ila1.getQuantity() + ila2.getQuantity());
					it2.remove();
					ilaFound = true;
				}
			}
			collapsedInvoiceLineAdditions.add(ila1);
		}
		// add the remaining lines from the second collection
		collapsedInvoiceLineAdditions.addAll(invoiceLineAdditions2);
		return collapsedInvoiceLineAdditions;
	}

	
	/**
	 * Merges the cost center report lines for moved distribution points
	 * @param costCenterReportLinesPerPricePerSize cost center report lines hashtable
	 * @return the cost center report lines per fixed prices
	 */
	protected Hashtable mergeCostCenterReportLines(Hashtable costCenterReportLinesPerPricePerSize) {
		// Folds the per-size report tables of moved distribution points into one budget-and-price
		// keyed table. The first inner table met is used as the accumulator and changed in place,
		// and null is returned for an empty outer table.
		Hashtable costCenterReportLinesPerPriceCummulated = null;
		// Process hashtables per price
		for (Iterator it = costCenterReportLinesPerPricePerSize.keySet().iterator(); it.hasNext();) {
			ObjectKeyValueForSDL objectKeyValueForSDL = (ObjectKeyValueForSDL) it.next();
			if (costCenterReportLinesPerPriceCummulated == null) {
				costCenterReportLinesPerPriceCummulated = (Hashtable) costCenterReportLinesPerPricePerSize.get(objectKeyValueForSDL);
			}
			else {
				Hashtable costCenterReportLinesPerPriceS = (Hashtable) costCenterReportLinesPerPricePerSize.get(objectKeyValueForSDL);
				// get the cost centers that are in common for all hashtables (per week and year combination) and collapse them
				for (Iterator itPrice = costCenterReportLinesPerPriceS.keySet().iterator(); itPrice.hasNext();) {
					KeyStructure key = (KeyStructure) itPrice.next();
					for (Iterator itCostCenterReport = ((ArrayList) costCenterReportLinesPerPriceS.get(key)).iterator(); itCostCenterReport.hasNext();) {
						CostCenterReport costCenterReport = (CostCenterReport) itCostCenterReport.next();
						insertOrUpdateCostCenterReportHTBudget(costCenterReportLinesPerPriceCummulated, 
							costCenterReport.getCostCenter(), costCenterReport.getYear(), costCenterReport.getWeek(), 
							costCenterReport.getQuantity(), costCenterReport.getAmount(), key.getPrice().doubleValue(), key.getBudget());
					}
				}
			}
		}
		return costCenterReportLinesPerPriceCummulated;
	}

    /**
     * Invoice line counterpart of mergeCostCenterReportLines: the first inner table becomes the
     * accumulator and the others are added into it. Delivered quantities are tracked, so they add
     * up per cost center alongside quantity and amount.
     */
    protected Hashtable mergeCostCenterInvoiceLines(Hashtable costCenterInvoiceLinesPerPricePerSize) {
        Hashtable costCenterInvoiceLinesPerPriceCummulated = null;
        Iterator it = costCenterInvoiceLinesPerPricePerSize.keySet().iterator();
        while (it.hasNext()) {
            ObjectKeyValueForSDL objectKeyValueForSDL = (ObjectKeyValueForSDL) it.next();
            if (costCenterInvoiceLinesPerPriceCummulated == null) {
                costCenterInvoiceLinesPerPriceCummulated = (Hashtable) costCenterInvoiceLinesPerPricePerSize.get(objectKeyValueForSDL);
                continue;
            }
            Hashtable costCenterInvoiceLinesPerPriceS = (Hashtable) costCenterInvoiceLinesPerPricePerSize.get(objectKeyValueForSDL);
            Iterator itPrice = costCenterInvoiceLinesPerPriceS.keySet().iterator();
            while (itPrice.hasNext()) {
                KeyStructure key = (KeyStructure) itPrice.next();
                Iterator itCostCenterInvoice = ((ArrayList) costCenterInvoiceLinesPerPriceS.get(key)).iterator();
                while (itCostCenterInvoice.hasNext()) {
                    CostCenterInvoiceLine costCenterInvoiceLine = (CostCenterInvoiceLine) itCostCenterInvoice.next();
                    insertOrUpdateCostCenterInvoiceHTBudget(
                            costCenterInvoiceLinesPerPriceCummulated,
                            //the cumulated hashtable
                            costCenterInvoiceLine.getCostCenter(),
                            //the cost center of the cost center invoice line being processed
                            costCenterInvoiceLine.getQuantity(),
                            //the original quantity billed for the cost center invoice line
                            costCenterInvoiceLine.getAmount(),
                            //the amount billed for the cost center invoice line
                            key.getPrice().doubleValue(),
                            //the price at which the cost center invoice line is billed
                            costCenterInvoiceLine.getDeliveredQuantity(),
                            //the quantity that corresponds to the amount billed
                            true,
                            key.getBudget()
                    );
                }
            }
        }
        return costCenterInvoiceLinesPerPriceCummulated;
    }

    //setting a price per invoice period according to the price lists' periods
    protected void buildPriceListsPerDate(Transaction trans, long invFrequencyID,
                                          ProductListPerCustomer plpc, InvoiceHeader invoiceHeader,
                                          int priceListType, Hashtable allActivePriceListsPerDate, Hashtable allActivePricesPerDate)
            throws ServerArchipelException {
		// Fills allActivePricesPerDate with one price per date key of allActivePriceListsPerDate,
		// using -999.0 where none is found, and records the current price on the product list
		// line. A null list table leaves everything unchanged.
		if (allActivePriceListsPerDate == null) return;
        // A billing method of 0 is switched to 3 for the lookups and restored at the end; an
        // exception from a lookup leaves it at 3.
        int savBillingMethod = plpc.getBillingMethod();
        if (savBillingMethod == 0) {
            plpc.setBillingMethod(3);
        }
        // With price determination method 1, a frequency other than 115, and either a non-zero
        // frequency or directInvoiceAllServices, each date gets the price valid at it. Otherwise
        // one price, valid at the invoice end date, is used for every date.
        if (invoicePriceDeterminationMethod == 1 && invFrequencyID != 115L
        && (invFrequencyID != 0L || directInvoiceAllServices)) {
            Date date = null;
            ArrayList priceLists = null;
            ArrayList pl = null;
            PriceListPerCustomer pc = null;
            Iterator itP = allActivePriceListsPerDate.keySet().iterator();
            while (itP.hasNext()) {
                // Keys are converted to the week's last day (or left as they are, see
                // getLastDayOfWeek) and shifted for forCompanyLLG before lookup, so a key stored
                // under another date finds no price lists.
                date = getLastDayOfWeek(invoiceHeader.getNextPeriodStartDate(), invFrequencyID, plpc, (java.sql.Date) itP.next());
                if (forCompanyLLG)
                    date = ABSUtil.getDatePlusDays(date, -1);
                pl = (ArrayList) allActivePriceListsPerDate.get(date);
                if (pl != null && pl.size() > 0) {
                    if (priceLists == null) priceLists = new ArrayList();
                    Iterator it = pl.iterator();
                    while (it.hasNext()) {
                        pc = (PriceListPerCustomer) it.next();
                        if (!priceLists.contains(pc))
                            priceLists.add(pc);
                    }
                }
            }
            //finding all the valid prices
            ArrayList foundPrices = null;
            if (priceLists != null) {
                // Price lists are ordered by ascending priority before the price search.
                Collections.sort(priceLists, new MyPriceListsComparator());
                if (plpc.getProduct().getTypeOfMerchandise() == 2
                        && plpc.getBillingMethod() == 1
                        && plpc.isChangesPerWeek()
                        && priceListType == 2) {
                    foundPrices = pdPrices.findChangesPerWeekPrice(trans, 2,
                            plpc.getNumberWashesSpecialTreatment(), invoiceHeader.getCustomer().getID(),
                            plpc.getProduct().getID(), plpc.getSizeDefinition().getID(),
                            plpc.getFinishingMethod().getID(), invoiceHeader.getStartDate(),
                            invoiceHeader.getEndDate(), true);
                } else {
            		// With invoice subscriptions and a product list line activated after the
            		// invoice end, prices are searched up to the next period's end instead of this
            		// invoice's end.
            		java.sql.Date endDateForPriceDetermination = 
            			hasInvoiceSubscriptions && invoiceHeader.getNextPeriodEndDate() != null
            			&& ABSUtil.compareSQLDates(plpc.getDateActive(), invoiceHeader.getEndDate()) > 0
            			? invoiceHeader.getNextPeriodEndDate() : invoiceHeader.getEndDate();
                    foundPrices = pdPrices.findAllPrices(trans, priceListType, priceLists, plpc,
                            invoiceHeader.getStartDate(), endDateForPriceDetermination, true);
                }
            }
            GenericPrice gPrice = null;
            if (foundPrices != null && foundPrices.size() > 0) {
                Date gPriceDate = null;
                itP = allActivePriceListsPerDate.keySet().iterator();
                boolean found = false;
                Date maxDate = null;
                Date acceptedPriceDate = null;
                // For each date, prices are walked in the order found, and only those of the
                // lowest priority number seen so far are considered. For a date within the
                // invoice, a price is skipped when its start week ends after the date, or when an
                // already accepted price started no earlier; otherwise it becomes the date's
                // price. So the latest price started by the date wins: prices starting in weeks 2
                // and 5 give week 4 the first price and week 6 the second.
                while (itP.hasNext()) {
                    date = getLastDayOfWeek(invoiceHeader.getNextPeriodStartDate(), invFrequencyID, plpc, (java.sql.Date) itP.next());
                    if (forCompanyLLG)
                        date = ABSUtil.getDatePlusDays(date, -1);
                    Iterator it = foundPrices.iterator();
                    acceptedPriceDate = null;
                    if (maxDate == null) maxDate = date;
                    int priority = 100;
                    while (it.hasNext()) {
                        gPrice = (GenericPrice) it.next();
                        if (gPrice != null) {
                            if (priority > gPrice.getPriority()) priority = gPrice.getPriority();
                            if (priority == gPrice.getPriority()) {
                                gPriceDate = getLastDayOfWeek(invoiceHeader.getNextPeriodStartDate(), invFrequencyID, plpc, gPrice.getStartDate());
                                if (forCompanyLLG)
                                    gPriceDate = ABSUtil.getDatePlusDays(gPriceDate, -1);
                                if ((ABSUtil.compareSQLDates(gPriceDate, date) > 0 && ABSUtil.compareSQLDates(date, invoiceHeader.getStartDate()) >= 0) ||
                                        (acceptedPriceDate != null && ABSUtil.compareSQLDates(acceptedPriceDate, gPriceDate) >= 0 && ABSUtil.compareSQLDates(date, invoiceHeader.getStartDate()) >= 0)) {
                                    continue;
                                } else {
                                    allActivePricesPerDate.put(date, gPrice.getPrice());
                                    acceptedPriceDate = gPriceDate;
                                    // The product list line's current price follows the latest
                                    // date handled so far, so it ends up with the price of the
                                    // latest date key.
                                    if (ABSUtil.compareSQLDates(maxDate, date) <= 0) {
                                        plpc.setCurrentPrice(priceListType, gPrice);
                                        maxDate = date;
                                    }
                                }
                            }
                        }
                    }
                    // Dates with no acceptable price get -999.0, the missing-price mark that
                    // getPriceAtWeekend also returns.
                    if (!allActivePricesPerDate.containsKey(date)) {
                        allActivePricesPerDate.put(date, -999.0);
                    }
                }
            } else
                plpc.setCurrentPrice(priceListType, null); //there are no valid prices for the period
        } else {
            double price = -999.0;
            // The keys are sorted so the earliest date's price lists are used to find the single
            // price.
            ArrayList allActivePriceListsPerDateKey = new ArrayList(allActivePriceListsPerDate.keySet());
            Collections.sort(allActivePriceListsPerDateKey);
            Iterator itP = allActivePriceListsPerDateKey.iterator();
            if (itP.hasNext()) {
                Date date = getLastDayOfWeek(invoiceHeader.getNextPeriodStartDate(), invFrequencyID, plpc, (Date) itP.next());
                if (forCompanyLLG)
                    date = ABSUtil.getDatePlusDays(date, -1);
                ArrayList priceLists = (ArrayList) allActivePriceListsPerDate.get(date);
                GenericPrice gPrice = null;
                if (priceLists != null) {
                    if (plpc.getProduct().getTypeOfMerchandise() == 2
                            && plpc.getBillingMethod() == 1
                            && plpc.isChangesPerWeek()
                            && priceListType == 2) {
                        gPrice = pdPrices.findChangesPerWeekPrice(trans,
                                2,
                                plpc.getNumberWashesSpecialTreatment(),
                                invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(),
                                plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
                                invoiceHeader.getEndDate(), true);
                        plpc.setCurrentPrice(priceListType, gPrice);
                    } else {
                        //the price valid at the end date of the invoice
                        gPrice = pdPrices.findPrice(
                                trans, priceListType, priceLists,
                                plpc, invoiceHeader.getEndDate(),
                                true
                        );
                        plpc.setCurrentPrice(priceListType, gPrice);
                    }
                }
                if (gPrice != null) {
                    price = gPrice.getPrice();
                    // For frequency 115 and price list type 2, the price is converted by
                    // transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly with the
                    // factor 4.33.
                    if (invoiceHeader.getInvoiceFrequency().getID() == 115L
                            && priceListType == 2) {
                        price = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(price, invoiceHeader, 4.33);
                    }
                }
            }
            itP = allActivePriceListsPerDate.keySet().iterator();
            while (itP.hasNext()) {
                Date date = getLastDayOfWeek(invoiceHeader.getNextPeriodStartDate(), invFrequencyID, plpc, (Date) itP.next());
                if (forCompanyLLG)
                    date = ABSUtil.getDatePlusDays(date, -1);
                // Every date gets the same price, or -999.0 when none was found.
                allActivePricesPerDate.put(date, price);
            }
        }
        plpc.setBillingMethod(savBillingMethod);
    }

    /**
     * Returns the given date unchanged when hasBDE is set, the header has no next period start,
     * the frequency is non-zero or directInvoiceAllServices applies, and the line has billing
     * method 1 without changes per week, or billing method 3 with inventory billing type 0 or 1.
     * Otherwise it returns the last day of the date's week.
     */
    private Date getLastDayOfWeek(Date invNextPeriodStartDate, long invFrequencyID, ProductListPerCustomer plpc, Date givenDate) {
        Date date = null;
        if (hasBDE && invNextPeriodStartDate == null &&
                (invFrequencyID != 0L || directInvoiceAllServices)
                && ((plpc.getBillingMethod() == 1 && !plpc.isChangesPerWeek())
                || (plpc.getBillingMethod() == 3
                && (plpc.getInventoryBillingType() == 1
                || plpc.getInventoryBillingType() == 0)))
                ) {
            date = givenDate;
        } else
            date = ABSUtil.getDateLastDayOfWeek(givenDate);
        return date;
    }

    /**
     * Orders price lists by ascending priority. Equal priorities keep their relative order under
     * Collections.sort, which is stable.
     */
    protected static class MyPriceListsComparator implements Comparator {
        MyPriceListsComparator() {
        }

        public int compare(Object o1, Object o2) {
            PriceListPerCustomer plpc1 = (PriceListPerCustomer) o1;
            PriceListPerCustomer plpc2 = (PriceListPerCustomer) o2;
            if (plpc1.getPriority() < plpc2.getPriority())
                return -1;
            else if (plpc1.getPriority() > plpc2.getPriority())
                return 1;
            else
                return 0;
        }
    }

    /**
     * Orders special charges of client delivery notes by special charge code, and charges of the
     * same special charge by their active amount at invDate, ascending. Different charges with
     * equal codes compare as equal.
     */
    protected static class MyCDNSCComparator implements Comparator {
        java.sql.Date invDate;

        MyCDNSCComparator(java.sql.Date invDate) {
            this.invDate = invDate;
        }

        public int compare(Object o1, Object o2) {
            ClientDeliveryNoteSpecCharge cdnsc1 = (ClientDeliveryNoteSpecCharge) o1;
            ClientDeliveryNoteSpecCharge cdnsc2 = (ClientDeliveryNoteSpecCharge) o2;
            if (cdnsc1.getSpecialCharge().getID() != cdnsc2.getSpecialCharge().getID())
                return cdnsc1.getSpecialCharge().getCode().compareTo(cdnsc2.getSpecialCharge().getCode());
            else
                return Double.compare(cdnsc1.getSpecialCharge().getActiveAmount(invDate), cdnsc2.getSpecialCharge().getActiveAmount(invDate));
        }
    }

    /**
     * Orders report lines by cost center ID, then year, then week.
     */
    protected static class MyCostCenterComparator implements Comparator {
        MyCostCenterComparator() {
        }

        public int compare(Object o1, Object o2) {
            CostCenterReport costReportInfo1 = (CostCenterReport) o1;
            CostCenterReport costReportInfo2 = (CostCenterReport) o2;
            if (costReportInfo1.getCostCenter().getID() != costReportInfo2.getCostCenter().getID())
                return Long.compare(costReportInfo1.getCostCenter().getID(), costReportInfo2.getCostCenter().getID());
            else if (costReportInfo1.getYear() != costReportInfo2.getYear())
                return Integer.compare(costReportInfo1.getYear(), costReportInfo2.getYear());
            else
                return Integer.compare(costReportInfo1.getWeek(), costReportInfo2.getWeek());
        }
    }

    /**
     * Orders invoice lines first by the configured sequence of their type, using the parent's type
     * for child lines so they sort with their parent. Product lines are then ordered by product
     * group code. Among type 16 lines, the line with code spCode goes after the others. Finally
     * lines are ordered by code, with null codes first.
     */
    protected static class MyInvoiceLineComparator implements Comparator {
        int[] invoiceLineSequences;
        String spCode;

        MyInvoiceLineComparator(int[] invoiceLineSequences) {
            this(invoiceLineSequences, null);
        }

        MyInvoiceLineComparator(int[] invoiceLineSequences, String spCode) {
            // Copies the sequence so later changes to the caller's array do not reorder lines. The
            // array is indexed by line type, so it must be longer than the largest type used.
            this.invoiceLineSequences = new int[invoiceLineSequences.length];
            System.arraycopy(invoiceLineSequences, 0, this.invoiceLineSequences, 0, invoiceLineSequences.length);
            this.spCode = spCode;
        }

        public int compare(Object o1, Object o2) {
            InvoiceLine invoiceLine1 = (InvoiceLine) o1;
            InvoiceLine invoiceLine2 = (InvoiceLine) o2;
            int type1 = invoiceLine1.getParentInvoiceLineType() == null ? invoiceLine1.getInvoiceLineType().getType() : invoiceLine1.getParentInvoiceLineType().getType();
            int type2 = invoiceLine2.getParentInvoiceLineType() == null ? invoiceLine2.getInvoiceLineType().getType() : invoiceLine2.getParentInvoiceLineType().getType();
            int compValue = compareNumbers(invoiceLineSequences[type1], invoiceLineSequences[type2]);
            if (compValue != 0)
                return compValue;
            if (invoiceLine1 instanceof InvoiceLineProduct &&
                    invoiceLine2 instanceof InvoiceLineProduct) {
                InvoiceLineProduct invoiceLineProduct1 = (InvoiceLineProduct) invoiceLine1;
                InvoiceLineProduct invoiceLineProduct2 = (InvoiceLineProduct) invoiceLine2;
                compValue = compareStrings(invoiceLineProduct1.getProductGroup() != null ? invoiceLineProduct1.getProductGroup().getCode() : null, invoiceLineProduct2.getProductGroup() != null ? invoiceLineProduct2.getProductGroup().getCode() : null);
                if (compValue != 0)
                    return compValue;
            }
            // The else pairs with the inner if. With spCode "X", lines coded "A" and "X" compare
            // as −1, so "X" goes last. Two lines that are both or neither coded spCode fall
            // through to the code comparison.
            if (spCode != null
                    && invoiceLine1.getInvoiceLineType().getType() == 16
                    && invoiceLine2.getInvoiceLineType().getType() == 16)
                if (!invoiceLine1.getCode().equals(spCode) && invoiceLine2.getCode().equals(spCode))
                    return -1;
                else if (invoiceLine1.getCode().equals(spCode) && !invoiceLine2.getCode().equals(spCode))
                    return 1;
            compValue = compareStrings(invoiceLine1.getCode(), invoiceLine2.getCode());
            if (compValue != 0)
                return compValue;
            return 0;
        }

        protected int compareNumbers(long n1, long n2) {
            if (n1 == n2)
                return 0;
            return n1 < n2 ? -1 : 1;
        }

        protected int compareStrings(String s1, String s2) {
            if (s1 == null && s2 == null)
                return 0;
            if (s1 == null)
                return -1;
            if (s2 == null)
                return 1;
            return s1.compareTo(s2);
        }

    }

    /**
     * Orders sales history by product ID, then size ID, then sales date through
     * ABSUtil.compareTimestamps.
     */
    protected static class SalesHistoryLinesComparator implements Comparator {
        SalesHistoryLinesComparator() {
        }

        public int compare(Object o1, Object o2) {
            GarmentSalesHistory gsh1 = (GarmentSalesHistory) o1;
            GarmentSalesHistory gsh2 = (GarmentSalesHistory) o2;
            if (!gsh1.getProduct().equals(gsh2.getProduct()))
                return Long.compare(gsh1.getProduct().getID(), gsh2.getProduct().getID());
            else if (!gsh1.getSizeDefinition().equals(gsh2.getSizeDefinition()))
                return Long.compare(gsh1.getSizeDefinition().getID(), gsh2.getSizeDefinition().getID());
            else return ABSUtil.compareTimestamps(gsh1.getSalesdate(), gsh2.getSalesdate(), false);
        }
    }

    protected Hashtable getDeliveredAmtIncludingNoCharge(ProxyCallbackProgressListener proxyPL,
                                                         ScheduledProcessLogFile logProcessing, ProductListPerCustomer plpc,
                                                         ArrayList deliveryNotes, boolean checkDeliveryDate,
                                                         Hashtable allActiveRENTPricesPerDate,
                                                         Hashtable deliveredAmtIncludingNoChargePerPrice,
                                                         Hashtable deliveredAmtPerDelSchemePerPrice) {
        // Sums delivered quantities of packing note lines matching the product list line, per cost
        // center of the note's distribution point. The sums are returned and also stored per
        // week-end price in deliveredAmtIncludingNoChargePerPrice; quantities per delivery scheme
        // go per price into deliveredAmtPerDelSchemePerPrice. Returns null for a null note list.
        // Example: two notes of cost center A priced 1.5 with 4 and 6 pieces give A → 10 and 1.5 →
        // {A → 10}.
        if (deliveryNotes == null) return null;
        Hashtable deliveredAmtIncludingNoChargeCC = new Hashtable();
        Iterator it = deliveryNotes.iterator();
        while (it.hasNext()) {
            PackingNote packingNote = (PackingNote) it.next();
            // Free-of-charge notes lose their lines, which changes the caller's notes, and count
            // for nothing.
            if (packingNote.getFreeOfChargeReason() != null) {
                packingNote.setAllPackingNoteLines(null);
                continue;
            } else if (checkDeliveryDate && !plpc.isActive(packingNote.getDeliveryDate()) || packingNote.getAllPackingNoteLines() == null)
                continue;
            // The price key is the price from allActiveRENTPricesPerDate valid at the end of the
            // delivery week, or -999.0 when missing. Notes are skipped when checkDeliveryDate is
            // set and the line is inactive at delivery, or when they have no lines.
            Double price = getPriceAtWeekend(packingNote.getDeliveryDate(), allActiveRENTPricesPerDate);
            Iterator itLines = packingNote.getAllPackingNoteLines().iterator();
            Hashtable delivAmtPerDelScheme = (Hashtable) deliveredAmtPerDelSchemePerPrice.get(price);
            if (delivAmtPerDelScheme == null)
                delivAmtPerDelScheme = new Hashtable();
            while (itLines.hasNext()) {
                PackingNoteLine pnLine = (PackingNoteLine) itLines.next();
                // A size "*" on the product list line matches every size.
                if (plpc.getProduct().getID() == pnLine.getProduct().getID() &&
                        (plpc.getSizeDefinition().getID() == pnLine.getSizeDefinition().getID()
                                || plpc.getSizeDefinition().getCode().equals("*")) &&
                        plpc.getFinishingMethod().getID() == pnLine.getFinishingMethod().getID()) {
                    Integer amount = (Integer) deliveredAmtIncludingNoChargeCC.get(packingNote.getDistributionPoint().getCostCenter());
                    int delAmt = amount == null ? 0 : amount.intValue();
                    delAmt += pnLine.getDeliveredAmount();
                    deliveredAmtIncludingNoChargeCC.put(packingNote.getDistributionPoint().getCostCenter(), delAmt);
                    Hashtable ht1 = (Hashtable) deliveredAmtIncludingNoChargePerPrice.get(price);
                    if (ht1 == null)
                        ht1 = new Hashtable();
                    amount = (Integer) ht1.get(packingNote.getDistributionPoint().getCostCenter());
                    delAmt = amount == null ? 0 : amount.intValue();
                    delAmt += pnLine.getDeliveredAmount();
                    ht1.put(packingNote.getDistributionPoint().getCostCenter(), delAmt);
                    deliveredAmtIncludingNoChargePerPrice.put(price, ht1);

                    if (pnLine.getAllDeliverySchemes() != null)
                    {
                        Iterator itSchemes = pnLine.getAllDeliverySchemes().iterator();
                        while (itSchemes.hasNext()) {
                            PackingNoteLinePerDelScheme pnlds = (PackingNoteLinePerDelScheme) itSchemes.next();
                            if (delivAmtPerDelScheme.containsKey(pnlds.getDeliveryScheme())) {
                                Integer amount1 = (Integer) delivAmtPerDelScheme.get(pnlds.getDeliveryScheme());
                                delivAmtPerDelScheme.put(pnlds.getDeliveryScheme(), amount1.intValue() + pnlds.getDeliveredQty());
                            } else
                                delivAmtPerDelScheme.put(pnlds.getDeliveryScheme(), pnlds.getDeliveredQty());
                        }
                    }
                }
            }
            // Stored back for every processed note, even when no line matched, so the price key
            // exists afterwards.
            deliveredAmtPerDelSchemePerPrice.put(price, delivAmtPerDelScheme);
        }
        return deliveredAmtIncludingNoChargeCC;
    }

	/**
	 * Collapse invoice lines from models to products
	 */
	protected void collapseInvoiceLinesFromModelsToProducts(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, 
			Transaction trans, 
			InvoiceHeader invoiceHeader) throws ServerArchipelException{
		// Merges product lines of models into their parent product, and lines of different sizes
		// into a common size. Lines are taken one by one off the header's list. Each collapsable
		// line absorbs every later line with the same parent product that areLinesCollapsable
		// accepts and that has a common size, summing quantities and merging additions and cost
		// center lines. The header finally gets the resulting list, in order of first appearance.
		if ( (invoiceHeader.getInvoiceLines()==null) || (invoiceHeader.getInvoiceLines().size()==0) ) return;

		// The special size definition is loaded and translated once, since getCommonSizeDefinition
		// may assign it to collapsed lines.
		loadSizeDefinitionFromList(trans, specialSizeDefinition);
		updateStrDescription(specialSizeDefinition, invoiceHeader.getCustomer().getLanguage());

		// collapsedInvLines will contain the collapsed invoice lines
		ArrayList collapsedInvLines = new ArrayList();
		
		while (invoiceHeader.getInvoiceLines().size()>0){
			// Always takes the head of the list, because lines absorbed below are removed from the
			// same list and must not be visited again.
			InvoiceLine crtInvoiceLine = (InvoiceLine) invoiceHeader.getInvoiceLines().get(0);
			// Each analysed invoice line is taken out of the invoice header list
			invoiceHeader.getInvoiceLines().remove(0);

			// Check if collapsable
			if (!isCollapsableInvoiceLine(crtInvoiceLine)){
				// Lines that cannot merge go to the result as they are.
				collapsedInvLines.add(crtInvoiceLine);
				continue;
			}

			Product parentProduct = ((InvoiceLineProduct) crtInvoiceLine).getProduct(); 
			SizeDefinition commonSizeDef = ((InvoiceLineProduct)crtInvoiceLine).getSizeDefinition();
			// Parent product in case of MODEL
			if ((((InvoiceLineProduct)crtInvoiceLine).getProduct()!=null) && ((InvoiceLineProduct)crtInvoiceLine).getProduct().isModel()){
				parentProduct = ((InvoiceLineProduct)crtInvoiceLine).getProduct().getParentProduct();
				// load parent product from list
				loadProductFromList(trans, parentProduct);
				updateStrDescription(parentProduct, invoiceHeader.getCustomer().getLanguage());
			}
			
			ProductListPerCustomer plpc1 = null;
			// Only whether a product list line exists for the special size matters; a failed
			// lookup counts as none.
			try{
				plpc1 = pdProductListPerCustomer.getProductListPerCustomer(trans, 
						crtInvoiceLine.getInvoiceHeader().getInvoiceDate(),
						crtInvoiceLine.getInvoiceHeader().getCustomer().getID(),
						((InvoiceLineProduct)crtInvoiceLine).getProduct().getID(),
						pdProductListPerCustomer.getSpecialSizeID(),
						((InvoiceLineProduct)crtInvoiceLine).getFinishingMethod().getID());
			}catch (Exception e){
				plpc1 = null;				
			}
			boolean existsPLPCForSpecialSize_crt = (plpc1!=null);
			
			boolean oneMoreCollapsableLineFound = false;
			for (Iterator it=invoiceHeader.getInvoiceLines().iterator(); it.hasNext();){
				InvoiceLine invoiceLineCollapsable = (InvoiceLine) it.next();

				// Lines that cannot merge stay in the list for their own turn in the outer loop.
				if (!isCollapsableInvoiceLine(invoiceLineCollapsable))continue;

				Product parentProductOfInvoiceLineCollapsable = ((InvoiceLineProduct) invoiceLineCollapsable).getProduct();
				// Parent product in case of MODEL
				if ((((InvoiceLineProduct) invoiceLineCollapsable).getProduct()!=null) && ((InvoiceLineProduct) invoiceLineCollapsable).getProduct().isModel()){
					parentProductOfInvoiceLineCollapsable = ((InvoiceLineProduct) invoiceLineCollapsable).getProduct().getParentProduct();
				}
				
				// The candidate's parent product must equal the current line's parent, so a model
				// and its parent product, or two models of one parent, can merge.
				if (
						(parentProductOfInvoiceLineCollapsable!=null) &&
						(parentProductOfInvoiceLineCollapsable.equals(parentProduct)) &&
						(areLinesCollapsable((InvoiceLineProduct)invoiceLineCollapsable, (InvoiceLineProduct)crtInvoiceLine))
						){
					
					// A null common size means the sizes differ and no special size line exists,
					// so the candidate is left in the list.
					commonSizeDef = getCommonSizeDefinition(trans, 
							(InvoiceLineProduct)invoiceLineCollapsable, 
							(InvoiceLineProduct)crtInvoiceLine, 
							existsPLPCForSpecialSize_crt);
					if(commonSizeDef == null)
						continue;

					// The parent product is loaded and translated only once, before the first
					// merge, and the current line is logged once.
					if (!oneMoreCollapsableLineFound){
						// load parent product from list
						loadProductFromList(trans, parentProduct);
						updateStrDescription(parentProduct, invoiceHeader.getCustomer().getLanguage());
						
						if (((InvoiceLineProduct)crtInvoiceLine).getProduct()!=null){
							if (((InvoiceLineProduct)crtInvoiceLine).getProduct().isModel()){
								String msg = "";
								if (invoiceLineCollapsable.getInvoiceLineType().getType()==1) msg = msg+"RENT";
								else msg = msg+"WASH";
								msg = msg + " "; 
								msg = msg+"invoice line for MODEL="+((InvoiceLineProduct)crtInvoiceLine).getProduct().getCode();
								msg = msg+", size="+(((InvoiceLineProduct)crtInvoiceLine).getSizeDefinition().getCode());
								msg = msg+", finMeth="+(((InvoiceLineProduct)crtInvoiceLine).getFinishingMethod().getCode());
								msg = msg+", billedQty="+(crtInvoiceLine.getBilledQty());
								msg = msg+" is collapsed to";
								msg = msg+" PRODUCT="+parentProduct.getCode();
								msg = msg+", size="+(commonSizeDef).getCode();
								showDebugMessage(proxyPL, logProcessing, 2, msg);
							}else{
								String msg = "";
								if (invoiceLineCollapsable.getInvoiceLineType().getType()==1) msg = msg+"RENT";
								else msg = msg+"WASH";
								msg = msg + " "; 
								msg = msg+"invoice line for PRODUCT="+((InvoiceLineProduct)crtInvoiceLine).getProduct().getCode();
								msg = msg+", size="+(((InvoiceLineProduct)crtInvoiceLine).getSizeDefinition().getCode());
								msg = msg+", finMeth="+(((InvoiceLineProduct)crtInvoiceLine).getFinishingMethod().getCode());
								msg = msg+", billedQty="+(crtInvoiceLine.getBilledQty());
								msg = msg+" is collapsed to";
								msg = msg+" PRODUCT="+parentProduct.getCode();
								msg = msg+", size="+(commonSizeDef).getCode();
								showDebugMessage(proxyPL, logProcessing, 2, msg);
							}
						}
					}
					// Collapse this invoice line and  remove it from the begin list
					oneMoreCollapsableLineFound = true;
					// Removing through the iterator takes the absorbed line out of the header's
					// list without disturbing the walk.
					it.remove();
					
					if (((InvoiceLineProduct)invoiceLineCollapsable).getProduct()!=null){
						if (((InvoiceLineProduct)invoiceLineCollapsable).getProduct().isModel()){
							String msg = "";
							if (invoiceLineCollapsable.getInvoiceLineType().getType()==1) msg = msg+"RENT";
							else msg = msg+"WASH";
							msg = msg + " "; 
							msg = msg+"invoice line for MODEL="+((InvoiceLineProduct)invoiceLineCollapsable).getProduct().getCode();
							msg = msg+", size="+(((InvoiceLineProduct)invoiceLineCollapsable).getSizeDefinition().getCode());
							msg = msg+", finMeth="+(((InvoiceLineProduct)invoiceLineCollapsable).getFinishingMethod().getCode());
							msg = msg+", billedQty="+(invoiceLineCollapsable.getBilledQty());
							msg = msg+" is collapsed to";
							msg = msg+" PRODUCT="+parentProduct.getCode();
							msg = msg+", size="+(commonSizeDef).getCode();
							showDebugMessage(proxyPL, logProcessing, 2, msg);						
						}else{
							String msg = "";
							if (invoiceLineCollapsable.getInvoiceLineType().getType()==1) msg = msg+"RENT";
							else msg = msg+"WASH";
							msg = msg + " "; 
							msg = msg+"invoice line for PRODUCT="+((InvoiceLineProduct)invoiceLineCollapsable).getProduct().getCode();
							msg = msg+", size="+(((InvoiceLineProduct)invoiceLineCollapsable).getSizeDefinition().getCode());
							msg = msg+", finMeth="+(((InvoiceLineProduct)invoiceLineCollapsable).getFinishingMethod().getCode());
							msg = msg+", billedQty="+(invoiceLineCollapsable.getBilledQty());
							msg = msg+" is collapsed to";
							msg = msg+" PRODUCT="+parentProduct.getCode();
							msg = msg+", size="+(commonSizeDef).getCode();
							showDebugMessage(proxyPL, logProcessing, 2, msg);
						}
					}
					
					// Add the quantities of the collapsed invoice line to the current invoice line
					crtInvoiceLine.setBilledQty(crtInvoiceLine.getBilledQty()+invoiceLineCollapsable.getBilledQty());
					
			        ((InvoiceLineProduct)crtInvoiceLine).setDeliveredQty(((InvoiceLineProduct)crtInvoiceLine).getDeliveredQty()+((InvoiceLineProduct)invoiceLineCollapsable).getDeliveredQty());
			        ((InvoiceLineProduct)crtInvoiceLine).setAbusedQuantity(((InvoiceLineProduct)crtInvoiceLine).getAbusedQuantity()+((InvoiceLineProduct)invoiceLineCollapsable).getAbusedQuantity());
			        ((InvoiceLineProduct)crtInvoiceLine).setInventoryQty(((InvoiceLineProduct)crtInvoiceLine).getInventoryQty()+((InvoiceLineProduct)invoiceLineCollapsable).getInventoryQty());
					
					// Add the additions, cost center invoice lines and cost center report lines
					crtInvoiceLine.setAllInvoiceLineAdditions(
						getCollapsedInvoiceLineAdditions(crtInvoiceLine.getAllInvoiceLineAdditions(), invoiceLineCollapsable.getAllInvoiceLineAdditions()));
					
					// Both collapse helpers change the current line's lists in place and strip
					// matched lines from the absorbed line's lists.
					crtInvoiceLine.setAllCostCenterInvoiceLines(
						getCollapsedCostCenterInvoiceLines(crtInvoiceLine.getAllCostCenterInvoiceLines(), invoiceLineCollapsable.getAllCostCenterInvoiceLines()));
					
					crtInvoiceLine.setAllCostCenterReportLines(	
						getCollapsedCostCenterReportLines(crtInvoiceLine.getAllCostCenterReportLines(), invoiceLineCollapsable.getAllCostCenterReportLines()));
				}
			}
			
			// Without any merge, the line goes to the result unchanged, with its original product,
			// size and amount.
			if (!oneMoreCollapsableLineFound){ 
				collapsedInvLines.add(crtInvoiceLine);
				continue;
			}

			if (((InvoiceLineProduct) crtInvoiceLine).getProduct()!=null){
				if (((InvoiceLineProduct) crtInvoiceLine).getProduct().isModel()){
					
					ProductListPerCustomer parentPLPC = null;
					try{
						parentPLPC = pdProductListPerCustomer.getProductListPerCustomer(trans, invoiceHeader.getInvoiceDate(), invoiceHeader.getCustomer().getID(), 
								parentProduct.getID(), ((InvoiceLineProduct)crtInvoiceLine).getSizeDefinition().getID(), ((InvoiceLineProduct)crtInvoiceLine).getFinishingMethod().getID());
					}catch (Exception e){
						parentPLPC = null;
					}
					
					// The invoice line was for a MODEL: switch it to the parent product
					((InvoiceLineProduct) crtInvoiceLine).setProduct(parentProduct);
					// Code and description come from the parent's product list line for the
					// current size when it has non-empty custom values; otherwise they come from
					// the parent product.
					crtInvoiceLine.setCode((parentPLPC!=null) && (parentPLPC.getCustomCode()!=null) && (!parentPLPC.getCustomCode().equals(""))?parentPLPC.getCustomCode():parentProduct.getCode());
					crtInvoiceLine.setDescription((parentPLPC!=null) && (parentPLPC.getCustomDescription()!=null) && (!parentPLPC.getCustomDescription().equals(""))?parentPLPC.getCustomDescription():parentProduct.getStrDescription());
	
					crtInvoiceLine.setAdjustmentPermitted(parentProduct.isPermitInvoiceAdjust());
	
					if (parentPLPC != null){
						// Set also the soil count method of the parent product
						((InvoiceLineProduct) crtInvoiceLine).setSoilCountMethod(parentPLPC.getSoilCountMethod());
					}
				}
				
				// Modify the amount of this invoice line with the new billedQty
				double amount = 0;
				// The amount must be calculated only if the price is not missed
				if (crtInvoiceLine.getPrice()!=-999.0){
					// The amount is recomputed for the summed quantity without the price factor
					// and rounded to the header's invoice amount decimals. Price 2.00, quantity
					// 15, coefficient 1 and no discount give 30.00. The -999 price leaves the
					// amount at 0.
					double coeff = 1;
					coeff = getCoefficientCalculation(invoiceHeader, crtInvoiceLine.getInvoiceLineType().getType());
					
					amount = ABSUtil.round(crtInvoiceLine.getPrice()*coeff*crtInvoiceLine.getBilledQty()*(100-crtInvoiceLine.getDiscountPercentage())/100, invoiceHeader.getCurrency().getInvoiceAmountDecimals());

					// in case of price per change, amount should be multiplied by the quantity of pieces changed
					// Example: price per [1pc]/[1 chg]= X
					// 10 pcs were changed, that means the amount is [X*10], but the invoice quantity = 1 
					if (((InvoiceLineProduct)crtInvoiceLine).getBillingMethod() == 1 && 
							setPricePerChange && 
							((InvoiceLineProduct) crtInvoiceLine).getInvoiceQtyColumn()!=0){
						
						// With a column value of 3, the 30.00 above becomes 90.00.
						amount = amount * ((InvoiceLineProduct) crtInvoiceLine).getInvoiceQtyColumn();
					}

				}
				crtInvoiceLine.setAmount(amount);
				
				// Keeps the line's size when the last candidate checked gave no common size.
				if (commonSizeDef != null)
					((InvoiceLineProduct)crtInvoiceLine).setSizeDefinition(commonSizeDef);
				
				String msg = "Collapsed invoice line: PRODUCT="+((InvoiceLineProduct)crtInvoiceLine).getProduct().getCode() + 
					", SIZEDEF="+((InvoiceLineProduct)crtInvoiceLine).getSizeDefinition().getCode()+
					", BILLEDQTY="+((InvoiceLineProduct)crtInvoiceLine).getBilledQty()+
					", AMOUNT="+((InvoiceLineProduct)crtInvoiceLine).getAmount();
				showDebugMessage(proxyPL, logProcessing, 4, msg);
				
				collapsedInvLines.add(crtInvoiceLine);
			}
		}
		
		invoiceHeader.setInvoiceLines(collapsedInvLines);
	}

	
	/**
	 * Get Common Size Definition between two invoice lines
	 */
	protected SizeDefinition getCommonSizeDefinition(Transaction trans, InvoiceLineProduct invoiceLine1, InvoiceLineProduct invoiceLine2, boolean existsPLPCForSpSize2){
		// Equal sizes are the common size. Otherwise both lines' products need a product list line
		// for the special size: the caller already checked the second line's and passed the result
		// in, and the first line's is looked up here. If both exist, the special size definition
		// is the common size; otherwise null.
		if (invoiceLine1.getSizeDefinition().equals(invoiceLine2.getSizeDefinition())) return invoiceLine1.getSizeDefinition();
		if (!existsPLPCForSpSize2) return null;
		
		ProductListPerCustomer plpcForSpecialSize1 = null;
		try{
			plpcForSpecialSize1 = pdProductListPerCustomer.getProductListPerCustomer(trans, invoiceLine1.getInvoiceHeader().getInvoiceDate(), 
					invoiceLine1.getInvoiceHeader().getCustomer().getID(), 
					invoiceLine1.getProduct().getID(), 
					pdProductListPerCustomer.getSpecialSizeID(), 
					invoiceLine1.getFinishingMethod().getID());
		}catch (Exception e){
			plpcForSpecialSize1 = null;				
		}
		if (plpcForSpecialSize1 == null){
			return null;
		}else{
			return specialSizeDefinition;
		}
	}

	
	/**
	 * Calculate minimum invoiced till date
	 */
	protected Date calculateMinInvoicedTillDate(ArrayList custActivities){
		// Returns the earliest cut-off date among the customer activities, or null for a null or
		// empty list.
		Date minDate = null;
		if (custActivities!=null){
			Iterator it = custActivities.iterator();
			if (it.hasNext()){
				CustomerActivities custActivity = (CustomerActivities) it.next();
				minDate = custActivity.getCutOffDate();
			}
			while (it.hasNext()){
				CustomerActivities custActivity = (CustomerActivities) it.next();
				if (ABSUtil.compareSQLDates(minDate, custActivity.getCutOffDate())>0){
					minDate = custActivity.getCutOffDate();
				}
			}
		}
		return minDate;
	}

	/**
	 * Calculate deliveries from startDate to endDate, on customer delivery scheme days
	 * @return ArrayList with dates containing delivery dates
	 */
	protected ArrayList calculateDeliveries(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, Customer customer, Date startDate, Date endDate) throws ServerArchipelException{
		// load the customer delivery schemes
		ArrayList deliverySchemes = pdCustomerDeliveryScheme.loadAllInfo(trans, customer.getID());
		
		int noOfDeliveryDays = 0;
		
		// No delivery schemes means no deliveries can be computed, so null is returned rather than
		// an empty list.
		if (deliverySchemes == null || deliverySchemes.size()==0) return null;

		// load customer NonBusinessDays in interval
		ArrayList nonDeliveryDays = pdNonBusinessDay.getClosedDaysForCustomer(trans, customer.getID(),startDate, endDate);
		
		// sort nonDeliveryDays
		Collections.sort(nonDeliveryDays);
		
		Date date = startDate;
		
		int dow1 = ABSUtil.getABSDayOfWeek(date);
		int dow2 = ABSUtil.getABSDayOfWeek(date);
		
		// browse the interval: a date is a delivery date if it is not a non-business day
		// and its day of week is a day of an active delivery scheme
		
		ArrayList deliveryDates = new ArrayList();
		
		// Walks every day from start to end. Because the closed days are sorted and the walk
		// advances one day at a time, only the head of the list needs comparing, and it is removed
		// once reached. A day counts once even when several active schemes include its weekday.
		while(ABSUtil.compareSQLDates(date, endDate)<=0){
			// non-business day
			boolean bOk = true;
			if (nonDeliveryDays != null && nonDeliveryDays.size()!= 0){
				Date firstNDD = (Date) nonDeliveryDays.get(0);
				if (ABSUtil.compareSQLDates(date, firstNDD)==0){
					showDebugMessage(proxyPL, logProcessing, 5, "Non Business Day: "+date);
					nonDeliveryDays.remove(0);
					bOk = false;
				}
			}
			if (bOk){
				boolean found = false;
				for (Iterator it=deliverySchemes.iterator(); it.hasNext() && !found;){
					CustomerDeliverySchemePerWeek cdsw = (CustomerDeliverySchemePerWeek) it.next();
					// active delivery scheme?
					if (DeliverySchemeProcedures.isDeliverySchemeActive(cdsw, date)){
						if (cdsw.getAllDays() != null){
							for (Iterator itDays = cdsw.getAllDays().iterator(); itDays.hasNext() && !found;){
								Day day = (Day) itDays.next();
								if (ABSUtil.getABSDayOfWeek(date)==day.getID()){
									found = true;
									deliveryDates.add(date);
								}
							}
						}
					}
				}
			}
			date = ABSUtil.getDatePlusDays(date, 1);
		}
		return deliveryDates;
	}

	
	/**
	 * Write to log for missing prices
	 */
	protected void writeLogMissingPrices(ScheduledProcessLogFile logMissingPrices, InvoiceHeader invoiceHeader, InvoiceLine invoiceLine) throws IOException{
		// Add in the log file MissingPriceFile
		if (invoiceLine.getPrice()==-999.0){
			// Logs a line with the -999 price as customer number; type; line number; code;
			// description; billed quantity; remark, and counts it. The remark is the line's own
			// remark, or for product lines the size, finishing method and, for line type 1, the
			// changes column.
			String remark = "";
			if (invoiceLine.getRemark() != null){
				remark = invoiceLine.getRemark();
			}else if (invoiceLine instanceof InvoiceLineProduct){
				InvoiceLineProduct ilp = (InvoiceLineProduct) invoiceLine;
				if (ilp.getSizeDefinition() != null){
					remark = remark + " "+ res.getString("msgSize") + ilp.getSizeDefinition().getCode();
				}
				if (ilp.getFinishingMethod() != null){
					remark = remark + " " + res.getString("msgFinMeth") + ilp.getFinishingMethod().getCode();
				}
				// changes per invoice line
				if (invoiceLine.getInvoiceLineType().getID()==1L){
					if (ilp.getInvoiceQtyColumn()!=0){
						remark = remark + " "+ res.getString("msgChanges") + ilp.getInvoiceQtyColumn();	
					}
				}
			}
					
			String type = invoiceLine.getInvoiceLineType().getFactoryDescription();
			addToLog(logMissingPrices, 
					invoiceHeader.getCustomer().getNumber()+";"+
					type+";"+
					invoiceLine.getLineNumber()+";"+ 
					invoiceLine.getCode()+";"+ 
					invoiceLine.getDescription()+";"+
					invoiceLine.getBilledQty()+";"+ 
					remark					
					,3);
			
			noOfMissingPrices = noOfMissingPrices + 1;

			// For document types 4 and 5 a missing price is set to 0
			if (invoiceHeader.getDocumentType()==4 || invoiceHeader.getDocumentType()==5){ 
				// After this the line no longer carries -999, so it is logged and counted only
				// once; its amount is not recomputed here.
				invoiceLine.setPrice(0);
			}
		}
	}

	/**
	 * Process invoice lines per delivered piece charged
	 * calculates the lines in invoice lines activities
	 * cost center report lines and cost center invoice lines
	 */
	protected void processPerDelPieceChargedInvLines(ArrayList invoiceLines, ArrayList ccReportLines, ArrayList ccInvoiceLines, 
		ArrayList invLineActivities, BusinessUnit processBU_forInvoiceLine){
		// Aggregates already built invoice lines into three totals: activities per processing
		// business unit and week, report lines per cost center and week, and invoice lines per
		// cost center. Activities are recorded without cost center and with amount 0, so they join
		// any activity of the same unit and week. A line without activities contributes its report
		// lines' quantities as activities of its own processing business unit.
		if (invoiceLines == null || invoiceLines.size()==0) return;

		for (Iterator it=invoiceLines.iterator(); it.hasNext();){
			InvoiceLine invoiceLine = (InvoiceLine) it.next();

			ArrayList invoiceLineActivities = invoiceLine.getAllInvoiceLineActivities();
			// invoice line activities
			if (invoiceLineActivities != null && invoiceLineActivities.size()!=0){
				for (Iterator itLines=invoiceLineActivities.iterator(); itLines.hasNext();){
					InvoiceLineActivity ccr = (InvoiceLineActivity) itLines.next();
					// calculate invoice line activities per processing business unit
					insertOrUpdateInvoiceLineActivitiesPerProcBU(invLineActivities, ccr.getProcessingBusinessUnit(), null, ccr.getYear(), ccr.getWeek(), ccr.getBilledQty(), 0.0);
				}	
			}

			ArrayList ccRLines = invoiceLine.getAllCostCenterReportLines();
			// cost center report lines
			if (ccRLines != null && ccRLines.size()!=0){
				for (Iterator itCCRLines=ccRLines.iterator(); itCCRLines.hasNext();){
					CostCenterReport ccr = (CostCenterReport) itCCRLines.next();
					// calculate ccreport lines
					insertOrUpdateCostCenterReport(ccReportLines,
							ccr.getCostCenter(),
							ccr.getYear(),
							ccr.getWeek(),
							ccr.getQuantity());
					// without own activities, the activities are taken from the cost center report lines
					if (invoiceLineActivities == null || invoiceLineActivities.size()==0){
						insertOrUpdateInvoiceLineActivitiesPerProcBU(invLineActivities, invoiceLine.getProcessingBusinessUnit(), 
								null, 
								ccr.getYear(), 
								ccr.getWeek(), 
								ccr.getQuantity(), 
								0.0);
					}
				}	
			}
			
			ArrayList ccILines = invoiceLine.getAllCostCenterInvoiceLines();
			// cost center invoice lines
			if (ccILines != null && ccILines.size()!=0){
				for (Iterator itCCILines=ccILines.iterator(); itCCILines.hasNext();){
					CostCenterInvoiceLine cci = (CostCenterInvoiceLine) itCCILines.next();
					insertOrUpdateCostCenterInvoice(ccInvoiceLines, cci.getCostCenter(), cci.getQuantity());
				}
			}
		}
	}

    //**************************************************************** Per delivery day charges......

    /**
     * Adds one cost center report line unit and one cost center invoice unit for each delivery day
     * of the given cost center. No info about what was delivered is used.
     */
    protected long processPerDelDateChargedInvLines(HashMap deliveryDatesCostCenter, CostCenter costCenter,
            ArrayList costCenterReportLines, ArrayList costCenterInvoiceLines) {

        // Only the map entry of the given cost center counts. Each delivery day in its set adds
        // one unit to that cost center's report line for the day's week and to its invoice line,
        // and the number of units is returned. Keys must be Long. An element is a Date or a
        // DTOPackingNote, so two packing notes on one day count as two units. The loop stops after
        // the cost center's entry.
        long qty = 0;
        for (Iterator it = deliveryDatesCostCenter.keySet().iterator(); it.hasNext();) {
            long costCenterID = (Long) it.next();
            if (costCenterID != costCenter.getID())
                continue;

            HashSet deliveryDays = (HashSet) deliveryDatesCostCenter.get(costCenterID);
            for (Iterator it2 = deliveryDays.iterator(); it2.hasNext();) {
                Object ob = it2.next();
                Date deliveryDate = null;
                if (ob instanceof Date)
                    deliveryDate = (Date) ob;
                else if (ob instanceof DTOPackingNote) {
                    DTOPackingNote dtopacking = (DTOPackingNote) ob;
                    deliveryDate = dtopacking.getDeliveryDate();
                }

                int year = ABSUtil.getYearNumberOfWeek(deliveryDate);
                int week = ABSUtil.getWeekNumber(deliveryDate);

                insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, 1);
                insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, 1);
                qty++;
            }
            break;
        }

        return qty;
    }

    /**
     * Like processPerDelDateChargedInvLines(), but all units go to the first cost center of the map.
     * When ssSpcChargePerDelNot is 1 the given delivery dates are counted, when it is 0 all delivery days
     * of the map are counted.
     */
    protected long processPerDelDateChargedInvLinesNoSplitUp(HashMap deliveryDatesCostCenter, HashSet deliveryDates,
            ArrayList costCenterReportLines, ArrayList costCenterInvoiceLines, ArrayList invoiceLineActivities) {

        long qty = 0;

        // The first key in the HashMap's iteration order becomes the cost center for all units;
        // with several cost centers, which one is taken is not fixed.
        CostCenter costCenter = null;
        for (Iterator it = deliveryDatesCostCenter.keySet().iterator(); it.hasNext();) {
            long costCenterID = (Long) it.next();
            costCenter = new CostCenter(costCenterID);
            break;
        }

        // Setting 1 counts the given delivery dates; setting 0 counts every delivery day of every
        // cost center in the map; any other value counts nothing and returns 0.
        if (ssSpcChargePerDelNot == 1) {
            if (deliveryDates != null) {
                for (Iterator it2 = deliveryDates.iterator(); it2.hasNext();) {
                    Object ob = it2.next();
                    Date deliveryDate = null;
                    if (ob instanceof Date)
                        deliveryDate = (Date) ob;
                    else if (ob instanceof DTOPackingNote) {
                        DTOPackingNote dtopacking = (DTOPackingNote) ob;
                        deliveryDate = dtopacking.getDeliveryDate();
                    }

                    int year = ABSUtil.getYearNumberOfWeek(deliveryDate);
                    int week = ABSUtil.getWeekNumber(deliveryDate);

                    insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, 1);
                    insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, 1);
                    qty++;
                }
            }

            return qty;
        }

        if (ssSpcChargePerDelNot == 0) {
            for (Iterator it = deliveryDatesCostCenter.keySet().iterator(); it.hasNext();) {
                long costCenterID = (Long) it.next();
                HashSet deliveryDays = (HashSet) deliveryDatesCostCenter.get(costCenterID);

                for (Iterator it2 = deliveryDays.iterator(); it2.hasNext();) {
                    Object ob = it2.next();
                    Date deliveryDate = null;
                    if (ob instanceof Date)
                        deliveryDate = (Date) ob;
                    else if (ob instanceof DTOPackingNote) {
                        DTOPackingNote dtopacking = (DTOPackingNote) ob;
                        deliveryDate = dtopacking.getDeliveryDate();
                        // Only packing notes carry a processing business unit, so only they also
                        // add an activity: one unit without cost center for the note's week.
                        insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivities, new BusinessUnit(dtopacking
                                .getProcessBUId()), deliveryDate, 1.0);
                    }

                    int year = ABSUtil.getYearNumberOfWeek(deliveryDate);
                    int week = ABSUtil.getWeekNumber(deliveryDate);

                    insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, 1);
                    insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, 1);
                    qty++;
                }
            }
        }

        return qty;
    }

    /**
     * The same as processPerDelDateChargedInvLinesNoSplitUp only invoicing is based on stops rather than delivery days
     */
    protected long processPerStopInvLines(ArrayList stops, CostCenter costCenter, ArrayList costCenterReportLines, ArrayList costCenterInvoiceLines) {
        long qty = 0;

        // One unit per stop, in the week of its route's driving date, all on the given cost
        // center.
        for (Iterator it = stops.iterator(); it.hasNext();) {
            Stop stop = (Stop) it.next();

            int year = ABSUtil.getYearNumberOfWeek(stop.getRouteControl().getDrivingDate());
            int week = ABSUtil.getWeekNumber(stop.getRouteControl().getDrivingDate());

            insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, 1);
            insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, 1);
            qty++;
        }

        return qty;
    }

    /**
     * Adds one cost center report line unit and one cost center invoice unit for each of the given visitDates
     * and returns the number of visit dates (0 when visitDates is null).
     */
    protected long splitDaysPerWeek(ArrayList visitDates, CostCenter defaultCostCenter, ArrayList costCenterReportLines, ArrayList costCenterInvoiceLines) {
        long qty = 0;

        // Null visit dates give 0; otherwise each date adds one unit to the default cost center in
        // its week.
        if (visitDates == null)
            return 0;

        for (Iterator it = visitDates.iterator(); it.hasNext();) {
            Date visitDate = (Date) it.next();
            int year = ABSUtil.getYearNumberOfWeek(visitDate);
            int week = ABSUtil.getWeekNumber(visitDate);

            insertOrUpdateCostCenterReport(costCenterReportLines, defaultCostCenter, year, week, 1);
            insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, defaultCostCenter, 1);
            qty++;
        }
        return qty;
    }

    //**************************************************************** For the dummy plpc lines helper list

    protected ArrayList getDummyPLPCLinesFromCDNLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans,
            InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, ArrayList cdnLines, ArrayList priceLists, ArrayList discountLists) throws ServerArchipelException {

        ArrayList sizeDefinitions = new ArrayList();

        // Collects the distinct sizes of client delivery note lines that have the line's product
        // and finishing method and were delivered while the product list line was active, then
        // builds the dummy lines for them with price type 1. Returns null when no size is found.
        for (Iterator it = cdnLines.iterator(); it.hasNext();) {
            ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine) it.next();
            if (!plpc.isActive(cdnl.getClientDeliveryNote().getDeliveryDate()))
                continue;

            if (plpc.getProduct().getID() == cdnl.getProduct().getID() && plpc.getFinishingMethod().getID() == cdnl.getFinishingMethod().getID()) {
                if (sizeDefinitions.contains(cdnl.getSizeDefinition()))
                    continue;
                sizeDefinitions.add(cdnl.getSizeDefinition());
            }
        }

        if (sizeDefinitions.size() == 0)
            return null;

        return getDummyPLPCLinesFromSDef(proxyPL, logProcessing, trans, invoiceHeader, plpc, sizeDefinitions, priceLists, discountLists, 1, null);
    }

    protected ArrayList getDummyPLPCLinesFromPN(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader,
            ProductListPerCustomer plpc, ArrayList deliveryNotes, ArrayList priceLists, ArrayList discountLists, int priceType) throws ServerArchipelException {

        // Packing note counterpart: collects distinct sizes of matching packing note lines on
        // notes delivered while the product list line was active. Returns null when the note list
        // is null or no size is found.
        if (deliveryNotes == null)
            return null;

        ArrayList sizeDefinitions = new ArrayList();

        for (Iterator it = deliveryNotes.iterator(); it.hasNext();) {
            PackingNote packingNote = (PackingNote) it.next();
            if (!plpc.isActive(packingNote.getDeliveryDate()))
                continue;

            if (packingNote.getAllPackingNoteLines() == null)
                continue;

            for (Iterator itLines = packingNote.getAllPackingNoteLines().iterator(); itLines.hasNext();) {
                PackingNoteLine pnLine = (PackingNoteLine) itLines.next();
                if (plpc.getProduct().getID() == pnLine.getProduct().getID() && plpc.getFinishingMethod().getID() == pnLine.getFinishingMethod().getID()) {
                    if (sizeDefinitions.contains(pnLine.getSizeDefinition()))
                        continue;
                    sizeDefinitions.add(pnLine.getSizeDefinition());
                }
            }
        }

        if (sizeDefinitions.size() == 0)
            return null;

        return getDummyPLPCLinesFromSDef(proxyPL, logProcessing, trans, invoiceHeader, plpc, sizeDefinitions, priceLists, discountLists, priceType, null);
    }

    protected ArrayList getDummyPLPCLinesFromSDL_NeglectPrices(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans,
            InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, ArrayList stdDelLines, ArrayList helperDates) throws ServerArchipelException {

        // Collects the distinct sizes of standard delivery lines with the same product and
        // finishing method that are active on at least one helper date, and returns a copy of the
        // product list line for each, ignoring prices. Unlike getDummyPLPCLinesFromSDef, no price
        // comparison filters them, so the product list line's own size gets a copy too.
        ArrayList sizeDefinitions = new ArrayList();

        for (Iterator it = stdDelLines.iterator(); it.hasNext();) {
            StandardDeliveryLine stdDelLine = (StandardDeliveryLine) it.next();

            for (Iterator itHelperDates = helperDates.iterator(); itHelperDates.hasNext();) {
                Date date = (Date) itHelperDates.next();

                if (stdDelLine.isActive(date))
                    if (plpc.getProduct().getID() == stdDelLine.getProductListPerDistrPoint().getProduct().getID()
                            && plpc.getFinishingMethod().getID() == stdDelLine.getProductListPerDistrPoint().getFinishingMethod().getID()) {
                        if (sizeDefinitions.contains(stdDelLine.getProductListPerDistrPoint().getSizeDefinition()))
                            continue;
                        sizeDefinitions.add(stdDelLine.getProductListPerDistrPoint().getSizeDefinition());
                    }
            }
        }

        if (sizeDefinitions.size() == 0)
            return null;

        ArrayList dummyPLPCs = new ArrayList();
        for (Iterator it = sizeDefinitions.iterator(); it.hasNext();) {
            SizeDefinition sDef = (SizeDefinition) it.next();

            ProductListPerCustomer dummyPLPC = (ProductListPerCustomer) plpc.makeCopy();
            dummyPLPC.setSizeDefinition(sDef);

            loadSizeDefinitionFromList(trans, dummyPLPC.getSizeDefinition());
            updateStrDescription(dummyPLPC.getSizeDefinition(), invoiceHeader.getCustomer().getLanguage());

            dummyPLPCs.add(dummyPLPC);
        }

        return dummyPLPCs;
    }

    protected ArrayList getDummyPLPCLinesFromSDL_NeglectPricesAndDates(Transaction trans, InvoiceHeader invoiceHeader, ProductListPerCustomer plpc,
            ArrayList stdDelLines) throws ServerArchipelException {

        // Takes the size of every standard delivery line, checking neither product, finishing
        // method nor dates. Returns one copy per distinct size, with the customer's processing
        // business unit for the product.
        ArrayList dummyPLPCs = new ArrayList();
        ArrayList sizeDefinitions = new ArrayList();

        for (Iterator it = stdDelLines.iterator(); it.hasNext();) {
            StandardDeliveryLine stdDelLine = (StandardDeliveryLine) it.next();

            if (sizeDefinitions.contains(stdDelLine.getProductListPerDistrPoint().getSizeDefinition()))
                continue;
            sizeDefinitions.add(stdDelLine.getProductListPerDistrPoint().getSizeDefinition());

            ProductListPerCustomer dummyPLPC = (ProductListPerCustomer) plpc.makeCopy();
            dummyPLPC.setSizeDefinition(stdDelLine.getProductListPerDistrPoint().getSizeDefinition());
            dummyPLPC.setProcessBU_ID(pdCustomerActivities.getProcessBUForProduct(trans, invoiceHeader.getCustomer().getID(), plpc.getProduct().getID()));
            loadSizeDefinitionFromList(trans, dummyPLPC.getSizeDefinition());
            updateStrDescription(dummyPLPC.getSizeDefinition(), invoiceHeader.getCustomer().getLanguage());

            dummyPLPCs.add(dummyPLPC);
        }

        return dummyPLPCs;
    }

    protected ArrayList getDummyPLPCLinesFromSQ(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader,
            ProductListPerCustomer plpc, ArrayList sqLines, ArrayList priceLists, ArrayList discountLists, int priceType, ArrayList allPlpcs) throws ServerArchipelException {

        // Collects distinct sizes of item and maximum-item records with the product list line's
        // product and finishing method. Sizes already covered by a product list line of the same
        // customer in allPlpcs are skipped, and records without product, size or finishing method
        // are ignored.
        if (sqLines == null)
            return null;

        ArrayList sizeDefinitions = new ArrayList();

        for (Iterator it = sqLines.iterator(); it.hasNext();) {
            Product product = null;
            SizeDefinition size = null;
            FinishingMethod finMeth = null;

            Object elem = it.next();
            if (elem instanceof SQItemInCirculation) {
                product = ((SQItemInCirculation) elem).getProduct();
                size = ((SQItemInCirculation) elem).getSizeDefinition();
                finMeth = ((SQItemInCirculation) elem).getFinishingMethod();
            }
            if (elem instanceof SQMaxItemInCirculation) {
                product = ((SQMaxItemInCirculation) elem).getProduct();
                size = ((SQMaxItemInCirculation) elem).getSizeDefinition();
                finMeth = ((SQMaxItemInCirculation) elem).getFinishingMethod();
            }

            if (product == null || size == null || finMeth == null)
                continue;

            if (plpc.getProduct().getID() == product.getID() && plpc.getFinishingMethod().getID() == finMeth.getID()) {
                if (sizeDefinitions.contains(size))
                    continue;
                if (belongToPLPCCollection(allPlpcs, plpc.getCustomer(), product, size, finMeth))
                    continue;

                sizeDefinitions.add(size);
            }
        }

        if (sizeDefinitions.size() == 0)
            return null;

        return getDummyPLPCLinesFromSDef(proxyPL, logProcessing, trans, invoiceHeader, plpc, sizeDefinitions, priceLists, discountLists, priceType, allPlpcs);
    }

    protected ArrayList getDummyPLPCLinesFromSQSet(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader,
            ProductListPerCustomer plpc, ArrayList sqLines, int changesPerWeek, ArrayList priceLists, ArrayList discountLists, int priceType) throws ServerArchipelException {

        // Collects distinct sizes of sets with the same product and finishing method, and prices
        // them as changes-per-week lines.
        ArrayList sizeDefinitions = new ArrayList();

        for (Iterator it = sqLines.iterator(); it.hasNext();) {
            SQSetInCirculation sqSetInCirculation = (SQSetInCirculation) it.next();

            if (plpc.getProduct().getID() == sqSetInCirculation.getProduct().getID()
                    && plpc.getFinishingMethod().getID() == sqSetInCirculation.getFinishingMethod().getID()) {
                if (sizeDefinitions.contains(sqSetInCirculation.getSizeDefinition()))
                    continue;
                sizeDefinitions.add(sqSetInCirculation.getSizeDefinition());
            }
        }

        if (sizeDefinitions.size() == 0)
            return null;

        return getDummyPLPCLinesFromSDefCW(proxyPL, logProcessing, trans, invoiceHeader, plpc, changesPerWeek, sizeDefinitions, priceLists, discountLists);
    }

    protected ArrayList getDummyPLPCLinesFromSDef(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader,
            ProductListPerCustomer plpc, ArrayList sizeDefinitions, ArrayList priceLists, ArrayList discountLists, int priceType, ArrayList allPlpcs) throws ServerArchipelException {

        // Builds a copy of the product list line for each size and keeps it only when the price or
        // discount found for that size at the invoice end date does not come from the original
        // line. Customer wash prices and discounts count as different when they belong to another
        // product list line; customer rent prices only when that other line is also in allPlpcs.
        // Sales and general prices count when their size differs. General discounts count only
        // when sizes differ and the original size is "*". A size with neither price nor discount
        // gets no copy.
        ArrayList dummyPLPCs = new ArrayList();
        for (Iterator it = sizeDefinitions.iterator(); it.hasNext();) {
            SizeDefinition sDef = (SizeDefinition) it.next();

            ProductListPerCustomer dummyPLPC = (ProductListPerCustomer) plpc.makeCopy();
            dummyPLPC.setSizeDefinition(sDef);

            GenericPrice gp = pdPrices.findPrice(trans, priceType, priceLists, dummyPLPC, invoiceHeader.getEndDate());
            GenericDiscount gd = pdPrices.findDiscount(trans, priceType, discountLists, dummyPLPC, invoiceHeader.getEndDate());

            boolean bDifferent = false;
            if (gp != null) {
                if (gp instanceof CustomerRentPrice) {
                    CustomerRentPrice price = (CustomerRentPrice) gp;
                    bDifferent = !(price.getProductListPerCustomer().getID() == plpc.getID()) && allPlpcs != null && allPlpcs.contains(price.getProductListPerCustomer());
                }
                else if (gp instanceof CustomerWashPrice) {
                    CustomerWashPrice price = (CustomerWashPrice) gp;
                    bDifferent = !(price.getProductListPerCustomer().getID() == plpc.getID());
                }
                else if (gp instanceof CustomerSalesPrice) {
                    CustomerSalesPrice price = (CustomerSalesPrice) gp;
                    bDifferent = !(price.getSizeDefinition().getID() == plpc.getSizeDefinition().getID());
                }
                else if (gp instanceof GeneralRentPrice) {
                    GeneralRentPrice price = (GeneralRentPrice) gp;
                    bDifferent = !(price.getSizeDefinition().getID() == plpc.getSizeDefinition().getID());
                }
                else if (gp instanceof GeneralWashPrice) {
                    GeneralWashPrice price = (GeneralWashPrice) gp;
                    bDifferent = !(price.getSizeDefinition().getID() == plpc.getSizeDefinition().getID());
                }
                else if (gp instanceof GeneralSalesPrice) {
                    GeneralSalesPrice price = (GeneralSalesPrice) gp;
                    bDifferent = !(price.getSizeDefinition().getID() == plpc.getSizeDefinition().getID());
                }
            }
            if (!bDifferent && gd != null) {
                if (gd instanceof CustomerRentDiscount) {
                    CustomerRentDiscount price = (CustomerRentDiscount) gd;
                    bDifferent = !(price.getProductListPerCustomer().getID() == plpc.getID());
                }
                else if (gd instanceof CustomerWashDiscount) {
                    CustomerWashDiscount price = (CustomerWashDiscount) gd;
                    bDifferent = !(price.getProductListPerCustomer().getID() == plpc.getID());
                }
                else if (gd instanceof GeneralRentDiscount) {
                    GeneralRentDiscount price = (GeneralRentDiscount) gd;
                    bDifferent = !(price.getSizeDefinition().getID() == plpc.getSizeDefinition().getID()) && "*".equals(plpc.getSizeDefinition().getCode());
                }
                else if (gd instanceof GeneralWashDiscount) {
                    GeneralWashDiscount price = (GeneralWashDiscount) gd;
                    bDifferent = !(price.getSizeDefinition().getID() == plpc.getSizeDefinition().getID()) && "*".equals(plpc.getSizeDefinition().getCode());
                }
            }

            // The kept copy carries the found price and discount as its current values, and its
            // size is loaded and translated.
            if (bDifferent) {
                dummyPLPC.setCurrentPrice(priceType, gp);
                dummyPLPC.setCurrentDiscount(priceType, gd);

                loadSizeDefinitionFromList(trans, dummyPLPC.getSizeDefinition());
                updateStrDescription(dummyPLPC.getSizeDefinition(), invoiceHeader.getCustomer().getLanguage());
                dummyPLPCs.add(dummyPLPC);
            }
        }

        return dummyPLPCs;
    }

	
	/**
	 * Key of three longs. equals compares all three and returns false for null or other types.
	 * hashCode hashes the concatenated decimal strings, so (1, 23, 4) and (12, 3, 4) share a hash
	 * but stay distinct keys.
	 */
	protected static class KeyFrom3Longs{
		long long1;
		long long2;
		long long3;
		public KeyFrom3Longs(long long1, long long2, long long3){
			this.long1 = long1;
			this.long2 = long2;
			this.long3 = long3;
		}
		public boolean equals(Object obj){
			try {
				KeyFrom3Longs key = (KeyFrom3Longs) obj;
				if (key == null)
					return false;
				return key.long1 == long1 && key.long2 == long2 && key.long3 == long3;
			} catch (ClassCastException cce){
				return false;
			}
		}
		public int hashCode(){
			return ( "" + long1 + long2 + long3).hashCode();
		}
	}

	
	/**
	 * Gets all created dummy PLPC lines from the sizedefinition with changes per week
	 * @param proxyPL
	 * @param logProcessing
	 * @param trans
	 * @param invoiceHeader
	 * @param plpc
	 * @param changesPerWeek
	 * @param sizeDefinitions
	 * @param priceLists
	 * @param discountLists
	 * @return List (ArrayList) of dummyPlpc (dummyPlpc with correct sizedefinition)
	 * @throws ServerArchipelException
	 */
	protected ArrayList getDummyPLPCLinesFromSDefCW(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, 
			int changesPerWeek, ArrayList sizeDefinitions, ArrayList priceLists, ArrayList discountLists) throws ServerArchipelException {
		// Changes-per-week counterpart of getDummyPLPCLinesFromSDef for price type 2. The price is
		// the changes-per-week price of each size at the invoice end date, honouring
		// setPricePerChange. A copy is kept when that price belongs to another customer line or
		// carries another size, or, failing that, when the discount does.
		ArrayList dummyPLPCs = new ArrayList();
		Iterator it = sizeDefinitions.iterator();
		while (it.hasNext()){
			SizeDefinition sDef = (SizeDefinition) it.next();
			ProductListPerCustomer dummyPLPC = (ProductListPerCustomer) plpc.makeCopy();
			dummyPLPC.setSizeDefinition(sDef);
			GenericPrice gp = pdPrices.findChangesPerWeekPrice(trans, 2, changesPerWeek, invoiceHeader.getCustomer().getID(), plpc.getProduct().getID()
					, sDef.getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getEndDate(),false,this.setPricePerChange);
			GenericDiscount gd = pdPrices.findDiscount(trans, 2, discountLists, dummyPLPC, invoiceHeader.getEndDate());
			
			boolean bDifferent = false;
			if (gp != null){
				if (gp instanceof CustomerRentPrice){
					CustomerRentPrice price = (CustomerRentPrice) gp;
					bDifferent = price.getProductListPerCustomer().getID() != plpc.getID();
				} else if (gp instanceof GeneralRentPrice){
					GeneralRentPrice price = (GeneralRentPrice) gp;
					bDifferent = price.getSizeDefinition().getID() != plpc.getSizeDefinition().getID(); 
				}
			}
			if (!bDifferent && gd != null){
				if (gd instanceof CustomerRentDiscount){
					CustomerRentDiscount price = (CustomerRentDiscount) gd;
					bDifferent = price.getProductListPerCustomer().getID() != plpc.getID();
				} else if (gd instanceof GeneralRentDiscount){
					GeneralRentDiscount price = (GeneralRentDiscount) gd;
					bDifferent = price.getSizeDefinition().getID() != plpc.getSizeDefinition().getID(); 
				}
			}			
			if (bDifferent){
				dummyPLPC.setCurrentPrice(2,gp);
				dummyPLPC.setCurrentDiscount(2,gd);
				loadSizeDefinitionFromList(trans,dummyPLPC.getSizeDefinition());
				updateStrDescription(dummyPLPC.getSizeDefinition(), invoiceHeader.getCustomer().getLanguage());
				dummyPLPCs.add(dummyPLPC);
			}
		}
		return dummyPLPCs;
	}

	protected void writeLogMissingPricesInvoiceJob(ScheduledProcessLogFile logMissingPrices, InvoiceHeader invoiceHeader, InvoiceLine invoiceLine) throws IOException {
		// Job variant of writeLogMissingPrices. For lines with the -999 price it logs line number;
		// type; debtor number; customer number; product; size; finishing method, counts the line,
		// and sets the price to 0 for document types 4 and 5.
		String size = "";
		String fm = "";
		String product = "";
		if (invoiceLine.getPrice() == -999){
			if (invoiceLine instanceof InvoiceLineProduct){
				InvoiceLineProduct ilp = (InvoiceLineProduct) invoiceLine;
				if (ilp.getSizeDefinition() != null)
					size = ilp.getSizeDefinition().getCode();
				if (ilp.getFinishingMethod() != null)
					fm = ilp.getFinishingMethod().getCode();
				if (ilp.getProduct() != null)
					product = ilp.getProduct().getCode();
			}
			String type = invoiceLine.getInvoiceLineType().getFactoryDescription();
			addToLog(logMissingPrices, invoiceLine.getLineNumber() + ";" + type + ";" + invoiceHeader.getDebtor().getNumber() +
					";" + invoiceHeader.getCustomer().getNumber() + ";" + product + ";" + size + ";" + fm + ";", 3);
			noOfMissingPrices++;
			if (invoiceHeader.getDocumentType() == 4 || invoiceHeader.getDocumentType() == 5)
				invoiceLine.setPrice(0);
		}
	}

	protected GenericPrice getRentPriceFuture(Transaction trans, ProductListPerCustomer plpc,
			InvoiceHeader invoiceHeader, ArrayList priceLists, int frequency) throws ServerArchipelException {
		// Finds the type 2 price valid for the next period, limited by the invoice end date, and
		// stores it as the line's current price. The returned price is adjusted: for frequency 115
		// through transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly with 4.33, and
		// for 112 with the coefficient of a customer rent price, or else the customer's contract
		// coefficient (1 when that is 0). The returned price object itself is changed. A billing
		// method of 0 is set to 3 and stays so. Null price lists give null.
		if (priceLists == null)
			return null;
		double price = -999;
		int savBillingMethod = plpc.getBillingMethod();
		if (savBillingMethod == 0)
			plpc.setBillingMethod(3);
		GenericPrice gPrice = null;
		// Lines priced by rent frequency, or of merchandise type 2 with billing method 1 and
		// changes per week, use the changes-per-week search. That search is keyed by rent type and
		// frequency, or by type 2 and number of washes.
		if (plpc.isRentPriceFrequency() || (plpc.getProduct().getTypeOfMerchandise() == 2 && plpc.getBillingMethod() == 1 && plpc.isChangesPerWeek())) {
			gPrice = pdPrices.findChangesPerWeekFuturePrice(trans, plpc.isRentPriceFrequency() ? plpc.getRentType(hasUnderUse): 2, 
					plpc.isRentPriceFrequency() ? frequency : plpc.getNumberWashesSpecialTreatment(), 
					invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
					invoiceHeader.getNextPeriodEndDate(), priceLists, invoiceHeader.getEndDate());
			plpc.setCurrentPrice(2, gPrice);
		} else {
			gPrice = pdPrices.findFuturePrice(trans, 2, priceLists, plpc, invoiceHeader.getNextPeriodEndDate(), false, invoiceHeader.getEndDate());
			plpc.setCurrentPrice(2, gPrice);
		}
		double coef = invoiceHeader.getCustomer().getContractCoefficient() == 0 ? 1 : invoiceHeader.getCustomer().getContractCoefficient();
		if (gPrice != null){
			price = gPrice.getPrice();
			if (invoiceHeader.getInvoiceFrequency().getID() == 115L)
				price = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(price, invoiceHeader, 4.33);
			else if (invoiceHeader.getInvoiceFrequency().getID() == 112L){
				if (gPrice instanceof CustomerRentPrice)
					coef = ((CustomerRentPrice) gPrice).getCoefficient();
				price = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(price, invoiceHeader, coef);
			}
			gPrice.setPrice(price);
		}
		return gPrice;
	}

	protected double getRentPriceInFuture(Transaction trans, ProductListPerCustomer plpc,
			InvoiceHeader invoiceHeader, ArrayList priceLists, int frequency) throws ServerArchipelException {
		// Same search and adjustment as getRentPriceFuture, but returns the number: -999 when
		// there is no price or no price lists. The found price object is left unchanged.
		if (priceLists == null)
			return -999;
		double price = -999;
		int savBillingMethod = plpc.getBillingMethod();
		if (savBillingMethod == 0)
			plpc.setBillingMethod(3);
		GenericPrice gPrice = null;
		if (plpc.isRentPriceFrequency() || (plpc.getProduct().getTypeOfMerchandise() == 2 && plpc.getBillingMethod() == 1 && plpc.isChangesPerWeek())) {
			gPrice = pdPrices.findChangesPerWeekFuturePrice(trans, plpc.isRentPriceFrequency() ? plpc.getRentType(this.hasUnderUse): 2, 
					plpc.isRentPriceFrequency() ? frequency : plpc.getNumberWashesSpecialTreatment(), 
					invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
					invoiceHeader.getNextPeriodEndDate(), priceLists, invoiceHeader.getEndDate());
			plpc.setCurrentPrice(2, gPrice);
		} else {
			gPrice = pdPrices.findFuturePrice(trans, 2, priceLists, plpc, invoiceHeader.getNextPeriodEndDate(), false, invoiceHeader.getEndDate());
			plpc.setCurrentPrice(2, gPrice);
		}
		double coef = invoiceHeader.getCustomer().getContractCoefficient() == 0 ? 1 : invoiceHeader.getCustomer().getContractCoefficient();
		if (gPrice != null){
			price = gPrice.getPrice();
			if (invoiceHeader.getInvoiceFrequency().getID() == 115L)
				price = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(price, invoiceHeader, 4.33);
			else if (invoiceHeader.getInvoiceFrequency().getID() == 112L){
				if (gPrice instanceof CustomerRentPrice)
					coef = ((CustomerRentPrice) gPrice).getCoefficient();
				price = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(price, invoiceHeader, coef);
			}
		}
		return price;
	}

	protected boolean belongToPLPCCollection(ArrayList allPlpcs, Customer customer, Product product, SizeDefinition size, FinishingMethod finMeth) {
		// Returns true when a line in the list has the same customer, product, size and finishing
		// method by equals; false for a null or empty list.
		if (allPlpcs != null && allPlpcs.size() > 0){
			Iterator itPLPCs = allPlpcs.iterator();
			while (itPLPCs.hasNext()){
				ProductListPerCustomer plpc = (ProductListPerCustomer) itPLPCs.next();
				if (plpc.getCustomer().equals(customer) && plpc.getProduct().equals(product) && plpc.getSizeDefinition().equals(size) && 
						plpc.getFinishingMethod().equals(finMeth)){
					return true;
				}
			}
			return false;
		} else 
			return false;
	}

	private void reorder(ArrayList cc) {
		// Sorts the list in place with repeated passes, swapping two lines when the earlier one
		// has a smaller week and a year not after the later one, until a pass makes no swap.
		// Within one year this puts later weeks first, so weeks 2, 5, 3 become 5, 3, 2, and the
		// removal loops consume the most recent weeks first. Pairs whose earlier line has a later
		// year are never swapped.
		boolean isnotdoneyet = true;
		int size = cc.size();
		while (isnotdoneyet == true){
			isnotdoneyet = false;
			for (int i = 0; i < size-1; i++){
				for (int j = (i+1); j < size; j++){
					CostCenterReport costReportInfo = ((CostCenterReport) cc.get(i));
					int year = costReportInfo.getYear();
					int week = costReportInfo.getWeek();
					
					CostCenterReport costReportInfoForComparation = ((CostCenterReport) cc.get(j));
					int yearForComparation = costReportInfoForComparation.getYear();
					int weekForComparation = costReportInfoForComparation.getWeek();
					if ((week < weekForComparation) && (year <= yearForComparation)){
						cc.set(i, costReportInfoForComparation);
						cc.set(j, costReportInfo);
						isnotdoneyet = true;
					}
				}
			}
			
		}
		
	}

	private void reorderILA(ArrayList ilA_s) {
		// Same in-place ordering as reorder, applied to invoice line activities.
		boolean isnotdoneyet = true;
		int size = ilA_s.size();
		while (isnotdoneyet == true){
			isnotdoneyet = false;
			for (int i = 0; i < size-1; i++){
				for (int j = (i+1); j < size; j++){
					InvoiceLineActivity ilA = ((InvoiceLineActivity) ilA_s.get(i));
					int year = ilA.getYear();
					int week = ilA.getWeek();
					
					InvoiceLineActivity ilA_ForComparation = ((InvoiceLineActivity) ilA_s.get(j));
					int yearForComparation = ilA_ForComparation.getYear();
					int weekForComparation = ilA_ForComparation.getWeek();
					if ((week < weekForComparation) && (year <= yearForComparation)){
						ilA_s.set(i, ilA_ForComparation);
						ilA_s.set(j, ilA);
						isnotdoneyet = true;
					}
				}
			}
			
		}
		
	}

	protected ArrayList extractCostCenterReport(ArrayList ar, long costCenterID) {
		// Returns the report lines of one cost center ID as a new list, possibly empty; null when
		// the input is null or empty.
		if (ar != null && ar.size() > 0){
			Iterator it = ar.iterator();
			ArrayList result = new ArrayList();
			while (it.hasNext()){
				CostCenterReport costReportInfo = ((CostCenterReport) it.next());
				if (costReportInfo.getCostCenter().getID() == costCenterID)
					result.add(costReportInfo);
			}
			return result;
		}
		return null;		
	}

	protected ArrayList extractCostCenterInvoice(ArrayList ar, long costCenterID) {
		if (ar != null && ar.size() > 0){
			Iterator it = ar.iterator();
			ArrayList result = new ArrayList();
			while (it.hasNext()){
				CostCenterInvoiceLine costCenterInvoiceLine = ((CostCenterInvoiceLine) it.next());
				if (costCenterInvoiceLine.getCostCenter().getID() == costCenterID)
					result.add(costCenterInvoiceLine);
			}
			return result;
		}
		return null;		
	}

	protected ArrayList extractILA_basedOnCostCenter(ArrayList ar, long costCenterID) {
		// Activities without a cost center are left out.
		if (ar != null && ar.size() > 0){
			Iterator it = ar.iterator();
			ArrayList result = new ArrayList();
			while (it.hasNext()){
				InvoiceLineActivity iLA = ((InvoiceLineActivity) it.next());
				if (iLA.getCostCenter() != null){
					if (iLA.getCostCenter().getID() == costCenterID){
						result.add(iLA);
					}
				}
			}
			return result;
		}
		return null;		
	}

	protected double getRentPriceAtDate(Transaction trans, ProductListPerCustomer plpc,
			InvoiceHeader invoiceHeader, ArrayList priceLists, int frequency) throws ServerArchipelException {
		// Finds the type 2 price valid at the next period's start date, with no end limit, and
		// adjusts it for frequencies 115 and 112 as getRentPriceFuture does. The line's current
		// price is not set. Returns -999 when there are no price lists or no price.
		if (priceLists == null)
			return -999;
		double price = -999;
		int savBillingMethod = plpc.getBillingMethod();
		if (savBillingMethod == 0)
			plpc.setBillingMethod(3);
		GenericPrice gPrice = null;
		if (plpc.isRentPriceFrequency() || (plpc.getProduct().getTypeOfMerchandise() == 2 && plpc.getBillingMethod() == 1 && plpc.isChangesPerWeek())) {
			gPrice = pdPrices.findChangesPerWeekFuturePrice(trans, plpc.isRentPriceFrequency() ? plpc.getRentType(hasUnderUse): 2, 
					plpc.isRentPriceFrequency() ? frequency : plpc.getNumberWashesSpecialTreatment(), 
					invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
					invoiceHeader.getNextPeriodStartDate(), priceLists, null);
		} else {
			gPrice = pdPrices.findFuturePrice(trans, 2, priceLists, plpc, invoiceHeader.getNextPeriodStartDate(), false, null);
		}
		double coef = invoiceHeader.getCustomer().getContractCoefficient() == 0 ? 1 : invoiceHeader.getCustomer().getContractCoefficient();
		if (gPrice != null){
			price = gPrice.getPrice();
			if (invoiceHeader.getInvoiceFrequency().getID() == 115L)
				price = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(price, invoiceHeader, 4.33);
			else if (invoiceHeader.getInvoiceFrequency().getID() == 112L){
				if (gPrice instanceof CustomerRentPrice)
					coef = ((CustomerRentPrice) gPrice).getCoefficient();
				price = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(price, invoiceHeader, coef);
			}
		}
		return price;
	}

	protected InvoiceLineExcessAmount createExcessAmountInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader,
			String code, String description,	long processBU_ID, ClientBillingInfo cbi, double cappedAmount, long customerID) {
		// Builds an excess amount line with zero quantity, price and amount, so fillInvoiceLine
		// puts it on the header only in its zero-line cases. It is invoiced to the customer when
		// invoiceAppendExcessAmounts is 0, otherwise to the insurance company of the billing info,
		// which must then be set.
		InvoiceLineExcessAmount invoiceLine = new InvoiceLineExcessAmount();
		fillInvoiceLine(proxyPL, logProcessing, invoiceLine, invoiceLineType,
		invoiceHeader, code, description, 0, 0, 0, 0, true, 1, "");
		invoiceLine.setInvoiceTo(cbi.getInvoiceAppendExcessAmounts());
		invoiceLine.setInvoiceCustomer(new Customer(cbi.getInvoiceAppendExcessAmounts() == 0 ? customerID : cbi.getInsuranceCompany().getID()));
		invoiceLine.setInsurancePolicyNumber(cbi.getInsurancePolicyNumber());
		invoiceLine.setCustomerInvoiceLineID(-999L);
		invoiceLine.setInvoicedToCustomer(false);
		invoiceLine.setCappedAmount(cappedAmount);
		invoiceLine.setProcessingBusinessUnit(new BusinessUnit(processBU_ID));
		return invoiceLine;
	}

	protected void createInvoiceLineActivitiesPerProcBU(ArrayList invoiceLineActivitiesPerProcBU, InvoiceLine invLine) {
		// Attaches the activities to the line only when there are at least two, and the last
		// activity absorbs the difference between the line amount and their sum. Example: a line
		// of 10.00 with activities of 3.33, 3.33 and 3.33 gets 3.34 on the last.
		if (invoiceLineActivitiesPerProcBU != null && invoiceLineActivitiesPerProcBU.size() >= 2){
			Iterator it = invoiceLineActivitiesPerProcBU.iterator();
			InvoiceLineActivity ilA = null;
			double sumAmount = 0;
			while (it.hasNext()){
				ilA = (InvoiceLineActivity) it.next();
				sumAmount += ilA.getAmount();
				ilA.setInvoiceLine(invLine);
			}
			if (ilA != null){
				//voeg rounding differences toe aan laatste regel
				ilA.setAmount(ilA.getAmount() + (invLine.getAmount() - sumAmount));
			}
			invLine.setAllInvoiceLineActivities(invoiceLineActivitiesPerProcBU);
		}
	}

	protected double processCostCenterReportPerWeek(ArrayList costCenterLines, int week, int year){
		// Sums the quantities of report lines in one week and year; note that the parameters come
		// in the order week, then year.
		double quantity= 0;
		Iterator it = costCenterLines.iterator();
		while (it.hasNext()){
			CostCenterReport costReportInfo = ((CostCenterReport) it.next());
			if (costReportInfo.getWeek() == week && costReportInfo.getYear() == year){
				
					quantity += costReportInfo.getQuantity();
				
			}
		}
		return (quantity);
	}
}
