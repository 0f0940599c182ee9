/*
 * Carries a client delivery note's data for web display: delivery date, gross and tare weight,
 * note number, quantity out, remark and weight sequence number, under the ID passed to
 * PersistentObject. Every field is write-only here, through a setter.
 */
package obvatia.dto.pwb;

import java.util.Date;
import obvatia.bl.PersistentObject;

public class DTOClientDeliveryNoteForWeb extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private Date deliveryDate;
    private double grossWeight;
    private long noteNumber;
    /**
     * The quantity out is an int, while the note number is a long.
     */
    private int quantityOut;
    private String remark;
    private double tareWeight;
    /**
     * The weight sequence number is text, unlike the numeric note number, so its format is kept as
     * given.
     */
    private String weightSequenceNumber;

    public DTOClientDeliveryNoteForWeb(long id) {
        super(id);
    }

    public void setDeliveryDate(Date deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public void setGrossWeight(double grossWeight) {
        this.grossWeight = grossWeight;
    }

    public void setNoteNumber(long noteNumber) {
        this.noteNumber = noteNumber;
    }

    public void setQuantityOut(int quantityOut) {
        this.quantityOut = quantityOut;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setTareWeight(double tareWeight) {
        this.tareWeight = tareWeight;
    }

    public void setWeightSequenceNumber(String weightSequenceNumber) {
        this.weightSequenceNumber = weightSequenceNumber;
    }

}
