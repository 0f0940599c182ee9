package obvatia.bl.delivery;
import obvatia.bl.MethodObject;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.DeliveryScan;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;

public class DeliveryNoteProcessing extends MethodObject
{
    private obvatia.dal.delivery.IPDDeliveryVariations pdDeliveryVariations;
    private obvatia.dal.customer.IPDProductConversionCPL pdProductConversionCPL;
    private obvatia.dal.customer.IPDProductConversion pdProductConversion;
    private boolean startedFromScansAndCounts;

    /**
     * Creates a delivery variation for the quantity that is still short, to be delivered
     * one day after the packing note's delivery date.
     */
    private void createDVForShortage(Transaction trans, ProxyCallbackProgressListenerWithLogger proxyPL,
                                     DeliveryVariations delVarForRQA, int qty, PackingNote pn,
                                     long workstationPlantDepartmentId)
        throws ServerArchipelException
    {
        // The copy inherits every field of the original variation; the lines below overwrite only
        // what must differ, so any new field on DeliveryVariations travels into the shortage
        // record unchanged unless reset here.
        DeliveryVariations dv2 = (DeliveryVariations)delVarForRQA.makeCopy();
        dv2.setOrigin(5);
        dv2.setSoilCountSubType(0);
        dv2.setDeliveryDate(ABSUtil.getDatePlusDays(pn.getDeliveryDate(), 1));
        // Shortage is what remains after qty was handled, e.g. an amount of 10 with qty 7 gives a
        // new variation of 3; qty above the amount yields a negative amount, which is not checked.
        dv2.setAmount(delVarForRQA.getAmount() - qty);
        dv2.setCauseNote(pn);
        dv2.setProcessed(false);
        dv2.setPackingNote(null);
        // The workstation's department is used only when the flow started from scans and counts
        // and a positive id was supplied; otherwise the shortage stays with the packing note's
        // department.
        if (workstationPlantDepartmentId > 0L && startedFromScansAndCounts)
            dv2.setPlantDepartment(new PlantDepartment(workstationPlantDepartmentId));
        else
            dv2.setPlantDepartment(pn.getPlantDepartment());
        // Resetting the ID to 0 makes create insert a new row instead of touching the row the copy
        // was taken from.
        dv2.setID(0L);

        try
        {
            pdDeliveryVariations.create(trans, dv2, false);
        }
        catch (Exception e)
        {
            // A duplicate-key failure is turned into adding this amount onto the existing row; any
            // other failure goes to the server exception handler.
            if (!accumulateDeliveryVariation(trans, dv2, e))
                ExceptionHandlerServer.handle(e);
        }
    }

    /**
     * Returns true when the exception was a unique-key violation and has been dealt with, either
     * by merging the amount or by passing the exception to the handler when no matching row is
     * found; false means the caller must handle the exception itself.
     */
    public boolean accumulateDeliveryVariation(Transaction accumTrans, DeliveryVariations accumDeliveryVariation,
                                               Exception accumEx) throws ServerArchipelException
    {
        // Only unique constraint violations qualify: the dedicated exception type, or an
        // SQLException whose vendor error code is the duplicate-index or primary-key code.
        if (accumEx instanceof UniqueConstrainedException ||
           (accumEx instanceof SQLException &&
            ((ExceptionHandlerServer.DUP_VAL_ON_INDEX == ((SQLException)accumEx).getErrorCode()) ||
             (ExceptionHandlerServer.PRIMARY_KEY_VIOLATED == ((SQLException)accumEx).getErrorCode()))))
        {
            // The lookup uses the same key fields the insert collided on; optional links that are
            // null are passed as -1 so the search matches the unset value.
            DeliveryVariations deliveryVar
                = pdDeliveryVariations.getDeliveryVariationsByUniqueIndex(accumTrans,
                                                                          accumDeliveryVariation.getDistributionPoint().getID(), 
                                                                          accumDeliveryVariation.getProduct().getID(),
                                                                          accumDeliveryVariation.getSizeDefinition().getID(),
                                                                          accumDeliveryVariation.getFinishingMethod().getID(),
                                                                          -1L, 
                                                                          false, 
                                                                          accumDeliveryVariation.getDeliveryDate(),
                                                                          accumDeliveryVariation.getOrigin(),
                                                                          accumDeliveryVariation.getCauseNote() != null ? accumDeliveryVariation.getCauseNote().getID() : -1L,
                                                                          accumDeliveryVariation.isUpdateRentQty(),
                                                                          accumDeliveryVariation.getSoilCountSubType(),
                                                                          accumDeliveryVariation.getReference(),
                                                                          accumDeliveryVariation.getWebOrderLine() == null ? -1L : accumDeliveryVariation.getWebOrderLine().getID(),
                                                                          -1L,
                                                                          accumDeliveryVariation.getReasonCode() != null ? accumDeliveryVariation.getReasonCode().getID() : -1L,
                                                                          accumDeliveryVariation.getAdjustmentReason() != null ? accumDeliveryVariation.getAdjustmentReason().getID() : -1L);

            if (deliveryVar != null)
            {
                // Merging sums the amounts, e.g. an existing 4 plus a new 3 stores 7, so repeated
                // shortages for the same key collapse into one row.
                deliveryVar.setAmount(deliveryVar.getAmount() + accumDeliveryVariation.getAmount());
                pdDeliveryVariations.storeInfo(accumTrans, deliveryVar);
            }
            else
                ExceptionHandlerServer.handle(accumEx);
            return true;
        }
        else
            return false;
    }

    /**
     * Checks if a product is considered to be 'Phase Out' and has a destination product
     * which replaces it. If this is the case then a delivery variation is created for
     * the replacing product and its id is returned, otherwise -1.
     */
    protected long checkPhaseOutProductAndCreateDV(Transaction trans,
                                                  DeliveryVariations deliveryVariation,
                                                  java.sql.Date deliveryDate)
        throws ServerArchipelException
    {
        // A value above 0 is the conversion product id; 0 or less means the product is not phased
        // out and nothing is created.
        long phaseOutProdID = pdProductConversionCPL.getPhaseOutConversionProduct(trans,
                                                                                  deliveryVariation.getProduct().getID(),
                                                                                  deliveryVariation.getSizeDefinition().getID(),
                                                                                  deliveryVariation.getFinishingMethod().getID(),
                                                                                  deliveryVariation.getDistributionPoint().getID(),
                                                                                  deliveryVariation.getDeliveryDate());
        if (phaseOutProdID > 0L)
        {
            // The result is read positionally as product, size definition and finishing method
            // ids, all as Long; an empty list means no destination and returns -1.
            ArrayList prodSizeFM = pdProductConversion.getPhaseOutDestinationProdSizeFM(trans,
                                                        deliveryVariation.getProduct().getID(),
                                                        deliveryVariation.getSizeDefinition().getID(),
                                                        deliveryVariation.getFinishingMethod().getID(),
                                                        phaseOutProdID);
            if (prodSizeFM.size() > 0)
            {
                DeliveryVariations dvPhaseOut = (DeliveryVariations)deliveryVariation.makeCopy();
                dvPhaseOut.setProduct(new Product(((Long)prodSizeFM.get(0)).longValue()));
                dvPhaseOut.setSizeDefinition(new SizeDefinition(((Long)prodSizeFM.get(1)).longValue()));
                dvPhaseOut.setFinishingMethod(new FinishingMethod(((Long)prodSizeFM.get(2)).longValue()));
                // The copy keeps the original amount and other fields but takes the caller's
                // delivery date instead of the original one.
                dvPhaseOut.setDeliveryDate(deliveryDate);

                try
                {
                    return pdDeliveryVariations.create(trans, dvPhaseOut, false);                
                }
                catch (UniqueConstrainedException ex)
                {
                    return -1L;
                }
            }
        }

        return -1L;
    }

    /**
     * Helper method to check if a packing note for the current (cleanroom)batch really needs to be created
     * or if it may add delivery variations to an existing packing note
     */
    private boolean needToCreatePackingNote(boolean addToExistingNote, boolean existsPackingNoteForDistributionPoint,
                                            long cleanroomBatchID, int crbDeliveryNotePerBatchSS)
    {
        // A note is created by default; either rule below can switch that off, and neither can
        // switch it back on.
        boolean needToCreatePackingNote = true;
        // if we may add to an existing note let's find out if there is already one
        if (addToExistingNote && existsPackingNoteForDistributionPoint)
            needToCreatePackingNote = false;

        // if we have cleanroom batches then let's check the delivery note per batch flag
        if (cleanroomBatchID > 0L && crbDeliveryNotePerBatchSS == 0)
        {
            if (existsPackingNoteForDistributionPoint)
                needToCreatePackingNote = false;
        }

        return needToCreatePackingNote;
    }

    /**
     * Orders delivery scans by department number, distribution point number and id, delivery point
     * code and id, then product, size, finishing method and unique item id, so scans for the same
     * destination and article end up adjacent. Every link must be non-null or a
     * NullPointerException follows.
     */
    private static class MyDeliveryScanComparator implements Comparator
    {
        public int compare(Object o1, Object o2)
        {
            DeliveryScan ds1 = (DeliveryScan)o1;
            DeliveryScan ds2 = (DeliveryScan)o2;

            int compValue = 0;

            long t1 = ds1.getDistributionPointLink().getDepartmentLink().getDepartmentNumber();
            long t2 = ds2.getDistributionPointLink().getDepartmentLink().getDepartmentNumber();
            compValue = compareNumbers(t1, t2);
            if (compValue != 0)
                return compValue;

            t1 = ds1.getDistributionPointLink().getDistributionPointNumber();
            t2 = ds2.getDistributionPointLink().getDistributionPointNumber();        
            compValue = compareNumbers(t1, t2);
            if (compValue != 0)
                return compValue;

            t1 = ds1.getDistributionPointLink().getID();
            t2 = ds2.getDistributionPointLink().getID();
            compValue = compareNumbers(t1, t2);
            if (compValue != 0)
                return compValue;

            // The delivery point code is compared as text through ABSUtil before the numeric id
            // breaks ties.
            String s1 = ds1.getDeliveryPointLink().getCode();
            String s2 = ds2.getDeliveryPointLink().getCode();
            compValue = ABSUtil.compareStrings(s1, s2);
            if (compValue != 0)
                return compValue;

            t1 = ds1.getDeliveryPointLink().getID();
            t2 = ds2.getDeliveryPointLink().getID();        
            compValue = compareNumbers(t1, t2);
            if (compValue != 0)
                return compValue;

            t1 = ds1.getProductLink().getID();
            t2 = ds2.getProductLink().getID();
            compValue = compareNumbers(t1, t2);
            if (compValue != 0)
                return compValue;

            t1 = ds1.getSizeDefinitionLink().getID();
            t2 = ds2.getSizeDefinitionLink().getID();
            compValue = compareNumbers(t1, t2);
            if (compValue != 0)
                return compValue;

            t1 = ds1.getFinishingMethod().getID();
            t2 = ds2.getFinishingMethod().getID();
            compValue = compareNumbers(t1, t2);
            if (compValue != 0)
                return compValue;

            t1 = ds1.getUniqueItemLink().getID();
            t2 = ds2.getUniqueItemLink().getID();
            compValue = compareNumbers(t1, t2);

            return compValue;
        }

        private int compareNumbers(long n1, long n2)
        {
            // Explicit comparison instead of subtraction avoids int overflow when the long
            // difference is cast down.
            if (n1 == n2)
                return 0;
            else
                return n1 < n2 ? -1 : 1;
        }
    }

    /**
     * Orders work order lines by product, size definition and finishing method id so lines for the
     * same article are grouped; lines equal on all three compare as 0.
     */
    private static class MyWorkOrderLineComparator implements Comparator
    {
        public int compare(Object o1, Object o2)
        {
            WorkOrderLine wol1 = (WorkOrderLine)o1;
            WorkOrderLine wol2 = (WorkOrderLine)o2;

            long t1 = wol1.getProduct().getID();
            long t2 = wol2.getProduct().getID();        
            int compValue = compareNumbers(t1, t2);
            if (compValue != 0)
                return compValue;

            t1 = wol1.getSizeDefinition().getID();
            t2 = wol2.getSizeDefinition().getID();        
            compValue = compareNumbers(t1, t2);
            if (compValue != 0)
                return compValue;

            t1 = wol1.getFinishingMethod().getID();
            t2 = wol2.getFinishingMethod().getID();        
            compValue = compareNumbers(t1, t2);

            return compValue;
        }

        private int compareNumbers(long n1, long n2)
        {
            if (n1 == n2)
                return 0;
            else
                return n1 < n2 ? -1 : 1;
        }
    }
}
