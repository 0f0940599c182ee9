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

public class RouteAssistantMobileWS extends RouteAssistantMobileBasicWS {

	public static String MIN_ANDROID_RA_SUPPORTED_VERSION = "1.00";

	public int noOfInv = 0;
	/**
	 * Per-route tallies: exportAllRoutesData resets both to zero before each route and
	 * determineSettledAndUndeliveredStops increments them.
	 */
	private int settledStops ;
	private int undeliveredStops ;
	private List<RouteControl> routeControlList;
	/**
	 * Collects the stops of every exported route in download order. It is never cleared, so a
	 * second call on the same instance also carries the stops of the first call.
	 */
	private List<Stop> allStopsForAllRoutes = new ArrayList<Stop>();
	/**
	 * Starts at the maximum date so the first route's driving date always replaces it. After the
	 * export it holds the earliest driving date, which is passed to the wearer export.
	 */
	protected Date minRouteDate = ABSUtil.getABSMaxDate();
	
	/**
	 * Left holding the ID of the last route exported, since the loop overwrites it per route. The
	 * wearer export receives that last ID.
	 */
	private long currentRouteControl_Id;
	
	
	public RouteAssistantMobileWS(Session session) throws ServerArchipelException {
		super(session);
	}
	
	/**
	 * Builds the whole download for one mobile user in a single transaction. The route statuses
	 * and mobile device are updated and committed only after every section loaded; any exception
	 * other than WebServicesException rolls everything back. The transaction is always released
	 * and the RA log always closed in finally.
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
			
			// Must run before anything reads plant, mobileDevice or emp, because those fields are
			// read right after it.
			validateRequest(trans,plantCode,mobileDeviceCode, mobileUser,operationName);		
			versionPDA = appVersion;
			
			double raVersion=1.0;
			// Falls back to 1.0 when the app version does not parse. The value then gates the
			// configuration export, the garment ID format and the status update below.
			raVersion = getRAVersion();
		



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

			raConfig = new RAMobileExportConfiguration(session, getPlant(), getRaLog());
			mobileDeviceDataResponse.setConfigurationList(raConfig.exportConfigurationInfoForMobileUser(trans, raVersion));
			// The argument 3 is passed to select the pack-type configuration used by the device.
			mobileDeviceDataResponse.setUniqueIdConfigList(pdUniqueIdConfiguration.getConfigurationsForPlantAndPackType(trans,3));


			writeMessage("End loading configs", 2);




			writeMessage("Start loading routes, stops, invoices", 2);
			List<RouteDTO> routeControlDTOList = null;
			// A route export failure is turned into an error code on the response instead of an
			// exception. The early return skips the commit, but finally still releases the
			// transaction. No rollback is called here, so soil-count and email-status writes
			// already made stay uncommitted.
			try {
				routeControlDTOList = exportAllRoutesData(trans, mobileDeviceDataResponse);
				mobileDeviceDataResponse.setRouteList(routeControlDTOList);
			} catch (WebServicesException wex){
				mobileDeviceDataResponse.setErrorCode(wex.getErrorCode());
				return mobileDeviceDataResponse; 
			}

			// Must come after exportAllRoutesData, which fills allStopsForAllRoutes. The resulting
			// string only feeds the delivery export.
			String stopsPerRouteString =getStopListStringFromAllRoutesToDownload(allStopsForAllRoutes);

			writeMessage("End loading routes", 2);


			writeMessage("Start loading reason codes", 2);
			mobileDeviceDataResponse.setReasonCodesList(exportAllReasonCodesData(trans));
			writeMessage("End loading reason codes", 2);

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

			List<ContactPersonDTO> contactPersonsList = exportAllContactPersonsData(trans,custFromAllRoutesToDownload );
			// Empty lists are not set, so the response field keeps whatever default the DTO has
			// instead of an empty list.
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

			mobileDeviceDataResponse.setDeliveryPointList(pdDeliveryPoint.getAllDeliveryPointsForRA(trans, 
					custFromAllRoutesToDownload));
			
			writeMessage("End loading Delivery Points per Customer", 2);




			writeMessage("Start loading garment part", 2);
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
				// minRouteDate and currentRouteControl_Id are only final after the route loop, so
				// this must stay after exportAllRoutesData.
				mobileDeviceDataResponse.setWearersList(raGarmentOrdering.exportWearersAndWearerInvForRA(trans, custFromAllRoutesToDownload, minRouteDate, currentRouteControl_Id));
				mobileDeviceDataResponse.setGarmentIDList(raGarmentOrdering.fillGarmentIdDTOBasedOnRAVersion(trans, routeControlList, raVersion));
				mobileDeviceDataResponse.setFlagList(pdFlag.getAllFlagsForRA(trans));

			}
			writeMessage("End loading garment part", 2);


			if (getWISBasisModule()) {

				writeMessage("Start loading delivery part", 6);
				RAMobileDelivery raDeliv = new RAMobileDelivery(session, getPlant(), getRaLog());

				mobileDeviceDataResponse.setDeliveryPickUpList(raDeliv.exportDelPickUpInfo(trans,stopsPerRouteString));
				writeMessage("End loading delivery part", 6);
			}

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

			// Devices reporting version 400 or higher do not get their route controls' status
			// updated by the download. An unparsable version counts as 1.0 and does get the
			// update.
			if (raVersion < 400.0) {
				updateRouteControlsStatus(trans, routeControlDTOList);
			}

			// Device update and commit are the last steps, so they run only when every export
			// above succeeded. The "OK" code is set only after the commit.
			updateMobileDevice(trans, versionPDA);
			trans.commit();
			mobileDeviceDataResponse.setErrorCode("OK");


		} catch (WebServicesException webSrvEx) {
			// Rethrown without rollback; the finally block still releases the transaction.
			throw webSrvEx;
		} catch (Exception ex) {
			writeError("Error downloadAllRouteData from ABSSolute ! "+ ex.getMessage(), ex);

			if (trans != null) trans.rollback();
			throw ex;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
			Timestamp today = new Timestamp(System.currentTimeMillis());
			writeMessage("END downloadAllRouteData "+sdftLogUS.format(today));
			if (raLog!=null)
				raLog.close();
		}


		return mobileDeviceDataResponse;
	}

	private double getRAVersion() {
		try {
			return Double.parseDouble(versionPDA);
					
		} catch (NumberFormatException nf){
			writeError("Wrong format of RA version:"+versionPDA);
			return 1.00;
		}
	}



	/**
	 * Loads the route controls for the validated employee and plant. It builds one RouteDTO per
	 * route, with its stops and safety checks. As side effects it updates email status, optionally
	 * creates soil counts, and sets routeControlList, allStopsForAllRoutes, minRouteDate and
	 * currentRouteControl_Id.
	 */
	public List<RouteDTO> exportAllRoutesData(Transaction trans, MobileDeviceDataDTO mobileDeviceDataDTO) throws WebServicesException,Exception{


		List<RouteDTO> routeDTOList = null;


		routeControlList = pdRouteControl.getRouteControlforPDA(trans,
				emp.getEmployeeNumber(), plant.getID());



		// An empty result is an error, not an empty download. The caller maps ERR_ROUTE_002 onto
		// the response.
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
					pdStop.updateEmailStatusForStops(trans, rc.getID());
					boolean b = pdStop.hasRCStopsWithEmailStatusNeedsToCreatePDF(trans, rc.getID());
					pdRouteControl.updateRouteControlEmailCNTUsageRpt(trans, rc.getID(), (b) ? 1 : 0);
				}

				/** route data **/
				routeDTO = new RouteDTO();
				// noOfInv is reset per route, so after the loop it reflects only the last route.
				noOfInv = 0;
				routeDTO.setOriginalRouteID(rc.getID());
				routeDTO.setDrivingDate(ABSUtil.fromDateToLong(rc.getDrivingDate()));
				routeDTO.setOriginalDrivingDate(ABSUtil.fromDateToLong(rc.getOriginalDrivingDate()));
				
				// compareTo is checked against exactly -1, meaning strictly earlier. An equal date
				// leaves minRouteDate unchanged.
				if (rc.getDrivingDate().compareTo(minRouteDate)==-1)
					minRouteDate = rc.getDrivingDate();
				
				routeDTO.setRouteNumber(rc.getRoute().getRouteNumber());
				routeDTO.setRouteDescription(rc.getRoute().getDescription());
				routeDTO.setRouteManNumber(rc.getDriver().getEmployeeNumber());
				routeDTO.setRouteManName(rc.getDriver().getName());
				routeDTO.setTruckCode(rc.getTruck().getCode());
				routeDTO.setTruckDescription(rc.getTruck().getDescription());
				// Combines the COD and charge parts of each total. For example, 40.0 COD plus 60.0
				// charge pre-billed gives 100.0.
				routeDTO.setPreBillAmount(rc.getTotalCodPreBilled() +
						rc.getTotalChargePreBilled());


				routeDTO.setTotalAdjustments(rc.getTotalChargePlusAdj()+rc.getTotalCodPlusAdj()
						+rc.getTotalChargeMinusAdj()+rc.getTotalCodMinusAdj());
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
				routeDTO.setStartMileage(pdRouteControl.getMileagePrevDay(trans, rc.getTruck().getCode(), rc.getDrivingDate()));
						

				// handle stops of this route
				stopsPerRoute = pdStop.loadStopInfoForHHT(trans, rc, true,getModuleNav());
				// addAll is called without a null check, while the lines below do check
				// stopsPerRoute for null. A null list would fail here first.
				allStopsForAllRoutes.addAll(stopsPerRoute);

				routeDTO.setTotalStops((stopsPerRoute != null && stopsPerRoute.size() != 0) ? stopsPerRoute.size() : 0);

				// The counters are fields, so they must be zeroed before counting each route, or
				// the totals would accumulate across routes.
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
				if (stopDTOList!=null && stopDTOList.size()>0)
					routeDTO.setStopList(stopDTOList);

				writeMessage("End loading stops", 6);

				writeMessage("Start loading safetys", 6);
				//export safety check of the route
				List<SafetyDTO> safetyDTOList = exportSafetyChecksPerRoute( trans,rc );
				if (safetyDTOList!=null && safetyDTOList.size()>0)
					routeDTO.setSafetyList(safetyDTOList);
				writeMessage("End loading safetys", 6);

				if (isSOILCOUNTINSTREVENEXCH){
					writeMessage("Start creating soilcounts for route " + rc.getRoute().getRouteNumber() + " "+
							sdftLogUS.format(rc.getDrivingDate()), 6);
					boolean isLST = CustomerCode.LST.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
					// Soil counts are created under the first business unit of the route's plant.
					// The session's own unit is restored afterwards. If getSoilCounts throws, the
					// restore is skipped and the session keeps the route's unit.
					BusinessUnit originalBU = session.getCurrentBusinessUnit();
					session.setBusinessUnit(pdBusinessUnit.getFirstBusinessUnitOfPlantOfRouteControl(trans, rc.getID()));
					// Because isSOILCOUNTINSTREVENEXCH is already true inside this branch, this
					// flag is always true here regardless of isLST.
					settlementAndSoilCountProcessing.getSoilCounts(trans, rc,false, isLST || isSOILCOUNTINSTREVENEXCH, -1L, true);
					session.setBusinessUnit(originalBU);
					writeMessage("End creating soilcounts for route " + rc.getRoute().getRouteNumber() + " "+
							sdftLogUS.format(rc.getDrivingDate()), 6);
				}
			}

			return routeDTOList;

		}

	}// end exportAllRoutesData	

	/**
	 * Counts only stops that have a departure time. A stop without a reason code is settled, and
	 * one with a reason code is undelivered. Stops with no departure time, and null entries, are
	 * counted in neither. For example, 5 stops with 3 departed, 1 of them with a reason code,
	 * gives 2 settled and 1 undelivered.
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
	 * Returns the break period, when both ends are set, followed by one entry per opening hour.
	 * Returns null rather than an empty list when there is neither.
	 */
	public ArrayList<BusinessHoursDTO> exportAllBusinessHoursData(Transaction trans, Stop stopDetails)
			throws WebServicesException,Exception{

		ArrayList<BusinessHoursDTO> businessHoursDTOList = new ArrayList<BusinessHoursDTO>();

		DeliveryPoint dp = pdRouteStop.getBussHrsPerStop(trans, stopDetails);	
		BusinessHoursDTO businessHoursDTO = null;
		// The break entry is added only when both times exist, so the inner null checks always
		// take the format branch.
		if (dp.getBreakStartTime() != null  && dp.getBreakEndTime() != null) {
			businessHoursDTO = new BusinessHoursDTO();
			businessHoursDTO.setBreakStart(dp.getBreakStartTime() != null?tf.format(dp.getBreakStartTime()):"");
			businessHoursDTO.setBreakEnd(dp.getBreakEndTime() != null?tf.format(dp.getBreakEndTime()):"");
			businessHoursDTOList.add(businessHoursDTO);
		}

		for (DeliveryPointOpeningHour dpoh : dp.getOpeningHours()) {
			businessHoursDTO = new BusinessHoursDTO();
			businessHoursDTO.setDayNumber(dpoh.getDay().getDayNumber());
			// A missing start or end time is sent as an empty string rather than leaving the day
			// out.
			businessHoursDTO.setStartTime(dpoh.getStartTime() != null?tf.format(dpoh.getStartTime()):"");
			businessHoursDTO.setEndTime(dpoh.getEndTime() != null?tf.format(dpoh.getEndTime()):"");
			businessHoursDTOList.add(businessHoursDTO);
		}


		return businessHoursDTOList.size() >= 1?businessHoursDTOList:null;

	}

	
}
