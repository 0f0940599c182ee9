/*
 * Persistent entry for one numbered box on a packing note line, holding the quantity delivered in
 * that box. It points back to its PackingNoteLine, while PackingNoteLine as shown keeps no list of
 * these entries.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

/**
 * PackingNoteBoxQuantity entity.
 */
public class PackingNoteBoxQuantity extends PersistentObject {
    private static final long serialVersionUID = 1L;

    private int boxNumber;
    /**
     * A long, wider than the int quantities on PackingNoteLine, so moving this value into them
     * needs a narrowing cast.
     */
    private long deliveredQuantity;
    private PackingNoteLine packingNoteLine;

    public PackingNoteBoxQuantity() {
        super();
    }

    public PackingNoteBoxQuantity(long id) {
        super(id);
    }

    public int getBoxNumber() {
        return boxNumber;
    }

    public void setBoxNumber(int boxNumber) {
        this.boxNumber = boxNumber;
    }

    public long getDeliveredQuantity() {
        return deliveredQuantity;
    }

    public void setDeliveredQuantity(long deliveredQuantity) {
        this.deliveredQuantity = deliveredQuantity;
    }

    public PackingNoteLine getPackingNoteLine() {
        return packingNoteLine;
    }

    public void setPackingNoteLine(PackingNoteLine packingNoteLine) {
        this.packingNoteLine = packingNoteLine;
    }
}
