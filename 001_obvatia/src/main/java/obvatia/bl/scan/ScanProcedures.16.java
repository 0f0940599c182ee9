package obvatia.bl.scan;

import obvatia.bl.applicationaccess.IPrintQueue;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.GDTransaction;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * Scan-related procedures.
 */
public class ScanProcedures extends ScanProcesses {

	/**
	 * Issues the specified number of items for a bundle sort scan. In case no primaryID is present,
	 * an idcode is generated for each item, otherwise the given primaryID is set as the item's
	 * primaryID.<br/><br/>
	 *
	 * Next, product, size and fixed info are filled for each item, the item is created and a scan and
	 * an issue history are recorded. For pool type 1, the precharges setting of the customer is
	 * checked in order to determine the issue status.<br/><br/>
	 *
	 * Finally, a specific issue is made for a customer garmentdispenser, if it exists, the item is
	 * added to the bundle sort box and, if requested, a label is queued for printing.
	 * @return the print queue records of the labels to print
     * @throws obvatia.exceptions.ServerArchipelException
	 */
	public ArrayList<IPrintQueue> issueItemsForBundleSortScan(
        Transaction trans, int qty, String primaryID, long productID, long sizeID, int poolType,
		long customerID, int qualityGradeType, long reasonCodeID, boolean printLabels, long bundleSortBoxID) throws ServerArchipelException {

        ArrayList<IPrintQueue> labelsForPrinting = new ArrayList<>(qty);
		ArrayList<UniqueItemPool> itemsToIssue = new ArrayList<>(qty);
		if (primaryID == null) {
            for (int i = 1; i <= qty; i++) {
                String idCode = scanService.generateIdCode(trans, 1);
                UniqueItemPool ui = new UniqueItemPool(-1L);
                ui.setPrimaryID(idCode);
                itemsToIssue.add(ui);
            }
		}
		else {
			UniqueItemPool ui = new UniqueItemPool(-1L);
			ui.setPrimaryID(primaryID);
			itemsToIssue.add(ui);
		}

		BusinessUnit bu = session.getCurrentBusinessUnit();
		Timestamp todayTimestamp = new Timestamp(System.currentTimeMillis());
		Date todayDate = new Date(System.currentTimeMillis());
        Status statusInCirc = new Status(AppServer.getInstance().getStatusID("UI", "20", session.getLocale()));
        Stay stayBundleScan = new Stay(AppServer.getInstance().getStayID(1, 39, session.getLocale()));

		for (UniqueItemPool uniqueItem : itemsToIssue) {
			uniqueItem.setBusinessUnit(bu);
			if (scanService.isAssignIDCodeToSecondary(trans, uniqueItem.getBusinessUnit().getID(), 1, uniqueItem.getPrimaryID()))
				uniqueItem.setSecondaryID(uniqueItem.getPrimaryID());
			uniqueItem.setIdCodeSequenceNumber(1);
			uniqueItem.setStatus(statusInCirc);
			uniqueItem.setStatusChangeDate(todayTimestamp);
			uniqueItem.setStay(stayBundleScan);
			uniqueItem.setStayChangeDate(todayTimestamp);
			uniqueItem.setLastScanDate(todayTimestamp);
			uniqueItem.setItemInfoUpdateDate(todayDate);
			uniqueItem.setProduct(new Product(productID));
			uniqueItem.setSizeDefinition(new SizeDefinition(sizeID));
			uniqueItem.setFinishingMethod(null);
			uniqueItem.setPoolItem(1);
			if (qualityGradeType != 0)
				uniqueItem.setWashesTotal(5);
			uniqueItem.setCustomerOwned(poolType == 2);
			if (poolType != 0 && customerID > 0)
				uniqueItem.setRelatedCustomer(new Customer(customerID));
			uniqueItem.setDeliveryFromStock(false);
			uniqueItem.setStartRentFrom(1);

			UniqueItemFixedInfo uniqueItemFixedInfo = new UniqueItemFixedInfo();
			uniqueItemFixedInfo.setPurchaseDate(todayDate);
			uniqueItemFixedInfo.setFirstIssueDate(todayDate);
			uniqueItemFixedInfo.setLastIssueDate(todayDate);
			uniqueItemFixedInfo.setNumberOfIssues(1);
			uniqueItemFixedInfo.setEndDateFullRent(ABSUtil.getABSMaxDate());
			uniqueItemFixedInfo.setQualityGrade(new QualityGrade(
                pdQualityGrade.getQualityGradeForConversion(trans, qualityGradeType == 0)));
			Supplier supplier;
			if(hasAdvancedPurchasing()) {
				supplier = stockRoomService.getProductDefaultSupplierForAdvancePurchasing(
                    trans, session.getCurrentBusinessUnit().getID());
			} else {
				supplier = pdProduct.getSupplierInfo(trans, productID);
			}
			uniqueItemFixedInfo.setSupplier(supplier);
			uniqueItemFixedInfo.setCurrency(supplier.getCurrency());
			uniqueItemFixedInfo.setReasonCode(new ReasonCode(reasonCodeID));
			uniqueItem.setUniqueItemFixedInfo(uniqueItemFixedInfo);

			long newID = pdUniqueItem.create(trans, uniqueItem);

			if (uniqueItem.getSecondaryID() != null && !uniqueItem.getSecondaryID().equals(""))
				pdUniqueItem.addSecondaryID(trans, newID, uniqueItem.getSecondaryID(), uniqueItem.getPrimaryID(), uniqueItem.getBusinessUnit().getID());

			long transactionTypeID = AppServer.getInstance().getTransactionTypeID("37", session.getLocale());
			Scan scan = uniqueItem.makeScan(session.toUserSession(), transactionTypeID);
			pdScan.create(trans, scan);

			IssueHistory issueHistory = uniqueItem.makeIssueHistory(session.toUserSession(), todayDate, uniqueItemFixedInfo.getQualityGrade().getID(), uniqueItem.getRelatedCustomer() == null);
			issueHistory.setFromNonUniqueStock(false);
			if(poolType != 1) {
				issueHistory.setIssueStatus(1);
			} else {
				Object customerChargePreCharges = pdCustomer.selectOneColumnGeneric(trans, "SELECT chargeprecharges FROM CUSTOMER WHERE CUSTOMER_ID = " + customerID);
				if ("N".equals(customerChargePreCharges)) {
					issueHistory.setIssueStatus(1);
				} else {
					issueHistory.setIssueStatus(0);
				}
			}
			if (issueHistory.getIssueStatus() == 0 && issueHistory.getCustomer() != null) {
				issueHistory.setInvoicedBusinessUnit(pdProduct.getInvoiceBusinessUnit(trans, issueHistory.getCustomer().getID(), issueHistory.getProduct().getID(), true, false));
			}
			pdIssueHistory.create(trans, issueHistory);

			if (poolType > 0 && customerID > 0) {
				GDTransaction gdtCheck = pdGDTransaction.loadCodesForGDTransaction(trans, customerID, productID, sizeID, uniqueItemFixedInfo.getQualityGrade().getID());
				if (gdtCheck != null) {
					String gdCode = pdGarmentDispenser.getFirstGarmentDispenserCode(trans, customerID, true);
					if (gdCode == null) {
						ABSResourceBundle res = ABSResourceBundle.getBundle("GarmentDispenser_Res");
						ExceptionHandlerServer.addToLog(res.getString("msgNoGarmentDispenser") + " " + gdtCheck.getCustomer().getNumber());
					} else {
						GDTransaction gdTransaction = contractService.createGDTransaction(20, new Customer(customerID), gdtCheck.getProductCode(), gdtCheck.getSizeCode(), null, null);
						gdTransaction.setBusinessUnit(uniqueItem.getBusinessUnit());
						gdTransaction.setGarmentDispenserCode(gdCode);
						gdTransaction.setPrimaryID(uniqueItem.getPrimaryID());
						gdTransaction.setSecondaryID(uniqueItem.getSecondaryID());
						gdTransaction.setLastIssueDate(uniqueItemFixedInfo.getLastIssueDate());
						gdTransaction.setGradeCode(gdtCheck.getGradeCode());
						gdTransaction.setNumberOfWashings(uniqueItem.getWashesTotal());
						gdTransaction.setCustomerOwned(uniqueItem.isCustomerOwned());
						pdGDTransaction.create(trans, gdTransaction);
					}
				}
			}

			// Update the bundlesortbox
			pdBundleSortBox.getBundleSortBoxForScan(trans, uniqueItem, bundleSortBoxID);

			// Print label:
			if (printLabels) {
				long codeLabelLayoutID = -1;
				long codeLabelPrinterID = -1;
				
				// Read the code label printout layout id
				codeLabelLayoutID = ABSUtil.toInt(pdCustomer.selectOneColumnGeneric(trans, "SELECT bundlesortlabellayout_id FROM BUSINESSUNIT WHERE BUSINESSUNIT_ID = " + session.getCurrentBusinessUnit().getID()), -1);
				if(codeLabelLayoutID > 0) {
					codeLabelPrinterID = scanService.getConfiguredLabelPrinterID(trans, codeLabelLayoutID);
				}
				
				if(codeLabelPrinterID != -1 && codeLabelLayoutID != -1) {
					try{
						//Create the label print queue record
						IPrintQueue printQueue = applicationAccessService.createPrinterQueueRecord(trans, uniqueItem, 1, codeLabelPrinterID, codeLabelLayoutID, 1, todayDate, 0, false);
					
						labelsForPrinting.add(printQueue);
					} catch (Exception e) {
						ExceptionHandlerServer.handleWithLogOnly(e, this.res.getString("Error"));
					}

				}
			}
		}

		return labelsForPrinting;

	}

	/**
	 * @return List of generated uniquebundle primary ID
     * @throws obvatia.exceptions.ServerArchipelException
	 */
	public ArrayList<String> createBundles(
			Transaction trans, String idCode, boolean generate, int nrBundles,
			long customerID,
			long productID, long sizeID, long finishingMethodID, int qty, int maxQty,
			ArrayList<BundleSortBoxContents> bsbcList) throws ServerArchipelException {

		ArrayList<String> bundles = new ArrayList<>(nrBundles);
		UniqueBundle ub = new UniqueBundle();
		ub.setBusinessUnit(session.getCurrentBusinessUnit());
		ub.setCreationDate(new Date(System.currentTimeMillis()));
		if (customerID > 0)
			ub.setCustomer(new Customer(customerID));
        ub.setStatus(new Status(AppServer.getInstance().getStatusID("BN", "10", session.getLocale())));
        ub.setStay(new Stay(AppServer.getInstance().getStayID(4, 10, session.getLocale())));
		ub.setProduct(new Product(productID));
		ub.setSizeDefinition(new SizeDefinition(sizeID));
		ub.setFinishingMethod(bsbcList != null ? null : new FinishingMethod(finishingMethodID));
		ub.setContentsType(bsbcList != null ? "U" : "N");
		ub.setQuantity(qty);
		if (bsbcList != null)
			ub.setMaxQuantity(maxQty);

		if (!generate) {
			ub.setPrimaryID(idCode);
			pdUniqueBundle.create(trans, ub);
			bundles.add(idCode);
		} else {
			for (int i = 1; i <= nrBundles; i++) {
				idCode = scanService.generateIdCode(trans, 4);
				ub.setPrimaryID(idCode);
				pdUniqueBundle.create(trans, ub);
				bundles.add(idCode);
			}
		}

		if (bsbcList != null) {
			long bsbID = 0;
			for (BundleSortBoxContents bsbc : bsbcList) {
				UniqueBundleItemLink ubil = new UniqueBundleItemLink();
				ubil.setUniqueBundle(ub);
				ubil.setBundleScanDate(bsbc.getTimestamp());
				ubil.setUniqueItem(bsbc.getUniqueitem());
				pdUniqueBundleItemLink.create(trans, ubil);
				pdUniqueBundleItemLink.updateUniqueItem(trans, bsbc.getUniqueitem().getID(), ub.getID());
				if (bsbID == 0)
					bsbID = bsbc.getID();
			}
			pdBundleSortBox.remove(trans, bsbID);
		}

		return bundles;
	}

	private boolean hasAdvancedPurchasing() {
		boolean hasADVANCEDPURCHASING = false;

		try {
			hasADVANCEDPURCHASING = AppServer.getInstance().
                hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "ADVANCEDPURCHASING");
		} catch (Exception ex) {
			hasADVANCEDPURCHASING = false;
			ExceptionHandlerServer.handleWithLogOnly(ex,"");
		}

		return hasADVANCEDPURCHASING;
	}
}
