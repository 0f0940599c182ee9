package obvatia.bl.delivery;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.PlantDepartment;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * A PackingNoteGenerator handles the processing of outstanding DeliveryVariations.
 */
public class PackingNoteGenerator extends MethodObject
{
	private IPDStandardDeliveryLine pdStandardDeliveryLine;
	private IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;
	private IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;
	private boolean settlementActive;		//Yes if adjustments should be stored
	private boolean createDelVarForRQA;		//If true and negative rqa require no charge variation
	private boolean hasRelatedLoanBilling;		//Indicates if related Loan Billing is generated
	boolean forCompanyLLG;

	/**
	 * Processes the rental quantity adjustments among the open delivery variations
	 * of a packing note line and returns the total adjusted rental quantity.
	 * @throws ServerArchipelException 
	 */
	public int processRentalQuantityAdjustments(Transaction trans
										   , int soilAmount
										   , PackingNote packNote
										   , PackingNoteLine packNoteLine
										   , ArrayList processedDelVars //open delivery variations
										   , ProductListPerCustomer plpc
										   , boolean delAmountFixedDelAdjustCirc) throws ServerArchipelException 
	{
		// Keep track of the DeliveryVariations with the same reasoncode, and with
		// the same adjustment reason
		
		if (processedDelVars == null || processedDelVars.size() == 0)
			return 0;
		
		int rentalQuantityAmount = 0;
		ReasonCode negReasonCode = null;
		ReasonCode negAdjustmentReasonCode = null;
		String negReference = null;
		ReasonCode posReasonCode = null;
		ReasonCode posAdjustmentReasonCode = null;
		String posReference = null;
		int posAmount = 0;
		Date chargeStartDate = null;
		PlantDepartment pd = null;
		
		// Without LLG the open variations are first put into the order of
		// MyNegativeRQADeliveryVariationsComparator; the first-found negative and largest-first
		// positive picks below depend on that order.
		if (!forCompanyLLG)
			Collections.sort(processedDelVars, new MyNegativeRQADeliveryVariationsComparator());
		
		Iterator it = processedDelVars.iterator();
		DeliveryVariations delVarFound = null;
		ArrayList<DeliveryVariations> soilCountDelVars = new ArrayList<DeliveryVariations>();
		ArrayList negDelVars = new ArrayList();
		while (it.hasNext())
		{
			DeliveryVariations delVar = (DeliveryVariations) it.next();

			// Variations that do not update the rental quantity, are added to an existing packing
			// note, or are non-negative while related loan billing exists take no part in the
			// adjustment total.
			if (!delVar.isUpdateRentQty() || delVar.isAddToExistingPN()
				|| (hasRelatedLoanBilling && delVar.getAmount() >= 0))
			{
				// Not a rental quantity adjustment: keep soil count variations
				// (origin 1) and variations with inventory trigger 11 apart
				if (delVar.getOrigin() == 1
					|| (delVar.getReasonCode() != null
						&& delVar.getReasonCode().getInventoryTrigger() == 11))
					soilCountDelVars.add(delVar);
				continue;
			}
			// Net adjustment over all qualifying variations, e.g. -5, -3 and +2 give -6; a net of
			// zero returns 0 before anything is stored.
			rentalQuantityAmount += delVar.getAmount();
			
			if (delVar.getAmount() < 0)
			{
				negDelVars.add(delVar);
				if (negAdjustmentReasonCode == null)
				{
					// Take the first adjustmentReason for the complete delivery variation
					negAdjustmentReasonCode = delVar.getAdjustmentReason();
					negReasonCode = delVar.getReasonCode();
					negReference = delVar.getReference();
					delVarFound = delVar;
				}
				if (delVar.getChargeStartDate() != null)
					chargeStartDate =
						ABSUtil.getMaxDateAcceptNull(
							chargeStartDate,
							delVar.getChargeStartDate());
			}

			// Only the first positive variation is taken, because posAdjustmentReasonCode stays
			// null only until then; delVarFound then points to it even when a negative was found
			// earlier.
			if (posAdjustmentReasonCode == null
				&& delVar.getAmount() > 0
				&& posAmount < delVar.getAmount())
			{
				posAdjustmentReasonCode = delVar.getAdjustmentReason();
				posReasonCode = delVar.getReasonCode();
				posReference = delVar.getReference();
				posAmount = delVar.getAmount();
				delVarFound = delVar;
			}

			if (pd == null && delVar.getPlantDepartment() != null)
				pd = delVar.getPlantDepartment();
		}
		if (rentalQuantityAmount == 0)
			return 0;
		
		int addToVarAmount = 0;
		int quantity = 0;
		DeliveryVariations delVars = new DeliveryVariations();

		if(rentalQuantityAmount < 0)
		{
			
			// With nothing soiled and a soil count method in use, the adjustments leave the list
			// and their total is taken off the delivered amount, e.g. delivered 10 and removed -4
			// gives 14.
			if(soilAmount == 0 && plpc.getSoilCountMethod()>0)
			{
				int qtyRemoved = 0;
				Iterator it1 = processedDelVars.iterator();
				while (it1.hasNext())
				{
					DeliveryVariations delVar = (DeliveryVariations) it1.next();			
								
					// Remove the rental quantity adjustments, except soil count
					// variations of sub type 1, 4 or 5
					if ((delVar.getOrigin() == 1
						&& (delVar.getSoilCountSubType() == 1
							|| delVar.getSoilCountSubType() == 4
							|| delVar.getSoilCountSubType() == 5))
							|| !delVar.isUpdateRentQty()
							|| delVar.isAddToExistingPN()
							|| (hasRelatedLoanBilling && delVar.getAmount() >= 0))
						continue;
	
					qtyRemoved += delVar.getAmount();
					// Removes through the iterator, so processedDelVars can be changed while it is
					// walked.
					it1.remove();
				}
				packNoteLine.setDeliveredAmount(packNoteLine.getDeliveredAmount()-qtyRemoved);
				rentalQuantityAmount -= qtyRemoved;
				// The COG quantity follows the delivered amount only when it was already positive.
				if (packNoteLine.getDeliveredCogQty() > 0)
					packNoteLine.setDeliveredCogQty(packNoteLine.getDeliveredAmount());
				
				// If the removed variations made up the whole net adjustment, the removed total is
				// returned and nothing is stored.
				if (rentalQuantityAmount==0) return qtyRemoved;
			}
			if(soilAmount == 0 && plpc.getSoilCountMethod()==0)
				quantity = rentalQuantityAmount;
			else if(soilAmount + rentalQuantityAmount + packNoteLine.getNoChargePrevRejected() + packNoteLine.getNoChargePrevShortage()>= 0)
			{
				addToVarAmount = soilAmount + rentalQuantityAmount
				+ packNoteLine.getNoChargePrevRejected() + packNoteLine.getNoChargePrevShortage();
				quantity = rentalQuantityAmount;
				packNoteLine.setVariationAmount(soilAmount + rentalQuantityAmount
					 + packNoteLine.getNoChargePrevRejected() + packNoteLine.getNoChargePrevShortage());
			}
			else if ((soilAmount > rentalQuantityAmount && rentalQuantityAmount >= 0) ||
				(soilAmount+rentalQuantityAmount > 0 && rentalQuantityAmount<0))
			{
				quantity = rentalQuantityAmount;
				packNoteLine.setVariationAmount(soilAmount + rentalQuantityAmount
					+ packNoteLine.getNoChargePrevRejected() + packNoteLine.getNoChargePrevShortage());
			} else // negative adjustment exceeds the soil amount: register the remainder as new variations
			{
				// The negative adjustment exceeds what is soiled, so only the soil amount is taken
				// now and the rest is carried to a variation delivered one day after the packing
				// note.
				quantity = -soilAmount;	// take the soil amount
				
				if (!hasRelatedLoanBilling)
				{
					delVars.setID(-1);
					// Holds the rest, e.g. soil 3, adjustment -7, no previous rejects or shortages
					// give -4.
					delVars.setAmount(soilAmount + rentalQuantityAmount + packNoteLine.getNoChargePrevRejected() + packNoteLine.getNoChargePrevShortage());
					delVars.setCauseNote(packNote);
					delVars.setDeliveryDate(ABSUtil.getDatePlusDays(packNote.getDeliveryDate(), 1));
					delVars.setDistributionPoint(packNote.getDistributionPoint());
					delVars.setProduct(packNoteLine.getProduct());
					delVars.setSizeDefinition(packNoteLine.getSizeDefinition());
					delVars.setFinishingMethod(packNoteLine.getFinishingMethod());
					delVars.setFixedAmount(false);
					delVars.setOrigin(4);
					delVars.setPackingNote(null);
					delVars.setProcessed(false);
					delVars.setReference(negReference);
					delVars.setReasonCode(negReasonCode);
					delVars.setAdjustmentReason(negAdjustmentReasonCode);
					// The new variation updates the rental quantity only when the first negative
					// variation carried an adjustment reason.
					delVars.setUpdateRentQty((negAdjustmentReasonCode != null));
					delVars.setChargeStartDate(chargeStartDate);
					delVars.setPlantDepartment(pd);
					processedDelVars.add(delVars);
				} else
				{
					// Offset the soil amount against the negative adjustments one by one
					Iterator it2 = negDelVars.iterator();
					// The soil amount is used up against the negative variations in list order;
					// qty holds what is left for the next one.
					int qty = soilAmount;
					DeliveryVariations delVar;
					DeliveryVariations delVarNew;
					ReasonCode adjustmentReasonCode = null;
					ReasonCode reasonCode = null;
					int minNegAmount = 0;
					while (it2.hasNext())
					{
						delVar = (DeliveryVariations) it2.next();
						delVarNew = (DeliveryVariations) delVar.makeCopy();
						delVarNew.setID(-1);
						// Reset for each variation, so every copy keeps only its own charge start
						// date.
						chargeStartDate = null;
						if (delVar.getChargeStartDate() != null)
							chargeStartDate =
								ABSUtil.getMaxDateAcceptNull(
									chargeStartDate,
									delVar.getChargeStartDate());
						delVarNew.setAmount(qty+delVar.getAmount() + packNoteLine.getNoChargePrevRejected() + packNoteLine.getNoChargePrevShortage());
						delVarNew.setCauseNote(packNote);
						delVarNew.setDeliveryDate(ABSUtil.getDatePlusDays(packNote.getDeliveryDate(), 1));
						delVarNew.setFixedAmount(false);
						delVarNew.setOrigin(4);
						delVarNew.setPackingNote(null);
						reasonCode = delVar.getReasonCode();
						adjustmentReasonCode = delVar.getAdjustmentReason();
						minNegAmount = delVar.getAmount();
						delVarNew.setReasonCode(reasonCode);
						delVarNew.setAdjustmentReason(adjustmentReasonCode);
						delVarNew.setProcessed(false);
						delVarNew.setUpdateRentQty(adjustmentReasonCode != null);
						delVarNew.setChargeStartDate(chargeStartDate);
						// Only copies still negative after the offset are added, e.g. qty 3
						// against -2 gives +1 and no copy, leaving qty 1 for the next.
						if (delVarNew.getAmount() < 0)
						{
							reasonCode = null;
							adjustmentReasonCode = null;
							minNegAmount = 0;
							processedDelVars.add(delVarNew);
						}
						if (qty+delVar.getAmount()<=0)
							qty = 0;// the next negative adjustment is offset in full
						else
							qty = qty+delVar.getAmount();
					}
				}
				// Marks that negative adjustments led to new delivery variations.
				createDelVarForRQA = true;
			}
		} 
		else if(rentalQuantityAmount > 0)
		{
			addToVarAmount = rentalQuantityAmount;
			// Without settlement the positive adjustment is kept on the packing note line instead
			// of as a stored adjustment.
			if (!settlementActive)
			{
				packNoteLine.setUpdateRentQty(rentalQuantityAmount);
				packNoteLine.setAdjustmentReason(posAdjustmentReasonCode);
			}
			quantity = rentalQuantityAmount;
		}
		
		long plpdpID;
		plpdpID = pdProductListPerDistributionPoint.getPLPDPID(trans, 
			packNote.getDistributionPoint().getID(), 
			packNoteLine.getProduct().getID(), 
			packNoteLine.getSizeDefinition().getID(), 
			packNoteLine.getFinishingMethod().getID());
		// -1 means no product list entry exists yet for this distribution point, product, size and
		// finishing method.
		if (plpdpID == -1)
		{
			// No PLPDP exists yet for this product: create one, together with
			// its standard delivery lines
			ProductListPerDistributionPoint plpdp =
				new ProductListPerDistributionPoint();
			plpdp.setProduct(packNoteLine.getProduct());
			plpdp.setSizeDefinition(packNoteLine.getSizeDefinition());
			plpdp.setFinishingMethod(packNoteLine.getFinishingMethod());
			plpdp.setDistributionPoint(packNote.getDistributionPoint());
			plpdp.setOrderingMethod((byte) 2);
			plpdp.setHolydayUsageFactor(100);

			// The new entry goes after the highest count sequence of the distribution point; the
			// value is narrowed to short.
			int seq =
				pdProductListPerDistributionPoint
					.getMaxSequenceForDistributionPoint(
					trans,
					packNote.getDistributionPoint().getID())
					+ 1;
			plpdp.setCountSequence((short) seq);

			pdProductListPerDistributionPoint.create(trans, plpdp);
			plpdpID = plpdp.getID();

			// The product list entry must be created first, since its ID is needed for the
			// standard delivery lines.
			pdStandardDeliveryLine.createNotExistingSDL(
				trans,
				plpdpID,
				packNoteLine.getProduct().getID(),
				packNoteLine.getSizeDefinition().getID(),
				packNoteLine.getFinishingMethod().getID());
		}
		// A negative quantity goes through computeRentalQuantityAdjustments; zero or positive is
		// stored directly, and only when settlement is active.
		if (quantity < 0)
			computeRentalQuantityAdjustments(
				trans, 
				packNote,
				packNoteLine,
				processedDelVars,
				delAmountFixedDelAdjustCirc,
				soilCountDelVars, 
				plpdpID,
				false);
		else if (quantity >= 0)
		{
			if (settlementActive)
			{
				RentalQuantityAdjustment rentalQtyAdjustment =
					new RentalQuantityAdjustment();
				rentalQtyAdjustment.setProductListPerDistributionPoint(
					new ProductListPerDistributionPoint(plpdpID));
				rentalQtyAdjustment.setAdjustmentDate(
					new java.sql.Date(System.currentTimeMillis()));
				rentalQtyAdjustment.setQuantity(quantity);
				if (rentalQuantityAmount < 0)
				{
					rentalQtyAdjustment.setReasonCode(negAdjustmentReasonCode);
					rentalQtyAdjustment.setRemark(negReference);
				}
				else
				{
					rentalQtyAdjustment.setReasonCode(posAdjustmentReasonCode);
					rentalQtyAdjustment.setRemark(posReference);
				}
				rentalQtyAdjustment.setDeliveryVariation(delVarFound);
				// A positive ID means a matching adjustment already exists; the quantity is added
				// to it instead of creating a second record.
				long rqaID = pdRentalQuantityAdjustment.getUnique(trans, rentalQtyAdjustment);
				if (rqaID > 0)
				{
					rentalQtyAdjustment.setID(rqaID);
					pdRentalQuantityAdjustment.loadInfo(trans, rentalQtyAdjustment);
					rentalQtyAdjustment.setQuantity(quantity + rentalQtyAdjustment.getQuantity());
					rentalQtyAdjustment.setDeliveryVariation(delVarFound);
					if (rentalQuantityAmount < 0)
						rentalQtyAdjustment.setRemark(negReference);
					else
						rentalQtyAdjustment.setRemark(posReference);
					pdRentalQuantityAdjustment.storeInfo(trans, rentalQtyAdjustment);
				} else
				{
					rqaID = pdRentalQuantityAdjustment.create(trans, rentalQtyAdjustment);
				}
				// The line collects the IDs of every adjustment it touched, whether new or
				// updated.
				if (packNoteLine.getRqaIDS() == null)
					packNoteLine.setRqaIDS(new ArrayList());
				packNoteLine.getRqaIDS().add(Long.valueOf(rqaID));
			}
		}
		// Returns the net adjustment left after any soil count removal above.
		return rentalQuantityAmount;
	}
}
