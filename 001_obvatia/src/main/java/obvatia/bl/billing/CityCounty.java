package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

/**
 * CityCounty entity.
 */
public class CityCounty extends PersistentObject {
    private static final long serialVersionUID = 1L;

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
}
