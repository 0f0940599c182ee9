package obvatia.bl.scan;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;

// Overloads for outscan processing and a helper that creates an inscan for an outscan sort batch.
public class ScanProcesses extends ScanProceduresHelper {

  public ScanProcesses(Session session, PlantProcess plantProcess, Transaction trans) throws ServerArchipelException {
    super(session, plantProcess, trans);
  }

    /**
     * Runs a full outscan for the item with flags updated, transaction type 0 and scan type -1;
     * the DeliveryScan result is discarded.
     */
    public void processGDOutScan(Transaction trans, UniqueItem uniqueItem, boolean incTimestamp, BusinessUnit delBU, 
            Timestamp importedTimestamp, long newWearerEmploymentID) throws ServerArchipelException {
        ScanProcesses.this.processOutScan(trans, uniqueItem, null, true, incTimestamp, delBU, importedTimestamp, newWearerEmploymentID, true, 0L, -1);
    }

    /**
     * Outscan with no delivering business unit, no imported timestamp and wearer employment -1;
     * flags are updated.
     */
    public DeliveryScan processOutScan(Transaction trans, UniqueItem uniqueItem, 
            ArrayList scanFlags, boolean accept, boolean incTimestamp, long transactionTypeID, int scanType) throws ServerArchipelException  {
      return ScanProcesses.this.processOutScan(trans, uniqueItem, scanFlags, accept, incTimestamp, null, null, -1L, true, transactionTypeID, scanType);
    }

    /**
     * The only overload that passes an outgoing route, date, stop, container and weight; the other
     * paths use -1, null and 0.0 for these.
     */
    public DeliveryScan processOutScan(Transaction trans, UniqueItem uniqueItem, 
            ArrayList scanFlags, boolean accept, boolean incTimestamp, long transactionTypeID, String cleanroomBatchNumber,
            int scanType, long outgoingRouteID, Date outgoingDate, long outgoingStopId, String container, double weight) throws ServerArchipelException  {
      return ScanProcesses.this.processOutScan(trans, uniqueItem, scanFlags, accept, incTimestamp, null, null, -1L, true, transactionTypeID, 
              cleanroomBatchNumber, false, null, -1L, scanType, outgoingRouteID, outgoingDate, outgoingStopId, false, container, weight);
    }

    public DeliveryScan processOutScan(Transaction trans, UniqueItem uniqueItem, 
            ArrayList scanFlags, boolean accept, boolean incTimestamp, long transactionTypeID, String cleanroomBatchNumber, int scanType)
            throws ServerArchipelException {
	return ScanProcesses.this.processOutScan(trans, uniqueItem, scanFlags, accept, incTimestamp, 
                null, null, -1L, true, transactionTypeID, cleanroomBatchNumber, scanType);
    }

    public DeliveryScan processOutScan(Transaction trans, UniqueItem uniqueItem, 
            ArrayList scanFlags, boolean accept, boolean incTimestamp, long transactionTypeID, 
            String cleanroomBatchNumber, Date outscanDate, int scanType) throws ServerArchipelException {
	return ScanProcesses.this.processOutScan(trans, uniqueItem, scanFlags, accept, incTimestamp, 
                null, null, -1L, true, transactionTypeID, cleanroomBatchNumber, false, outscanDate, -1L, scanType);
    }

    public DeliveryScan processOutScan(Transaction trans, UniqueItem uniqueItem, 
            ArrayList scanFlags, boolean accept, boolean incTimestamp, BusinessUnit delBU, Timestamp importedTimestamp,
            long newWearerEmploymentID, int scanType) throws ServerArchipelException  {
	return ScanProcesses.this.processOutScan(trans, uniqueItem, scanFlags, accept, incTimestamp, delBU, 
                importedTimestamp, newWearerEmploymentID, true, 0L, scanType);
    }

    /**
     * Passes fromMakeUniqueCOG through. The route, date, stop, container and weight take the same
     * defaults as the shorter overloads: -1, null and 0.0.
     */
    public DeliveryScan processOutScan(Transaction trans, UniqueItem uniqueItem, 
            ArrayList scanFlags, boolean accept, boolean incTimestamp, BusinessUnit delBU, Timestamp importedTimestamp,
            long newWearerEmploymentID, int scanType, boolean fromMakeUniqueCOG) throws ServerArchipelException  {
	return ScanProcesses.this.processOutScan(trans, uniqueItem, scanFlags, accept, incTimestamp, delBU,
                importedTimestamp, newWearerEmploymentID, true, 0L, null, false, null, -1L, scanType, -1L, null, -1L, fromMakeUniqueCOG, null, 0.0);
    }

    /**
     * transactionTypeID and updateFlags are caller-supplied here, unlike the shorter overloads,
     * which fix them at 0 and true.
     */
    public DeliveryScan processOutScan(Transaction trans, UniqueItem uniqueItem, 
            ArrayList scanFlags, boolean accept, boolean incTimestamp, BusinessUnit delBU, Timestamp importedTimestamp,
            long newWearerEmploymentID, boolean updateFlags, long transactionTypeID, int scanType) throws ServerArchipelException  {
	return ScanProcesses.this.processOutScan(trans, uniqueItem, scanFlags, accept, incTimestamp, delBU, importedTimestamp,
                newWearerEmploymentID, updateFlags, transactionTypeID, null, scanType);
    }
    
    protected void createInscanForOutscanSortBatch(Transaction trans, UniqueItem uniqueItem) throws ServerArchipelException {
         long stayID = AppServer.getInstance().getStayID(1, 20, session.getLocale());
         // The inscan is created only when batch jobs are enabled, a batch job is running, and the
         // item sits in the stay looked up by (1, 20); any other item leaves this method
         // unchanged.
         if (useBatchJob && session.getCurrentBatchJob() != null && uniqueItem.getStay().getID() == stayID) {
             DeliveryPoint delPoint = null;
             // The cast assumes every item in that stay is a UniqueItemNonPool with a wearer
             // employment; a pool item would fail here with a ClassCastException.
             WearerEmployment wEmp = ((UniqueItemNonPool)uniqueItem).getWearerEmployment();
             // The delivery point is taken from the first source present, in this order: the
             // employment itself, then its garment dispenser, then its locker. If none is set,
             // delPoint stays null.
             if (wEmp.getDeliveryPoint() != null)
                 delPoint = wEmp.getDeliveryPoint();
             else if (wEmp.getGarmentDispenser() != null)
                 delPoint = wEmp.getGarmentDispenser().getDeliveryPoint();
             else if (wEmp.getLocker() != null)
                 delPoint = wEmp.getLocker().getDeliveryPoint();
             if (uniqueItem.getUniqueItemRoute() == null)
                uniqueItem.setUniqueItemRoute(new UniqueItemRoute(uniqueItem.getID()));
             // The route object is created first so fillInRoute and fillPlannedOutRoute always
             // have a route to write into; items without one would otherwise reach them with none.
             RouteStop rs = fillInRoute(trans, uniqueItem);
  		     fillPlannedOutRoute(trans, uniqueItem, rs);
             // The inscan runs only after the route and planned out route are filled, so it sees
             // the item's current route stop.
             processInScan(trans, uniqueItem, null, true, null, null, false, true, null, null, 0.0);
         }
    }

    public DeliveryScan processOutScan(Transaction trans, UniqueItem uniqueItem, 
            ArrayList scanFlags, boolean accept, boolean incTimestamp, BusinessUnit delBU, Timestamp importedTimestamp,
            long newWearerEmploymentID, boolean updateFlags, long transactionTypeID, String cleanroomBatchNumber, int scanType) throws ServerArchipelException  {
	return ScanProcesses.this.processOutScan(trans, uniqueItem, 
            scanFlags, accept, incTimestamp, delBU, importedTimestamp,newWearerEmploymentID, updateFlags, transactionTypeID,
            cleanroomBatchNumber, false, scanType);
    }

    public DeliveryScan processOutScan(Transaction trans, UniqueItem uniqueItem, 
            ArrayList scanFlags, boolean accept, boolean incTimestamp, BusinessUnit delBU,
            Timestamp importedTimestamp, long newWearerEmploymentID, boolean updateFlags,
            long transactionTypeID, String cleanroomBatchNumber, boolean fromIndaut, int scanType) throws ServerArchipelException {
	return ScanProcesses.this.processOutScan(trans, uniqueItem, 
            scanFlags, accept, incTimestamp, delBU, importedTimestamp,newWearerEmploymentID, updateFlags, transactionTypeID,
            cleanroomBatchNumber, fromIndaut, null, -1L, scanType);
    }

    /**
     * All chained overloads end here, with outgoing route and stop -1, date and container null,
     * weight 0.0 and fromMakeUniqueCOG false.
     */
    public DeliveryScan processOutScan(Transaction trans, UniqueItem uniqueItem,
            ArrayList scanFlags, boolean accept, boolean incTimestamp, BusinessUnit delBU,
            Timestamp importedTimestamp, long newWearerEmploymentID, boolean updateFlags,
            long transactionTypeID, String cleanroomBatchNumber, boolean fromIndaut, Date outscanDate, long reasonCodeID, int scanType) throws ServerArchipelException {
        return ScanProcesses.this.processOutScan(trans, uniqueItem,
                scanFlags, accept, incTimestamp, delBU, importedTimestamp, newWearerEmploymentID, updateFlags, transactionTypeID, cleanroomBatchNumber,
                fromIndaut, outscanDate, reasonCodeID, scanType, -1L, null, -1L, false, null, 0.0);
    }
}
