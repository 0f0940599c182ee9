package obvatia.bl.scan;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.SubstituteProduct;
import obvatia.bl.product.SubstituteSize;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;

public class ScanProcedures extends ScanProcesses {

	public ArrayList issueNonPoolNonUniqueItem(Transaction trans, WearerInventory wearerInventory
			, WearerEmployment wearerEmployment
			, BusinessUnit processBusinessUnit
			, Date deliveryDate
			, Route route
			, int startRentFrom
			, Date startDateFullRent
			, Date endDateFullRent
			, Date flagStartDate
			, ReasonCode reasonCode
			, Customer customer
			, Customer relatedCustomer
			, boolean itemWillBeSold
			, boolean itemFreeOfCharge
			, QualityGrade qualityGrade
			, QualityGrade requestedGrade
			, int garmSeqNo
			, boolean issueFromStock
			, ArrayList emblems
			, long codeLabelLayoutID
			, long nameLabelLayoutID
			, long codeLabelPrinterID
			, long nameLabelPrinterID
			, boolean putMissingFlag
			, Date missingFlagDate
			, SubstituteProduct substProduct
			, SubstituteSize substSize
			, long workorderLineID
			, long stopID
	) throws ServerArchipelException {
        Date today = new Date(System.currentTimeMillis());
        // automatic flag 12: substitute
        Flag flagSubstitute = getAutomaticFlag(trans, 12);

		NonUniqueItem nonUniqueItem = new NonUniqueItem(-1L);
		nonUniqueItem.setWearerInventory(wearerInventory);
        nonUniqueItem.setIssueDate(today);
        nonUniqueItem.setStartRentDate(startDateFullRent);
		nonUniqueItem.setSequenceNumber(garmSeqNo);
		nonUniqueItem.setReasonCode(reasonCode);
		if (itemFreeOfCharge) {
            nonUniqueItem.setFlag(getAutomaticFlag(trans, 5));
            if (nonUniqueItem.getFlag() != null)
                nonUniqueItem.setFlagStartDate(flagStartDate);
        }
        else if (putMissingFlag) {
            // set missing flag
			nonUniqueItem.setFlag(getAutomaticFlag(trans, 11));
            if (nonUniqueItem.getFlag() != null)
                nonUniqueItem.setFlagStartDate(missingFlagDate);
        }
		nonUniqueItem.setFreeItem(itemFreeOfCharge);
        if (substProduct != null){
            nonUniqueItem.setSubstituteProduct(substProduct.getProduct());
            nonUniqueItem.setSubstituteSizeDefinition(substSize.getSize());
            nonUniqueItem.setFlag(flagSubstitute);
            nonUniqueItem.setFlagStartDate(ABSUtil.getABSMaxDate());
        }
        if (substProduct != null && workorderLineID > 0L)
			nonUniqueItem.setSubstituteWorkOrderLine(new WorkOrderLine(workorderLineID));

		pdNonUniqueItem.create(trans, nonUniqueItem);

        ArrayList printQueuesToReturn = new ArrayList();

		try {
			// now print the code label
			if ((codeLabelPrinterID != -1L) && (codeLabelLayoutID != -1L)) {
				printQueuesToReturn.add(applicationAccessService.createPrinterQueueRecord(trans, nonUniqueItem, 4, codeLabelPrinterID, codeLabelLayoutID, 1, today, garmSeqNo, false));
            }
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Code Label not printed when issuing non unique item " + nonUniqueItem.getID());
		}

		try {
			// now print the name label on request
			if ((nameLabelPrinterID != -1L) && (nameLabelLayoutID != -1L)) {
                BusinessUnit invoiceBU = pdProduct.getInvoiceBusinessUnit(trans, wearerEmployment.getWearer().getCustomer().getID(), nonUniqueItem.getWearerInventory().getProduct().getID());
				printQueuesToReturn.add(applicationAccessService.createPrinterQueueRecord(trans, wearerEmployment, 2, nameLabelPrinterID, nameLabelLayoutID, 1, today, garmSeqNo, invoiceBU, false));
	        }
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Name Label not printed when issuing non unique item " + nonUniqueItem.getID());
		}

		return printQueuesToReturn;
	}

	public void putAssignedInCirculationOnDeliveryNote(Transaction trans
            , long uniqueItemID
            , Date deliveryDate
    ) throws ServerArchipelException {
        putAssignedInCirculationOnDeliveryNote(trans, uniqueItemID, deliveryDate, true);
    }

	public void putAssignedInCirculationOnDeliveryNote(Transaction trans
			, long uniqueItemID
			, Date deliveryDate
			, boolean decrementScanTimestamp
	) throws ServerArchipelException {
		putAssignedInCirculationOnDeliveryNote(trans, uniqueItemID, deliveryDate, decrementScanTimestamp, false);
	}

	public void putAssignedInCirculationOnDeliveryNote(Transaction trans
			, long uniqueItemID
			, Date deliveryDate
			, boolean decrementScanTimestamp
			, boolean bDelayInCirc
	) throws ServerArchipelException {
		if (uniqueItemID > 0L) {
			this.bDelayInCirc = bDelayInCirc;
			String IDCode = pdUniqueItem.getPrimaryOrSecondaryID(trans, uniqueItemID, true);
			if (logger.isDebugEnabled() && IDCode == null)
				logger.debug("putAssignedInCirculationOnDeliveryNote. Cannot find IDCode for uniqueItemID = " + uniqueItemID);
            UniqueItem uniqueItem = pdUniqueItem.getUniqueItemByIDCode(trans, session.getCurrentBusinessUnit().getID(), IDCode);

            Status statusAssigned = new Status(AppServer.getInstance().getStatusID("UI", "30", session.getLocale()));
            if ((uniqueItem.getStatus().getID() == statusAssigned.getID()) &&  (uniqueItem.getStartRentFrom() == 2 || uniqueItem.getStartRentFrom() == 0)) {    //is assigned ?
                uniqueItem.setUniqueItemFixedInfo(new UniqueItemFixedInfo(uniqueItem.getID()));
                pdUniqueItemFixedInfo.loadInfo(trans, uniqueItem.getUniqueItemFixedInfo());

                Status statusInCirc = new Status(AppServer.getInstance().getStatusID("UI", "20", session.getLocale()));

                if (uniqueItem instanceof UniqueItemPool) {
                    if (((UniqueItemPool)uniqueItem).getDistributionPoint() != null) {
                        pdDistributionPoint.loadRelatedInfo(trans, ((UniqueItemPool)uniqueItem).getDistributionPoint());
                    }
                    else if (((UniqueItemPool)uniqueItem).getLastDistributionPointLink() != null) {
                        DistributionPoint dip = new DistributionPoint(((UniqueItemPool)uniqueItem).getLastDistributionPointLink().getID());
                        pdDistributionPoint.loadRelatedInfo(trans, dip); // vul alle top levels
                        ((UniqueItemPool)uniqueItem).getLastDistributionPointLink().setDistributionPointNumber(dip.getDistributionPointNumber());
                        ((UniqueItemPool)uniqueItem).getLastDistributionPointLink().setDescription(dip.getDescription());
                        DepartmentLink dept = new DepartmentLink(dip.getDepartment().getID());
                        dept.setDepartmentNumber(dip.getDepartment().getNumber());
                        dept.setDescription(dip.getDepartment().getDescription());
                        CustomerLink cust = new CustomerLink(dip.getDepartment().getCustomer().getID());
                        cust.setCustomerNumber(dip.getDepartment().getCustomer().getNumber());
                        cust.setName(dip.getDepartment().getCustomer().getName());
                        dept.setCustomerLink(cust);
                        ((UniqueItemPool)uniqueItem).getLastDistributionPointLink().setDepartmentLink(dept);
                    }
                }
                else if (uniqueItem instanceof UniqueItemNonPool) {
                    if (((UniqueItemNonPool)uniqueItem).getWearerEmployment() != null) {
                        pdWearerEmployment.loadRelatedInfo(trans, ((UniqueItemNonPool)uniqueItem).getWearerEmployment());
                    }

                    if (((UniqueItemNonPool)uniqueItem).getLastWearerEmploymentLink() != null) {
                        pdWearerEmploymentLink.loadInfo(trans, ((UniqueItemNonPool)uniqueItem).getLastWearerEmploymentLink());
                        DistributionPoint dip = new DistributionPoint(((UniqueItemNonPool)uniqueItem).getLastWearerEmploymentLink().getDistributionPoint().getID());
                        pdDistributionPoint.loadRelatedInfo(trans, dip); // vul alle top levels
                        ((UniqueItemNonPool)uniqueItem).getLastWearerEmploymentLink().getDistributionPoint().setDistributionPointNumber(dip.getDistributionPointNumber());
                        ((UniqueItemNonPool)uniqueItem).getLastWearerEmploymentLink().getDistributionPoint().setDescription(dip.getDescription());
                        DepartmentLink dept = new DepartmentLink(dip.getDepartment().getID());
                        dept.setDepartmentNumber(dip.getDepartment().getNumber());
                        dept.setDescription(dip.getDepartment().getDescription());
                        CustomerLink cust = new CustomerLink(dip.getDepartment().getCustomer().getID());
                        cust.setCustomerNumber(dip.getDepartment().getCustomer().getNumber());
                        cust.setName(dip.getDepartment().getCustomer().getName());
                        dept.setCustomerLink(cust);
                        ((UniqueItemNonPool)uniqueItem).getLastWearerEmploymentLink().getDistributionPoint().setDepartmentLink(dept);
                    }
                }

				if (!bDelayInCirc) {
					uniqueItem.setPrevStatus(uniqueItem.getStatus());
					uniqueItem.setStatus(statusInCirc);
					uniqueItem.setStatusChangeDate(new Timestamp(deliveryDate.getTime()));
					uniqueItem.setStartRentFrom(0);
           		}
           		else {
					uniqueItem.setStatus(statusAssigned);
					uniqueItem.setPrevStatus(uniqueItem.getPrevStatus());
					uniqueItem.setStartRentFrom(4);
           		}
				pdUniqueItem.storeInfo(trans, uniqueItem);
				if (!bDelayInCirc) {
					long transactionTypeID = AppServer.getInstance().getTransactionTypeID("24", session.getLocale());
					putAssignedInCirculation(trans, uniqueItem, deliveryDate, new Timestamp(System.currentTimeMillis()), transactionTypeID, decrementScanTimestamp, deliveryDate, bDelayInCirc);
				}
				else {
					long transactionTypeID = AppServer.getInstance().getTransactionTypeID("35", session.getLocale());
                    putAssignedInCirculation(trans, uniqueItem, deliveryDate, new Timestamp(System.currentTimeMillis()), transactionTypeID, decrementScanTimestamp, deliveryDate, bDelayInCirc);
				}
            }
        }
    }

    public void ragUniqueItemFromStockCorrection(Transaction trans, UniqueItem uniqueitem, RagReason ragReason, boolean modifiedStock, ReasonCode reason) throws ServerArchipelException {
        ragUniqueItemFromStock(trans, false, uniqueitem, ragReason, modifiedStock, true, reason);
    }

    public void ragUniqueItemFromStock(Transaction trans, UniqueItem uniqueitem, RagReason ragReason, boolean modifiedStock) throws ServerArchipelException{
        ragUniqueItemFromStock(trans, false, uniqueitem, ragReason, modifiedStock, false, null);
    }
}
