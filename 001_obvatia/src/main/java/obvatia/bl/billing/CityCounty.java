/*
 * Persistent city or county with its tax authority code, turnover group and, per tax type, one
 * rate change: a start date with the rate before it and the rate from it on. setTaxRate records a
 * change and getActiveTaxRateValue picks the rate for a date, so a change can be entered before it
 * starts.
 */
package obvatia.bl.billing;

import java.sql.Date;

import obvatia.bl.PersistentObject;
import obvatia.util.ABSUtil;

/**
 * CityCounty entity.
 */
public class CityCounty extends PersistentObject {
    private static final long serialVersionUID = 1L;

    /** Per tax type (1 to 3): the start date of the new rate, the rate before it and the rate from it on. */
    private Date[] startDatesTaxRate = new Date[4];
    /**
     * Indexed directly by tax type; a type outside 0 to 3 throws ArrayIndexOutOfBoundsException.
     * Types never set hold 0.0 rates and a null start date.
     */
    private double[] oldTaxRates = new double[4];
    private double[] newTaxRates = new double[4];

    private String name;
    private String taxAuthorityCode;
    private String taxAuthorityCodeOrName;
    private TurnoverGroup turnoverGroup;

    public CityCounty() {
        super();
    }

    public CityCounty(long id) {
        super(id);
    }

    public CityCounty(long id, String name) {
        this(id);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTaxAuthorityCode() {
        return taxAuthorityCode;
    }

    public void setTaxAuthorityCode(String taxAuthorityCode) {
        this.taxAuthorityCode = taxAuthorityCode;
    }

    public String getTaxAuthorityCodeOrName() {
        return taxAuthorityCodeOrName;
    }

    public void setTaxAuthorityCodeOrName(String taxAuthorityCodeOrName) {
        this.taxAuthorityCodeOrName = taxAuthorityCodeOrName;
    }

    public TurnoverGroup getTurnoverGroup() {
        return turnoverGroup;
    }

    public void setTurnoverGroup(TurnoverGroup turnoverGroup) {
        this.turnoverGroup = turnoverGroup;
    }

    public void setTaxRate(int taxType, Date startDateTaxRate, double oldTaxRate, double newTaxRate) {
        // Overwrites any earlier change for the tax type, so only one change per type is kept.
        startDatesTaxRate[taxType] = startDateTaxRate;
        oldTaxRates[taxType] = oldTaxRate;
        newTaxRates[taxType] = newTaxRate;
    }

    /**
     * The rate of the tax type in force on the date: the old rate before the new rate's start date.
     */
    public double getActiveTaxRateValue(int taxType, Date date) {
        // Example: old 0.05, new 0.06, start date S. A date before S gives 0.05, and S itself or
        // any later date gives 0.06. A null date or a missing start date also gives the new rate.
        if (date != null && startDatesTaxRate[taxType] != null && ABSUtil.compareSQLDates(date, startDatesTaxRate[taxType]) < 0)
            return oldTaxRates[taxType];
        return newTaxRates[taxType];
    }
}
