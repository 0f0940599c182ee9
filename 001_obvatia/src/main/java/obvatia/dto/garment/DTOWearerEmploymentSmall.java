/*
 * Gives a compact view of a wearer's employment on a PersistentObject. It holds the wearer,
 * department, sequence number, codes for function, delivery point, cost center, lockers, garment
 * dispenser and external locker, plus dispense credit and card number. The constructor fills
 * everything except flag, and these values are then only read; flag has a setter alone.
 */
package obvatia.dto.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.Flag;
import obvatia.dto.DTOCode;
import obvatia.dto.DTONumber;

public class DTOWearerEmploymentSmall extends PersistentObject {

    private static final long serialVersionUID = 1L;

    /**
     * Not a constructor argument, so it stays null until setFlag is called.
     */
    private Flag flag;
    private DTOWearer wearer;
    private DTONumber department;
    /**
     * A short, so the caller must narrow an int before passing it to the constructor.
     */
    private short sequenceNumber;
    private DTOCode wearerFunction;
    private DTOCode deliveryPoint;
    private DTONumber distributionPoint;
    private DTOCode costCenter;
    private DTOCode locker;
    private DTOCode lockerDeliveryPoint;
    private DTOCode garmentDispenser;
    private DTOCode garmentDispenserDeliveryPoint;
    /**
     * Kept as a plain int; negative values are not rejected.
     */
    private int dispenseCredit;
    private String cardNumber;
    private DTOCode externalLocker;

    /**
     * Many adjacent arguments share the type DTOCode, so swapping two of them, such as locker and
     * lockerDeliveryPoint, still compiles and silently stores codes in the wrong fields.
     */
    public DTOWearerEmploymentSmall(long id, DTOWearer wearer, DTONumber department, short sequenceNumber, DTOCode wearerFunction, DTOCode deliveryPoint, DTONumber distributionPoint, DTOCode costCenter, DTOCode locker, DTOCode lockerDeliveryPoint, DTOCode garmentDispenser, DTOCode garmentDispenserDeliveryPoint, int dispenseCredit, String cardNumber, DTOCode externalLocker, char dbFlag) {
        super(id);
        this.wearer = wearer;
        this.department = department;
        this.sequenceNumber = sequenceNumber;
        this.wearerFunction = wearerFunction;
        this.deliveryPoint = deliveryPoint;
        this.distributionPoint = distributionPoint;
        this.costCenter = costCenter;
        this.locker = locker;
        this.lockerDeliveryPoint = lockerDeliveryPoint;
        this.garmentDispenser = garmentDispenser;
        this.garmentDispenserDeliveryPoint = garmentDispenserDeliveryPoint;
        this.dispenseCredit = dispenseCredit;
        this.cardNumber = cardNumber;
        this.externalLocker = externalLocker;
        // Hands dbFlag to the inherited setDbFlag after the fields are set; this class keeps no
        // copy of it.
        setDbFlag(dbFlag);
    }

    public void setFlag(Flag flag) {
        this.flag = flag;
    }

    public DTOWearer getWearer() {
        return wearer;
    }

    public DTONumber getDepartment() {
        return department;
    }

    public short getSequenceNumber() {
        return sequenceNumber;
    }

    public DTOCode getWearerFunction() {
        return wearerFunction;
    }

    public DTOCode getDeliveryPoint() {
        return deliveryPoint;
    }

    public DTONumber getDistributionPoint() {
        return distributionPoint;
    }

    public DTOCode getCostCenter() {
        return costCenter;
    }

    public DTOCode getLocker() {
        return locker;
    }

    public DTOCode getLockerDeliveryPoint() {
        return lockerDeliveryPoint;
    }

    public DTOCode getGarmentDispenser() {
        return garmentDispenser;
    }

    public DTOCode getGarmentDispenserDeliveryPoint() {
        return garmentDispenserDeliveryPoint;
    }

    public int getDispenseCredit() {
        return dispenseCredit;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public DTOCode getExternalLocker() {
        return externalLocker;
    }

}
