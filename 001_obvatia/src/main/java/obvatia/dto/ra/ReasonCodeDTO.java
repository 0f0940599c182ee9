/*
 * Carries one reason code record as a serializable bean: its numeric id, code and description, an
 * undeliverable option number, and separate loss charge, undeliverable, inventory, billing and
 * ordering reason strings. Accessors copy values in and out unchanged. Nothing here checks or
 * links the fields, so the meaning of the option number and of each reason string is set by
 * whatever fills the object.
 */
package obvatia.dto.ra;

import java.io.Serializable;

public class ReasonCodeDTO implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized data readable after fields are added or removed; a
     * field missing from the stream comes back at its default value.
     */
    private static final long serialVersionUID = 1L;

    private String lossChargeReason;
    /**
     * Held as an int with no range check, so any value is accepted; unset, it reads 0.
     */
    private int undeliverableOption;
    private String undeliverableReason;
    private long reasonCode_ID;
    private String code;
    private String description;
    private String inventoryReason;
    private String billingReason;
    private String orderingReason;

    public String getLossChargeReason() {
        return lossChargeReason;
    }

    public void setLossChargeReason(String lossChargeReason) {
        this.lossChargeReason = lossChargeReason;
    }

    public int getUndeliverableOption() {
        return undeliverableOption;
    }

    public void setUndeliverableOption(int undeliverableOption) {
        this.undeliverableOption = undeliverableOption;
    }

    public String getUndeliverableReason() {
        return undeliverableReason;
    }

    public void setUndeliverableReason(String undeliverableReason) {
        this.undeliverableReason = undeliverableReason;
    }

    /**
     * The accessor keeps the underscore, so JavaBeans introspection reports this property as
     * reasonCode_ID.
     */
    public long getReasonCode_ID() {
        return reasonCode_ID;
    }

    public void setReasonCode_ID(long reasonCode_ID) {
        this.reasonCode_ID = reasonCode_ID;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getInventoryReason() {
        return inventoryReason;
    }

    public void setInventoryReason(String inventoryReason) {
        this.inventoryReason = inventoryReason;
    }

    public String getBillingReason() {
        return billingReason;
    }

    public void setBillingReason(String billingReason) {
        this.billingReason = billingReason;
    }

    public String getOrderingReason() {
        return orderingReason;
    }

    public void setOrderingReason(String orderingReason) {
        this.orderingReason = orderingReason;
    }

}
