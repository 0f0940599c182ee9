package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import java.util.ArrayList;
import java.util.Iterator;

public class PackingNoteGenerator extends MethodObject
{
	ABSResourceBundle res;
	private Session session;

	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;
	private IPDProduct pdProduct;
	private IPDSizeDefinition pdSizeDefinition;
	private IPDFinishingMethod pdFinishingMethod;

	private boolean settlementActive;

	private boolean rentalqtyadjsplitup = false;

	private boolean delVarForBundleRounding;

	private boolean hasOrderBasedSortingModule;
	private boolean hasUniqueBundles;
	private int fillDeliveredAmount;
	int settingForcePickingFromStock;
	private boolean createDelVarForRQA;
	private boolean hasFixedDeliveryAdjustCirc;
	private boolean hasRelatedLoanBilling;
	int shortageOverdelivery;
	private int settingAlwaysDeliverManualDV;

	private ArrayList addLineToPackNote(ProxyCallbackProgressListener pl, Transaction trans, PackingNote packNote, PackingNoteLine packNoteLine, ArrayList delVarLines, boolean generateZeroLines, int rentalAmount, boolean firstDeliveryOfWeek, boolean lastDeliveryOfWeek, ProductListPerCustomer plpc, boolean fromDelivVariations, String reference)
		throws ServerArchipelException
	{
		this.shortageOverdelivery = 0;
		boolean delAmountFixedDelAdjustCirc = false;
		ProductListPerDistributionPoint plpd = null;
		if (this.hasFixedDeliveryAdjustCirc)
		{
			plpd = this.pdProductListPerDistributionPoint.getPLPD(trans, packNote.getDistributionPoint().getID(), packNoteLine.getProduct().getID(), packNoteLine.getSizeDefinition().getID(), packNoteLine.getFinishingMethod().getID());
			delAmountFixedDelAdjustCirc = plpd != null && plpd.getAdjustCircInventory() == 1;
		}
		ArrayList processedDelVars = this.calculateReplaceShortageRejectedAmount(packNote, packNoteLine, delVarLines, delAmountFixedDelAdjustCirc);
		processedDelVars.addAll(this.calculateDeliveredAmount(trans, packNote, packNoteLine, delVarLines, plpc));
		// No-charge amounts for earlier rejects and shortages are delivered on top of the
		// calculated amount.
		packNoteLine.setDeliveredAmount(packNoteLine.getDeliveredAmount() + packNoteLine.getNoChargePrevRejected() + packNoteLine.getNoChargePrevShortage());

		int autoReplaceAmount = 0;
		int soilAmount = this.calculateSoilAmount(processedDelVars);
		int heavyAndCleanAmount = this.calculateHeavyAndCleanAmount(processedDelVars);
		int correctLoansAmount = this.calculateAmountForLoanCorrection(processedDelVars);

		try
		{
			// Without a valid product list the line is not delivered; codes are loaded only so the
			// warning can show them.
			if (plpc == null)
			{
				if (!fromDelivVariations)
				{
					if (packNoteLine.getProduct().getCode() == null || packNoteLine.getProduct().getCode().equals(""))
					{
						this.pdProduct.loadInfo(trans, packNoteLine.getProduct());
					}
					if (packNoteLine.getSizeDefinition().getCode() == null || packNoteLine.getSizeDefinition().getCode().equals(""))
					{
						this.pdSizeDefinition.loadInfo(trans, packNoteLine.getSizeDefinition());
					}
					if (packNoteLine.getFinishingMethod().getCode() == null || packNoteLine.getFinishingMethod().getCode().equals(""))
					{
						this.pdFinishingMethod.loadInfo(trans, packNoteLine.getFinishingMethod());
					}
					if (pl != null)
					{
						pl.setWarningMessage("\t\t" + this.res.getString("No_valid_Product_List") + " " + packNoteLine.getProduct().getCode() + " " + this.res.getString("_Size_Definition_") + " " + packNoteLine.getSizeDefinition().getCode() + " " + this.res.getString("_Finishing_Method_") + " " + packNoteLine.getFinishingMethod().getCode());
					}
				}

				// Soil counted for a product no longer on the list is booked as returned on the
				// old list entry, and only soil count variations of subtype 1 are returned, marked
				// as processed only.
				if (soilAmount != 0)
				{
					ProductListPerCustomer oldPLPC = this.pdProductListPerCustomer.getOldProductListPerCustomer(trans, packNote.getDeliveryDate(), packNote.getDistributionPoint().getDepartment().getCustomer().getID(), packNoteLine.getProduct().getID(), packNoteLine.getSizeDefinition().getID(), packNoteLine.getFinishingMethod().getID());
					if (oldPLPC != null)
					{
						this.pdProductListPerCustomer.lockAndGetUpdateInfo(trans, oldPLPC);
						oldPLPC.setQuantityReturned(oldPLPC.getQuantityReturned() + soilAmount);
						this.pdProductListPerCustomer.storeInfo(trans, oldPLPC);
						ArrayList result = new ArrayList<>();
						for (Iterator it = processedDelVars.iterator(); it.hasNext();)
						{
							DeliveryVariations delVar = (DeliveryVariations) it.next();
							if (delVar.getOrigin() == 1 && delVar.getSoilCountSubType() == 1)
							{
								delVar.setOnlyProcessed(true);
								result.add(delVar);
							}
						}
						return result;
					}
					else if (pl != null && !fromDelivVariations)
					{
						pl.setWarningMessage("\t\t\t" + this.res.getString("No_Old_Product_List"));
					}
				}

				// Lines built from delivery variations go on without a product list; other lines
				// stop here with nothing processed.
				if (!fromDelivVariations) return new ArrayList<>();
			}

			this.createDelVarForRQA = false;
			boolean allUpdateRentQtyAndNegative = false;
			// This flag only matters when there is no soil, loan correction or heavy-and-clean
			// amount: it records whether every variation is a rent quantity update of zero or
			// less.
			if ((soilAmount + correctLoansAmount + heavyAndCleanAmount) == 0)
			{
				Iterator it = processedDelVars.iterator();
				allUpdateRentQtyAndNegative = true;
				while (it.hasNext() && allUpdateRentQtyAndNegative)
				{
					DeliveryVariations dv = (DeliveryVariations) it.next();
					if (!(dv.isUpdateRentQty() && dv.getAmount() <= 0))
					{
						allUpdateRentQtyAndNegative = false;
					}
				}
			}
			int processedDelVarsBefSize = processedDelVars.size();

			int addToVarAmount = 0;
			if (this.rentalqtyadjsplitup && !this.settlementActive)
			{
				addToVarAmount = plpc != null ? this.processRentalQuantityAdjustmentsSplitUp(trans, soilAmount + correctLoansAmount + heavyAndCleanAmount, packNote, packNoteLine, processedDelVars, plpc, delAmountFixedDelAdjustCirc) : 0;
			}
			else
			{
				addToVarAmount = plpc != null ? this.processRentalQuantityAdjustments(trans, soilAmount + correctLoansAmount + heavyAndCleanAmount, packNote, packNoteLine, processedDelVars, plpc, delAmountFixedDelAdjustCirc): 0;
			}
			int calculatedDeliveredAmount = 0;
			// Only when a manual amount is set (-999 means none) and delivery falls short of
			// standard plus manual, the line is raised to that total; the old delivered amount
			// minus extra delivery is kept so the shortfall can be booked as a variation below.
			if (this.hasRelatedLoanBilling && packNoteLine.getManualAmount() != -999 && this.settingAlwaysDeliverManualDV == 1 && packNoteLine.getDeliveredAmount() < packNoteLine.getStandardAmount() + packNoteLine.getManualAmount())
			{
				calculatedDeliveredAmount = packNoteLine.getDeliveredAmount() - packNoteLine.getExtraDelivery();
				packNoteLine.setDeliveredAmount(packNoteLine.getStandardAmount() + packNoteLine.getManualAmount());
			}
			// With fixed delivery and circulation adjustment, delivery is reset to the standard
			// amount plus any positive extra delivery, and calculatedDeliveredAmount becomes the
			// offset from standard, so a negative value means less than standard was due.
			if (delAmountFixedDelAdjustCirc)
			{
				if (calculatedDeliveredAmount == 0)
				{
					calculatedDeliveredAmount = packNoteLine.getDeliveredAmount() - packNoteLine.getStandardAmount();
				}
				else
				{
					calculatedDeliveredAmount -= packNoteLine.getStandardAmount();
				}
				packNoteLine.setDeliveredAmount(packNoteLine.getStandardAmount() + (packNoteLine.getExtraDelivery() > 0 ? packNoteLine.getExtraDelivery() : 0));
			}
			// An outstanding amount means nothing is delivered or due on this line.
			if (this.isOutstandingAmount(processedDelVars))
			{
				packNoteLine.setDeliveredAmount(0);
				packNoteLine.setToBeDeliveredAmount(0);
			}

			// Auto replacement applies for frequencies 0 and 1 always, 2 only on the first and 3
			// only on the last delivery of the week.
			if (plpc != null && plpc.getSrcMethod() != 0 && (plpc.getSrcFrequency() == 0 || plpc.getSrcFrequency() == 1 || plpc.getSrcFrequency() == 2 && firstDeliveryOfWeek || plpc.getSrcFrequency() == 3 && lastDeliveryOfWeek))
			{
				switch (plpc.getSrcMethod())
				{
					case 1:
						// Percentage of soil count, rounded up: 15% of 13 soiled gives 1.95, so 2.
						autoReplaceAmount = (int) ABSUtil.roundUp(plpc.getSrcPercentageSoilCount() * soilAmount / 100.0f);
						break;
					case 2:
						autoReplaceAmount = (int) ABSUtil.roundUp(plpc.getSrcPercentageInventory() * rentalAmount / 100.0f);
						break;
					case 3:
						autoReplaceAmount = plpc.getSrcQuantity();
						break;
				}
			}
			packNoteLine.setAutoReplacementQty(autoReplaceAmount);

			int delAmount = packNoteLine.getDeliveredAmount();
			// Replacement quantity is added to the delivery only when the product list says so; it
			// is always recorded on the line.
			if (plpc != null && plpc.isDeliverReplaceQty())
			{
				delAmount += autoReplaceAmount;
			}

			int notMultipleAmount = delAmount;
			int roundedAmount = 0;
			boolean createVar = true;

			if (delAmount > 0)
			{
				int stdPackAmount = packNoteLine.getBundleQty();
				if (stdPackAmount > 1 && packNote.getDistributionPoint().getDepartment().isStandardPackAmount())
				{
					// Rounds up to a whole bundle: with bundle size 10 and 23 wanted, 30 is
					// delivered and roundedAmount is 23 - 30 = -7.
					delAmount = (int) ABSUtil.getMultipleOfBiggerThan(stdPackAmount, delAmount);
				}
				roundedAmount = notMultipleAmount - delAmount;
				createVar = this.delVarForBundleRounding;
				if (calculatedDeliveredAmount < 0)
				{
					// A negative offset from fixed delivery always produces a variation; if
					// rounding variations are on it is added to the rounding difference, otherwise
					// it replaces it.
					roundedAmount = createVar ? roundedAmount + calculatedDeliveredAmount : calculatedDeliveredAmount;
					createVar = true;
					// Anyway create a delivery variation for the difference.
				}
			}
			else if (delAmount < 0)
			{
				// When the negative amount equals what the rental quantity adjustment already
				// covers, no further rounding variation is needed.
				if (delAmount != addToVarAmount)
				{
					roundedAmount = delAmount;
					if (calculatedDeliveredAmount != 0)
					{
						roundedAmount = calculatedDeliveredAmount;
						if (roundedAmount > 0)
						{
							createVar = false;
						}
					}
					if (delAmountFixedDelAdjustCirc)
					{
						delAmount = packNoteLine.getStandardAmount();
					}
				}
			}

			boolean pnlNeedsToBeAdded = false;
			// The line is kept only if no variations were dropped, or some remain, or every
			// dropped one was a negative rent quantity update; it must also be forced by the
			// product list, be an allowed zero line with no negative no-charge amounts, or have a
			// positive amount.
			if ((processedDelVarsBefSize <= processedDelVars.size() || (processedDelVarsBefSize > processedDelVars.size() && (processedDelVars.size() > 0 || allUpdateRentQtyAndNegative))) && ((plpc != null && plpc.isCreatePackingNote()) || (generateZeroLines && delAmount >= 0 && packNoteLine.getNoChargePrevRejected() >= 0 && packNoteLine.getNoChargePrevShortage() >= 0) || delAmount > 0))
			{
				packNoteLine.setDeliveredAmount(delAmount);
				packNoteLine.setToBeDeliveredAmount(delAmount);
				packNoteLine.setVariationAmount(notMultipleAmount - packNoteLine.getStandardAmount());
				pnlNeedsToBeAdded = true;
			}

			// Order a variation for bundle size rounding.
			// If variation is caused by rounding differences, no additional variations will be generated (variations can only be generated from delivery variations entries): so make a new entry.
			if (roundedAmount != 0 && createVar && (soilAmount + correctLoansAmount + addToVarAmount + heavyAndCleanAmount > 0 || addToVarAmount == 0) && !this.createDelVarForRQA)
			{
				DeliveryVariations delVars = new DeliveryVariations();
				delVars.setID(-1L);
				delVars.setAmount(roundedAmount);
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
				if (packNoteLine.getReference() == null)
				{
					delVars.setReference(reference);
				}
				else
				{
					delVars.setReference(packNoteLine.getReference());
				}
				delVars.setReasonCode(packNoteLine.getReasonCode());

				processedDelVars.add(delVars);
			}
			else if (delAmount < 0)
			{
				int processedAmount = 0;
				int unprocessedAmount = 0;

				for (Iterator<DeliveryVariations> processedDeliveryVariationsIterator = processedDelVars.iterator(); processedDeliveryVariationsIterator.hasNext();)
				{
					DeliveryVariations processedDeliveryVariations = processedDeliveryVariationsIterator.next();
					if (processedDeliveryVariations.isProcessed())
					{
						processedAmount += processedDeliveryVariations.getAmount();
					}
					else
					{
						unprocessedAmount += processedDeliveryVariations.getAmount();
					}
				}

				// Processed amounts minus unprocessed ones give the quantity still to carry
				// forward; it is spread over cloned negative variations below, and any variation
				// still reached after it hits zero is left out.
				int toBeProcessed = processedAmount - unprocessedAmount;
				ArrayList<DeliveryVariations> preservedDeliveryVariations = new ArrayList<>();
				for (Iterator<DeliveryVariations> processedDeliveryVariationsIterator = processedDelVars.iterator(); processedDeliveryVariationsIterator.hasNext();)
				{
					DeliveryVariations processedDeliveryVariations = processedDeliveryVariationsIterator.next();
					if (this.hasRelatedLoanBilling && !processedDeliveryVariations.isUpdateRentQty() && processedDeliveryVariations.getOrigin() != 1 && processedDeliveryVariations.getAmount() < 0 && toBeProcessed != 0)
					{
						// The copy gets a new ID of -1 and origin 4 so it is stored as a new
						// unprocessed variation for the next day, leaving the processed original
						// as it is.
						DeliveryVariations processedDeliveryVariationsClone = (DeliveryVariations) processedDeliveryVariations.makeCopy();
						processedDeliveryVariationsClone.setID(-1L);
						processedDeliveryVariationsClone.setCauseNote(packNote);
						processedDeliveryVariationsClone.setDeliveryDate(ABSUtil.getDatePlusDays(packNote.getDeliveryDate(), 1));
						processedDeliveryVariationsClone.setFixedAmount(false);
						processedDeliveryVariationsClone.setOrigin(4);
						processedDeliveryVariationsClone.setPackingNote(null);
						processedDeliveryVariationsClone.setProcessed(false);
						if (processedDeliveryVariationsClone.getReference() == null)
						{
							processedDeliveryVariationsClone.setReference(reference);
						}

						// Amounts are negative here, so a larger toBeProcessed means less remains
						// than this clone holds; the clone is cut to the remainder. Example:
						// toBeProcessed -3, clone -5 gives a clone of -3 and nothing left.
						if (toBeProcessed > processedDeliveryVariationsClone.getAmount())
						{
							processedDeliveryVariationsClone.setAmount(toBeProcessed);
							toBeProcessed = 0;
						}
						else
						{
							toBeProcessed -= processedDeliveryVariationsClone.getAmount();
						}

						preservedDeliveryVariations.add(processedDeliveryVariationsClone);
					}
				}

				processedDelVars.addAll(preservedDeliveryVariations);
			}

			// Rental quantity adjustment for fixed delivery
			if (delAmountFixedDelAdjustCirc)
			{
				int M_SoilCount = 0;
				int M_OutstandingLoans = 0;
				int M_ShortageOverDelivery = 0;
				long delVarId = -1;
				// Only variations already stored (positive ID) count; the last stored ID is passed
				// on.
				for (DeliveryVariations delVar : (ArrayList<DeliveryVariations>) processedDelVars)
				{
					if (delVar.getID() > 0)
					{
						if (delVar.getOrigin() == 1 || (delVar.getReasonCode() != null && delVar.getReasonCode().getInventoryTrigger() == 11))
						{
							M_SoilCount += delVar.getAmount();
						}
						if (delVar.getAmount() < 0 && (delVar.getReasonCode() == null || delVar.getReasonCode().getInventoryTrigger() != 11))
						{
							M_OutstandingLoans += -delVar.getAmount();
						}
						if (delVar.getOrigin() == 5 && !delVar.isUpdateRentQty())
						{
							M_ShortageOverDelivery = delVar.getAmount();
						}
						delVarId = delVar.getID();
					}
				}
				// Loans set against the soil count can never exceed it, so the quantity passed on,
				// soil count minus loans, is never negative.
				if (M_OutstandingLoans > M_SoilCount)
				{
					M_OutstandingLoans = M_SoilCount;
				}
				this.processRQAFixedDelivery(trans, pl, packNote, packNoteLine, M_SoilCount - M_OutstandingLoans, plpd, delVarId);
			}

			packNoteLine.getProduct().setRecordPassiveStock(this.pdProduct.isRecordPassiveStock(trans, packNoteLine.getProduct().getID()));
			// This setting decides which lines keep a pre-filled delivered amount; 0 clears unique
			// pool items and stock-picked passive stock merchandise.
			if (this.fillDeliveredAmount == 0)
			{
				if (packNoteLine.getProduct().isUniquePoolItem() || (packNoteLine.getProduct().getTypeOfMerchandise() == 3 && packNoteLine.getProduct().isRecordPassiveStock() && this.settingForcePickingFromStock == 1))
				{
					packNoteLine.setDeliveredAmount(0);
				}

			}
			else if (this.fillDeliveredAmount == 1)
			{
				if (packNoteLine.getProduct().isUniquePoolItem())
				{
					if (plpc != null)
					{
						if (plpc.isCodeUniquely())
						{
							packNoteLine.setDeliveredAmount(0);
						}
						else
						{
							packNoteLine.setDeliveredAmount(packNoteLine.getToBeDeliveredAmount());
							//don't deliver 0 amount:
							packNoteLine.setDeliveredAmount(packNoteLine.getDeliveredAmount() <= 0 && packNote.getOrigin() != 3 ? 0 : packNoteLine.getDeliveredAmount());
						}
					}
				}
				else if (packNoteLine.getProduct().getTypeOfMerchandise() == 3 && packNoteLine.getProduct().isRecordPassiveStock() && this.settingForcePickingFromStock == 1)
				{
					packNoteLine.setDeliveredAmount(0);
				}
			}
			else if (this.fillDeliveredAmount == 2)
			{
				packNoteLine.setDeliveredAmount(0);
			}
			else if (this.fillDeliveredAmount == 3)
			{
				if (packNoteLine.getProduct().isUniquePoolItem())
				{
					packNoteLine.setDeliveredAmount(packNoteLine.getToBeDeliveredAmount());
				}
				if (packNoteLine.getProduct().isPack())
				{
					packNoteLine.setDeliveredAmount(0);
				}
			}

			// Other delivered qty:
			if (this.hasOrderBasedSortingModule)
			{
				if (packNoteLine.getProduct().getTypeOfMerchandise() == 2)
				{
					// The plant department code is compared in upper case, so its case does not
					// matter.
					if (packNote.getPlantDepartment().getCode().toUpperCase().equals("METRIC"))
					{
						packNoteLine.setDeliveredAmount(0);
					}
				}
			}

			if ((this.fillDeliveredAmount == 0 || this.fillDeliveredAmount == 1) && this.hasUniqueBundles && packNoteLine.getProduct().isUniquePoolItem() && (packNoteLine.getProduct().isPack() || packNoteLine.getProduct().getPackingAmount() > 1))
			{
				packNoteLine.setDeliveredAmount(0);
			}

			this.checkCOGandSetDelCOGQty(trans, packNoteLine, plpc);

			if (pnlNeedsToBeAdded)
			{
				this.addOrChangeExistingPNL(packNote, packNoteLine);
			}
			else if (processedDelVars.size() > 0)
			{
				for (Object delVarRS : processedDelVars)
				{
					DeliveryVariations delVar = (DeliveryVariations) delVarRS;
					if (delVar.getOrigin() == 1 && (delVar.getSoilCountSubType() == 2 || delVar.getSoilCountSubType() == 3))
					{
						delVar.setPackingNote(null);
					}
				}
			}

			return processedDelVars;
		}

		catch (ProcessCancelledException pce)
		{
			throw pce;
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex, this.res.getString("Packing_note"), this.session);
		}
		// Reached only after the handler returns from another exception; callers then get null,
		// not a list.
		return null;
	}

}
