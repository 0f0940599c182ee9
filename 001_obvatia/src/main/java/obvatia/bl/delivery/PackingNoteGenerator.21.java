package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.Stay;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.delivery.IPDBagTag;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.garment.IPDStay;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

public class PackingNoteGenerator extends MethodObject
{
    ABSResourceBundle res;

	private  Session session;
	private  Status prePackingNoteStatus;

	private  IPDDeliveryVariations pdDeliveryVariations;
	private  IPDPackingNote pdPackingNote;
    private  IPDPackingNoteLine pdPackingNoteLine;
	private  IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;


	// Flag to know if the company has the "Load-Optimiser" in use
	private boolean hasLoadOptimiser;
	private boolean isAllowDelvarWithoutRQA;
	private boolean isAllowDNLinesWithoutRQA;
	private boolean hasRelatedLoanBilling;
	private  IPDBagTag pdBagTag;
	private IPDStay pdStay;


	private int settingProductTransportArticles;
	
	boolean generatePrePackingNotes;

	/*  Create bags only in case when we have one packing note minimum */
	private ArrayList createExtraBagsBT(Transaction trans, ArrayList PNperCustomer, long processBUId) 
	throws ServerArchipelException
	{
		ArrayList res = new ArrayList();
		int noRegularBags = 0;
		
		PackingNote lastGeneratedPN = new PackingNote();
		long lastPNId = 0;
		long noExtraBags = 0;

		if(PNperCustomer == null || PNperCustomer.size() == 0) return null;

		Iterator it = PNperCustomer.iterator();

		while (it.hasNext()){
			PackingNote pn = (PackingNote)it.next();
			// Each packing note counts as one regular bag; the count feeds the extra-bag lookup
			// below.
			noRegularBags++;
			
			// Extra bags attach to the packing note with the highest ID, the last one created.
			if(lastPNId < pn.getID()){
				lastPNId = pn.getID();
				lastGeneratedPN = pn;
			}

			noExtraBags += pdPackingNoteLine.getExtraBagsQty(trans, pn.getID()); 
		}
		
		try {
			
			noExtraBags += pdPackingNote.getNumberOfExtraBags(trans, processBUId, noRegularBags);
			
			for(int i = 1; i <= noExtraBags; i++) {
				BagTag bagTag = new BagTag();
				// Extra bag tags take the packing note number followed by a percent sign as their
				// primary ID.
				bagTag.setPrimaryID(lastGeneratedPN.getNoteNumber() + "%");
				bagTag.setDistributionPoint(lastGeneratedPN.getDistributionPoint());
				bagTag.setPackingNote(lastGeneratedPN);
				bagTag.setStay(new Stay(pdStay.getStayID(trans, 6, 10)));
				bagTag.setStatus(0);
				bagTag.setUnexpected(false);
				bagTag.setExtraBag(true);
				bagTag.setPriority(0);
				bagTag.setDeliveryDate(lastGeneratedPN.getDeliveryDate());
				bagTag.setID(pdBagTag.create(trans, bagTag));	
				res.add(bagTag);
			}
		} catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
		
		return res;
		
	}




	/**
	 * Updates the processed delivery variations that are not on a packing note, in a transaction of its own.
	 *
	 */
	private void updateProcessedDVNotOnPN(ArrayList idArray)throws ServerArchipelException {
		// Null or empty input returns without opening a transaction.
		if (idArray == null) return;
		if (idArray.size() == 0)return;
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(session);
			pdDeliveryVariations.updateProcessedDVNotOnPN(trans, idArray);
			// Commits on its own, separate from the caller's transaction.
			trans.commit();
		}catch(Exception e){
			// The transaction may be null if obtaining it failed, so rollback is guarded.
			if(trans!=null)trans.rollback();
			ExceptionHandlerServer.handle(e);
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}

	}

	private int calculateHeavyAndCleanAmount(ArrayList processedDelVars) {
		int soilAmount = 0;

		if (processedDelVars == null || processedDelVars.size() == 0) return soilAmount;

		DeliveryVariations delVar;

		Iterator it = processedDelVars.iterator();

		while (it.hasNext()) {
			delVar = (DeliveryVariations) it.next();

			// Sums only amounts with origin 1 and soil count subtype 4 or 5.
			if (delVar.getOrigin()==1 && (delVar.getSoilCountSubType()==4 || delVar.getSoilCountSubType()==5)) {
				soilAmount += delVar.getAmount();
			}
		}

		return soilAmount;
	}

	public static class MyProcessDeliveryVariationsComparator implements Comparator<DeliveryVariations> {

		private boolean hasRelatedLoanBilling;
		
		public MyProcessDeliveryVariationsComparator (boolean hasRelatedLoanBilling) {
			super();
			this.hasRelatedLoanBilling = hasRelatedLoanBilling;
		}
		
		public int compare(DeliveryVariations dv1, DeliveryVariations dv2) {


			// A product of opposite signs means exactly one amount is negative; negative
			// variations sort first. Two zero amounts, or one zero, fall through to the later
			// rules.
			if (dv1.getAmount() * dv2.getAmount()<0) {
				return (dv1.getAmount()< 0 && dv2.getAmount()>0)?-1:1;
			} else if (this.hasRelatedLoanBilling &&  
						dv1.getOrigin() != dv2.getOrigin()  &&
						(
							(dv1.getOrigin() == 3 && 
 							 	(dv1.getReasonCode() != null && dv1.getReasonCode().getInventoryTrigger() != 11 
 						 		|| dv1.getReasonCode() == null ))
 							||
 							( 
 								dv2.getOrigin() == 3 && 
 								 	(dv2.getReasonCode() != null && dv2.getReasonCode().getInventoryTrigger() != 11  
 							 		|| dv2.getReasonCode() == null )
 							)
 					 )  
					  ) {
				return dv1.getOrigin() == 3 && 
					 	(dv1.getReasonCode() != null && dv1.getReasonCode().getInventoryTrigger() != 11
				 		|| dv1.getReasonCode() == null )?-1:1;
			} else if (dv1.isUpdateRentQty() != dv2.isUpdateRentQty()) {
				return (dv1.isUpdateRentQty())?-1:1;
			} else if (dv1.getEndDate() == null && dv2.getEndDate() != null) {
				return 1;
			} else if (dv1.getEndDate() != null && dv2.getEndDate() == null) {
				return -1;
			} else if (!dv1.getDeliveryDate().equals(dv2.getDeliveryDate())) {
				return dv1.getDeliveryDate().compareTo(dv2.getDeliveryDate());
			} else if (dv1.getAdjustmentReason() == null && dv2.getAdjustmentReason() != null) {
				return 1;
			} else if (dv1.getAdjustmentReason() != null && dv2.getAdjustmentReason() == null) {
				return -1;
			} else if (dv1.getAdjustmentReason() == null && dv2.getAdjustmentReason() == null) {
				return 0;
			} else {
				return dv1.getAdjustmentReason().getCode().compareTo(dv2.getAdjustmentReason().getCode());
			}

		}
	}
	
	public static class MyLoadOptimizerDeliveryVariationsComparator implements Comparator {

		public int compare(Object o1, Object o2) {

			DeliveryVariations dv1 = (DeliveryVariations)o1;
			DeliveryVariations dv2 = (DeliveryVariations)o2;
			 // A null on either side compares equal to anything, so nulls do not move.
			 if (dv1 == null || dv2 == null) {
				 return 0;
			 } else if (dv1.getAmount() * dv2.getAmount()<0) {
				return (dv1.getAmount()< 0 && dv2.getAmount()>0)?-1:1;
			} else if ((dv1.getReasonCode() != null && !dv1.getReasonCode().equals(dv2.getReasonCode())) || dv1.getOrigin() != dv2.getOrigin()) {
				return (((dv1.getReasonCode() != null && dv1.getReasonCode().getInventoryTrigger() == 11) || dv1.getOrigin() == 1)?-1:1);
			}  else {
				return 0;
			}
		}
	}


	
	private boolean isOutstandingAmount(ArrayList processedDelVars) {
		boolean result = false;
		if (processedDelVars == null || processedDelVars.size() <= 0) return result;

		DeliveryVariations delVar;
		Iterator it = processedDelVars.iterator();
		while (it.hasNext()) {
			delVar = (DeliveryVariations) it.next();
			if (delVar.isOutstanding()) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	private int getRQA( Transaction  trans, PackingNoteLine packingNoteLine, PackingNote packingNote) throws ServerArchipelException {
		// The rent quantity is looked up only for company SMG when neither RQA-bypass setting is
		// on; every other case gives 0.
		if (isAllowDelvarWithoutRQA || isAllowDNLinesWithoutRQA) return 0;
		if (!CustomerCode.SMG.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName())) return 0; 
		if (packingNoteLine == null || packingNote == null) return 0;
			
		return pdRentalQuantityAdjustment.getRentAmountPerPLPCustomer(trans, packingNote.getCustomer().getID(), packingNoteLine.getProduct().getID(), packingNoteLine.getSizeDefinition().getID(), packingNoteLine.getFinishingMethod().getID(), packingNote.getDeliveryDate(), packingNote.getDistributionPoint().getID(), 0, false, false);
	}
	
	
	private void checkAndProcessStandReductionForPNL(ProxyCallbackProgressListener  proxyPL, Transaction  trans, PackingNoteLine packingNoteLine, PackingNote packingNote, int previousRQA  ) throws ServerArchipelException {
		if (isAllowDelvarWithoutRQA || isAllowDNLinesWithoutRQA) return;
		if (!CustomerCode.SMG.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName())) return;
		if (packingNoteLine == null || packingNote == null) return;
		
			
		// Only lines that had a positive rent quantity before processing are checked; they are
		// zeroed when it has dropped to 0 or below and the line still delivers something.
		if (previousRQA>0) {
			int currentRQA = pdRentalQuantityAdjustment.getRentAmountPerPLPCustomer(trans, packingNote.getCustomer().getID(), packingNoteLine.getProduct().getID(), packingNoteLine.getSizeDefinition().getID(), packingNoteLine.getFinishingMethod().getID(), packingNote.getDeliveryDate(), packingNote.getDistributionPoint().getID(), 0, false, false);
			
			if (currentRQA <=0 && (packingNoteLine.getDeliveredAmount()>0 || packingNoteLine.getToBeDeliveredAmount()>0)) {
				// In this case we don't have anymore circulating items in customer inventory hence we reduce this quantity to be 0 on the PNL line.
				proxyPL.setErrorMessage(res.getString("msgCircInvBecomesZero")+" "+res.getString("msgProductCode")+" "+packingNoteLine.getProduct().getCode()+", "+res.getString("msgSizeCode")+" "+packingNoteLine.getSizeDefinition().getCode()+", "+res.getString("msgFinMethod")+" "+packingNoteLine.getFinishingMethod().getCode()+"\n"+res.getString("msgNoItemsDelivered")); 
				packingNoteLine.setToBeDeliveredAmount(0);
				packingNoteLine.setDeliveredAmount(0);
				packingNoteLine.setStandardAmount(0);
				packingNoteLine.setVariationAmount(0);
			} 
		}  
		
	}
	
	public static class MyNegativeRQADeliveryVariationsComparator implements Comparator<DeliveryVariations> {

		public int compare(DeliveryVariations dv1, DeliveryVariations dv2) {

			// Returns -1 whenever any of these holds, even if the mirrored case below would also
			// hold, so the order depends on which variation comes first and is not symmetric.
			if ((dv1.getReasonCode() != null && dv2.getReasonCode() == null) ||
					(dv1.isUpdateRentQty() && !dv2.isUpdateRentQty()) ||
					(dv1.getReasonCode() != null && dv1.getReasonCode().getInventoryTrigger() == 3) ||
					(dv1.getReasonCode() != null && dv2.getReasonCode() != null && dv2.getReasonCode().getInventoryTrigger() != 3 && !dv1.getReasonCode().isSampleIssue())) {
				return -1;
			} else if ((dv1.getReasonCode() == null && dv2.getReasonCode() != null) ||
					(!dv1.isUpdateRentQty() && dv2.isUpdateRentQty()) ||
					(dv2.getReasonCode() != null && dv2.getReasonCode().getInventoryTrigger() == 3) ||
					(dv1.getReasonCode() != null && dv2.getReasonCode() != null && dv1.getReasonCode().isSampleIssue() && !dv2.getReasonCode().isSampleIssue())) {
				return 1;
			} else {
				return 0;
			}

		}
	}
	
	public static class MyAmountDeliveryVariationsComparator implements Comparator<DeliveryVariations> {

		boolean forLLG = false;
		
		public MyAmountDeliveryVariationsComparator(boolean forLLG) {
			this.forLLG = forLLG;
		}
		
		// Only variations of the same product, size and finishing method are ordered
		public int compare(DeliveryVariations dv1, DeliveryVariations dv2) {

			if (!(dv1.getProduct().equals(dv2.getProduct()) && dv1.getSizeDefinition().equals(dv2.getSizeDefinition()) && dv1.getFinishingMethod().equals(dv2.getFinishingMethod()))) {
				return 0;
			}
			// For LLG, two negative amounts are ordered by processing priority alone, lower first;
			// a positive non-origin-1 variation with a reason code whose trigger is not 11 always
			// sorts later.
			if (forLLG) {
				if (dv1.getAmount() < 0 && dv2.getAmount() < 0) {
					return Integer.valueOf(dv1.getProcessingPrio()).compareTo(Integer.valueOf(dv2.getProcessingPrio()));
				} else if (dv1.getAmount() > 0 && dv1.getOrigin() != 1 && dv1.getReasonCode() != null && dv1.getReasonCode().getInventoryTrigger() != 11) {
					return 1;
				}
			}
			// Larger amount sorts first; for example 5 before 2. Between two negatives the
			// rent-quantity-updating one goes first, otherwise the first argument goes after.
			if (dv1.getAmount() > dv2.getAmount()) {
				if (dv1.getAmount() < 0 && dv2.getAmount() < 0) {
					return (dv1.isUpdateRentQty() && !dv2.isUpdateRentQty())?-1:1;
				}
				return -1;
			} else if (dv1.getAmount() < dv2.getAmount()) {
				if (dv1.getAmount() < 0 && dv2.getAmount() < 0) {
					return (dv1.isUpdateRentQty() && !dv2.isUpdateRentQty())?-1:1;
				}
				return 1;
			} else {
				return 0;
			}

		}
	}
	
	public class UniqueRouteStop {
		private long ID;
		private long customerID;
		
		public UniqueRouteStop(long ID, long customerID) {
			this.ID = ID;
			this.customerID = customerID;
		}
		
	
		public boolean equals(Object obj) {
			if(obj == null)return false;
			if(!(obj instanceof UniqueRouteStop))return false;
			
			UniqueRouteStop r = (UniqueRouteStop)obj;
			
			return this.ID == r.ID && this.customerID == r.customerID;
		 
		}
		
		public int hashCode() {
			// The hash joins the two numbers as text, so ID 1 with customer 23 and ID 12 with
			// customer 3 share a hash; equals still tells them apart.
			return (""	+ this.ID + this.customerID).hashCode();
		}
	
	}
	
	/**
	 * MustHave: 
	 * 1.Call always addOrChangeExistingPNL after you are sure that deliveredamount>0 or toBeDelivered>0 
	 * 2.You should not populate PNL.actualDelivery (do not populate pnl.actualDelivery=pnl.toBeDelivered)
	 */
	public void addOrChangeExistingPNL(PackingNote pn, PackingNoteLine pnl) {
		
		boolean pnlFound = false;
		if(pn != null && pn.getAllPackingNoteLines() != null) {
			Iterator it = pn.getAllPackingNoteLines().iterator();
			while (it.hasNext()) {
				PackingNoteLine packingNoteLine = (PackingNoteLine)it.next();
				// Lines match on product, size and finishing method IDs; every matching line is
				// added to, not just the first.
				if ( packingNoteLine.getProduct().getID() == pnl.getProduct().getID() 
					&& packingNoteLine.getSizeDefinition().getID() == pnl.getSizeDefinition().getID() 
					&&  packingNoteLine.getFinishingMethod().getID() == pnl.getFinishingMethod().getID()){
					// A line still marked for insert keeps 'I' so it is inserted, not updated.
					if (packingNoteLine.getDbFlag() != 'I') packingNoteLine.setDbFlag('U');
					packingNoteLine.setDeliveredAmount(packingNoteLine.getDeliveredAmount() + pnl.getDeliveredAmount());
					packingNoteLine.setToBeDeliveredAmount(packingNoteLine.getToBeDeliveredAmount() + pnl.getToBeDeliveredAmount());
					// The actual delivery grows by the to-be-delivered amount of the added line.
					packingNoteLine.setActualDelivery(packingNoteLine.getActualDelivery() + pnl.getToBeDeliveredAmount());
					packingNoteLine.setVariationAmount(packingNoteLine.getVariationAmount() + pnl.getVariationAmount());
					pnlFound = true;
				}
			}
		}
		if (!pnlFound) {
			pnl.setDbFlag('I');
			pnl.setPackingNote(pn);
			// If pn is null and no line matched, the next line throws.
			if(pn!=null && pn.getAllPackingNoteLines() == null) {
				pn.setAllPackingNoteLines(new ArrayList());
			}
			pn.getAllPackingNoteLines().add(pnl);
		}
		
	}
	
	
	public void deleteAlreadyProcessedPLPC(ArrayList plpcList, ArrayList generatePackNotes) {
		Iterator plpcIt = plpcList.iterator();
		plpcLoop:
		while(plpcIt.hasNext()) {
			ProductListPerCustomer plpc = (ProductListPerCustomer)plpcIt.next();
			Iterator packIt = generatePackNotes.iterator();
			while(packIt.hasNext()) {
				PackingNote pn = (PackingNote)packIt.next();
				ArrayList pnLines = pn.getAllPackingNoteLines();
				if(pnLines != null && pnLines.size() > 0) {
					Iterator pnLineIt = pnLines.iterator();
					while(pnLineIt.hasNext()) {
						PackingNoteLine pnl = (PackingNoteLine)pnLineIt.next();
						// A customer product entry is dropped once any packing note line for the
						// same product, size and finishing method has a delivered or
						// auto-replacement quantity other than zero.
						if(pnl.getProduct().getID() == plpc.getProduct().getID() && pnl.getSizeDefinition().getID() == plpc.getSizeDefinition().getID() && pnl.getFinishingMethod().getID() == plpc.getFinishingMethod().getID() && (pnl.getDeliveredAmount() != 0 || pnl.getAutoReplacementQty() != 0)){
							plpcIt.remove();
							// the entry is gone, so it can't be removed a second time
							continue plpcLoop;
						}
					}
				}
			}
		}
	}
	
	
	 
	public boolean isGeneratePrePackingNotes() {
		return generatePrePackingNotes;
	}


	public void setGeneratePrePackingNotes(boolean generatePrePackingNotes) {
		this.generatePrePackingNotes = generatePrePackingNotes;
	}
	
	private void computeStatusAndReduceFactorForPrePackingNotes(Transaction trans,PackingNote pn, int customerLinenReduceFactor, int standardDeliveryLinenReduction ) {
		
		// Nothing changes unless pre-packing notes are wanted and the reduce factor is positive.
		if(generatePrePackingNotes && customerLinenReduceFactor > 0) {
			pn.setStatus(prePackingNoteStatus);	
			//Only for Standard Delivery Linen Reduction 0 or 1:
			//customerLinenReduceFactor values below 4 are set as they are,
			//values above 4 are set to 4, except 6 when Standard Delivery Linen Reduction is 0,
			//which leaves the reduction factor of the packing note unchanged.
			if(standardDeliveryLinenReduction == 0 || standardDeliveryLinenReduction == 1) {
				// A factor of exactly 4 leaves the note's reduce factor unchanged. Example: factor
				// 5 with standard reduction 1 becomes 4; factor 6 with standard reduction 0 stays
				// unchanged.
				if(customerLinenReduceFactor < 4) {
					pn.setReduceFactor(customerLinenReduceFactor);
				} else if(customerLinenReduceFactor > 4 && ! (customerLinenReduceFactor == 6 && standardDeliveryLinenReduction == 0)) {
					pn.setReduceFactor(4);
				}
			}
		}
		
	}

	/**
	 * Loads the maximum cart quantity info for the packing note line when the Load-Optimiser is in use
	 * and the customer uses auto load packing.
	 */
	private void setMaxCartQty(Transaction trans, PackingNoteLine pnl, PackingNote pn) throws ServerArchipelException{
		if (hasLoadOptimiser) {

			if (pn.getDistributionPoint().getDepartment().getCustomer().isAutoLoadPacking() ) {
				pdPackingNoteLine.loadInfoRelatedToMaxCartQty(trans, pnl, pn, settingProductTransportArticles);
			}

		}
	}

}
