/*
 * Exposes the mobile web service operations for several handheld applications as one Spring
 * service. Every method creates a new helper object for its application area (route, linen,
 * garment, tag or item-dispense assistant) with the manager's current session and returns that
 * helper's result unchanged. Nothing is kept between calls beyond what GenericManager supplies
 * through getSession. Only downloadDeliveryDataLA handles errors itself; the other methods let
 * helper exceptions reach the caller, and testConnection never calls a helper at all.
 */
package obvatia.bl.webservices;

import obvatia.bl.GenericManager;
import obvatia.bl.webservices.ga.GarmentAssistantMobileWS;
import obvatia.bl.webservices.id.ItemDispenseMobileWS;
import obvatia.bl.webservices.la.LinenAssistantMobileWS;
import obvatia.bl.webservices.ra.RouteAssistantMobileWS;
import obvatia.bl.webservices.si.SITagMobileWS;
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

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring bean; the scoped proxy mode makes callers receive a class-based proxy
 * instead of the instance itself.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class WebservicesMgr extends GenericManager implements IWebservicesMgr {
	
	/**
	 * Passes all device and version parameters straight through to the route assistant helper,
	 * which builds the data for the device.
	 */
	public MobileDeviceDataDTO downloadAllData(String appVersion, String operationName, String mobileUser, String plantCode, String mobileDeviceCode) throws ServerArchipelException, WebServicesException,Exception{
		RouteAssistantMobileWS ws4Mobile=new RouteAssistantMobileWS(this.getSession());		
		return ws4Mobile.downloadAllData(appVersion, operationName, mobileUser, plantCode, mobileDeviceCode);		
	}

	/**
	 * Answers "OK" without reading its arguments or touching the session, so it shows only that
	 * the service can be reached.
	 */
	public String testConnection(String mobileUser, String plantCode, String mobileDeviceCode) throws ServerArchipelException, WebServicesException,Exception{
		return "OK";
	}
	
	/**
	 * The route assistant helper receives the device transactions together with the same
	 * identifying parameters used for the download.
	 */
	public String uploadRouteData(String appVersion, String operationName, String mobileUser, String plantCode, String mobileDeviceCode,List<TransactionDTO> transactionList) throws ServerArchipelException, WebServicesException,Exception{
		RouteAssistantMobileWS ws4Mobile=new RouteAssistantMobileWS(this.getSession());		
		return ws4Mobile.uploadRouteData(appVersion, operationName, mobileUser, plantCode, mobileDeviceCode, transactionList);		
	}

	/**
	 * Login and the first data retrieval happen in one helper call; the result DTO is returned as
	 * the helper built it.
	 */
	public LAResponseDTO loginWebUserAndRetrieveData(String appVersion ,String webUserUsername,String password, String deviceId){
		LinenAssistantMobileWS ws4Mobile=new LinenAssistantMobileWS(this.getSession());		
		return ws4Mobile.loginWebUserAndRetrieveData(appVersion, webUserUsername, password, deviceId);		
	}
	
	public LAResponseDTO downloadUIDataLA(String appVersion, long webUserID, long customerID){
		LinenAssistantMobileWS ws4Mobile=new LinenAssistantMobileWS(this.getSession());		
		return ws4Mobile.downloadUIDataLA(appVersion, webUserID, customerID);		
	}
	
	public LAResponseDTO downloadCustomerProductDataLA(String appVersion, long webUserID, long customerID){
		LinenAssistantMobileWS ws4Mobile=new LinenAssistantMobileWS(this.getSession());		
		return ws4Mobile.downloadCustomerProductDataLA(appVersion, webUserID, customerID);		
	}
	
	public LAResponseDTO downloadCustomerDepartmentDataLA(long customerID){
		LinenAssistantMobileWS ws4Mobile=new LinenAssistantMobileWS(this.getSession());		
		return ws4Mobile.downloadCustomerDepartmentDataLA(customerID);
	}
	
	public LAResponseDTO downloadCustomerPLPDDataLA(long customerID){
		LinenAssistantMobileWS ws4Mobile=new LinenAssistantMobileWS(this.getSession());		
		return ws4Mobile.downloadCustomerPLPDDataLA(customerID);
	}
	
	public LAResponseDTO downloadReplSchedDataLA(long customerID){
		LinenAssistantMobileWS ws4Mobile=new LinenAssistantMobileWS(this.getSession());		
		return ws4Mobile.downloadReplSchedDataLA(customerID);
	}
	
	public LAResponseDTO refreshCustomerDataLA(long webUserID){
		LinenAssistantMobileWS ws4Mobile=new LinenAssistantMobileWS(this.getSession());		
		return ws4Mobile.refreshCustomerDataLA(webUserID);
	}
	
	/**
	 * Maps onto processCountTransactions; confirmOrder is passed along for the helper to act on.
	 */
	public LAResponseDTO uploadCountTransactions(List<LACountTransactionDTO> countTransactions, long webUser, boolean confirmOrder){
		LinenAssistantMobileWS ws4Mobile=new LinenAssistantMobileWS(this.getSession());		
		return ws4Mobile.processCountTransactions(countTransactions, webUser, confirmOrder);
	}
	
	/**
	 * The default workstation string goes to the helper together with the scan list.
	 */
	public LAResponseDTO uploadScanTransactions(List<LAScanTransactionDTO> scanTransactions, String defaultWorkstationLA){
		LinenAssistantMobileWS ws4Mobile=new LinenAssistantMobileWS(this.getSession());		
		return ws4Mobile.processScanTransactions(scanTransactions,defaultWorkstationLA);
	}
	
	public LAResponseDTO uploadOccupationLevelsTransactions(List<LAOccupancyLevelsTransactionDTO> olTransactions){
		LinenAssistantMobileWS ws4Mobile=new LinenAssistantMobileWS(this.getSession());		
		return ws4Mobile.processOccupationLevelsTransactions(olTransactions);
	}

	public LAResponseDTO uploadProductSeqChangesTransactions(List<LAProductSeqChangesTransactionDTO> pscTransactions){
		LinenAssistantMobileWS ws4Mobile=new LinenAssistantMobileWS(this.getSession());		
		return ws4Mobile.processProductSeqChangeTransactions(pscTransactions);
	}
	
	/**
	 * Garment assistant counterpart of the linen login, served by its own helper class.
	 */
	public GAResponseDTO loginWebUserAndRetrieveDataGA(String appVersion ,String webUserUsername,String password, String deviceId){
		GarmentAssistantMobileWS ws4Mobile=new GarmentAssistantMobileWS(this.getSession());	
		return ws4Mobile.loginWebUserAndRetrieveDataGA(appVersion, webUserUsername, password, deviceId);	
	}
	
	public GAResponseDTO refreshCustomerDataGA(long webUserID){
		GarmentAssistantMobileWS ws4Mobile=new GarmentAssistantMobileWS(this.getSession());		
		return ws4Mobile.refreshCustomerDataGA(webUserID);
	}
	
	public GAResponseDTO downloadCustomerProductDataGA(String appVersion, long webUserID, long customerID){
		GarmentAssistantMobileWS ws4Mobile=new GarmentAssistantMobileWS(this.getSession());		
		return ws4Mobile.downloadCustomerProductDataGA(appVersion, webUserID, customerID);
	}
	
	public GAResponseDTO downloadUIDataGA(String appVersion, long webUserID, long customerID){
		GarmentAssistantMobileWS ws4Mobile=new GarmentAssistantMobileWS(this.getSession());		
		return ws4Mobile.downloadUIDataGA(appVersion, webUserID, customerID);		
	}
	
	/**
	 * Shares the shape of the linen scan upload but is handled by the garment helper.
	 */
	public GAResponseDTO uploadScanTransactionsGA(List<GAScanTransactionDTO> scanTransactions, String defaultWorkstationGA){
		GarmentAssistantMobileWS ws4Mobile=new GarmentAssistantMobileWS(this.getSession());		
		return ws4Mobile.processScanTransactions(scanTransactions,defaultWorkstationGA);
	}
	
	
	/**
	 * Another route assistant helper call, given the list of routes the device reports as
	 * downloaded.
	 */
	public String markRoutesAsExportedToPDA(String appVersion, String operationName, String mobileUser, String plantCode, String mobileDeviceCode, List<RouteDownloadedDTO> routesList) throws ServerArchipelException, WebServicesException,Exception{
		RouteAssistantMobileWS ws4Mobile=new RouteAssistantMobileWS(this.getSession());		
		return ws4Mobile.markRoutesAsExportedToPDA(appVersion, operationName, mobileUser, plantCode, mobileDeviceCode, routesList);		
	}

	public SIWebUserDTO loginWebUserSI(String appVersion ,String webUserLoginName,String webUserPassword, String deviceUID){
		SITagMobileWS siTagMobile=new SITagMobileWS(this.getSession());		
		return siTagMobile.loginWebUserSI(appVersion, webUserLoginName, webUserPassword, deviceUID);
	}
	
	/**
	 * The helper takes the web user ID first and the ID code second, the reverse of this method's
	 * parameter order.
	 */
	public SIClientItemDTO retrieveClientItemSI(String idCode, long webUserID, String versionNumber, String deviceUID){
		SITagMobileWS siTagMobile=new SITagMobileWS(this.getSession());		
		return siTagMobile.retrieveClientItem(webUserID, idCode, versionNumber, deviceUID);
	}
	
	/**
	 * The whole request DTO is handed to the item-dispense helper's synchronizeData.
	 */
	public ItemDispenseWebUserDTO synchronizeDataItemDispense(ItemDispenseSyncronizeRequestDTO itemDispenseDownloadDTO){
		ItemDispenseMobileWS itDispenseMobile = new ItemDispenseMobileWS(this.getSession());		
		return itDispenseMobile.synchronizeData(itemDispenseDownloadDTO);
	}
	
	@Override
	public LAResponseDTO downloadDeliveryDataLA(long customerID) {
		LAResponseDTO response = null;
		try{
			LinenAssistantMobileWS ws4Mobile=new LinenAssistantMobileWS(this.getSession());		
			response = ws4Mobile.downloadDeliveryDataLA(customerID);
		} catch(Exception e) {
			response = new LAResponseDTO();
			response.setErrorCode("-999");
		}
		return response;
	}
	
}
