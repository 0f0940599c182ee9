/*
 * Holds one stop of a route with its packing note, customer, workstation and counts. Every field
 * is set through a setter. Only pnId can be read back here.
 */
package obvatia.dto.billing;

import obvatia.bl.PersistentObject;

public class DTOStopDetailsCGP extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private long pnId;
    private int cgpCount;
    private int cgpManco;
    private int cgpStatus;
    private String city;
    private long customerId;
    private String customerName;
    private long customerNumber;
    private String pnCgpWorkstationDescription;
    private long pnCgpWorkstationId;
    private long pnNumber;
    private int pnOrigin;
    private int pnTotalDeliveredAmount;
    /**
     * Like the fields above, this one has a setter but no getter.
     */
    private int stopNumber;

    public DTOStopDetailsCGP(long id) {
        super(id);
    }

    public long getPnId() {
        return pnId;
    }

    public void setPnId(long pnId) {
        this.pnId = pnId;
    }

    public void setCgpCount(int cgpCount) {
        this.cgpCount = cgpCount;
    }

    public void setCgpManco(int cgpManco) {
        this.cgpManco = cgpManco;
    }

    public void setCgpStatus(int cgpStatus) {
        this.cgpStatus = cgpStatus;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCustomerId(long customerId) {
        this.customerId = customerId;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setCustomerNumber(long customerNumber) {
        this.customerNumber = customerNumber;
    }

    public void setPnCgpWorkstationDescription(String pnCgpWorkstationDescription) {
        this.pnCgpWorkstationDescription = pnCgpWorkstationDescription;
    }

    public void setPnCgpWorkstationId(long pnCgpWorkstationId) {
        this.pnCgpWorkstationId = pnCgpWorkstationId;
    }

    public void setPnNumber(long pnNumber) {
        this.pnNumber = pnNumber;
    }

    public void setPnOrigin(int pnOrigin) {
        this.pnOrigin = pnOrigin;
    }

    public void setPnTotalDeliveredAmount(int pnTotalDeliveredAmount) {
        this.pnTotalDeliveredAmount = pnTotalDeliveredAmount;
    }

    public void setStopNumber(int stopNumber) {
        this.stopNumber = stopNumber;
    }

}
