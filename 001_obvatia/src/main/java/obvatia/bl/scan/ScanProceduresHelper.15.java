package obvatia.bl.scan;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.util.ArrayList;
import java.util.Date;

//
// ********************************************************************
// Procedures for Scanning processes
// ********************************************************************
//
public class ScanProceduresHelper extends GenericScanProcedures {
	//
	// ********************************************************************
	// Helper procedure for the CHECK POINT Scan
	// ********************************************************************
	//
	protected UniqueItem getUniqueItemForCheckPointScan(Transaction trans, long businessUnitID
			, String IDCode) throws ServerArchipelException, ScanException
	{
		
		UniqueItem uniqueItem = getUniqueItemByIDCodeCheckForORBU(trans, businessUnitID, IDCode, true, true);
		
		int deliveryDetermination = getDeliveryDetermination();
		// Load the info for uniqueitem
		pdStatus.loadInfo(trans, uniqueItem.getStatus());
		// Item should have status 20=IN STOCK or 30=DAMAGED - PENDING or Loss
		if (!uniqueItem.getStatus().equals(getStatus("20")) 
				&& !uniqueItem.getStatus().equals(getStatus("30"))
				&& !uniqueItem.getStatus().equals(getStatus("70")) && uniqueItem.getPoolItem() != 3) {
			throw new ScanException(res.getString("msgUniqueItemIs") + " " + 
					uniqueItem.getStatus().getFactoryDescription());
		}
		if (uniqueItem instanceof UniqueItemPool) {
			// A pool item without a current distribution point whose stay number is 30 is taken to
			// be already scanned in.
			if (((UniqueItemPool)uniqueItem).getDistributionPoint() == null 
				&& uniqueItem.getStay().getStayNr() == 30) {
				throw new ScanException(res.getString("msgAlreadyScanIn"));
			}
			
			
			if (((UniqueItemPool)uniqueItem).getDistributionPoint() != null) {
				pdDistributionPoint.loadRelatedInfo(trans, 
						((UniqueItemPool)uniqueItem).getDistributionPoint());
			} else {
				//Pool: without a current Distribution Point, load information about the Last Distribution Point and 
				// its Department.
				if (((UniqueItemPool)uniqueItem).getLastDistributionPoint() != null) {
					// The last distribution point and its department are loaded and set as the
					// current one, so later steps see a distribution point for pool items that
					// have none.
					DistributionPoint dip = ((UniqueItemPool)uniqueItem).getLastDistributionPoint();
					pdDistributionPoint.loadRelatedInfo(trans, dip);
					pdDistributionPoint.loadDepartmentInfo(trans, dip);
					Department dep = dip.getDepartment();
					pdDepartment.load(trans, dep);
					dip.setDepartment(dep);
					((UniqueItemPool)uniqueItem).setDistributionPoint(dip);
				}
			}
		} else {
			if (uniqueItem instanceof UniqueItemNonPool) {
				pdWearerEmployment.loadRelatedInfo(trans,
						((UniqueItemNonPool)uniqueItem).getWearerEmployment());
			}
		}

		
		if (uniqueItem.getPoolItem() == 3) {						
			
			// A pack is assumed to be a UniqueItemPool here; status 50 with no current
			// distribution point means it was used but never delivered.
			if (uniqueItem.getStatus().getCode().equals("50") && ((UniqueItemPool)uniqueItem).getDistributionPoint() == null){
				throw new ScanException(res.getString("msgPackIsUsedButNotDelivered"));
			}
			
			if (!uniqueItem.getStatus().getCode().equals("40") && !uniqueItem.getStatus().getCode().equals("50")){
				throw new ScanException(res.getString("msgStatusOfPackIs") + 
						(uniqueItem.getStatus().getDescription(session.getCurrentLanguage())!=null?uniqueItem.getStatus().getDescription(session.getCurrentLanguage()).getDescription():""));
			}
			if (uniqueItem.getStay().getStayNr() == 50) {
				throw new ScanException(res.getString("msgPackAlreadyScannedIn"));
			}   
		}

		WearerInventory wi = null;
		if (uniqueItem instanceof UniqueItemNonPool) {
			wi = pdWearerInventory.loadInfoOutscanWearerInventory(trans,
					((UniqueItemNonPool)uniqueItem).getWearerEmployment().getID(),
					uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(),
					uniqueItem.getFinishingMethod() == null ? 0 : uniqueItem.getFinishingMethod().getID());
		}
		
		// Handle the flags "Return to stock when on name"
		// and Decrease Maximum Inventory.
		checkoutAutomaticFlagReturnToStockDecreaseMaxInv(trans, uniqueItem, wi, true, null);
		
		//Load the Stay for uniqueItem
		pdStay.loadInfo(trans, uniqueItem.getStay());
		//Load Fixed info for uniqueItem
		uniqueItem.setUniqueItemFixedInfo(
				new UniqueItemFixedInfo(uniqueItem.getID()));
		pdUniqueItemFixedInfo.loadInfo(trans, uniqueItem.getUniqueItemFixedInfo());
		//Load the Properties of Product
		pdProduct.loadInfo(trans, uniqueItem.getProduct());
		// A model product without its own image shows its parent product's image.
		if (uniqueItem.getProduct().getImage() == null 
				&& uniqueItem.getProduct().isModel()) {
			pdProduct.loadInfo(trans, uniqueItem.getProduct().getParentProduct());
			uniqueItem.getProduct().setImage(uniqueItem.getProduct().getParentProduct().getImage());
		}

		// load UniqueItemRoute:
		uniqueItem.setUniqueItemRoute(new UniqueItemRoute(uniqueItem.getID()));
		// Failures while loading the route are swallowed, so the item continues with an empty
		// UniqueItemRoute and no planned out route.
		try {
			pdUniqueItemRoute.loadInfo(trans,uniqueItem.getUniqueItemRoute(),false);
			
			// Load Planned Out Route info:
			if (uniqueItem.getUniqueItemRoute().getPlannedOutRoute() != null) {
				pdRoute.loadInfo(trans, uniqueItem.getUniqueItemRoute().getPlannedOutRoute());
			}
		} catch (Exception e){}
		
		// This list is never filled in this method.
		ArrayList routeStops = null;
		if (uniqueItem.getCustomer() != null) {
			uniqueItem.getCustomer().setGarmentDeliveryDays(
					pdCustomer.getAllDeliveryDays(trans, uniqueItem.getCustomer().getID(), 
							2));
			uniqueItem.getCustomer().setLinenDeliveryDays(
					pdCustomer.getAllDeliveryDays(trans, uniqueItem.getCustomer().getID(), 
							1));
			// Packs are reassigned to the business unit that processes their product group for
			// this customer.
			if (uniqueItem.getPoolItem() == 3){
				BusinessUnit bu = this.pdProduct.getProcessingBUByProductGroup(trans,uniqueItem.getProduct().getID(), uniqueItem.getCustomer().getID());
				this.pdBusinessUnit.load(trans, bu);
				uniqueItem.setBusinessUnit(bu);
			}
			
		}

		// Make Instance of UniqueItemRoute if null
		if (uniqueItem.getUniqueItemRoute() == null) {
			//UniqueItemRoute does not exist yet!
			uniqueItem.setUniqueItemRoute(new UniqueItemRoute(uniqueItem.getID()));
		}

		
		// if deliveryDetermination is 0=BASIC (with routing) then always 
		// refresh Planned out route of uniqueitem here based on newly entered scan info
		if (deliveryDetermination == 0) {
			// With delivery determination 0, the planned out route is refreshed from the current
			// scan info before the empty-route check below.
			fillInRoute(trans, uniqueItem);
		} 	
		
		
		ProductListPerCustomer plpc = null;
		
		if (uniqueItem.getCustomer() != null){
			// The finishing method is dereferenced without a null check here, unlike the wearer
			// inventory lookup above, which passes 0 when it is null.
			plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, new java.sql.Date(System.currentTimeMillis()),
					uniqueItem.getCustomer().getID(), uniqueItem.getProduct().getID(),
					uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID());
		}
		
		Date scanDate = new Date();
		
		// A non-zero delayed even exchange on the product list overrides the customer's return
		// garments value for this item.
		if (plpc != null) {
			if (plpc.getDelayedEvenExchange() != 0)
				uniqueItem.getCustomer().setReturnGarments(plpc.getDelayedEvenExchange());
		}
		
		// Only resolve a planned out route when none was loaded or filled in above; a route
		// already present is kept as is.
		if (uniqueItem.getUniqueItemRoute() == null || 
				uniqueItem.getUniqueItemRoute().getPlannedOutRoute() == null) {
			//****************************************************************
			//** with tour list	-> Resolve planned out date and planned out route/stop
			//****************************************************************
			if (deliveryDetermination == 0) {
				determineAndFillRoute(trans, uniqueItem, false, scanDate, plpc );
			} else if (deliveryDetermination == 1) {
				//check first in-scan after an out-scan or out-scan after 
				//an in-scan for an item with Name On
				java.sql.Date lastOutDate = uniqueItem.getUniqueItemRoute().getLastOutDate();
				java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis()); 
				// Reuse the last out-scan's date, stop and route only when no planned out date
				// exists yet and that last out date is today or later; otherwise a fresh delivery
				// date is determined.
				if (uniqueItem.getUniqueItemRoute().getPlannedOutDate() == null 
						&& lastOutDate != null
						&& ABSUtil.compareSQLDates(lastOutDate, currentDate) >= 0) {
					uniqueItem.getUniqueItemRoute().setPlannedOutDate(uniqueItem.getUniqueItemRoute().getLastOutDate());
					uniqueItem.getUniqueItemRoute().setPlannedOutStop(uniqueItem.getUniqueItemRoute().getLastOutStop());
					uniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueItem.getUniqueItemRoute().getLastOutRoute());
					if (uniqueItem.getUniqueItemRoute().getPlannedOutRoute() != null) {
						pdRoute.loadInfo(trans, uniqueItem.getUniqueItemRoute().getPlannedOutRoute());
					}
				} else {
					determineDeliveryDateInscan(trans, uniqueItem, scanDate, plpc);
				}
			}
			
		}
		// Non-pool items without a planned delivery date take the planned out date of their route.
		if (!(uniqueItem instanceof UniqueItemPool)){
			if (uniqueItem.getPlannedDeliveryDate() == null && uniqueItem.getUniqueItemRoute() != null){
				uniqueItem.setPlannedDeliveryDate(uniqueItem.getUniqueItemRoute().getPlannedOutDate());
			}
		}
		//Fill out list of flags valid for the current scanning dialog
		buildFlagsList(trans, uniqueItem, flagOptionsPerDialog.get("CheckPointScan"));
		
		// Must run last so the BNL details are added to the fully loaded item.
		pdUniqueItem.loadDetailsForBNL(trans, uniqueItem);
	    	
		return uniqueItem;
	}

	//
	// ********************************************************************
	// Helper function for the DEPOSIT STOCK Scan
	// ********************************************************************
	protected UniqueItem getUniqueItemForDepositStockScan(Transaction trans, long businessUnitID
	, String IDCode) throws ServerArchipelException, ScanException
	{
		
		UniqueItem uniqueItem = getUniqueItemByIDCode(trans, businessUnitID, IDCode, true);
		
		// Load the info for uniqueitem
		pdStatus.loadInfo(trans, uniqueItem.getStatus());
		// Item should have status 20=IN STOCK
		if (uniqueItem instanceof UniqueItemNonPool 
			&& !uniqueItem.getStatus().equals(getStatus("20"))) {
			throw new ScanException(res.getString("msgUniqueItemIs") + " " + 
				uniqueItem.getStatus().getFactoryDescription());
		}
		// Plant setting: 0 allows only personal items, 1 also accepts pool items that have an OR
		// pack and a BU deposit location.
		int ssAllowDepositStockPool = 
				AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),
						"ALLOWDEPOSITSTOCKPOOL");
		
		// Normal Deposit stock
		if (ssAllowDepositStockPool == 0) {
			if (!(uniqueItem instanceof UniqueItemNonPool)) {
				throw new ScanException(res.getString("msgUniqueItemNotPers"));
			}
			pdWearerEmployment.loadRelatedInfo(trans,
				((UniqueItemNonPool)uniqueItem).getWearerEmployment());
		} 
		// Deposit stock that also accepts pool items
		if (ssAllowDepositStockPool == 1) {
			if (uniqueItem instanceof UniqueItemNonPool) {
				pdWearerEmployment.loadRelatedInfo(trans,
					((UniqueItemNonPool)uniqueItem).getWearerEmployment());
			} else {
				//controleren of de Pool Garmenten een OR Pack hebben
				if (!pdProductORPack.existsORPackForUniqueItem(trans, uniqueItem.getID())) {
					throw new ScanException(res.getString("msgORUniqueItemNotPers"));
				}
				//controleren of er een Deposit Stock Location voor de BU bestaat
				String depositStockLocation = pdBusinessUnit.getDepositStockLocationForBU(trans, 
												session.getCurrentBusinessUnit().getID());
				if (depositStockLocation == null) {
					throw new ScanException(res.getString("msgBUDepositLocationNotDef"));
				}
			}
		}
		//Nakijken of deze KLANT deposit stock wel toelaat
		if (uniqueItem instanceof UniqueItemNonPool 
			&& !((UniqueItemNonPool)uniqueItem).getWearerEmployment().getWearer().
			getCustomer().isDepositStockAllowed()) {
			throw new ScanException(res.getString("msgCustNotAllowDepSt"));
		}
		//Nakijken of het produkt wel toelaat om op deposit stock te zetten
		if (uniqueItem instanceof UniqueItemNonPool) {
			ProductListPerCustomer plpc = null;
			try {
				plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, 
						new java.sql.Date(System.currentTimeMillis()),
						uniqueItem.getCustomer().getID(), uniqueItem.getProduct().getID(),
						uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID());
			} catch (Exception ex) {
				throw new ScanException(res.getString("msgPLPCNotF"));
			}
			if (plpc == null) {
				throw new ScanException(res.getString("msgPLPCNotF"));
			}			
			if (!plpc.isDepositStockAllowed()) {
				throw new ScanException(res.getString("msgProdNotAllowDepSt"));
			}
			((UniqueItemNonPool)uniqueItem).setDepositStockLocation(plpc.getDepositStockLocation());
		}
		
		//Get DISTRIBUTION POINT info for uniqueItem
		if (uniqueItem.getPoolItem() == 1){
			if (((UniqueItemPool)uniqueItem).getDistributionPoint() != null) {
				pdDistributionPoint.loadRelatedInfo(trans, 
						((UniqueItemPool)uniqueItem).getDistributionPoint());
				//Load Department info for DistributionPoint
				pdDistributionPoint.loadDepartmentInfo(trans, 
						((UniqueItemPool)uniqueItem).getDistributionPoint());				
			}else{
					// A new DistributionPoint with the same ID is loaded, so the loaded fields
					// other than the department are not copied onto the item's own last
					// distribution point.
					DistributionPoint dip = null;
					if (((UniqueItemPool)uniqueItem).getLastDistributionPoint() != null) {
						dip = new DistributionPoint(
								((UniqueItemPool)uniqueItem).getLastDistributionPoint().getID());	
					}
					if (dip != null){
						pdDistributionPoint.loadInfo(trans, dip);
						//Load Department info for DistributionPoint
						pdDistributionPoint.loadDepartmentInfo(trans, dip);
						Department dep = dip.getDepartment();
						//Fill out other fields for department
						pdDepartment.load(trans, dep);
						//Add Department to DistributionPoint
						((UniqueItemPool)uniqueItem).getLastDistributionPoint().setDepartment(dep);
					}
				}
		}
		//Load the Stay for uniqueItem
		pdStay.loadInfo(trans, uniqueItem.getStay());
		//Load Fixed info for uniqueItem
		uniqueItem.setUniqueItemFixedInfo(
				new UniqueItemFixedInfo(uniqueItem.getID()));
		pdUniqueItemFixedInfo.loadInfo(trans, uniqueItem.getUniqueItemFixedInfo());
		//Load the Properties of Product
		pdProduct.loadInfo(trans, uniqueItem.getProduct());
		
		// load UniqueItemRoute:
		uniqueItem.setUniqueItemRoute(new UniqueItemRoute(uniqueItem.getID()));
		// Route load failures are swallowed; the item keeps an empty UniqueItemRoute.
		try {
			pdUniqueItemRoute.loadInfo(trans,uniqueItem.getUniqueItemRoute(),false);
		} catch (Exception e){}
		
		//Fill out list of flags valid for the current scanning dialog
		buildFlagsList(trans, uniqueItem, flagOptionsPerDialog.get("DepositStockScan"));
		
		return uniqueItem;
	}

	//
	// ********************************************************************
	// Helper function for the LATE SCAN dialog
	// ********************************************************************
	protected UniqueItem getUniqueItemForLateScan(Transaction trans, long businessUnitID,
			String IDCode) throws ServerArchipelException, ScanException
	{
		boolean scanByRoute = isScanByRoute();
		
		UniqueItem uniqueItem = getUniqueItemByIDCode(trans, businessUnitID, IDCode, true);

		UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
		pdUniqueItemFixedInfo.loadInfo(trans, uif);
		uniqueItem.setUniqueItemFixedInfo(uif);

		pdStatus.loadInfo(trans, uniqueItem.getStatus());
		// Item should have status 20=IN STOCK
		if (!uniqueItem.getStatus().equals(getStatus("20"))) {
			throw new ScanException(res.getString("msgItem_is_not_in"));
		}
		pdStay.loadInfo(trans, uniqueItem.getStay());
		
		// Only Pack and NonePool goods are allowed
		
		if (uniqueItem.getPoolItem() == 1){
			throw new ScanException(res.getString("msgScan_not_accepted"));
		}
		
		pdWearerEmployment.loadRelatedInfo(trans,
				((UniqueItemNonPool)uniqueItem).getWearerEmployment());
		pdProduct.loadInfo(trans, uniqueItem.getProduct());
		
		if (scanByRoute) {
			UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());
			// On a load failure the route is dropped and recreated with ID 0 further down.
			try {
				pdUniqueItemRoute.loadInfo(trans, uir, false);
				uniqueItem.setUniqueItemRoute(uir);
			} catch (Exception e) {
				uniqueItem.setUniqueItemRoute(null);
			}
	
			//Get (1) Last Outgoing Date and (2) Last Outgoing Route of the UniqueItem
			//which we'll scan out now
			// ******************************************************************************************
			// ********************** Here is determined WHERE the uniqueItems are going next ***********
			// *********** 1) Last OUTGOING ROUTE		2) Last OUTGOING ROUTE DATE ********************
			// ******************************************************************************************
			DeliveryPoint delPoint = ((UniqueItemNonPool)uniqueItem).getWearerEmployment().getDeliveryPoint();
			ArrayList infoRoute = null;
			// Errors are only passed to the exception handler; the scan then continues as if the
			// tour list were empty.
			try {
				infoRoute = deliveryService.getFirstRouteForGarmentsFromToday(trans,
					uniqueItem.getCustomer().getID(), (delPoint == null) ? -1 : delPoint.getID());
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
			Route outgoingRoute;
			java.sql.Date routeDate;
			// The result holds the first RouteStop at index 0 and its java.sql.Date at index 1.
			if (infoRoute != null) {
				RouteStop rs = (RouteStop)infoRoute.get(0);
				outgoingRoute = rs.getRoute();
				routeDate = (java.sql.Date)infoRoute.get(1);
			}
			else {
				//tour list is empty
				outgoingRoute = null;
				// With no tour found, the last out route is cleared and the last out date becomes
				// today.
				routeDate = new java.sql.Date(System.currentTimeMillis());
			}
			
			// *******************************************************************************************
			// UPDATE : last route date
			// *******************************************************************************************
			if (uniqueItem.getUniqueItemRoute() == null){
				// Created with ID 0 rather than the item ID when no route could be loaded.
				uir = new UniqueItemRoute(0);
				uniqueItem.setUniqueItemRoute(uir);
			}
			uniqueItem.getUniqueItemRoute().setLastOutRoute(outgoingRoute);
			uniqueItem.getUniqueItemRoute().setLastOutDate(routeDate); 
		} 
		
		//Fill out list of flags valid for the current scanning dialog
		buildFlagsList(trans, uniqueItem, flagOptionsPerDialog.get("OutScan"));
		
		return uniqueItem;
	}


}
