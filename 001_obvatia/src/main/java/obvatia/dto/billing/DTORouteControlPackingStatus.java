/*
 * Holds counts of a route control's packing notes by status, together with a packing status and a
 * flag. The flag turns true once updateCounters stores a set of counts. hasCounters tests the
 * chosen counts; before updateCounters all counts are 0, so it returns false.
 */
package obvatia.dto.billing;

import obvatia.bl.PersistentObject;

public class DTORouteControlPackingStatus extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private int countStatusNew;
    /**
     * This count has no getter; it is read only through hasCounters.
     */
    private int countStatusCode40;
    private int countStatusInProgress;
    private int countStatusProcessed;
    /**
     * Set and read independently of the counts.
     */
    private int packingStatusAfterUpdate;
    private boolean counterUpdated;

    public DTORouteControlPackingStatus(long id) {
        super(id);
    }

    public int getCountStatusInProgress() {
        return countStatusInProgress;
    }

    public int getCountStatusProcessed() {
        return countStatusProcessed;
    }

    public int getPackingStatusAfterUpdate() {
        return packingStatusAfterUpdate;
    }

    public void setPackingStatusAfterUpdate(int packingStatusAfterUpdate) {
        this.packingStatusAfterUpdate = packingStatusAfterUpdate;
    }

    public boolean isCounterUpdated() {
        return counterUpdated;
    }

    /**
     * Takes the counts of the route control's packing notes per status; the counters count as updated from then on.
     */
    public void updateCounters(int countStatusNew, int countStatusInProgress, int countStatusProcessed, int countStatusCode40) {
        this.countStatusNew = countStatusNew;
        this.countStatusInProgress = countStatusInProgress;
        this.countStatusProcessed = countStatusProcessed;
        this.countStatusCode40 = countStatusCode40;
        this.counterUpdated = true;
    }

    /**
     * True when any of the chosen counters is above zero.
     */
    public boolean hasCounters(boolean statusNew, boolean statusInProgress, boolean statusProcessed, boolean statusCode40) {
        // Example: with new=0 and processed=3, choosing only new gives false, while choosing new
        // and processed gives true.
        return (statusNew && countStatusNew > 0) || (statusInProgress && countStatusInProgress > 0)
                || (statusProcessed && countStatusProcessed > 0) || (statusCode40 && countStatusCode40 > 0);
    }
}
