package obvatia.dal.plant;
import obvatia.bl.delivery.ScrutinyMinNominal;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.BusinessUnitActivities;
import obvatia.bl.session.AppServer;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDDialogFlexFields;
import obvatia.dal.billing.IPDBankInstitution;
import obvatia.dal.billing.IPDLegalEntity;
import obvatia.dal.garment.IPDLabelLayout;
import obvatia.dal.garment.IPDStockRoomServicingBU;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 *  Persistence delegate for the Business Unit
 */
@Repository
public class PDBusinessUnit extends PersistenceDelegate<BusinessUnit>  implements IPDBusinessUnit{

    private IPDPlant pdPlant;
    private IPDRegion pdRegion;
    private IPDDivision pdDivision;
    private IPDBusinessUnitActivities pdBUActivities;
    private IPDStockRoomServicingBU pdStockRoomServicingBU;
    private IPDBankInstitution pdBankInstitution;
    private IPDLabelLayout pdLabelLayout;
    private IPDBusinessUnitInternalCalcInfo pdBusinessUnitInternalCalcInfo;
    private IPDPlantDepartment  pdPlantDepartment;
    private IPDLegalEntity pdLegalEntity;

    private IPDDialogFlexFields pdDialogFlexFields;
    private IPDInternalBUActivities pdInternalBUActivities;

    @Override
    public void loadDetails(Transaction trans, BusinessUnit obj) throws ServerArchipelException {
        BusinessUnit bu = obj;


        pdDivision.loadInfo(trans,bu.getDivision());
        pdRegion.loadInfo(trans,bu.getRegion());
        pdPlant.loadInfo(trans,bu.getPlant());
        if(bu.getDefaultBankInstitution()!=null)
            pdBankInstitution.loadInfo(trans,bu.getDefaultBankInstitution());
        
        bu.setAllActivities(pdBUActivities.loadAll(trans,bu.getID()));

        if(bu.getAllActivities()!=null && !bu.getAllActivities().isEmpty()){
            Iterator it=bu.getAllActivities().iterator();
            while(it.hasNext()){
                BusinessUnitActivities bua=(BusinessUnitActivities)it.next();

                bua.setInternalBUActivities(pdInternalBUActivities.getAllInternalBUActivitiesForActivityAndBU(trans,
                                            bua.getID(),bu.getID()));
            }
        }
        

        bu.setAllStockrooms(pdStockRoomServicingBU.loadAll(trans,bu.getID()));
        // Internal-calc rows are loaded only when the plant of the session's current business
        // unit, or else of the workstation's business unit, has the INTERNALCALC module. Otherwise
        // the collection is left as it was.
        if(hasInternalCalc()) {
            bu.setAllBusinessUnitInternalCalcInfo(pdBusinessUnitInternalCalcInfo.loadAll(trans, bu.getID()));
        }

        if(bu.getLegalEntity()!=null)
            pdLegalEntity.loadInfo(trans,bu.getLegalEntity());

        // Last, next and free-gap numbers are filled here only on MS SQL Server. Oracle takes the
        // separate branch below, and any other database leaves all these fields unset.
        if(PersistenceDelegate.isMSSqlServer()) {
            // Each call reads the highest existing number in the given table and column for this
            // business unit. The prefix and length from the business unit are passed with it, so
            // the stored number can be matched to this unit's numbering format.
            long last = this.getLastNoteNumber(trans, "PACKINGNOTE", "NOTENUMBER",
                    "PROCESSBUSINESSUNIT_ID", bu.getID(), "", bu.getPackNoteNumberPrefix(),
                    bu.getPackNoteNumberLength());
            bu.setLastPackNoteNumber(last);

            // Consignment notes and invoices share INVOICEHEADER with DOCUMENTTYPE=1. They are
            // told apart only by the joined INVOICEFREQUENCYNUMBER, where 0 means consignment note
            // and non-zero means invoice, so both filters must stay complementary.
            bu.setLastConsignmentNoteNumber(getLastNoteNumber(trans, "INVOICEHEADER",
                    "INVOICENUMBER", "INVOICEBUSINESSUNIT_ID", bu.getID(),
                    "and a.DOCUMENTTYPE=1 and a.INVOICEFREQUENCY_ID=INVOICEFREQUENCY.INVOICEFREQUENCY_ID and "
                            + "INVOICEFREQUENCYNUMBER=0",
                    "INVOICEFREQUENCY", bu.getConsignmentNoteNumberPrefix(),
                    bu.getConsignmentNoteNumberLength()));


            bu.setLastWeighingTicketNumber(getLastNoteNumber(trans, "WEIGHINGTICKET",
                    "TICKETNUMBER", "PROCESSBUSINESSUNIT_ID", bu.getID(), "",
                    bu.getWeighingTicketNumberPrefix(),
                    bu.getWeighingTicketNumberLength()));



            bu.setLastInvoiceNumber(
                    getLastNoteNumber(
                            trans,
                            "INVOICEHEADER",
                            "INVOICENUMBER",
                            "INVOICEBUSINESSUNIT_ID",
                            bu.getID(),
                            "and a.DOCUMENTTYPE=1 and a.INVOICEFREQUENCY_ID=INVOICEFREQUENCY.INVOICEFREQUENCY_ID and INVOICEFREQUENCYNUMBER!=0",
                            "INVOICEFREQUENCY",
                            bu.getInvoiceNumberPrefix(),
                            bu.getInvoiceNumberLength()));


            // Statements are INVOICEHEADER rows with DOCUMENTTYPE=2. Client invoices below use
            // DOCUMENTTYPE=3 in the same table.
            bu.setLastStatementNumber(getLastNoteNumber(trans, "INVOICEHEADER",
                    "INVOICENUMBER", "INVOICEBUSINESSUNIT_ID", bu.getID(),
                    "and a.DOCUMENTTYPE=2", bu.getStatementNumberPrefix(),
                    bu.getStatementNumberLength()));

            bu.setLastSoilTicketNumber(getLastNoteNumber(trans, "SOILTICKET",
                    "SOILTICKETNUMBER", "PROCESSBUSINESSUNIT_ID", bu.getID(),
                    "", bu.getSoilTicketNumberPrefix(),
                    bu.getSoilTicketNumberLength()));

            bu.setLastRemitBatchNumber(getLastNoteNumber(trans, "REMITBATCH",
                    "BATCHNUMBER", "BUSINESSUNIT_ID", bu.getID(), "",
                    bu.getRemitBatchNumberPrefix(),
                    bu.getRemitBatchNumberLength()));

            bu.setLastContactMgrNumber(getLastNoteNumber(trans, "CONTACT",
                    "CALLNUMBER", "BUSINESSUNIT_ID", bu.getID(), "",
                    bu.getContactMgrNumberPrefix(),
                    bu.getContactMgrNumberLength()));

            bu.setLastWorkOrderNumber(getLastNoteNumber(trans, "WORKORDER",
                    "WORKORDERNUMBER", "BUSINESSUNIT_ID", bu.getID(), "",
                    bu.getWorkOrderNumberPrefix(),
                    bu.getWorkOrderNumberLength()));

            bu.setLastPurchaseOrderNumber(getLastNoteNumber(trans,
                    "PURCHASEORDERHEADER", "PURCHASEORDERNUMBER",
                    "BUSINESSUNIT_ID", bu.getID(), "",
                    bu.getPurchaseOrderNumberPrefix(),
                    bu.getPurchaseOrderNumberLength()));

            bu.setLastClientDelNoteNumber(getLastNoteNumber(trans,
                    "CLIENTDELIVERYNOTE", "CLIENTDELIVERYNOTENUMBER",
                    "PROCESSBUSINESSUNIT_ID", bu.getID(), "",
                    bu.getClientDelNoteNumberPrefix(),
                    bu.getClientDelNoteNumberLength()));

            bu.setLastClientInvoiceNumber(getLastNoteNumber(trans,
                    "INVOICEHEADER", "INVOICENUMBER", "INVOICEBUSINESSUNIT_ID",
                    bu.getID(), "and a.DOCUMENTTYPE=3",
                    bu.getClientInvoiceNumberPrefix(),
                    bu.getClientInvoiceNumberLength()));

            bu.setLastPickListNumber(getLastNoteNumber(trans, "PICKLIST",
                    "PICKLIST", "BUSINESSUNIT_ID", bu.getID(), "",
                    bu.getPickListNumberPrefix(),
                    bu.getPickListNumberLength()));

            bu.setLastWebOrderNumber(getLastNoteNumber(trans, "WEBORDER",
                    "WEBORDER", "BUSINESSUNIT_ID", bu.getID(), "",
                    bu.getWebOrderNumberPrefix(),
                    bu.getWebOrderNumberLength()));

            bu.setLastWorkOrderReferenceNumber(getLastNoteNumber(trans,
                    "WOREFERENCENUMBER", "REFERENCENUMBER", "BUSINESSUNIT_ID",
                    bu.getID(), "", bu.getWorkOrderReferencePrefix(),
                    bu.getWorkOrderReferenceLength()));


            // External print runs read EXTERNALPRINTRUN from INVOICEHEADER with no document-type
            // filter, so every document type of this business unit counts.
            bu.setLastExtInvoicesNumber(getLastNoteNumber(trans,
                    "INVOICEHEADER", "EXTERNALPRINTRUN", "INVOICEBUSINESSUNIT_ID",
                    bu.getID(), "", bu.getExtInvoicesNumberPrefix(),
                    bu.getExtInvoicesNumberLength()));


            bu.setLastShipmentListInvoicesNumber(getLastNoteNumber(trans,
                    "SHIPMENTLIST", "SHIPMENTLISTNUMBER", "SHIPTOBUSINESSUNIT_ID",
                    bu.getID(), "", bu.getShipmentListNumberPrefix(),
                    bu.getShipmentListNumberLength()));

            bu.setLastCleanRoomBatchNumber(getLastNoteNumber(trans,
                    "CLEANROOMBATCH", "CLEANROOMBATCHNUMBER", "BUSINESSUNIT_ID",
                    bu.getID(), "", bu.getCleanroomBatchNumberPrefix(),
                    bu.getCleanroomBatchNumberLength()));
            
            // Sequence names are built as a fixed prefix plus the business unit code, e.g.
            // "SEQ_DELIVERYNOTE_" + "BU01" gives "SEQ_DELIVERYNOTE_BU01". These names must match
            // the ones used in the Oracle list below and by whatever creates the sequences.
            bu.setPackNoteFreeGap(getFreeGapSequence(trans,"SEQ_DELIVERYNOTE_"+ bu.getCode()).getDiff());

            bu.setConsignmentNoteFreeGap(getFreeGapSequence(trans,"SEQ_CONSIGNMENT_"+ bu.getCode()).getDiff());

            bu.setWeighingTicketFreeGap(getFreeGapSequence(trans,"SEQ_WEIGHINGTICKET_"+ bu.getCode()).getDiff());

            bu.setInvoiceFreeGap(getFreeGapSequence(trans,"SEQ_INVOICE_"+ bu.getCode()).getDiff());

            bu.setStatementFreeGap(getFreeGapSequence(trans,"SEQ_STATEMENT_"+ bu.getCode()).getDiff());

            bu.setSoilTicketFreeGap(getFreeGapSequence(trans,"SEQ_SOILTICKET_"+ bu.getCode()).getDiff());

            bu.setRemitBatchFreeGap(getFreeGapSequence(trans,"SEQ_REMITBATCH_"+ bu.getCode()).getDiff());

            bu.setContactMgrFreeGap(getFreeGapSequence(trans,"SEQ_CONTACTMGR_"+ bu.getCode()).getDiff());

            bu.setWorkOrderFreeGap(getFreeGapSequence(trans,"SEQ_WORKORDER_"+ bu.getCode()).getDiff());

            bu.setPurchaseOrderFreeGap(getFreeGapSequence(trans,"SEQ_PURCHASEORDER_"+ bu.getCode()).getDiff());

            bu.setClientDelNoteFreeGap(getFreeGapSequence(trans,"SEQ_CLIENTDELNOTE_"+ bu.getCode()).getDiff());

            bu.setClientInvoiceFreeGap(getFreeGapSequence(trans,"SEQ_CLIENTINVOICE_"+ bu.getCode()).getDiff());

            bu.setPickListFreeGap(getFreeGapSequence(trans,"SEQ_PICKLIST_"+ bu.getCode()).getDiff());

            bu.setWebOrderFreeGap(getFreeGapSequence(trans,"SEQ_WEBORDER_"+ bu.getCode()).getDiff());

            bu.setWorkOrderReferenceFreeGap(getFreeGapSequence(trans,"SEQ_WOREFERENCENUMBER_"+ bu.getCode()).getDiff());

            bu.setExtInvoicesFreeGap(getFreeGapSequence(trans,"SEQ_EXTPRINTINVOICES_"+ bu.getCode()).getDiff());

            bu.setShipmentListFreeGap(getFreeGapSequence(trans,"SEQ_SHIPMENTLIST_"+ bu.getCode()).getDiff());

            bu.setCleanRoomBatchFreeGap(getFreeGapSequence(trans,"SEQ_CLEANROOMBATCHNR_"+ bu.getCode()).getDiff());

            // The next numbers are read only after all free gaps have been taken, and the order of
            // the reads is kept the same for every kind of number.
            bu.setNextPackNoteNumber(getSeqNextNumber(trans, "SEQ_DELIVERYNOTE_" + bu.getCode()));

            bu.setNextConsignmentNoteNumber(getSeqNextNumber(trans, "SEQ_CONSIGNMENT_" + bu.getCode()));

            bu.setNextWeighingTicketNumber(getSeqNextNumber(trans, "SEQ_WEIGHINGTICKET_" + bu.getCode()));

            bu.setNextInvoiceNumber(getSeqNextNumber(trans, "SEQ_INVOICE_" + bu.getCode()));

            bu.setNextStatementNumber(getSeqNextNumber(trans, "SEQ_STATEMENT_" + bu.getCode()));

            bu.setNextSoilTicketNumber(getSeqNextNumber(trans, "SEQ_SOILTICKET_" + bu.getCode()));

            bu.setNextRemitBatchNumber(getSeqNextNumber(trans, "SEQ_REMITBATCH_" + bu.getCode()));

            bu.setNextContactMgrNumber(getSeqNextNumber(trans, "SEQ_CONTACTMGR_" + bu.getCode()));

            bu.setNextWorkOrderNumber(getSeqNextNumber(trans, "SEQ_WORKORDER_" + bu.getCode()));

            bu.setNextPurchaseOrderNumber(getSeqNextNumber(trans, "SEQ_PURCHASEORDER_" + bu.getCode()));

            bu.setNextClientDelNoteNumber(getSeqNextNumber(trans, "SEQ_CLIENTDELNOTE_" + bu.getCode()));

            bu.setNextClientInvoiceNumber(getSeqNextNumber(trans, "SEQ_CLIENTINVOICE_" + bu.getCode()));

            bu.setNextPickListNumber(getSeqNextNumber(trans, "SEQ_PICKLIST_" + bu.getCode()));

            bu.setNextWebOrderNumber(getSeqNextNumber(trans, "SEQ_WEBORDER_" + bu.getCode()));

            bu.setNextWorkOrderReferenceNumber(getSeqNextNumber(trans, "SEQ_WOREFERENCENUMBER_" + bu.getCode()));

            bu.setNextExtInvoicesNumber(getSeqNextNumber(trans, "SEQ_EXTPRINTINVOICES_" + bu.getCode()));

            bu.setNextShipmentListInvoicesNumber(getSeqNextNumber(trans, "SEQ_SHIPMENTLIST_" + bu.getCode()));

            bu.setNextCleanRoomBatchNumber(getSeqNextNumber(trans, "SEQ_CLEANROOMBATCHNR_" + bu.getCode()));
            
        }

        // On Oracle, all eighteen sequences are resolved in one call. The list is in the same
        // order as the MS SQL branch above, and the call returns the business unit that is used
        // from here on.
        if(isOracleServer()){
            ArrayList seqNames=new ArrayList();
            seqNames.add("SEQ_DELIVERYNOTE_" + bu.getCode());
            seqNames.add("SEQ_CONSIGNMENT_" + bu.getCode());
            seqNames.add("SEQ_WEIGHINGTICKET_" + bu.getCode());
            seqNames.add("SEQ_INVOICE_" + bu.getCode());
            seqNames.add("SEQ_STATEMENT_" + bu.getCode());
            seqNames.add("SEQ_SOILTICKET_" + bu.getCode());
            seqNames.add("SEQ_REMITBATCH_" + bu.getCode());
            seqNames.add("SEQ_CONTACTMGR_" + bu.getCode());
            seqNames.add("SEQ_WORKORDER_" + bu.getCode());
            seqNames.add("SEQ_PURCHASEORDER_" + bu.getCode());
            seqNames.add("SEQ_CLIENTDELNOTE_" + bu.getCode());
            seqNames.add("SEQ_CLIENTINVOICE_" + bu.getCode());
            seqNames.add("SEQ_PICKLIST_" + bu.getCode());
            seqNames.add("SEQ_WEBORDER_" + bu.getCode());
            seqNames.add("SEQ_WOREFERENCENUMBER_" + bu.getCode());
            seqNames.add("SEQ_EXTPRINTINVOICES_" + bu.getCode());
            seqNames.add("SEQ_SHIPMENTLIST_" + bu.getCode());
            seqNames.add("SEQ_CLEANROOMBATCHNR_" + bu.getCode());
            // bu is reassigned, so all later loads work on the object returned here, which may not
            // be the one passed in.
            bu=getSequenceLastAndNextNumber(trans, seqNames,bu);
        }

        
        if(bu.getLabelLayoutActiveStock()!=null)
            pdLabelLayout.loadInfo(trans,bu.getLabelLayoutActiveStock());

        if (hasORS()){
            // Deliver-to business units, the plant department and the production label layout are
            // loaded only when the ORS module is present.
            bu.setAllOrDeliverToBU(this.getAllORDeliverToBU(trans, bu.getID()));

            if(bu.getOrPlantDepartment()!=null)
                pdPlantDepartment.loadInfo(trans,bu.getOrPlantDepartment());

            if(bu.getOrProductionLabelLayout()!=null)
                pdLabelLayout.loadInfo(trans,bu.getOrProductionLabelLayout());
        }

        if(hasSCRUTINY())
        {
        	ArrayList<ScrutinyMinNominal> scmList = this.getAllScrutinyMinNominal(trans, bu.getID());
        	bu.setBusinessUnitScrutiny(scmList);
        }

       if(this.hasFlexFields()){
            bu.setAllDialogFlexFields(this.pdDialogFlexFields.loadAll(trans,bu.getID(),"BusinessUnit"));
       }
    }


    /**
     * Reports whether the FLEXFIELDS module is licensed on the application server. Any failure
     * while asking is treated as "not present", so flex fields are skipped rather than failing the
     * load.
     */
    private boolean hasFlexFields(){
        boolean hasFlexFields=false;

        try{
            hasFlexFields=AppServer.getInstance().hasModule("FLEXFIELDS");
        }catch (Exception ex){
            hasFlexFields=false;
        }
        return hasFlexFields;
    }

    /**
     * Same pattern as hasFlexFields for the TREATMENTBATCH module, with errors mapped to false.
     */
    private boolean hasTreatmentBatch(){
        boolean hasTreatmentBatch=false;

        try{
            hasTreatmentBatch=AppServer.getInstance().hasModule("TREATMENTBATCH");
        }catch (Exception ex){
            hasTreatmentBatch=false;
        }
        return hasTreatmentBatch;
    }

    /**
     * Checks the INTERNALCALC module per plant rather than globally. The plant comes from the
     * session's current business unit, falling back to the workstation's business unit when none
     * is set.
     */
    private boolean hasInternalCalc(){
        boolean hasInternalCalc=false;

        try{
            String plantCode;
            if(getSession().getCurrentBusinessUnit()==null){
                plantCode=getSession().getWorkstation().getBusinessUnit().getPlant().getCode();
            }else{
                plantCode=getSession().getCurrentBusinessUnit().getPlant().getCode();
            }

            hasInternalCalc=AppServer.getInstance().hasModule(plantCode,"INTERNALCALC");
        }catch (Exception ex){
            // A failure, such as a missing session or plant, is logged and the result stays false,
            // so loadDetails continues without internal-calc data.
            ExceptionHandlerServer.handleWithLogOnly(ex,"");
        }
        return hasInternalCalc;
    }




}
