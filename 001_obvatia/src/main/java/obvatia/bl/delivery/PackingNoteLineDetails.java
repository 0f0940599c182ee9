/*
 * Holds one detail record attached to a packing note line: an item number, a quantity and a list
 * of instructions, each read and replaced through plain accessors with no checks tying them
 * together.
 */
package obvatia.bl.delivery;

import java.util.ArrayList;
import obvatia.bl.PersistentObject;

/**
 * PackingNoteLineDetails entity.
 */
public class PackingNoteLineDetails extends PersistentObject {
    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty list, so getInstructions returns null only after setInstructions(null);
     * the getter hands out this same list, so changes made by callers are kept here.
     */
    private ArrayList instructions = new ArrayList();
    private int itemNumber;
    private PackingNoteLine packingNoteLine;
    private int quantity;

    public PackingNoteLineDetails() {
        super();
    }

    public PackingNoteLineDetails(long id) {
        super(id);
    }

    public ArrayList getInstructions() {
        return instructions;
    }

    public void setInstructions(ArrayList instructions) {
        this.instructions = instructions;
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

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }
}
