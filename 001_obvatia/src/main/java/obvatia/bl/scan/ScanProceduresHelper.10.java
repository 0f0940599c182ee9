package obvatia.bl.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.PickListLine;
import obvatia.bl.garment.PickListLineLocation;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.util.ArrayList;
import java.util.Date;

public class ScanProceduresHelper extends GenericScanProcedures{


	/*
	 * Copies the data of a unique item into the scan info used by the repair scan
	 */
	protected void fromUniqueItemToRepairScanInfo(UniqueItem ui, UniqueItemScanInfo uisi)
	{
		uisi.setId(ui.getID());
		// -1 marks "no label layout" when the customer or its layout is missing.
		if(ui.getCustomer()!=null && ui.getCustomer().getCodeLabelLayout()!=null)
			uisi.setLabelLayoutID(ui.getCustomer().getCodeLabelLayout().getID()); 
		else 
			uisi.setLabelLayoutID(-1L);
		if(ui instanceof UniqueItemNonPool)
		{
			uisi.setPoolItem(false);
			UniqueItemNonPool uniqueItemNonPool = (UniqueItemNonPool)ui;
			uisi.setLastWearerConsDescription(false);
			if(uniqueItemNonPool.getWearerEmployment()!=null)
			{
				uisi.setWearerConsNumber(uniqueItemNonPool.getWearerEmployment().getWearer().getWearerNumber());
				uisi.setWearerConsDescription(uniqueItemNonPool.getWearerEmployment().getWearer().getFullName());
				uisi.setCustomerID(uniqueItemNonPool.getCustomer().getID());
				uisi.setVariableServices(uniqueItemNonPool.getCustomer().getVariableServices());
				uisi.setCustomerNumber(uniqueItemNonPool.getCustomer().getNumber());
				uisi.setCustomerName(uniqueItemNonPool.getCustomer().getName());
				uisi.setDepartmentID(uniqueItemNonPool.getDepartment().getID());
				uisi.setDepartmentNumber(uniqueItemNonPool.getDepartment().getNumber());
				uisi.setDepartmentDescription(uniqueItemNonPool.getDepartment().getDescription());
			}
			else if(uniqueItemNonPool.getLastWearerEmploymentLink()!=null)
			{
				// Marks that the wearer shown is the previous one, since the item has no current
				// wearer employment.
				uisi.setLastWearerConsDescription(true);
				uisi.setWearerConsNumber(uniqueItemNonPool.getLastWearerEmploymentLink().getWearerNumber());
				uisi.setWearerConsDescription(uniqueItemNonPool.getLastWearerEmploymentLink().getWearerName());
				uisi.setCustomerID(uniqueItemNonPool.getLastCustomer().getID());
				uisi.setVariableServices(uniqueItemNonPool.getLastCustomer().getVariableServices());
				uisi.setCustomerNumber(uniqueItemNonPool.getLastCustomer().getNumber());
				uisi.setCustomerName(uniqueItemNonPool.getLastCustomer().getName());
				uisi.setDepartmentID(uniqueItemNonPool.getLastDepartment().getID());
				uisi.setDepartmentNumber(uniqueItemNonPool.getLastDepartment().getNumber());
				uisi.setDepartmentDescription(uniqueItemNonPool.getLastDepartment().getDescription());
			}
			if(uniqueItemNonPool.getReplacementWorkOrderLine()!=null) 
				uisi.setReplacementWorkOrderID(uniqueItemNonPool.getReplacementWorkOrderLine().getID());
		}
		else
		{
			uisi.setPoolItem(true);
			uisi.setLastWearerConsDescription(false);
			UniqueItemPool uniqueItemPool = (UniqueItemPool)ui;
			if(uniqueItemPool.getDistributionPoint()!=null)
			{
				uisi.setWearerConsNumber(uniqueItemPool.getDistributionPoint().getDistributionPointNumber());
				uisi.setWearerConsDescription(uniqueItemPool.getDistributionPoint().getDescription());
				uisi.setCustomerID(uniqueItemPool.getCustomer().getID());
				uisi.setVariableServices(uniqueItemPool.getCustomer().getVariableServices());
				uisi.setCustomerNumber(uniqueItemPool.getCustomer().getNumber());
				uisi.setCustomerName(uniqueItemPool.getCustomer().getName());
				uisi.setDepartmentID(uniqueItemPool.getDepartment().getID());
				uisi.setDepartmentNumber(uniqueItemPool.getDepartment().getNumber());
				uisi.setDepartmentDescription(uniqueItemPool.getDepartment().getDescription());
			}
			else if(uniqueItemPool.getLastDistributionPointLink()!=null)
			{
				uisi.setWearerConsNumber(uniqueItemPool.getLastDistributionPointLink().getDistributionPointNumber());
				uisi.setWearerConsDescription(uniqueItemPool.getLastDistributionPointLink().getDescription());
				uisi.setCustomerID(uniqueItemPool.getLastCustomer().getID());
				uisi.setVariableServices(uniqueItemPool.getLastCustomer().getVariableServices());
				uisi.setCustomerNumber(uniqueItemPool.getLastCustomer().getNumber());
				uisi.setCustomerName(uniqueItemPool.getLastCustomer().getName());
				uisi.setDepartmentID(uniqueItemPool.getLastDepartment().getID());
				uisi.setDepartmentNumber(uniqueItemPool.getLastDepartment().getNumber());
				uisi.setDepartmentDescription(uniqueItemPool.getLastDepartment().getDescription());
			}
			else if(uniqueItemPool.getRelatedCustomer()!=null){
				// Only a related customer is known, so the wearer or distribution point and the
				// department are filled with 0, -1 or null.
				uisi.setWearerConsNumber(0);
				uisi.setWearerConsDescription(null);
				uisi.setCustomerID(uniqueItemPool.getRelatedCustomer().getID());
				uisi.setVariableServices(uniqueItemPool.getRelatedCustomer().getVariableServices());
				uisi.setCustomerNumber(uniqueItemPool.getRelatedCustomer().getNumber());
				uisi.setCustomerName(uniqueItemPool.getRelatedCustomer().getName());
				uisi.setDepartmentID(-1);
				uisi.setDepartmentNumber(0);
				uisi.setDepartmentDescription(null);
			}
			else 
			{
				uisi.setCustomerID(-1);
				uisi.setCustomerNumber(0);
				uisi.setCustomerName(null);
				uisi.setDepartmentID(-1);
				uisi.setDepartmentNumber(0);
				uisi.setDepartmentDescription(null);
				uisi.setWearerConsNumber(0);
				uisi.setWearerConsDescription(null);
			}
			if(uniqueItemPool.getRelatedCustomer()!=null) uisi.setRelatedCustomerID(uniqueItemPool.getRelatedCustomer().getID());
			else uisi.setRelatedCustomerID(-1);
		}
		uisi.setProductID(ui.getProduct().getID());
		uisi.setProductCode(ui.getProduct().getCode());
		DescriptionObject dObj = ui.getProduct().getDescription(session.getCurrentLanguage());
		// A missing description in the session language becomes an empty string rather than null.
		uisi.setProductDescription(dObj==null ? "" : dObj.getDescription());
		uisi.setImageID(ui.getProduct().getImage()==null ? -1 : ui.getProduct().getImage().getID());
		uisi.setProductORPackContentsAllowed(ui.getProduct().getOrPackContentsAllowed()!=0);
		dObj = ui.getStatus().getDescription(session.getCurrentLanguage());
		uisi.setStatusDescription(dObj==null ? "" :  dObj.getDescription());
		dObj = ui.getStay().getDescription(session.getCurrentLanguage());
		uisi.setStayDescription(dObj==null ? "" :  dObj.getDescription());
		uisi.setStayChangeDate(ui.getStayChangeDate());
		uisi.setFlags(ui.getAllUniqueItemFlags());
		uisi.setEqualOutRoute(false);
		uisi.setRepairPointers(ui.getAllRepairPointers());
		uisi.setSizeID(ui.getSizeDefinition().getID());
		uisi.setCustomerOwned(ui.isCustomerOwned());
		if(ui.getFinishingMethod()!=null)
		{
			uisi.setFinishingMethodID(ui.getFinishingMethod().getID());
			if(ui.getFinishingMethod().getDescription(session.getCurrentLanguage())!=null)
				uisi.setFinishingMethodDescr(ui.getFinishingMethod().getDescription(session.getCurrentLanguage()).getDescription());
		}
		// Age is whole weeks: days in circulation before the previous issue plus days since the
		// last issue, divided by 7 with integer division and then made non-negative. Example: 40
		// prior days plus 23 days since issue gives 63 / 7 = 9 weeks.
		uisi.setAgeInWeeks(Math.abs((ui.getUniqueItemFixedInfo().getDaysInCircPrevIssue() + 
				              ABSUtil.getDaysBetween(ui.getUniqueItemFixedInfo().getLastIssueDate(), new java.sql.Date(System.currentTimeMillis())))/7));
		uisi.setWashes(ui.getWashesTotal());
		if(ui.getUniqueItemRoute()!=null)
		{
			if(ui.getUniqueItemRoute().getLastInRoute()!=null)
			{
				uisi.setInRouteID(ui.getUniqueItemRoute().getLastInRoute().getID());
				uisi.setInRouteNumber(ui.getUniqueItemRoute().getLastInRoute().getRouteNumber());
				uisi.setInRouteDescription(ui.getUniqueItemRoute().getLastInRoute().getDescription());
			}
			if(ui.getUniqueItemRoute().getPlannedOutRoute()!=null)
			{
				uisi.setPlannedOutRouteID(ui.getUniqueItemRoute().getPlannedOutRoute().getID());
				uisi.setPlannedOutStopID(ui.getUniqueItemRoute().getPlannedOutStop()==null ? -1 : ui.getUniqueItemRoute().getPlannedOutStop().getID());
				uisi.setPlannedOutRouteNumber(ui.getUniqueItemRoute().getPlannedOutRoute().getRouteNumber());
				uisi.setPlannedOutRouteDescription(ui.getUniqueItemRoute().getPlannedOutRoute().getDescription());
				// The day of week is only filled in when the planned out date is at most 6 days
				// from now, so it names a single day within the coming week. A later date leaves
				// the field unset.
				if(ui.getUniqueItemRoute().getPlannedOutDate()!=null && 	
					ABSUtil.getNoDaysInBetween(new Date(), ui.getUniqueItemRoute().getPlannedOutDate())<=6)
				{		
					if(ui.getUniqueItemRoute().getPlannedOutDate()!=null)
					{
						int dayNo = ABSUtil.getABSDayOfWeek(ui.getUniqueItemRoute().getPlannedOutDate());
						// The day number is converted to the Java day-of-week numbering before it
						// is used, because dayDesc is indexed that way. Skipping this conversion
						// would pick the wrong day name or index out of range.
						dayNo = ABSUtil.fromABSToJavaDayOfWeek(dayNo);
						uisi.setPlannedOutDayOfWeek(dayDesc[dayNo]);
					}
				}
			}
			if(ui.getUniqueItemRoute().getLastOutRoute()!=null)
			{
				uisi.setOutRouteID(ui.getUniqueItemRoute().getLastOutRoute().getID());
				uisi.setOutStopID(ui.getUniqueItemRoute().getLastOutStop()==null ? -1 : ui.getUniqueItemRoute().getLastOutStop().getID());
				uisi.setOutRouteNumber(ui.getUniqueItemRoute().getLastOutRoute().getRouteNumber());
				uisi.setOutRouteDescription(ui.getUniqueItemRoute().getLastOutRoute().getDescription());
				// Equal out route only becomes true when both a planned and a last out route exist
				// with the same ID. It was reset to false earlier, so any other case stays false.
				if(ui.getUniqueItemRoute().getPlannedOutRoute()!=null)
					uisi.setEqualOutRoute(ui.getUniqueItemRoute().getPlannedOutRoute().getID()==ui.getUniqueItemRoute().getLastOutRoute().getID());
			}
		}
		uisi.setAllowToReplaceInActivePLPC(ui.isAllowToReplaceInActivePLPC());
		if(ui.getBusinessUnit()!=null) uisi.setBusinessUnitID(ui.getBusinessUnit().getID());
	}

	public UniqueItem getUniqueItemForPickingScan(Transaction trans, long businessUnitID, String IDCode, long pickListID) throws ServerArchipelException, ScanException {
		UniqueItem uniqueItem = getUniqueItemByIDCode(trans, businessUnitID, IDCode, true);
		pdStatus.loadInfo(trans, uniqueItem.getStatus());
		// Picking only accepts items whose status code is "10". Any other status rejects the scan.
		if (!uniqueItem.getStatus().getCode().equals("10")) {
			throw new ScanException(res.getString("msgPickListScanNotOnStock"));
		}
		
		// Only the count of modifications is used here. A single placeholder modification with
		// sequence 1 stands in for "has modifications", so the list size is 1 or null, never the
		// real count.
		int noOfModifications = pdUniqueItem.getNumberOfModifications(trans, uniqueItem.getID(), true);
		if(noOfModifications > 0){
			ArrayList uiModifications = new ArrayList();
			UniqueItemModification uim = null;
			
			uim =new UniqueItemModification();
			uim.setSequenceNumber((short) 1);
			uiModifications.add(uim);
			uniqueItem.setAllUniqueItemModifications(uiModifications);
		}
		else{
			uniqueItem.setAllUniqueItemModifications(null);
		}
		boolean hasModifications = uniqueItem.getAllUniqueItemModifications()!=null && uniqueItem.getAllUniqueItemModifications().size()>0;
		// Stock type 3 selects the modified stock and 2 the unmodified stock when looking up the
		// requested pick list line. The item must match the kind the line asks for.
		int stockType = (hasModifications ? 3 : 2); //only modified or not-modified
		
		PickListLine pll = pdPickListLine.getRequestedPickListLineForUniqueItem(trans, pickListID, uniqueItem.getID(), stockType, false);
		boolean isRequested = pll!=null;
		if (!isRequested) {
			throw new ScanException(res.getString("msgPickListScanProductNotRequested"));
		}

		// get uniqueitemfixedinfo for stockroomlocation
		UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
		pdUniqueItemFixedInfo.loadInfo(trans, uif);
		uniqueItem.setUniqueItemFixedInfo(uif);
		// -1 means "no stock room location". The line location lookup then runs with -1, and the
		// scan is rejected when that finds nothing.
		long stockRoomLocationID = -1;
		if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
			stockRoomLocationID=uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getID();
		}
		
		boolean hasPickListLocation = false;
		PickListLineLocation pllo = null;
		if(pll!=null)
			pllo = pdPickListLineLocation.getUnique(trans, pll.getID(), stockRoomLocationID, false);
		hasPickListLocation = pllo!=null;
		if (!hasPickListLocation) {
			throw new ScanException(res.getString("msgPickListScanNotSameStockLocation") + " " + res.getString("msgScanNotAcccepted"));
		}
		pdStockRoomLocation.loadInfo(trans, uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation());
		pdQualityGrade.loadInfo(trans, uniqueItem.getUniqueItemFixedInfo().getQualityGrade());
		if (uniqueItem instanceof UniqueItemNonPool) {
			if (((UniqueItemNonPool)uniqueItem).getWearerEmployment()!=null) pdWearerEmployment.loadRelatedInfo(trans, ((UniqueItemNonPool)uniqueItem).getWearerEmployment());
		}
		pdProduct.loadInfo(trans, uniqueItem.getProduct());
		pdSizeDefinition.loadInfo(trans, uniqueItem.getSizeDefinition());
		pdStay.loadInfo(trans, uniqueItem.getStay());
		buildFlagsList(trans, uniqueItem, flagOptionsPerDialog.get("PickingScan"));
		return uniqueItem;
	}
	
	
	protected UniqueItem getUniqueItemForTreatmentScan(Transaction trans, long businessUnitID, String IDCode) throws ServerArchipelException, ScanException {
		UniqueItem uniqueItem = getUniqueItemByIDCodeCheckForORBU(trans, businessUnitID, IDCode, true, true);
		pdStatus.loadInfo(trans, uniqueItem.getStatus());

		// Treatment only accepts status codes "20" and "30". The error shows the status
		// description in the session language, falling back to the raw code when there is none.
		if (!(uniqueItem.getStatus().getCode().equals("20") || uniqueItem.getStatus().getCode().equals("30"))) {
			String statusDesc = uniqueItem.getStatus().getCode();
			if(uniqueItem.getStatus().getDescription(session.getCurrentLanguage())!=null)
				if(uniqueItem.getStatus().getDescription(session.getCurrentLanguage()).getDescription()!=null)
					statusDesc = uniqueItem.getStatus().getDescription(session.getCurrentLanguage()).getDescription();
			throw new ScanException(res.getString("msgStatusIs") + " " + statusDesc);
		}
		// A pool item value of 0 is rejected with the "still stock" message. Only items with a
		// non-zero value pass to treatment.
		if(uniqueItem.getPoolItem()==0) throw new ScanException(res.getString("msgItemStillStock"));
		UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
		pdUniqueItemFixedInfo.loadInfo(trans, uif);
		uniqueItem.setUniqueItemFixedInfo(uif);
		if (uniqueItem instanceof UniqueItemNonPool) {
			// Unlike the picking scan, there is no null check on wearer employment here. A
			// non-pool item without one reaches loadRelatedInfo with null.
			pdWearerEmployment.loadRelatedInfo(trans, ((UniqueItemNonPool)uniqueItem).getWearerEmployment());
		} else {
			if (((UniqueItemPool)uniqueItem).getDistributionPoint() != null) {
				pdDistributionPoint.loadRelatedInfo(trans, ((UniqueItemPool)uniqueItem).getDistributionPoint());
			} else {
				if (uniqueItem.getLastDistributionPoint() != null) {
					pdDistributionPoint.loadRelatedInfo(trans, uniqueItem.getLastDistributionPoint());
				}
			}
		}
		pdProduct.loadInfo(trans, uniqueItem.getProduct());
		pdSizeDefinition.loadInfo(trans, uniqueItem.getSizeDefinition());
		pdStay.loadInfo(trans, uniqueItem.getStay());
		
		ProductListPerCustomer plpc = null;
		if(uniqueItem.getCustomer()!=null)
		   plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, new java.sql.Date(System.currentTimeMillis()), uniqueItem.getCustomer().getID(), 
				   																	uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(),
					uniqueItem.getFinishingMethod()==null ? -1 : uniqueItem.getFinishingMethod().getID());
		
		// A customer-specific washing process from the product list for today takes precedence
		// over the product default when present.
		if(plpc!=null && plpc.getWashProcess()!=null) uniqueItem.setWashingProcess(plpc.getWashProcess());
	    else uniqueItem.setWashingProcess(uniqueItem.getProduct().getWashingProcess());
		
		// Pool items always use the product's washing process. This overrides any washing process
		// from the customer's product list chosen just above.
		if(uniqueItem instanceof UniqueItemPool)
			uniqueItem.setWashingProcess(uniqueItem.getProduct().getWashingProcess());
		pdWashingProcess.loadInfo(trans, uniqueItem.getWashingProcess());
		
		if(uniqueItem.getCustomer()!=null)
		{
			// Delivery days are loaded per kind, 2 for garments and 1 for linen, before route
			// determination runs.
			uniqueItem.getCustomer().setGarmentDeliveryDays(pdCustomer.getAllDeliveryDays(trans, uniqueItem.getCustomer().getID(), 2));
			uniqueItem.getCustomer().setLinenDeliveryDays(pdCustomer.getAllDeliveryDays(trans, uniqueItem.getCustomer().getID(), 1));
		}

		// plpc may be null here, when there is no customer or no matching product list entry. The
		// route is then determined without it.
		determineAndFillRoute(trans, uniqueItem, true, new Date(), plpc);
		buildFlagsList(trans, uniqueItem, flagOptionsPerDialog.get("TreatmentScan"));
		return uniqueItem;
	}

}
