/*
 * Holds four quantity counts for a sort batch. It has setters only, so this class never reads the
 * values back.
 */
package obvatia.dto;

import java.io.Serializable;

public class DTOSortBatchQuantities implements Serializable {

    private static final long serialVersionUID = 1L;

    private long qtyAvailable;
    private long qtyLocations;
    private long qtyNeeded;
    private long qtyUsed;

    public void setQtyAvailable(long qtyAvailable) {
        this.qtyAvailable = qtyAvailable;
    }

    public void setQtyLocations(long qtyLocations) {
        this.qtyLocations = qtyLocations;
    }

    public void setQtyNeeded(long qtyNeeded) {
        this.qtyNeeded = qtyNeeded;
    }

    public void setQtyUsed(long qtyUsed) {
        this.qtyUsed = qtyUsed;
    }

}
