package obvatia.bl.scan;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.PackContents;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class ScanProceduresHelper extends GenericScanProcedures 
{

	/**
	 * Picks the lookup for the scan type. Unknown types throw IllegalArgumentException, which the
	 * generic catch hands to the server handler, so the caller receives null rather than the
	 * exception.
	 */
	public UniqueItem getUniqueItemForScan (Transaction trans, String IDCode, long businessUnitID, int scantype, long pickListID, ArrayList routeControls, boolean isSubstituteMode) throws ServerArchipelException, ScanException
	{
		UniqueItem ui = null;
		try {
			switch (scantype) {
				case 1:
					ui = getUniqueItemForInScan (trans, businessUnitID, IDCode, null, null, false, null);  
					break;
				case 2:
					ui = getUniqueItemForOutScan (trans, businessUnitID, IDCode);
					break;
				case 3:
					ui = getUniqueItemForRepairScan(trans, businessUnitID, IDCode);
					break;
				case 4:
					ui = getUniqueItemForRewashScan(trans, businessUnitID, IDCode);
					break;
				case 5:
					ui = getUniqueItemForLateScan(trans, businessUnitID, IDCode);
					break;
				case 6:
					ui = getUniqueItemForCheckPointScan(trans, businessUnitID, IDCode);
					break;
				case 10:
					ui = getUniqueItemForRepairPointer(trans, businessUnitID, IDCode);
					break;
				case 12:
					ui = getUniqueItemForPutFlag(trans, businessUnitID, IDCode);
					break;
				case 14:
					ui = getUniqueItemForStorageScan(trans, businessUnitID, IDCode);
					break;


				case 15:
					ui = getUniqueItemForActiveStockOutScan(trans, businessUnitID, IDCode);
					break;
				case 16:
					ui = getUniqueItemForOutScanPerRoute(trans, businessUnitID, IDCode);
					break;
				case 17:
					ui = getUniqueItemForUniqueBundles(trans, businessUnitID, IDCode);
					break;
				case 18:
					ui = getUniqueItemForDepositStockScan(trans, businessUnitID, IDCode);
					break;
				case 22:
					ui = getUniqueItemForOutScan(trans, businessUnitID, IDCode);
					break;
				case 23:
					ui = getUniqueItemForMoveGarment(trans, businessUnitID, IDCode);
					break;

				case 24:
					ui = getUniqueItemForPickingScan(trans, businessUnitID, IDCode, pickListID);
					break;
				case 25:
					ui = getUniqueItemForTreatmentScan(trans, businessUnitID, IDCode);
					break;
				case 26:
					ui = getUniqueItemAssignChipScan(trans, businessUnitID, IDCode);
					break;
				case 27:
					ui = getUniqueItemForORPackScan(trans, businessUnitID, IDCode);
					break;
                // Types 28, 29, 31 and 32 share the plain assemble lookup; type 30 adds the
                // contents check before a quick assemble.
                case 28:
				case 29:
                case 31:
                case 32:
                    ui = getUniqueItemForAssembleORPackScan(trans, businessUnitID, IDCode);
					break;
				case 30:
                    ui = getUniqueItemForQuickAssembleORPackScanFirst(trans, businessUnitID, IDCode);
					break;
				case 33:
					ui = getUniqueItemForIssueBagContents(trans, businessUnitID, IDCode);
                    break;
                case 39:
                    ui = getUniqueItemForOutScanBulkPutUpByRoute(trans, businessUnitID, IDCode,routeControls, isSubstituteMode);
                    break;
				case 40:
					ui = getUniqueItemForFullLoad(trans, IDCode);
					break;
				case 41:
					ui = getUniqueItemForCGPSoilReceivingScan(trans, businessUnitID, IDCode);
					break;
				case 42:
					ui = getUniqueItemForCGPCleanSortScan(trans, businessUnitID, IDCode);
					break;
                case 43:
					ui = getUniqueItemForOutScan(trans, businessUnitID, IDCode);
					break;
                case 44:
					ui = getUniqueItemForPoolOutScan(trans, businessUnitID, IDCode);
                    break;
                case 45:
					ui = getUniqueItemForOutScan(trans, businessUnitID, IDCode);
					break;
                case 46:
					ui = getUniqueItemForPoolOutScan(trans, businessUnitID, IDCode);
					break;
				case 48:
					ui = getUniqueItemForCRBLORPackScan(trans, businessUnitID, IDCode);
					break;
				case 49:
					ui = getUniqueItemForTSORPackScan(trans, businessUnitID, IDCode);
					break;
                case 50:
                    // Same lookup as type 39, with the extra trailing flag set to true.
                    ui = getUniqueItemForOutScanBulkPutUpByRoute(trans, businessUnitID, IDCode,routeControls, isSubstituteMode, true);
                    break;
				default:
					throw new IllegalArgumentException ("Scan Type " + scantype + " not known !!!");
			}
			// The item is added to the scanned list only after the pack holding it passes the
			// status check; a failed check throws the pack-status exception.
			if (isValidStatusPackContainingScannedItem(trans, ui, IDCode)) {
				addUI(ui);
				return ui;
			} else {
				throw  scanExceptionScannedContainingUIPackStatus;
			}
		} catch (ScanException e) {
			ScanException se = e;
			// A ScanException other than the pack-status one is replaced by the pack-status
			// exception when the item's containing pack fails the status check, so that reason
			// takes priority over the one from the lookup.
			if (se != scanExceptionScannedContainingUIPackStatus && !isValidStatusPackContainingScannedItem(trans, ui, IDCode) ) {
				se = scanExceptionScannedContainingUIPackStatus;
			}
			// Any item cached under this IDCode by the failed lookup is dropped from the session
			// list, so a rejected scan leaves no entry behind.
			if (getCurrentUniqueItem(IDCode) != null )removeUI(getCurrentUniqueItem(IDCode).getID());
			throw se;
		}catch (Exception e) {ExceptionHandlerServer.handle(e); return null;}
	}

	private boolean isValidStatusPackContainingScannedItem(Transaction trans, UniqueItem scannedUI, String IDCode) {
		try {
			// With no item returned, the ID falls back to the one cached for the IDCode, or -1
			// when nothing is cached.
			return pdUniqueORPack.validateUIStatusIfUIIsPackContent(trans, (scannedUI == null ? (getCurrentUniqueItem(IDCode) != null? getCurrentUniqueItem(IDCode).getID(): -1L) : scannedUI.getID()));
		} catch (Exception ex) {
			// Any error during validation counts as an invalid status, so a failing check rejects
			// the scan instead of letting it through.
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
		}
		return false;
	}

	/**
	 * It checks if the contents of the pack are uniquely coded or lotnumber required: if it is the scan is not allowed !
	 */
	protected UniqueItem getUniqueItemForQuickAssembleORPackScanFirst(Transaction trans, long businessUnitID, String IDCode) throws ServerArchipelException, ScanException {
		UniqueItem uniqueItem = getUniqueItemForAssembleORPackScan(trans, businessUnitID, IDCode);
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("productID", 1, Long.valueOf(uniqueItem.getProduct().getID()), 9);
		sc.addCondition("uniqueItemID", 1, Long.valueOf(uniqueItem.getID()), 9);
		ArrayList contents = pdPackContents.getCollectionForAssembleOrPack(trans, sc);
		if (contents != null && contents.size() > 0) {
			Iterator it = contents.iterator();
			PackContents pc = null;
			while (it.hasNext()) {
				pc = (PackContents) it.next();
				if (pc.isUniquelyCoded() || pc.getProduct().isLotNumberRequired()) {
					throw new ServerArchipelException(res.getString("msgUniqueContentsOrLotNumber"), res.getString("msgUniqueContentsOrLotNumber"));
				}
			}
		}
		return uniqueItem;
	}

	protected UniqueItem getUniqueItemForAssembleORPackScan(Transaction trans, long businessUnitID, String IDCode) throws ServerArchipelException, ScanException {

		UniqueItem uniqueItem = null;
		uniqueItem = getUniqueItemByIDCode(trans, businessUnitID, IDCode, false);
		// The product is loaded here because the quick-assemble check reads product flags from the
		// pack contents.
		pdProduct.loadInfo(trans, uniqueItem.getProduct());
		return uniqueItem;
	}

	public UniqueItemScanInfo getUniqueItemInfoForScanQuickAssembleORS(Transaction trans, String IDCode, UniqueItemScanInfo uisiFirst, int scanType, boolean sameIDCode) throws ServerArchipelException, ScanException {
        try {
			// When the same IDCode is scanned again, no new lookup is done and the item passed on
			// is null.
			UniqueItem ui = (sameIDCode ? null : getUniqueItemForScan(trans, IDCode, session.getCurrentBusinessUnit().getID(), scanType));

			UniqueItemScanInfo uisi = new UniqueItemScanInfo();

			// Only scan type 31 produces scan info. Any other type returns null, after the lookup
			// above has already run.
			if (scanType != 31) {
                return null;
			}
            fromUniqueItemToQuickAssembleORPackScanInfo (trans, IDCode, ui, uisiFirst, uisi, scanType, sameIDCode);
			return uisi;
        } catch (ScanException se) { throw se;
        } catch (Exception e) {ExceptionHandlerServer.handle(e); return null; }
	}

	protected UniqueItem getUniqueItemAssignChipScan(Transaction trans, long businessUnitID, String IDCode) throws ServerArchipelException, ScanException {
	 
		 
		UniqueItem uniqueItem = null;
        uniqueItem = getUniqueItemByIDCode(trans, businessUnitID, IDCode, true);

		pdStatus.loadInfo(trans, uniqueItem.getStatus());
		// Only items whose status code is "20" or "30" may have a chip assigned. The error shows
		// the status description in the session language and falls back to the raw code.
		if (!uniqueItem.getStatus().getCode().equals("20") && !uniqueItem.getStatus().getCode().equals("30")) {
			String statusDesc = uniqueItem.getStatus().getCode();
			if (uniqueItem.getStatus().getDescription(session.getCurrentLanguage()) != null && uniqueItem.getStatus().getDescription(session.getCurrentLanguage()).getDescription() != null) {
				statusDesc = uniqueItem.getStatus().getDescription(session.getCurrentLanguage()).getDescription();
			}
			throw new ScanException(res.getString("msgStatusIs")+" "+ statusDesc);
		}

        // reject items whose primary and secondary IDs do not fit the configured assign-chip mode
		int mode = 0;
		// A failure to read the mode is handled and mode stays 0, and mode 0 skips both ID checks
		// below.
		try {
			mode = pdUniqueIdConfiguration.getModeForAssignChipScan(trans, session.getCurrentBusinessUnit().getID(), 1);
		} catch (Exception e) {ExceptionHandlerServer.handle(e);}
		// Mode 1 requires a secondary ID equal to the primary one. Mode 2 only rejects a secondary
		// ID that is present and differs, so a missing secondary ID passes.
		if ((mode == 1 && (uniqueItem.getSecondaryID() == null || !uniqueItem.getPrimaryID().equals(uniqueItem.getSecondaryID())))
				|| (mode == 2 && uniqueItem.getSecondaryID() != null && !uniqueItem.getPrimaryID().equals(uniqueItem.getSecondaryID()))) {
				throw new ScanException(res.getString("msgAlreadyHaveDifferentPrimaryID"));
		}
		UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
		pdUniqueItemFixedInfo.loadInfo(trans, uif);
		if (uif.getIssuedByWorkOrder() != null) {
			pdWorkOrder.loadInfo(trans, uif.getIssuedByWorkOrder());
		}
		uniqueItem.setUniqueItemFixedInfo(uif);
		if (uniqueItem instanceof UniqueItemNonPool) {
			pdWearerEmployment.loadRelatedInfo(trans, ((UniqueItemNonPool) uniqueItem).getWearerEmployment());
		} else if (((UniqueItemPool) uniqueItem).getDistributionPoint() != null){
			pdDistributionPoint.loadRelatedInfo(trans, ((UniqueItemPool) uniqueItem).getDistributionPoint());
		}else if (uniqueItem.getLastDistributionPoint() != null){
			pdDistributionPoint.loadRelatedInfo(trans, uniqueItem.getLastDistributionPoint());
		}
		pdProduct.loadInfo(trans, uniqueItem.getProduct());
        pdSizeDefinition.loadInfo(trans, uniqueItem.getSizeDefinition());
		pdStay.loadInfo(trans, uniqueItem.getStay());
		addUI(uniqueItem);
		return uniqueItem;

	 
	}

    /**
	 * Relinks the outstanding delivery scans of the given route control to the
	 * route controls of the planned out routes of their unique items.
	 */
    public void relinkOutStandingDelScans(Transaction trans, RouteControl rc) throws ServerArchipelException
	{
        try {
            ArrayList scans = pdDeliveryScan.getOutstandingRecordsForRouteControl(trans, rc.getID());
            // A null or empty result means there is nothing to relink.
            if (scans == null || scans.size() == 0) return;
            Iterator it = scans.iterator();
            DeliveryScan ds = null;
            long prevCustID = -1;
            java.sql.Date date = new java.sql.Date(System.currentTimeMillis());
			Route lastInRoute = null;
			java.sql.Date lastInDate = null;
			RouteStop routeStop = null;
            ArrayList routeStops = null;
            ArrayList allRouteStops = null;
            long prevDipID = -1;
            UniqueItem uniqueItem = null;
			ArrayList garmDelDays = null;
			ArrayList linenDelDays = null;
			ArrayList outRouteControls = null;
            ProductListPerCustomer plpc = null;
			while (it.hasNext()) {
				ds = (DeliveryScan) it.next();
				// Delivery days, garment route stops and, for scans without a route stop, the last
				// in-route are fetched only when the customer changes. The loop therefore relies
				// on scans being grouped by customer.
				if (prevCustID == -1 || prevCustID != ds.getCustomerLink().getID()) {
					garmDelDays = pdCustomer.getAllDeliveryDays(trans, ds.getCustomerLink().getID(), 2);
					linenDelDays = pdCustomer.getAllDeliveryDays(trans, ds.getCustomerLink().getID(), 1);
					routeStops = pdRouteStop.getRouteStopForCustomerForGarments(trans, ds.getCustomerLink().getID(), -2);
					if (ds.getRouteStop() == null) {
						ArrayList al = pdRoute.getLastInRouteAndRouteStopAndDateOfCustomer (trans, ds.getCustomerLink().getID(), date, ds.getProductLink().getProduct().getTypeOfMerchandise(), ds.getDeliveryPointLink().getID());
						lastInRoute = (Route) al.get(0);
						lastInDate = (java.sql.Date) al.get(1);
						routeStop = (RouteStop) al.get(2);
					}
					prevCustID = ds.getCustomerLink().getID();
				}
				// The delivery-point route stops are merged with the customer-wide list fetched
				// above, so the customer block must run first.
				if (prevDipID == -1 || prevDipID != ds.getDeliveryPointLink().getID()) {
					allRouteStops = pdRouteStop.getRouteStopForCustomerForGarments(trans, ds.getCustomerLink().getID(), ds.getDeliveryPointLink().getID());
					allRouteStops.addAll(routeStops);
					prevDipID = ds.getDeliveryPointLink().getID();
				}
                uniqueItem = new UniqueItemNonPool (ds.getUniqueItemLink().getID());
				pdUniqueItem.loadInfo(trans, uniqueItem);
				if (uniqueItem.getBusinessUnit() != null) {
					long plantID = pdBusinessUnit.getPlantIdForBusinessUnitId(trans, uniqueItem.getBusinessUnit().getID());
					uniqueItem.getBusinessUnit().setPlant(new Plant(plantID));
				}

				// Only items whose pool flag is 2 are relinked; all other scans keep their route
				// control untouched.
				if (uniqueItem.getPoolItem() != 2) {
					continue;
				}
				UniqueItemFixedInfo uif = new UniqueItemFixedInfo (uniqueItem.getID());
				pdUniqueItemFixedInfo.loadInfo(trans, uif);
				uniqueItem.setUniqueItemFixedInfo(uif);
				UniqueItemRoute uir = new UniqueItemRoute (uniqueItem.getID());
				try {
					pdUniqueItemRoute.loadInfo(trans, uir, false);
					// Scans without a route stop use the customer's last in-route from the lookup;
					// the others use the route and driving date of the given route control.
					if (ds.getRouteStop() == null){ 						
						uir.setLastInRoute(lastInRoute);
						uir.setLastInDate(lastInDate);
					}else{
						uir.setLastInRoute(ds.getRouteControl().getRoute());
						uir.setLastInDate(rc.getDrivingDate());
					}
					uniqueItem.setUniqueItemRoute(uir);
					if (uir.getLastInRoute() != null ) {
						pdRoute.loadInfo(trans, uir.getLastInRoute());
					}
				} catch (Exception e2) {
					uniqueItem.setUniqueItemRoute(null);
				}
				pdUniqueItemNonPool.loadInfo(trans, (UniqueItemNonPool) uniqueItem);

				pdWearerEmployment.loadRelatedInfo(trans,((UniqueItemNonPool) uniqueItem).getWearerEmployment());
				((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDeliveryPoint().setID(ds.getDeliveryPointLink().getID());

				if (uniqueItem.getCustomer() != null) {
					uniqueItem.getCustomer().setGarmentDeliveryDays(garmDelDays);
					uniqueItem.getCustomer().setLinenDeliveryDays(linenDelDays);
				}
                 
				// plpc is only reassigned when a customer is present, so an item without a
				// customer keeps the previous item's value.
				if (uniqueItem.getCustomer() != null)
					plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, rc.getDrivingDate(), uniqueItem.getCustomer().getID(), uniqueItem.getProduct().getID(),uniqueItem.getSizeDefinition().getID(),uniqueItem.getFinishingMethod().getID());

				if (plpc != null) {
					if (plpc.getDelayedEvenExchange() != 0) {
						uniqueItem.getCustomer().setReturnGarments(plpc.getDelayedEvenExchange());
					}
				}
				if (ds.getRouteStop() != null) pdRouteStop.loadInfo(trans, ds.getRouteStop());
                fillPlannedOutRoute(trans, (UniqueItemNonPool) uniqueItem, ds.getRouteStop() == null? routeStop:ds.getRouteStop(), uniqueItem.getCustomer(), rc.getDrivingDate(), plpc);
				if (uniqueItem.getUniqueItemRoute() == null) continue;
				if (outRouteControls == null) outRouteControls = new ArrayList();
				boolean found = false;
				RouteControl rco = null;

				Iterator itr = outRouteControls.iterator();
				// Reuses a route control already collected for the same planned out date and
				// route. This list is never added to, so every scan that reaches here goes through
				// creation.
				while (itr.hasNext() && !found) {
					rco = (RouteControl) itr.next();
                    if(ABSUtil.compareSQLDates(rco.getDrivingDate(),uniqueItem.getUniqueItemRoute().getPlannedOutDate()) == 0 && uniqueItem.getUniqueItemRoute().getPlannedOutRoute().getID() == rco.getRoute().getID()) {
						found = true;
					}
				}
				if (found) { ds.setRouteControl(rco); }
				if (!found) {
					// A route control is created only when both the planned out route and date are
					// set; otherwise the scan is unlinked by setting its route control to null.
					if (uniqueItem.getUniqueItemRoute() != null && uniqueItem.getUniqueItemRoute().getPlannedOutRoute() != null && uniqueItem.getUniqueItemRoute().getPlannedOutDate() != null) {
							   Plant routePlant = null;
							   // A route plant is only resolved when internal processing is
							   // checked, and then from the cached plant if its ID is positive, or
							   // else by a lookup.
							   if (checkForInternalProcessingBU && uniqueItem.getPoolItem() != 3) {
								   if (uniqueItem.getBusinessUnit().getPlant() != null && uniqueItem.getBusinessUnit().getPlant().getID() > 0) {
										routePlant = uniqueItem.getBusinessUnit().getPlant();
								   }else{
									   long idPlant = pdPlant.getPlantForBusinessUnit(trans, uniqueItem.getBusinessUnit().getID());
 									   routePlant = new Plant(idPlant);
								   }
								}

								createRouteControl(trans, uniqueItem.getUniqueItemRoute().getPlannedOutRoute(), uniqueItem.getUniqueItemRoute().getPlannedOutDate(), routePlant);

						   // The route control is read back after creation so the scan links to
						   // the stored record for that route and date.
						   ds.setRouteControl((RouteControl) pdRouteControl.getRouteControlForRouteAndDate(trans, uniqueItem.getUniqueItemRoute().getPlannedOutRoute().getID(), uniqueItem.getUniqueItemRoute().getPlannedOutDate()));

					} else ds.setRouteControl(null);
				}
				// Only the route-control link of the scan is written back.
				pdDeliveryScan.updateRouteControlOnly(trans, ds);
			}
		} catch(Exception e) {ExceptionHandlerServer.handleWithLogOnly(e, "Error");}
	}

}
