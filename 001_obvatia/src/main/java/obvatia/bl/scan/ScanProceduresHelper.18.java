package obvatia.bl.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.util.ArrayList;

/**
 * Builds scan-screen info for one scanned item; which lookup and which mapping run depends only on
 * the numeric scan type, with the current business unit taken from the session.
 */
public class ScanProceduresHelper extends GenericScanProcedures {

	public UniqueItemScanInfo getUniqueItemInfoForScan(Transaction trans, String IDCode, int scanType,
			long pickListID, long customerID, ArrayList routeControls, boolean isSubstituteMode) throws
			ServerArchipelException, ScanException {

		try {
			UniqueItem ui = null;
			// Types 11, 45 and 46 resolve the item through the pool-out lookup and register it
			// with addUI; every other type uses the generic lookup.
			if (scanType == 11 ||
				scanType == 45 ||
				scanType == 46) {
				ui = getUniqueItemForPoolOutScan(trans, session.getCurrentBusinessUnit().getID(), IDCode, null, customerID);
				addUI(ui);
			} else  if (scanType == 39 || scanType == 50) {
				// Only types 39 and 50 pass the caller's route controls and substitute mode
				// through; all other types get null and false.
				ui = getUniqueItemForScan(trans, IDCode, session.getCurrentBusinessUnit().getID(), scanType, pickListID, routeControls, isSubstituteMode);
			}
			else {
				ui = getUniqueItemForScan(trans, IDCode, session.getCurrentBusinessUnit().getID(), scanType, pickListID, null, false);
			}
			UniqueItemScanInfo uisi = new UniqueItemScanInfo();
			if (scanType == 3) {
				fromUniqueItemToRepairScanInfo(ui, uisi);
			}
			else if (scanType == 4) {
				fromUniqueItemToRewashScanInfo(ui, uisi);
			}
			else if (scanType == 6) {
				fromUniqueItemToCheckPointScanInfo(trans, ui, uisi);
			}
			else if (scanType == 17) {
				fromUniqueItemToUniqueBundleScanInfo(trans, ui, uisi);
			}
			else if (scanType == 18) {
				fromUniqueItemToDepositStockScanInfo(trans, ui, uisi);
			}
			else if (scanType == 24) {
				// Types 24, 28 to 30, 32, 33, 40, 41, 42 and 44 return right after their own
				// mapping, so none of the business unit, residual value, primary id or sorting
				// steps below apply to them.
				fromUniqueItemToPickingScanInfo(IDCode, ui, uisi);
				return uisi;
			}
			else if (scanType == 25) {
				fromUnqiueItemToTreatmentScanInfo(IDCode, ui, uisi);
			}
			else if (scanType == 26) {
				fromUnqiueItemToAssignChipScanInfo(IDCode, ui, uisi);
			}
			else if (scanType == 28 ||
					 scanType == 29 ||
					 scanType == 32 ||
					 scanType == 30) {
				fromUniqueItemToAssembleORPackScanInfo(trans, IDCode, ui, uisi, scanType);
				return uisi;
			}
			else if (scanType == 33) {
				fromUniqueItemToItemForIssueBagContentsInfo(trans, IDCode, ui, uisi, scanType);
				return uisi;
			}
			else if (scanType == 40) {
				fromUniqueItemToScanInfoForFullLoad(ui, uisi);
				return uisi;
			}
			else if (scanType == 41) {
				fromUniqueItemToCGPScanInfo(IDCode, ui, uisi);
				return uisi;
			}
			else if (scanType == 42) {
				fromUniqueItemToCGPScanInfo(IDCode, ui, uisi);
				return uisi;
			}
			else if (scanType == 44) {
				fromUniqueItemToCGPMancoScanInfo(IDCode, ui, uisi);
				return uisi;
			} else
			if (scanType == 49) {
				// Scan type 49 fills only the assembly date and id, skipping the general mapping,
				// but still runs the business unit, residual value and size steps below.
				uisi.setOutRouteDate(pdUniqueORPack.getORAssemblyDate(trans, ui.getID()));
				uisi.setId(ui.getID());
			} else {
				// The reason code is loaded before the general mapping, presumably so that mapping
				// sees its filled fields; it is skipped when the fixed info or its reason code is
				// null.
				if (ui.getUniqueItemFixedInfo() != null && ui.getUniqueItemFixedInfo().getReasonCode() != null) {
					pdReasonCode.loadInfo(trans, ui.getUniqueItemFixedInfo().getReasonCode());
				}
				fromUniqueItemToScanInfo(trans, ui, uisi,
										 (scanType == 2) || (scanType == 22));
				if (scanType == 43) {
					uisi.setFlags(null);
				}
			}
			// Internal and invoice business units are resolved for the listed scan types, and for
			// type 11 unless the pool item value is 3 or OR pack contents are allowed.
			if (IScanTypes.CHECK_INTERNAL_BUSINESSUNIT.contains(scanType) ||
				(scanType == 11 && uisi.getPoolItemValue() != 3 && !
				 uisi.isProductORPackContentsAllowed())) {
				BusinessUnit intBU = null;
				BusinessUnit invBU = null;
				ArrayList buList = null;
				// For a general pool item with no related customer the lookup returns processing,
				// internal and invoice units in that order; otherwise it returns internal then
				// invoice. A non-null list is assumed to hold all expected entries.
				if (uisi.getPoolItemValue() == 1 && ui.getRelatedCustomer() == null) {
					buList = pdCustomerActivities.getAllBUForGeneralPoolItem(trans, customerID,
						uisi.getProductID(), uisi.getBusinessUnitID());
					if (buList != null) {
						BusinessUnit procBu = (BusinessUnit) buList.get(0);
						uisi.setBusinessUnitID(procBu.getID());
						uisi.setProcessingBUCode(procBu.getCode());
						uisi.setProcessingBUDescription(procBu.getDescription());
						intBU = (BusinessUnit) buList.get(1);
						invBU = (BusinessUnit) buList.get(2);
					}
				} else {
					buList = pdCustomerActivities.getInternalAndInvBUForProduct(trans,
						uisi.getCustomerID(), uisi.getProductID(), uisi.getBusinessUnitID());
					if (buList != null) {
						intBU = (BusinessUnit) buList.get(0);
						invBU = (BusinessUnit) buList.get(1);
					}
				}
				if (intBU != null) {
					uisi.setInternalBUID(intBU.getID());
					uisi.setInternalBUCode(intBU.getCode());
					uisi.setInternalBUDescription(intBU.getDescription());
				} else
				if (!IScanTypes.CHECK_INTERNAL_BUSINESSUNIT.contains(scanType)) {
					uisi.setInternalBUID(session.getCurrentBusinessUnit().getID());
					uisi.setInternalBUCode(session.getCurrentBusinessUnit().getCode());
					uisi.setInternalBUDescription(session.getCurrentBusinessUnit().
												  getDescription());
				}
				if (invBU != null) {
					uisi.setInvoiceBUID(invBU.getID());
					uisi.setInvoiceBUCode(invBU.getCode());
					uisi.setInvoiceBUDescription(invBU.getDescription());
				} else
				if (!IScanTypes.CHECK_INTERNAL_BUSINESSUNIT.contains(scanType)) {
					uisi.setInvoiceBUID(session.getCurrentBusinessUnit().getID());
					uisi.setInvoiceBUCode(session.getCurrentBusinessUnit().getCode());
					uisi.setInvoiceBUDescription(session.getCurrentBusinessUnit().
												 getDescription());
				}
			}
			// Fills the processing unit code and description from the unit id when no earlier step
			// set them; an id of 0 or less skips the lookup.
			if (uisi.getProcessingBUCode() == null && uisi.getBusinessUnitID() > 0) {
				BusinessUnit  bb = pdBusinessUnit.getBusinessUnitCodeAndDesc(trans, uisi.getBusinessUnitID());
				uisi.setProcessingBUCode(bb.getCode());
				uisi.setProcessingBUDescription(bb.getDescription());
			}
			uisi.setResidualValue(ui.getResidualValue());
			uisi.setResidualValueAmount(ui.getResidualValueAmount());
			uisi.setPrimaryID(IDCode);

			// Types 1 and 4 show sorting info according to the plant setting INSCANDISPLAYAREA; if
			// reading it fails, the error is logged and 0 is used, giving the washing process
			// display.
			if (scanType == 1 || scanType == 4) {
				int settingInscanDisplayArea = 0;
				try {
					settingInscanDisplayArea = AppServer.getInstance().getIntSettingValue(
						session.getCurrentBusinessUnit().getPlant(), "INSCANDISPLAYAREA");
				} catch (Exception ex) {
					ExceptionHandlerServer.handleWithLogOnly(ex, "Error SystemSetting changescandate");
					settingInscanDisplayArea = 0;
				}
				if (settingInscanDisplayArea == 0) {
					uisi.setSortingInfo(0);
					uisi.setSortInfoColor(ui.getWashingProcess().getColor());
					uisi.setSortingInfo1(ui.getWashingProcess().getCode());
					if (ui.getWashingProcess().getDescription(session.getCurrentLanguage()) != null) {
						uisi.setSortingInfo2(ui.getWashingProcess().getDescription(session.getCurrentLanguage()).
											 getDescription());
					}
					uisi.setStoreActiveStockLocation(ui.getProduct().isStoreActiveStockLocation());
				} else if (scanMode == 2)
                    uisi.setSortInfoColor(ui.getWashingProcess().getColor());
                else if(ui instanceof UniqueItemNonPool && ((UniqueItemNonPool)ui).getWearerEmployment().getLocker() != null){
                    uisi.setSortingInfo1(((UniqueItemNonPool)ui).getWearerEmployment().getLocker().getBank());
					uisi.setSortingInfo2(((UniqueItemNonPool)ui).getWearerEmployment().getLocker().getLocker());
					uisi.setLockerID(((UniqueItemNonPool)ui).getWearerEmployment().getLocker().getID());
                }else{
                    uisi.setSortingInfo1("");
                    uisi.setSortingInfo2("");
                }
                // The finishing method is loaded only when its code is still null, so an already
                // loaded method is not fetched again.
                if (ui.getFinishingMethod() != null) {
					if (ui.getFinishingMethod().getCode() == null) {
						pdFinishingMethod.loadInfo(trans, ui.getFinishingMethod());
					}
					uisi.setFinishingMethodCode(ui.getFinishingMethod().getCode());
					if (ui.getFinishingMethod().getDescription(session.getCurrentLanguage()) != null) {
						uisi.setFinishingMethodDescr(ui.getFinishingMethod().
													 getDescription(session.getCurrentLanguage()).getDescription());
					} else {
						uisi.setFinishingMethodDescr("");
					}
				}
				uisi.setProcessingBUCode(ui.getBusinessUnit().getCode());
				uisi.setProcessingBUDescription(ui.getBusinessUnit().getDescription());
				if (isUseImageViewer()) {
					uisi.setNumberOfImages(pdUniqueItemImage.getNumberOfImages(trans, ui.getID()));
				}
				uisi.setStatusID(ui.getStatus().getID());
				uisi.setStatusDescription(ui.getStatus().getDescription());
			} else if (scanType == 2 || scanType == 22 ||
					   scanType == 39 || scanType ==
					   50) {
				uisi.setLastOutscanDate(ui.getLastOutScanDate());
				setSortingInfo(trans, ui, uisi, session.getCurrentBusinessUnit().getID());
				if (ui.getFinishingMethod() != null && ui.getFinishingMethod().getCode() == null) {
					pdFinishingMethod.loadInfo(trans, ui.getFinishingMethod());
				}
				// Unlike the types 1 and 4 branch, this branch reads the finishing method without
				// a null check.
				uisi.setFinishingMethodCode(ui.getFinishingMethod().getCode());
				if (ui.getFinishingMethod().getDescription(session.getCurrentLanguage()) != null) {
					uisi.setFinishingMethodDescr(ui.getFinishingMethod().
												 getDescription(session.getCurrentLanguage()).getDescription());
				} else {
					uisi.setFinishingMethodDescr("");
				}
				TransportArticle ta = pdStandardDelivery.getTransportArticleForOutscanScreen(trans, ui.getID());
				if (ta != null) {
					uisi.setMatLabel(ta.getCode());
					uisi.setTransportArticleDesc(ta.getDescription(session.getCurrentLanguage()).
												 getDescription());
				}
				uisi.setExpirationDays(ui.getExpirationDays());
				if (ui.getSizeDefinition() != null && ui.getSizeDefinition().getCode() == null) {
					pdSizeDefinition.loadInfo(trans, ui.getSizeDefinition());
				}
				if (ui.getSizeDefinition() != null) {
					uisi.setSizeCodeCrSticker(ui.getSizeDefinition().getCode());
					if (ui.getSizeDefinition().getDescription(session.getCurrentLanguage()) != null) {
						uisi.setSizeDescription(ui.getSizeDefinition().getDescription(session.getCurrentLanguage()).
												getDescription());
					}
				}
				if (ui instanceof UniqueItemNonPool && ((UniqueItemNonPool)ui).getWearerEmployment() != null && ((UniqueItemNonPool)ui).getWearerEmployment().getLocker() != null) {
					uisi.setBankCrSticker(((UniqueItemNonPool)ui).getWearerEmployment().getLocker().getBank());
					uisi.setLockerCrSticker(((UniqueItemNonPool)ui).getWearerEmployment().getLocker().getLocker());
				}
				uisi.setProcessingBUCode(ui.getBusinessUnit().getCode());
				uisi.setProcessingBUDescription(ui.getBusinessUnit().getDescription());
			}
			if (scanType == 14) {
				if (ui.getRelatedCustomer() != null) {
                    ui.setRelatedCustomer(pdCustomer.getCustomerMinimalInfo(trans, ui.getRelatedCustomer().getID()));
                    uisi.setCustomerNumber(ui.getRelatedCustomer().getNumber());
					uisi.setCustomerName(ui.getRelatedCustomer().getName());
				}
				uisi.setSortingInfo1("");
				uisi.setSortingInfo2("");

				if (currentSdl != null && currentSdl.getDeliveryScheme() != null) {
					uisi.setSortingInfo1(currentSdl.getDeliveryScheme().getCode());
					if (currentSdl.getDeliveryScheme().getDescription(session.getCurrentLanguage()) != null) {
						uisi.setSortingInfo2(currentSdl.getDeliveryScheme().getDescription(session.getCurrentLanguage()).getDescription());
					}
				}

				// For type 14 the size definition fills several display fields: its code goes to
				// department, its width to sort colour, its length to the sorting system string
				// and its id to the out route id.
				uisi.setDepartmentDescription(ui.getSizeDefinition().getCode());
				if (ui.getSizeDefinition().getDescription(session.getCurrentLanguage()) != null) {
					uisi.setWearerConsDescription(ui.getSizeDefinition().getDescription(session.getCurrentLanguage()).getDescription());
				}else{
					uisi.setWearerConsDescription("");
				}
				uisi.setSortInfoColor(ui.getSizeDefinition().getWidth());
				uisi.setSortingsystemString(ui.getSizeDefinition().getLength());
				if(ui.getUniqueItemRoute() != null && ui.getUniqueItemRoute().getLastInRoute() != null){
					// The out route number is the id of the driving day of the item's last
					// in-route, or 0 when there is no route.
					uisi.setOutRouteNumber((int) ui.getUniqueItemRoute().getLastInRoute().getDrivingDay().getID());
				}else{
					uisi.setOutRouteNumber(0);
				}
				uisi.setOutRouteID(ui.getSizeDefinition().getID());
			}

			// The mat label for type 15 is filled only when the company name equals the HUE
			// customer code.
			if(scanType == 15 && companyName.equals(CustomerCode.HUE.getCode())){
				uisi.setMatLabel(getMatLabel(trans, ui));
			}

			if (scanType == 27) {
				uisi.setSizeCodeCrSticker(ui.getSizeDefinition().getCode());
				uisi.setOutRouteDate(pdUniqueORPack.getORAssemblyDate(trans, ui.getID()));
			}

			if (scanType == 1) {
				// For type 1 with batch inscan or garment batch sort and a positive max batch
				// weight, the weight comes from the product size; 0 falls back to the product's
				// theoretical weight.
				if ((useBatchInscan || hasGarmentBatchSort) && getInscanMaxBatchWeight() > 0) {
					double weight = pdProductSize.getWeightOfProductSize(trans,
						ui.getProduct().getID(), ui.getSizeDefinition().getID());
					if (weight == 0) {
						weight = ui.getProduct().getTheoreticalWeight();
					}
					uisi.setProductWeight(weight);
				}
			}

			// In scan mode 5, for pool item value 2, the weight is tried in order: customer soil
			// weight, then product size weight, then theoretical weight, each used only when the
			// one before it is 0.
			if ((scanType == 1 || scanType == 2) && scanMode == 5
				&& ui.getPoolItem() == 2) {
				double weight = pdProductListPerCustomer.getSoilWeight(trans, ui.getCustomer().getID(),
					ui.getProduct().getID(), ui.getSizeDefinition().getID(), ui.getFinishingMethod().getID());
				if (weight == 0) {
					weight = pdProductSize.getWeightOfProductSize(trans, ui.getProduct().getID(), ui.getSizeDefinition().getID());
				}
				if (weight == 0) {
					weight = ui.getProduct().getTheoreticalWeight();
				}
				uisi.setProductWeight(weight);
			}

			// A size code that is still an empty string is filled from the size definition,
			// loading it first when its code is not yet known; a null size code is left as it is.
			if (ui.getSizeDefinition() != null && ui.getSizeDefinition().getCode() == null && ("").equals(uisi.getSizeCodeCrSticker())) {
				pdSizeDefinition.loadInfo(trans, ui.getSizeDefinition());
			}
			if (ui.getSizeDefinition() != null && ("").equals(uisi.getSizeCodeCrSticker())) {
				uisi.setSizeCodeCrSticker(ui.getSizeDefinition().getCode());
				if (ui.getSizeDefinition().getDescription(session.getCurrentLanguage()) != null) {
					uisi.setSizeDescription(ui.getSizeDefinition().getDescription(session.getCurrentLanguage()).
											getDescription());
				}
			}
			if(scanType == 39 || scanType == 50){
				if(ui.getUniqueItemRoute().getPlannedOutRoute() != null){
					uisi.setPlannedOutRouteColor(ui.getUniqueItemRoute().getPlannedOutRoute().getColor());
					if(ui.getUniqueItemRoute().getPlannedOutRoute().getDepot() != null){
						uisi.setDepotCode(ui.getUniqueItemRoute().getPlannedOutRoute().getDepot().getCode());
						uisi.setDepotDescription(ui.getUniqueItemRoute().getPlannedOutRoute().getDepot().getDescription());
					}
				}

				DescriptionObject desc = ui.getProduct().getColor().getDescription(session.getCurrentLanguage());
				if(desc != null){
					uisi.setProductColor(desc.getDescription());
				}

				// Types 39 and 50 cast the item to UniqueItemPool, so both expect a pool item
				// here.
				uisi.setActiveStockDeliveryID(((UniqueItemPool)ui).getActiveStockDeliveryID());

				if(ui.getUniqueItemRoute().getPlannedOutRouteControl() !=null) {
					uisi.setPlannedOutRouteControlID(ui.getUniqueItemRoute().getPlannedOutRouteControl().getID());
				}

				if(ui.getUniqueItemRoute().getPlannedOutDate() != null) {
					// The planned out date is turned into the project's weekday number and then
					// into the Java weekday number, which indexes dayDesc.
					int dayNo = ABSUtil.getABSDayOfWeek(ui.getUniqueItemRoute().getPlannedOutDate());
					dayNo = ABSUtil.fromABSToJavaDayOfWeek(dayNo);
					uisi.setPlannedOutDayOfWeek(dayDesc[dayNo]);
				}
				uisi.setRemarkForPackingInstructions(ui.getRemarkForRepairPointer());
				// Clears the batch number on the item after the scan info is built.
				ui.setBatchNumber(null);
			}
			return uisi;
		} catch (ScanException se) {
			throw se;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		}
	}

	/**
	 * These overloads fill in defaults: pick list id -1, no route controls and no substitute mode.
	 */
	public UniqueItem getUniqueItemForScan(Transaction trans, String IDCode, long businessUnitID, int scantype
										   ) throws ServerArchipelException, ScanException {
		return getUniqueItemForScan(trans, IDCode, businessUnitID, scantype, -1);
	}

	public UniqueItem getUniqueItemForScan(Transaction trans, String IDCode, long businessUnitID, int scantype,
										   long pickListID) throws ServerArchipelException, ScanException {
		return getUniqueItemForScan(trans, IDCode, businessUnitID, scantype, pickListID, null);
	}

	public UniqueItem getUniqueItemForScan(Transaction trans, String IDCode, long businessUnitID, int scantype,
										   long pickListID, ArrayList routeControls) throws ServerArchipelException,
										   ScanException {
		return getUniqueItemForScan(trans, IDCode, businessUnitID, scantype, pickListID, routeControls, false);
	}

}
