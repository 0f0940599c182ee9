package obvatia.bl.scan;
import obvatia.bl.HelperService;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

public class ScanProceduresHelper extends GenericScanProcedures {

		/** Clears the active stock location of the item; when an item ID is given, an active stock delivery
		 * detail is also created for it.*/
		public void expectedItemNotFoundOnActiveStock(Transaction trans, long uniqueItemID, String primaryID) throws ServerArchipelException {
			
				UniqueItem ui = null;
				
				// A non-positive ID means the item is looked up by its code instead, and in that
				// case no delivery detail is created.
				if(uniqueItemID <=0)
				{
					ui = getUniqueItemByIDCode(trans, session.getCurrentBusinessUnit().getID(), primaryID,false);
				}
				else
				{
					ui = new UniqueItemPool(uniqueItemID);
					 pdUniqueItem.loadInfo(trans, ui);
					ActiveStockDeliveryDetail asdd = new ActiveStockDeliveryDetail();
					asdd.setActiveStockDelivery(activeStockDelivery);
					asdd.setUniqueID(ui.getPrimaryID());
					
					// The location is copied into the detail before the item's location is cleared
					// further down, so this order must be kept or the detail would record no
					// location.
					asdd.setActiveStockLocation(ui.getActiveStockLocation());
					
					
					asdd.setDetailInfo(2);
					pdActiveStockDeliveryDetail.create(trans, asdd);
					
				}
			
				// The location is cleared on both paths, and the item is always stored afterwards.
				ui.setActiveStockLocation(null);
				
				pdUniqueItem.storeInfo(trans, ui);

			}
	
	// used for outscan per route (outscans, pickups)
	protected UniqueItem getUniqueItemForOutScanPerRoute(Transaction trans,long businessUnitID, String IDCode) throws ServerArchipelException, ScanException
	{

		int outscanAllowHourInterval = getOutscanAllowHourInterval();
		char countWashesAt = getCountWashesAt();
		
		UniqueItem uniqueItem = getUniqueItemByIDCode(trans,businessUnitID,IDCode, true );	
		
		UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
		pdUniqueItemFixedInfo.loadInfo(trans, uif);
		uniqueItem.setUniqueItemFixedInfo(uif);
		
		
		
		if(uniqueItem.getPoolItem() == 2)
			throw new ScanException(res.getString("msgPoolItem"));
			
		pdStatus.loadInfo(trans, uniqueItem.getStatus());					
		if( !((uniqueItem.getStatus().equals(getStatus("20")) || uniqueItem.getStatus().equals(getStatus("30")))) )
		{	
			if( uniqueItem.getStatus().equals(getStatus("10")) )
				throw new ScanException(res.getString("msgItem_is_stock"));
			else 
				throw new ScanException(res.getString("msgItem_is_not_in"));
		}
		
		pdStay.loadInfo(trans, uniqueItem.getStay());
		
		// Repeat outscans are rejected only at stay 20, and only while the hours since the last
		// outscan are below the interval. For example, with an interval of 24 and a last outscan
		// 10 hours ago, the scan is rejected; after 24 hours it is accepted.
		if(uniqueItem.getLastOutScanDate() != null && uniqueItem.getStay().getStayNr() == 20 && 
				ABSUtil.getNoHoursInBetween(uniqueItem.getLastOutScanDate(), new Date()) < outscanAllowHourInterval)
		{
			ScanException exception = new ScanException(res.getString("msgID_Code_was_scanned") + " " + outscanAllowHourInterval+ " " + res.getString("msghours_before_"));
			
			throw exception;
		}
		
		ArrayList allFlags = pdUniqueItemFlag.loadAll(trans, uniqueItem.getID(), true);
		uniqueItem.setAllUniqueItemFlags(allFlags);
		
		pdProduct.loadInfo(trans, uniqueItem.getProduct());
			
		int maxWashes = this.getMaxWashes(trans, uniqueItem, null);
		
		// A maxWashes of 0 or less disables all wash checks. In every branch, once washesTotal has
		// reached maxWashes the scan is rejected. For example, with maxWashes 50 and washesTotal
		// 50, the test 50 < 51 fails the scan.
		if ((countWashesAt=='O' || (countWashesAt=='I' && outscanAllowHourInterval>0 && uniqueItem.getStay().getStayNr() == 20)) && maxWashes>0  && maxWashes < (uniqueItem.getWashesTotal()+1))
		{
			ScanException exception = new ScanException(res.getString("msgScan_not_accepted1"));				
			throw exception;
		}
		else if
			 (countWashesAt!='O' && maxWashes>0 && maxWashes < uniqueItem.getWashesTotal())
		{
			ScanException exception = new ScanException(res.getString("msgScan_not_accepted1"));				
			throw exception;
		}
		else if(maxWashes>0 && maxWashes < (uniqueItem.getWashesTotal()+1))
		{
			ScanException exception = new ScanException(res.getString("msgScan_not_accepted1"));				
			throw exception;
		}
		else
		{
			// Any item tied to a related customer is refused for this outscan, after its customer
			// number is loaded for the message.
			if(uniqueItem.getRelatedCustomer() != null)
			{
				uniqueItem.setRelatedCustomer(pdCustomer.getCustomerMinimalInfo(trans,uniqueItem.getRelatedCustomer().getID()));
				
				
				ScanException exception = new ScanException(res.getString("msgCustomerSpecific") + " " + uniqueItem.getRelatedCustomer().getNumber()+ "," + res.getString("msgCustomerSpecific2"));
				throw exception;
				
			}
				
		
			// On a normal route outscan the item must match the delivery's product and size.
			// Otherwise only put-up type 4 is accepted.
			if(normalOutscanPerRoute)
			{
				if(uniqueItem.getProduct().getID() != activeStockDelivery.getProduct().getID())
					throw new ScanException(res.getString("msgWrongProduct") + res.getString("msgWrongProduct2"));
				
				if(uniqueItem.getSizeDefinition().getID() != activeStockDelivery.getSizeDefinition().getID())
					throw new ScanException(res.getString("msgWrongSize") + res.getString("msgWrongSize2"));
			}
			else if(uniqueItem.getProduct().getPutUpType() != 4)
				throw new ScanException(res.getString("msgWrongPutupType"));
			
			UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());
			try{
			pdUniqueItemRoute.loadInfo(trans, uir, false);
			uniqueItem.setUniqueItemRoute(uir);
			} catch (Exception e) {uniqueItem.setUniqueItemRoute(null);}
			if(uniqueItem.getUniqueItemRoute() == null)
			{
				uir = new UniqueItemRoute(0);
				uniqueItem.setUniqueItemRoute(uir);
			}
			
			
			
			// prepares flags list
			buildFlagsList(trans, uniqueItem, flagOptionsPerDialog.get("OutScan"));
		
			return uniqueItem;
		}
	}
	
/**
 * Checks if a scanned item code can be placed on the given stock room location
 * and returns a result code describing the outcome
 * @param trans
 * @param IDCode
 * @return
 * @throws Exception
 */
	public CheckUniqueItemValue checkIDCodeForCorrectionUnique(Transaction trans, String IDCode, long productID, long sizeID, long gradeID, int stockType, long stockRoomLocationID) throws Exception
	{
		UniqueItem uniqueItem = null;		
		CheckUniqueItemValue checkUniqueItemValue = new CheckUniqueItemValue();
		try {
			uniqueItem = getUniqueItemByIDCode(trans, session.getCurrentBusinessUnit().getID(),IDCode, true );
			checkUniqueItemValue.setID(uniqueItem.getID());
		} catch(ServerArchipelException e)
		{
			// The failure is classified by searching the exception text for localized messages, so
			// the result depends on those message texts. The result is 3 for a connected business
			// unit, 2 for rag, and 1 for anything else.
			if(e.getMessage().indexOf(res.getString("msgConnectedBU")) >= 0)
			{
				checkUniqueItemValue.setValue(3);
			}
			else if(e.getMessage().indexOf(res.getString("msgItemIsRag")) >= 0)
			{
				checkUniqueItemValue.setValue(2);
			}
			else
			{
				checkUniqueItemValue.setValue(1);
			}
			return checkUniqueItemValue;
		}
		
		pdStatus.loadInfo(trans, uniqueItem.getStatus());					
		// Only items in status "10" can be corrected. Any other status returns 4 before fixed info
		// is loaded.
		if( !(uniqueItem.getStatus().equals(getStatus("10"))) )
		{	
			checkUniqueItemValue.setValue(4);
			return checkUniqueItemValue;
		}
		
		UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
		pdUniqueItemFixedInfo.loadInfo(trans, uif);
		uniqueItem.setUniqueItemFixedInfo(uif);
		
		
		if(uniqueItem.getProduct().getID() != productID || uniqueItem.getSizeDefinition().getID() != sizeID
				|| uniqueItem.getUniqueItemFixedInfo().getQualityGrade().getID() != gradeID)
		{
			checkUniqueItemValue.setValue(5);
			return checkUniqueItemValue;
			
		}
		
		// The result is 6 when the item does not fit the stock type. Type 1 needs no related
		// customer, and every other type needs one. Type 2 also refuses customer-owned items, and
		// type 3 requires them.
		if((stockType == 1 && uniqueItem.getRelatedCustomer() != null) || 
				(stockType != 1 && uniqueItem.getRelatedCustomer() == null) || 
				(stockType == 2 && uniqueItem.isCustomerOwned()) || 
				(stockType == 3 && !uniqueItem.isCustomerOwned()))
		{
			checkUniqueItemValue.setValue(6);
			return checkUniqueItemValue;
			
		}
		
		currentStockRoomLocation = uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation();
		pdStockRoomLocation.loadInfo(trans, currentStockRoomLocation);
		pdStockRoom.loadInfo(trans, currentStockRoomLocation.getStockRoom());
		
		
		
		// The result is 0 when the item is already on the requested location, so no search for
		// free locations is done.
		if(currentStockRoomLocation!=null && currentStockRoomLocation.getID() == stockRoomLocationID)
		{
			checkUniqueItemValue.setValue(0);
			return checkUniqueItemValue;
		}
		
		
		stockRoomLocation = new StockRoomLocation(stockRoomLocationID);
		pdStockRoomLocation.loadInfo(trans, stockRoomLocation);
		
		StockRoom stockRoom = stockRoomLocation.getStockRoom();
		pdStockRoom.loadInfo(trans, stockRoom);
		
		
		
		SelectionCriteria sc = new SelectionCriteria();
		// The first query uses the standard-location criteria (true). The second, built below,
		// repeats the same filters for overflow locations (false). Standard results come first in
		// the combined list.
		sc.addCondition("standardVSOverflow", 1, true, 9);
		sc.addCondition("stockRoomID", 1, stockRoom.getID(), 9);
		if(stockRoom.isVolumeCheck())
			sc.addCondition("volumeCheck", 1, null, 9);
		
		sc.addCondition("productID", 1, productID, 9);
		sc.addCondition("sizeDefinitionID", 1, sizeID, 9);
		
		if(uniqueItem.getRelatedCustomer() != null)
			sc.addCondition("customerRelatedID", 1, uniqueItem.getRelatedCustomer().getID(), 9);
		
		sc.addCondition("customerOwned", 1, uniqueItem.isCustomerOwned(), 9);
		sc.addCondition("isGradeNew", 1, uniqueItem.getUniqueItemFixedInfo().getQualityGrade().isNewGarment(), 9);
		
		
		ArrayList availableLocations = pdStockRoomLocation.getAvailableLocations(trans,sc,false);
		
		sc = new SelectionCriteria();
		sc.addCondition("standardVSOverflow", 1, false, 9);
		sc.addCondition("stockRoomID", 1, stockRoom.getID(), 9);
		if(stockRoom.isVolumeCheck())
			sc.addCondition("volumeCheck", 1, null, 9);
		
		sc.addCondition("productID", 1, productID, 9);
		sc.addCondition("sizeDefinitionID", 1, sizeID, 9);
		
		if(uniqueItem.getRelatedCustomer() != null)
			sc.addCondition("customerRelatedID", 1, uniqueItem.getRelatedCustomer().getID(), 9);
		
		sc.addCondition("customerOwned", 1, uniqueItem.isCustomerOwned(), 9);
		
		sc.addCondition("isGradeNew", 1, uniqueItem.getUniqueItemFixedInfo().getQualityGrade().isNewGarment(), 9);
		
		
		// The standard query may return null, so a list is created before the overflow results are
		// appended.
		if(availableLocations == null)
		{
			availableLocations = new ArrayList();
		}
		availableLocations.addAll(pdStockRoomLocation.getAvailableLocations(trans,sc,false));
		
		Iterator it = availableLocations.iterator();
		while(it.hasNext())
		{
			StockRoomLocation srl = (StockRoomLocation)it.next();
			// The result is 8 when the requested location is among the available ones. If it is
			// not found in either query, the result is 7.
			if(srl.getID() == stockRoomLocationID)
			{
				checkUniqueItemValue.setValue(8);
				return checkUniqueItemValue;
			}
		}		
				
		checkUniqueItemValue.setValue(7);
		return checkUniqueItemValue;
		
		
	}
	
	public ArrayList mixArrays(ArrayList allUniqueItemsToRag,ArrayList allNonUniqueItemsToRag)
	{
		ArrayList mixedItems;
		// The result is null only when both inputs are null or empty. When one side is empty, the
		// other list itself is returned unsorted. Only a real mix is copied and sorted with the
		// rag item comparator.
		if(allUniqueItemsToRag == null || allUniqueItemsToRag.size() <= 0)
		{
			return allNonUniqueItemsToRag;
		}else
		{
			if(allNonUniqueItemsToRag== null || allNonUniqueItemsToRag.size() <= 0)
			{
				return allUniqueItemsToRag;
			}else{
				mixedItems = new ArrayList();
				
				
				mixedItems.addAll(allUniqueItemsToRag);
				mixedItems.addAll(allNonUniqueItemsToRag);
				
				Collections.sort(mixedItems,new GenericScanProcedures.MyRagItemsComparator());
				
				return mixedItems;
			}
			
		}
		
			
	}

	protected UniqueItem getUniqueItemForUniqueBundles(Transaction trans, long businessUnitID, String IDCode) throws ServerArchipelException, ScanException {
		
		boolean isMultiScan = false;
		// With a multi-read scanner attached, the full-bundle check below is skipped.
		if(hasUniqueBundlesMultiRead && session.getWorkstation() != null &&session.getWorkstation().isMultiReadScannerAttached())
			isMultiScan = true;
				
		
		// A single-read scan into a bundle that already holds its maximum quantity is refused
		// before the item is looked up.
		if(!isMultiScan && currentUniqueBundle != null && currentUniqueBundle.getQuantity() == currentUniqueBundle.getMaxQuantity())
			throw new ScanException(res.getString("msgBundleCompleted"));
		
		
		UniqueItem uniqueItem = getUniqueItemByIDCode(trans, businessUnitID, IDCode, true);
		
		UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
		pdUniqueItemFixedInfo.loadInfo(trans, uif);
		uniqueItem.setUniqueItemFixedInfo(uif);
		
	
		
		pdStatus.loadInfo(trans, uniqueItem.getStatus());
		// Only items in status "20" can go into a bundle, and pool types 2 and 3 are refused.
		if(!uniqueItem.getStatus().equals(getStatus("20")))
			throw new ScanException(res.getString("msgItem_is_not_in"));
		
		pdStay.loadInfo(trans, uniqueItem.getStay());
		
		if(uniqueItem.getPoolItem() == 2)
			throw new ScanException(res.getString("msgPoolItem"));
		
		if(uniqueItem.getPoolItem() == 3)
			throw new ScanException(res.getString("msgORPack"));
		
		int outscanAllowHourInterval = getOutscanAllowHourInterval();
		
		if(uniqueItem.getUniqueBundle() != null)
		{
			// When the interval is 0, an item already in a bundle is refused until that bundle has
			// a delivery note number. Otherwise it is refused only while fewer hours than the
			// interval have passed since its bundle scan.
			if(outscanAllowHourInterval == 0)
			{
				pdUniqueBundle.loadInfo(trans,uniqueItem.getUniqueBundle());
				if(uniqueItem.getUniqueBundle().getDeliveryNoteNumber() <= 0)
					throw new ScanException(res.getString("msgItemAlreadyScannedBundle"));
			}else
			{
				long id = 0;
				try {
					id = HelperService.getIDByCode(trans, "UNIQUEBUNDLEITEMLINK","UNIQUEBUNDLEITEMLINK_ID", "UNIQUEBUNDLE_ID", uniqueItem.getUniqueBundle().getID(), "UNIQUEITEM_LINK_ID", uniqueItem.getID());
					UniqueBundleItemLink ubil = new UniqueBundleItemLink(id);
					pdUniqueBundleItemLink.loadInfo(trans,ubil);
					if(ABSUtil.getNoHoursInBetween(ubil.getBundleScanDate(),new Date(System.currentTimeMillis())) < outscanAllowHourInterval)
						throw new ScanException(res.getString("msgItemAlreadyScannedBundle"));
					
				} catch (ExhaustedResultSetException e) {}
				
			}
		}
		
		
		
		pdProduct.loadInfo(trans,uniqueItem.getProduct());
		
		
		if(uniqueItem.getProduct().isPack())
			throw new ScanException(res.getString("msgProductPack"));
		
		if(currentUniqueBundle != null && currentUniqueBundle.getProduct().getID() != uniqueItem.getProduct().getID())
			throw new ScanException(res.getString("msgProductBundle"));
		
		if(currentUniqueBundle != null && currentUniqueBundle.getSizeDefinition().getID() != uniqueItem.getSizeDefinition().getID())
			throw new ScanException(res.getString("msgSizeBundle"));
		
		if(currentUniqueBundle != null && currentUniqueBundle.getFinishingMethod() != null && uniqueItem.getFinishingMethod() != null
				&& currentUniqueBundle.getFinishingMethod().getID() != uniqueItem.getFinishingMethod().getID())
			throw new ScanException(res.getString("msgFinishingMethodBundle"));
		
		if(currentUniqueBundle != null && currentUniqueBundle.getCustomer() == null && uniqueItem.getRelatedCustomer() != null)
			throw new ScanException(res.getString("msgBundleRelatedCustomer"));
		
		// A bundle with a customer must not mix items that have a related customer with general
		// items. The new item is compared against every item already in the bundle.
		if(currentUniqueBundle != null && currentUniqueBundle.getCustomer() != null)
		{
			if(uniqueItem.getRelatedCustomer() != null)
			{
				// check if there is also an item with the general customer
				ArrayList uniques = currentUniqueBundle.getAllUniqueItems();
				Iterator it = uniques.iterator();
				boolean foundGeneral = false;
				while(it.hasNext()&& !foundGeneral)
				{
					UniqueItem ui = (UniqueItem)it.next();
					if(ui.getRelatedCustomer() == null)
						foundGeneral = true;
				}
				
				if(foundGeneral)
					throw new ScanException(res.getString("msgBundleMixGeneralCustomer"));
			}else
			{
				// check if there is also an item with a customer
				ArrayList uniques = currentUniqueBundle.getAllUniqueItems();
				Iterator it = uniques.iterator();
				boolean foundCustomer = false;
				while(it.hasNext()&& !foundCustomer)
				{
					UniqueItem ui = (UniqueItem)it.next();
					if(ui.getRelatedCustomer() != null)
						foundCustomer = true;
				}
				
				if(foundCustomer)
				throw new ScanException(res.getString("msgBundleMixGeneralCustomer"));
			}
				
		}
		
		if(currentUniqueBundle != null && currentUniqueBundle.getCustomer() != null)
		{
			
			// A customer item must belong to the bundle's customer.
			if(uniqueItem.getRelatedCustomer() != null)
			{
				Customer customer = pdCustomer.getCustomerRelatedInfo(trans, currentUniqueBundle.getCustomer().getID());
				if(customer.getID() != uniqueItem.getRelatedCustomer().getID())
					throw new ScanException(res.getString("msgBundleRelatedCustomer2"));
			}
		}
		
		
		char countWashesAt = this.getCountWashesAt();
		
		int maxWashes = this.getMaxWashes(trans, uniqueItem, null);
		
		// Wash limits are checked here only when the treatment check is off.
		if(getUseTreatmentCheck() == 0)
		{
			
		
			if ((countWashesAt=='O' || (countWashesAt=='I' && outscanAllowHourInterval>0 && uniqueItem.getStay().getStayNr() == 20)) && maxWashes>0  && maxWashes < (uniqueItem.getWashesTotal()+1))
				
				throw new ScanException(res.getString("msgScan_not_accepted1"));
			
			else if
				 (countWashesAt!='O' && maxWashes>0 && maxWashes < uniqueItem.getWashesTotal())
					throw new ScanException(res.getString("msgScan_not_accepted1"));
				
				else if(maxWashes>0 && maxWashes < (uniqueItem.getWashesTotal()+1))
					throw new ScanException(res.getString("msgScan_not_accepted1"));
		}
		
		pdSizeDefinition.loadInfo(trans,uniqueItem.getSizeDefinition());
		if(uniqueItem.getFinishingMethod() != null)
			pdFinishingMethod.loadInfo(trans,uniqueItem.getFinishingMethod());
		// Size, finishing method and product group are loaded only after all checks pass, so a
		// refused scan does no extra loads.
		pdProductGroup.loadInfo(trans,uniqueItem.getProduct().getProductGroup());
		buildFlagsList(trans, uniqueItem, flagOptionsPerDialog.get("OutScan"));
		
		return uniqueItem;
		
	}
	
}
