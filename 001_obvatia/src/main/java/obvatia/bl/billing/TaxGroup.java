/*
 * A persistent tax group with a code, description, export code and country, two turnover group
 * links and one dated rate change. The current rate and the rate before it sit in taxRate and
 * oldTaxRate. getActiveTaxRate picks between them by comparing a date with startDateTaxRate, the
 * single-rate form of the per-type arrays in States.
 */
package obvatia.bl.billing;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Country;
import obvatia.util.ABSUtil;

/**
 * TaxGroup entity.
 */
public class TaxGroup extends PersistentObject {
    private static final long serialVersionUID = 1L;

    private String code;
    private Country country;
    private String description;
    private String exportCode;
    /**
     * A second TurnoverGroup reference beside turnoverGroup; each is set on its own.
     */
    private TurnoverGroup notAllocatableTurnoverGroup;
    /**
     * oldTaxRate is returned only for dates before startDateTaxRate; with no start date it is
     * never returned.
     */
    private double oldTaxRate;
    private Date startDateTaxRate;
    private double taxRate;
    /**
     * TurnoverGroup also holds a taxGroup. The two links are set separately, and nothing keeps
     * them pointing at each other.
     */
    private TurnoverGroup turnoverGroup;

    public TaxGroup() {
        super();
    }

    public TaxGroup(long id) {
        super(id);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getExportCode() {
        return exportCode;
    }

    public void setExportCode(String exportCode) {
        this.exportCode = exportCode;
    }

    public TurnoverGroup getNotAllocatableTurnoverGroup() {
        return notAllocatableTurnoverGroup;
    }

    public void setNotAllocatableTurnoverGroup(TurnoverGroup notAllocatableTurnoverGroup) {
        this.notAllocatableTurnoverGroup = notAllocatableTurnoverGroup;
    }

    public double getOldTaxRate() {
        return oldTaxRate;
    }

    public void setOldTaxRate(double oldTaxRate) {
        this.oldTaxRate = oldTaxRate;
    }

    public Date getStartDateTaxRate() {
        return startDateTaxRate;
    }

    public void setStartDateTaxRate(Date startDateTaxRate) {
        this.startDateTaxRate = startDateTaxRate;
    }

    public double getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(double taxRate) {
        this.taxRate = taxRate;
    }

    public TurnoverGroup getTurnoverGroup() {
        return turnoverGroup;
    }

    public void setTurnoverGroup(TurnoverGroup turnoverGroup) {
        this.turnoverGroup = turnoverGroup;
    }

    /**
     * The rate in force on the date: the old rate before the new rate's start date.
     */
    public double getActiveTaxRate(Date date) {
        // Reads through the getters, so a subclass overriding them changes the result. With start
        // D, old 0.06 and new 0.09, a date for which compareSQLDates(date, D) is negative gives
        // 0.06, and D gives 0.09.
        if (date != null && getStartDateTaxRate() != null && ABSUtil.compareSQLDates(date, getStartDateTaxRate()) < 0)
            return getOldTaxRate();
        // Also reached for a null date or no start date, so the current rate is the default.
        return getTaxRate();
    }
}
