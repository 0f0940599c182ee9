/*
 * Extends InvoiceHeader with three tax jurisdiction references: a city and a county, both of type
 * CityCounty, and a state. Each is stored in a plain field with a getter and setter. No check is
 * made that they agree with one another.
 */
package obvatia.bl.billing;


/**
 * InvoiceHeaderUS entity.
 */
public class InvoiceHeaderUS extends InvoiceHeader {
    private static final long serialVersionUID = 1L;

    private CityCounty taxCity;
    private CityCounty taxCounty;
    private States taxStates;

    public InvoiceHeaderUS() {
        super();
    }

    public InvoiceHeaderUS(long id) {
        super(id);
    }

    public CityCounty getTaxCity() {
        return taxCity;
    }

    public void setTaxCity(CityCounty taxCity) {
        this.taxCity = taxCity;
    }

    public CityCounty getTaxCounty() {
        return taxCounty;
    }

    public void setTaxCounty(CityCounty taxCounty) {
        this.taxCounty = taxCounty;
    }

    public States getTaxStates() {
        return taxStates;
    }

    public void setTaxStates(States taxStates) {
        this.taxStates = taxStates;
    }
}
