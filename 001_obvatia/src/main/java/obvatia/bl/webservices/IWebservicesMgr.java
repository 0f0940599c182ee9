/*
 * The contract of the mobile web service manager, grouped by family. The route functions identify
 * a device by mobile user, plant code and mobile device code. The LA and GA functions are keyed by
 * web user and customer IDs and answer response DTOs. The SI and item dispense functions each have
 * their own login or sync pair. As a subtype of IGenericManager, it adds only these calls.
 */
package obvatia.bl.webservices;

import java.util.List;
import obvatia.bl.IGenericManager;
import obvatia.dto.ga.GAResponseDTO;
import obvatia.dto.ga.GAScanTransactionDTO;
import obvatia.dto.id.ItemDispenseSyncronizeRequestDTO;
import obvatia.dto.id.ItemDispenseWebUserDTO;
import obvatia.dto.la.LACountTransactionDTO;
import obvatia.dto.la.LAOccupancyLevelsTransactionDTO;
import obvatia.dto.la.LAProductSeqChangesTransactionDTO;
import obvatia.dto.la.LAResponseDTO;
import obvatia.dto.la.LAScanTransactionDTO;
import obvatia.dto.ra.MobileDeviceDataDTO;
import obvatia.dto.ra.RouteDownloadedDTO;
import obvatia.dto.ra.TransactionDTO;
import obvatia.dto.si.SIClientItemDTO;
import obvatia.dto.si.SIWebUserDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebServicesException;

public interface IWebservicesMgr extends IGenericManager {

	/**
	 * The route functions answer plain values or DTOs and declare checked exceptions, so the
	 * caller has to handle failures.
	 */
	public MobileDeviceDataDTO downloadAllData(String appVersion, String operationName, String mobileUser, String plantCode, String mobileDeviceCode) throws ServerArchipelException, WebServicesException,Exception;

	public String testConnection(String mobileUser, String plantCode, String mobileDeviceCode) throws ServerArchipelException, WebServicesException,Exception;

	public String uploadRouteData(String appVersion, String operationName, String mobileUser, String plantCode, String mobileDeviceCode,List<TransactionDTO> transactionList) throws ServerArchipelException, WebServicesException,Exception;

	/**
	 * The LA methods declare no checked exceptions, so failures can only come back inside the
	 * LAResponseDTO or as unchecked exceptions.
	 */
	public LAResponseDTO loginWebUserAndRetrieveData(String appVersion ,String webUserUsername,String password, String deviceId);

	public LAResponseDTO downloadUIDataLA(String appVersion, long webUserID, long customerID);

	public LAResponseDTO downloadCustomerProductDataLA(String appVersion, long webUserID, long customerID);

	public LAResponseDTO downloadCustomerDepartmentDataLA(long customerID);

	public LAResponseDTO downloadCustomerPLPDDataLA(long customerID);

	public LAResponseDTO downloadReplSchedDataLA(long customerID);

	public LAResponseDTO refreshCustomerDataLA(long webUserID);

	/**
	 * confirmOrder is handed over with the whole list, so it applies to every count transaction in
	 * one call.
	 */
	public LAResponseDTO uploadCountTransactions(List<LACountTransactionDTO> countTransactions, long webUser, boolean confirmOrder);

	/**
	 * The workstation code is named default, applying to the whole list of scans in the call.
	 */
	public LAResponseDTO uploadScanTransactions(List<LAScanTransactionDTO> scanTransactions, String defaultWorkstationLA);

	public LAResponseDTO uploadOccupationLevelsTransactions(List<LAOccupancyLevelsTransactionDTO> olTransactions);

	public LAResponseDTO uploadProductSeqChangesTransactions(List<LAProductSeqChangesTransactionDTO> pscTransactions);

	/**
	 * The GA methods share names and parameters with the public methods of
	 * GarmentAssistantMobileWS, which answer an error code inside the DTO rather than throw.
	 */
	public GAResponseDTO loginWebUserAndRetrieveDataGA(String appVersion ,String webUserUsername,String password, String deviceId);

	public GAResponseDTO refreshCustomerDataGA(long webUserID);

	public GAResponseDTO downloadCustomerProductDataGA(String appVersion, long webUserID, long customerID);

	public GAResponseDTO downloadUIDataGA(String appVersion, long webUserID, long customerID);

	/**
	 * GarmentAssistantMobileWS takes the same parameters in processScanTransactions.
	 */
	public GAResponseDTO uploadScanTransactionsGA(List<GAScanTransactionDTO> scanTransactions, String defaultWorkstationGA);

	public String markRoutesAsExportedToPDA(String appVersion, String operationName, String mobileUser, String plantCode, String mobileDeviceCode, List<RouteDownloadedDTO> routesList) throws ServerArchipelException, WebServicesException,Exception;

	/**
	 * The SI functions identify the device by a UID passed on every call.
	 */
	public SIWebUserDTO loginWebUserSI(String appVersion ,String webUserLoginName,String webUserPassword, String deviceUID);

	public SIClientItemDTO retrieveClientItemSI(String idCode, long webUserID, String versionNumber, String deviceUID);

	/**
	 * Sync takes one request DTO and answers one web user DTO.
	 */
	public ItemDispenseWebUserDTO synchronizeDataItemDispense(ItemDispenseSyncronizeRequestDTO itemDispenseDownloadDTO);

	/**
	 * Keyed only by customer, like the other LA customer downloads.
	 */
	public LAResponseDTO downloadDeliveryDataLA(long customerID);

}
