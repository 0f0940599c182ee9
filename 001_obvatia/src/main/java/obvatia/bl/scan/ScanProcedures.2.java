package obvatia.bl.scan;

import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.ProductConversionLine;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.util.ArrayList;

public class ScanProcedures extends ScanProcesses{
	private void updateUniqueItemSubstitute(Transaction trans, UniqueItem uniqueitem)throws ServerArchipelException{
		if ((uniqueitem.getSubstituteProduct() != null) || (uniqueitem.getSubstituteSizeDefinition() != null)){
			if (uniqueitem.getSubstituteWorkOrderLine() != null){
				pdWorkOrderLine.updateSubstituteQuantity(trans, uniqueitem.getSubstituteWorkOrderLine().getID(),1);
			}
			uniqueitem.setSubstituteProduct(null);
			uniqueitem.setSubstituteSizeDefinition(null);
			uniqueitem.setSubstituteWorkOrderLine(null);
		}
	}
	private void createDestWearerInvForProductConversionLine(Transaction trans, UniqueItem uniqueitem, ProductListPerCustomer plpc, int action)throws ServerArchipelException{
		if ((hasCustomerConversionProduct) && ((!(((UniqueItemNonPool)uniqueitem).isFreeExtraGarment())) ) && (action == 2)){
			ProductConversionLine conversionLine = pdProductConversionLine.getProductLineToConvertTo(trans, plpc.getID(), -1);
			if (conversionLine != null){
				pdProductListPerCustomer.loadInfo(trans, conversionLine.getDestinationPLPC());
				if (conversionLine.getDestinationPLPC().isActive(new java.sql.Date(System.currentTimeMillis()))){
					long sizeToConvertTo = pdProductConversionSize.getSizeToConvertTo(trans, conversionLine.getProductConversion().getID(), uniqueitem.getSizeDefinition().getID(), -1);
					WearerInventory destWi = pdWearerInventory.getWearerInventory(trans, ((UniqueItemNonPool)uniqueitem).getWearerEmployment().getID(), conversionLine.getDestinationPLPC().getProduct().getID(), sizeToConvertTo);
					if (destWi == null){
						destWi = (WearerInventory)((UniqueItemNonPool)uniqueitem).getWearerInventory().makeCopy();
						destWi.setProduct(conversionLine.getDestinationPLPC().getProduct());
						destWi.setSizeDefinition(new SizeDefinition(sizeToConvertTo));
						destWi.setMaxInventory(0);
						destWi.setCircInventory(0);
						destWi.setChangesPerWeek(0);
						destWi.setDateActive(conversionLine.getProductConversion().getStartDate());
						destWi.setDateInActive(ABSUtil.getABSMaxDate());
						destWi.setReturnedQty(0);
						destWi.setQtyToBeReturnedDecreaseMax(0);
						destWi.setQtyToBeReturnedReplacement(0);	
						pdWearerInventory.create(trans, destWi);
					}
				}
			}
		}
	}
	private void updateWearerInventoryForReturnToStock(Transaction trans, UniqueItem uniqueitem, int action)throws ServerArchipelException{
		// automatic flags: replacement, forced maximum decrease, automatic decrease
		Flag flagReplacement = getAutomaticFlag(trans, 4);
		Flag flagDecrease = getAutomaticFlag(trans, 7);
		Flag flagAutoDecrease = getAutomaticFlag(trans, 16);
		ArrayList flags2 = pdUniqueItemFlag.loadAll(trans, uniqueitem.getID(), true);
		
		pdWearerInventory.updateWearerInventoryForReturnToStock(trans, 
																uniqueitem.getID(), 
																((flagReplacement!=null && flags2!=null && flags2.contains(new UniqueItemFlag(flagReplacement.getID()))) ? true:false),
																((flagDecrease!=null && flags2!=null && flags2.contains(new UniqueItemFlag(flagDecrease.getID()))) ? true:false),
																((flagAutoDecrease!=null && flags2!=null && flags2.contains(new UniqueItemFlag(flagAutoDecrease.getID()))) ? true:false), 
																(action==2 ? true:false));
	}
	
	private void createOrUpdateWearerInventoryCredit(Transaction trans, UniqueItem uniqueitem, Date currentDate)throws ServerArchipelException{
		Date lossChargeDate = ((UniqueItemNonPool)uniqueitem).getWearerInventory().getLossChargeDate();
		InvoiceLineProduct lossChargeInvoiceLine = ((UniqueItemNonPool)uniqueitem).getWearerInventory().getLossChargeInvoiceLine();

		Date lossChargeDateUI = uniqueitem.getUniqueItemFixedInfo().getLossChargeDate();
		InvoiceLineProduct lossChargeInvoiceLineUI = uniqueitem.getUniqueItemFixedInfo().getLossChargeInvoiceLine();
		
		Date invoiceDate = null;
		int weeksGracePeriod = getWeeksLossGracePeriod();
		
		if ((lossChargeInvoiceLine != null) && (lossChargeInvoiceLine.getID()>0)){
			invoiceDate = pdInvoiceHeader.getInvoiceDateFromInvoiceLine(trans, lossChargeInvoiceLine.getID());
		}else if ((lossChargeInvoiceLineUI != null) && (lossChargeInvoiceLineUI.getID()>0)){
			invoiceDate = pdInvoiceHeader.getInvoiceDateFromInvoiceLine(trans, lossChargeInvoiceLineUI.getID());
		}
		// credit only when the loss charge is still within the grace period (in weeks)
		if ((((UniqueItemNonPool)uniqueitem).isChargedForLoss()) &&
			(weeksGracePeriod > 0) && (
			   (
				  ((lossChargeInvoiceLine != null) && (lossChargeInvoiceLine.getID() != 0) && 
				  	(   (lossChargeDate == null && ABSUtil.compareSQLDates(ABSUtil.getDatePlusDays(invoiceDate,(7*weeksGracePeriod)),currentDate) >= 0) || 
					    (lossChargeDate != null && ABSUtil.compareSQLDates(ABSUtil.getDatePlusDays(lossChargeDate,(7*weeksGracePeriod)),currentDate) >= 0)
				    )
				  )
				  ||
				  ((lossChargeInvoiceLineUI != null) && (lossChargeInvoiceLineUI.getID() != 0) && 
				    (   (lossChargeDateUI == null && ABSUtil.compareSQLDates(ABSUtil.getDatePlusDays(invoiceDate,(7*weeksGracePeriod)),currentDate) >= 0) || 
						(lossChargeDateUI != null && ABSUtil.compareSQLDates(ABSUtil.getDatePlusDays(lossChargeDateUI,(7*weeksGracePeriod)),currentDate) >= 0)
					)
			      ) 
				)
			   )
		){
			 long wicID = createUpdateWearerInventoryCredit(trans, uniqueitem, ((UniqueItemNonPool)uniqueitem).getWearerInventory(), 
			 											((UniqueItemNonPool)uniqueitem).isFreeExtraGarment(), 1,0);
			 uniqueitem.getUniqueItemFixedInfo().setWearerInventoryCreditID(wicID);
		}
	}
	
	public void ragUniqueItem(Transaction trans,
							  UniqueItem uniqueitem,
							  SizeDefinition prevSize,
							  double enteredPercentage,
							  double calculatedPercentage,
							  int normLifeTime,
							  RagReason ragReason,
							  QualityGrade prevQuality, ArrayList scanFlags)throws ServerArchipelException{
		ragUniqueItem(trans, false, false, uniqueitem, prevSize, enteredPercentage, calculatedPercentage, normLifeTime, ragReason, prevQuality, scanFlags, null, -1, false, null, -1, -1);
	}
	
	
	
	public void ragUniqueItem(Transaction trans,
							  boolean forRagBatch,
							  UniqueItem uniqueitem,
							  SizeDefinition prevSize,
							  double enteredPercentage,
							  double calculatedPercentage,
							  int normLifeTime,
							  RagReason ragReason,
							  QualityGrade prevQuality, ArrayList scanFlags)throws ServerArchipelException{
		ragUniqueItem(trans, false, forRagBatch, uniqueitem, prevSize, enteredPercentage, calculatedPercentage, normLifeTime, ragReason, prevQuality, scanFlags, null, -1, false, null, -1, -1);
	}
		
	public void ragUniqueItem(Transaction trans,
							  boolean forRagBatch,
							  UniqueItem uniqueitem,
							  SizeDefinition prevSize,
							  double enteredPercentage,
							  double calculatedPercentage,
							  int normLifeTime,
							  RagReason ragReason,
							  QualityGrade prevQuality, ArrayList scanFlags,
							  ReasonCode reasonCode)throws ServerArchipelException{
		ragUniqueItem(trans, false, forRagBatch, uniqueitem, prevSize, enteredPercentage, calculatedPercentage, normLifeTime, ragReason, prevQuality, scanFlags, reasonCode, -1, false, null, -1, -1);
	}	
		
	public void ragUniqueItem(Transaction trans,
			  boolean forRagBatch,
			  UniqueItem uniqueitem,
			  SizeDefinition prevSize,
			  double enteredPercentage,
			  double calculatedPercentage,
			  int normLifeTime,
			  RagReason ragReason,
			  QualityGrade prevQuality, ArrayList scanFlags,
			  ReasonCode reasonCode, long invoiceHeaderID)throws ServerArchipelException{
		ragUniqueItem(trans, false,forRagBatch, uniqueitem, prevSize, enteredPercentage, calculatedPercentage, normLifeTime, ragReason, prevQuality, scanFlags, reasonCode, invoiceHeaderID, false, null, -1, -1);
	}	
	
	public void ragUniqueItem(Transaction trans,
							  boolean forReturnToStock,
							  boolean forRagBatch,
							  UniqueItem uniqueitem,
							  SizeDefinition prevSize,
							  double enteredPercentage,
							  double calculatedPercentage,
							  int normLifeTime,
							  RagReason ragReason,
							  QualityGrade prevQuality, ArrayList scanFlags,
							  ReasonCode reasonCode,
							  long invoiceHeaderID,
							  boolean createWearerGarmBudgetTrans,
							  ProductListPerCustomer plpc,int action, 
							  int transactionType)throws ServerArchipelException{
		ragUniqueItem(trans, forReturnToStock, forRagBatch, uniqueitem, prevSize, enteredPercentage, calculatedPercentage, normLifeTime, ragReason, prevQuality, scanFlags, reasonCode, invoiceHeaderID, createWearerGarmBudgetTrans, plpc, action,-1L, transactionType);
	}
	
}
