package obvatia.bl.scan;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Flag;
import obvatia.bl.ors.ProductORPack;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;

public class ScanProceduresHelper extends GenericScanProcedures {

    public UniqueItem getUniqueItemForORPackScan(Transaction trans, long businessUnitID, String IDCode) throws ServerArchipelException, ScanException {
	UniqueItem uniqueItem = this.getUniqueItemByIDCode(trans, businessUnitID, IDCode, true, false, true, true);
	// An item that is itself the contents of another pack cannot be scanned as a pack; the message
	// names the enclosing pack's primary ID.
	UniqueORPack uniqueORPack = pdProductORPack.isORPackContents(trans, uniqueItem.getID());
	if (uniqueORPack != null) {
	    throw new ScanException(res.getString("msgIsContentOfPack") + uniqueORPack.getPrimaryID());
	}
	ProductORPack productOrPack = pdProductORPack.getProductOrPack(trans, uniqueItem.getID());
	Status status = new Status();
	status.setStatusType("OR");
	status.setCode("30");
	pdStatus.loadByUniqueIndex(trans, status);

	pdSizeDefinition.loadInfo(trans, uniqueItem.getSizeDefinition());
	if (uniqueItem.getFinishingMethod() != null) {
	    pdFinishingMethod.loadInfo(trans, uniqueItem.getFinishingMethod());
	}
	pdStatus.loadInfo(trans, uniqueItem.getStatus());

	// Sterile packs (flag 1) pass with status 30, or with status 40 when no packing note with a
	// non-zero number exists for them. Non-sterile packs (flag 0) pass only with status 20. Any
	// other sterile value skips the status check entirely.
	if (productOrPack.getSterile() == 1) {
	    if (uniqueItem.getStatus().getCode().equals("40")) {
		PackingNote pn = pdUniqueItem.getPackingNoteForUniqueItem(trans, uniqueItem.getID());
		// A packing note with number 0 counts as no note, so a status 40 pack without a real note
		// number may still be scanned.
		if (pn != null && pn.getNoteNumber() != 0) {
		    throw new ScanException(res.getString("msgPackAlreadyScannedOut") + " " + Long.valueOf(pn.getNoteNumber()).toString() + ". \n" + res.getString("msgPackScanNotAllowed"));
		}
	    } else if (!uniqueItem.getStatus().getCode().equals("30")) {
		throw new ScanException(res.getString("msgStatusOfPack") + uniqueItem.getStatus().getFactoryDescription() + ". \n" + res.getString("msgPackScanNotAllowed"));
	    }
	} else if (productOrPack.getSterile() == 0) {
	    if (!uniqueItem.getStatus().getCode().equals("20")) {
		throw new ScanException(res.getString("msgStatusOfPack") + uniqueItem.getStatus().getFactoryDescription() + ". \n" + res.getString("msgPackScanNotAllowed"));
	    }
	}

	// The cool-down check runs after the status checks, so a pack with a wrong status is reported
	// by status rather than as not cooled down.
	if (!pdProductORPack.isORPackCooledDown(trans, uniqueItem.getID())) {
	    throw new ScanException(res.getString("msgPackNotCooledDown"));
	}

	UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());

	pdUniqueItemFixedInfo.loadInfo(trans, uif);
	uniqueItem.setUniqueItemFixedInfo(uif);

	this.buildFlagsList(trans, uniqueItem, flagOptionsPerDialog.get("OutScan"));
	return uniqueItem;
    }

    public UniqueItem getUniqueItemForTSORPackScan(Transaction trans, long businessUnitID, String IDCode) throws ServerArchipelException, ScanException {
	UniqueItem uniqueItem = this.getUniqueItemByIDCode(trans, businessUnitID, IDCode, true, false, true, true);
	if (uniqueItem.getPoolItem() != 3) {
	    // Only items whose pool type is 3 may be scanned here; anything else is rejected before
	    // the business unit or status is looked at.
	    throw new ServerArchipelException(res.getString("msgItemNotPack"));
	}
	if (uniqueItem.getBusinessUnit().getID() != businessUnitID)
		throw new ServerArchipelException(res.getString("msgDifferentBU") + " " + uniqueItem.getBusinessUnit().getCode());
	 

	Status status = new Status(uniqueItem.getStatus().getID());
	pdStatus.loadInfo(trans, status);
	String status_descr = "";
	 // The status description is only used in the error text; when the current language has no
	 // description the message ends with an empty string.
	 status_descr= status.getDescription(session.getCurrentLanguage()) != null ? status.getDescription(session.getCurrentLanguage()).getDescription() : "";
	
	// The comparison is by status ID, so the code "20" of type "OR" is resolved to its ID through
	// AppServer for the session locale.
	if (uniqueItem.getStatus().getID() != AppServer.getInstance().getStatusID("OR", "20", session.getLocale())) {
	    throw new ServerArchipelException(res.getString("msgPackStatus") + " " + status_descr);
	} 
	return uniqueItem;
    }
    
    public UniqueItem getUniqueItemForCRBLORPackScan(Transaction trans, long businessUnitID, String IDCode) throws ServerArchipelException, ScanException {
	UniqueItem uniqueItem = this.getUniqueItemByIDCode(trans, businessUnitID, IDCode, true, false, true, true);
	UniqueORPack uniqueORPack = pdProductORPack.isORPackContents(trans, uniqueItem.getID());
	if (uniqueORPack != null) {
	    throw new ScanException(res.getString("msgIsContentOfPack") + uniqueORPack.getPrimaryID());
	}

	Status status = new Status();
	status.setStatusType("OR");
	status.setCode("30");
	pdStatus.loadByUniqueIndex(trans, status);

	UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());

	pdUniqueItemFixedInfo.loadInfo(trans, uif);
	uniqueItem.setUniqueItemFixedInfo(uif);

	this.buildFlagsList(trans, uniqueItem, flagOptionsPerDialog.get("OutScan"));

	return uniqueItem;

    }

    public UniqueBundle getUniqueBundleForPoolOutScan(Transaction trans, long businessUnitID, String IDCode, long customerID) throws ServerArchipelException, ScanException {
	uniqueBundle = pdUniqueBundle.getUniqueBundleIDCode(trans, businessUnitID, IDCode);
	if (uniqueBundle.getOutscanDate() != null) {
	    throw new ScanException(res.getString("msgBundleScannedAlready"));
	}
	if (uniqueBundle.getCustomer() != null) {
	    Customer customer=pdCustomer.getCustomerRelatedInfo(trans, uniqueBundle.getCustomer().getID());
	    Customer customerRelatedForCustomerOnDeliveryNote=pdCustomer.getCustomerRelatedInfo(trans, customerID);

	    // The bundle is rejected only when all conditions hold: its customer's related customer is
	    // known and differs from the scanning customer, the bundle customer differs from the
	    // scanning customer, and the delivery note customer's related customer is known and
	    // differs from the bundle customer. A null related customer on either side lets the bundle
	    // through.
	    if(customer!=null && customer.getID()!=customerID &&  
		    (uniqueBundle.getCustomer().getID() != customerID && customerID != customer.getID()) && 
		    (customerRelatedForCustomerOnDeliveryNote!=null && customerRelatedForCustomerOnDeliveryNote.getID()!=uniqueBundle.getCustomer().getID())){
		throw new ScanException(res.getString("msgBundleCustomer") + " " + uniqueBundle.getCustomer().getNumber() + " !");
	    }
	}

	// -1 stands for "no finishing method" in the product list lookup.
	long finishingMethodID = -1;
	if (uniqueBundle.getFinishingMethod() != null) {
	    finishingMethodID = uniqueBundle.getFinishingMethod().getID();
	}

	// The contract product list is checked as of today's date; a bundle whose product, size and
	// finishing method are not listed for the customer is refused.
	ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, new java.sql.Date(System.currentTimeMillis()), customerID,
		uniqueBundle.getProduct().getID(), uniqueBundle.getSizeDefinition().getID(), finishingMethodID);
	if (plpc == null) {
	    // For company code "LAV" the exception carries an empty message.
	    throw new ScanException(companyCode.equals("LAV") ? "" : res.getString("msgBundleContractProductSize"));
	}

	return uniqueBundle;
    }

    public UniqueItemNonPool getUniqueItemFromUniqueStock(Transaction trans, String IDCode, long customerID, long billToCustomerID, long masterAccountID, long commonCustomerID, long otherCustomerID, boolean checkRag, boolean isSales) throws ServerArchipelException, ScanException {
	return getUniqueItemFromUniqueStock(trans, IDCode, customerID, billToCustomerID, masterAccountID, commonCustomerID, otherCustomerID, checkRag, isSales, -1);
    }

    public UniqueItemNonPool getUniqueItemFromUniqueStock(Transaction trans, String IDCode, long customerID, long billToCustomerID, long masterAccountID, long commonCustomerID, long otherCustomerID, boolean checkRag, boolean isSales, int workOrderOrigin) throws ServerArchipelException, ScanException {

	UniqueItem ui = this.getUniqueItemByIDCode(trans, session.getCurrentBusinessUnit().getID(), IDCode,
		checkRag, AppServer.getInstance().isDatabaseSettingsOverAllUniqueGarmentID());
	pdStatus.loadInfo(trans, ui.getStatus());

	// Work order origins 8 and 9 allow items that are already picked (status 25) as well as status
	// 10, and they also skip the picking location check further down.
	boolean acceptPicked = (workOrderOrigin == 8 || workOrderOrigin == 9);

	boolean isRegisterPickingFromStock = false;

	if (!isSales && acceptPicked) {
	    if (ui.getStatus().equals(getStatus("25"))) {

		//ok

	    } else if (ui.getStatus().equals(getStatus("10"))) {

		//ok

	    } else {
		throw new ScanException(res.getString("msgGarm_not_accepted0") + " " + ui.getStatus().getFactoryDescription());
	    }
	}
	// If the CONFIRMPICKNOSCAN setting cannot be read, it defaults to 0, and only the error is
	// logged.
	int confirmPickNoScan = 0;
	try {
	    confirmPickNoScan = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "CONFIRMPICKNOSCAN");
	} catch (Exception ex) {
	    ExceptionHandlerServer.handleWithLogOnly(ex, "Error SystemSetting changescandate");
	    confirmPickNoScan = 0;
	}

	UniqueItemNonPool uniqueItem = new UniqueItemNonPool(ui);
	uniqueItem.setUniqueItemFixedInfo(new UniqueItemFixedInfo(uniqueItem.getID()));
	pdUniqueItemFixedInfo.loadInfo(trans, uniqueItem.getUniqueItemFixedInfo());
	if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
	    pdStockRoomLocation.loadInfo(trans, uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation());
	    pdStockRoom.loadInfo(trans, uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom());
	    isRegisterPickingFromStock = uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom().isRegisterPickingFromStock();
	}

	//Unless the item has status 10, it is only accepted from a stock room that registers picking from stock and when picking is confirmed by scan
	if ((!isRegisterPickingFromStock || confirmPickNoScan == 1) && !ui.getStatus().equals(getStatus("10"))) {
	    throw new ScanException(res.getString("msgGarm_not_accepted0") + " " + ui.getStatus().getFactoryDescription());
	}

	//if garment
	if (uniqueItem.isCustomerOwned() && uniqueItem.getWearerEmployment() != null) {
	    pdWearerEmployment.loadRelatedInfo(trans, uniqueItem.getWearerEmployment());
	    if (uniqueItem.getCustomer().getID() != customerID &&
		    uniqueItem.getCustomer().getID() != billToCustomerID &&
		    uniqueItem.getCustomer().getID() != masterAccountID &&
		    uniqueItem.getCustomer().getID() != commonCustomerID &&
		    uniqueItem.getCustomer().getID() != otherCustomerID) {
		throw new ScanException(res.getString("msgOwnedByAnotherCustomer"));
	    }
	}
	if (uniqueItem.getRelatedCustomer() != null) {
	    pdCustomer.loadInfo(trans, uniqueItem.getRelatedCustomer());
	    if (uniqueItem.getRelatedCustomer().getID() != customerID &&
		    uniqueItem.getRelatedCustomer().getID() != billToCustomerID &&
		    uniqueItem.getRelatedCustomer().getID() != masterAccountID &&
		    uniqueItem.getRelatedCustomer().getID() != commonCustomerID &&
		    uniqueItem.getRelatedCustomer().getID() != otherCustomerID) {
		throw new ScanException(res.getString("msgRelatedToAnotherCustomer"));
	    }
	}

	if (uniqueItem.getUniqueItemFixedInfo().getQualityGrade() != null) {
	    pdQualityGrade.loadInfo(trans, uniqueItem.getUniqueItemFixedInfo().getQualityGrade());
	}
	if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
	    pdLocationType.loadInfo(trans, uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getLocationType());

	    // The location type must be loaded first, because isPickingLocation depends on it.
	    if (!acceptPicked && !uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getLocationType().isPickingLocation()) {
		throw new ScanException(res.getString("msgNonPickingLoaction"));
	    }
	}
	pdProduct.loadInfo(trans, uniqueItem.getProduct());
	pdSizeDefinition.loadInfo(trans, uniqueItem.getSizeDefinition());
	uniqueItem.setAllUniqueItemModifications(pdUniqueItem.loadAllModifications(trans, uniqueItem.getID()));

	// The item is registered through addUI only after all acceptance checks have passed.
	addUI(uniqueItem);

	// SECONDARYIDCODE 1 requires a secondary ID range only for items whose wearer has a garment
	// dispenser, while 2 requires one for every item. If the setting cannot be read, it falls back
	// to 0 and no range is required.
	int settingSecondaryIDCode = 0;
	try {
	    settingSecondaryIDCode = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "SECONDARYIDCODE");
	} catch (Exception ex) {
	    ExceptionHandlerServer.handleWithLogOnly(ex, "Error retrieving SystemSetting SECONDARYIDCODE");
	    settingSecondaryIDCode = 0;
	}
	SelectionCriteria sc = new SelectionCriteria();
	long buID = uniqueItem.getBusinessUnit().getID();
	// This looks up secondary, non-primary ID configurations for package type 1 in the item's own
	// business unit.
	sc.addCondition("packageType", 1, (int) 1, 9);
	sc.addCondition("businessUnit", 1, (long) buID, 9);
	sc.addCondition("primaryID", 1, false, 9);
	ArrayList secIDConfiguration = pdUniqueIdConfiguration.getCollection(sc);
	if ((secIDConfiguration == null) || (secIDConfiguration.size() == 0)) {
	    if (settingSecondaryIDCode == 1 && (uniqueItem != null) && (uniqueItem.getWearerEmployment() != null) && (uniqueItem.getWearerEmployment().getGarmentDispenser() != null)) {
		throw new ScanException(res.getString("msgError_NO_IDCODE_RANGE_SECONDARY"));
	    }
	    if (settingSecondaryIDCode == 2) {
		throw new ScanException(res.getString("msgError_NO_IDCODE_RANGE_SECONDARY"));
	    }
	}
	return uniqueItem;
    }

    protected UniqueItem getUniqueItemForRepairPointer(Transaction trans, long businessUnitID, String IDCode) throws ServerArchipelException, ScanException {
	// Repair pointers are kept under the automatic flag of type 3. Without that flag there is
	// nothing to attach them to, so the scan is refused before the item is even looked up.
	Flag flagRepair = getAutomaticFlag(trans, 3);
	if (flagRepair == null) {
	    throw new ScanException(res.getString("msgAuto_flag_for_repair"));
	}
	UniqueItem uniqueItem = this.getUniqueItemByIDCode(trans, businessUnitID, IDCode, true);
	pdStatus.loadInfo(trans, uniqueItem.getStatus());
	// Only items with status 20 or 30 count as "in"; every other status is refused.
	if (!uniqueItem.getStatus().equals(this.getStatus("20"))
		&& !uniqueItem.getStatus().equals(this.getStatus("30"))) {
	    throw new ScanException(res.getString("msgItem_is_not_in"));
	}
	pdProduct.loadInfo(trans, uniqueItem.getProduct());
	// A model product with no image of its own borrows its parent's image. That image is copied
	// onto the loaded product object.
	if (uniqueItem.getProduct().getImage() == null
		&& uniqueItem.getProduct().isModel()) {
	    pdProduct.loadInfo(trans, uniqueItem.getProduct().getParentProduct());
	    uniqueItem.getProduct().setImage(uniqueItem.getProduct().getParentProduct().getImage());
	}
	if (uniqueItem.getProduct().getImage() == null) {
	    throw new ScanException(res.getString("msgNo_image_available_"));
	}
	// Any failure while loading the image is reported the same way as a missing image.
	try {
	    pdImage.load(trans, uniqueItem.getProduct().getImage());
	} catch (Exception e) {
	    throw new ScanException(res.getString("msgNo_image_available_"));
	}

	uniqueItem.setAllRepairPointers(pdUniqueItem.getRepairPointers(trans, uniqueItem.getID(), flagRepair.getID()));
	return uniqueItem;
    }

    protected UniqueItem getUniqueItemForPutFlag(Transaction trans, long businessUnitID, String IDCode) throws ServerArchipelException, ScanException {

	UniqueItem uniqueItem = this.getUniqueItemByIDCode(trans, businessUnitID, IDCode, true);
	pdStatus.loadInfo(trans, uniqueItem.getStatus());
	if (!uniqueItem.getStatus().equals(this.getStatus("20"))
		&& !uniqueItem.getStatus().equals(this.getStatus("30"))) {
	    throw new ScanException(res.getString("msgItem_is_not_in"));
	}

	return uniqueItem;

    }

    /**
     * These overloads fill in the defaults: -1 for the pick list and customer, no route controls,
     * and false for the final flag.
     */
    public UniqueItemScanInfo getUniqueItemInfoForScan(Transaction trans, String IDCode, int scanType) throws ServerArchipelException, ScanException {
	return getUniqueItemInfoForScan(trans, IDCode, scanType, -1L);
    }

    public UniqueItemScanInfo getUniqueItemInfoForScan(Transaction trans, String IDCode, int scanType, long pickListID) throws ServerArchipelException, ScanException {
	return getUniqueItemInfoForScan(trans, IDCode, scanType, pickListID, -1L);
    }

    public UniqueItemScanInfo getUniqueItemInfoForScan(Transaction trans, String IDCode, int scanType, long pickListID, long customerID) throws ServerArchipelException, ScanException {
	return getUniqueItemInfoForScan(trans, IDCode, scanType, pickListID, customerID, null);
    }

    public UniqueItemScanInfo getUniqueItemInfoForScan(Transaction trans, String IDCode, int scanType, long pickListID, long customerID, ArrayList routeControls) throws ServerArchipelException, ScanException {
	return getUniqueItemInfoForScan(trans, IDCode, scanType, pickListID, customerID, routeControls, false);
    }

}
