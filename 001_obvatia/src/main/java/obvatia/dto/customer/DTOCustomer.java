/*
 * Reduces a customer to id, number, names, flags and currency. It also holds code and description
 * views of the default business unit and the service team. Currency and depositStockAllowed can be
 * set only through the full constructor. The other fields have setters.
 */
package obvatia.dto.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;
import obvatia.dto.DTOCodeDesc;

public class DTOCustomer extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private String name;
    private String legalName;
    private long number;
    private boolean active;
    /**
     * An int whose values are not interpreted in this class.
     */
    private int poRequired;
    /**
     * Holds code and description only, not the full business unit.
     */
    private DTOCodeDesc dtoDefaultBU;
    private DTOCodeDesc dtoServiceTeam;
    private Currency currency;
    private boolean depositStockAllowed;

    /**
     * All other fields stay 0, false or null, and currency and depositStockAllowed cannot be set
     * later.
     */
    public DTOCustomer(long id) {
        super(id);
    }

    /**
     * legalName, active, poRequired and the two code views are left for their setters.
     */
    public DTOCustomer(long id, long number, String name, Currency currency, boolean depositStockAllowed) {
        super(id);
        this.number = number;
        this.name = name;
        this.currency = currency;
        this.depositStockAllowed = depositStockAllowed;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLegalName() {
        return legalName;
    }

    public void setLegalName(String legalName) {
        this.legalName = legalName;
    }

    public long getNumber() {
        return number;
    }

    public void setNumber(long number) {
        this.number = number;
    }

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getPoRequired() {
        return poRequired;
    }

    public void setPoRequired(int poRequired) {
        this.poRequired = poRequired;
    }

    public DTOCodeDesc getDTODefaultBU() {
        return dtoDefaultBU;
    }

    public void setDTODefaultBU(DTOCodeDesc dtoDefaultBU) {
        this.dtoDefaultBU = dtoDefaultBU;
    }

    public DTOCodeDesc getDTOServiceTeam() {
        return dtoServiceTeam;
    }

    public void setDTOServiceTeam(DTOCodeDesc dtoServiceTeam) {
        this.dtoServiceTeam = dtoServiceTeam;
    }

    public Currency getCurrency() {
        return currency;
    }

    public boolean getDepositStockAllowed() {
        return depositStockAllowed;
    }

}
