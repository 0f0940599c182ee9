package obvatia.bl.scan;
import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.sql.Timestamp;
import java.util.Date;

public class ScanProceduresHelper extends GenericScanProcedures {
	
	public UniqueItem getUniqueItemForCGPSoilReceivingScan(Transaction trans, long businessUnitID, String IDCode) 
			throws ServerArchipelException, ScanException {

		UniqueItem uniqueItem = null;
		int inscanAllowHourInterval = getInscanAllowHourInterval();
		int deliveryDetermination = getDeliveryDetermination();
		
		try {
			uniqueItem = getUniqueItemByIDCodeCheckForORBU(trans, businessUnitID, IDCode, true, true);
		} catch (ServerArchipelException e) {
			// The lookup failure is told apart only by matching localized message text, so
			// renaming or retranslating "msgConnectedBU" or "msgItemIsRag" changes which branch
			// runs.
			if (e.getMessage().indexOf(res.getString("msgConnectedBU")) >= 0) {  // a new garment has been detected and must be inscanned
				long id = pdUniqueItem.getUniqueItemID(trans, IDCode, false);
				
				uniqueItem = new UniqueItemPool(id);
				pdUniqueItem.loadInfo(trans, uniqueItem);
				
				UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
				pdUniqueItemFixedInfo.loadInfo(trans, uif);
				uniqueItem.setUniqueItemFixedInfo(uif);
				
				UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());
				try {
					pdUniqueItemRoute.loadInfo(trans, uir, false);   // UniqueItem may be pool- or non-pool
					uniqueItem.setUniqueItemRoute(uir);					
					if (uir.getLastInRoute() != null) {
						pdRoute.loadInfo(trans, uir.getLastInRoute());
					}
				} catch (Exception e2) {
					uniqueItem.setUniqueItemRoute(null);
				}
					
				// update unique item last scandate and create webservice-transaction and scan(basic)!!
				uniqueItem.setLastScanDate(new Timestamp(System.currentTimeMillis()));
				pdUniqueItem.storeInfo(trans, uniqueItem);
				// -1L is passed as the scan ID because the scan is created later and linked
				// afterwards.
				long webServiceTransactionID = pdUniqueItem.createWebServiceTransaction(trans, uniqueItem, "U", -1L);
				long transactionTypeID = AppServer.getInstance().getTransactionTypeID("98", session.getLocale());
				Scan scan = uniqueItem.makeScan(session.toUserSession(), transactionTypeID);
				scan.setIssueDate(new java.sql.Date(System.currentTimeMillis()));
				scan.setDaysLate(0);
				if (uniqueItem.getUniqueItemRoute() != null) {
					scan.setRoute(uniqueItem.getUniqueItemRoute().getLastInRoute());
				}
				pdScan.create(trans, scan);
				// The web-service transaction is created before the scan exists, so its scan ID
				// can only be filled in after pdScan.create has assigned one.
				pdWebServiceTransaction.updateScanID(trans, webServiceTransactionID, scan.getID());
				
				// Commits mid-method so the new item, its web-service transaction and the basic
				// scan persist even if a later check in this method throws; then control falls
				// through to rethrow the original exception, so the caller still gets an error.
				trans.commit();
			} else if (e.getMessage().indexOf(res.getString("msgItemIsRag")) >= 0) {
				ABSResourceBundle resCGP = null;
				resCGP = ABSResourceBundle.getBundle("TSCGP_Res");
				throw new ScanException(resCGP.getString("msgItemIsRag"));
			}
			// Every catch path ends by throwing: a new-item inscan still reports the original
			// exception after committing, and any unmatched message is rethrown unchanged.
			throw e;
		}

		pdStatus.loadInfo(trans, uniqueItem.getStatus());
		// Only items in status "20" or "30" may be soil-received, unless getPoolItem() is 3, which
		// bypasses the status rule.
		if (!uniqueItem.getStatus().equals(getStatus("20")) && !uniqueItem.getStatus().equals(getStatus("30")) &&
				uniqueItem.getPoolItem() != 3) {
			throw new ScanException(res.getString("msgItem_is_not_in"));
		}
		
		pdStay.loadInfo(trans, uniqueItem.getStay());
		// Rejects a repeat inscan within the allowed window: with an interval of 4 hours, an item
		// inscanned 3 hours ago with stay 30 is refused, one inscanned 5 hours ago is accepted.
		if (uniqueItem.getStay().getStayNr() == 30 && uniqueItem.getLastInScanDate() != null	// item is already inscanned
				&& ABSUtil.getNoHoursInBetween(uniqueItem.getLastInScanDate(), new Date()) < inscanAllowHourInterval) {
			throw new ScanException(res.getString("msgID_Code_was_scanned")+" "+inscanAllowHourInterval+" "+res.getString("msghours_before_"));
		}
		
		if (uniqueItem instanceof UniqueItemPool) {
			if (((UniqueItemPool) uniqueItem).getDistributionPoint() != null) {
				pdDistributionPoint.loadRelatedInfo(trans, ((UniqueItemPool) uniqueItem).getDistributionPoint());
			}
		} else if (uniqueItem instanceof UniqueItemNonPool) {
			// ONLY for non-pool -> uniqueItem.wearerEmployment
			pdWearerEmployment.loadRelatedInfo(trans, ((UniqueItemNonPool) uniqueItem).getWearerEmployment());
		}

		WearerInventory wi = null;
		if (uniqueItem instanceof UniqueItemNonPool) {
			// The wearer inventory is looked up only for non-pool items; pool items pass null to
			// the checkout below. A missing finishing method is matched as ID 0.
			wi = pdWearerInventory.loadInfoOutscanWearerInventory(trans, 
					((UniqueItemNonPool) uniqueItem).getWearerEmployment().getID(), uniqueItem.getProduct().getID(), 
					uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod() == null ? 0L : uniqueItem.getFinishingMethod().getID());
		}
		checkoutAutomaticFlagReturnToStockDecreaseMaxInv(trans, uniqueItem, wi, false, null);			

		if (uniqueItem.getCustomer() != null) {
			// The default business unit is read straight from the CUSTOMER row by customer ID and
			// replaces whatever default was on the customer object.
			uniqueItem.getCustomer().setDefaultBU(new BusinessUnit(HelperService.getIDByCode(trans, "CUSTOMER", "CUSTOMER_ID", "DEFAULTBUSINESSUNIT_ID", Long.valueOf(uniqueItem.getCustomer().getID()))));
		}
		
		pdProduct.loadInfo(trans, uniqueItem.getProduct());
		pdSizeDefinition.loadInfo(trans, uniqueItem.getSizeDefinition());

		// get product-list-per-customer to know more about production articles
		ProductListPerCustomer plpc = null;
		if (uniqueItem.getCustomer() != null) {
			// The product list is matched on today's date; without a customer plpc stays null and
			// the route or delivery-date step receives null.
			plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, new java.sql.Date(System.currentTimeMillis()), 
					uniqueItem.getCustomer().getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod() != null ? uniqueItem.getFinishingMethod().getID() : 0L);
		}

		Date scanDate = null;
		if (deliveryDetermination == 1) {
			// With delivery determination 1, a preset inscan date takes precedence over the
			// current date; for any other mode scanDate stays null.
			scanDate = m_inscanDate != null ? m_inscanDate : new java.sql.Date(System.currentTimeMillis());
		}

		// determine the route, or for a non-pool item the delivery date
		if (deliveryDetermination == 0) {
			determineAndFillRoute(trans, uniqueItem, false, scanDate, plpc);
		} else	if (deliveryDetermination == 1 &&
				uniqueItem instanceof UniqueItemNonPool) {
			determineDeliveryDateInscan(trans, uniqueItem, scanDate, plpc);
		}

		// needed for automatic calculation of sortinginfo, e.g. city / color.
		if (uniqueItem.getCustomer() != null) {
			// Loaded last because fromUniqueItemToCGPScanInfo takes the city from this visit
			// address as the sort color.
			uniqueItem.getCustomer().setVisitAddress(pdCustomer.getVisitAddress(trans, uniqueItem.getCustomer().getID()));
		}
		
		// Soil receiving builds its flags from the "InScan" dialog options; the clean-sort scan
		// uses "OutScan".
		buildFlagsList(trans, uniqueItem, flagOptionsPerDialog.get("InScan"));
		return uniqueItem;
	}	
	
	
	/**
	 * Loads a unique item for clean sorting. Unlike soil receiving, no status, stay or time-window
	 * checks are made and nothing is stored.
	 */
	public UniqueItem getUniqueItemForCGPCleanSortScan(Transaction trans, long businessUnitID, String IDCode) 
			throws ServerArchipelException, ScanException {
		UniqueItem uniqueItem = null;
	
		try {
			// Whether the ID code lookup spans all business units follows the database setting.
			uniqueItem = getUniqueItemByIDCode(trans, businessUnitID, IDCode, true, AppServer.getInstance().isDatabaseSettingsOverAllUniqueGarmentID());
		} catch (ServerArchipelException e) {
			if (e.getMessage().indexOf(res.getString("msgItemIsRag")) >= 0) {
				ABSResourceBundle resCGP = null;
				resCGP = ABSResourceBundle.getBundle("TSCGP_Res");
				throw new ScanException(resCGP.getString("msgItemIsRag"));
			}
			throw e;
		}
			
		pdUniqueItem.loadInfo(trans, uniqueItem);
		
		UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
		pdUniqueItemFixedInfo.loadInfo(trans, uif);
		uniqueItem.setUniqueItemFixedInfo(uif);
		
		UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());
		try {
			pdUniqueItemRoute.loadInfo(trans, uir, false);   // UniqueItem may be pool- or non-pool
			uniqueItem.setUniqueItemRoute(uir);
		} catch (Exception e) {
			uniqueItem.setUniqueItemRoute(null);
		}

		pdStatus.loadInfo(trans, uniqueItem.getStatus());
		pdStay.loadInfo(trans, uniqueItem.getStay());
		
		if (uniqueItem instanceof UniqueItemNonPool) {
			pdWearerEmployment.loadRelatedInfo(trans, ((UniqueItemNonPool) uniqueItem).getWearerEmployment());
		}
	
		// needed for automatic calculation of sortinginfo, e.g. city / color.
		if (uniqueItem.getCustomer() != null) {
			uniqueItem.getCustomer().setVisitAddress(pdCustomer.getVisitAddress(trans, uniqueItem.getCustomer().getID()));
		}
		pdProduct.loadInfo(trans, uniqueItem.getProduct());
		pdFinishingMethod.loadInfo(trans, uniqueItem.getFinishingMethod());
		pdSizeDefinition.loadInfo(trans, uniqueItem.getSizeDefinition());
					
		// Clean sort is treated as an outscan for flag purposes.
		buildFlagsList(trans, uniqueItem, flagOptionsPerDialog.get("OutScan"));
		
		return uniqueItem;
	}
		
	
	
	/**
	 * Copies the loaded item into the scan-info result. A missing customer or department is
	 * reported as ID -1, and missing descriptions as empty strings.
	 */
	protected void fromUniqueItemToCGPScanInfo(String IDCode, UniqueItem ui, UniqueItemScanInfo uisi) {
		uisi.setId(ui.getID());
		uisi.setPrimaryID(IDCode);

		uisi.setProductCode(ui.getProduct().getCode());
		DescriptionObject dObj = ui.getProduct().getDescription(session.getCurrentLanguage());
		uisi.setProductDescription(dObj == null ? "" : dObj.getDescription());
		uisi.setProductVolumeUnits(ui.getProduct().getVolumeUnits());
		
		uisi.setSizeID(ui.getSizeDefinition().getID());
		uisi.setSizeCodeCrSticker(ui.getSizeDefinition().getCode());
		
		dObj = ui.getSizeDefinition().getDescription(session.getCurrentLanguage());
		uisi.setSizeDescription(dObj == null ? "" : dObj.getDescription());
		
		uisi.setStatusID(ui.getStatus().getID());
		dObj = ui.getStatus().getDescription(session.getCurrentLanguage());
		uisi.setStatusDescription(dObj == null ? "" : dObj.getDescription());

		uisi.setStayID(ui.getStay().getID());
		dObj = ui.getStay().getDescription(session.getCurrentLanguage());
		uisi.setStayDescription(dObj == null ? "" : dObj.getDescription());
		
		uisi.setStayChangeDate(ui.getStayChangeDate());
		
		// retrieve customer data
		if (ui.getCustomer() != null) {
			uisi.setCustomerID(ui.getCustomer().getID());
			uisi.setCustomerNumber(ui.getCustomer().getNumber());
			uisi.setCustomerName(ui.getCustomer().getName());
			uisi.setSortingInfo(ui.getCustomer().getCgpSeal());
			if (ui.getCustomer().getDefaultBU() != null) {
				uisi.setCustomerDefaultBUID(ui.getCustomer().getDefaultBU().getID());
			}
			if (ui.getCustomer().getVisitAddress() != null && ui.getCustomer().getVisitAddress().getCity() != null) {
				uisi.setSortInfoColor(ui.getCustomer().getVisitAddress().getCity());
			}

			if (ui.getDepartment() != null) {
				uisi.setDepartmentID(ui.getDepartment().getID());
				uisi.setDepartmentNumber(ui.getDepartment().getNumber());
				uisi.setDepartmentDescription(ui.getDepartment().getDescription());
				uisi.setDistributionPointID(ui.getDistributionPointID());
			} else {
				uisi.setDepartmentID(-1L);
			}
		} else {
			uisi.setCustomerID(-1L);
			uisi.setDepartmentID(-1L);
		}	
		
		if (ui.getUniqueItemRoute() != null && ui.getUniqueItemRoute().getPlannedOutRoute() != null) {
			uisi.setPlannedOutRouteID(ui.getUniqueItemRoute().getPlannedOutRoute().getID());
			uisi.setPlannedOutStopID(ui.getUniqueItemRoute().getPlannedOutStop() == null ? -1L:ui.getUniqueItemRoute().getPlannedOutStop().getID());
			// A missing planned stop gives -1 for both stop ID and stop number while the route
			// fields are still filled.
			uisi.setPlannedOutStopNr(ui.getUniqueItemRoute().getPlannedOutStop() == null ? -1: ui.getUniqueItemRoute().getPlannedOutStop().getStopNumber());
			uisi.setPlannedOutRouteNumber(ui.getUniqueItemRoute().getPlannedOutRoute().getRouteNumber());
			uisi.setPlannedOutRouteDescription(ui.getUniqueItemRoute().getPlannedOutRoute().getDescription());
			// The weekday name is filled only when the planned out date is at most 6 days from
			// now, so it names a day within the coming week; later dates get only the date itself.
			if (ui.getUniqueItemRoute().getPlannedOutDate() != null && ABSUtil.getNoDaysInBetween(new Date(), ui.getUniqueItemRoute().getPlannedOutDate()) <= 6) {
				int dayNo = ABSUtil.getABSDayOfWeek(ui.getUniqueItemRoute().getPlannedOutDate());
				// Converts the day number to the Java numbering because dayDesc is indexed that
				// way.
				dayNo = ABSUtil.fromABSToJavaDayOfWeek(dayNo);
				uisi.setPlannedOutDayOfWeek(dayDesc[dayNo]);
			}
			uisi.setPlannedOutDate(ui.getUniqueItemRoute().getPlannedOutDate());		
		}
		
		uisi.setFlags(ui.getAllUniqueItemFlags());
	}	


	
	/**
	 * Loads an item for the manco scan; it fails if the item was outscanned with stay 20 within
	 * the outscan hour interval.
	 */
	public UniqueItem getUniqueItemForCGPMancoScan(Transaction trans, long businessUnitID, String IDCode) 
						throws ServerArchipelException, ScanException {
		
		int outscanAllowHourInterval = getOutscanAllowHourInterval();

		UniqueItem uniqueItem = getUniqueItemByIDCodeCheckForORBU(trans, businessUnitID, IDCode, false, false);

		// With an interval of 2 hours, an item outscanned 1 hour ago with stay 20 is refused;
		// items in any other stay pass regardless of time.
		if (uniqueItem.getLastOutScanDate() != null && 
						uniqueItem.getStay().getStayNr() == 20 &&
				ABSUtil.getNoHoursInBetween(uniqueItem.getLastOutScanDate(), new Date()) < outscanAllowHourInterval) {

			ABSResourceBundle resCGP = null;
			resCGP = ABSResourceBundle.getBundle("TSCGP_Res");
			throw(new ScanException(resCGP.getString("msgItemAlreadyScannedOut")));
		}
			
		UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
		pdUniqueItemFixedInfo.loadInfo(trans, uif);
		uniqueItem.setUniqueItemFixedInfo(uif);

		pdStatus.loadInfo(trans, uniqueItem.getStatus());
		pdStay.loadInfo(trans, uniqueItem.getStay());
		
		if (uniqueItem instanceof UniqueItemPool) {
			if (((UniqueItemPool) uniqueItem).getDistributionPoint() != null) {
				pdDistributionPoint.loadRelatedInfo(trans, ((UniqueItemPool) uniqueItem).getDistributionPoint());
			}
		} else if (uniqueItem instanceof UniqueItemNonPool) {
			// ONLY for non-pool -> uniqueItem.wearerEmployment
			pdWearerEmployment.loadRelatedInfo(trans, ((UniqueItemNonPool) uniqueItem).getWearerEmployment());
		}

		pdProduct.loadInfo(trans, uniqueItem.getProduct());
		
		return uniqueItem;
	}

	
	/**
	 * Reduced scan-info mapping for the manco scan: no size code, status or stay IDs, route or
	 * flags are copied.
	 */
	protected void fromUniqueItemToCGPMancoScanInfo(String IDCode, UniqueItem ui, UniqueItemScanInfo uisi) {
		uisi.setId(ui.getID());
		uisi.setPrimaryID(IDCode);

		uisi.setProductCode(ui.getProduct().getCode());
		DescriptionObject dObj = ui.getProduct().getDescription(session.getCurrentLanguage());
		uisi.setProductDescription(dObj == null ? "" : dObj.getDescription());
		uisi.setProductVolumeUnits(ui.getProduct().getVolumeUnits());
		
		uisi.setSizeID(ui.getSizeDefinition().getID());
		
		dObj = ui.getSizeDefinition().getDescription(session.getCurrentLanguage());
		uisi.setSizeDescription(dObj == null ? "" : dObj.getDescription());

		dObj = ui.getStatus().getDescription(session.getCurrentLanguage());
		uisi.setStatusDescription(dObj == null ? "" : dObj.getDescription());
		
		dObj = ui.getStay().getDescription(session.getCurrentLanguage());
		uisi.setStayDescription(dObj == null ? "" : dObj.getDescription());
		
		uisi.setStayChangeDate(ui.getStayChangeDate());
		
		// retrieve customer data
		if (ui.getCustomer() != null) {
			uisi.setCustomerID(ui.getCustomer().getID());
			uisi.setCustomerNumber(ui.getCustomer().getNumber());
			uisi.setCustomerName(ui.getCustomer().getName());
			uisi.setSortingInfo(ui.getCustomer().getCgpSeal());
			if (ui.getCustomer().getDefaultBU() != null) {
				uisi.setCustomerDefaultBUID(ui.getCustomer().getDefaultBU().getID());
			}
			if (ui.getCustomer().getVisitAddress() != null && ui.getCustomer().getVisitAddress().getCity() != null) {
				uisi.setSortInfoColor(ui.getCustomer().getVisitAddress().getCity());
			}

			if (ui.getDepartment() != null) {
				uisi.setDepartmentID(ui.getDepartment().getID());
				uisi.setDepartmentNumber(ui.getDepartment().getNumber());
				uisi.setDepartmentDescription(ui.getDepartment().getDescription());
				uisi.setDistributionPointID(ui.getDistributionPointID());
			} else {
				uisi.setDepartmentID(-1L);
			}
		} else {
			uisi.setCustomerID(-1L);
			uisi.setDepartmentID(-1L);
		}	
	}	

	
}
