/*
 * Serves packing-assistant requests from a mobile device that load, pick or release a packing
 * note, and answers with packing-note XML. The constructor reads one plant setting, which later
 * decides whether a scanned note must belong to the requested route control.
 * processPackingAssistantPackingNote checks the header and request, branches on the action, fills
 * the note and builds the XML, then commits or rolls back. Whatever the outcome, it writes the
 * web-service log in the same transaction. lockPnWorkstation records which workstation and user
 * hold a note loaded by action 0.
 */
package obvatia.bl.webservice.blweb.packingassistant;

import obvatia.bl.applicationaccess.WorkStationPNLock;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.process.packingassistant.ProcessPackingAssistantPackingNote;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.IPDUserInstructionPerScreen;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.packingassistantpackingnoterequest.PackingAssistantPackingnoteRequest;

import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.bind.JAXBException;

public class InterfaceBOSPackingAssistantPackingNote extends InterfaceBOSGenericPackingAssistant{
	/**
	 * Zero makes action 1 reject a scanned note whose route control differs from the requested
	 * one; any other value skips that check.
	 */
	int systemSettingPDAACCEPTOTHERROUTEDAY; 
	IPDUserInstructionPerScreen pdUserInstructionPerScreen;

	public InterfaceBOSPackingAssistantPackingNote(Session session) throws ServerArchipelException,JAXBException,
			ABSWebServiceException {
		super(session);
		Transaction trans=null;
		try {
			// The transaction is released in the finally block whether or not getting it
			// succeeded.
			trans = TransactionManager.getInstance().getTransaction(session);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
		try{
			// The setting is read for the plant of the session's current business unit.
			systemSettingPDAACCEPTOTHERROUTEDAY=AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "PDAACCEPTOTHERROUTEDAY");
		}catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Cannot find systemsetting PDAACCEPTOTHERROUTEDAY for plant "+(session.getCurrentBusinessUnit().getPlant()==null?"null":session.getCurrentBusinessUnit().getPlant().getCode()));
			// When the lookup fails, the failure is only logged (plant code, or "null" when there
			// is no plant) and the strict zero behaviour is used.
			systemSettingPDAACCEPTOTHERROUTEDAY=0;
		}	
	}// Constructor

	// Actions: 0 = load a packing note, 1 = by scanned note number, 2 = request the next new note, 3 = unlock
	public String processPackingAssistantPackingNote(Session session, Object objType,  ABSServiceHeader header) throws ServerArchipelException{
		logger.debug(objType);
		Transaction trans=null;
		String response="";	
		PackingNote packingNoteReturn=null;
		String returnCode = "OK";
		String errorCode=null;
		String errorMessage = null;
		String errorMessageDetailed = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(session);
			// Status codes "10" and "20" of group "PN". Action 2 moves a note from the first to
			// the second, and action 1 accepts only notes in one of them.
			long statusPackingNoteNew=AppServer.getInstance().getStatusID("PN", "10", session.getLocale());
			long statusPackingNoteInProgress=AppServer.getInstance().getStatusID("PN", "20", session.getLocale());
			// Any request whose header does not allow update mode is refused with ABS006 before
			// the body is read.
			boolean updateMode=isUpdateMode(header, -1L);
			if (!updateMode)throw new ABSWebServiceException("ABS006", "Transaction "+header.getTransactionType()+" "+"not allowed!");
			PackingAssistantPackingnoteRequest pnType=(PackingAssistantPackingnoteRequest)objType;
			validateMobileDevice(trans, pnType.getMobileDeviceID());
			if (pnType.getAction()<0 || pnType.getAction()>3 ) throw new ABSWebServiceException("ABS005",null," Action tag.");			
			// A value of -1 means the ID was not sent, so route control and department are checked
			// only when both are given. Action 1 compares them against the scanned note instead.
			if (pnType.getAction()!=1 && pnType.getRouteControlID()!=-1 && pnType.getPlantDepartmentID()!=-1){
				validateRouteControl(trans, pnType.getRouteControlID());
				validatePlantDepartment(trans, pnType.getPlantDepartmentID());
			}
			if (pnType.getAction()==1){
				if (!pnType.isSetScannedNoteNumber())throw new ABSWebServiceException("ABS007",null," ScannedNoteNumber tag.");
				// Turns the scanned note number into a packing note ID, which is then loaded in
				// full.
				long scannedNoteNumberID=validatePackingNote(trans, pnType.getScannedNoteNumber(), false);
				PackingNote scannedNoteNumber=new PackingNote(scannedNoteNumberID);
				pdPackingNote.load(trans, scannedNoteNumber);
				// Example: with the setting at 1, a note on route control 5 scanned for route
				// control 7 in its own department passes. With the setting at 0 it fails with
				// PAS014.
				if (pnType.getRouteControlID()!=-1 && pnType.getPlantDepartmentID()!=-1){
					if (scannedNoteNumber.getRouteControl()==null)throw new ABSWebServiceException("PAS040");
					if (scannedNoteNumber.getPlantDepartment().getID()!=pnType.getPlantDepartmentID())throw new ABSWebServiceException("PAS012");
					if (systemSettingPDAACCEPTOTHERROUTEDAY==0){
						if (scannedNoteNumber.getRouteControl().getID()!=pnType.getRouteControlID())throw new ABSWebServiceException("PAS014");
					}
				}
				if (scannedNoteNumber.getStatus().getID()!=statusPackingNoteNew && scannedNoteNumber.getStatus().getID()!=statusPackingNoteInProgress){
					throw new ABSWebServiceException("PAS013");
				}
				packingNoteReturn=scannedNoteNumber;
			}else if (pnType.getAction()==0){
				if (!pnType.isSetPackingNoteID())throw new ABSWebServiceException("ABS007",null," PackingNoteID tag.");
				// A note held by another workstation is refused with PAS008 before it is loaded or
				// locked for this device.
				if(pdPackingNote.isPackingNoteLockedByAnotherWorkstation(trans, pnType.getMobileDeviceID(), pnType.getPackingNoteID()))throw new ABSWebServiceException("PAS008");
				validatePackingNote(trans, pnType.getPackingNoteID());
				packingNoteReturn=new PackingNote(pnType.getPackingNoteID());
				pdPackingNote.load(trans, packingNoteReturn);
				lockPnWorkstation(trans,pnType);
			}else if (pnType.getAction()==2){
				RouteControl rc=new RouteControl(pnType.getRouteControlID());
				PlantDepartment plantDep=new PlantDepartment(pnType.getPlantDepartmentID());
				pdRouteControl.load(trans, rc);
				pdPlantDepartment.loadInfo(trans, plantDep);
				ArrayList<PackingNote> pnList=pdPackingNote.getPackingNotesForPackingAssistant(trans, rc, statusPackingNoteNew, pnType.getPlantDepartmentID());
				// Only the first note of the list is taken; an empty or null list gives PAS011.
				if (pnList!=null && pnList.size()>0)packingNoteReturn=pnList.get(0);
				//Get the first one.
				if (packingNoteReturn==null)throw new ABSWebServiceException("PAS011");
				pdPackingNote.load(trans, packingNoteReturn);
				// The note is marked in progress and its route control's packing status set to 3
				// in this transaction, so both changes persist or roll back together.
				pdPackingNote.updateColumn(trans, "PACKINGNOTE", "STATUS_ID", (Long.valueOf(packingNoteReturn.getID())).longValue(), statusPackingNoteInProgress);
				pdRouteControl.updateRouteControlPackingStatus(trans, rc.getID(), 3);
			}else{
				// Action 3 releases the device's lock and builds no XML, so the response stays
				// empty unless the log step below fills it.
				pdPackingNote.unlockPackingNote(trans, pnType.getMobileDeviceID());
			}
			if (pnType.getAction()!=3){
				// The employee is validated only when the tag is present.
				if (pnType.isSetEmployeeID())
					validateEmployee(trans, pnType.getEmployeeID(), -1L);
				pdPackingNote.fillPackingNotesForPackingAssistant(trans, packingNoteReturn, session.getCurrentLanguage().getID(), pnType.getPlantDepartmentID());
				// User instructions are looked up for the customer of the note's
				// distribution-point department and the screen name "DeliveryNote".
				HashMap hm=pdUserInstructionPerScreen.getInstructionsPerScreen(
						trans, packingNoteReturn.getDistributionPoint().getDepartment().getCustomer().getID(), 
						"DeliveryNote", false);
				response=ProcessPackingAssistantPackingNote.convertToXML(packingNoteReturn, hm,session.getCurrentLanguage().getID());
			}
			trans.commit();
		} catch (ABSWebServiceException wex) {
			// Business errors roll back all earlier changes, including a status update from action
			// 2, and keep the code and messages for the log.
			trans.rollback();
			errorCode = wex.getMessage();
			errorMessage = wex.getDetailedErrorMessage();
			errorMessageDetailed = wex.getAditionalErrorMessage();
			returnCode = "ERROR";
		} catch (Exception ex) {
			trans.rollback();
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error! "+ex.getMessage());
			// Other exceptions are logged and reported with the generic code "Error" and the
			// exception text.
			errorCode = "Error";
			errorMessageDetailed = "Error in processing: "+ex.getMessage();
			returnCode = "ERROR";
		}finally{
			// When logging is on and no response was built, XML is built from nulls, so the log
			// and the caller get a body even after an error or action 3.
			if (createWebServiceLog && (response==null || response.equals(""))){
				try{
					response=ProcessPackingAssistantPackingNote.convertToXML(null, null,session.getCurrentLanguage().getID());
				}catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e, "");
				}
			}
			try{
				// The log is committed only when setWebServiceLogAndMessageResponse returns true,
				// and the transaction is released either way.
				if (setWebServiceLogAndMessageResponse(header, trans,
					errorCode, errorMessageDetailed, returnCode, response))
					trans.commit();
			}catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			} finally {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		return response;
	}// processPackingAssistantPackingNote

	/**
	 * The lock names the device's packing-assistant workstation and the requested note. The user
	 * is the employee ID when it is positive, otherwise the session user's profile ID. An existing
	 * lock row for the device is stored over, and otherwise a new one is created.
	 */
	private void lockPnWorkstation(Transaction trans, PackingAssistantPackingnoteRequest pnType) throws ABSWebServiceException, ServerArchipelException, Exception{
		MobileDevice mobileDevice=validateMobileDevice(trans, pnType.getMobileDeviceID());
		WorkStationPNLock workStationPNLock=new WorkStationPNLock();
		workStationPNLock.setWorkstation(new Workstation(mobileDevice.getPackingAssistantWorkstation().getID()));
		workStationPNLock.setPackingNote(new PackingNote(pnType.getPackingNoteID()));
		if (pnType.getEmployeeID()!=null && pnType.getEmployeeID()>0)workStationPNLock.setSystemUserID(pnType.getEmployeeID());
		else workStationPNLock.setSystemUserID(trans.getSession().getSysUserProfile().getID());
		if (pdWorkStationPNLock.existsPackingNoteForWorkstation(trans, pnType.getMobileDeviceID()))pdWorkStationPNLock.store(trans.getConnection(), workStationPNLock, workStationPNLock.getSystemUserID());
		else pdWorkStationPNLock.create(trans.getConnection(), workStationPNLock, workStationPNLock.getSystemUserID());
	}
}// InterfaceBOSPackingAssistantPackingNote
