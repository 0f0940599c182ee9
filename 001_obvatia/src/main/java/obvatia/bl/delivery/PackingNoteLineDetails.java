package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

/**
 * PackingNoteLineDetails entity.
 */
public class PackingNoteLineDetails extends PersistentObject {
    private static final long serialVersionUID = 1L;

    private int itemNumber;
    private PackingNoteLine packingNoteLine;

    public PackingNoteLineDetails() {
        super();
    }

    public PackingNoteLineDetails(long id) {
        super(id);
    }

    public int getItemNumber() {
        return itemNumber;
    }

    public void setItemNumber(int itemNumber) {
        this.itemNumber = itemNumber;
    }

    public PackingNoteLine getPackingNoteLine() {
        return packingNoteLine;
    }

    public void setPackingNoteLine(PackingNoteLine packingNoteLine) {
        this.packingNoteLine = packingNoteLine;
    }
}
