/*
 * Serializable row of a weekly export: ids of the activity, customers, business unit, financial
 * method, invoice frequency, line type, product group, size, turnover group and weighing category,
 * with texts, price, totals and per-week and per-period figures. Built with DTOWeekExport(int
 * weeks) it also holds four double arrays of that length addressed by index; the no-argument
 * constructor leaves them null, so the indexed accessors then throw NullPointerException.
 * Everything else is plain state set by the caller.
 */
package obvatia.bl.billing;

import java.io.Serializable;
import java.util.HashMap;

/**
 * DTOWeekExport.
 */
public class DTOWeekExport implements Serializable {
    private static final long serialVersionUID = 1L;

    private long activityID;
    private double actualPrice;
    private long billToCustID;
    private long buID;
    private String code;
    /**
     * Stored as given; no method here uses it to round actualPrice or the totals.
     */
    private int decimals;
    private long delToCustID;
    private String description;
    private long finMethID;
    private String finMethodCode;
    private String finMethodDescription;
    private long invoiceFreqID;
    private long invoiceLineTypeID;
    /**
     * Separate from the per-week arrays below; nothing keeps this raw map and piecesPerWeek in
     * step, and it is null until set.
     */
    private HashMap piecesWeekSelection;
    private long productGroupID;
    private String sizeCode;
    private String sizeDescription;
    private long sizeID;
    /**
     * Totals are set directly and are not summed from the arrays; filling the weeks does not
     * change them.
     */
    private double totalQty;
    private double totalTurnover;
    private long turnoverGroupID;
    private HashMap turnoverWeekSelection;
    private long weighingCatID;

    /**
     * Leaves all four arrays null, so use it only when the indexed per-week and per-period methods
     * are never called.
     */
    public DTOWeekExport() {
    }

    public long getActivityID() {
        return activityID;
    }

    public void setActivityID(long activityID) {
        this.activityID = activityID;
    }

    public double getActualPrice() {
        return actualPrice;
    }

    public void setActualPrice(double actualPrice) {
        this.actualPrice = actualPrice;
    }

    public long getBillToCustID() {
        return billToCustID;
    }

    public void setBillToCustID(long billToCustID) {
        this.billToCustID = billToCustID;
    }

    public long getBuID() {
        return buID;
    }

    public void setBuID(long buID) {
        this.buID = buID;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getDecimals() {
        return decimals;
    }

    public void setDecimals(int decimals) {
        this.decimals = decimals;
    }

    public long getDelToCustID() {
        return delToCustID;
    }

    public void setDelToCustID(long delToCustID) {
        this.delToCustID = delToCustID;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getFinMethID() {
        return finMethID;
    }

    public void setFinMethID(long finMethID) {
        this.finMethID = finMethID;
    }

    public String getFinMethodCode() {
        return finMethodCode;
    }

    public void setFinMethodCode(String finMethodCode) {
        this.finMethodCode = finMethodCode;
    }

    public String getFinMethodDescription() {
        return finMethodDescription;
    }

    public void setFinMethodDescription(String finMethodDescription) {
        this.finMethodDescription = finMethodDescription;
    }

    public long getInvoiceFreqID() {
        return invoiceFreqID;
    }

    public void setInvoiceFreqID(long invoiceFreqID) {
        this.invoiceFreqID = invoiceFreqID;
    }

    public long getInvoiceLineTypeID() {
        return invoiceLineTypeID;
    }

    public void setInvoiceLineTypeID(long invoiceLineTypeID) {
        this.invoiceLineTypeID = invoiceLineTypeID;
    }

    public HashMap getPiecesWeekSelection() {
        return piecesWeekSelection;
    }

    public void setPiecesWeekSelection(HashMap piecesWeekSelection) {
        this.piecesWeekSelection = piecesWeekSelection;
    }

    public long getProductGroupID() {
        return productGroupID;
    }

    public void setProductGroupID(long productGroupID) {
        this.productGroupID = productGroupID;
    }

    public String getSizeCode() {
        return sizeCode;
    }

    public void setSizeCode(String sizeCode) {
        this.sizeCode = sizeCode;
    }

    public String getSizeDescription() {
        return sizeDescription;
    }

    public void setSizeDescription(String sizeDescription) {
        this.sizeDescription = sizeDescription;
    }

    public long getSizeID() {
        return sizeID;
    }

    public void setSizeID(long sizeID) {
        this.sizeID = sizeID;
    }

    public double getTotalQty() {
        return totalQty;
    }

    public void setTotalQty(double totalQty) {
        this.totalQty = totalQty;
    }

    public double getTotalTurnover() {
        return totalTurnover;
    }

    public void setTotalTurnover(double totalTurnover) {
        this.totalTurnover = totalTurnover;
    }

    public long getTurnoverGroupID() {
        return turnoverGroupID;
    }

    public void setTurnoverGroupID(long turnoverGroupID) {
        this.turnoverGroupID = turnoverGroupID;
    }

    public HashMap getTurnoverWeekSelection() {
        return turnoverWeekSelection;
    }

    public void setTurnoverWeekSelection(HashMap turnoverWeekSelection) {
        this.turnoverWeekSelection = turnoverWeekSelection;
    }

    public long getWeighingCatID() {
        return weighingCatID;
    }

    public void setWeighingCatID(long weighingCatID) {
        this.weighingCatID = weighingCatID;
    }

    /**
     * All four arrays get the same length, the weeks count, so period indexes are bounded by it
     * too; new slots start at 0.0.
     */
    private double[] piecesPerWeek;
    private double[] turnoverPerWeek;
    private double[] piecesPerPeriod;
    private double[] turnoverPerPeriod;

    /**
     * Room for the given number of weeks and periods.
     */
    public DTOWeekExport(int weeks) {
        // A negative count throws NegativeArraySizeException here; 0 gives empty arrays on which
        // every indexed call throws.
        piecesPerWeek = new double[weeks];
        turnoverPerWeek = new double[weeks];
        piecesPerPeriod = new double[weeks];
        turnoverPerPeriod = new double[weeks];
    }

    /**
     * Overwrites the slot rather than adding to it; to accumulate, read with getPiecesPerWeek, add
     * and set again. Valid weeks run from 0 to the count minus one: with new DTOWeekExport(52),
     * week 51 is the last and week 52 throws ArrayIndexOutOfBoundsException.
     */
    public void setPiecesPerWeek(int week, double pieces) {
        piecesPerWeek[week] = pieces;
    }

    public double getPiecesPerWeek(int week) {
        return piecesPerWeek[week];
    }

    /**
     * Same indexing and overwrite rule as setPiecesPerWeek.
     */
    public void setTurnoverPerWeek(int week, double turnover) {
        turnoverPerWeek[week] = turnover;
    }

    public double getTurnoverPerWeek(int week) {
        return turnoverPerWeek[week];
    }

    /**
     * The period index also runs from 0 to weeks minus one; with 13 periods in a 52-week object,
     * slots 13 to 51 simply stay 0.0.
     */
    public void setPiecesPerPeriod(int period, double pieces) {
        piecesPerPeriod[period] = pieces;
    }

    public double getPiecesPerPeriod(int period) {
        return piecesPerPeriod[period];
    }

    /**
     * Overwrites, like the other indexed setters; an index at or past the weeks count throws.
     */
    public void setTurnoverPerPeriod(int period, double turnover) {
        turnoverPerPeriod[period] = turnover;
    }

    public double getTurnoverPerPeriod(int period) {
        return turnoverPerPeriod[period];
    }
}
