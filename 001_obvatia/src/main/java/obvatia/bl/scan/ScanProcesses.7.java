package obvatia.bl.scan;

import obvatia.bl.garment.Stay;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Timestamp;
import java.util.ArrayList;

public class ScanProcesses extends ScanProceduresHelper
{
    private void processDepositStockScan(Transaction trans, UniqueItem itemProcessed, ArrayList alFlags, boolean success) throws ServerArchipelException {
        if (success) {
            // a pool item still in stay 20 is registered as an in-scan instead
            if (itemProcessed.getPoolItem() == 1
                    && itemProcessed.getStay().getID() == AppServer.getInstance().getStayID(1, 20, session.getLocale())) {
                // Returns right after committing, so none of the stay-37 update, scan creation or
                // flag storage below runs for this item.
                this.registerInscanORPack(trans, itemProcessed, 18);
                trans.commit();
                return;
            }
            // One timestamp is shared by last scan date and stay change date, so both record the
            // same instant.
            Timestamp tsScan = new Timestamp(System.currentTimeMillis());
            itemProcessed.setLastScanDate(tsScan);
            // The current stay must be copied to the previous stay before it is replaced on the
            // next line.
            itemProcessed.setPrevStay(itemProcessed.getStay());
            itemProcessed.setStayChangeDate(tsScan);
            itemProcessed.setStay(new Stay(AppServer.getInstance().getStayID(1, 37, this.session.getLocale())));

            long scanTypeID = AppServer.getInstance().getTransactionTypeID("62", this.session.getLocale());
            Scan scan = itemProcessed.makeScan(this.session.toUserSession(), scanTypeID);
            scan.setReasonCode(null);
            scan.setDaysLate(0);
            // An item without a route gets a scan with no route set.
            if (itemProcessed.getUniqueItemRoute() != null) {
                scan.setRoute(itemProcessed.getUniqueItemRoute().getLastOutRoute());
            }
            this.pdUniqueItem.storeInfo(trans, itemProcessed);
            // Non-pool items also store their non-pool details after the shared unique-item
            // record.
            if (itemProcessed instanceof UniqueItemNonPool) {
                this.pdUniqueItemNonPool.storeInfo(trans, (UniqueItemNonPool) itemProcessed);
            }
            this.updateFlagsList(itemProcessed, alFlags, this.flagOptionsPerDialog.get("DepositStockScan"));
            // Item flags are stored from the item itself, after updateFlagsList has run, so the
            // scan and the item use the same flag list.
            this.pdUniqueItemFlag.storeAll(trans, itemProcessed.getID(), itemProcessed.getAllUniqueItemFlags());
            scan.setAllFlags(alFlags);
            this.pdScan.create(trans, scan);
        } else {
            long scanTypeID = AppServer.getInstance().getTransactionTypeID("0", this.session.getLocale());
            Scan scan = itemProcessed.makeScan(this.session.toUserSession(), scanTypeID);
            scan.setQualityGrade(null);
            scan.setReasonCode(null);
            this.updateFlagsList(itemProcessed, alFlags, this.flagOptionsPerDialog.get("DepositStockScan"));
            scan.setAllFlags(alFlags);
            this.pdScan.create(trans, scan);
        }
    }

      /**
       * Passes null flags, succeeded true, no cleanroom batch, no department and a service weight
       * of 0.
       */
      public void processGDInScan(Transaction trans, UniqueItem itemProcessed, BusinessUnit delBU, Timestamp tsScan) throws ServerArchipelException {
        processInScan(trans, itemProcessed, null, true, delBU, tsScan, null, null, 0d);
    }

    public void processInScan(Transaction trans, UniqueItem itemProcessed, ArrayList flags, boolean succeeded, CleanroomBatch cleanRoomBatchTransferred, String deptDestination, double serviceWeight) throws ServerArchipelException {
        this.processInScan(trans, itemProcessed, flags, succeeded, null, null, cleanRoomBatchTransferred, deptDestination, serviceWeight);
    }

    /**
     * Without importPoolInscan it always passes false.
     */
    private void processInScan(Transaction trans, UniqueItem itemProcessed, ArrayList flags, boolean succeeded, BusinessUnit delBU, Timestamp tsScan,
                                   CleanroomBatch cleanRoomBatchTransferred, String deptDestination, double serviceWeight) throws ServerArchipelException {
        processInScan(trans, itemProcessed, flags, succeeded, delBU, tsScan, false, cleanRoomBatchTransferred, deptDestination, serviceWeight);
    }

    /**
     * Passes an extra false ahead of the cleanroom batch to the fuller overload.
     */
    public void processInScan(Transaction trans, UniqueItem itemProcessed, ArrayList flags, boolean succeeded, BusinessUnit delBU, Timestamp tsScan, boolean importPoolInscan, CleanroomBatch cleanRoomBatchTransferred, String deptDestination, double serviceWeight) throws ServerArchipelException {
        processInScan(trans, itemProcessed, flags, succeeded, delBU, tsScan, importPoolInscan, false, cleanRoomBatchTransferred, deptDestination, serviceWeight);
    }

}
