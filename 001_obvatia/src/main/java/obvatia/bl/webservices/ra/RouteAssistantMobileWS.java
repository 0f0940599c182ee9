/*
 * Serves the mobile route assistant's web service calls for a plant: a full download of routes,
 * stops, invoices and reference data, an upload of transactions from the device, and a call that
 * marks downloaded routes as exported. downloadAllData must run exportAllRoutesData before the
 * customer, container and garment exports, because that call fills routeControlList,
 * allStopsForAllRoutes, minRouteDate and currentRouteControl_Id, which the later steps read.
 * uploadRouteData sorts incoming TransactionDTOs into groups by type number and hands each group
 * to a processor in a fixed order, inside one database transaction that is committed once. Stop
 * transactions are stored as RouteTransaction rows with process status 0, then reread, applied and
 * set to 2.
 */
package obvatia.bl.webservices.ra;
import obvatia.bl.Version;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryPointOpeningHour;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dto.ra.BusinessHoursDTO;
import obvatia.dto.ra.ContactDTO;
import obvatia.dto.ra.ContactPersonDTO;
import obvatia.dto.ra.DistributionPointDTO;
import obvatia.dto.ra.MobileDeviceDataDTO;
import obvatia.dto.ra.ReliefDriverDTO;
import obvatia.dto.ra.RouteDTO;
import obvatia.dto.ra.SafetyDTO;
import obvatia.dto.ra.StopDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebServicesException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.billing.ARAgingControlDTO;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.DeliverySignature;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.ReasonCode;
import obvatia.dto.ra.InvoiceDTO;
import obvatia.dto.ra.InvoiceLineDTO;
import obvatia.dto.ra.ReasonCodeDTO;
import obvatia.dto.ra.StopDataDTO;
import obvatia.util.SelectionCriteria;
import obvatia.bl.billing.CustomerSpecialCharge;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.SafetyCheckPerTruck;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.delivery.DeliveryOrPickUp;
import obvatia.dto.ra.TransactionDTO;
import java.util.HashMap;
import java.util.Map;
import obvatia.bl.billing.SafetyCheckHistory;
import obvatia.bl.customer.ContactPersonFunction;
import java.util.Base64;
import obvatia.bl.applicationaccess.ContactCategory;
import obvatia.bl.applicationaccess.ContactCause;
import obvatia.bl.applicationaccess.ContactResolution;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.delivery.ContainerType;
import obvatia.bl.delivery.Status;
import obvatia.dto.ra.ContainerDTO;
import obvatia.dto.ra.ContainerTypeDTO;
import java.util.Collections;
import java.util.Comparator;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.PredefinedContactNotes;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerInventory;
import obvatia.dto.ra.ContactCategoryDTO;
import obvatia.dto.ra.ContactCauseDTO;
import obvatia.dto.ra.ContactPersonFunctionDTO;
import obvatia.dto.ra.ContactPhraseDTO;
import obvatia.dto.ra.ContactResolutionDTO;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.ReplacementRenewal;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.scan.ScanProcesses;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.garment.ReplacementRenewalProcedure;
import obvatia.bl.delivery.ContainerScan;
import obvatia.bl.garment.Stay;
import obvatia.dto.ra.DeliveryNoteDTO;
import obvatia.dto.ra.RouteDownloadedDTO;
import obvatia.util.InternalImage;

/**
 * Each public entry point calls validateRequest before it reads plant, emp or mobileDevice, and
 * closes raLog in its finally block. The fields below carry state between the steps of a single
 * download.
 */
public class RouteAssistantMobileWS extends RouteAssistantMobileBasicWS {

	public static String MIN_ANDROID_RA_SUPPORTED_VERSION = "1.00";

	/**
	 * Invoice count for the route being exported. exportAllRoutesData sets it to 0 at the start of
	 * each route, and exportAllStopsPerRoute adds the number of invoices found for each stop, so
	 * after a download it holds only the last route's total.
	 */
	public int noOfInv = 0;
	/**
	 * Per-route counters, reset to 0 by exportAllRoutesData before
	 * determineSettledAndUndeliveredStops counts into them; their values are then copied onto that
	 * route's RouteDTO.
	 */
	private int settledStops ;
	private int undeliveredStops ;
	/**
	 * Route controls selected for the device's employee by exportAllRoutesData. downloadAllData
	 * later hands the same list to the customer lookup, the garment ID export and
	 * exportAllContainerData, so those steps depend on the route export having run first.
	 */
	private List<RouteControl> routeControlList;
	/**
	 * Only appended to, once per exported route, so after the route loop it holds the stops of
	 * every route in route order; downloadAllData turns it into the stop string used by the
	 * delivery export.
	 */
	private List<Stop> allStopsForAllRoutes = new ArrayList<Stop>();
	/**
	 * Starts at the ABS maximum date and is lowered to the earliest driving date among the
	 * exported routes; for example routes driving on day 5 and day 3 leave day 3. downloadAllData
	 * passes it to the wearer export.
	 */
	protected Date minRouteDate = ABSUtil.getABSMaxDate();
	
	/**
	 * ID of the route control most recently handled by the export loop; once the loop ends it is
	 * the last route in routeControlList, and that value is passed to the wearer export.
	 */
	private long currentRouteControl_Id;
	
	
	/**
	 * Only passes the session to the base class; all request state is filled during a call.
	 */
	public RouteAssistantMobileWS(Session session) throws ServerArchipelException {
		super(session);
	}
	
	/**
	 * Builds the whole download for one device in one database transaction and returns it with
	 * error code "OK" after the commit. When the route export finds no routes, the response
	 * carries that exception's code and nothing is committed. A WebServicesException thrown
	 * elsewhere is rethrown as is, while any other exception is logged, rolled back and rethrown;
	 * in every case the finally block releases the transaction and closes raLog.
	 */
	public MobileDeviceDataDTO downloadAllData(String appVersion,
			String operationName, String mobileUser, String plantCode, 
			String mobileDeviceCode)
					throws ServerArchipelException, WebServicesException, Exception {

		Transaction trans = null;
		MobileDeviceDataDTO mobileDeviceDataResponse= new MobileDeviceDataDTO(); 
		List<Customer> custFromAllRoutesToDownload = null;
		RAMobileExportConfiguration raConfig=null;

		try {
			trans = TransactionManager.getInstance().getTransaction(session);
			
			this.mobileDeviceCode = mobileDeviceCode;
			
			validateRequest(trans,plantCode,mobileDeviceCode, mobileUser,operationName);		
			versionPDA = appVersion;
			
			// The version string is parsed as a double, so "2.5" gives 2.5 and text that is not a
			// number gives 1.0. The value goes to the config export and the garment ID export and
			// is compared with 400 before the commit.
			double raVersion=1.0;
			raVersion = getRAVersion();
		



			// Plant name and address are only sent when both the plant and its address exist;
			// otherwise those response fields stay unset.
			if(plant!=null && plant.getAddress()!=null){
				mobileDeviceDataResponse.setPlantName(plant.getName());
				mobileDeviceDataResponse.setPlantAddress(plant.getAddress().getStreet());
				mobileDeviceDataResponse.setPlantCity(plant.getAddress().getCity());
				mobileDeviceDataResponse.setPlantState(plant.getAddress().getState());
			}
			mobileDeviceDataResponse.setMobileDeviceID(mobileDevice.getID());
			mobileDeviceDataResponse.setAbssoluteVersion(Version.getInstance().getServerVersion());



			// Get user data
			SysUserProfile sysUserProfile = pdSYSUser.findSysUser(trans, mobileUser);

			
			mobileDeviceDataResponse.setSystemUserID(sysUserProfile.getID());



			writeMessage("");
			writeMessage("START downloadAllRouteData for user "+mobileUser+
					" from plant "+plantCode+" mobile device "+mobileDeviceCode);
			writeMessage("RA version: "+versionPDA);

			// Prepare config info
			writeMessage("Start loading configs", 2);

			// Configuration entries are exported for the parsed version; the unique ID
			// configurations are read with pack type argument 3.
			raConfig = new RAMobileExportConfiguration(session, getPlant(), getRaLog());
			mobileDeviceDataResponse.setConfigurationList(raConfig.exportConfigurationInfoForMobileUser(trans, raVersion));
			mobileDeviceDataResponse.setUniqueIdConfigList(pdUniqueIdConfiguration.getConfigurationsForPlantAndPackType(trans,3));


			writeMessage("End loading configs", 2);




			writeMessage("Start loading routes, stops, invoices", 2);
			List<RouteDTO> routeControlDTOList = null;
			// The route export is the only step whose WebServicesException turns into a response
			// instead of an error: with no routes it throws ERR_ROUTE_002 and the device gets an
			// otherwise empty response with that code. Returning inside try still runs the finally
			// block, so the transaction is released without a commit.
			try {
				routeControlDTOList = exportAllRoutesData(trans, mobileDeviceDataResponse);
				mobileDeviceDataResponse.setRouteList(routeControlDTOList);
			} catch (WebServicesException wex){
				mobileDeviceDataResponse.setErrorCode(wex.getErrorCode());
				return mobileDeviceDataResponse; 
			}

			// Built from the stops collected by the route export above, so it must stay after that
			// call; only the delivery export below reads it.
			String stopsPerRouteString =getStopListStringFromAllRoutesToDownload(allStopsForAllRoutes);

			writeMessage("End loading routes", 2);


			writeMessage("Start loading reason codes", 2);
			mobileDeviceDataResponse.setReasonCodesList(exportAllReasonCodesData(trans));
			writeMessage("End loading reason codes", 2);

			// Container types and containers are only sent when all three flags are on;
			// exportAllStopsPerRoute uses the same condition for packing note containers per stop.
			if (hasKNTModuleActive && hasRAContainerModule && containerRecordingActive) { 
				writeMessage("Start loading container types", 2);
				mobileDeviceDataResponse.setContainerTypeList(exportAllContainerTypesData(trans));
				mobileDeviceDataResponse.setContainerList(exportAllContainerData(trans));

				writeMessage("Start loading container types", 2);
			}

			// Categories, Causes, Resolutions and Phrases
			writeMessage("Start loading Contact Categories, Causes, Resolutions and Phrases", 2);
			mobileDeviceDataResponse.setContactResolutionsList(exportAllContactResolutionsData(trans));
			mobileDeviceDataResponse.setContactCategoriesList(exportAllContactCategoriesData(trans));
			mobileDeviceDataResponse.setContactCausesList(exportAllContactCausesData(trans));
			mobileDeviceDataResponse.setContactPhrasesList(exportAllContactPhrasesData(trans));
			writeMessage("End loading Contact Categories, Causes, Resolutions and Phrases", 2);


			writeMessage("Start loading Contact Person Functions", 2);
			mobileDeviceDataResponse.setContactPersonFunctionsList(exportAllContactPersonFunctionsData(trans));
			writeMessage("End loading Contact Person Functions", 2);




			// Receive all customers of the routes
			custFromAllRoutesToDownload = pdRouteControl.getAllCustomerForRC(trans, routeControlList);
			writeMessage("Start loading Contacts and Contact Persons", 2);

			// Contact persons, contacts and distribution points are only put on the response when
			// the list has entries; the first two export methods return null for no rows, which
			// this check also covers.
			List<ContactPersonDTO> contactPersonsList = exportAllContactPersonsData(trans,custFromAllRoutesToDownload );
			if (contactPersonsList!=null && contactPersonsList.size()>0)
				mobileDeviceDataResponse.setContactPersonList(contactPersonsList);


			List<ContactDTO> contactsDTOList = exportAllContactsData(trans,custFromAllRoutesToDownload );
			if (contactsDTOList!=null && contactsDTOList.size()>0)
				mobileDeviceDataResponse.setContactList(contactsDTOList);

			writeMessage("End loading Contacts and Contact Persons", 2);





			writeMessage("Start loading Consumption Points per Customer", 2);
			List<DistributionPointDTO> distributionPointList = exportAllDistributionPointData(trans,custFromAllRoutesToDownload );
			if (distributionPointList!=null && distributionPointList.size()>0)
				mobileDeviceDataResponse.setDistributionPointList(distributionPointList);
			writeMessage("End loading Consumption Points per Customer", 2);

			writeMessage("Start loading Delivery Points per Customer", 2);

			// Delivery points, like the lists above, are limited to the customers found on the
			// exported route controls.
			mobileDeviceDataResponse.setDeliveryPointList(pdDeliveryPoint.getAllDeliveryPointsForRA(trans, 
					custFromAllRoutesToDownload));
			
			writeMessage("End loading Delivery Points per Customer", 2);




			writeMessage("Start loading garment part", 2);
			// These garment lists are exported whether or not garment ordering is on; only the
			// wearer, locker, inventory, garment ID and flag lists below depend on that setting.
			mobileDeviceDataResponse.setTransTypeReasonList(pdRouteTransactionTypeReasonCode.getAllTransTypeReasonCodesForRA(trans));
			mobileDeviceDataResponse.setDepartmentList(pdDepartment.getAllDepartmentsForRA(trans,custFromAllRoutesToDownload));
			mobileDeviceDataResponse.setProductList(pdProduct.getAllProductsForRA(trans,custFromAllRoutesToDownload));		
			mobileDeviceDataResponse.setFinishingMethodList(pdFinishingMethod.getAllFinishingMethodsForRA(trans));
			mobileDeviceDataResponse.setSizeDefitionList(pdSizeDefinition.getAllSizesForRA(trans,custFromAllRoutesToDownload));
			mobileDeviceDataResponse.setProductSizeList(pdProductSize.getAllProductSizesForRA(trans,custFromAllRoutesToDownload));
			mobileDeviceDataResponse.setCustomerProductList(pdProductListPerCustomer.getAllCustomerPlpcForRA(trans,custFromAllRoutesToDownload,plant));
			mobileDeviceDataResponse.setEmblemTemplateList(pdEmblemTemplate.getAllEmblemTemplatesForRA(trans,custFromAllRoutesToDownload));


			if (garmentOrdering){

				RAMobileGarmentOrdering raGarmentOrdering = new RAMobileGarmentOrdering(session, getPlant(), getRaLog());

				mobileDeviceDataResponse.setWearerFunctionList(pdWearerFunction.getAllWearerFunctionsForRA(trans,custFromAllRoutesToDownload));
				mobileDeviceDataResponse.setLockerList(pdLocker.getAllLockersForRA(trans,custFromAllRoutesToDownload));
				mobileDeviceDataResponse.setStandardInventoryList(pdStandardInventory.getAllStandardInventoryForRA(trans, custFromAllRoutesToDownload));
				// Wearers are exported with the earliest driving date and the last route control
				// ID left by the route loop.
				mobileDeviceDataResponse.setWearersList(raGarmentOrdering.exportWearersAndWearerInvForRA(trans, custFromAllRoutesToDownload, minRouteDate, currentRouteControl_Id));
				mobileDeviceDataResponse.setGarmentIDList(raGarmentOrdering.fillGarmentIdDTOBasedOnRAVersion(trans, routeControlList, raVersion));
				mobileDeviceDataResponse.setFlagList(pdFlag.getAllFlagsForRA(trans));

			}
			writeMessage("End loading garment part", 2);


			// The delivery and pick-up export is driven by the stop string built from
			// allStopsForAllRoutes.
			if (getWISBasisModule()) {

				writeMessage("Start loading delivery part", 6);
				RAMobileDelivery raDeliv = new RAMobileDelivery(session, getPlant(), getRaLog());

				mobileDeviceDataResponse.setDeliveryPickUpList(raDeliv.exportDelPickUpInfo(trans,stopsPerRouteString));
				writeMessage("End loading delivery part", 6);
			}

			// Each relief driver employee of the plant becomes one ReliefDriverDTO in the same
			// order.
			if (hasReliefDriver){
				writeMessage("Start loading relief drivers", 7);
				List<Employee> employees = pdEmployee.getAllReliefDriversForExportToPDA(trans, plant);
				List<ReliefDriverDTO> reliefDrivers = new ArrayList<>();
				employees.forEach(e->reliefDrivers.add(ReliefDriverDTO.ReliefDriverMapper.convert(e)));
				mobileDeviceDataResponse.setReliefDriversList(reliefDrivers);
				writeMessage("End loading relief drivers", 7);
			}

			writeMessage("Start loading statuses", 6);
			mobileDeviceDataResponse.setStatusList(pdStatus.retrieveStatusListForRA(trans, plant));
			writeMessage("End loading statuses", 6);

			// Devices reporting a version below 400 get their route controls set to pocket PC
			// status 1 here; for 400 and above the status is left unchanged, and
			// markRoutesAsExportedToPDA sets the same status for the route IDs sent to it.
			if (raVersion < 400.0) {
				updateRouteControlsStatus(trans, routeControlDTOList);
			}

			// The device's version, its initial-load flag and load time are stored before the
			// commit, so they are written only if the whole download succeeds.
			updateMobileDevice(trans, versionPDA);
			trans.commit();
			mobileDeviceDataResponse.setErrorCode("OK");


		} catch (WebServicesException webSrvEx) {
			// A WebServicesException is rethrown without a rollback; only the general catch below
			// rolls back.
			throw webSrvEx;
		} catch (Exception ex) {
			writeError("Error downloadAllRouteData from ABSSolute ! "+ ex.getMessage(), ex);

			if (trans != null) trans.rollback();
			throw ex;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
			// The end time is logged and raLog closed even when the call failed or returned early.
			Timestamp today = new Timestamp(System.currentTimeMillis());
			writeMessage("END downloadAllRouteData "+sdftLogUS.format(today));
			if (raLog!=null)
				raLog.close();
		}


		return mobileDeviceDataResponse;
	}

	/**
	 * Parses versionPDA as a double: "3.12" gives 3.12, while null or text such as "abc" throws
	 * NumberFormatException, which is logged and gives 1.00.
	 */
	private double getRAVersion() {
		try {
			return Double.parseDouble(versionPDA);
					
		} catch (NumberFormatException nf){
			writeError("Wrong format of RA version:"+versionPDA);
			return 1.00;
		}
	}



	/**
	 * Builds one RouteDTO per route control of the device's employee and plant, with totals,
	 * expenses, start mileage, stops and due safety checks. It throws ERR_ROUTE_002 when no route
	 * control is found. As side effects it fills routeControlList, allStopsForAllRoutes,
	 * minRouteDate, currentRouteControl_Id and noOfInv, and it may update email statuses and
	 * create soil counts in the given transaction.
	 */
	public List<RouteDTO> exportAllRoutesData(Transaction trans, MobileDeviceDataDTO mobileDeviceDataDTO) throws WebServicesException,Exception{


		List<RouteDTO> routeDTOList = null;


		routeControlList = pdRouteControl.getRouteControlforPDA(trans,
				emp.getEmployeeNumber(), plant.getID());



		// A null or empty list ends the download with ERR_ROUTE_002; when mobileDevice is null the
		// log shows -1 as the device code.
		if (routeControlList == null || routeControlList.size() == 0) {
			writeMessage("No new information to download to PDA with code "
					+ (mobileDevice!=null?mobileDevice.getCode():-1) +
					" for employee number " + emp.getEmployeeNumber());
			throw new WebServicesException("ERR_ROUTE_002");
		}
		else {

			//RouteControlExport section
			ListIterator<RouteControl> routeIt = routeControlList.listIterator();
			RouteControl rc = null;
			RouteDTO routeDTO = null;
			routeDTOList = new ArrayList<RouteDTO> ();

			List<Stop> stopsPerRoute = null;
			while (routeIt.hasNext()) {

				// export route

				rc = routeIt.next();
				this.currentRouteControl_Id = rc.getID();
				/* Update the email status of the stops */
				if (hasKNTModuleActive) {
					// With the KNT module on, the email statuses of the route's stops are updated
					// first, and the route control then stores 1 or 0 depending on whether any of
					// its stops still need a PDF, before the stops are loaded.
					pdStop.updateEmailStatusForStops(trans, rc.getID());
					boolean b = pdStop.hasRCStopsWithEmailStatusNeedsToCreatePDF(trans, rc.getID());
					pdRouteControl.updateRouteControlEmailCNTUsageRpt(trans, rc.getID(), (b) ? 1 : 0);
				}

				/** route data **/
				routeDTO = new RouteDTO();
				noOfInv = 0;
				routeDTO.setOriginalRouteID(rc.getID());
				routeDTO.setDrivingDate(ABSUtil.fromDateToLong(rc.getDrivingDate()));
				routeDTO.setOriginalDrivingDate(ABSUtil.fromDateToLong(rc.getOriginalDrivingDate()));
				
				// java.sql.Date.compareTo returns -1 only when the driving date is earlier, so
				// minRouteDate can only move back.
				if (rc.getDrivingDate().compareTo(minRouteDate)==-1)
					minRouteDate = rc.getDrivingDate();
				
				routeDTO.setRouteNumber(rc.getRoute().getRouteNumber());
				routeDTO.setRouteDescription(rc.getRoute().getDescription());
				routeDTO.setRouteManNumber(rc.getDriver().getEmployeeNumber());
				routeDTO.setRouteManName(rc.getDriver().getName());
				routeDTO.setTruckCode(rc.getTruck().getCode());
				routeDTO.setTruckDescription(rc.getTruck().getDescription());
				// Pre-billed amount is COD plus charge, for example 120 COD and 80 charge give
				// 200.
				routeDTO.setPreBillAmount(rc.getTotalCodPreBilled() +
						rc.getTotalChargePreBilled());


				// Total adjustments add the plus and minus adjustments of both charge and COD; for
				// example 10 + 5 + (-4) + (-1) gives 10 when minus values are stored negative.
				routeDTO.setTotalAdjustments(rc.getTotalChargePlusAdj()+rc.getTotalCodPlusAdj()
						+rc.getTotalChargeMinusAdj()+rc.getTotalCodMinusAdj());
				// Undelivered, pay-this and collections totals likewise add their charge and COD
				// or cash parts.
				routeDTO.setTotalUndelivered(rc.getTotalChargeUndelivered() +
						rc.getTotalCodUndelivered());
				routeDTO.setPayThisAmount(rc.getTotalChargePayThisAmnt()+rc.getTotalCodPayThisAmnt());
				routeDTO.setTotalCollectionsCharge(rc.getTotalChargeCollections()+rc.getTotalCashCollected());
				routeDTO.setVoucherAmount(rc.getVoucherAmount());

				routeDTO.setParking(rc.getExpenseparking());
				routeDTO.setTolls(rc.getExpensetolls());
				routeDTO.setFuel(rc.getExpensefuel());
				routeDTO.setRepair(rc.getExpenserepair());
				routeDTO.setFood(rc.getExpensefood());
				routeDTO.setLodging(rc.getExpenselodging());
				// Start mileage is not the route control's own value but the mileage read for the
				// same truck on the previous day.
				routeDTO.setStartMileage(pdRouteControl.getMileagePrevDay(trans, rc.getTruck().getCode(), rc.getDrivingDate()));
						

				// handle stops of this route
				stopsPerRoute = pdStop.loadStopInfoForHHT(trans, rc, true,getModuleNav());
				// Every route's stops are appended here before the route's own DTOs are built, so
				// a route whose stop export fails still contributes its stops to the delivery
				// export.
				allStopsForAllRoutes.addAll(stopsPerRoute);

				// Total stops is the list size, or 0 for an empty list.
				routeDTO.setTotalStops((stopsPerRoute != null && stopsPerRoute.size() != 0) ? stopsPerRoute.size() : 0);

				// Counters are reset per route so each RouteDTO gets only its own route's numbers.
				settledStops = 0;
				undeliveredStops = 0;
				determineSettledAndUndeliveredStops(stopsPerRoute);
				routeDTO.setSettledStops(settledStops);
				routeDTO.setUndeliveredStops(undeliveredStops);
				routeDTOList.add(routeDTO);
				writeMessage("Export Route " + rc.getRoute().getRouteNumber() + " "+
						sdftLogUS.format(rc.getDrivingDate()));
				writeMessage("Route has " + (stopsPerRoute!=null?stopsPerRoute.size():0) + " stops ");
				

				writeMessage("Start loading stops", 6);
				// export stops of this route

				List<StopDTO> stopDTOList = exportAllStopsPerRoute(trans,stopsPerRoute, rc );
				// An empty or failed stop export leaves the route without a stop list instead of
				// an empty one.
				if (stopDTOList!=null && stopDTOList.size()>0)
					routeDTO.setStopList(stopDTOList);

				writeMessage("End loading stops", 6);

				writeMessage("Start loading safetys", 6);
				//export safety check of the route
				List<SafetyDTO> safetyDTOList = exportSafetyChecksPerRoute( trans,rc );
				if (safetyDTOList!=null && safetyDTOList.size()>0)
					routeDTO.setSafetyList(safetyDTOList);
				writeMessage("End loading safetys", 6);

				// With the soil count setting on, soil counts are created for each exported route
				// during the download, under the business unit of that route's plant.
				if (isSOILCOUNTINSTREVENEXCH){
					writeMessage("Start creating soilcounts for route " + rc.getRoute().getRouteNumber() + " "+
							sdftLogUS.format(rc.getDrivingDate()), 6);
					// isLST is true when the company short name equals the LST customer code,
					// ignoring case; inside this block isSOILCOUNTINSTREVENEXCH is already true,
					// so the flag passed to getSoilCounts is true either way.
					boolean isLST = CustomerCode.LST.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
					BusinessUnit originalBU = session.getCurrentBusinessUnit();
					// The session business unit is switched to the first one of the route's plant
					// for getSoilCounts and then set back to the unit saved above.
					session.setBusinessUnit(pdBusinessUnit.getFirstBusinessUnitOfPlantOfRouteControl(trans, rc.getID()));
					settlementAndSoilCountProcessing.getSoilCounts(trans, rc,false, isLST || isSOILCOUNTINSTREVENEXCH, -1L, true);
					session.setBusinessUnit(originalBU);
					writeMessage("End creating soilcounts for route " + rc.getRoute().getRouteNumber() + " "+
							sdftLogUS.format(rc.getDrivingDate()), 6);
				}
			}

			// Routes are returned in the order of routeControlList, which later exports and status
			// updates follow.
			return routeDTOList;

		}

	}// end exportAllRoutesData	

	/**
	 * A stop counts as settled when it has a departure time and no reason code, and as undelivered
	 * when it has both; stops without departure time count as neither. Example: two departed stops
	 * without reason, one departed with reason and two not departed give settled 2 and undelivered
	 * 1.
	 */
	private void determineSettledAndUndeliveredStops(List stopsPerRoute) {
		Iterator it = stopsPerRoute.iterator();
		Stop stop = null;
		while (it.hasNext()) {
			stop = (Stop)it.next();
			if (stop != null && stop.getDepartureTime() != null && stop.getReasonCode() == null) {
				settledStops++;
			} else if (stop != null && stop.getDepartureTime() != null && stop.getReasonCode() != null) {
				undeliveredStops++;
			}
		}
	}





	/**
	 * Turns the delivery point of a stop into business-hour rows: one break row first when both
	 * break times exist, then one row per opening hour with its day number and start and end
	 * times, each time formatted with tf or "" when missing. Returns null rather than an empty
	 * list.
	 */
	public ArrayList<BusinessHoursDTO> exportAllBusinessHoursData(Transaction trans, Stop stopDetails)
			throws WebServicesException,Exception{

		ArrayList<BusinessHoursDTO> businessHoursDTOList = new ArrayList<BusinessHoursDTO>();

		DeliveryPoint dp = pdRouteStop.getBussHrsPerStop(trans, stopDetails);	
		BusinessHoursDTO businessHoursDTO = null;
		// The break row has no day number, only break start and end, which tells the device it
		// apart from the opening-hour rows.
		if (dp.getBreakStartTime() != null  && dp.getBreakEndTime() != null) {
			businessHoursDTO = new BusinessHoursDTO();
			businessHoursDTO.setBreakStart(dp.getBreakStartTime() != null?tf.format(dp.getBreakStartTime()):"");
			businessHoursDTO.setBreakEnd(dp.getBreakEndTime() != null?tf.format(dp.getBreakEndTime()):"");
			businessHoursDTOList.add(businessHoursDTO);
		}

		for (DeliveryPointOpeningHour dpoh : dp.getOpeningHours()) {
			businessHoursDTO = new BusinessHoursDTO();
			businessHoursDTO.setDayNumber(dpoh.getDay().getDayNumber());
			businessHoursDTO.setStartTime(dpoh.getStartTime() != null?tf.format(dpoh.getStartTime()):"");
			businessHoursDTO.setEndTime(dpoh.getEndTime() != null?tf.format(dpoh.getEndTime()):"");
			businessHoursDTOList.add(businessHoursDTO);
		}


		// Null is returned for no rows, so the stop DTO then carries no business hours.
		return businessHoursDTOList.size() >= 1?businessHoursDTOList:null;

	}

	

    /**
     * Flattens the contact persons of each customer into one list, one DTO per person with its
     * number, function ID, contact data and active flag. Returns null instead of an empty list,
     * which downloadAllData checks before setting it.
     */
    public ArrayList<ContactPersonDTO> exportAllContactPersonsData(Transaction trans,List<Customer> customerList) throws WebServicesException,Exception
	{
		ArrayList<ContactPersonDTO> contactPersonsDTOList=new ArrayList<ContactPersonDTO>();
		ContactPersonDTO cpDTO=null;
		for(Customer customer:customerList)
		{
			ArrayList<ContactPerson> contactPersons=pdContactPerson.getContactPersons(trans,customer.getID());
			for(ContactPerson cp:contactPersons)
			{
				cpDTO=new ContactPersonDTO();
				cpDTO.setNumber(cp.getContactPersonNumber());
				cpDTO.setCustomerID(cp.getCustomer().getID());
				cpDTO.setName(cp.getName());
				cpDTO.setPhoneNumber(cp.getPhone());
				cpDTO.setMobileNumber(cp.getMobilePhone());
				cpDTO.setEmail(cp.getEMail());
				// The function ID is read without a null check, so each contact person needs a
				// function for the export to continue.
				cpDTO.setContactPersonFunctionID(cp.getContactPersonFunction().getID());
				cpDTO.setOriginalID(cp.getID());
				cpDTO.setActive(cp.isActive());
				
				contactPersonsDTOList.add(cpDTO);
			}
		}
		return contactPersonsDTOList.size()>=1?contactPersonsDTOList:null;
	}

    
    /**
     * Flattens each customer's contacts into DTOs with category, cause and resolution IDs, notes,
     * status and priority. Returns null for no contacts.
     */
    public ArrayList<ContactDTO> exportAllContactsData(Transaction trans,List<Customer> customerList) throws WebServicesException,Exception
	{
		ArrayList<ContactDTO> contactsDTOList=new ArrayList<ContactDTO>();
		ContactDTO contactDTO=null;
		for(Customer customer:customerList)
		{
			ArrayList<Contact> contacts=pdContact.getContacts(trans, customer.getID());
			for(Contact contact:contacts)
			{
				contactDTO=new ContactDTO();

				// The customer ID sent is the ID of the contact's customer link.
				contactDTO.setCustomerID(contact.getCustomerLink().getID());
				contactDTO.setOriginalID(contact.getID());
				
				contactDTO.setNumber(contact.getCallNumber());
				contactDTO.setNewDate(ABSUtil.fromDateToLong(contact.getNewDate()));
				contactDTO.setContactPerson_ID(contact.getContactPerson().getID());
							
				contactDTO.setCategory_ID(contact.getContactCategory().getID());
				contactDTO.setCause_ID(contact.getContactCause().getID());
				contactDTO.setResolution_ID(contact.getContactResolution().getID());
				
				contactDTO.setContactNotes(contact.getContactNotes());
				contactDTO.setFollowUpNotes(contact.getFollowUpNotes());
				
				contactDTO.setStatus(contact.getStatus());
				contactDTO.setPrioriy(contact.getPriority());
				// Every exported contact starts as not replied.
				contactDTO.setReplied(false);
				
				contactsDTOList.add(contactDTO);
			}
		}
		return contactsDTOList.size()>=1?contactsDTOList:null;
	}

	/**
	 * Exports all reason codes for the PDA with their flags as "true"/"false" strings. If reading
	 * them fails, the error is logged and an empty list is returned, so the download still
	 * continues.
	 */
	public List<ReasonCodeDTO> exportAllReasonCodesData(Transaction trans)
    {
		List<ReasonCodeDTO> adjustmentReasonDTOList=new ArrayList<ReasonCodeDTO>();
		List<ReasonCode> reasonCodes=new ArrayList<ReasonCode>();
		try
        {
			reasonCodes = pdReasonCode.getAllReasonCodesForPDA(trans);

		} 
        catch (Exception ex)
        {
			writeError("Error on loading Reason Codes",ex);
		}
		for(ReasonCode rc:reasonCodes)
		{
            ReasonCodeDTO reasonCode = new ReasonCodeDTO();
            boolean undelivReason = false;

            // With settlement active, a reason is undeliverable when its invoice adjustment value
            // is 1; otherwise the customer-undelivered flag decides.
            if (getSettlementActive())
            {
                undelivReason = rc.getInvoiceAdjustment() == 1;
            }
            else
            {
                undelivReason = rc.isCustomerUndelivered();
            }
            
            reasonCode.setReasonCode_ID(rc.getID());
            reasonCode.setCode(rc.getCode());
			reasonCode.setDescription(getDescriptionToExport(rc, session.getCurrentLanguage()));
            reasonCode.setUndeliverableReason(String.valueOf(undelivReason));
            // Inventory reason is true for garment or linen reasons; ordering reason needs a linen
            // reason with a nonzero inventory trigger.
            reasonCode.setInventoryReason(String.valueOf(rc.isGarmentReason() || rc.isLinenReason()));
            // Loss charge reason is always sent as "false".
            reasonCode.setLossChargeReason(String.valueOf(false));
            /*
             * Billing Reason code is one that affects the Current Invoice.
             */
            reasonCode.setBillingReason(String.valueOf(rc.isAffectCurrentInvoice()));
            reasonCode.setOrderingReason(String.valueOf(rc.isLinenReason() && rc.getInventoryTrigger() != 0));
            // The cancel-invoice option is only passed on for reasons with invoice adjustment 1;
            // all others send 0.
            reasonCode.setUndeliverableOption(rc.getInvoiceAdjustment() == 1 ? rc.getCancelInvoice() : 0);
            
            adjustmentReasonDTOList.add(reasonCode);
        }
        
        return adjustmentReasonDTOList;
	}

	/**
	 * Builds one StopDTO per stop of a route and adds each stop's invoice count to noOfInv.
	 * Returns null when the stop list is empty. A stop that throws is logged and left out, and
	 * the other stops of the route are still exported.
	 */
	private List<StopDTO> exportAllStopsPerRoute(Transaction trans, List stopsPerRoute, RouteControl rc)
	{
		List<StopDTO> stopDTOList=null;
		ListIterator<Stop> stopIt=stopsPerRoute.listIterator();
		List invoicesPerStop=null;
		StopDTO stopDTO=null;
		Stop stop=null;
		
		try
		{
			while(stopIt.hasNext())
			{
				stop=stopIt.next();
				try
				{
				writeMessage("Start loading stop "+stop.getStopNumber(),6);
				
				// The stop gets its route control attached before the calls below that receive the
				// whole stop, such as the invoice lookup.
				stop.setRouteControl(rc);
				stopDTO=new StopDTO();
				stopDTO.setOriginalID(stop.getID());
				
				stopDTO.setStopNumber(stop.getStopNumber());
				stopDTO.setCustomerName(stop.getCustomer().getName()); 
				stopDTO.setStopNumber(stop.getStopNumber());
				
				stopDTO.setCustomerNumber(stop.getCustomer().getNumber());
                stopDTO.setCustomerID(stop.getCustomer().getID());
				
				// The address comes from the stop's delivery point when it has one, otherwise from
				// the customer's visit address.
				if(stop.getDeliveryPoint()!=null)
				{
					stopDTO.setCustomerAddress1(stop.getDeliveryPoint().getDeliveryAddress().getStreet());
					stopDTO.setCustomerAddress2(stop.getDeliveryPoint().getDeliveryAddress().getStreet2());
					stopDTO.setCustomerCity(stop.getDeliveryPoint().getDeliveryAddress().getCity());
					stopDTO.setCustomerState(stop.getDeliveryPoint().getDeliveryAddress().getState());
					stopDTO.setCustomerZipcode(stop.getDeliveryPoint().getDeliveryAddress().getZipCode());
				}
				else
				{
					stopDTO.setCustomerAddress1(stop.getCustomer().getVisitAddress().getStreet());
					stopDTO.setCustomerAddress2(stop.getCustomer().getVisitAddress().getStreet2());
					stopDTO.setCustomerCity(stop.getCustomer().getVisitAddress().getCity());
					stopDTO.setCustomerState(stop.getCustomer().getVisitAddress().getState());
					stopDTO.setCustomerZipcode(stop.getCustomer().getVisitAddress().getZipCode());
				}
				if(stop.getContactPerson()!=null)
				{
					stopDTO.setContactPersonName(stop.getContactPerson().getName());
				
					stopDTO.setContactPersonPhone(stop.getContactPerson().getPhone());
					stopDTO.setContactPersonMobile(stop.getContactPerson().getMobilePhone());
				}
				DeliveryPoint dp=null;
				RouteStop rs=null;
				// Delivery point description and proof-of-visit barcode come from the stop's own
				// delivery point, or else from the delivery point of its route stop; with neither
				// they stay unset.
				if(stop.getDeliveryPoint()!=null)
				{
					dp=new DeliveryPoint(stop.getDeliveryPoint().getID());
					pdDeliveryPoint.loadInfo(trans, dp);
					stopDTO.setDeliveryPointDesc(dp.getDescription());
					stopDTO.setPovBarcode(dp.getSignatureBarcode());
				}
				else if(stop.getRouteStop()!=null)
				{
					rs=new RouteStop(stop.getRouteStop().getID());
					pdRouteStop.loadInfo(trans, rs);
					if(rs.getDeliveryPoint()!=null)
					{
						stopDTO.setPovBarcode(rs.getDeliveryPoint().getSignatureBarcode());
						stopDTO.setDeliveryPointDesc(rs.getDeliveryPoint().getDescription());
					}
				}
				// The status ID for the pair ("IN","3") is passed as statusInvoiceCancelled;
				// makeInvoicesLinkedToStopUndeliverable uses the same lookup when it reads a
				// stop's invoices.
				long statusInvoiceCancelled=AppServer.getInstance().getStatusID("IN", "3", session.getLocale());
				invoicesPerStop=pdInvoiceHeader.getInvoiceDTOsForPDAStop(trans, stop,statusInvoiceCancelled);

				// A null invoice list adds 0 to the route's invoice count.
				noOfInv += (invoicesPerStop != null ? invoicesPerStop.size() : 0);

				// Status rules in order: reason code gives 2, else a departure time gives 1, else
				// no invoices gives 3, else 0. A departed stop with a reason code therefore gets
				// 2, not 1.
				if(stop.getReasonCode()!=null)
					stopDTO.setStatus(2);
				
				else if(stop.getDepartureTime()!=null)
					stopDTO.setStatus(1);
				
				else if(invoicesPerStop==null||invoicesPerStop.size()==0)
					stopDTO.setStatus(3);
				
				else
					stopDTO.setStatus(0);
				
				// Route days list all driving days for the customer in the route's plant.
				String daysList=pdRoute.getAllDrivingsDaysForCustAndPlant(trans, stop.getCustomer().getID(), rc.getPlant().getID());
				stopDTO.setRouteDays(daysList);
				
				// -1 stands for no delivery point, so the signature lookup then works from the
				// customer ID.
				long delPointID = -1;
				if (stop.getDeliveryPoint() != null)
                {
					delPointID = stop.getDeliveryPoint().getID();
                }
				DeliverySignature delSignature = pdStop.getMostRecentDelivSignature(trans, delPointID, stop.getCustomer().getID(), true);
				
				// GPS values come from the most recent delivery signature found, or "" when there
				// is none.
				stopDTO.setGPSWidth(delSignature != null ? delSignature.getGpsWidth() : "");
                stopDTO.setGPSLength(delSignature != null ? delSignature.getGpsLength() : "");
				
				stopDTO.setDeliveryInstructions(stop.getRouteListInstructions());
				stopDTO.setDrivingInstructions(stop.getCustomer().getCustomerRouteInfo().getRouteDescription());
                stopDTO.setCustomerNavigationAddress(stop.getStreetNav());
                stopDTO.setNavigationHouseNr(stop.getHouseNav());
                stopDTO.setNavigationCountryCode(stop.getCustomer().getCountry().getCode());
                
                // Loss charge is only marked "Y"; for other customers the field stays unset.
                if (stop.getCustomer().isChargeLossCharge())
                {
                    stopDTO.setChargeForLoss("Y");
                }
                
                stopDTO.setLossChargeTaxType(getTaxTypeForLoss(trans, stop));
				
				// The list is created only once a stop gets this far, so a route whose stops all
				// fail earlier also yields null.
				if(stopDTOList==null)
					stopDTOList=new ArrayList<StopDTO>();
				
				// Pay amount is the sum of the pre-billed amounts of the stop's exported invoices,
				// for example 40 and 25.5 give 65.5; without the RAS module and settlement it
				// stays 0 and no invoices are sent.
				double payAmount = 0;                
				if(hasRASModule && settlementActive)
				{
					writeMessage("Start loading invoices",6);
					
					List<InvoiceDTO> invoiceDTOList=exportAllInvoicesPerStop(trans, invoicesPerStop);
					
					if(invoiceDTOList!=null && invoiceDTOList.size()>0)
					{
						stopDTO.setInvoiceList(invoiceDTOList);
						
						Iterator itInvoices = invoiceDTOList.iterator();
						InvoiceDTO invoice = null;
						
						while(itInvoices.hasNext())
						{
							invoice = (InvoiceDTO)itInvoices.next();
							payAmount += invoice.getPrebilledAmount();
						}
					}
					
					writeMessage("End loading invoices",6);
				}
				
				writeMessage("Start loading business hours for stop",6);
				
				stopDTO.setBusinessHoursDTO(exportAllBusinessHoursData(trans, stop));
				
				writeMessage("End loading business hours for stop",6);
				
				// Packing note containers are only loaded under the same three flags that gate the
				// container lists in downloadAllData.
				if(hasKNTModuleActive && hasRAContainerModule && containerRecordingActive)
				{
					writeMessage("Start loading packing note containers",6);
					
					stopDTO.setTransportItemsList(pdPackingNoteContainer.getPackingNoteContainersForStop(trans, stop.getID()));
					
					writeMessage("End loading packing note containers",6);
				}
				
				writeMessage("Start loading packing notes for stop",6);
				
				// Delivery notes are always exported; a read failure yields an empty list, not an
				// error.
				stopDTO.setDeliveryNoteList(exportAllDeliveryNotesPerStop(trans, stop));
				
				writeMessage("End loading packing notes stop",6);

				StopDataDTO stopDataDTO = new StopDataDTO();
                
                stopDataDTO.setPaymentMethod(stop.getCustomer().getPaymentMethod());
				
				writeMessage("Start loading financial info for stop",6);
				
				stopDataDTO.setPayThisAmount(payAmount);
				stopDataDTO.setTotalCashCollected(0);
                // The survey flag is checked against today's date, not the route's driving date.
                stopDataDTO.setSatisfactionSurvey
                    (pdCustomerSurveyType.hasCustSurveyTypeforCustomer(trans, stop.getCustomer().getID(), new Date(System.currentTimeMillis()), true));
                stopDataDTO.setSignatureRequired(stop.getCustomer().isSignatureRequired());
                stopDataDTO.setOnSiteSoilScanAllowed(stop.getCustomer().isRouteAssistantOnSiteSoilScan());
                
				// Aging buckets come from the customer's open AR items, excluding child
				// consolidations: current, 30, 60, 90 and 120, plus unapplied amounts as open
				// credit.
				SelectionCriteria sc = new SelectionCriteria();
				sc.addCondition("open", 1, "null", 9);
				sc.addCondition("customer", 1, Long.valueOf(stop.getCustomer().getID()), 9);
                sc.addCondition("not_child_consolid", 1, "null", 9);
				
				ArrayList<ARTransaction> data = null;
				ARAgingControlDTO arAgingControlDTO = billingService.getFinancialAggingInformation(trans, sc);
				
				stopDataDTO.setAgingCurent(arAgingControlDTO.getAmountCurrent());
				stopDataDTO.setAging30(arAgingControlDTO.getAmount30());
				stopDataDTO.setAging60(arAgingControlDTO.getAmount60());
				stopDataDTO.setAging90(arAgingControlDTO.getAmount90());
				stopDataDTO.setAging120(arAgingControlDTO.getAmount120());
				stopDataDTO.setOpenCredit(arAgingControlDTO.getAmountUnapplied());                
				
				Date lastPaymentDate = null;
				double lastPaymentAmount = 0;
				String lastPaymentNumber = null;
				
				// Last payment is searched among the customer's AR transactions of type 5 on the
				// credit side; a read failure is logged and leaves the payment fields empty and 0.
				sc = new SelectionCriteria();
				sc.addCondition("customer", 1, Long.valueOf(stop.getCustomer().getID()), 9);
				sc.addCondition("ARTransactionType", 1, Integer.valueOf(5), 9);
				sc.addCondition("DebitCredit", 1, "C", 9);
				
				try
				{
					data = pdARTransaction.getCollection(trans, sc);
				}
				catch(Exception ex)
				{
					writeError(ex.getMessage());
				}
				
				if(data != null && data.size() != 0)
				{
					Iterator<ARTransaction> itAg = data.iterator();
					while (itAg.hasNext())
					{
						ARTransaction at = itAg.next();
						
						// Keeps the latest transaction date and its amount; on equal dates the
						// first one found stays.
						if(ABSUtil.compareSQLDates(lastPaymentDate, at.getArtransactionDate()) < 0)
						{
							lastPaymentDate = at.getArtransactionDate();
							// The remit number is only replaced when the newer payment has one, so
							// the number may belong to an earlier payment than the amount and
							// date.
							if (at.getRemitIdentification() != null)
							{
								lastPaymentNumber = at.getRemitIdentification();
							}
							lastPaymentAmount = at.getAmount();
						}
					}
				}
				
				stopDataDTO.setLastPaymentDate(ABSUtil.fromDateToLong(lastPaymentDate));
				stopDataDTO.setLastPaymentNumber(lastPaymentNumber);
				stopDataDTO.setLastPaymentAmount(lastPaymentAmount);
				
				writeMessage("End loading financial info for stop",6);
                
                // Locker management, ranking and delivery-note printing fall back to false or null
                // when the stop has no customer.
                stopDataDTO.setLockerManagement((stop.getCustomer() != null) ? stop.getCustomer().isLockerManagement() : false);
                // Emergency is always sent as true.
                stopDataDTO.setEmergency(true);
                stopDataDTO.setCustomerRanking(((stop.getCustomer() != null) && (stop.getCustomer().getCustomerRanking() != null)) ? stop.getCustomer().getCustomerRanking().getRanking() : null);
                // Stop type is that of the route stop, or 3 for a stop without one.
                stopDataDTO.setStopType((stop.getRouteStop() != null) ? stop.getRouteStop().getStopType() : 3);
                stopDataDTO.setdeliveryNote((stop.getCustomer() != null) ? !stop.getCustomer().isSuppressPrintDelNote() : null);
				
				stopDTO.setStopData(stopDataDTO);
				
				stopDTOList.add(stopDTO);
				writeMessage("End loading stop "+stop.getStopNumber(),6);
				}
				catch(Exception ex)
				{
					// A failing stop is logged and skipped; the other stops of the route are still
					// exported.
					writeError("Error exportAllStopsPerRoute from ABSSolute ! ",ex);
				}
			}
		}
		catch(Exception ex)
		{
			// An error outside a single stop, such as from the iterator, discards the whole list
			// and returns null.
			writeError("Error exportAllStopsPerRoute from ABSSolute ! ",ex);
			stopDTOList=null;
		}
		return stopDTOList;
	}

	/**
	 * Turns the InvoiceDTOs found for a stop into the exported list, adding the customer's minimum
	 * invoice amount and the invoice lines. An invoice with more than five special charges is
	 * skipped with a log line. Returns null for a null or empty input, and the list built so far
	 * if the loop fails.
	 */
	private List<InvoiceDTO> exportAllInvoicesPerStop(
			Transaction trans, List invoicesPerStop)
	{
		if(invoicesPerStop==null || invoicesPerStop.size()==0)
			return null;
		
		InvoiceDTO invoiceDTO=null;
		List<InvoiceDTO> invoiceDTOList=null;
		ListIterator<InvoiceDTO> invoiceItr=null;
		List<InvoiceLineDTO> invoiceLineDTOList=null;
		Customer customer=null;
		ArrayList allSpecialCharges=null;
		try
		{
			invoiceItr=invoicesPerStop.listIterator();
			while(invoiceItr.hasNext())
			{
				invoiceDTO=invoiceItr.next();
				
				// get the special charges for invoice
				try
				{
					// Special charges are read per invoice and handed to the line export, which
					// fills at most five code slots per line.
					allSpecialCharges = pdInvoiceHeader.getSpecChargeCodes(trans, invoiceDTO.getOriginal_id());
				}
				catch(Exception ex)
				{
					writeError("Error retrieving special charges for invoice# "+invoiceDTO.getInvoiceNumber()+" "+ex.getMessage(),ex);
				}
				// More than five codes cannot fit the five special charge slots of a line, so the
				// invoice is left out of the download.
				if(allSpecialCharges.size()>5)
				{
					writeMessage("Invoice not exported!  There are more than 5 special charges.");
					continue;
				}
				
				// A stub customer with only the ID is used when the lookup fails, so the minimum
				// invoice amount then comes from that stub.
				customer=new Customer();
				customer.setID(invoiceDTO.getCustomerID());
				//get the minimum invoice amount for the customer
				try
				{
					customer = pdCustomer.getCustomerMinimalInfoForPDA(trans, invoiceDTO.getCustomerID());
				}
				catch(Exception ex)
				{
					writeError("Error retrieving customer information for customer id "+invoiceDTO.getCustomerID()+" "+ex.getMessage(),ex);
				}
				invoiceDTO.setMinInvoiceAmount(customer.getMinimumInvoiceAmount());
				
				writeMessage("Start loading invoice lines for invoice# "+invoiceDTO.getInvoiceNumber(),6);
				
				// Lines are set only when there are any; an invoice with no lines is still
				// exported.
				invoiceLineDTOList=exportAllInvoiceLinesPerInvoice(trans, invoiceDTO, allSpecialCharges);
				
				if(invoiceLineDTOList!=null && invoiceLineDTOList.size()>0)
					invoiceDTO.setInvoiceLineList(invoiceLineDTOList);
				
				writeMessage("End loading invoice lines for invoice# "+invoiceDTO.getInvoiceNumber(),6);
				
				if(invoiceDTOList==null)
					invoiceDTOList=new ArrayList<InvoiceDTO>();
				
				invoiceDTOList.add(invoiceDTO);
				
				writeMessage("Invoice "+invoiceDTO.getInvoiceNumber()+" is exported",2);
			}
		}
		catch(Exception ex)
		{
			writeError("Error while exporting invoices list!  "+ex.getMessage(),ex);
		}
		return invoiceDTOList;
	}

	/**
	 * Returns one SafetyDTO per safety check of the route's truck and plant that is due on the
	 * driving date, or null when none is due or the read fails. Example: weekly frequency (1) with
	 * the last check on day 10 makes the check due from day 17, so a route driving on day 16 gets
	 * no entry and one driving on day 17 does.
	 */
	private List<SafetyDTO> exportSafetyChecksPerRoute(Transaction trans, RouteControl rc)
	{
		List<SafetyDTO> safetyDTOList = null;
		SafetyDTO safetyDTO = null;
			try
			{
				SelectionCriteria sc = new SelectionCriteria();
				sc.addCondition("code", 1, rc.getTruck().getCode(), 9);
				sc.addCondition("plant", 1, rc.getPlant().getID(), 9);
				// Checks are matched by truck code and plant; a null result returns null at once.
				ArrayList checks = pdSafetyCheckPerTruck.getCollection(trans, sc);
				if (checks == null)
					return null;

				SafetyCheckPerTruck sct;
				Iterator it = checks.iterator();
				while (it.hasNext())
				{
					sct = (SafetyCheckPerTruck)it.next();
					boolean addCheck = false;
					// A last check date equal to the ABS maximum date is taken as never checked,
					// so the check is always included.
					if ((ABSUtil.compareSQLDates(sct.getLastCheckDate(), ABSUtil.getABSMaxDate())) == 0)
					{
						addCheck = true;
					}
					else
					{
						Date date = sct.getLastCheckDate();
						// frequency: 0 = daily, 1 = weekly, 2 = monthly
						switch (sct.getSafetyCheck().getFrequency())
						{
						// A frequency outside 0 to 2 leaves the date unchanged, so the check is
						// due as soon as the driving date reaches the last check date.
						case 0: date = ABSUtil.getDatePlusDays(date, 1); break;
						case 1: date = ABSUtil.getDatePlusDays(date, 7); break;
						case 2: date = ABSUtil.getDatePlusDays(date, 30); break;	// 30 nooit exact
						}
						// Due when the driving date is on or after the computed date.
						if ((ABSUtil.compareSQLDates(rc.getDrivingDate(), date)) >= 0)
							addCheck = true;
					}
					if (addCheck)
					{
						safetyDTO = new SafetyDTO(); 
						safetyDTO.setSafetycode(sct.getSafetyCheck().getCode());					
						safetyDTO.setDescription(sct.getSafetyCheck().getDescription());
						// Sent with OK and maintenance both false; processRouteSafetyTransactions
						// later reads the results per safety code from type 102 transactions.
						safetyDTO.setOk(false);
						safetyDTO.setMaintenance(false);
				
						if (safetyDTOList == null)
							safetyDTOList = new ArrayList<>();
					
						safetyDTOList.add(safetyDTO);
					}
				}
			}
			catch (Exception ex)
			{
				writeError("Error while exporting safetychecks!  " + ex.getMessage(), ex);
			}
		return safetyDTOList;
	}

	
    /**
     * Builds one InvoiceLineDTO per line of the invoice, filling product, wearer, quantity, price,
     * minimum, special charge and straight/even exchange fields. Lines are read from the invoice
     * header's original ID; a read failure is logged and null is returned. Each lookup inside the
     * loop is guarded on its own, so one failing lookup only leaves that field at its default.
     */
    private ArrayList<InvoiceLineDTO> exportAllInvoiceLinesPerInvoice(Transaction trans, InvoiceDTO invoiceDTO, ArrayList invoiceSpecialCharges)
	{
		// Ophalen lijnen
		ArrayList<InvoiceLineDTO> invoiceLineDTOList = null;
		InvoiceLineDTO invoiceLineDTO = null;
		SelectionCriteria sc1 = new SelectionCriteria();
		sc1.addCondition("invoiceHeader", 1, invoiceDTO.getOriginal_id(), 9);	
		ArrayList<InvoiceLine> invoiceLines = null;
		try
		{
		writeMessage("Start getCollection invoice lines for invoice# " + invoiceDTO.getInvoiceNumber(), 6);
		invoiceLines = pdInvoiceLine.getCollection(trans, sc1, false, false, false, false, false, true);
		writeMessage("End getCollection invoice lines for invoice# " + invoiceDTO.getInvoiceNumber(), 6);
		}
		catch(ServerArchipelException ex){writeError(ex.getMessage(),ex);}
		
		// Line type descriptions use the plant language, not the session language used elsewhere
		// in the download.
		Language plantLanguage = plant.getLanguage();		
		
		InvoiceLine invoiceLine = null;
		InvoiceLineProduct invoiceLineProduct = null;
		InvoiceLineVarious invoiceLineVarious = null;
		if (invoiceLines != null && invoiceLines.size() > 0)
		{
			Iterator<InvoiceLine> it = invoiceLines.iterator();
			while (it.hasNext())
			{
				invoiceLine = it.next();			
				invoiceLineDTO = new InvoiceLineDTO();
				// Each line is checked against both subtypes; the two variables are cleared at the
				// end of each pass so a later line of another type does not inherit them.
				if (invoiceLine instanceof InvoiceLineProduct)
				{
					invoiceLineProduct = (InvoiceLineProduct)invoiceLine;
				}
				if (invoiceLine instanceof InvoiceLineVarious)
				{
					invoiceLineVarious = (InvoiceLineVarious)invoiceLine;
				}
				// Null when the lookup fails, in which case every special charge slot of the line
				// is "".
				ArrayList lineSpecialCharges = null;
				try {
					lineSpecialCharges = pdInvoiceLine.getSpecChargeCodes(trans, invoiceLine.getID());
				} catch (ServerArchipelException ex) {
					writeError(ex.getMessage(),ex);
				}
				invoiceLineDTO.setOriginal_id(invoiceLine.getID());
				invoiceLineDTO.setLineType(invoiceLine.getInvoiceLineType().getType());
				
 				// Uses the plant-language description of the line type; when that description
 				// object or its text is null, the factory description is sent instead.
 				invoiceLineDTO.setLineTypeDesc(invoiceLine.getInvoiceLineType().getDescription(plantLanguage) == null ||
					invoiceLine.getInvoiceLineType().getDescription(plantLanguage).getDescription() == null?
					invoiceLine.getInvoiceLineType().getFactoryDescription():
					invoiceLine.getInvoiceLineType().getDescription(plantLanguage).getDescription());
					
				invoiceLineDTO.setCode(invoiceLine.getCode());
				invoiceLineDTO.setLineNumber(invoiceLine.getLineNumber());
				
				// For line type 1 with subtype 1 or 2 and a known wearer, the description is the
				// product short description plus the wearer's full name, such as "Jacket" followed
				// by the name; a null short description gives "". Every other line keeps its own
				// description.
				if (invoiceLineProduct != null &&
					invoiceLineProduct.getProduct() != null &&
					invoiceLineProduct.getWearerEmployment() != null &&
					invoiceLineProduct.getWearerEmployment().getWearer() != null && 
					(invoiceLine.getInvoiceLineType().getID() == 1L) &&
					(invoiceLineProduct.getInvoiceLineSubType() == 1L ||
					 invoiceLineProduct.getInvoiceLineSubType() == 2L)
					 )
				{
					String str = null;
					
						str = invoiceLineProduct.getProduct().getShortDescription();

					invoiceLineDTO.setDescription(
						str == null? "" : str + " " + invoiceLineProduct.getWearerEmployment().getWearer().getFullName()
					);
				}
				else
				{
					invoiceLineDTO.setDescription(invoiceLine.getDescription());
				}
				if (invoiceLineProduct != null)
				{
					  // Missing size or finishing method is sent as "".
					  invoiceLineDTO.setSizeCode(invoiceLineProduct.getSizeDefinition()==null?"":
						invoiceLineProduct.getSizeDefinition().getCode());
					
					invoiceLineDTO.setFinMethodCode(invoiceLineProduct.getFinishingMethod()==null?"":
						invoiceLineProduct.getFinishingMethod().getCode());
				
                    if (invoiceLineProduct.getWearerEmployment() != null)
                    {						
						invoiceLineDTO.setWearerNumber(invoiceLineProduct.getWearerEmployment().getWearer().getWearerNumber());

						invoiceLineProduct.getWearerEmployment().getWearer().getWearerNumber();
                      	
						invoiceLineDTO.setWearerName(invoiceLineProduct.getWearerEmployment().getWearer().getFullName());
						// Locker text is bank and locker joined by "-", for example bank "B3" and
						// locker "17" give "B3-17"; a bank without locker gives "B3", and an empty
						// bank gives "" even if a locker exists.
						String bankLocker = "";
						if (invoiceLineProduct.getWearerEmployment().getLocker() != null)
						{
							bankLocker = invoiceLineProduct.getWearerEmployment().getLocker().getBank();
							bankLocker = (bankLocker == null ? "" : bankLocker);
							if (!"".equals(bankLocker))
							{
								if (invoiceLineProduct.getWearerEmployment().getLocker().getLocker() != null)
								{
									bankLocker += "-";
									bankLocker += invoiceLineProduct.getWearerEmployment().getLocker().getLocker();
								}								
							}
						}						
						invoiceLineDTO.setWearerLocker(bankLocker);
                    }
                    else
                    {
                        invoiceLineDTO.setWearerName("");
                        invoiceLineDTO.setWearerLocker("");
                    }
				}
				else
				{
                    invoiceLineDTO.setSizeCode("");
					invoiceLineDTO.setFinMethodCode("");
                    invoiceLineDTO.setWearerName("");
                    invoiceLineDTO.setWearerLocker("");
				}
				invoiceLineDTO.setTaxType(invoiceLine.getTaxType());
				long billingmethod = 0;
				if (invoiceLineProduct != null)
				{
					invoiceLineDTO.setBillingMethod(invoiceLineProduct.getBillingMethod());
					billingmethod = invoiceLineProduct.getBillingMethod();
				}
				else
				{
					invoiceLineDTO.setBillingMethod(0);
				}
				if (invoiceLineProduct != null && invoiceLineProduct.getDeliverySchemeCode() != null)
				{
					invoiceLineDTO.setFrequencyCode(invoiceLineProduct.getDeliverySchemeCode());
				}
				else
				{
					invoiceLineDTO.setFrequencyCode("");
				}
				
				// Quantities are only read from product lines; other lines send 0. Line types 3
				// and 4 send delivered and inventory quantities as stored, including any -999.
				if (invoiceLineProduct != null)
				{
				if(((invoiceLine.getInvoiceLineType().getID() == 4L) ||
					(invoiceLine.getInvoiceLineType().getID() == 3L)))
				{
					invoiceLineDTO.setDelQty((int)invoiceLineProduct.getDeliveredQty());
					invoiceLineDTO.setInvQty((int)invoiceLineProduct.getInventoryQty());
				}
				else
				{
					// For other types -999 is sent as 0 for both quantities.
					if (invoiceLineProduct.getDeliveredQty() == -999)
					{
						invoiceLineDTO.setDelQty(0);
					}
					else
					{
						// Types 7 and 8 always send a delivered quantity of 0.
						if(((invoiceLine.getInvoiceLineType().getID() == 7L) ||
							(invoiceLine.getInvoiceLineType().getID() == 8L))) 
						{
							invoiceLineDTO.setDelQty(0);
						} else
						{
							invoiceLineDTO.setDelQty((int)invoiceLineProduct.getDeliveredQty());
						}
					}
					if (invoiceLineProduct.getInventoryQty() == -999)
					{
						invoiceLineDTO.setInvQty(0);
					}
					else
					{
						invoiceLineDTO.setInvQty((int)invoiceLineProduct.getInventoryQty());
					}
				}
				}
				else
				{
					invoiceLineDTO.setDelQty(0);
					invoiceLineDTO.setInvQty(0);
				}
				if(((invoiceLine.getInvoiceLineType().getID() == 4L) ||
					(invoiceLine.getInvoiceLineType().getID() == 3L)))
				{
					invoiceLineDTO.setPrebilledQty((int)invoiceLine.getBilledQty());
					invoiceLineDTO.setAdjQty((int)invoiceLine.getAdjustmentBilledQty());
				}
				else
				{
					invoiceLineDTO.setPrebilledQty((int)invoiceLine.getBilledQty());
					invoiceLineDTO.setAdjQty((int)invoiceLine.getAdjustmentBilledQty());
				}
				// Adjusted delivered quantity exists only on product lines; others send 0.
				if (invoiceLineProduct != null)
				{
					invoiceLineDTO.setAdjDelQty((int)invoiceLineProduct.getAdjustmentDeliveredQty());
				}
				else
				{
					invoiceLineDTO.setAdjDelQty(0);
				}
				// Net price applies the discount percentage: price 10.00 with 15 percent discount
				// gives 10.00 * 85 / 100 = 8.50.
				double netPrice = (invoiceLine.getPrice() * (100 - invoiceLine.getDiscountPercentage())) / 100;
				invoiceLineDTO.setPrebilledAmt(invoiceLine.getAmount());
				// With an adjustment reason the adjustment is sent as a difference: amount 50 and
				// adjusted amount 40 give -10. Without a reason the adjusted amount goes as is.
				invoiceLineDTO.setAdjAmt(invoiceLine.getAdjustmentReason() != null ? invoiceLine.getAdjustmentAmount() - invoiceLine.getAmount() : invoiceLine.getAdjustmentAmount());
				
				invoiceLineDTO.setPrice(netPrice);
				
				if (invoiceLineVarious != null)
				{
					invoiceLineDTO.setPercentage(invoiceLineVarious.getPercentage());
					invoiceLineDTO.setOverAmt(invoiceLineVarious.getOverAmount());
					invoiceLineDTO.setTransactionDate(ABSUtil.fromDateToLong(invoiceLineVarious.getTransactionDate()));
				}
				else
				{
					invoiceLineDTO.setPercentage(0.0);
					invoiceLineDTO.setOverAmt(0.0);
					invoiceLineDTO.setTransactionDate(0);
				}
				// -1 means no adjustment reason.
				invoiceLineDTO.setAdjReason_id(invoiceLine.getAdjustmentReason() == null ? -1 : invoiceLine.getAdjustmentReason().getID());	
				invoiceLineDTO.setExtend(invoiceLine.isExtend());

				invoiceLineDTO.setSubjectToMin(invoiceLine.isSubjectToMinimum());

				// line type 16: special charge
				if(invoiceLine.getInvoiceLineType().getID()==16L)
				{
					CustomerSpecialCharge csc=null;
					try
					{
						// Min and max limits come from the customer's specific or default special
						// charge for the line code; a lookup failure leaves csc null and neither
						// limit is sent.
						csc = pdCustomerSpecialCharge.getCustomerSpecialChargeMinMaxSpecificOrDefault(trans, invoiceDTO.getCustomerID(),invoiceLine.getCode());
					}
					catch (Exception ex)
					{
						writeError(ex.getMessage(),ex);
					}

					// A fixed-amount charge only sets the flag; min and max are sent only for
					// charges that are not fixed.
					if (csc != null && csc.isFixedAmount())
					{
						invoiceLineDTO.setIsFixedAmountSpecialCharge(true);
					}

					if (csc !=  null && !csc.isFixedAmount())
					{
					invoiceLineDTO.setMinAmount(csc.isHasMinim() == false && csc.getMinimumAmount() == -999 ? -999 : csc.getMinimumAmount());
					invoiceLineDTO.setMaxAmount(csc.isHasMaxim() == false && csc.getMaximumAmount() == -999 ? -999 : csc.getMaximumAmount());
					invoiceLineDTO.setIsFixedAmountSpecialCharge(false);
					}
				}
				else
				{
					invoiceLineDTO.setIsFixedAmountSpecialCharge(false);
				}
				
				// Invoice-level special charge codes are matched by position: the code at index i
				// goes into slot i+1 when this line's own list contains it, otherwise that slot
				// gets "". Example: invoice codes [A, B] with line codes [B] give slot 1 "" and
				// slot 2 "B". Only five slots exist, which is why invoices with more than five
				// codes are skipped earlier.
				int size = invoiceSpecialCharges.size();
				for(int i = 0; i < invoiceSpecialCharges.size(); i++)
				{
					size = invoiceSpecialCharges.size();
					invoiceLineDTO.setSpecialChargeCodes(new String[size]);	
						
					switch(i)
					{
						case 0:
							if(lineSpecialCharges != null && lineSpecialCharges.contains(invoiceSpecialCharges.get(i)))
							{						
								invoiceLineDTO.setSpecialChargeCode1(invoiceSpecialCharges.get(i).toString());
							} 
							else
							{
								invoiceLineDTO.setSpecialChargeCode1("");
							}
							
							break;
						case 1: 
							if(lineSpecialCharges != null && lineSpecialCharges.contains(invoiceSpecialCharges.get(i)))
							{						
								invoiceLineDTO.setSpecialChargeCode2(invoiceSpecialCharges.get(i).toString());
							} 
							else
							{
								invoiceLineDTO.setSpecialChargeCode2("");
							}
							
							break;
						case 2: 
							if(lineSpecialCharges != null && lineSpecialCharges.contains(invoiceSpecialCharges.get(i)))
							{						
								invoiceLineDTO.setSpecialChargeCode3(invoiceSpecialCharges.get(i).toString());
							} 
							else
							{
								invoiceLineDTO.setSpecialChargeCode3("");
							}
							
							break;
						case 3: 
							if(lineSpecialCharges != null && lineSpecialCharges.contains(invoiceSpecialCharges.get(i)))
							{						
								invoiceLineDTO.setSpecialChargeCode4(invoiceSpecialCharges.get(i).toString());
							} 
							else
							{
								invoiceLineDTO.setSpecialChargeCode4("");
							}
							
							break;
						case 4: 
							if(lineSpecialCharges != null && lineSpecialCharges.contains(invoiceSpecialCharges.get(i)))
							{						
								invoiceLineDTO.setSpecialChargeCode5(invoiceSpecialCharges.get(i).toString());
							} 
							else
							{
								invoiceLineDTO.setSpecialChargeCode5("");
							}
							
							break;
					}		
				}
				
				double minQty = 0;
				int minFreq = 0;
				double minPerc = 0;
				// Minimums are only filled for line type 1 product lines with billing method 2;
				// all other lines send 0 for quantity, frequency and percentage.
				if (invoiceLine.getInvoiceLineType().getID() == 1L &&
					billingmethod == 2L &&
					invoiceLineProduct != null)
						{
					// With a minimum percentage the minimum quantity is a share of inventory,
					// rounded to whole units: 80 percent of 25 gives 20. A percentage of 0 falls
					// back to the fixed minimum quantity.
					if (invoiceLineProduct.getMinPercentage() == 0)
							minQty = invoiceLineProduct.getMinQuantity();
						else
							minQty = ABSUtil.round((invoiceLineProduct.getMinPercentage() * invoiceLineProduct.getInventoryQty()) / 100, 0);
					minPerc = invoiceLineProduct.getMinPercentage();
					
					try
					{
						// Minimum frequency needs the customer product entry; without it the value
						// stays 0.
						if (invoiceLineProduct.getProductListPerCustomer() != null)
						minFreq = invoiceLineProduct.getProductListPerCustomer().getMinFrequency();
					}
					catch (Exception ex)
					{writeError(ex.getMessage(),ex);}
						}
				invoiceLineDTO.setMinQty(minQty);
				invoiceLineDTO.setMinFreq(minFreq);
				invoiceLineDTO.setMinPerc(minPerc);
				
				// Only line types 1 and 2 with product, size, finishing method and customer
				// product entry can have a straight/even exchange method and a pick quantity.
				int ser=0;
				long qtyToPick = 0;
				if(((invoiceLine.getInvoiceLineType().getID() == 1L) || 
					(invoiceLine.getInvoiceLineType().getID() == 2L)) 
					&&
					invoiceLineProduct != null &&
					invoiceLineProduct.getProduct() != null &&
					invoiceLineProduct.getSizeDefinition() != null &&
					invoiceLineProduct.getFinishingMethod() != null &&
					invoiceLineProduct.getProductListPerCustomer() != null)
				{					
					// ser takes the entry's soil count method when that method is not 3 and the
					// entry is straight even exchange; otherwise it stays 0 and no pick quantity
					// is fetched.
					if (invoiceLineProduct.getProductListPerCustomer().getSoilCountMethod() != 3 && 
						invoiceLineProduct.getProductListPerCustomer().isStraightEvenExchange())
					{
						ser = invoiceLineProduct.getProductListPerCustomer().getSoilCountMethod();	
					}
					if (ser != 0)
					{
						try
						{
							writeMessage("Start pdStraightEvenReturn.getQtyToPick", 6);
							// The pick quantity is computed for the invoice's customer, stop,
							// product, size and finishing method on the invoice date; a failure is
							// logged and leaves 0.
							qtyToPick = pdStraightEvenReturn.getQtyToPick(trans, invoiceDTO.getCustomerID(), invoiceDTO.getStop().getOriginalID(), invoiceLineProduct.getProduct().getID(), invoiceLineProduct.getSizeDefinition().getID(), invoiceLineProduct.getFinishingMethod().getID(), ABSUtil.fromLongToDate(invoiceDTO.getInvoiceDate()));
							writeMessage("End pdStraightEvenReturn.getQtyToPick", 6);
						}
						catch (Exception ex)
						{writeError(ex.getMessage(),ex);}
					}
				}
				invoiceLineDTO.setSer(ser);
				invoiceLineDTO.setQtyToPick(qtyToPick);
				
				// Methods 0 and 1 send a pick-up quantity of 0 even when a pick quantity was
				// fetched for method 1; every other method sends the pick quantity.
				if ((ser == 1 || ser == 0))
				{
					invoiceLineDTO.setPickUpQty(0);
				}
				else
				{
					invoiceLineDTO.setPickUpQty(qtyToPick);
				}
				
				// Product lines without a customer product entry get one looked up by invoice
				// date, customer, product, size and finishing method, with -1 for a missing size
				// or finishing method, and it is set on both properties so the source method below
				// can be read.
				if (invoiceLineProduct != null &&
					invoiceLineProduct.getProduct() != null)
				{
					if (invoiceLineProduct.getProductListPerCustomer() == null)
					{
						try
					{
						ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(trans,
								invoiceLineProduct.getInvoiceHeader().getInvoiceDate(),
								invoiceLineProduct.getInvoiceHeader().getCustomer().getID(),
								invoiceLineProduct.getProduct().getID(),
								invoiceLineProduct.getSizeDefinition() != null ? invoiceLineProduct.getSizeDefinition().getID() : -1, 
								invoiceLineProduct.getFinishingMethod() != null ? invoiceLineProduct.getFinishingMethod().getID() : -1);
						// huidige vervangen door deze
						invoiceLineProduct.setProductListPerCustomer(plpc);

						// stoken ook in hulpperty!!
						invoiceLineProduct.setPLPC(plpc);
					}
					catch (Exception ex)
					{writeError(ex.getMessage(),ex);}
				}
				// Source percentage follows the source method: 2 uses the inventory percentage, 1
				// the soil count percentage, 4 the billed quantity percentage, and any other
				// method sends 0.
				if (invoiceLineProduct.getProductListPerCustomer() != null)
				{
						invoiceLineDTO.setSrcMethod(invoiceLineProduct.getProductListPerCustomer().getSrcMethod());
						switch(invoiceLineProduct.getProductListPerCustomer().getSrcMethod())
						{
							case 2:
							invoiceLineDTO.setSrcPercentage(invoiceLineProduct.getProductListPerCustomer().getSrcPercentageInventory());						
							break;
							case 1:
							invoiceLineDTO.setSrcPercentage(invoiceLineProduct.getProductListPerCustomer().getSrcPercentageSoilCount());
							break;
							case 4:
							invoiceLineDTO.setSrcPercentage(invoiceLineProduct.getProductListPerCustomer().getSrcPercentageBilledQty());
							break;
							default:
							invoiceLineDTO.setSrcPercentage(0.0);
							break;
						}
				}
				else
				{
					invoiceLineDTO.setSrcMethod(0);
					invoiceLineDTO.setSrcPercentage(0.0);
				}
				}
				else
				{
					invoiceLineDTO.setSrcMethod(0);
					invoiceLineDTO.setSrcPercentage(0.0);
				}
				
				// Loss data is added last, after all other fields of the line are filled.
				fillInvoiceLineDTOLossInfo(trans, invoiceLineDTO, invoiceLine);
				
				if (invoiceLineDTOList == null)
					invoiceLineDTOList = new ArrayList<InvoiceLineDTO>();
				
					invoiceLineDTOList.add(invoiceLineDTO);
				
				// Cleared so the instanceof checks of the next line start from null.
				invoiceLineProduct = null;
				invoiceLineVarious = null;
			}
		}			
		return invoiceLineDTOList;		
	}

    /**
     * Imports all transactions sent by the device in one database transaction and returns "OK"
     * after the commit. After validation and grouping, each group is handed to its processor; a
     * processor failure either surfaces as WebServicesException, which is rethrown without a
     * rollback, or as another exception, which rolls back and is rethrown. The transaction is
     * released and raLog closed in every case.
     */
    public String uploadRouteData(String appVersion, String operationName, String mobileUser, String plantCode,
            String mobileDeviceCode, List<TransactionDTO> transactionList) throws
            ServerArchipelException, WebServicesException, Exception {
        Transaction trans = null;
        Timestamp today = null;
        List<TransactionDTO> transList = transactionList;
        try {
            trans = TransactionManager.getInstance().getTransaction(session);

            validateRequest(trans, plantCode, mobileDeviceCode, mobileUser, operationName);
            // The session workstation is set to the device's packing assistant workstation before
            // any group is processed.
            session.setWorkstation(mobileDevice.getPackingAssistantWorkstation());

            writeMessage("");
            writeMessage("START uploadRouteData for user " + mobileUser + " from plant " +
                    plantCode + " mobile device " + mobileDeviceCode);
            writeMessage("RA version:" + appVersion);
            // At debug level 6 or higher every received DTO is written to the debug log before
            // processing.
            if (debugLevel >= 6) {
                writeDebug("Received Transaction List :");
                for (TransactionDTO itTrans : transactionList) {
                    writeDebug(itTrans.toString());
                }
            }

            Map allInvoiceAdjAndSettleTransHM = null;
            List<TransactionDTO> allRouteTrans = null;
            List<TransactionDTO> allRouteSafety = null;
            List<TransactionDTO> allStopTrans = null;
            List<TransactionDTO> allGarmentTrans = null;
            List<TransactionDTO> allGramentFlagTrans = null;
            List<TransactionDTO> allGramentReplaceTrans = null;
            List<TransactionDTO> allGarmentSoilTrans = null;
            List<TransactionDTO> allDeliveryTrans = null;
            List<TransactionDTO> allGarmentScanReturnTrans = null;

            //going through all transactions we have received
            writeMessage("Start Import Transactions");
            if (transList != null && transList.size() > 0) {
                TransactionDTO transDTO = null;
                ListIterator<TransactionDTO> transItr = transList.listIterator();
                int transType = -1;

                while (transItr.hasNext()) {
                    transDTO = transItr.next();

                    // Each DTO goes to one group by type: 100-101 route, 102-103 safety, 200-299
                    // stop, 300-399 garment except 308-310, 400-499 delivery, 700-704 and 310
                    // invoice map, 800 flag, 801 replace, 803 soil, 804 scan return. Types 308,
                    // 309, 500-699, 802 and any other number match no group and are dropped.
                    // Groups stay null until their first member, and the processors in this class
                    // treat null as empty.
                    transType = transDTO.getType();

                    //process routes
                    if (transType >= 100 && transType <= 101) {
                        if (allRouteTrans == null) {
                            allRouteTrans = new ArrayList();
                        }
                        allRouteTrans.add(transDTO);

                        //process route safety
                    } else if (transType >= 102 && transType <= 103) {
                        if (allRouteSafety == null) {
                            allRouteSafety = new ArrayList();
                        }
                        allRouteSafety.add(transDTO);

                        //process stops
                    } else if (transType >= 200 && transType <= 299) {
                        if (allStopTrans == null) {
                            allStopTrans = new ArrayList();
                        }
                        allStopTrans.add(transDTO);

                        //process garments, except types 308, 309 and 310
                    } else if (transType >= 300 && transType <= 399
                            && transType != 308 && transType != 309 && transType != 310) {
                        if (allGarmentTrans == null) {
                            allGarmentTrans = new ArrayList();
                        }
                        allGarmentTrans.add(transDTO);

                        //process deliveries
                    } else if (transType >= 400 && transType <= 499) {
                        if (allDeliveryTrans == null) {
                            allDeliveryTrans = new ArrayList();
                        }
                        allDeliveryTrans.add(transDTO);

                        //types 500-699 are not processed here
                    } else if (transType >= 500 && transType <= 599) {
                    } else if (transType >= 600 && transType <= 699) {
                        //process invoice adjustements and settlement
                    } else if ((transType >= 700 && transType <= 704) || transType == 310) {
                        if (allInvoiceAdjAndSettleTransHM == null) {
                            allInvoiceAdjAndSettleTransHM = new HashMap();
                        }

                        // Keyed by invoice ID, each value keeps that invoice's adjustment and
                        // settlement DTOs in arrival order; types 701, 310, 703 for invoice 9 and
                        // 701 for invoice 4 give {9: [701, 310, 703], 4: [701]}.
                        ArrayList allInAdjAndSettleTrans = (ArrayList) allInvoiceAdjAndSettleTransHM.get(transDTO.getInvoiceID());
                        if (allInAdjAndSettleTrans == null) {
                            allInAdjAndSettleTrans = new ArrayList();
                        }
                        allInAdjAndSettleTrans.add(transDTO);
                        allInvoiceAdjAndSettleTransHM.put(transDTO.getInvoiceID(), allInAdjAndSettleTrans);

                        //process all Flag transactions
                    } else if (transType == 800) {
                        if (allGramentFlagTrans == null) {
                            allGramentFlagTrans = new ArrayList();
                        }
                        allGramentFlagTrans.add(transDTO);

                        //process all Garment Replace
                    } else if (transType == 801) {
                        if (allGramentReplaceTrans == null) {
                            allGramentReplaceTrans = new ArrayList();
                        }
                        allGramentReplaceTrans.add(transDTO);

                        //process all Garment Soil
                    } else if (transType == 803) {
                        if (allGarmentSoilTrans == null) {
                            allGarmentSoilTrans = new ArrayList();
                        }
                        allGarmentSoilTrans.add(transDTO);

                    } else if (transType == 804) {
                        if (allGarmentScanReturnTrans == null) {
                            allGarmentScanReturnTrans = new ArrayList();
                        }
                        allGarmentScanReturnTrans.add(transDTO);
                    }
                }
            }

            // Processing order: deliveries, garment, flag, replace and soil transactions, then
            // invoice adjustments and settlement, then stop, safety and route transactions, and
            // last the scan-return garments. All share trans, so an exception from any step undoes
            // what earlier steps wrote in this call.
            RAMobileDelivery raDelivery = new RAMobileDelivery(session, getPlant(), getRaLog());
            raDelivery.setMobileDevice(mobileDevice);
            raDelivery.processDeliveryTransactions(trans, allDeliveryTrans);

            // Garment transactions are stored before invoicing, and type 311 rows update wearers
            // right away.
            processAllGarmentTransactions(trans, allGarmentTrans);

            processAllGarmentFlagTransactions(trans, allGramentFlagTrans);
            processAllGarmentReplaceTransactions(trans, allGramentReplaceTrans);

            // Soil transactions also receive the device code, which processOnSiteSoilScan gets per
            // stop.
            processAllGarmentSoilTransactions(trans, allGarmentSoilTrans, mobileDeviceCode);

            // The invoicing helper gets the grouped map, one entry per invoice, and the device set
            // on it.
            RAMobileInvoicing raInvoicing = new RAMobileInvoicing(session, getPlant(), getRaLog());
            raInvoicing.setMobileDevice(mobileDevice);
            raInvoicing.processAllInvoicesAdjAndSettleTransactions(trans, allInvoiceAdjAndSettleTransHM);

            //create stops
            processStopTransactions(trans, allStopTrans);

            // Stop transactions run before the route transactions below, so the end-of-route case
            // stores the route control and runs straight/even exchange processing after this
            // upload's stop changes are written.
            processRouteSafetyTransactions(trans, allRouteSafety);

            // The app version is needed for the start-route case, which stores its major number on
            // the route control.
            processRouteTransactions(trans, allRouteTrans, appVersion);

            //process the scan return garments
            RAMobileGarmentScanReturn raScanReturn = new RAMobileGarmentScanReturn(session, getPlant(), getRaLog());
            raScanReturn.setMobileDevice(mobileDevice);
            raScanReturn.processAllGarmentScanReturnTransactions(trans, allGarmentScanReturnTrans);

            // A single commit covers all groups; nothing is committed when any step throws.
            trans.commit();

            writeMessage("End Import Transactions");
        } catch (WebServicesException webSrvEx) {
            writeError("Error uploadRouteData from ABSSolute ! " +
                    webSrvEx.getErrorCode() +
                    webSrvEx.getMessage(), webSrvEx);
            throw webSrvEx;
        } catch (Exception ex) {
            writeError("Error uploadRouteData from ABSSolute ! " + ex.getMessage(), ex);
            if (trans != null) {
                trans.rollback();
            }
            throw ex;
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }

            today = new Timestamp(System.currentTimeMillis());
            writeMessage("END uploadRouteData " + sdftLogUS.format(today));
            if (raLog != null) {
                raLog.close();
            }
        }
        // "OK" is only returned when no exception left the try block.
        return "OK";
    }

    //processing the transactions related to the route assistant
    public void processRouteTransactions(Transaction trans, List<TransactionDTO> allRouteTrans, String appVersion) throws
            ServerArchipelException, WebServicesException, Exception {
        // Applies start-route (100) and end-route (101) transactions to their route controls in
        // list order; other types in the group are ignored. Each transaction reloads its route
        // control, so a start and an end for the same route in one upload both land. Any exception
        // is logged with the last msgError step and turned into WebServicesException("999").
        if (allRouteTrans == null || allRouteTrans.size() <= 0) {
            writeMessage("No Route Transactions found to import!");
            return;
        }
        // Names the step that was running, so the error log says which store failed.
        String msgError = "";

        try {
            ListIterator routeTransIt = (ListIterator) allRouteTrans.listIterator();
            TransactionDTO transDTO = null;
            writeMessage("START processing Route Transactions ");

            RouteControl rc;
            long routeControlID = -1l;

            while (routeTransIt.hasNext()) {

                transDTO = (TransactionDTO) routeTransIt.next();

                routeControlID = transDTO.getRouteID();
                // Route control is loaded fresh for every transaction instead of once per route.
                rc = new RouteControl(routeControlID);
                pdRouteControl.loadInfo(trans, rc);
                boolean updateRt = true;

                switch (transDTO.getType()) {

                    case 100:
                        writeMessage("For RouteControlID " + routeControlID + "  process ROUTE_TRANSACTION_START_ROUTE transaction!");

                        // Start time is taken from longDate1, the mileage from double1.
                        rc.setStartTime(getTimeValue(transDTO.getLongDate1()));//dont use getDateValue1 use getLongDate1
                        rc.setStartMileage(transDTO.getDouble1());//set the start mileage

                        // Only the part before the first dot is kept: "3.12" gives 3 and "12"
                        // gives 12. A major part that is not a number throws
                        // NumberFormatException, which ends the route batch with "999".
                        String[] parts = appVersion.split("\\.");

                        // When the device sends longDate2, it replaces the driving date of the
                        // route control before the store.
                        if (transDTO.getLongDate2() != null) {
                            rc.setDrivingDate(ABSUtil.fromLongToDate(transDTO.getLongDate2()));
                        }

                        int majorVersionApp = Integer.parseInt(parts[0]);
                        rc.setRaandroidversion(majorVersionApp);

                        msgError = "Storing routecontrol error";
                        pdRouteControl.store(trans, rc);
                        writeMessage("Store route: routecontrol ID =  " + routeControlID + " " +
                                "StartTime = " + rc.getStartTime() + " " +
                                "StartMileage = " + rc.getStartMileage());

                        // With the check-in screen setting on, the start is also kept as a type
                        // 100 RouteTransaction: the existing one for this route control is
                        // updated, otherwise a new one is created (updateRt false). A failure
                        // there is only logged.
                        if (useRouteCheckInScreen) {

                            RouteTransaction rt = pdRouteTransaction.getRouteTansactionForRouteControl(trans, 100, routeControlID);

                            if (rt == null) {
                                rt = new RouteTransaction();
                                updateRt = false;
                            }

                            rt.setRouteTransactionType(new RouteTransactionType(100L));
                            rt.setRouteControl(new RouteControl(routeControlID));
                            rt.setMobileDevice(mobileDevice);
                            rt.setCreationSystemUserID(transDTO.getCreationSystemUserID());
                            rt.setPdaCreationTimestamp(ABSUtil.fromLongToTimestamp(transDTO.getCreationTimestamp()));
                            rt.setImportedTimestamp(new Timestamp(System.currentTimeMillis()));
                            rt.setDeviceTransaction_ID(transDTO.getTransactionDtoID());
                            rt.setApprovalStatus(1);
                            rt.setApprovalTimestamp(new Timestamp(System.currentTimeMillis()));
                            // The record is approved at import by the system user of the web
                            // service transaction.
                            rt.setApprovedBySystemUserID(trans.getSysUserID());
                            rt.setDateValue1(ABSUtil.fromTimestampToDate(ABSUtil.fromLongToTimestamp(transDTO.getLongDate1())));
                            rt.setDoubleValue1(transDTO.getDouble1());
                            if (transDTO.getLongDate2() != null) {
                                rt.setDateValue2(ABSUtil.fromLongToDate(transDTO.getLongDate2()));
                            }

                            try {
                                if (updateRt) {
                                    pdRouteTransaction.store(trans, rt);
                                } else {
                                    pdRouteTransaction.create(trans, rt);
                                }
                            } catch (Exception ex) {
                                writeError("Error occurred while creating RouteTransaction for "
                                        + "ROUTE_TRANSACTION_START_ROUTE transactiontype "
                                        + msgError, ex);
                            }
                        }
                        break;

                    case 101:

                        writeMessage("For RouteControlID " + routeControlID + "  process ROUTE_TRANSACTION_END_ROUTE transaction!");

                        // The return date set here is replaced below by the driving date or the
                        // day after, so only the return time from longDate1 is kept.
                        rc.setReturnDate(ABSUtil.fromLongToDate(transDTO.getLongDate1()));
                        rc.setReturnTime(getTimeValue(transDTO.getLongDate1()));
                        rc.setEndMileage(transDTO.getDouble1());//set the end mileage

                        // Each expense and the voucher amount are only overwritten when the device
                        // sent a value; null keeps the stored amount.
                        if (transDTO.getDouble2() != null) {
                            rc.setExpenseparking(transDTO.getDouble2());
                        }
                        if (transDTO.getDouble3() != null) {
                            rc.setExpensetolls(transDTO.getDouble3());
                        }
                        if (transDTO.getDouble4() != null) {
                            rc.setExpensefuel(transDTO.getDouble4());
                        }
                        if (transDTO.getDouble5() != null) {
                            rc.setExpenserepair(transDTO.getDouble5());
                        }
                        if (transDTO.getDouble6() != null) {
                            rc.setExpensefood(transDTO.getDouble6());
                        }
                        if (transDTO.getDouble7() != null) {
                            rc.setExpenselodging(transDTO.getDouble7());
                        }
                        if (transDTO.getDouble8() != null) {
                            rc.setVoucherAmount(transDTO.getDouble8());
                        }

                        //if RC is relief and driver is set
                        if (transDTO.getLong2() != null && transDTO.getLong2() > 0l && transDTO.getLong1() != null && transDTO.getLong1() > 0l) {

                            // A relief driver is set when long1 (employee ID) and long2 (employee
                            // number) are both above 0; the driver becomes an Employee built from
                            // only those two values.
                            rc.setReliefDriver(true);
                            Employee e = new Employee(transDTO.getLong1().longValue());
                            e.setEmployeeNumber(transDTO.getLong2());
                            rc.setDriver(e);
                        }

                        /*Change truck mileage*/
                        msgError = "Truck Mileage was not updated on route import due an error !";
                        // Truck mileage is updated from the end mileage before the route control
                        // is stored.
                        pdTruck.updateTruckMileage(trans, rc.getTruck().getCode(), rc.getPlant().getID(), rc.getEndMileage());

                        //set return day
                        if (rc.getReturnTime() != null && ABSUtil.compareTimes(rc.getStartTime(), rc.getReturnTime()) <= 0) {//the order of dates is correct
                            // A return time at or after the start time means the same day,
                            // otherwise the next day. Start 06:00 and return 17:30 keep the
                            // driving date; start 22:00 and return 01:30 give the driving date
                            // plus 1. A null return time also takes the next day.
                            rc.setReturnDate(rc.getDrivingDate());
                        } else { //returned after midnight
                            rc.setReturnDate(ABSUtil.getDatePlusDays(rc.getDrivingDate(), 1));
                        }

                        msgError = "Storing routecontrol error";

                        // Status 2 is set here on end of route; downloads set status 1.
                        rc.setPocketPCStatus(2);

                        // The KNT email flag is recomputed from the stops, which this upload's
                        // stop transactions have already updated.
                        if (hasKNTModuleActive) {
                            boolean b = pdStop.hasRCStopsWithEmailStatusNeedsToCreatePDF(trans, rc.getID());
                            rc.setEmailStatusCNTUsageRPT((b ? 1 : 0));
                        }

                        pdRouteControl.store(trans, rc);
                        writeMessage("Stored route: routecontrol ID =  " + routeControlID + " " +
                                "ReturnTime = " + rc.getReturnTime() + " " +
                                "EndMileage = " + rc.getEndMileage());

                        //treat straight even exchage
                        msgError = "Process straight even exchage error ";
                        writeMessage("Start - Processing StraightEvenReturn/Deliveries and PickUps", 6);
                        // Straight/even exchange runs after the route control is stored: all
                        // deliveries and pick-ups of the route are read, updated and processed.
                        // Errors are only logged, so the upload can still commit without this
                        // step.
                        try {
                            ArrayList<DeliveryOrPickUp> srList = straightEvenReturnProcessing.getAllDeliveriesAndPickUps(trans, rc, -1l, -1l, true, true, false);
                            straightEvenReturnProcessing.updateAllDeliveriesAndPickUps(trans, rc, srList, true);
                            straightEvenReturnProcessing.processDeliveriesAndPickUps(trans, rc, srList);

                            writeMessage("End - Processing StraightEvenReturn/Deliveries and PickUps", 6);
                        } catch (ServerArchipelException ex) {
                            writeError("Error on processing StraightEvenReturn/Deliveries and PickUps", ex);
                        } catch (Exception e) {
                            writeError("Error on processing StraightEvenReturn/Deliveries and PickUps", e);
                        }

                        if (useRouteCheckInScreen) {

                            // Same pattern as the start case, with the eight double values copied
                            // when present; updateRt starts true for each transaction, so it
                            // reflects only this lookup.
                            RouteTransaction rt = pdRouteTransaction.getRouteTansactionForRouteControl(trans, 101, routeControlID);

                            if (rt == null) {
                                rt = new RouteTransaction();
                                updateRt = false;
                            }

                            rt.setRouteTransactionType(new RouteTransactionType(101L));
                            rt.setRouteControl(new RouteControl(transDTO.getRouteID().longValue()));
                            rt.setMobileDevice(mobileDevice);
                            rt.setCreationSystemUserID(transDTO.getCreationSystemUserID());
                            rt.setPdaCreationTimestamp(ABSUtil.fromLongToTimestamp(transDTO.getCreationTimestamp()));
                            rt.setImportedTimestamp(new Timestamp(System.currentTimeMillis()));
                            rt.setDeviceTransaction_ID(transDTO.getTransactionDtoID());
                            rt.setApprovalStatus(1);
                            rt.setApprovalTimestamp(new Timestamp(System.currentTimeMillis()));
                            rt.setApprovedBySystemUserID(trans.getSysUserID());
                            rt.setDateValue1(ABSUtil.fromTimestampToDate(ABSUtil.fromLongToTimestamp(transDTO.getLongDate1())));
                            rt.setDoubleValue1(transDTO.getDouble1());
                            if (transDTO.getDouble2() != null) {
                                rt.setDoubleValue2(transDTO.getDouble2());
                            }
                            if (transDTO.getDouble3() != null) {
                                rt.setDoubleValue3(transDTO.getDouble3());
                            }
                            if (transDTO.getDouble4() != null) {
                                rt.setDoubleValue4(transDTO.getDouble4());
                            }
                            if (transDTO.getDouble5() != null) {
                                rt.setDoubleValue5(transDTO.getDouble5());
                            }
                            if (transDTO.getDouble6() != null) {
                                rt.setDoubleValue6(transDTO.getDouble6());
                            }
                            if (transDTO.getDouble7() != null) {
                                rt.setDoubleValue7(transDTO.getDouble7());
                            }
                            if (transDTO.getDouble8() != null) {
                                rt.setDoubleValue8(transDTO.getDouble8());
                            }

                            try {
                                if (updateRt) {
                                    pdRouteTransaction.store(trans, rt);
                                } else {
                                    pdRouteTransaction.create(trans, rt);
                                }
                            } catch (Exception ex) {
                                writeError("Error occurred while creating RouteTransaction for "
                                        + "ROUTE_TRANSACTION_END_ROUTE transactiontype "
                                        + msgError, ex);
                            }
                        }

                        break;
                    default:
                        break;
                }//end switch
            }//end while
        } catch (RuntimeException re) {
            writeError("Error occurred on upload while processing Route Transactions. " + msgError, re);
            throw new WebServicesException("999");
        } catch (Exception e) {
            writeError("Error occurred on upload while processing Route Transactions. " + msgError, e);
            throw new WebServicesException("999");
        } finally {
            writeMessage("END processing Route Transactions");
        }
    }

    /**
     * Adds loss data to a line DTO: weeks to go for every line, "Y" for a type 16 line when
     * hasSpecialChargeLinePercForLoss is true, and the wearer inventory ID for a type 9 line.
     * Lookup failures are logged with an empty message and leave those fields at their defaults.
     */
    private void fillInvoiceLineDTOLossInfo(Transaction trans, InvoiceLineDTO invoiceLineDTO, InvoiceLine invoiceLine) {

        invoiceLineDTO.setLossWeeksToGo(invoiceLine.getLossWeeksToGo());

        //loss invoicing
        if (invoiceLine.getInvoiceLineType().getID() == 16L) {
            try {
                if (pdInvoiceLine.hasSpecialChargeLinePercForLoss(trans, invoiceLine.getID())) {
                    invoiceLineDTO.setLossSpecialCharge("Y");
                }
            } catch (ServerArchipelException e) {
                writeError("", e);
            }
        }

        if (invoiceLine.getInvoiceLineType().getID() == 9L) {
            try {
                invoiceLineDTO.setExtWearerInventoryID(pdInvoiceLine.getWearerInventoryIdForInvoiceLine(trans, invoiceLine.getID()));
            } catch (ServerArchipelException e) {
                writeError("", e);
            }
        }

    }

    /**
     * Returns the description in the given language, or "" when the object has none for it; the
     * export methods pass the session language.
     */
    protected String getDescriptionToExport(PersistentObjectDesc poDesc, Language plantLanguage) {
        DescriptionObject dObj = poDesc.getDescription(plantLanguage);
        if (dObj == null) {
            return "";
        } else {
            return dObj.getDescription();
        }
    }

	// handle Route Safety Transactions
		public void processRouteSafetyTransactions(Transaction trans, List<TransactionDTO> allRouteSafetyTrans )
				  throws ServerArchipelException,
				  		 WebServicesException,
				  		 Exception
		{
			// Handles safety check results (102) and safety remarks (103), reloading the route
			// control for each transaction. Other types are ignored. Any exception stops the
			// remaining safety transactions and becomes WebServicesException("999").
			if(allRouteSafetyTrans != null && allRouteSafetyTrans.size()>0)
			{
				String msgError="";
				try
				{
					ListIterator routeTransIt = allRouteSafetyTrans.listIterator();
					TransactionDTO transDTO=null;
					writeMessage("START processing Safety per route Transactions ");
					RouteControl rc = null;
					long routeControlID=-1;
					boolean isOK=false;
					boolean isNeedsMaintaintenance=false;
					SelectionCriteria sc=null;
					while(routeTransIt.hasNext())
					{
						transDTO=((TransactionDTO)routeTransIt.next());
						routeControlID = transDTO.getRouteID();
						rc = new RouteControl(routeControlID);
						pdRouteControl.loadInfo(trans, rc);
						switch(transDTO.getType())
						{
						case 102: // ROUTE_TRANSACTION_SAFETY_CHECK
							writeMessage("For RouteControlID " + routeControlID + "  process ROUTE_TRANSACTION_SAFETY_CHECK transaction!");
							// create safety check history item, but first we need to find the corresponding record
							// in table safetycheckpertruck with which the lastcheckdate is updated as well
							String safetyCode=transDTO.getString1();
							// string3 "Y" means OK and "N" means needs maintenance; any other
							// value writes nothing, and a null string3 throws, which ends the
							// batch.
							isOK=transDTO.getString3().equals("Y")?true:false;
							isNeedsMaintaintenance=transDTO.getString3().equals("N")?true:false;
							if(isOK || isNeedsMaintaintenance) // if selection is correct
							{
								// Every truck safety check matching the code, plant and truck gets
								// the driving date as last check date and a history row, so the
								// next download's due-date test counts from that date.
								sc = new SelectionCriteria();
								sc.addCondition("safetycheck_code",1,safetyCode,9);
								sc.addCondition("plant",1,rc.getPlant().getID(),9);
								sc.addCondition("code",1,rc.getTruck().getCode(),9);
								ArrayList safetyChecks=pdSafetyCheckPerTruck.getCollection(trans, sc);
								if(safetyChecks!=null && safetyChecks.size()>0)
								{
									Iterator it2=safetyChecks.iterator();
									while(it2.hasNext())
									{
										SafetyCheckPerTruck sct=(SafetyCheckPerTruck)it2.next(); // compose update
										// The driving date is used, not the time the device
										// recorded the check.
										sct.setLastCheckDate(rc.getDrivingDate());
										msgError="Storing safety check per truck error ";
										pdSafetyCheckPerTruck.store(trans,sct.getTruck().getID(), sct);
										// create history item
										SafetyCheckHistory sch = new SafetyCheckHistory();
										sch.setCheckDate(rc.getDrivingDate());
										sch.setTruck(sct.getTruck());
										sch.setSafetyCheck(sct.getSafetyCheck());
										sch.setNeedsMaintenance(isNeedsMaintaintenance);
										msgError="Creating safety check history error ";
										pdSafetyCheckHistory.create(trans, sch);
									}
								}
							}
							break;

						case 103: // ROUTE_TRANSACTION_REMARKS
							writeMessage("For RouteControlID " + routeControlID + "  process ROUTE_TRANSACTION_REMARKS transaction!");
							// Remarks replace any stored safety remarks of the route control.
							rc.setSafetyRemarks(transDTO.getString1());
							msgError="Storing routecontrol error ";
							pdRouteControl.store(trans, rc);
							break;
						}
					}
				}
				catch(Exception e)
				{
					// msgError tells whether the truck check store, the history create or the
					// route store failed.
					writeError("Error occurred on upload while processing Safety per route Transactions. " + msgError,e );
					throw new WebServicesException("999");
				}
				finally
				{
					writeMessage("END processing Safety per route Transactions");
				}
			}
			else
				writeMessage("No Safety per route Transactions found to import!",1);
		}

	  /**
	   * Writes each incoming stop DTO as a new RouteTransaction with process status 0, approved at
	   * import; processStopTransactions and its helpers then select these rows by status and type.
	   * A failing create is logged and skipped, but any other exception stops the loop and becomes
	   * WebServicesException("999").
	   */
	  private void storeStopTransactions(Transaction trans, List<TransactionDTO> allStopTransDTO )
	  throws WebServicesException
	{
	  if(allStopTransDTO!=null&&allStopTransDTO.size()>0)
	  {
		  try
		  {
			  ListIterator stopTransIt = allStopTransDTO.listIterator();
			  TransactionDTO transDTO=null;
			  writeMessage("START Storing Stop Transactions ");

			  while(stopTransIt.hasNext())
			  {
				  transDTO=((TransactionDTO)stopTransIt.next());
					// Route control and stop are stubs holding only the IDs from the DTO.
					RouteTransaction rt = new RouteTransaction();
					rt.setRouteTransactionType(new RouteTransactionType(transDTO.getType()));
					rt.setRouteControl(new RouteControl(transDTO.getRouteID()));
					rt.setMobileDevice(mobileDevice);
					rt.setStop(new Stop(transDTO.getStopID()));
					rt.setCreationSystemUserID(transDTO.getCreationSystemUserID());
					rt.setPdaCreationTimestamp(ABSUtil.fromLongToTimestamp(transDTO.getCreationTimestamp()));
					rt.setImportedTimestamp(new Timestamp(System.currentTimeMillis()));
					rt.setDeviceTransaction_ID(transDTO.getTransactionDtoID());
					// a RouteTransaction coming from the PDA is approved when it is saved to the DB
					rt.setApprovalStatus(1);
					rt.setApprovalTimestamp(new Timestamp(System.currentTimeMillis()));
					rt.setApprovedBySystemUserID(trans.getSysUserID());
					// Status 0 is what the later steps query for, so every row written here is
					// picked up in the same upload.
					rt.setProcessStatus(0);
					// Reason code is only set for a positive ID.
					if(transDTO.getReasonCodeID() != null && transDTO.getReasonCodeID() > 0)
						rt.setReasonCode(new ReasonCode(transDTO.getReasonCodeID()));
					// assign the data to the entity, if available
					if(transDTO.getLong1()!=null)
						rt.setNumberValue1(transDTO.getLong1());
					if(transDTO.getLong2()!=null)
						rt.setNumberValue2(transDTO.getLong2());
					if(transDTO.getLong3()!=null)
						rt.setNumberValue3(transDTO.getLong3());
					if(transDTO.getLong4()!=null)
						rt.setNumberValue4(transDTO.getLong4());
					if(transDTO.getLong5()!=null)
						rt.setNumberValue5(transDTO.getLong5());
					if(transDTO.getLong6()!=null)
						rt.setNumberValue6(transDTO.getLong6());
					if(transDTO.getLong7()!=null)
						rt.setNumberValue7(transDTO.getLong7());
					if(transDTO.getLong8()!=null)
						rt.setNumberValue8(transDTO.getLong8());
					 if(transDTO.getLong9()!=null)
						 rt.setNumberValue9(transDTO.getLong9());
					 if(transDTO.getLong10()!=null)
						 rt.setNumberValue10(transDTO.getLong10());

					// longDate1 to 3 become dates; longDate4 and 5 are converted as times.
					if(transDTO.getLongDate1()!=null)
						rt.setDateValue1(ABSUtil.fromTimestampToDate(ABSUtil.fromLongToTimestamp(transDTO.getLongDate1())));
					if(transDTO.getLongDate2()!=null)
						rt.setDateValue2(ABSUtil.fromTimestampToDate(ABSUtil.fromLongToTimestamp(transDTO.getLongDate2())));
					if(transDTO.getLongDate3()!=null)
						rt.setDateValue3(ABSUtil.fromTimestampToDate(ABSUtil.fromLongToTimestamp(transDTO.getLongDate3())));
					// dateValue4 holds a time because the stop loop reads it as arrival or
					// departure time.
					if(transDTO.getLongDate4()!=null)
						rt.setDateValue4(ABSUtil.fromLongToTime(transDTO.getLongDate4()));
					if(transDTO.getLongDate5()!=null)
						rt.setDateValue5(ABSUtil.fromLongToTime(transDTO.getLongDate5()));

					if(transDTO.getDouble1()!=null)
						rt.setDoubleValue1(transDTO.getDouble1());
					if(transDTO.getDouble2()!=null)
						rt.setDoubleValue2(transDTO.getDouble2());
					if(transDTO.getDouble3()!=null)
						rt.setDoubleValue3(transDTO.getDouble3());
					if(transDTO.getDouble4()!=null)
						rt.setDoubleValue4(transDTO.getDouble4());
					if(transDTO.getDouble5()!=null)
						rt.setDoubleValue5(transDTO.getDouble5());
					if(transDTO.getDouble6()!=null)
						rt.setDoubleValue6(transDTO.getDouble6());
					if(transDTO.getDouble7()!=null)
						rt.setDoubleValue7(transDTO.getDouble7());
					if(transDTO.getDouble8()!=null)
						rt.setDoubleValue8(transDTO.getDouble8());
					if(transDTO.getDouble9()!=null)
						rt.setDoubleValue9(transDTO.getDouble9());
					if(transDTO.getDouble10()!=null)
						rt.setDoubleValue10(transDTO.getDouble10());
					// String values are copied even when null, unlike the number, date and double
					// values above.
					rt.setStringValue1(transDTO.getString1());
					rt.setStringValue2(transDTO.getString2());
					rt.setStringValue3(transDTO.getString3());
					rt.setStringValue4(transDTO.getString4());
					rt.setStringValue5(transDTO.getString5());
					rt.setStringValue6(transDTO.getString6());
					rt.setStringValue7(transDTO.getString7());
					rt.setStringValue8(transDTO.getString8());
					rt.setStringValue9(transDTO.getString9());
					rt.setStringValue10(transDTO.getString10());
					// transaction types 200 to 202 carry a time value in longDate1
					if(transDTO.getType()>=200 &&
							transDTO.getType()<=202)
					{
						// For arrive, depart and undeliverable rows this replaces any longDate4
						// value, so the stop loop reads the time from longDate1.
						rt.setDateValue4(getTimeValue(transDTO.getLongDate1()));
					}

					if(transDTO.getImageSignature()!=null)
					{
						// The MIME decoder ignores line breaks and other characters outside the
						// Base64 alphabet.
						Base64.Decoder dec = Base64.getMimeDecoder();
						// The signature arrives as Base64 text and is stored as raw bytes.
						// Malformed input raises an IllegalArgumentException, which aborts the whole batch.
						byte[] myData = dec.decode(transDTO.getImageSignature());
						rt.setSignatureImage(myData);
					}
					try
					{
						// One failing create only loses that record; the others are still stored.
						pdRouteTransaction.create(trans, rt);
					}
					catch(Exception ex)
					{
						writeError("Error occurred while creating RouteTransaction for transactiontype " + transDTO.getType(),ex);
					}
			  }
		  }
		  catch(RuntimeException re)
		  {
			  // RuntimeExceptions are caught separately but handled the same way as other
			  // exceptions.
			  writeError("Error while Storing Stop Transactions",re);
			  throw new WebServicesException("999");
		  }
		  catch(Exception e)
		  {
			  writeError("Error while Storing Stop Transactions",e);
			  throw new WebServicesException("999");
		  }
		  finally
		  {
			  writeMessage("END Storing Stop Transactions ");
		  }
	  }
	  else
		writeMessage("No Stop Transactions found to import!");
	}

	  /**
	   * Creates contact persons for the unprocessed new contact person route transactions
	   * and updates the route transactions of the routes of the given stop transactions.
	   *
	   * @param trans Transaction
	   * @throws WebServicesException
	   */
	  private void processNewContactPersonTransactions(Transaction trans, List<TransactionDTO> allStopTransDTO)
	                    throws WebServicesException
	  {
	      ArrayList approvedNewContactPersTransactions = null;
	      try {
	          // Reads every unprocessed type 214 record, not only those of this upload, so rows
	          // left at status 0 by an earlier run are tried again. A read failure is logged and
	          // leaves the list null.
	          SelectionCriteria sc = new SelectionCriteria();
	          sc
	                  .addCondition(
	                          "routeTransactionType",
	                          1,
	                          Long.valueOf(214L),
	                          9);
	          sc.addCondition("processedStatus", 1,
	                  Long.valueOf(0L),
	                  9);
	          approvedNewContactPersTransactions = pdRouteTransaction
	                  .getCollection(trans, sc);

	      } catch (Exception e) {
	          writeError("Error retrieving route transaction for new contact persons");
	      }

	      if (approvedNewContactPersTransactions != null
	              && approvedNewContactPersTransactions.size() > 0) {

	          Iterator itr = approvedNewContactPersTransactions.iterator();
	          RouteTransaction routeTrans = null;
	          while (itr.hasNext()) {
	              routeTrans = (RouteTransaction) itr.next();
	              Stop stop = null;
	              Customer customer = null;
	              ContactPersonFunction contactPersonFunction = null;
	              try {
	                  // If loading the stop, customer or function fails, the error is logged and
	                  // creation is still attempted with whatever was loaded.
	                  stop = routeTrans.getStop();
	                  pdStop.loadInfo(trans, stop);

	                  customer = stop.getCustomer();
	                  pdCustomer.loadInfo(trans, customer);

	                  contactPersonFunction = new ContactPersonFunction(
	                          routeTrans.getNumberValue3());
	                  pdContactPersonFunction.loadInfo(trans,
	                          contactPersonFunction);
	              } catch (Exception e) {
	                  writeError("Error retrieving info for new contactperson "
	                          + routeTrans.getStringValue1());
	              }
	              try {
	                  // create new contact persons and add them to customer.
	                  ContactPerson contactPerson = new ContactPerson();
	                  contactPerson.setCustomer(customer);

	                  // New number is the customer's last contact person number plus 1, for
	                  // example 7 gives 8; a customer without contact persons starts at 1.
	                  ContactPerson lastContactPerson = pdContactPerson
	                          .getLastContactPersonForCustomer(trans, customer
	                                  .getID());
	                  if (lastContactPerson != null) {
	                      contactPerson
	                              .setContactPersonNumber(lastContactPerson
	                                      .getContactPersonNumber() + 1);
	                  } else {
	                      contactPerson.setContactPersonNumber(1);
	                  }
	                  contactPerson
	                          .setContactPersonFunction(contactPersonFunction);
	                  contactPerson.setName(routeTrans.getStringValue1());
	                  contactPerson.setPhone(routeTrans.getStringValue2());
	                  contactPerson.setMobilePhone(routeTrans.getStringValue3());
	                  contactPerson.setEMail(routeTrans.getStringValue4());
	                  contactPerson.setInvoiceContactPerson(false);
	                  contactPerson.setActive(true);
	                  // create contact person
	                  pdContactPerson.create(trans, contactPerson);
	                  // process new contact person
	                  routeTrans.setNumberValue1(contactPerson.getID());
	                  // numberValue1 receives the new contact person ID and the row goes to status
	                  // 2, which keeps the stop loop in processStopTransactions from handling it
	                  // again; on failure it stays at 0.
	                  routeTrans
	                          .setProcessStatus(2); // processed
	                  pdRouteTransaction.updateRouteTransaction(trans,
	                          routeTrans);
	              } catch (Exception e) {
	                  writeError("Error creating new Contact Person for stopID "
	                          + stop.getID(), e);
	              }
	          }
	      }
	      // update the route transactions for the newly added persons
	      try {
	          // Called once per incoming stop DTO with its route ID, so a route with ten stop DTOs
	          // is updated ten times.
	          if (allStopTransDTO != null) {
	              ListIterator stopTransIt = allStopTransDTO.listIterator();
	              TransactionDTO transDTO = null;

	              while (stopTransIt.hasNext()) {
	                  transDTO = ((TransactionDTO) stopTransIt.next());
	                  pdRouteTransaction
	                          .UpdateTransactionsForNewlyAddedPerson(trans,
	                                  transDTO.getRouteID());
	              }
	          }
	      } catch (Exception e) {
	          writeError("Error finding replacement person id ", e);
	      }
	  }

	/**
	 * <code>processStopTransactions</code>: processes the stop transactions
	 *
	 * @param trans
	 *          Transaction
	 * @param allStopTransDTO
	 *          List<TransactionDTO>
	 * @throws WebServicesException
	 */
	private void processStopTransactions(Transaction trans, List<TransactionDTO> allStopTransDTO) throws WebServicesException {

		//First save the stop transactions
		storeStopTransactions(trans, allStopTransDTO);

		//Process new contact person transactions
		processNewContactPersonTransactions(trans, allStopTransDTO);

		//Process POV transactions
		processStopPOVTransactions(trans, allStopTransDTO);

		//Process delivery signature transaction
		processStopDeliverySignatureTransaction(trans, allStopTransDTO);

		//Process route transactions
		ArrayList approvedRouteTransactions = null;

		/*
		 * This list contains two sort
		 * 1. unloadCartTransactions
		 * 2. pickupCartTransactions
		 * They are used to iterate sorted on TimeStamp property over the complete list at the END
		 */
		ArrayList<RouteTransaction> unloadAndPickupCartTransactions = new ArrayList<RouteTransaction>();

		// The calls above must keep this order: storing first creates the status 0 rows the others
		// read, and new contact persons receive their IDs before the stop loop runs. The query
		// below reads every unprocessed stop row, including older ones left at status 0.
		try {
			//First add one selection criteria on the Process status
			SelectionCriteria sc = new SelectionCriteria();
			// Types 206 and 207 handled above keep status 0, reach the default case of the loop
			// and are set to 2 at its end, like any other type in 200-299.
			sc.addCondition("processedStatus", 1, new Long(0), 9);
			//Stop transaction types range from 200 to 299
			sc.addCondition("routeTransactionType", 4, new Long(200), 9);
			sc.addCondition("routeTransactionType", 5, new Long(200 + 99), 9);
			//Read all unprocessed records
			approvedRouteTransactions = pdRouteTransaction.getCollection(trans, sc);
		}
		catch (Exception e) {
			writeError("Error retrieving stop transaction", e);
		}

		// Stop processing switches the session business unit per stop, so the device's unit is
		// saved first and set back after the cart transactions.
		if (approvedRouteTransactions != null && approvedRouteTransactions.size() > 0) {
			//Remember current BU of mobile device because it could be modified inside the loop
			BusinessUnit mobileDeviceBU = session.getCurrentBusinessUnit();

			try {
				Iterator itr = approvedRouteTransactions.iterator();
				RouteTransaction routeTrans = null;
				ContactPerson contactPerson = null;

				while (itr.hasNext()) {
					routeTrans = (RouteTransaction) itr.next();
					Stop stop = routeTrans.getStop();

					//Load the stop info to have the current Customer assigned
					pdStop.loadInfo(trans, stop);

					// A stop ID of 0 skips the switch and keeps the previous stop's business unit.
					long stopID = stop.getID();
					Customer customer = stop.getCustomer();
					pdCustomer.loadInfo(trans, customer);

					BusinessUnit stopBU = pdBusinessUnit.getBusinessUnitOfStop(trans, stop.getID());

					//Set the BU of the stop, all the processing must be done for this Tenant
					if (stopID != 0) {
						// The plant is set on the stop's business unit so later calls in this loop
						// find a plant there.
						session.setBusinessUnit(stopBU);
						//Make sure session.getCurrentBusinessUnit().getPlant() does not return null
						if (session.getCurrentBusinessUnit() != null) {
							session.getCurrentBusinessUnit().setPlant(plant);
						}
					}

					// The system user is only loaded for a positive ID; a failure leaves null,
					// which the contact cases then handle as no user.
					SysUserProfile sysUserProfile = null;
					try {
						if (routeTrans.getSystemUserID() > 0) {
							sysUserProfile = new SysUserProfile(routeTrans.getSystemUserID());
							pdSYSUser.loadInfo(trans, sysUserProfile);
						}
					}
					catch (Exception e) {
						writeError("Error loading System User: " + routeTrans.getSystemUserID(), e);
					}

					RouteTransactionType routeTransactionType = routeTrans.getRouteTransactionType();
					// The type is loaded from the database so its ID drives the switch below.
					pdRouteTransactionType.load(trans, routeTransactionType);

					switch ( (int) routeTransactionType.getID()) {
						//Arrive at stop
						case 200: {
							// Arrival takes the time from dateValue4 and the travel minutes from
							// numberValue1, and clears any earlier undeliverable reason.
							writeMessage("For stop nr " + stop.getStopNumber() + ", stopID " + stop.getID() + "  process STOP_TRANSACTION_ARRIVE_AT_STOP transaction!", 1);
							//Update Arrival Time, Travel Minutes and Undeliverable Reason Code
							stop.setArrivalTime(routeTrans.getDateValue4());
							//Set Travel Minutes (start location to stop location)
							stop.setTravelMinutes( (int) routeTrans.getNumberValue1());
							//Reset reason Code if it was previously set previously as undeliverable
							stop.setReasonCode(null);
							pdStop.storeInfo(trans, stop);
							writeMessage("Store stop: stop ID =  " + stopID + " ArrivalTime = " + stop.getArrivalTime() + " TravelMinutes = " + stop.getTravelMinutes(), 1);
							break;
						}
						//Depart from stop
						case 201: {
							// Departure takes the time from dateValue4 and the visit minutes from
							// numberValue1, and clears any reason code.
							writeMessage("For stop nr " + stop.getStopNumber() + " stopID " + stop.getID() + "  process STOP_TRANSACTION_DEPART_FROM_STOP transaction!", 1);
							//Update Depatarture Time and Visit minutes
							stop.setDepartureTime(routeTrans.getDateValue4());
							stop.setVisitMinutes( (int) routeTrans.getNumberValue1());
							//Reset reason Code if it was previously set previously as undeliverable
							stop.setReasonCode(null);
							pdStop.storeInfo(trans, stop);
							writeMessage("Store stop: stopID =  " + stopID + " DepartureTime = " + stop.getDepartureTime() + " VisitMinutes = " + stop.getVisitMinutes(), 1);
							break;
						}
						//Undeliverable
						case 202: {
							// Undeliverable sets arrival and departure to the same time, both
							// minute counts to 0 and the reason code from the row.
							writeMessage("Process Undeliverable: stopID =  " + stopID + " ReasonCodeID = " + (stop.getReasonCode() != null ? stop.getReasonCode().getID() : "-1"), 1);

							//Update Arrival, Depature Time and set Visit Minutes and Travel Time to 0
							stop.setArrivalTime(routeTrans.getDateValue4());
							stop.setDepartureTime(stop.getArrivalTime());
							stop.setTravelMinutes(0);
							stop.setVisitMinutes(0);
							//Update reason code
							stop.setReasonCode(routeTrans.getReasonCode());

							//Set the e-mail status of the CNT usage report
							if (hasKNTModuleActive) {
								stop.setEmailStatusCNTUsageRpt(0);
							}

							// The stop is stored before its invoices are changed;
							// makeInvoicesLinkedToStopUndeliverable reads the reason code from
							// this stop.
							pdStop.storeInfo(trans, stop);
							//Update Adjustment Reason From header(with reason code) and set all amounts to ZERO
							//For this InvoiceHeader linked to this Stop are loaded
							makeInvoicesLinkedToStopUndeliverable(trans, stop);

							// Without settlement, packing notes and straight/even returns of the
							// stop are updated here as well.
							if (!getSettlementActive()) {
								//Update the Packing Notes linked to the cancelled stop
								pdPackingNote.updatePackingNotesForCancelStop(trans, stop.getID());

								//Update the straight/even return records for this undeliverable stop
								pdStraightEvenReturn.updateStraightEvenReturnForUndeliverableStop(trans, stop.getID());
							}

							writeMessage("Store stopID =  " + stopID + " ArrivalTime=DepartureTime = " + stop.getArrivalTime() + " ReasonCodeID = " + (stop.getReasonCode() != null ? stop.getReasonCode().getID() : "-1"), 1);

							break;
						}

						//New contact
						case 204: {
							// New contact: the customer link, default business unit and contact
							// person are loaded first; a failure breaks out of the switch and the
							// row is still marked processed.
							CustomerLink customerLink = null;
							try {
								customerLink = new CustomerLink(stop.getCustomer().getID());
								pdBusinessUnit.loadInfo(trans, customer.getDefaultBU());
								contactPerson = new ContactPerson(routeTrans.getNumberValue8());
								pdContactPerson.loadInfo(trans, contactPerson);
							}
							catch (Exception e) {
								writeError("Error retrieving info for creating contact for stopID " + stopID, e);
								break;
							}
							try {
								Contact contact = new Contact();
								contact.setCustomerLink(customerLink);
								contact.setBusinessUnit(customer.getDefaultBU());
								contact.setContactCategory(new ContactCategory(routeTrans.getNumberValue2()));
								contact.setSystemUserID(routeTrans.getSystemUserID());
								contact.setNewDate(ABSUtil.fromTimestampToDate(routeTrans.getTimestamp()));
								// Call number comes from a sequence named after the default
								// business unit code, for example code B1 gives SEQ_CONTACTMGR_B1.
								contact.setCallNumber(pdSYSUser.getSequenceNextVal("SEQ_CONTACTMGR_" + customer.getDefaultBU().getCode()));
								// Follow-up, in-progress and close dates start at the ABS maximum
								// value, with status 2.
								contact.setFollowUpdate(ABSUtil.getABSMaxTimestamp());
								contact.setInprogressDate(ABSUtil.getABSMaxDate());
								contact.setCloseDate(ABSUtil.getABSMaxDate());
								contact.setStatus(2);

								if (contactPerson != null) {
									contact.setContactPersonName(contactPerson.getName());
									contact.setContactPerson(contactPerson);
								}

								// Creator fields stay empty when the system user could not be
								// loaded.
								if (sysUserProfile != null) {
									contact.setCreatedByUser(sysUserProfile);
									contact.setCreatedByUserName(sysUserProfile.getFullName());
								}

								contact.setContactNotes(routeTrans.getStringValue1());
								contact.setShowOnRouteList(true);
								contact.setPriority(1);
								contact.setStop(stop);
								contact.setFollowUpByUser(null);
								contact.setFollowUpByUserName(null);
								// Follow-up goes to the route manager of the row's route control,
								// or stays null.
								if (routeTrans.getRouteControl() != null) {
									SysUserProfile systemUser = pdSysUserProfile.getRouteMangerSystemUserForRouteControl(trans, routeTrans.getRouteControl().getID());
									contact.setFollowUpByUser(systemUser);
									contact.setFollowUpByUserName( (systemUser != null ? systemUser.getName() : null));
								}
								// Contact cause is only set for a positive ID.
								if (routeTrans.getNumberValue3() > 0) {
									contact.setContactCause(new ContactCause(routeTrans.getNumberValue3()));
								}

								pdContact.create(trans, contact);
							}
							catch (Exception e) {
								writeError("Error creating contact for stopID " + stopID, e);
							}

							break;
						}
						//Update contact
						case 205: {
							// Update contact: the follow-up user is always cleared first, and only
							// status 2 with a mobile device sets a new one.
							try {
								Contact contact = new Contact(routeTrans.getNumberValue5());
								pdContact.loadInfo(trans, contact);
								// for changing a contact you HAVE to be able to modify the "Follow Up By" System user
								// Default value is NULL !!!
								contact.setFollowUpByUser(null);
								contact.setFollowUpByUserName(null);
								//A blocked contact is followed up by the system user of the mobile device's employee
								if (routeTrans.getNumberValue6() == 2 && routeTrans.getMobileDevice() != null) {
									// The device's ID is passed to look up the system user of its
									// employee.
									SysUserProfile systemUser = pdSysUserProfile.getSystemUserByEmployee(trans, routeTrans.getMobileDevice().getID(), true);
									contact.setFollowUpByUser(systemUser);
									contact.setFollowUpByUserName( (systemUser != null ? systemUser.getName() : null));
								}

								contact.setFollowUpdate(ABSUtil.getABSMaxTimestamp());
								contact.setFollowUpNotes(routeTrans.getStringValue2());

								contact.setSystemUserID(routeTrans.getSystemUserID());

								// Resolution 0 or -1 clears it.
								contact.setContactResolution( (routeTrans.getNumberValue4() != 0 && routeTrans.getNumberValue4() != -1 ? new ContactResolution(
										routeTrans.getNumberValue4()) : null));
								// Status 4 closes the contact with the row's date and user and
								// resets the in-progress fields; 2 only sets status 2; any other
								// value gives status 3 with in-progress date and user and reset
								// close fields.
								if (routeTrans.getNumberValue6() != 4 && routeTrans.getNumberValue6() != 2) {
									//If status is not closed/blocked (4=Closed/2=Blocked), then set status to In Progress (3).
									contact.setStatus(3);
									contact.setCloseDate(ABSUtil.getABSMaxDate());
									contact.setClosedByUser(null);
									contact.setClosedByUserName(null);
									contact.setInprogressDate(ABSUtil.fromTimestampToDate(routeTrans.getTimestamp()));
									contact.setInProgressByUser(sysUserProfile);
									contact.setInProgressByUserName(sysUserProfile != null ? sysUserProfile.getFullName() : null);
								}
								else {
									if (routeTrans.getNumberValue6() == 4) {
										contact.setStatus(4);
										contact.setCloseDate(ABSUtil.fromTimestampToDate(routeTrans.getTimestamp()));
										contact.setClosedByUser(sysUserProfile);
										contact.setClosedByUserName(sysUserProfile != null ? sysUserProfile.getFullName() : null);
										contact.setInprogressDate(ABSUtil.getABSMaxDate());
										contact.setInProgressByUser(null);
										contact.setInProgressByUserName(null);
									}
									else if (routeTrans.getNumberValue6() == 2) {
										contact.setStatus(2);
									}
								}

								pdContact.store(trans, contact);
							}
							catch (Exception e) {
								writeError("Error updating contact for stopID " + stopID, e);
							}
							break;
						}

						//Change GPS coordinates
						case 209: {
							// GPS changes are stored at the delivery point or customer by
							// processStopChangeGPSCoordinatesTrans.
							writeMessage("For stop nr " + stop.getStopNumber() + " stopID " + stop.getID() + "  process STOP_TRANSACTION_CHANGE_GPS_COORDINATES transaction!", 1);
							processStopChangeGPSCoordinatesTrans(trans, routeTrans, stop, customer);
							break;
						}
						//Unload cart
						case 212:
						//Pickup cart
						case 213: {
							//All Unload Pickup container transactions will be moved to a sorted collection to be iterated on later
							unloadAndPickupCartTransactions.add(routeTrans);
							// Cart rows are only collected here and run after the loop, sorted by
							// time; their status is still set to 2 below like every other row.
							break;
						}
						//Edit contact person
						case 215: {
							try {
								ContactPersonFunction contactPersonFunction = null;

								// A failed load of the contact person or its function breaks out
								// of the switch, so the row is marked processed without changes.
								try {
									contactPerson = new ContactPerson(routeTrans.getNumberValue1());
									pdContactPerson.load(trans, contactPerson);
								}
								catch (Exception e) {
									writeError("Error loading Contact Person info for ContactPersonID " + routeTrans.getNumberValue1(), e);
									break;
								}
								try {
									contactPersonFunction = new ContactPersonFunction(routeTrans.getNumberValue3());
									pdContactPersonFunction.load(trans, contactPersonFunction);
								}
								catch (Exception e) {
									writeError("Error loading info for ContactPersonFunctionID " + routeTrans.getNumberValue3(), e);
									break;
								}

								// Name, phone, mobile and e-mail overwrite the stored values even
								// when empty.
								contactPerson.setName(routeTrans.getStringValue1());
								contactPerson.setPhone(routeTrans.getStringValue2());
								contactPerson.setMobilePhone(routeTrans.getStringValue3());
								contactPerson.setEMail(routeTrans.getStringValue4());
								contactPerson.setContactPersonFunction(contactPersonFunction);

								pdContactPerson.store(trans, contactPerson);
							}
							catch (Exception e) {
								writeError("Error updating contact Person for stopID " + stopID, e);
							}
							break;
						}
						//Remove contact person
						case 216: {
							try {

								// numberValue1 is the person to remove and numberValue3 the
								// replacement; all listed tables are switched to the replacement
								// before the person is made inactive.
								if (routeTrans.getNumberValue1() > 0) {
									contactPerson = new ContactPerson(routeTrans.getNumberValue1());
									pdContactPerson.load(trans, contactPerson);

									pdContact.updateContactForReplacedPerson(trans, contactPerson.getID(), routeTrans.getNumberValue3());
									pdContract.updateContractForReplacedPerson(trans, contactPerson.getID(), routeTrans.getNumberValue3());
									pdContractsPerCustomer.updateContractsPerCustForReplacedPerson(trans, contactPerson.getID(), routeTrans.getNumberValue3());
									pdCostCenter.updateCostCenterForReplacedPerson(trans, contactPerson.getID(), routeTrans.getNumberValue3());
									pdCustomer.updateCustomerForReplacedPerson(trans, contactPerson.getID(), routeTrans.getNumberValue3());
									pdDeliveryPoint.updateDeliveryPointForReplacedPerson(trans, contactPerson.getID(), routeTrans.getNumberValue3());
									pdDepartment.updateDepartmentsForReplacedPerson(trans, contactPerson.getID(), routeTrans.getNumberValue3());
									pdRouteStop.updateRouteStopForReplacedPerson(trans, contactPerson.getID(), routeTrans.getNumberValue3());
									pdStop.updateStopsForReplacedPerson(trans, contactPerson.getID(), routeTrans.getNumberValue3());

									// The person is only deactivated, not deleted.
									contactPerson.setActive(false);
									pdContactPerson.store(trans, contactPerson);
								}
							}
							catch (Exception e) {
								writeError("Error updating contact for stopID " + stopID, e);
							}

							break;
						}
						default: {
							break;
						}
					}

					//Change the status for this RouteTransaction to Processed
					routeTrans.setProcessStatus(2);
					// Every row read, whatever its type or outcome, ends at status 2, so it is not
					// read again by a later upload.
					pdRouteTransaction.updateRouteTransaction(trans, routeTrans);
				}

				//Sort the Unload/Pickup Cart transactions on Timestamp
				Collections.sort(unloadAndPickupCartTransactions, new Comparator<RouteTransaction>() {
					// Orders rows by timestamp ascending so earlier container scans are applied
					// first; setStatusForContainerScanTransactions also looks for later scans
					// already in the database.
					public int compare(RouteTransaction o1, RouteTransaction o2) {
						if (o1 == null || o2 == null) {
							return 0;
						}

						return o1.getTimestamp().getTime() > o2.getTimestamp().getTime() ? 1 : -1;
					}
				});

				//Process the Unload/Pickup Cart transactions
				for (RouteTransaction rt : unloadAndPickupCartTransactions) {
					// 212 is an unload and every other collected type (213) a pick-up; both use
					// the row's own stop.
					if (212L == rt.getRouteTransactionType().getID()) {
						processContainerTransactionUnload(trans, rt, rt.getStop().getID());
					}
					else {
						processContainerTransactionPickUp(trans, rt, rt.getStop().getID());
					}
				}

				//Restore original BU of the Mobile Device
				session.setBusinessUnit(mobileDeviceBU);
			}

			catch (RuntimeException re) {
				// Any error in the loop or the cart processing becomes
				// WebServicesException("999").
				writeError("Error while processing Stop Transactions", re);
				throw new WebServicesException("999");
			}
			catch (Exception e) {
				writeError("Error while processing Stop Transactions", e);
				throw new WebServicesException("999");
			}

			finally {
				writeMessage("END processing Stop Transactions ");
			}

		}
		else {
			writeMessage("No Stop Transactions found to import!");
		}
	}

	/**
	 * <code>makeInvoicesLinkedToStopUndeliverable</code> makes the invoices linked to the stop transaction undelivered.<br>
	 * Stop transaction (Undelivered) - Invoices linked to this stop (Non cancelled and Non settled) are iterated and the following
	 * is done:<br>
	 * a. Adjustment Reason From header (choosen from the list of Reason Codes) <br>
	 * b. Pay this amount set to 0.00 <br>
	 * c. In cash collected set to 0.00 <br>
	 * d. Total amount plus adjustment set to 0.00 <br>
	 * e. Total amount minus adjustment set to 0.00 <br>
	 * @param trans
	 *            Transaction
	 * @param stop
	 *            Stop
	 * @throws Exception
	 */

	private void makeInvoicesLinkedToStopUndeliverable(Transaction trans, Stop stop) throws Exception {
		// Reads the stop's invoices once and changes each one not yet settled, using the stop's
		// reason code.
		try {

			// The status for ("IN","3") is passed to the invoice query, and the status for
			// ("IN","2") marks invoices to skip.
			long statusInvoiceCancelled = AppServer.getInstance().getStatusID("IN", "3", session.getLocale());
			long statusSettledInvoiceID = AppServer.getInstance().getStatusID("IN", "2", session.getLocale());
			Status statusSettledInvoice = new Status(statusSettledInvoiceID);

			ArrayList invoices = pdInvoiceHeader.getInvoicesForPDAStop(trans, stop, statusInvoiceCancelled);
			if (invoices != null && invoices.size() > 0) {
				Iterator itInvoices = invoices.iterator();
				InvoiceHeader ih = null;
				while (itInvoices.hasNext()) {
					ih = (InvoiceHeader) itInvoices.next();
					pdInvoiceHeader.loadInfo(trans, ih);
					// Status objects are compared with equals, so a settled invoice keeps its
					// amounts and only a log line is written.
					if (ih.getStatus().equals(statusSettledInvoice)) {
						writeMessage("Invoice header is already settled, import is not done for it !! " + ih.getInvoiceNumber());
						continue;
					}

					//Update the Adjustment Reason From Header (with Reason code) and set to ZERO all Amount values
					ih.setAdjustmentReason(new ReasonCode(stop.getReasonCode().getID()));

					// Pay-this, cash collected and both adjustment totals become 0.00 and are
					// stored at once per invoice.
					ih.setPayThisAmount(0.00);
					ih.setCashCollected(0.00);
					ih.setTotalPlusAdjustment(0.00);
					ih.setTotalMinusAdjustment(0.00);

					pdInvoiceHeader.storeInfo(trans, ih);

				}
			}

		}
		catch (Exception ex) {
			// Errors are logged with the stop ID and rethrown; processStopTransactions turns them
			// into WebServicesException("999").
			writeError("Error while making Invoice Undelivered for Invoice for stopID=" + stop.getID(), ex);
			throw ex;
		}
	}

	/**
	 * <code>updateMobileDevice</code> updates the info of the Mobile Device
	 *
	 * @param trans
	 *          Transaction
	 * @param versionPDA
	 *          String
	 * @throws ServerArchipelException
	 */
	protected void updateMobileDevice(Transaction trans, String versionPDA) throws ServerArchipelException {
		//If there is no info send for the new Version set it to empty String
		if (null == versionPDA) {
			// A null version is stored as an empty string.
			versionPDA = "";
		}

		// Without a mobile device nothing is stored, not even the load flag.
		if (mobileDevice == null) {
			return;
		}

		//We change the Version PDA only if different then current one
		if ( (null == mobileDevice.getRouteAssistantVersion()) || (!mobileDevice.getRouteAssistantVersion().equals(versionPDA))) {
			// The version is only changed when it differs from the stored one.
			mobileDevice.setRouteAssistantVersion(versionPDA);
		}

		// downloadAllData calls this just before its commit, so the flag and load time are
		// committed with the download.
		mobileDevice.setInitialLoadRequired(false);
		mobileDevice.setLastLoadStartTimestamp(new Timestamp( (System.currentTimeMillis())));
		pdMobileDevice.storeInfo(trans, mobileDevice);
	}

	/**
	 * <code>exportAllContainerTypesData</code> exports all Container Types from Application Server to the operative system of the mobile
	 * device
	 *
	 * @param trans
	 *            Transaction
	 * @return ArrayList<ContainerTypeDTO>
	 */
	public ArrayList<ContainerTypeDTO> exportAllContainerTypesData(Transaction trans) {
		// Returns every container type plus a fixed entry with ID 0 and the localized
		// "descriptionUnknown" text. A read failure is swallowed, so the list then holds only that
		// entry.
		ArrayList<ContainerTypeDTO> containerTypeDTOList = new ArrayList<ContainerTypeDTO>();
		ArrayList containerTypes = new ArrayList();
		try {
			// null criteria reads all container types.
			containerTypes = pdContainerType.getCollection(trans, null);
		}
		catch (Exception e) {;
		}
		ContainerTypeDTO containerDTO = null;
		for (ContainerType ct : (ArrayList<ContainerType>) containerTypes) {
			containerDTO = new ContainerTypeDTO();
			containerDTO.setID(ct.getID());
			containerDTO.setDescription(getDescriptionToExport(ct, session.getCurrentLanguage()));
			containerTypeDTOList.add(containerDTO);
		}

		//Add a special Unknown container type
		containerDTO = new ContainerTypeDTO();
		// ID 0 is added last, after the real types.
		containerDTO.setID(0);
		containerDTO.setDescription(res.getString("descriptionUnknown"));
		containerTypeDTOList.add(containerDTO);
		return containerTypeDTOList;
	}

	/**
	 * Collects the containers of every route control selected by the route export, so it must run
	 * after that; a failure logs and returns the containers collected so far.
	 */
	public ArrayList<ContainerDTO> exportAllContainerData(Transaction trans) {
		ArrayList<ContainerDTO> allContainers = new ArrayList<ContainerDTO>();
		ArrayList containers = null;
		try {
			if (routeControlList != null) {
				for (RouteControl rc : routeControlList) {
					containers = pdContainer.getContainersForRAExport(trans, rc.getID());
					if (containers != null) {
						allContainers.addAll(containers);
					}
				}
			}
		}
		catch (Exception ex) {
			writeError(ex.getMessage(), ex);
		}
		return allContainers;
	}

    /**
     * Exports all contact categories with code, default flag and description; a read failure is
     * swallowed and yields an empty list.
     */
    public ArrayList<ContactCategoryDTO> exportAllContactCategoriesData(Transaction trans) {
        ArrayList<ContactCategoryDTO> contactCategoryDTOList = new ArrayList<ContactCategoryDTO>();
        @SuppressWarnings("unchecked")
		ArrayList<ContactCategory> contactCategories = new ArrayList<ContactCategory>();
        try {
            contactCategories = pdContactCategory.getCollection(trans, null);
        } catch (Exception e) {
        }
        ContactCategoryDTO contactCategoryDTO = null;
        for (ContactCategory cc : contactCategories) {
            contactCategoryDTO = new ContactCategoryDTO();
            contactCategoryDTO.setContactCategory_ID(cc.getID());
            contactCategoryDTO.setCode(cc.getCode());
            contactCategoryDTO.setDefault(cc.isDefaultContactCategory());
            contactCategoryDTO.setDescription(getDescriptionToExport(cc, session.getCurrentLanguage()));
            contactCategoryDTOList.add(contactCategoryDTO);
        }
        return contactCategoryDTOList;
    }

    
    /**
     * Exports all contact causes with code, default flag and description; a read failure yields an
     * empty list.
     */
    public ArrayList<ContactCauseDTO> exportAllContactCausesData(Transaction trans) {
        ArrayList<ContactCauseDTO> contactCauseDTOList = new ArrayList<ContactCauseDTO>();
        @SuppressWarnings("unchecked")
		ArrayList<ContactCause> contactCauses = new ArrayList<ContactCause>();
        try {
            contactCauses = pdContactCause.getCollection(trans, null);
        } catch (Exception e) {
        }
        ContactCauseDTO contactCauseDTO = null;
        for (ContactCause cc : contactCauses) {
            contactCauseDTO = new ContactCauseDTO();
            contactCauseDTO.setContactCause_ID(cc.getID());
            contactCauseDTO.setCode(cc.getCode());
            contactCauseDTO.setDefault(cc.isDefaultCause());
            contactCauseDTO.setDescription(getDescriptionToExport(cc, session.getCurrentLanguage()));
            contactCauseDTOList.add(contactCauseDTO);
        }
        return contactCauseDTOList;
    }

    
    /**
     * Exports all contact resolutions with code, default flag and description; a read failure
     * yields an empty list.
     */
    public ArrayList<ContactResolutionDTO> exportAllContactResolutionsData(Transaction trans) {
        ArrayList<ContactResolutionDTO> contactResolutionDTOList = new ArrayList<ContactResolutionDTO>();
        @SuppressWarnings("unchecked")
		ArrayList<ContactResolution> contactResolutions = new ArrayList<ContactResolution>();
        try {
            contactResolutions = pdContactResolution.getCollection(trans, null);
        } catch (Exception e) {
        }
        ContactResolutionDTO contactResolutionDTO = null;
        for (ContactResolution cr : contactResolutions) {
            contactResolutionDTO = new ContactResolutionDTO();
            contactResolutionDTO.setContactResolution_ID(cr.getID());
            contactResolutionDTO.setCode(cr.getCode());
            contactResolutionDTO.setDefault(cr.isDefaultResolution());
            contactResolutionDTO.setDescription(getDescriptionToExport(cr, session.getCurrentLanguage()));
            contactResolutionDTOList.add(contactResolutionDTO);
        }
        return contactResolutionDTOList;
    }

    
    /**
     * Exports all contact person functions with code and description; a read failure yields an
     * empty list.
     */
    public ArrayList<ContactPersonFunctionDTO> exportAllContactPersonFunctionsData(Transaction trans) {
        ArrayList<ContactPersonFunctionDTO> contactPersonFunctionsList = new ArrayList<ContactPersonFunctionDTO>();
        @SuppressWarnings("unchecked")
		ArrayList<ContactPersonFunction> contactPersonFunctions = new ArrayList<ContactPersonFunction>();
        try {
            contactPersonFunctions = pdContactPersonFunction.getCollection(trans, null);
        } catch (Exception e) {
        }
        ContactPersonFunctionDTO contactPersonFunctionDTO = null;
        for (ContactPersonFunction cpf : contactPersonFunctions) {
            contactPersonFunctionDTO = new ContactPersonFunctionDTO();
            contactPersonFunctionDTO.setContactPersonFunction_ID(cpf.getID());
            contactPersonFunctionDTO.setCode(cpf.getCode());
            contactPersonFunctionDTO.setDescription(getDescriptionToExport(cpf, session.getCurrentLanguage()));
            contactPersonFunctionsList.add(contactPersonFunctionDTO);
        }
        return contactPersonFunctionsList;
    }

    
    /**
     * Exports the predefined contact notes as phrases with their sequence number; a read failure
     * yields an empty list.
     */
    public ArrayList<ContactPhraseDTO> exportAllContactPhrasesData(Transaction trans) {
        ArrayList<ContactPhraseDTO> contactPhraseDTOList = new ArrayList<ContactPhraseDTO>();
        @SuppressWarnings("unchecked")
		ArrayList<PredefinedContactNotes> predefinedContactNotes = new ArrayList<PredefinedContactNotes>();
        try {
            predefinedContactNotes= pdPredefinedContactNotes.getCollection(trans, null);
        } catch (Exception e) {
        }
        ContactPhraseDTO contactPhraseDTO = null;
        for (PredefinedContactNotes pcn : predefinedContactNotes) {
            contactPhraseDTO = new ContactPhraseDTO();
            contactPhraseDTO.setContactPhrase_ID(pcn.getID());
            contactPhraseDTO.setPhrase(getDescriptionToExport(pcn, session.getCurrentLanguage()));
            // The phrase text is the description in the session language, or "".
            contactPhraseDTO.setSequencenumber(pcn.getSequenceNumber());
            contactPhraseDTOList.add(contactPhraseDTO);
        }        
        return contactPhraseDTOList;
    }

    /**
     * Stores each garment DTO as a RouteTransaction, approved at import unless its type needs
     * manual approval. Later type 300 rows with the same stop and numberValue7 as the current
     * master link to it. Type 311 rows also update the wearer right after creation. A failing
     * create or wearer update is logged and the loop continues; other exceptions end the batch
     * with "999".
     */
    public void processAllGarmentTransactions(Transaction trans, List<TransactionDTO> allGarmentTrans) throws ServerArchipelException, WebServicesException, Exception { 
        if (allGarmentTrans == null || allGarmentTrans.size() <= 0) {
            writeMessage("No Garment Transactions found to import!");
            return;
        }        
        String msgError = "";
        try {
            ListIterator<TransactionDTO> itGarmentTrans = allGarmentTrans.listIterator();
            TransactionDTO garmentTrans = null;
            writeMessage("START processing Garment Transactions ");
            RouteTransaction masterRoute = null;
            long masterRouteTransaction_ID = -1;
            while (itGarmentTrans.hasNext()) {
                garmentTrans = itGarmentTrans.next();
                // The type is loaded first because its manual-approval flag decides the approval
                // fields.
                RouteTransaction rt = new RouteTransaction();
                rt.setRouteTransactionType(new RouteTransactionType(garmentTrans.getType()));
                pdRouteTransactionType.load(trans, rt.getRouteTransactionType());
                Timestamp nowTS = new Timestamp(System.currentTimeMillis());
                // Manually approved types stay at status 0 without approval time or user.
                if (rt.getRouteTransactionType().isApproveManually_YN()) {
                    rt.setApprovalStatus(0);
                }
                else {
                    rt.setApprovalStatus(1);
                    rt.setApprovalTimestamp(nowTS);
                    rt.setApprovedBySystemUserID(trans.getSysUserID());
                }
                rt.setRouteControl(new RouteControl(garmentTrans.getRouteID()));
                rt.setMobileDevice(mobileDevice);
                rt.setStop(new Stop(garmentTrans.getStopID()));
                // Wearer, wearer inventory and reason code are only set for positive IDs.
                if (garmentTrans.getWearerID() != null && garmentTrans.getWearerID() > 0) {
                    rt.setWearer(new Wearer(garmentTrans.getWearerID()));
                }
                if (garmentTrans.getWearerInvID() != null && garmentTrans.getWearerInvID() > 0) {
                    rt.setWearerInventory(new WearerInventory(garmentTrans.getWearerInvID()));
                }
                if (garmentTrans.getReasonCodeID() != null && garmentTrans.getReasonCodeID() > 0) {
                    rt.setReasonCode(new ReasonCode(garmentTrans.getReasonCodeID()));
                }
                rt.setCreationSystemUserID(garmentTrans.getCreationSystemUserID());
                rt.setPdaCreationTimestamp(ABSUtil.fromLongToTimestamp(garmentTrans.getCreationTimestamp()));
                rt.setImportedTimestamp(nowTS);
                rt.setDeviceTransaction_ID(garmentTrans.getTransactionDtoID());
                if (garmentTrans.getLongDate1() != null) {
                    rt.setDateValue1(ABSUtil.fromLongToDate(garmentTrans.getLongDate1()));
                }
                if (garmentTrans.getLongDate2() != null) {
                    // 20991231 is replaced by ABSUtil.getABSMaxDate(); any other value goes
                    // through fromLongToDate.
                    rt.setDateValue2((garmentTrans.getLongDate2() != 20991231L) ? ABSUtil.fromLongToDate(garmentTrans.getLongDate2()) : ABSUtil.getABSMaxDate());
                }
                if (garmentTrans.getLong1() != null) {
                    rt.setNumberValue1(garmentTrans.getLong1());
                }
                if (garmentTrans.getLong2() != null) {
                    rt.setNumberValue2(garmentTrans.getLong2());
                }
                if (garmentTrans.getLong3() != null) {
                    rt.setNumberValue3(garmentTrans.getLong3());
                }  
                if (garmentTrans.getLong4() != null) {
                    rt.setNumberValue4(garmentTrans.getLong4());
                }  
                if (garmentTrans.getLong5() != null) {
                    rt.setNumberValue5(garmentTrans.getLong5());
                }  
                if (garmentTrans.getLong6() != null) {
                    rt.setNumberValue6(garmentTrans.getLong6());
                }    
                if (garmentTrans.getLong7() != null) {
                    rt.setNumberValue7(garmentTrans.getLong7());
                } 
                if (garmentTrans.getLong8() != null) {
                    rt.setNumberValue8(garmentTrans.getLong8());
                } 
                if (garmentTrans.getLong9() != null) {
                    rt.setNumberValue9(garmentTrans.getLong9());
                }   
                if (garmentTrans.getLong10() != null) {
                    rt.setNumberValue10(garmentTrans.getLong10());
                }
                // Strings are only copied when not null, unlike storeStopTransactions.
                if (garmentTrans.getString1() != null) {
                    rt.setStringValue1(garmentTrans.getString1());
                }
                if (garmentTrans.getString2() != null) {
                    rt.setStringValue2(garmentTrans.getString2());
                }
                if (garmentTrans.getString3() != null) {
                    rt.setStringValue3(garmentTrans.getString3());
                }  
                if (garmentTrans.getString4() != null) {
                    rt.setStringValue4(garmentTrans.getString4());
                }  
                if (garmentTrans.getString5() != null) {
                    rt.setStringValue5(garmentTrans.getString5());
                }  
                if (garmentTrans.getString5() != null) {
                    rt.setStringValue5(garmentTrans.getString5());
                }  
                if (garmentTrans.getString6() != null) {
                    rt.setStringValue6(garmentTrans.getString6());
                }  
                if (garmentTrans.getString7() != null) {
                    rt.setStringValue7(garmentTrans.getString7());
                }  
                if (garmentTrans.getString8() != null) {
                    rt.setStringValue8(garmentTrans.getString8());
                }  
                if (garmentTrans.getString9() != null) {
                    rt.setStringValue9(garmentTrans.getString9());
                }  
                if (garmentTrans.getString10() != null) {
                    rt.setStringValue10(garmentTrans.getString10());
                }
                if (garmentTrans.getDouble1() != null) {
                    rt.setDoubleValue1(garmentTrans.getDouble1());
                }
                if (garmentTrans.getDouble2() != null) {
                    rt.setDoubleValue2(garmentTrans.getDouble2());
                }
                if (garmentTrans.getDouble3() != null) {
                    rt.setDoubleValue3(garmentTrans.getDouble3());
                }  
                if (garmentTrans.getDouble4() != null) {
                    rt.setDoubleValue4(garmentTrans.getDouble4());
                }  
                if (garmentTrans.getDouble5() != null) {
                    rt.setDoubleValue5(garmentTrans.getDouble5());
                }  
                if (garmentTrans.getDouble6() != null) {
                    rt.setDoubleValue6(garmentTrans.getDouble6());
                }  
                if (garmentTrans.getDouble7() != null) {
                    rt.setDoubleValue7(garmentTrans.getDouble7());
                }  
                if (garmentTrans.getDouble8() != null) {
                    rt.setDoubleValue8(garmentTrans.getDouble8());
                }  
                if (garmentTrans.getDouble9() != null) {
                    rt.setDoubleValue9(garmentTrans.getDouble9());
                }  
                if (garmentTrans.getDouble10() != null) {
                    rt.setDoubleValue10(garmentTrans.getDouble10());
                }
                try {
                    // Trace: the first 300 row (stop 5, numberValue7 2) has no master, is created
                    // and becomes master M, pointing at itself or at the ID from
                    // getOldMasterRouteTransactionID, and masterRoute is cleared. The next 300 row
                    // with stop 5 and value 2 loads M and links to it. A 300 row for stop 6
                    // creates a new master, so the row after it loads that one.
                    if (rt.getRouteTransactionType().getID() == 300L) {
                        // maybe this is a new transaction with a link to the master
                        if (masterRouteTransaction_ID != -1 && masterRoute == null) { // -1 means: no master transaction yet
                            masterRoute = new RouteTransaction(masterRouteTransaction_ID);
                            pdRouteTransaction.load(trans, masterRoute);
                        }
                        // The loaded master is kept, so later matching rows link without another
                        // load.
                        if (masterRoute != null && masterRoute.getStop().getID() == rt.getStop().getID() && masterRoute.getNumberValue7() == rt.getNumberValue7()) { // link to the master transaction
                            rt.setMasterRouteTransaction(masterRoute);
                            pdRouteTransaction.create(trans, rt);
                        }
                        else { // master transaction
                            // The master is created, reloaded and stored again because its own
                            // master ID is only known after the create.
                            masterRouteTransaction_ID = pdRouteTransaction.create(trans, rt);
                            long oldMasterRouteTransaction_ID = pdRouteTransaction.getOldMasterRouteTransactionID(trans, garmentTrans); 
                            if (oldMasterRouteTransaction_ID != -1) {
                                masterRouteTransaction_ID = oldMasterRouteTransaction_ID;
                            }
                            pdRouteTransaction.load(trans, rt);
                            rt.setMasterRouteTransaction(new RouteTransaction(masterRouteTransaction_ID));
                            masterRoute = null;
                            pdRouteTransaction.store(trans, rt);
                        }
                    } else {
                        pdRouteTransaction.create(trans, rt);
                    }
                    // Wearer changes run only after the type 311 row exists.
                    if (rt.getRouteTransactionType().getID() == 311L) {
                        processModifyWearerTransaction(trans, rt);
                    }                    
                }
                catch (Exception ex) {
                    // msgError is still "" here, so the log shows only the exception.
                    writeError("Error occurred while creating Garment Transaction for transactiontype " + msgError, ex);
                }
            }
        } catch (RuntimeException re) {
            writeError("Error occurred on upload while processing Garment Transactions. " + msgError, re);
            throw new WebServicesException("999");
        } catch (Exception e) {
            writeError("Error occurred on upload while processing Garment Transactions. " + msgError, e);
            throw new WebServicesException("999");
        } finally {
            writeMessage("END processing Garment Transactions");            
        }
    }

    
    /**
     * Handles an unload scan (212). With a positive packing note container ID in numberValue1,
     * that record gets the scan time and, if it has a container, the container found by the
     * scanned code in stringValue1 gets stay argument 21 and a "546" scan. Without one, the
     * container is looked up by the code directly and gets the same; an unknown code is only
     * logged.
     */
    private void processContainerTransactionUnload(Transaction trans, RouteTransaction routeTrans, long stopID) throws Exception {
        long packingNoteContainerID = routeTrans.getNumberValue1();
        Timestamp scanDateTime = routeTrans.getPdaCreationTimestamp();
        writeMessage("For PackingNoteContainer ID " + packingNoteContainerID + ", stopID " + stopID + "  process STOP_TRANSACTION_UNLOAD_SCAN transaction !", 1);
        PackingNoteContainer pnc = new PackingNoteContainer(packingNoteContainerID);
        // 0 or a negative ID means the scan is not linked to a packing note container.
        if (packingNoteContainerID > 0) { // scan linked to a packing note container
            pdPackingNoteContainer.load(trans, pnc);
            pnc.setDeliveryScanTimestamp(scanDateTime);
            pdPackingNoteContainer.storeInfo(trans, pnc);
            // A packing note container without a container gets only the scan time.
            if (pnc.getContainer() != null) {
                Container container = pdContainer.getContainer(trans, routeTrans.getStringValue1());
                setStatusForContainerScanTransactions(trans, routeTrans, scanDateTime, container, 21);
                createContainerScanTransaction(trans, routeTrans, stopID, packingNoteContainerID, container, "546");  
            }            
        }
        else { // scan without a packing note container
            // The container is looked up by the scanned code in stringValue1.
            Container container = pdContainer.getContainer(trans, routeTrans.getStringValue1());
            if (container != null) {
                SelectionCriteria sc = new SelectionCriteria();
                sc.addCondition("stop_id", 1, Long.valueOf(stopID), 9);
                ArrayList<PackingNote> pns = pdPackingNote.getCollection(trans, sc);
                DistributionPoint dp = null;
                if (pns == null || pns.size() == 0) { // no packing note: use the delivery point of the route stop
                    Stop stop = new Stop(stopID);
                    pdStop.load(trans, stop);
                    if (stop.getRouteStop() != null && stop.getRouteStop().getDeliveryPoint() != null && stop.getRouteStop().getDeliveryPoint().getID() > 0) {
                        ArrayList<DistributionPoint> dps = pdDistributionPoint.getAllActiveDistrPointsForRouteControl(trans, routeTrans.getRouteControl().getID(), stopID);
                        if (dps != null && dps.size() > 0) {
                            dp = dps.get(0);
                        }
                    }
                    else { // no packing note and no route stop delivery point: use the first distribution point of the customer at the stop
                        dp = pdDistributionPoint.getFirstDistributionPointOfCustomer(trans, stop.getCustomer().getID(), false, 0L, true);                    
                    }
                 } else {
                    PackingNote pn = pns.get(0);
                    pdPackingNote.load(trans, pn);
                    dp = pn.getDistributionPoint();
                }
                // The status change must come before the scan creation, which stores the container
                // changed here.
                setStatusForContainerScanTransactions(trans, routeTrans, scanDateTime, container, 21);
                createContainerScanTransaction(trans, routeTrans, stopID, packingNoteContainerID, container, "546");
            }
            else {
                writeError("Could not find container, stopID " + stopID);
            }
        }
    }

    /**
     * Handles a pick-up scan (213): a container with a positive ID gets stay argument 22 and a
     * "547" scan without a packing note container; otherwise only an error is logged.
     */
    private void processContainerTransactionPickUp(Transaction trans, RouteTransaction routeTrans, long stopID) throws Exception {
        Timestamp scanDateTime = routeTrans.getPdaCreationTimestamp();
        Container container = pdContainer.getContainer(trans, routeTrans.getStringValue1());
        if (container != null && container.getID() > 0) {
            setStatusForContainerScanTransactions(trans, routeTrans, scanDateTime, container, 22);
            createContainerScanTransaction(trans, routeTrans, stopID, null, container, "547");
        }
        else {
            writeError("Container "+routeTrans.getStringValue1()+" not found at stop " + stopID);
        }
    }

  /**
   * Creates one approved RouteTransaction per flag DTO, then places the flag from long1 on the
   * unique item whose ID code is string1 in the current business unit. The row ends at process
   * status 2 on success, or 3 when the flag cannot be loaded, the item is not found or placing the
   * flag fails. A null or empty list only writes a log line.
   */
  public void processAllGarmentFlagTransactions (Transaction trans, List<TransactionDTO> allGarmentTrans) throws Exception {
    if(allGarmentTrans!= null && allGarmentTrans.size()>0) {
      RouteTransaction rt = null;
      for (TransactionDTO garmentTrans : allGarmentTrans) {
        rt = new RouteTransaction();
        Timestamp nowTS = new Timestamp(System.currentTimeMillis());
        // Type, route, stop, wearer and inventory IDs are taken directly from the DTO.
        rt.setRouteTransactionType(new RouteTransactionType(garmentTrans.getType().intValue()));
        rt.setRouteControl(new RouteControl(garmentTrans.getRouteID().longValue()));
        rt.setMobileDevice(mobileDevice);
        rt.setStop(new Stop(garmentTrans.getStopID().longValue()));
        rt.setWearer(new Wearer(garmentTrans.getWearerID().longValue()));
        rt.setWearerInventory(new WearerInventory(garmentTrans.getWearerInvID().longValue()));
        rt.setCreationSystemUserID(garmentTrans.getCreationSystemUserID());
        rt.setPdaCreationTimestamp(ABSUtil.fromLongToTimestamp(garmentTrans.getCreationTimestamp()));
        rt.setImportedTimestamp(nowTS);
        rt.setDeviceTransaction_ID(garmentTrans.getTransactionDtoID());
        rt.setReasonCode(null);
        rt.setStringValue1(garmentTrans.getString1());
        rt.setStringValue2(garmentTrans.getString2());
        rt.setApprovalStatus(1);
        rt.setApprovalTimestamp(nowTS);
        rt.setApprovedBySystemUserID(trans.getSysUserID());
        rt.setProcessStatus(0);
        rt.setTimestamp(nowTS);
        rt.setProcessErrorMessage(null);
        // Create RouteTransaction record for this dto flag transaction
        try {
          // The ID from the create is kept so the load and store below update this row; a failing
          // create is only logged.
          rt.setID(pdRouteTransaction.create(trans, rt));
        } catch (Exception ex) {
          writeError("Error occurred while creating RouteTransaction for SCAN_GARMENT_FLAG_ITEM ", ex);
        }
        // Place the flag on the unique item
        Flag flag = new Flag(garmentTrans.getLong1());
        // A flag that cannot be loaded is set to null, which skips placing it and gives status 3.
        try {
          pdFlag.load(trans, flag);
        } catch (Exception ex) {
          writeError("Error placing flag on" + rt.getStringValue1() + "  flag with ID " +
              garmentTrans.getLong1() + " deleted from flag table.", ex);
          flag = null;
          rt.setProcessStatus(3);
        }
        if (flag != null) {
          // place flag on item
          UniqueItem ui = pdUniqueItem.getUniqueItemByIDCode(trans,
                  session.getCurrentBusinessUnit().getID(),
                  garmentTrans.getString1());
          // Today's date and string2 are stored with the placed flag.
          if (ui != null) {
            long time = System.currentTimeMillis();
            try {
    			pdUniqueItemFlag.addUniqueItemFlagRA(trans, ui.getID(),
                    flag.getID(), new Date(time),rt.getStringValue2());
              
              rt.setProcessStatus(2);
            } catch (Exception e) {
              writeError("Error placing flag " + flag.getCode() + " on " + garmentTrans.getString1() + " . Flag already put.", e);
              rt.setProcessStatus(3);
            }
          } else {
            writeError("Error placing flag " + flag.getCode() + " on " + garmentTrans.getString1() + " . Unique item not found.", null);
            rt.setProcessStatus(3);
          }

        }
        // Update the rt with the information about error process
        pdRouteTransaction.load(trans, rt);
        // The row is loaded again, then gets the processed time and is stored.
        rt.setProcessedTimestamp(nowTS);
        pdRouteTransaction.store(trans, rt);
      }
    }
    else {
      writeMessage("No Garment Flag Transactions found to import!", 1);
    }
  }

  /**
   * Creates one approved RouteTransaction per replace DTO, then replaces the unique item with code
   * string1 using the reason code in long1. Only a non-pool item without a replacement already
   * under way is replaced, giving status 2; pool items, items already being replaced and unknown
   * items get status 3.
   */
  public void processAllGarmentReplaceTransactions (Transaction trans, List<TransactionDTO> allGarmentTrans) throws Exception {
    if(allGarmentTrans!= null && allGarmentTrans.size()>0) {
      RouteTransaction rt = null;
      for (TransactionDTO garmentTrans : allGarmentTrans) {
        rt = new RouteTransaction();
        Timestamp nowTS = new Timestamp(System.currentTimeMillis());
        rt.setRouteTransactionType(new RouteTransactionType(garmentTrans.getType().intValue()));
        rt.setRouteControl(new RouteControl(garmentTrans.getRouteID().longValue()));
        rt.setMobileDevice(mobileDevice);
        rt.setStop(new Stop(garmentTrans.getStopID().longValue()));
        rt.setWearer(new Wearer(garmentTrans.getWearerID().longValue()));
        rt.setWearerInventory(new WearerInventory(garmentTrans.getWearerInvID().longValue()));
        rt.setCreationSystemUserID(garmentTrans.getCreationSystemUserID());
        rt.setPdaCreationTimestamp(ABSUtil.fromLongToTimestamp(garmentTrans.getCreationTimestamp()));
        rt.setImportedTimestamp(nowTS);
        rt.setDeviceTransaction_ID(garmentTrans.getTransactionDtoID());
        rt.setReasonCode(null);
        rt.setStringValue1(garmentTrans.getString1());
        rt.setStringValue2(garmentTrans.getString2());
        rt.setApprovalStatus(1);
        rt.setApprovalTimestamp(nowTS);
        rt.setApprovedBySystemUserID(trans.getSysUserID());
        rt.setProcessStatus(0);
        rt.setTimestamp(nowTS);
        rt.setProcessErrorMessage(null);

        // Create RouteTransaction record for this dto Garment replace transaction
        try {
          // A failing create is only logged, and the replacement is still attempted.
          rt.setID(pdRouteTransaction.create(trans, rt));
        } catch (Exception ex) {
          writeError("Error occurred while creating RouteTransaction for SCAN_GARMENT_REPLACE_ITEM ", ex);
        }

        // Replace the unique item with the given reason code
        ReasonCode reasonCode = new ReasonCode(garmentTrans.getLong1().longValue());
        // Only RuntimeExceptions are caught here; a checked exception from these loads or the
        // replacement leaves the method, and uploadRouteData then rolls back the whole upload.
        try {
          pdReasonCode.load(reasonCode);
          UniqueItem ui = pdUniqueItem.getUniqueItemByIDCode(trans,
                  session.getCurrentBusinessUnit().getID(),
                  garmentTrans.getString1());
          pdUniqueItem.load(trans, ui);
          pdRouteControl.loadInfo(trans,rt.getRouteControl());
          if (ui != null) {
            // Only non-pool items can be replaced; pool items get status 3.
            if (ui instanceof UniqueItemNonPool) {
              //item is a non pool item
              UniqueItemNonPool uip = new UniqueItemNonPool(ui.getID());
              pdUniqueItemNonPool.load(trans, uip);
              
              // A replacement work order line means a replacement is already under way, which
              // gives status 3.
              if(uip.getReplacementWorkOrderLine() ==null){
	              pdWearerEmployment.loadRelatedInfo(trans, uip.getWearerEmployment());
	              // Do replacement
	              ArrayList selections = new ArrayList();
	              Wearer wearer = uip.getWearerEmployment().getWearer();
	              ReplacementRenewal rr = new ReplacementRenewal();
	              rr.setWearerEmployment(uip.getWearerEmployment());
	              rr.setEmploymentNr(uip.getWearerEmployment().getSequenceNumber());
	              rr.setProduct(ui.getProduct());
	              rr.setSize(ui.getSizeDefinition());
	              rr.setFinishingMethod(ui.getFinishingMethod());
	              rr.addUniqueID(uip.getID());
	
	              selections.add(rr);
	
	              ReplacementRenewalProcedure replren = new ReplacementRenewalProcedure(session);
	              // Requested date starts at the driving date plus 1 and is replaced by the next
	              // delivery date for the employment's delivery point; a failure keeps the plus-1
	              // date and writes only a debug line.
	              Date requestedDate = ABSUtil.getDatePlusDays(rt.getRouteControl().getDrivingDate(), 1);
	              try{
	               long dpID = pdWearer.getDeliveryPointOfEmployment(trans , wearer.getID() ,uip.getWearerEmployment().getSequenceNumber());
	               requestedDate =  contractService.getNextDeliveryDateWithRouteStop(trans, requestedDate, uip.getWearerEmployment().getWearer().getCustomer().getID(), -1L, 2, true ,dpID);
	              }catch(Exception ex){
	            	  writeDebug("Error getting requestedDate "  + ex.getMessage());
	              }
	              OrderPriority orderPriority = null;
	              // Without a default work order priority, a priority object is built from the
	              // work order type value.
	              orderPriority = pdOrderPriority.getDefaultPriority(trans, OrderPriority.OrderType.WORKORDER, true);
	              if (orderPriority == null) {
	                orderPriority = new OrderPriority(OrderPriority.OrderType.WORKORDER.getValue());
	              }
	              // Runs the replacement for this single selection with the reason code, string2,
	              // the driving date as order date and the requested date above; status 2 follows
	              // only if it returns normally.
	              replren.replaceSelectionsOnTrans(null, trans, false, uip.getWearerEmployment().getWearer().getCustomer().getID(), selections, false, garmentTrans.getString2(), new Date(rt.getRouteControl().getDrivingDate().getTime()), requestedDate, reasonCode, 2, false, false, settingActivateReplacementFlag, "", false, null, -1L, uip.getWearerEmployment().getWearer().getID(), false, null, false, 4, orderPriority.getID(), -1L, ABSUtil.getABSMaxDate());
	              rt.setProcessStatus(2);
              }else{
            	  rt.setProcessStatus(3);
            	  writeError("Error replacing " + rt.getStringValue1() + " . Replacement already in progress.", null);
              }
            } else {
              //item is pool item
              rt.setProcessStatus(3);
              writeError("Error replacing " + rt.getStringValue1() + " . Replace not allowed for pool items.", null);
            }

          } else {
            //item not found
            rt.setProcessStatus(3);
            writeError("If not found then store error message" + "\n\t\t" + "Error replacing " + rt.getStringValue1() + " . Unique item not found." + "\n", null);
          }

        } catch (RuntimeException ex) {
          // Status 3 is set and the error logged; the row is still stored below.
          rt.setProcessStatus(3);
          writeError("Error replacing " + rt.getStringValue1() + ".  reasoncode with ID " + rt.getNumberValue1() + " deleted from flag table.", ex);
        }


        // Update the rt with the information about error process
        pdRouteTransaction.load(trans, rt);
        rt.setProcessedTimestamp(nowTS);
        pdRouteTransaction.store(trans, rt);
      }
    }
    else {
      writeMessage("No Garment Replace Transactions found to import!", 1);
    }
  }

  
  /**
   * Modify the Wearer record from a route transaction
   * 
   * @param trans
   *          properly initialized Transaction object
   * @param routeTrans
   *          route transaction holding the modified wearer data
   * @throws Exception
   */
  public void processModifyWearerTransaction(Transaction trans,
          RouteTransaction routeTrans) throws Exception {
   
	  // Applies a type 311 row to its wearer and each of the wearer's employments: number, names,
	  // remark and customer employee number come from the row's values, and each employment gets
	  // the department's first distribution point, the wearer function and a locker. Every failed
	  // check or store logs and returns, keeping what was already written in the open transaction.
	  Stop stop = null;
	  Customer customer= null;
	  Locker locker= null;
	  DistributionPoint dp= null;
	  long dpID = -1;

   
     try {
      // The customer comes from the row's stop; without a stop it stays null.
      if (routeTrans.getStop() != null && routeTrans.getStop().getID() > 0) {
        stop = pdStop.getCustomerForStop(trans, routeTrans.getStop().getID());

        customer = stop.getCustomer();
      }
    } catch (ServerArchipelException e) {
    	 writeError("Error while searching stop for stopID " +  routeTrans.getStop().getID());
    	 return;
    }
    
     String msgError ="Error on creating modify wearer method";
    // here check if wearer can be edited
     msgError =checkValidEditWearerInvTrans(trans, routeTrans, customer);
     // checkValidEditWearerInvTrans returns "" when the change is allowed; any other text is
     // logged and ends processing.
     if(!msgError.equals("")){
    	 writeError(msgError, null);
    	 return;
     }
     
    // edit Wearer Record and save,WearEmployment save, using data from RouteTransaction
      
         if (routeTrans.getWearer() != null){
        	 // Without a wearer on the row nothing is changed.
        	 Wearer wearer=routeTrans.getWearer();         	 
        	 pdWearer.load(trans, wearer);
        	 long oldWearerNumber =wearer.getWearerNumber();
        	 
        	 // check if new wear id is free, check existing in db
        	 if(oldWearerNumber != routeTrans.getNumberValue7()){
        		 try{
        			 // A default wearer number of 0 is raised to 1 before the free-number search.
        			 if(defaultWearerNr==0)
        				 defaultWearerNr =1;
        			 long wearerNr = -1;
        			 msgError= "Check in the new wearer number if free for " + routeTrans.getNumberValue7() + " check for errors in server log !!";
        			 wearerNr = pdWearer.getFirstFreeWearerPerCustomerNumber(trans,customer.getID() , routeTrans.getNumberValue7(), defaultWearerNr,null);
        			 // The new number counts as free only if the search returns it unchanged;
        			 // requesting 120 and getting 121 back stops the change.
        			 if(wearerNr != routeTrans.getNumberValue7()){
            			 writeError("The wearer from PDA with number " + routeTrans.getNumberValue7() + " already exists! The modify wearer process in stopped! ");	            			
            			   return;
        			 } 
        		 }catch(Exception ex){
        			 writeError(msgError);        					
        			 return;
        		 }        		
        	 }        	
        	 // started to change the record
        	 wearer.setWearerNumber(routeTrans.getNumberValue7());
        	 // numberValue7 gives the number, string1 the full name, string4 the first name,
        	 // string2 the emblem name, string3 the search name, string5 the remark and string8
        	 // the customer employee number.
        	 wearer.setCustomer(customer);
        	 wearer.setFullName(routeTrans.getStringValue1());
        	 wearer.setFirstName(routeTrans.getStringValue4());
        	 wearer.setEmblemName(routeTrans.getStringValue2());
        	 wearer.setSearchName(routeTrans.getStringValue3());
        	 wearer.setRemark(routeTrans.getStringValue5());
        	 wearer.setCustomerEmployeeNumber(routeTrans.getStringValue8());
        	
        	   // save wearer
        	   try{        		 
        		   pdWearer.store(trans, wearer);
                   
        	   }catch(ServerArchipelException e){
        		   writeError("Error when modify  wearer record " + oldWearerNumber + " for customer " + wearer.getCustomer().getName());        					
        		   return;
        	   }        			          	   
        	  
        	   //load wearer employment list
                 ArrayList wearerEmployments = wearer.getWearerEmployments();
	             // Each employment is loaded and changed with the same values from the row.
	             Iterator it = wearerEmployments.iterator();
	             
	             while(it.hasNext()){
	            	 
	            	WearerEmployment we = (WearerEmployment)it.next();
	            	pdWearerEmployment.load(trans, we);
	            	// take distribution point from department ID from route trans
	            	//check if locker is used
	            	String bankStr = routeTrans.getStringValue9();
	            	String lockerStr=routeTrans.getStringValue10();            	
	            	try{
	            		// The distribution point is the first one of the department in
	            		// numberValue8; a failure stops processing.
	            		msgError= "First Distribution point record for wearer " + routeTrans.getNumberValue7() + " on department ID " + routeTrans.getNumberValue8() + " can not be found.";
	            		dpID = pdDistributionPoint.getFirstDistributionPointOfDepartment(trans, routeTrans.getNumberValue8());
	            		dp = new DistributionPoint(dpID);
	            		pdDistributionPoint.load(trans, dp);
	            		we.setDistributionPoint(dp);
	            		// set delivery point if not used lockers if used then set null !!!
		            	if(!(bankStr!=null&&!bankStr.equals(""))&&!(lockerStr!=null&&!lockerStr.equals(""))&&!(routeTrans.getDoubleValue2()>0)){            		
		            		// A delivery point is only set when bank (string9), locker (string10)
		            		// and locker ID (doubleValue2) are all empty or not positive; bank "A"
		            		// alone gives null.
		            		we.setDeliveryPoint(dp.getDeliveryPoint());
		            	}
		            	else
		            		we.setDeliveryPoint(null);
	            	}catch(Exception e){
	            		writeError(msgError);
	            		return;
	            		
	            	}
	            	
	            	// set wearer function
	            	if(routeTrans.getNumberValue10() > 0){
	            		// check if wearer function corresponds with the modify wearer trans wearer function
	            		if(we.getWearerFunction()!=null &&we.getWearerFunction().getID()!=routeTrans.getNumberValue10() )
	            			we.setWearerFunction(new WearerFunction(routeTrans.getNumberValue10()));
	            		
	            	}
	            	// check if locker or Bank
	            	// we have the information in route trans for locker or bank!
	            	if(routeTrans.getDoubleValue2() > 0){
	            		// try to locate Locker from DB
	            		try{
	            			
	            			// doubleValue2 holds an existing locker ID, cut to a long, so 42.0
	            			// gives 42; that locker is stored with status 2.
	            			msgError= "Error when load locker ID record " + routeTrans.getDoubleValue2() + " for wearer " + routeTrans.getNumberValue7() + " : Please check, locker does not exits ";
	            			locker = new Locker();
	            			locker.setID((long)routeTrans.getDoubleValue2());
	            			
	            			pdLocker.load(trans, locker);
	            			locker.setLockerStatus((short) 2);
	            			msgError= "Error when update locker record with status occupied  : locker/ bank  " + locker.getLocker() + "/ " + locker.getBank() + " for wearer " + routeTrans.getNumberValue7();
	            			pdLocker.store(trans, locker);
	            			
	            			
	            		}catch(Exception e){
	            			writeError(e.getMessage(), e);
	            			return;
	            		}
	            	}else if(routeTrans.getStringValue10()!=null&&!routeTrans.getStringValue10().equals("")){
	            		// insert new locker in table
	            		try{
	              			 // Without a locker ID but with a locker text, a new locker is created
	              			 // with status 2, the customer, bank and the distribution point's
	              			 // delivery point.
	              			 locker = new Locker();
	              			 locker.setLocker(routeTrans.getStringValue10());
	              			 locker.setLockerStatus((short) 2);
	              			 locker.setCustomer(customer);
	              			 locker.setBank(routeTrans.getStringValue9());
	              			 locker.setDeliveryPoint(dp.getDeliveryPoint());
	              			
	              			  pdLocker.create(trans, locker);
	              		 
	              		 }catch(Exception e){
	              			 writeError(e.getMessage(),e );
	              			 return;
	              		 }
	            	}
	            	// The locker from the branches above is set on the employment before it is
	            	// stored.
	            	we.setLocker(locker);
	            	//save Employment 
	            	we.setWearer(wearer);
	            	try{
	            		 msgError= "Error when modify wearer employment record for wearer " + routeTrans.getNumberValue7() + ", customer " + customer.getName() + "! Please check error logs!";
	            		 // A store failure is logged without the exception and stops processing of
	            		 // the remaining employments.
	            		 pdWearerEmployment.store(trans,we);
	            	 }catch(Exception e){
	            		 writeError(msgError);	            		
	            		 return;
	            	 }
	             }
         }
  }

  /**
   * Groups soil DTOs (803) by stop ID, builds for each stop a list of [RFID from string1,
   * six-character time] pairs and passes it to processOnSiteSoilScan with the device code. A
   * failing stop is logged and the next stop still runs. Stops are visited in HashMap order, not
   * in upload order.
   */
  public void processAllGarmentSoilTransactions (Transaction trans, List<TransactionDTO> allGarmentSoilTrans,String mobileDeviceCode) throws Exception {
    if(allGarmentSoilTrans!= null && allGarmentSoilTrans.size()>0){
    	// The plant is set on the current business unit before any scan is processed.
    	if (session.getCurrentBusinessUnit()!= null){
	 		session.getCurrentBusinessUnit().setPlant(this.plant);
	 	}
      // Stays null only when the list is empty, which the check above already rules out.
      Map allSoilTransHMPerStop = null;
      for (TransactionDTO soilTrans : allGarmentSoilTrans) {
        // Create Hashmap with key stopID and for each one put all of the soiltransactions in a list
        if(allSoilTransHMPerStop==null){
          allSoilTransHMPerStop = new HashMap();
        }
        List soilTransactionsPerStop = (ArrayList)allSoilTransHMPerStop.get(soilTrans.getStopID());
        if(soilTransactionsPerStop == null){
          soilTransactionsPerStop = new ArrayList();
        }
        soilTransactionsPerStop.add(soilTrans);
        allSoilTransHMPerStop.put(soilTrans.getStopID(), soilTransactionsPerStop);
      }
      // Create Onsite Soil scan for each stop
      Iterator itHash = allSoilTransHMPerStop.entrySet().iterator();
      Map.Entry pairsHash = null;
      long stopID = -1l;
      List soilScansListPerStopList = null;
      while(itHash.hasNext()){
        pairsHash = (Map.Entry)itHash.next();
        // The map key is the stop ID taken from the DTO.
        stopID = (Long)pairsHash.getKey();  // Stop ID
        writeMessage("Onsite Soil Scan for stopID " + stopID, 6);
        soilScansListPerStopList = (List)pairsHash.getValue(); // List with all of the soil transactions to be marked to soil scan
        ListIterator<TransactionDTO> itTransPerStopList = soilScansListPerStopList.listIterator();
        ArrayList soilScans = new ArrayList();
        while (itTransPerStopList.hasNext()) {
          TransactionDTO soilTrans = itTransPerStopList.next();
          // Create the list that will be sent to the ScanProcesses.processOnSiteSoilScan
          ArrayList soilScanValues = new ArrayList();
          soilScanValues.add(soilTrans.getString1()); // Rfid number
          // Takes characters 8 to 13 of the decimal form of the creation timestamp; for a 14-digit
          // value whose first eight digits are the date, these are the six time digits. A value
          // shorter than 14 digits throws StringIndexOutOfBoundsException, which leaves this
          // method.
          soilScanValues.add(String.valueOf(soilTrans.getCreationTimestamp()).substring(8,14)); //Create a string with time from timestamp Ex. 140930
          soilScans.add(soilScanValues);

        }
        // Process the Onsite Soiled Scan for this stopID
        if(soilScans != null){
          // Each stop gets its own ScanProcesses bound to the same transaction.
          ScanProcesses scanProcesses = new ScanProcesses(session, null, trans);
          try {
              scanProcesses.processOnSiteSoilScan(trans, raLog,  soilScans,  stopID,mobileDeviceCode);
          } catch (ServerArchipelException sae) {
              writeError("Error while processing on site soil scans." + sae);
          }
        }
      }
    }
    else {
      writeMessage("No Garment Soil Transactions found to import!", 1);
    }
  }

    
    /**
     * Sets pocket PC status 1 on the route control IDs the device confirms, in one update and one
     * commit. A WebServicesException from validation is rethrown without a rollback; other errors
     * roll back and are rethrown. The transaction is released and raLog closed in every case.
     */
    public String markRoutesAsExportedToPDA(String appVersion, String operationName,
                 String mobileUser, String plantCode,
                 String mobileDeviceCode, List<RouteDownloadedDTO> routesList)
         throws ServerArchipelException, WebServicesException, Exception
    {        
        Transaction trans = null;
        Timestamp today = null;
        
        try
        {
            trans = TransactionManager.getInstance().getTransaction(session);            

            //First validate the request.
            this.validateRequest(trans, plantCode, mobileDeviceCode, mobileUser, operationName);

            writeMessage("");
            writeMessage("START markRoutesAsExportedToPDA for user " + mobileUser + " from plant " + plantCode 
                              +" mobile device " + mobileDeviceCode);
            writeMessage("RA version:" + appVersion);
            
            if (debugLevel >=6)
            {
                writeDebug("Received Routes List To be marked as expoted:");
                for (RouteDownloadedDTO itTrans : routesList){
                     writeDebug(itTrans.toString());
                } 
            }

            //create the IDs List from list of DTO
            StringBuilder sbRouteControls = new StringBuilder();
            // The IDs are joined with ", ", leaving it off after the last one: 12, 15 and 20 give
            // "12, 15, 20", and an empty list gives "".
            int index = 1;
            ListIterator it = routesList.listIterator();
            while(it.hasNext()){
                RouteDownloadedDTO routeDown = (RouteDownloadedDTO) it.next();
                
                ABSUtil.concatenateStringsToStringBuilder(sbRouteControls, new String[] { 
                                                    String.valueOf(routeDown.getRouteID()),
                                                    (index == routesList.size())?"":", "});   
                
                index++;              
            }
            
            //set the pocket PC status of the listed route controls to 1
            pdRouteControl.updateRouteControlPocketPcStatus(trans, sbRouteControls.toString(), 1);
            // Committed here because this call stands on its own, outside any download
            // transaction.
            trans.commit();
            
            writeMessage("RouteControl with ID's: " + sbRouteControls.toString() 
                    + " successfully downloaded and marked as exported to PDA.");
            
            return "OK";
            
        } catch(WebServicesException webSrvEx) {
            // A WebServicesException comes from validation, before anything is written.
            writeError("Error markRoutesAsExportedToPDA " + webSrvEx.getErrorCode() + webSrvEx.getMessage(), webSrvEx);
            throw webSrvEx;
        } catch (Exception ex) {
            writeError("Error markRoutesAsExportedToPDA " + ex.getMessage(), ex);
            if (trans != null) {
                trans.rollback();
            }
            throw ex;
        } finally {
            if (trans != null){
                TransactionManager.getInstance().releaseTransaction(trans);
            }
            
            today = new Timestamp(System.currentTimeMillis());
            
            writeMessage("END markRoutesAsExportedToPDA " + sdftLogUS.format(today));
            
            if(raLog != null){
                raLog.close();
            }            
        }
    }

    
    /**
     * Exports every distribution point of each customer with its department, delivery point,
     * barcode, instruction and active flag. Any exception, from the read or from a point without
     * department or delivery point, ends the loop for all remaining customers and returns the
     * entries built so far.
     */
    public ArrayList<DistributionPointDTO> exportAllDistributionPointData (Transaction trans, List<Customer> customerList)
    {
        ArrayList<DistributionPointDTO> distributionPointList = new ArrayList<>();
        
        try {
            for (Customer customer : customerList) {

                ArrayList distributionPoints = pdDistributionPoint.getAllDistributionPointsForCustomer(trans, customer.getID());
                for (DistributionPoint dp : (ArrayList<DistributionPoint>)distributionPoints)
                {
                    DistributionPointDTO dpDTO = new DistributionPointDTO();
                    dpDTO.setDistributionPointID(dp.getID());
                    dpDTO.setCustomerID(customer.getID());
                    dpDTO.setDistributionPointNumber(dp.getDistributionPointNumber());
                    dpDTO.setDistributionPointDescription(dp.getDescription());
                    dpDTO.setDepartmentID(dp.getDepartment().getID());
                    dpDTO.setDeliveryPointID(dp.getDeliveryPoint().getID());
                    dpDTO.setPovBarcode(dp.getProofOfVisitBarcode());
                    dpDTO.setDriverInstruction(dp.getDriverInstruction());
                    dpDTO.setActiveYn(dp.isActive());

                    distributionPointList.add(dpDTO);
                }
           } 
        } catch (Exception e) {
            writeError(e.getMessage(), e);
        }
        
        return distributionPointList;
    }

    /**
     * Exports the packing notes of a stop as delivery notes with number, distribution point and
     * origin; an exception returns the notes built so far.
     */
    public ArrayList<DeliveryNoteDTO> exportAllDeliveryNotesPerStop (Transaction trans, Stop stop)
    {
        ArrayList<DeliveryNoteDTO> deliveryNoteList = new ArrayList<>();
        
        try {
             ArrayList<PackingNote> deliveryNotes = pdPackingNote.getPackingNotesForStop(trans, stop);
                for (PackingNote pn : deliveryNotes)
                {
                    DeliveryNoteDTO dnDTO = new DeliveryNoteDTO();
                    dnDTO.setDeliveryNoteID(pn.getID());
                    dnDTO.setStopID(stop.getID());
                    dnDTO.setNoteNumber(pn.getNoteNumber());
                    dnDTO.setDistributionPointID(pn.getDistributionPoint().getID());
                    dnDTO.setOrigin(pn.getOrigin());
                    
                    deliveryNoteList.add(dnDTO);
                }
            
        } catch (Exception e) {
            writeError(e.getMessage(), e);
        }
        
        return deliveryNoteList;
    }

    
    /**
     * Turns every unprocessed type 206 row into a delivery signature with barcode (string1), scan
     * flag (string2, "Y" means scanned) and device timestamp, then updates the packing note
     * signatures of the stop. The rows keep status 0 here; the stop loop in
     * processStopTransactions sets them to 2 afterwards.
     */
    private void processStopPOVTransactions(Transaction trans, List<TransactionDTO> allStopTransDTO) 
    {
        ArrayList povScanTransactions = null;
        
        try {
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("routeTransactionType", 1, Long.valueOf(206L), 9);
            sc.addCondition("processedStatus", 1, Long.valueOf(0L), 9);

            // Rows are read from the database, so older unprocessed rows are handled too.
            povScanTransactions = pdRouteTransaction.getCollection(trans, sc);
            //for each unprocessed POV transaction => create a delivery signature
            if (povScanTransactions != null && povScanTransactions.size()>0) {

                Iterator itr = povScanTransactions.iterator();
                RouteTransaction povTrans = null;

                while (itr.hasNext()) {
                    povTrans = (RouteTransaction) itr.next();
                    
                    Stop stop = null;
                    stop = povTrans.getStop();
                    
                    pdStop.loadInfo(trans,stop);
                    long stopID = stop.getID();
                    
                    writeMessage("For stop nr " + stop.getStopNumber() + " stopID " + stop.getID() +
                            "  process STOP_TRANSACTION_POV_SCAN transaction!", 1);
                    
                    String barcode     = povTrans.getStringValue1();//barcode
                    Timestamp dateTime = povTrans.getPdaCreationTimestamp(); //dateTime
                    String scanYN      = povTrans.getStringValue2(); //scanYN
                    // Barcode, timestamp and scan flag must all be present; otherwise only an
                    // error is logged.
                    if (barcode != null && dateTime != null && scanYN != null) {
                        //create or update delivery signature
                        DeliverySignature ds = null;
                        try 
                        {
                            ds = new DeliverySignature();
                            ds.setStop(new Stop (stopID));
                            ds.setPersonIdentification(null);
                            ds.setBarcode(barcode);
                            // Anything other than "Y", including "y", counts as not scanned.
                            ds.setScannedYN(scanYN.equals("Y")?true :false);
                            ds.setScanTimestamp(dateTime);
                            pdStop.createStopSignature(trans, ds);

                            writeMessage("Create deliverysignature record for sign barcode : "
                                    + " barcode=" + barcode
                                    + " dateTime=" + dateAndTimeFormat.format(dateTime)
                                    + " scanYN=" + scanYN, 1);
                        } catch (Exception ex) {
                            writeError("Failed to create or update deliverysignature ", ex);
                        }

                        //Update the packing note signature for the stop
                        try {
                            // The packing note update runs even when the signature create failed.
                            pdPackingNote.updatePackingNoteSignature(trans, stopID);
                        } catch (Exception ex) {
                            writeError("Failed to update packingnote signature delivery for stopID " + stopID, ex);
                        }
                    } else {
                        writeError("No delivery signature is created because data input is invalid : stopID = " + stopID + 
                            " barcode = " + barcode + " scanYN = " + scanYN + "datetime = " + dateTime);
                    }
                }
            }
        } catch (Exception e) {
            writeError("Error processing POV transaction", e);
        }
    }

    /**
     * Turns every unprocessed type 207 row into a delivery signature with the signer name from
     * string1, the captured image and the device timestamp, then updates packing note signatures.
     * Process status is set later by the stop loop, as for type 206.
     */
    private void processStopDeliverySignatureTransaction(Transaction trans, List<TransactionDTO> allStopTransDTO) 
    {
        ArrayList deliverySignTransactions = null;

        try {
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("routeTransactionType", 1, Long.valueOf(207L), 9);
            sc.addCondition("processedStatus", 1, Long.valueOf(0L), 9);

            deliverySignTransactions = pdRouteTransaction.getCollection(trans, sc);

            if (deliverySignTransactions != null && deliverySignTransactions.size() > 0){

                Iterator itr = deliverySignTransactions.iterator();
                RouteTransaction delivSignTrans = null;

                while (itr.hasNext()) {
                    delivSignTrans = (RouteTransaction) itr.next();

                    Stop stop = null;
                    stop = delivSignTrans.getStop();

                    pdStop.loadInfo(trans, stop);
                    long stopID = stop.getID();

                    writeMessage("For stop nr " + stop.getStopNumber() + " stopID " + stop.getID() +
                            "  process STOP_TRANSACTION_SIGNATURE_CAPTURE transaction!", 1);

                    InternalImage signature = null;
                    //make the SIGNATURE IMAGE an InternalImage
                    if (delivSignTrans.getSignatureImage() != null) {
                        // The byte image is wrapped as an InternalImage with its length as size;
                        // without an image the signature stays null.
                        signature = new InternalImage();
                        signature.setInternalImageSize( delivSignTrans.getSignatureImage().length );
                        signature.setInternalImageData( delivSignTrans.getSignatureImage() );
                    }

                    //create or update delivery signature
                    DeliverySignature deliverySignature = null;
                    try {
                        deliverySignature = new DeliverySignature();
                        deliverySignature.setStop(new Stop (stopID));
                        // A signature capture has no barcode and is never marked as scanned.
                        deliverySignature.setPersonIdentification(delivSignTrans.getStringValue1());//name or contact person
                        deliverySignature.setBarcode(null);
                        deliverySignature.setScannedYN(false);
                        deliverySignature.setScanTimestamp(delivSignTrans.getPdaCreationTimestamp());
                        deliverySignature.setSignature(signature);
                        pdStop.createStopSignature(trans, deliverySignature);
                    } catch (Exception ex) {
                        writeError("Failed to create or update deliverysignature ", ex);
                    }

                    // Runs even when the signature create failed.
                    updatePNDelSignature(trans,delivSignTrans,stopID);
                }
            }
        } catch (Exception e) {
            writeError("Error processing Delivery Signature transaction", e);
        }
    }

    /**
     * With delivery note numbers in string2, only those notes of the stop get the signature; an
     * empty or null string2 updates all packing notes of the stop. Failures are only logged.
     */
    private void updatePNDelSignature(Transaction trans, RouteTransaction delivSignTrans, long stopID)
    {
        try {            
            if(delivSignTrans.getStringValue2() != null && !delivSignTrans.getStringValue2().isEmpty())
            {
                pdPackingNote.updatePackingNoteSignatureForDelNotes(trans, stopID, delivSignTrans.getStringValue2());
            } else{
                        pdPackingNote.updatePackingNoteSignature(trans, stopID);
            }
        } catch (Exception ex) {
            writeError("Failed to update packingnote signature delivery for stopID " + stopID, ex);
        }        
    }

    /**
     * Stores the GPS values of a type 209 row at the stop's delivery point or, without one, at the
     * customer, passing -1 for the unused ID; then writes a delivery signature holding only GPS
     * width, length and time. A failing signature write is logged on its own, so the coordinate
     * update stays.
     */
    private void processStopChangeGPSCoordinatesTrans(Transaction trans, RouteTransaction gpsTrans, Stop stop, Customer cust)
    {
        try {
            // Uses the delivery point already on the loaded stop, not that of its route stop.
            DeliveryPoint dp = stop.getDeliveryPoint();
            
            //Store GPS coordinates at the delivery point if the stop has one
            if(dp != null) 
            {
                pdDeliveryPoint.updateGPSCoordinates(trans,
                                    dp.getID(), -1L, gpsTrans);
            } 
            else { //store/update them at customer 
                pdDeliveryPoint.updateGPSCoordinates(trans, -1L ,
                                    cust.getID(), gpsTrans);
            }

                //create or update GPS coordinates in DeliverySignature
                DeliverySignature ds = null;
                try {
                    ds = new DeliverySignature();
                    ds.setStop(new Stop(stop.getID()));
                    ds.setGpsWidth(gpsTrans.getStringValue1());
                    ds.setGpsLength(gpsTrans.getStringValue2());
                    // A null dateValue1 throws here and is caught by the inner handler, so no
                    // signature is written.
                    ds.setGpsTime(gpsTrans.getDateValue1().toString());
                    pdStop.createStopSignature(trans, ds);

                    writeMessage("Created/Updated deliverysignature stop update GPS for stopID=" + stop.getID(), 1);
                } catch (Exception ex) {
                    writeError("Failed to create or update deliverysignature ", ex);
                }

        } catch (Exception e) {
            writeError("Error processing Change GPS coordinates transaction", e);
        }
    }

    
    /**
     * Sets pocket PC status 1 on each downloaded route, loading it by its original ID; a failing
     * route is logged and the others are still updated.
     */
    private void updateRouteControlsStatus(Transaction trans, List<RouteDTO> routeControlDTOList)
    {
        if(routeControlDTOList == null || routeControlDTOList.size()<1)
        {
            return;
        }
        
        ListIterator<RouteDTO> itRouteControl = routeControlDTOList.listIterator();
        
        RouteControl routeControl = null;
        RouteDTO    routeDTO = null;
        
        while(itRouteControl.hasNext())
        {
            routeDTO = itRouteControl.next();
            routeControl = new RouteControl(routeDTO.getOriginalRouteID());
          
            try {
                pdRouteControl.loadInfo(trans, routeControl);
                // The same status 1 that markRoutesAsExportedToPDA sets for newer devices.
                routeControl.setPocketPCStatus(1);
                pdRouteControl.storeInfo(trans, routeControl);
                
                writeMessage(" Route " + routeDTO.getRouteNumber() 
                             + " for " + sdftLogUS.format(ABSUtil.fromLongToDate(routeDTO.getDrivingDate()))
                             + " successfully downloaded ");
            } catch (Exception e) {
                writeError("Error when update route control for routecontrolID ! " 
                           + routeDTO.getOriginalRouteID() + " error msg" + e.getMessage(), e);
                
            }
        }
    }

    //Sets the scanned stay on the container and keeps the previous stay
    //consistent with a later scan that may already exist in the database.
    private void setStatusForContainerScanTransactions(Transaction trans, RouteTransaction routeTrans, 
                 Timestamp scanDateTime, Container container, int containerAndroidStay) 
            throws ServerArchipelException
    {
        try {
                pdContainer.loadInfo(trans, container);
                
                // The stay ID is looked up with 2 and the stay argument of the caller, 21 for
                // unload and 22 for pick-up.
                Stay stay = new Stay(AppServer.getInstance()
                          .getStayID(2, containerAndroidStay, session.getLocale()));
                
                // Looks for a scan of this container already stored with a time after the device
                // scan, since device scans can arrive out of order.
                ContainerScan nextContainerScan = pdContainerScan
                          .getNextContainerScan(trans, 
                                                routeTrans.getPdaCreationTimestamp(), 
                                                container.getPrimaryID());
                
                //Update records prevStay, and nextStay
                //CS1---------------PDA scan------------CS2---------
                //       Date when scan happened                   Date when was uploaded
                /*  Data scanned in the PDA is not sorted by time, therefore rely on
                    the next scan found in the DB, and fall back to the stay of the
                    container.
                */
                if (nextContainerScan != null)
                {
                     // Take over the previous stay from next scan(CS2)
                     container.setPrevStay(nextContainerScan.getPrevStay()); //CS2
                     // update with current label scan date the next scan: from CS2 to CS1
                     pdContainerScan.updateNextContainerScan(trans, nextContainerScan.getID(), stay.getID()); //CS2
                } else //if no later scan found, take over current stay as previous stay
                {
                     // Without a later scan, the current stay becomes the previous one.
                     container.setPrevStay(container.getStay()); // CS1
                }
                
                // The new stay and its change date are the device scan's.
                container.setStay(stay); //CS1
                container.setStayChangeDate(scanDateTime);
                
                //Make a DistributionPointLink out of the DistributionPoint
                if (container.getDistributionPoint() != null)
                {
                    pdDistributionPoint.load(trans, container.getDistributionPoint());
                }

                // The current distribution point is kept as the last one in link form and then
                // cleared.
                container.setLastDistributionPoint(
                       container.getDistributionPoint() != null ? 
                                   container.getDistributionPoint().makeDistributionPointLink() : null);
                // Days at customer then grow by the days between this scan and the last out-scan,
                // for example 4 plus 3 gives 7.
                container.setDistributionPoint(null);
                
                //Update stays
                container.setNumberOfDaysAtCustPrev(container.getNumberOfDaysAtCustPrev()
                           + ABSUtil.getNoDaysInBetween(scanDateTime, container.getLastOutScanDate()));
                
            } catch (Exception e) {
                // Changes are made on the Container object only; createContainerScanTransaction
                // stores it, so both must be called in this order with the same instance. An
                // exception here is logged without its cause, and the caller still creates the
                // scan.
                writeError("Error creating container scan for IDCode " + routeTrans.getStringValue1() 
                            + ", stopID " + routeTrans.getStop().getID());
            }
    }

    /**
     * Creates a scan of the container for the given transaction type code ("546" unload, "547"
     * pick-up) at the device timestamp, rereads the current and previous stays from the database
     * and stores the container with them and the changes made before. Errors are only logged,
     * naming the packing note container when one was given.
     */
    private void createContainerScanTransaction(Transaction trans, RouteTransaction routeTrans,
                                        long stopID,
                                        Long packingNoteContainerID, Container container, String transactionType)
    {
        try {
                // The scan is built from the container's current state and a user session from the
                // session.
                ContainerScan containerScan = container.makeScan(session.toUserSession(),
                                     AppServer.getInstance().getTransactionTypeID(transactionType, session.getLocale()));
                    
                // The scan's business unit is the container's last one, else its own, else left
                // unset.
                if (container.getLastBusinessUnit() != null) {
                    containerScan.setBusinessUnit(new BusinessUnit(container.getLastBusinessUnit().getID()));
                } else if (container.getBusinessUnit() != null) {
                    containerScan.setBusinessUnit(container.getBusinessUnit());
                }
                
                containerScan.setScanTimestamp(routeTrans.getPdaCreationTimestamp());
                pdContainerScan.create(trans,containerScan);
                
                // Stays are reread after the create so the container reflects the scan order as
                // stored, including any scan placed before a later one.
                ContainerScan lastContainerScan = pdContainerScan
                                           .getCurrentAndPreviousStay(trans, container.getPrimaryID());
                
                // Now we set the current and previous stays for the container
                if (lastContainerScan.getStay() != null)
                {
                    container.setStay(lastContainerScan.getStay());
                }
                
                if (lastContainerScan.getPrevStay() != null)
                {
                    container.setPrevStay(lastContainerScan.getPrevStay());
                }                
                
                // The only store of the container for both this method and
                // setStatusForContainerScanTransactions.
                pdContainer.storeInfo(trans,container);
                
            } catch (Exception e) {
                // A null packing note container ID, as for pick-ups, logs the scanned code
                // instead.
                if(packingNoteContainerID != null){
                    writeError("Error creating container scan for packingNoteContainerID "
                            + packingNoteContainerID + ", stopID " + stopID);
                }
                else{
                    writeError("Error creating container scan for IDCode " + routeTrans.getStringValue1() 
                         + ", stopID " + stopID);
                }
            }
    }
}
