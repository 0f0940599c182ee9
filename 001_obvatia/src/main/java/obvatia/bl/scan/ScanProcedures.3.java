package obvatia.bl.scan;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.GDTransaction;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Supplier;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Date;
import java.util.ArrayList;

public class ScanProcedures extends ScanProcesses
{
	/* ================================= Private Methods ================================== */
	private void createGarmentDispenserTransactionWNC(Transaction trans, UniqueItem uniqueItem, int gdTransactionType) throws ServerArchipelException 
	{
		GDTransaction gdTransaction;
		DistributionPoint dip = null;
		
		if(((UniqueItemPool)uniqueItem).getDistributionPoint() != null)
		{
			dip = ((UniqueItemPool)uniqueItem).getDistributionPoint();
			pdDistributionPoint.loadRelatedInfo(trans,dip);
		}else if(((UniqueItemPool)uniqueItem).getLastDistributionPointLink() != null)
		{
			dip = new DistributionPoint(((UniqueItemPool)uniqueItem).getLastDistributionPointLink().getID());
			pdDistributionPoint.loadRelatedInfo(trans,dip);
		}

		if(dip != null)
		{
			//------------------------------------ Garment Dispenser
			GarmentDispenser gd = pdGarmentDispenser.getGarmentDispenserForDeliveryPoint(trans,dip.getDepartment().getCustomer().getID(),dip.getDeliveryPoint().getID());
			
			if(pdCustomerGarmentDispenser.existsGarmentDispenserForCustomer(trans,dip.getDepartment().getCustomer().getID()) &&
				((pdCustomerGarmentDispenser.isRelatedPoolCustomerGarmentDispenser(trans,dip.getDepartment().getCustomer().getID()) && uniqueItem.getRelatedCustomer() != null) ||
								(pdCustomerGarmentDispenser.isGeneralPoolCustomerGarmentDispenser(trans,dip.getDepartment().getCustomer().getID()) && uniqueItem.getRelatedCustomer() == null) )&&
								gd.getInterfaceType() == 6 )
			{
				gdTransaction = contractService.createGDTransaction(gdTransactionType, dip.getDepartment().getCustomer(),uniqueItem.getProduct().getCode(),
										uniqueItem.getSizeDefinition().getCode(),null,null);
				gdTransaction.setBusinessUnit(uniqueItem.getBusinessUnit());
				gdTransaction.setGarmentDispenserCode(gd.getCode());
				gdTransaction.setDepartmentNumber(dip.getDepartment().getNumber());
				gdTransaction.setPrimaryID(uniqueItem.getPrimaryID());
				gdTransaction.setSecondaryID(uniqueItem.getSecondaryID());
				gdTransaction. setLastIssueDate(uniqueItem.getUniqueItemFixedInfo().getLastIssueDate());
				gdTransaction.setGradeCode(uniqueItem.getUniqueItemFixedInfo().getQualityGrade().getCode());
				gdTransaction.setNumberOfWashings(uniqueItem.getWashesTotal());
				gdTransaction.setCustomerOwned(uniqueItem.isCustomerOwned());				
				pdGDTransaction.create(trans,gdTransaction);
			}
			
		}
	}


	/* ================================= Public Methods ================================== */
	public ArrayList issuePoolItem(	Transaction trans, boolean isUniqueItem, boolean isDirectIssue, long workOrderID, long customerID, long productID, 
									long sizeDefID, long finMethodID, long reasonCodeID, long requestedQualityGradeID, long issuedQualityGradeID, String primaryID, 
									long codeLabelLayoutID, long nameLabelLayoutID, ArrayList emblemTemplateLines, Date endDateFullRent,
									boolean isCustomerOwned, boolean isCustomerRelated, BusinessUnit bu, Supplier supplier, long codeLabelPrinterID, 
									long nameLabelPrinterID, long uniqueItemID, boolean calledFromReceiveItemsFromPO, PurchaseOrderLine purchaseOrderLine, 
									boolean issueAsLeaseItem, double replacementPrice, boolean putMissingFlag, Date missingFlagDate, String missingFlagRemark, 
									int qtyToIssue, WorkOrderLine workOrderLine, DistributionPoint dip, boolean itemWillBeSold) throws Exception
	{
		return issuePoolItem(trans, isUniqueItem, isDirectIssue, workOrderID, customerID, productID, sizeDefID, finMethodID, reasonCodeID, requestedQualityGradeID,
								issuedQualityGradeID, primaryID, codeLabelLayoutID,nameLabelLayoutID, emblemTemplateLines, endDateFullRent, isCustomerOwned,isCustomerRelated, 
								bu, supplier, codeLabelPrinterID, nameLabelPrinterID, uniqueItemID, calledFromReceiveItemsFromPO, purchaseOrderLine, 
								issueAsLeaseItem, replacementPrice, putMissingFlag, missingFlagDate, missingFlagRemark, qtyToIssue, workOrderLine, dip, itemWillBeSold, null);
	}

}
