package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.bl.garment.GarmentService;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.PlantMgr;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDWorkstation;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDStandardDelivery;
import obvatia.dal.customer.IPDTransportArticle;
import obvatia.dal.delivery.IPDDeliveryNoteRemark;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.garment.IPDGarmentSalesHistory;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLineEmblem;
import obvatia.dal.scan.IPDDeliveryScan;
import obvatia.dal.scan.IPDScan;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemNonPool;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DeliveryNoteProcessing extends MethodObject {
	private Session session;

	private GarmentService garmentService;

	private IPDPackingNote pdPackingNote;
	private IPDStandardDelivery pdStandardDelivery;
	private IPDDepartment pdDepartment;
	private IPDDeliveryScan pdDeliveryScan;
	private IPDTransportArticle pdTransportArticle;
	private IPDUniqueItem pdUniqueItem;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDWorkOrder pdWorkOrder;
	private IPDScan pdScan;
	private IPDGarmentSalesHistory pdGarmentSalesHistory;
	private IPDWorkOrderLineEmblem pdWorkOrderLineEmblem;
	private IPDWorkstation pdWorkstation;
	private IPDUniqueItemNonPool pdUniqueItemNonPool;
	private IPDDeliveryNoteRemark pdDeliveryNoteRemark;

	private ABSResourceBundle res;
	
	/**
	 * Restores OR packs on a packing note. Each delivered unique item goes back to sterilized if a
	 * sterile OR pack exists for it, and to assembled otherwise. Each item and every item in its
	 * pack content return to their previous stay, and a restore scan is recorded for each one.
	 */
	public void restoreORPacks(Transaction trans, long packingNoteID) throws ServerArchipelException, Exception {
		Status statusSterilized = new Status(AppServer.getInstance().getStatusID("OR", "30", session.getLocale()));
		Status statusAssembled = new Status(AppServer.getInstance().getStatusID("OR", "20", session.getLocale()));
		ArrayList uiList = pdDeliveryScan.getAllDeliveryScansForRestoreORPacks(trans, packingNoteID, 3);
		Timestamp today = new Timestamp(System.currentTimeMillis());
		Iterator it = uiList.iterator();
		UniqueItemNonPool ui = null;
		UniqueItemNonPool uiPack = null;
		while (it.hasNext()) {
			DeliveryScan deliveryScan = (DeliveryScan) it.next();
			ui = new UniqueItemNonPool(deliveryScan.getUniqueItemLink().getID());
			pdUniqueItem.load(trans, ui);
			// The previous status is saved before it is overwritten, so the item keeps a record of
			// the status it had before the restore.
			ui.setPrevStatus(ui.getStatus());
			if (pdUniqueItem.existsORPackSterileForUniqueItem(trans, ui.getID())) {
				ui.setStatus(statusSterilized);
			} else {
				ui.setStatus(statusAssembled);
			}
			ui.setStatusChangeDate(today);
			ui.setStay(ui.getPrevStay());
			ui.setStayChangeDate(today);

			// cancel distribution point link when stay updated to previous
			if (ui.getWearerEmployment() != null) {
				ui.getWearerEmployment().setDistributionPoint(null);
			}
			pdUniqueItem.store(trans, ui);
			pdUniqueItem.updateUniqueItemORPack(trans, ui.getID());
			// Delivery scans for this item on this packing note are deleted before the restore
			// scan is created, so the item no longer counts as delivered on the note.
			pdDeliveryScan.deleteAllDeliveryScansConectedToUniqueItem(trans, ui.getID(), packingNoteID);
			createScanForRestoreORPacks(trans, ui, deliveryScan);
			// list of UniqueItems that are in same ORPackContent
			List uiListPackContent = pdUniqueItem.getAllUniqueItemForORPackContent(trans, ui.getID());
			Iterator itPack = uiListPackContent.iterator();
			while (itPack.hasNext()) {
				
				uiPack = (UniqueItemNonPool) itPack.next();
				pdUniqueItem.load(trans, uiPack);
				// Pack-content items with pool flag 2 also load their non-pool data, so the store
				// below does not write those fields empty.
				if (uiPack.getPoolItem() == 2) {
				    pdUniqueItemNonPool.load(trans,uiPack);
				}
				uiPack.setStay(uiPack.getPrevStay());
				uiPack.setStayChangeDate(today);
				// cancel distribution point link when stay updated to previous
				if (uiPack.getWearerEmployment() != null) {
					uiPack.getWearerEmployment().setDistributionPoint(null);
				}
				pdUniqueItem.store(trans, uiPack);
				createScanForRestoreORPacks(trans, uiPack, deliveryScan);
			}
		}
	}

	/**
	 * Records a scan of transaction type 645 for a restored item, under the customer of the
	 * original delivery scan. The wearer, reason, quality grade and secondary ID are cleared, and
	 * days late is set to 0.
	 */
	public void createScanForRestoreORPacks(Transaction trans, UniqueItemNonPool ui,
			DeliveryScan deliveryScan) throws ServerArchipelException, Exception {
		long transactionTypeID = AppServer.getInstance().getTransactionTypeID("645",
				session.getLocale());
		Scan scan = ui.makeScan(session.toUserSession(), transactionTypeID);
		scan.setSecondaryID(null);
		scan.setCustomerLink(deliveryScan.getCustomerLink());
		scan.setWearerEmploymentLink(null);
		scan.setReasonCode(null);
		scan.setQualityGrade(null);
		scan.setDaysLate(0);
		pdScan.create(trans, scan, false);

	}

    /**
     * Errors while checking the module are handled and reported as false, so a failed lookup acts
     * as if the module were absent.
     */
    private boolean hasExportDelNoteInfo() throws ServerArchipelException {
        boolean ret = false;
        try{
            ret = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),
                    "EXPORTDELNOTEINFO");   
        }catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        return ret;
    }
    
    private boolean hasExportLCTTransactions() throws ServerArchipelException {
        boolean ret = false;
        try{
            ret = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),
                    "LCTTRANSACTIONS");   
        }catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        return ret;
    }

	/**
	 * Builds one packing note from a sales work order inside the given transaction, commits it and
	 * returns it in a list. The list is empty when generation fails. The delivery-note sequence is
	 * locked for the whole run.
	 */
	public ArrayList generateDeliveryNotesFromSalesOrder(ProxyCallbackProgressListener proxyPL, 
			Transaction trans,long employeeID, Date deliveryDate, long plantDepartmentID,WorkOrder workOrder,String parcelTracking)
			throws Exception {
		
	    
		ArrayList notes = new ArrayList();
		PlantDepartment plantDepartment = new PlantDepartment(plantDepartmentID);
		
		
		
		/*
		 * no selection for plantDepartment: take the last plant department
		 */
		if (plantDepartmentID == -1) {
			plantDepartment = this.getLastPlantDepartment(proxyPL,trans);
		}
		DistributionPoint dPoint = workOrder.getDistributionPoint();

		StandardDelivery stdDelivery = null;

        if (dPoint != null) {
            stdDelivery = (StandardDelivery) pdStandardDelivery.getDeliveryStandard(trans,
                    dPoint.getID(), (byte) 1, true);
        
            if (stdDelivery != null) {
                stdDelivery.setDistributionPoint(dPoint);
            }
        }
        
		// The transport article comes from the standard delivery if there is one, and otherwise
		// from the default. With neither, the method fails before taking the sequence lock.
		TransportArticle ta = stdDelivery != null ? stdDelivery.getTransportArticle() : null;

        if (ta == null) {
            ta = (TransportArticle) pdTransportArticle.getDefaultTransportArticle(trans);
        }

        if (ta == null) {
            throw new Exception(res.getString("msgTransportArticle"));
        }

        // A plant department set on the standard delivery with an ID above 0 overrides both the
        // given department and the last-department fallback.
        if (stdDelivery != null && stdDelivery.getPlantDepartment() != null && stdDelivery.getPlantDepartment().getID() > 0) {
            plantDepartment = stdDelivery.getPlantDepartment();
        }

        try{
			
            PlantMgr.lockBUSequence(session.getCurrentBusinessUnit(),"SEQ_DELIVERYNOTE");
            pdWorkOrder.loadDetails(trans,workOrder);
            // Throws if the loaded work order has no lines. The exception is caught below and
            // rolls the transaction back.
            long firstProductID = ((WorkOrderLine)workOrder.getAllWorkOrderLines().get(0)).getProduct().getID();

            
            long statusPN_ProgressID = AppServer.getInstance().getStatusID("PN","20", session.getLocale());
            
            ArrayList salesLines = pdGarmentSalesHistory.getLinesForPackingNote(trans,workOrder.getID());
            ArrayList workOrderLines = new ArrayList();
            ArrayList workOrderLinesEmblem = new ArrayList();
            WorkOrderLine wol = null;
            WorkOrderLineEmblem wole = null;

            // Sums the sales quantities per work order line into quantityFilled. The first match
            // overwrites the stored value, and later matches add to it. For example, sales of 3
            // and 2 on one line give 5, whatever the line held before. Only lines with at least
            // one sale end up in workOrderLines.
            for (int i = 0; i < salesLines.size(); i++) {
                GarmentSalesHistory gs = (GarmentSalesHistory)salesLines.get(i);
                for (int j = 0; j < workOrder.getAllWorkOrderLines().size(); j++) {
                    wol = (WorkOrderLine)workOrder.getAllWorkOrderLines().get(j);
                    if(gs.getWorkOrderLine()!=null && gs.getWorkOrderLine().getID() == wol.getID()){
                        // contains relies on WorkOrderLine equality. The same instances come from
                        // getAllWorkOrderLines, so a repeated match finds the line already added.
                        if(workOrderLines.contains(wol)){
                            wol.setQuantityFilled(wol.getQuantityFilled() + gs.getQuantity());
                        }else{
                            wol.setQuantityFilled(gs.getQuantity());
                            workOrderLines.add(wol);
                        }
                        break;
                    }
                }
            }

            ArrayList workOrderLinesEmblemAll = pdWorkOrderLineEmblem.loadAllWO(trans, workOrder.getID());
            
            
            
            if (proxyPL != null) {
                // The bar size counts all emblem lines, not only those matched by sales. It also
                // leaves out the extra increment made after the note is created, so the bar may
                // not end exactly full.
                proxyPL.setNoOfUnitsBar(workOrderLines.size()+workOrderLinesEmblemAll.size());
            }

            // Same accumulation for emblem lines into qtyIssued. On the first match the emblem's
            // work order line also takes the finishing method from the sales line's emblem, which
            // the emblem grouping and the product-list lookup below use.
            for (int i = 0; i < salesLines.size(); i++) {
                GarmentSalesHistory gs = (GarmentSalesHistory) salesLines.get(i);
                for (int j = 0; j < workOrderLinesEmblemAll.size(); j++) {
                    wole = (WorkOrderLineEmblem) workOrderLinesEmblemAll.get(j);
                    // workOrderLineEmblem of the sales line can be null
                    if (gs.getWorkOrderLineEmblem() != null
                            && gs.getWorkOrderLineEmblem().getID() == wole.getID()) {
                    	if (workOrderLinesEmblem.contains(wole)) {
                    		wole.setQtyIssued(wole.getQtyIssued() + gs.getQuantity());
                    	} else {
                    		wole.setQtyIssued(gs.getQuantity());
                    		wole.getWorkOrderLine().setFinishingMethod(gs.getWorkOrderLineEmblem().getWorkOrderLine().getFinishingMethod());
                            workOrderLinesEmblem.add(wole);
                    	}
                    	break;
                    }
                }
            }

            /* pntl generation */
            Iterator it = workOrderLines.iterator();
            Iterator itEmb = workOrderLinesEmblem.iterator();
            // getDistributionPoint is dereferenced here without a check, so a work order without a
            // distribution point fails inside the try even though the standard-delivery lookup
            // above allows null.
            DeliveryPoint delPoint = workOrder.getDistributionPoint().getDeliveryPoint();

            //delivery notes origin : Application or web-deluxe
            int pnOrigin = (workOrder.getOrigin() == 6) ? 11 : 12;

            PackingNote pn = createPackingNote(proxyPL,trans, employeeID, deliveryDate, 
            		workOrder.getDistributionPoint().getRemarkOnDeliveryNote(deliveryDate), 
            		workOrder.getDistributionPoint().getRemarkOnPackingNote(deliveryDate), 
            		workOrder.getDistributionPoint().getID(),
                    workOrder.getDistributionPoint().getDistributionPointNumber(),
                    workOrder.getDistributionPoint().getDepartment().getNumber(), workOrder.getCustomer().getNumber(),
            		delPoint.getID(), plantDepartment, ta, workOrder.getCustomer().getID(), new Status(statusPN_ProgressID),new Date(System.currentTimeMillis()),firstProductID,true,pnOrigin);
            pn.setSequenceNumber(stdDelivery!=null? stdDelivery.getSequenceNumber(): (byte) 1);
            pn.setParcelTraceCode(parcelTracking); //used to store parcel tracking during salesorder delivery
            pn.setSalesNote(workOrder);
            //spread email infos from distributionPoint to packingNote          
            boolean isEmailDeliveryNote = pdDepartment.isDeliveryNoteEmail(trans, workOrder.getDistributionPoint().getDepartment().getID());
            pn.getDistributionPoint().getDepartment().setDelNoteToEmail(isEmailDeliveryNote);          
            
            if(workOrder.getInvoiceBusinessUnit()!=null){
                pn.setInvoiceBU(workOrder.getInvoiceBusinessUnit());
            }else{
                pn.setInvoiceBU(workOrder.getCustomer().getDefaultInvoiceBU());
            }
            
            // Transport costs are calculated only for origins 6 and 7, and only when they have not
            // been calculated yet for this work order.
            if (workOrder.getOrigin() == 6 || workOrder.getOrigin() == 7) {
                 pn.setCalculateTransportCosts(!pdPackingNote.isTransportCostCalculated(trans, workOrder.getID()));
            }
            
            long productID = -1;
            long sizeDefinitionID = -1;
            long finishingMethodID = -1;
            ProductListPerCustomer plpc = null;
            boolean isActivePLPC = false;
            WorkOrderLine workOrderLine = null;
            PackingNoteLine pnl = null;
            int counterWash = 0;
            int counterWashCog = 0;
            int counterCog= 0;
            int counterNoDelivery =0;
            
            while(it.hasNext()){
                workOrderLine =(WorkOrderLine)it.next();
                if (proxyPL != null) {
                    proxyPL.incrementBar();
                }
                
                // Only consecutive lines with the same product, size and finishing method are
                // merged into one packing note line. Lines with equal keys that are not adjacent
                // get separate lines, because workOrderLines keeps the order in which sales lines
                // first matched them.
                if(productID == workOrderLine.getProduct().getID() && sizeDefinitionID== workOrderLine.getSizeDefinition().getID() && finishingMethodID == workOrderLine.getFinishingMethod().getID()){
                    // pnl is still null on the first pass, but the key fields start at -1, so the
                    // first line always goes to the else branch and creates pnl before any merge.
                    pnl.setDeliveredAmount(pnl.getDeliveredAmount() + workOrderLine.getQuantityFilled());
                }else{
                    // The product list entry is looked up for the delivery date first. If none is
                    // found, it is looked up without a date filter and marked inactive, so the
                    // delivery history records whether the product was active on that date.
                    isActivePLPC = true;
                    plpc = pdProductListPerCustomer.getProductListPerCustomer(trans,deliveryDate, workOrder.getCustomer().getID(), workOrderLine.getProduct().getID(),
                            workOrderLine.getSizeDefinition().getID(), workOrderLine.getFinishingMethod().getID());
                    //not found for deliveryDate fetch it on a date without deliveryDate filter
                    if (plpc == null) {
                        isActivePLPC = false;
                        plpc = pdProductListPerCustomer.getProductListPerCustomer(trans,null, workOrder.getCustomer().getID(),
                                workOrderLine.getProduct().getID(), workOrderLine.getSizeDefinition().getID(),
                                workOrderLine.getFinishingMethod().getID());
                    }
                    
                    int deliveredAmount = workOrderLine.getQuantityFilled();
                    int packSeq = workOrderLine.getProduct().getPackingSequence();
                    
                    pnl= createPackingNoteLine(trans,pn,workOrderLine.getProduct().getID(),packSeq,
                            workOrderLine.getFinishingMethod().getID(),workOrderLine.getSizeDefinition().getID(),deliveredAmount,
                            counterWash,counterWashCog,counterCog,counterNoDelivery,null,null,null,true);
                    
                    pnl.setOrigin(pnOrigin); //Application or web-deluxe
                    pnl.setCustomDesc(plpc !=null ? plpc.getCustomDescription() : null);
                    pnl.setCustomCode(plpc !=null ? plpc.getCustomCode() : null);
                    pnl.setProductListPerCustomer(plpc);
                    if (plpc !=null) {pnl.getProductListPerCustomer().setProductActive(isActivePLPC); }
                    pn.addPackingNoteLine(pnl);
                }
                productID = workOrderLine.getProduct().getID();
                sizeDefinitionID = workOrderLine.getSizeDefinition().getID();
                finishingMethodID = workOrderLine.getFinishingMethod().getID();
                pnl.getWorkOrderLineIds().add(workOrderLine.getID());
            }//end of while
            
            WorkOrderLineEmblem workOrderLineEmb = null;
            PackingNoteLine pnlEmblem = null;
            
            while(itEmb.hasNext()){
                workOrderLineEmb =(WorkOrderLineEmblem)itEmb.next();
                if (proxyPL != null) {
                    proxyPL.incrementBar();
                }
                
                // productID, sizeDefinitionID and finishingMethodID carry over from the work order
                // line loop. The first emblem line can therefore merge into pnlEmblem while it is
                // still null, if it matches the last regular line's key.
                if (productID == workOrderLineEmb.getProduct().getID()
                        && sizeDefinitionID == workOrderLineEmb.getSizeDefinition().getID() && finishingMethodID == workOrderLineEmb.getWorkOrderLine().getFinishingMethod().getID()) {
                    pnlEmblem.setDeliveredAmount(pnlEmblem.getDeliveredAmount() + workOrderLineEmb.getQtyIssued());
                } else {
                    int deliveredAmountEmb = workOrderLineEmb.getQtyIssued();
                    int packSeq = workOrderLineEmb.getProduct().getPackingSequence();
                    isActivePLPC = true;
                    plpc = pdProductListPerCustomer.getProductListPerCustomer(trans,deliveryDate, workOrder.getCustomer().getID(), workOrderLineEmb.getProduct().getID(),
                            workOrderLineEmb.getSizeDefinition().getID(), workOrderLineEmb.getWorkOrderLine().getFinishingMethod().getID());
                    //not found for deliveryDate fetch it on a date without deliveryDate filter
                    if (plpc == null) {
                        isActivePLPC = false;
                        plpc = pdProductListPerCustomer.getProductListPerCustomer(trans,null, workOrder.getCustomer().getID(),
                                workOrderLineEmb.getProduct().getID(), workOrderLineEmb.getSizeDefinition().getID(),
                                workOrderLineEmb.getWorkOrderLine().getFinishingMethod().getID());
                    }
                    
                    pnlEmblem = createPackingNoteLine(trans, pn, workOrderLineEmb.getProduct().getID(), packSeq, 
                    		workOrderLineEmb.getWorkOrderLine().getFinishingMethod().getID(), 
                            workOrderLineEmb.getSizeDefinition().getID(),
                            deliveredAmountEmb, counterWash, counterWashCog, counterCog, counterNoDelivery, null, null, null,
                            true);
                    pnlEmblem.setOrigin(pnOrigin); //Application or web-deluxe
                    pnlEmblem.setProductListPerCustomer(plpc);
                    if (plpc != null) {
                        pnlEmblem.getProductListPerCustomer().setProductActive(isActivePLPC);
                    }
                    pn.addPackingNoteLine(pnlEmblem);
                }
                productID= workOrderLineEmb.getProduct().getID();
                sizeDefinitionID = workOrderLineEmb.getSizeDefinition().getID();
                finishingMethodID = workOrderLineEmb.getWorkOrderLine().getFinishingMethod().getID();
                pnlEmblem.getWorkOrderLineEmblemIds().add(workOrderLineEmb.getID());
            }//end of while
            boolean allowProcessDeliveryNote = false;
            Workstation ws = (Workstation) pdWorkstation.getWorkstation(session.getWorkstationCode(), false);

            //system setting PROCESSSALESDN
            //check if is set AND if is a cash customer(customertype=0)
            int ssPROCESSSALESDN;
            try{
                ssPROCESSSALESDN =  AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),"PROCESSSALESDN");
            }catch (Exception ex) {
                ssPROCESSSALESDN = 0;
                ExceptionHandlerServer.handleWithLogOnly(ex, "PROCESSSALESDNerror Reading systemsetting");
            }

            //check also the print and process value linked to the current workstation
            allowProcessDeliveryNote = (ws.getDelNotePrintAndProcessing() == 1 || ws.getDelNotePrintAndProcessing() == 2) &&
                    (ssPROCESSSALESDN == 0 || (ssPROCESSSALESDN == 2 && workOrder.getCustomer().getCustomerType()==0));

            if(allowProcessDeliveryNote){
                //process delivery notes in same trans!
                Status status = new Status(AppServer.getInstance().getStatusID("PN","30", session.getLocale()));
                
                Iterator itPnl = pn.getAllPackingNoteLines().iterator();
                while (itPnl.hasNext()) {
                    PackingNoteLine pnlIt = (PackingNoteLine)itPnl.next();
    
                    // Delivery history is written per packing note line before the note is stored.
                    // A line without a product list entry is passed as inactive.
                    garmentService.createOrUpdateDeliveryHistory(trans, deliveryDate, workOrder.getCustomer(), workOrder.getDistributionPoint().getDepartment(),
                                workOrder.getDistributionPoint(), pnlIt,pnlIt.getProductListPerCustomer(), pnlIt.getProductListPerCustomer()!=null? pnlIt.getProductListPerCustomer().isProductActive():false,pnlIt.getOrigin());
    
                }
                pn.setStatus(status);
                //set Delivery_note_remark if one found
                long dnrID = pdDeliveryNoteRemark.getActiveDeliveryNoteRemarkForPlantAndDeliveryDate(trans,session.getCurrentBusinessUnit().getPlant().getID(),pn.getDeliveryDate());
                if(dnrID > 0){
                    pn.setDeliveryNoteRemark(new DeliveryNoteRemark(dnrID));
                }
            }
            pdPackingNote.create(trans, pn);
            if (proxyPL !=null) {
                proxyPL.setMessage(res.getString("msgCreated_delivery_note") + " " + pn.getNoteNumber() + " "+ res.getString
                        ("Customer") + " " + pn.getDistributionPoint().getDepartment().getCustomer().getNumber() + " " +
                        res.getString("department") + " " + pn.getDistributionPoint().getDepartment().getNumber() + " " +
                        res.getString("distribution_point") + " " + pn.getDistributionPoint().getDistributionPointNumber() + ".");
            }
            if (proxyPL != null) {
                proxyPL.incrementBar();
            }
            
            if(proxyPL !=null){
                proxyPL.setMessage(res.getString("msgProcessPN"));
            }
            // Runs after the packing note is stored, so the updated sales-history rows can refer
            // to the created lines.
            pdGarmentSalesHistory.updateGarmentSalesHistoryForPackingNote(trans, pn.getAllPackingNoteLines());
   
            // The commit happens here, inside the try. A failure after this point, in the listener
            // call or the list add, would reach the catch and roll back an already committed
            // transaction.
            trans.commit();
            /* no rollback after commit! */
            if(proxyPL!=null){
                proxyPL.addProcessedObject(pn);
            }
            
            notes.add(pn);
        }catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            trans.rollback();
            if (proxyPL !=null) {
                proxyPL.setErrorMessage("\t  " + res.getString("msgFailWO")+ " " + workOrder.getWorkOrderNumber() + "; " +e.getMessage());
            }
        }finally{
        	 // Always releases the delivery-note sequence lock taken at the start of the try, on
        	 // success or failure. Without it, later delivery-note generation for this business
        	 // unit would stay blocked.
        	 PlantMgr.unlockBUSequence(session.getCurrentBusinessUnit(), "SEQ_DELIVERYNOTE");
        }
		return notes;
	}

}
