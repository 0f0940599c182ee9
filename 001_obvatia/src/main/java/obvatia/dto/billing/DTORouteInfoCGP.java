/*
 * Holds a route's progress: batches not packed, packing notes from storage, percent complete and
 * its stop details. Everything is set through setters only.
 */
package obvatia.dto.billing;

import java.util.ArrayList;
import obvatia.bl.PersistentObject;

public class DTORouteInfoCGP extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private int noOfBatchesNotPacked;
    private int noOfPackingNotesFromStorage;
    private double percentageComplete;
    private ArrayList<DTOStopDetailsCGP> stops;

    public DTORouteInfoCGP(long id) {
        super(id);
    }

    public void setNoOfBatchesNotPacked(int noOfBatchesNotPacked) {
        this.noOfBatchesNotPacked = noOfBatchesNotPacked;
    }

    public void setNoOfPackingNotesFromStorage(int noOfPackingNotesFromStorage) {
        this.noOfPackingNotesFromStorage = noOfPackingNotesFromStorage;
    }

    public void setPercentageComplete(double percentageComplete) {
        this.percentageComplete = percentageComplete;
    }

    /**
     * The list is kept by reference, not copied.
     */
    public void setStops(ArrayList<DTOStopDetailsCGP> stops) {
        this.stops = stops;
    }

}
