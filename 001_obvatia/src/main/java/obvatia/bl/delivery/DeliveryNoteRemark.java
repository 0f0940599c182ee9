/*
 * Stores a remark text for a plant together with an active date and an inactive date, as a
 * persistent entity. Its identity comes from PersistentObject through the two constructors, and
 * the class only stores and returns values.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;
import java.sql.Date;

/**
 * DeliveryNoteRemark entity.
 */
public class DeliveryNoteRemark extends PersistentObject {
    /**
     * Explicit serial version, used by Java serialization instead of one computed from the shape
     * of the class.
     */
    private static final long serialVersionUID = 1L;

    private Plant plant;
    /**
     * Nothing here checks that dateActive comes before dateInactive, and either one may be null.
     */
    private Date dateActive;
    private Date dateInactive;
    private String remark;

    public DeliveryNoteRemark() {
        super();
    }

    /**
     * Passes a known id to PersistentObject; the no-argument constructor leaves the id to the
     * superclass default.
     */
    public DeliveryNoteRemark(long id) {
        super(id);
    }

    public Plant getPlant() {
        return plant;
    }

    public void setPlant(Plant plant) {
        this.plant = plant;
    }

    public Date getDateActive() {
        return dateActive;
    }

    public void setDateActive(Date dateActive) {
        this.dateActive = dateActive;
    }

    public Date getDateInactive() {
        return dateInactive;
    }

    public void setDateInactive(Date dateInactive) {
        this.dateInactive = dateInactive;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
