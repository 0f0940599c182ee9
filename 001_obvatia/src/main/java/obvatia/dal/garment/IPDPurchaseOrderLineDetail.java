package obvatia.dal.garment;

import obvatia.bl.garment.PurchaseOrderLineDetail;
import obvatia.dal.IPDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

/**
 * Interface for the persistent delegate of the class PurchaseOrderLineDetail
 */
public interface IPDPurchaseOrderLineDetail extends IPDPOChild<PurchaseOrderLineDetail> {

    /**
     * This method returns maximum 1 PurchaseOrderLineDetail linked to a backorder (for blue privilege) for further processing.
     * When it's company garments, it's same wearer (same PersonShipDest), and the correct employment.
     * <p/>
     * For waiting for that item to be ready for a specific employment of a wearer
     *
     * @param pTrans the Transaction
     * @param backOrderExecutionID the BackOrderExecutionWOLId
     * @return the PurchaseOrderLineDetail
     * @throws ServerArchipelException is thrown when there's a problem with the database.
     */
    public PurchaseOrderLineDetail getPOLDLinkedToBackOrderExecutionWOL(Transaction pTrans, long backOrderExecutionID) throws ServerArchipelException;

    /**
     * This method returns maximum 1 PurchaseOrderLineDetail linked to a backorder (for blue privilege) for further processing.
     * When it's company garments, it's same wearer (same PersonShipDest), and the correct employment.
     * <p/>
     * For waiting for that item to be ready for a specific employment of a wearer
     * This is done for a back order wol being executed after a wearerGarment exists with the same wearer and stockroom but another garments, size or employment.
     *
     * @param pTrans  the Transaction
     * @param backOrderExecutionID the BackOrderExecutionWOLEId
     * @return the PurchaseOrderLineDetail
     * @throws ServerArchipelException is thrown when there's a problem with the database.
     */
    public PurchaseOrderLineDetail getPOLDLinkedToBackOrderExecutionWOLE(Transaction pTrans, long backOrderExecutionID) throws ServerArchipelException;

    /**
     * Method that returns a purchaseorderlinedetail that are candidates to be affected by a new garment
     * due to the negative transfers from WEMPSFM for the paying customer because these are the attributes that are the same on both records:
     * <p/>
     * TransactionDate / same PSFM
     * <p/>
     * We do this:
     * <p/>
     * (1) GetLatestWEMPSFM with:   Transactiondate and PSFM <> NULL ==> Build filter based on
     * 1.  same wearer, if company garment
     * 2.  Parameters, if personal garment
     * Order by Inserted desc  ==> Get only 1 record
     * That record is the record of the future garment and is the used on the "WearerGarmentId" on the adjusting new PolDetail
     * (2) get PurchaseOrderLineDetail with:
     * i.   FM (= FM of record gotten in (1))
     * ii.  and PSFM (= PSFM provided in parameter)
     * iii. and SourceAdjustDetail = null
     * iv.  and BusinessUnitIdPayCustomer (Params) = BusinessUnitId
     * v.  and Wearergarmentid <> "Future garment"
     * <p/>
     * This is actually an UPDATE where pLinkedTo is given in parameter
     * We don't need to double check if another adjustment is already made on the provided polD.
     * Indeed: when an adjustment comes for a PolD, the adjusted amount = polD.quantidelivered
     *
     * @param pTrans           the Transaction
     * @param purchaseOrderLineID the PurchaseOrderLineId
     * @return the EmptyArrayList or ArrayList
     * @throws ServerArchipelException is thrown when there's a problem with the database.
     */
    public List<PurchaseOrderLineDetail> getPolDetailForAdjustingOnWORepl(Transaction pTrans, long purchaseOrderLineID) throws ServerArchipelException;

    /**
     * True when the detail with the given id generates an adjustment on work order replacement.
     */
    public boolean generatesAdjustmentOnWORepl(Transaction pTrans, long purchaseOrderID) throws ServerArchipelException;

}
