package obvatia.bl.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.util.Date;

public class ScanProceduresHelper extends GenericScanProcedures {
	
	/**
	 * Fills the treatment scan info from a unique item; customer, department, related customer and
	 * finishing method IDs start at -1, meaning "none", and are only overwritten when a link
	 * exists.
	 */
	protected void fromUnqiueItemToTreatmentScanInfo(String IDCode, UniqueItem ui, UniqueItemScanInfo uisi){
		uisi.setId(ui.getID()); 
		uisi.setPrimaryID(IDCode); 
		uisi.setCustomerID(-1L);
		uisi.setDepartmentID(-1L);
		uisi.setRelatedCustomerID(-1L);
		uisi.setFinishingMethodID(-1L);
		if (ui.getRelatedCustomer()!=null)
			uisi.setRelatedCustomerID(ui.getRelatedCustomer().getID());
		if (ui instanceof UniqueItemNonPool){
			// -- For items in customer...
			if (ui.getCustomer()!=null){
				uisi.setCustomerID(ui.getCustomer().getID());
				uisi.setCustomerNumber(ui.getCustomer().getNumber());
				uisi.setCustomerName(ui.getCustomer().getName());
			} 
			if (ui.getDepartment()!=null){
				uisi.setDepartmentID(ui.getDepartment().getID()); 
				uisi.setDepartmentNumber(ui.getDepartment().getNumber());
				uisi.setDepartmentDescription(ui.getDepartment().getDescription());
			}
			uisi.setPoolItem(false);
			// Non-pool items read the wearer through the wearer employment without a null check,
			// so a non-pool item must always have an employment with a wearer here or this throws.
			uisi.setWearerConsNumber(((UniqueItemNonPool)ui).getWearerEmployment().getWearer().getWearerNumber());
			uisi.setWearerConsDescription(((UniqueItemNonPool)ui).getWearerEmployment().getWearer().getFullName());
		}else{
			// Anything that is not a UniqueItemNonPool is cast to UniqueItemPool, so a third
			// UniqueItem subtype would fail with a ClassCastException at this point.
			if (((UniqueItemPool)ui).getDistributionPoint()!=null) {
				if (ui.getCustomer()!=null){
					uisi.setCustomerID(ui.getCustomer().getID());
					uisi.setCustomerNumber(ui.getCustomer().getNumber());
					uisi.setCustomerName(ui.getCustomer().getName());
				}
	
				if (ui.getDepartment()!=null){
					uisi.setDepartmentID(ui.getDepartment().getID()); 
					uisi.setDepartmentNumber(ui.getDepartment().getNumber());
					uisi.setDepartmentDescription(ui.getDepartment().getDescription());
				}
			}else{
				// -- For items in stay, lastcustomer/department link can be filled !!
				if (ui.getLastCustomer()!=null){
					uisi.setCustomerID(ui.getLastCustomer().getID());
					uisi.setCustomerNumber(ui.getLastCustomer().getNumber());
					uisi.setCustomerName(ui.getLastCustomer().getName());
				}
				if (ui.getLastDepartment()!=null){
					uisi.setDepartmentID(ui.getLastDepartment().getID()); 
					uisi.setDepartmentNumber(ui.getLastDepartment().getNumber());
					uisi.setDepartmentDescription(ui.getLastDepartment().getDescription());
				}
			}
			uisi.setPoolItem(true);
		}
		if (ui.getUniqueItemRoute()!=null && ui.getUniqueItemRoute().getPlannedOutRoute()!=null){
			uisi.setPlannedOutRouteID(ui.getUniqueItemRoute().getPlannedOutRoute().getID());
			uisi.setPlannedOutStopID(ui.getUniqueItemRoute().getPlannedOutStop()==null? -1L : ui.getUniqueItemRoute().getPlannedOutStop().getID());
			uisi.setOutRouteDate(ui.getUniqueItemRoute().getPlannedOutDate());
			uisi.setPlannedOutRouteNumber(ui.getUniqueItemRoute().getPlannedOutRoute().getRouteNumber());
			String str = ui.getUniqueItemRoute().getPlannedOutRoute().getDescription();
			if (str==null) str = "";
			uisi.setPlannedOutRouteDescription(str);
			// Reset to empty first so a planned date more than six days away, or no date at all,
			// shows no weekday.
			uisi.setPlannedOutDayOfWeek("");
			// -- Check if days diff <=6, if yes then fill in day of week info..
			if (ui.getUniqueItemRoute().getPlannedOutDate()!=null && 
				ABSUtil.getNoDaysInBetween(new Date(), ui.getUniqueItemRoute().getPlannedOutDate())<=6){
				int dayNo = ABSUtil.getABSDayOfWeek(ui.getUniqueItemRoute().getPlannedOutDate());
				// The ABS weekday number is converted to Java's numbering because dayDesc is
				// indexed that way.
				dayNo = ABSUtil.fromABSToJavaDayOfWeek(dayNo);
				uisi.setPlannedOutDayOfWeek(dayDesc[dayNo]);
			}
		}

		// Product, size, status and stay are dereferenced without checks, so each must be set on
		// every scanned item.
		uisi.setProductID(ui.getProduct().getID());
		uisi.setProductCode(ui.getProduct().getCode());
		DescriptionObject dObj = ui.getProduct().getDescription(session.getCurrentLanguage());
		uisi.setProductDescription(dObj==null? "" : dObj.getDescription()); 
		uisi.setSizeID(ui.getSizeDefinition().getID());
		uisi.setSizeCodeCrSticker(ui.getSizeDefinition().getCode()); 
		dObj = ui.getSizeDefinition().getDescription(session.getCurrentLanguage());
		uisi.setSizeDescription(dObj==null? "" : dObj.getDescription());		
		dObj = ui.getStatus().getDescription(session.getCurrentLanguage());
		uisi.setStatusDescription(dObj==null? "" :dObj.getDescription());
		dObj = ui.getStay().getDescription(session.getCurrentLanguage());
		uisi.setStayDescription(dObj==null? "" :dObj.getDescription());
		uisi.setStayNr(ui.getStay().getStayNr()); 
		uisi.setStayChangeDate(ui.getStayChangeDate());
		if (ui.getWashingProcess()!=null){
			uisi.setSortingInfo1(ui.getWashingProcess().getCode());
			dObj = ui.getWashingProcess().getDescription(session.getCurrentLanguage());
			uisi.setSortingInfo2(dObj==null? "" :dObj.getDescription());
		}
		uisi.setFlags(ui.getAllUniqueItemFlags());
	}
	
	/** Fills a scan information object from a unique item
	 */
	protected void fromUniqueItemToRewashScanInfo(UniqueItem ui, UniqueItemScanInfo uisi){
		uisi.setId(ui.getID());
		if (ui instanceof UniqueItemPool){
			uisi.setPoolItem(true);
			if (((UniqueItemPool)ui).getDistributionPoint()!=null){
				DistributionPoint dip = ((UniqueItemPool)ui).getDistributionPoint(); 
				// The customer is taken through the distribution point's department, so a
				// distribution point must always have a department with a customer.
				uisi.setCustomerID(dip.getDepartment().getCustomer().getID());
				uisi.setCustomerNumber(dip.getDepartment().getCustomer().getNumber());
				uisi.setCustomerName(dip.getDepartment().getCustomer().getName());
				uisi.setDepartmentID(dip.getDepartment().getID()); 
				uisi.setDepartmentNumber(dip.getDepartment().getNumber());
				uisi.setDepartmentDescription(dip.getDepartment().getDescription());
				uisi.setWearerConsNumber(dip.getDistributionPointNumber());
				uisi.setWearerConsDescription(dip.getDescription());
			}else if (((UniqueItemPool)ui).getLastDistributionPointLink()!=null){
				DistributionPointLink dip = ((UniqueItemPool)ui).getLastDistributionPointLink(); 
				uisi.setCustomerID(dip.getDepartmentLink().getCustomerLink().getID());
				uisi.setCustomerNumber(dip.getDepartmentLink().getCustomerLink().getCustomerNumber());
				uisi.setCustomerName(dip.getDepartmentLink().getCustomerLink().getName());
				uisi.setDepartmentID(dip.getDepartmentLink().getID()); 
				uisi.setDepartmentNumber(dip.getDepartmentLink().getDepartmentNumber());
				uisi.setDepartmentDescription(dip.getDepartmentLink().getDescription());
				uisi.setWearerConsNumber(dip.getDistributionPointNumber());
				uisi.setWearerConsDescription(dip.getDescription());
			}else{
				if (ui.getRelatedCustomer()!=null){
					uisi.setCustomerID(ui.getRelatedCustomer().getID());
					uisi.setCustomerNumber(ui.getRelatedCustomer().getNumber());
					uisi.setCustomerName(ui.getRelatedCustomer().getName());
				}else
					uisi.setCustomerID(-1L);
				uisi.setDepartmentID(-1L);
				uisi.setWearerConsNumber(-1L);
			}
		}else if (ui instanceof UniqueItemNonPool){
			if (ui.getCustomer()!=null){
				uisi.setCustomerID(ui.getCustomer().getID());
				uisi.setCustomerNumber(ui.getCustomer().getNumber());
				uisi.setCustomerName(ui.getCustomer().getName());
				if (ui.getDepartment()!=null){
					uisi.setDepartmentID(ui.getDepartment().getID());
					uisi.setDepartmentNumber(ui.getDepartment().getNumber());
					uisi.setDepartmentDescription(ui.getDepartment().getDescription());
				}else
					uisi.setDepartmentID(-1L);
			}else{
				uisi.setCustomerID(-1L);
				uisi.setDepartmentID(-1L);
			}
		}
		// Pool flag and wearer/consumer fields are set again after the branch above; for pool
		// items this repeats the distribution point lookup, so both places must be kept in step.
		if (ui instanceof UniqueItemNonPool){
			uisi.setPoolItem(false);
			if (((UniqueItemNonPool)ui).getWearerEmployment()!=null && ((UniqueItemNonPool)ui).getWearerEmployment().getWearer()!=null){
				uisi.setWearerConsNumber(((UniqueItemNonPool)ui).getWearerEmployment().getWearer().getWearerNumber());
				uisi.setWearerConsDescription(((UniqueItemNonPool)ui).getWearerEmployment().getWearer().getFullName());
			}
			// Finishing method is read without a null check here, unlike the bundle variant, so
			// non-pool items reaching rewash must have one.
			uisi.setFinishingMethodID(ui.getFinishingMethod().getID());			
		}else{
			uisi.setPoolItem(true);
			if (((UniqueItemPool)ui).getDistributionPoint()!=null){
				uisi.setWearerConsNumber(((UniqueItemPool)ui).getDistributionPoint().getDistributionPointNumber());
				uisi.setWearerConsDescription(((UniqueItemPool)ui).getDistributionPoint().getDescription());
			}else if (((UniqueItemPool)ui).getLastDistributionPointLink()!=null){
				uisi.setWearerConsNumber(((UniqueItemPool)ui).getLastDistributionPointLink().getDistributionPointNumber());
				uisi.setWearerConsDescription(((UniqueItemPool)ui).getLastDistributionPointLink().getDescription());
			}else
				uisi.setWearerConsNumber(-1L);
			if (((UniqueItemPool)ui).getRelatedCustomer()!=null)
				uisi.setRelatedCustomerID(((UniqueItemPool)ui).getRelatedCustomer().getID()); 
		}
		uisi.setPlantID(ui.getBusinessUnit().getPlant().getID());
		uisi.setProductID(ui.getProduct().getID());
		uisi.setProductCode(ui.getProduct().getCode());
		DescriptionObject dObj = ui.getProduct().getDescription(session.getCurrentLanguage());
		uisi.setProductDescription(dObj==null? "" : dObj.getDescription()); 
		uisi.setSizeID(ui.getSizeDefinition().getID());	
		uisi.setImageID(ui.getProduct().getImage()==null? -1L : ui.getProduct().getImage().getID()); 
		dObj = ui.getStatus().getDescription(session.getCurrentLanguage());
		uisi.setStatusDescription(dObj==null? "" :dObj.getDescription());
		uisi.setStayNr(ui.getStay().getStayNr()); 
		dObj = ui.getStay().getDescription(session.getCurrentLanguage());
		uisi.setStayDescription(dObj==null? "" :dObj.getDescription());
		uisi.setStayChangeDate(ui.getStayChangeDate());	
		uisi.setFlags(ui.getAllUniqueItemFlags());
		// Stays false unless both a last out route and a planned out route exist and share the
		// same ID.
		uisi.setEqualOutRoute(false);
		if (ui.getUniqueItemRoute()!=null) {
			if (ui.getUniqueItemRoute().getLastInRoute()!=null){
				uisi.setInRouteID(ui.getUniqueItemRoute().getLastInRoute().getID());
				uisi.setInRouteNumber(ui.getUniqueItemRoute().getLastInRoute().getRouteNumber());
				uisi.setInRouteDescription(ui.getUniqueItemRoute().getLastInRoute().getDescription());			
			}
			if (ui.getUniqueItemRoute().getPlannedOutRoute()!=null){
				uisi.setPlannedOutRouteID(ui.getUniqueItemRoute().getPlannedOutRoute().getID());
				uisi.setPlannedOutStopID(ui.getUniqueItemRoute().getPlannedOutStop()==null? -1L : ui.getUniqueItemRoute().getPlannedOutStop().getID());
				uisi.setPlannedOutRouteNumber(ui.getUniqueItemRoute().getPlannedOutRoute().getRouteNumber());
				uisi.setPlannedOutRouteDescription(ui.getUniqueItemRoute().getPlannedOutRoute().getDescription());
				if (ui.getUniqueItemRoute().getPlannedOutDate()!=null && 
							ABSUtil.getNoDaysInBetween(new Date(), ui.getUniqueItemRoute().getPlannedOutDate())<=6){ 
						if (ui.getUniqueItemRoute().getPlannedOutDate()!=null){ 
							int dayNo = ABSUtil.getABSDayOfWeek(ui.getUniqueItemRoute().getPlannedOutDate());
							dayNo =  ABSUtil.fromABSToJavaDayOfWeek(dayNo);
							
							uisi.setPlannedOutDayOfWeek(dayDesc[dayNo]);
						}
					}
			}
			if (ui.getUniqueItemRoute().getLastOutRoute()!=null){
				uisi.setOutRouteID(ui.getUniqueItemRoute().getLastOutRoute().getID());
				uisi.setOutStopID(ui.getUniqueItemRoute().getLastOutStop()==null? -1L : ui.getUniqueItemRoute().getLastOutStop().getID());
				uisi.setOutRouteNumber(ui.getUniqueItemRoute().getLastOutRoute().getRouteNumber());
				uisi.setOutRouteDescription(ui.getUniqueItemRoute().getLastOutRoute().getDescription());
				uisi.setOutRouteDate(ui.getUniqueItemRoute().getLastOutDate());
				if (ui.getUniqueItemRoute().getPlannedOutRoute()!=null)
					uisi.setEqualOutRoute(ui.getUniqueItemRoute().getPlannedOutRoute().getID()==ui.getUniqueItemRoute().getLastOutRoute().getID());
			}		
		}
		// Plant was already read through the business unit above without a check, so this guard
		// cannot prevent a null business unit from failing earlier.
		if (ui.getBusinessUnit()!=null) uisi.setBusinessUnitID(ui.getBusinessUnit().getID());
	}
	
	
	protected void fromUniqueItemToUniqueBundleScanInfo(Transaction trans, UniqueItem ui, UniqueItemScanInfo uisi) throws ServerArchipelException{
		uisi.setId(ui.getID());
		if (ui.getRelatedCustomer()!=null){
			// -- To get the correct number..
			ui.setRelatedCustomer(pdCustomer.getCustomerMinimalInfo(trans, ui.getRelatedCustomer().getID()));
			uisi.setRelatedCustomerID(ui.getRelatedCustomer().getID()); 
			uisi.setCustomerNumber(ui.getRelatedCustomer().getNumber());
			uisi.setCustomerName(ui.getRelatedCustomer().getName());
		}
		else
			uisi.setRelatedCustomerID(-1L);
		uisi.setProductID(ui.getProduct().getID());
		uisi.setProductCode(ui.getProduct().getCode());
		DescriptionObject dObj = ui.getProduct().getDescription(session.getCurrentLanguage());
		uisi.setProductDescription(dObj==null? "" : dObj.getDescription());
		uisi.setSizeID(ui.getSizeDefinition().getID());	
		// Size code is right-padded to 6 characters before the description so sorting text lines
		// up, e.g. code "M" becomes "M     " followed by a space and the description.
		uisi.setSortingInfo1(ABSUtil.rightPad(ui.getSizeDefinition().getCode(),6,' ') + " " + 
				 (ui.getSizeDefinition().getDescription(session.getCurrentLanguage())==null? "" : 
					 ui.getSizeDefinition().getDescription(session.getCurrentLanguage()).getDescription()));
		if (ui.getFinishingMethod()!=null){
			uisi.setFinishingMethodID(ui.getFinishingMethod().getID());	
			uisi.setSortingInfo2(
				ABSUtil.rightPad(ui.getFinishingMethod().getCode(),6,' ') + " " +
				(ui.getFinishingMethod().getDescription(session.getCurrentLanguage())==null? "" : 
									ui.getFinishingMethod().getDescription(session.getCurrentLanguage()).getDescription()));
		}else
			uisi.setFinishingMethodID(-1L);
		uisi.setFlags(ui.getAllUniqueItemFlags());
		uisi.setPoolItemValue(ui.getPoolItem());
		uisi.setStayID(ui.getStay().getID()); 
		// -1 means the item is not in a unique bundle yet.
		uisi.setCurrentUniqueBundleID(ui.getUniqueBundle()==null? -1L : ui.getUniqueBundle().getID());
		// The product null check comes after getProduct() has already been dereferenced, so a null
		// product fails earlier; only the product group may really be null here.
		if (ui.getProduct()!=null && ui.getProduct().getProductGroup()!=null)
			uisi.setAllowBundleSort(ui.getProduct().getProductGroup().isAllowBundleSort());
		uisi.setPoolItem(ui instanceof UniqueItemPool);
		if (ui.getBusinessUnit()!=null && ui.getBusinessUnit().getPlant()!=null)
			 uisi.setPlantID(ui.getBusinessUnit().getPlant().getID());
	}	
}
