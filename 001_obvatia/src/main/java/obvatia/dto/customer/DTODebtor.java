/*
 * Holds a debtor as its persistent id, debtor number and legal name, all set by the constructor. A
 * billing-info object can be attached afterwards through its own setter.
 */
package obvatia.dto.customer;

import obvatia.bl.PersistentObject;

public class DTODebtor extends PersistentObject {

    private static final long serialVersionUID = 1L;

    /**
     * Stays null until setDTOCustomerBillingInfo is called, because the constructor does not take
     * it.
     */
    private DTOCustomerBillIingInfo dtoCustomerBillingInfo;
    private long number;
    private String legalName;

    public DTODebtor(long id, long number, String legalName) {
        super(id);
        this.number = number;
        this.legalName = legalName;
    }

    public void setDTOCustomerBillingInfo(DTOCustomerBillIingInfo dtoCustomerBillingInfo) {
        this.dtoCustomerBillingInfo = dtoCustomerBillingInfo;
    }

    public long getNumber() {
        return number;
    }

    public void setNumber(long number) {
        this.number = number;
    }

    public String getLegalName() {
        return legalName;
    }

    public void setLegalName(String legalName) {
        this.legalName = legalName;
    }

}
