/*
 * Records delivered quantities sent by the packing assistant against the lines of one packing
 * note. The request is validated like other packing-assistant calls and must be in update mode.
 * The packing note must be New or InProgress and not locked by another workstation. When a known
 * employee is given, the transaction's system user is switched to that employee's system user for
 * the updates and restored before commit. Each delivered line updates its quantity, with COG
 * handling decided from the customer's product list. Each line also marks the note InProgress and
 * sets route control packing status 3. The outcome is written through the shared web-service log
 * step in the finally block.
 */
package obvatia.bl.webservice.blweb.packingassistant;

import obvatia.bl.HelperService;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.plant.Employee;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.process.packingassistant.ProcessPackingAssistantDeliveredQuantity;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.packingassistantdeliveredquantityrequest.PackingAssistantDeliveredQuantityRequest;
import obvatia.webservice.generated.xmlbindings.packingassistantdeliveredquantityrequest.PackingAssistantPackingNoteLineType;

import java.sql.Date;

import javax.xml.bind.JAXBException;

public class InterfaceBOSPackingAssistantDeliveredQuantity extends InterfaceBOSGenericPackingAssistant
{
	public InterfaceBOSPackingAssistantDeliveredQuantity(Session session) throws ServerArchipelException, JAXBException, ABSWebServiceException {
		super(session);
	}

	/**
	 * objType must be a PackingAssistantDeliveredQuantityRequest; errors are reported in the
	 * logged response rather than thrown.
	 */
	public String processPackingAssistantDeliveredQuantity(Session session, Object objType, 
			ABSServiceHeader header) throws ServerArchipelException
	{
		logger.debug(objType);
		Transaction trans = null;
		String response = "";
		String returnCode = "OK";
		String errorCode = null;
		String errorMessage = null;
		String errorMessageDetailed = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(session);

			boolean updateMode = isUpdateMode(header, -1);
			if (!updateMode)
			{
				//Transaction only allowed in update mode
				throw new ABSWebServiceException("ABS006", 
						"Transaction " + header.getTransactionType() + " "
								+ "not allowed!");
			}
			// These lookups sit inside the try, so a failure resolving a status reaches the
			// generic error path and returns ERROR.
			long statusPackingNoteNew = AppServer.getInstance().getStatusID("PN", "10", session.getLocale());
			long statusPackingNoteInProgress = AppServer.getInstance().getStatusID("PN", "20", session.getLocale());
            PackingAssistantDeliveredQuantityRequest deliveredQuantityType = 
            	(PackingAssistantDeliveredQuantityRequest) objType;
            validateMobileDevice(trans, deliveredQuantityType.getMobileDeviceID());
            validatePackingNote(trans, deliveredQuantityType.getPackingNoteID());

            // Stays null when no employee ID is sent, which skips the system user switch below.
            Employee employee = null;
            if (deliveredQuantityType.isSetEmployeeID()) {
            	employee = validateEmployee(trans, deliveredQuantityType.getEmployeeID(), -1);
            }

            PackingNote pn = new PackingNote(deliveredQuantityType.getPackingNoteID());
            pdPackingNote.load(trans, pn);

            if (pn.getStatus().getID() != statusPackingNoteNew && 
            		pn.getStatus().getID() != statusPackingNoteInProgress) {
            	// Packing note wrong status (must be status New or InProgress)
            	throw new ABSWebServiceException("PAS020");
            }
			if (pdPackingNote.isPackingNoteLockedByAnotherWorkstation(trans,
					deliveredQuantityType.getMobileDeviceID(), deliveredQuantityType.getPackingNoteID())) {
				// Packing note locked
				throw new ABSWebServiceException("PAS008", null, " Packing Note locked.");
			}

			// The current system user is saved here and restored before commit on the success
			// path.
			long sysUserIDprev = trans.getSysUserID();
			if (employee != null && employee.getID() != -1) {
				long sysUserID = -1;
				try {
					// Finds the SYSTEMUSER row whose EMPLOYEE_ID matches. No matching row gives
					// ExhaustedResultSetException and -1, and only a positive ID replaces the
					// transaction's system user.
					sysUserID = HelperService.getIDByCode(trans, "SYSTEMUSER", "EMPLOYEE_ID", "SYSTEMUSER_ID",
							employee.getID());
				} catch (ExhaustedResultSetException erse)
				{
					sysUserID = -1;
				}
				if (sysUserID > 0) trans.setSysUserID(sysUserID);
			}

			// One date is used for every line's product-list lookup so all lines are priced
			// against the same day.
			Date currentDate = new Date(System.currentTimeMillis());

			// A null list skips both the per-line updates and the empty-list branch, leaving note
			// and route control status unchanged.
			if (deliveredQuantityType.getDeliveredLines() != null) {

				for (PackingAssistantPackingNoteLineType pnltype : deliveredQuantityType.getDeliveredLines()) {
	            	
					// Validates that the line ID belongs to this packing note before any update is
					// made to it.
					PackingNoteLine pnl = validatePackingNoteLine(trans, pnltype.getPackingNoteLineID(),
							deliveredQuantityType.getPackingNoteID());
	            	
					int chargeWashOnlyForCog = 0;
    				chargeWashOnlyForCog = pdProductListPerCustomer.getPLPCChargeWashOnlyForCog(trans, 
    						currentDate, pn.getDistributionPoint().getDepartment().getCustomer().getID(), 
    						pnl.getProduct().getID(), pnl.getSizeDefinition().getID(),
							pnl.getFinishingMethod().getID());
	            	
					// A returned value of 3 means COG, and updateDeliveredQy then receives false
					// as its second argument; for example, 0 gives true.
					boolean isCOG = (chargeWashOnlyForCog == 3);
					
					pdPackingNoteLine.updateDeliveredQy(trans, !isCOG, (int) pnltype.getDelivered(), 
	                		pnl.getID(), false);
	
	                // Runs once per delivered line with the same note and status, so the note ends
	                // InProgress whatever the line count.
	                pdPackingNote.updatePackingNoteStatus(trans, deliveredQuantityType.getPackingNoteID(),
	                		statusPackingNoteInProgress);
	                
                    if(pn.getRouteControl() != null) {
                    	pdRouteControl.updateRouteControlPackingStatus(trans, pn.getRouteControl().getID(),
                    			3);
                    }
				}
				// An empty but present list still marks the note InProgress and updates route
				// control, just as a non-empty list does.
				if (deliveredQuantityType.getDeliveredLines().size() == 0) {
	                pdPackingNote.updatePackingNoteStatus(trans, deliveredQuantityType.getPackingNoteID(),
	                		statusPackingNoteInProgress);
                    if(pn.getRouteControl() != null) {
                    	pdRouteControl.updateRouteControlPackingStatus(trans, pn.getRouteControl().getID(),
                    			3);
                    }
				}
			}

			// The status code comes from the note as loaded before the InProgress update, not from
			// the database after it.
			response = ProcessPackingAssistantDeliveredQuantity.convertToXML(pn.getID(), pn.getStatus().getCode());
			// Restored before commit so the transaction's user reverts for later work on the same
			// transaction, including the log step.
			trans.setSysUserID(sysUserIDprev);
			trans.commit();
		}
		catch (ABSWebServiceException wex)
		{
			trans.rollback();
			errorCode = wex.getMessage();
			errorMessage = wex.getDetailedErrorMessage();
			errorMessageDetailed = wex.getAditionalErrorMessage();
			returnCode = "ERROR";
		}
		catch (Exception ex)
		{
			trans.rollback();
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error! " + ex.getMessage());
			errorCode = "Error";
			errorMessageDetailed = "Error in processing: " + ex.getMessage();
			returnCode = "ERROR";
		}
		finally
		{
			// Builds an empty response document with ID -1 when logging is on and nothing was
			// produced, so the log always receives XML.
			if (createWebServiceLog && (response == null || response.equals("")))
			{
				try
				{
					response = ProcessPackingAssistantDeliveredQuantity.convertToXML(-1, null);
				}
				catch (Exception e)
				{
					ExceptionHandlerServer.handleWithLogOnly(e, "");
				}
			}
			try
			{
				// Shares the transaction with the main work and commits only if the call returns
				// true; its own failures are only logged.
				boolean commitLog = setWebServiceLogAndMessageResponse(header, trans, errorCode, errorMessageDetailed,
						returnCode, response);
				if (commitLog)
				{
					trans.commit();
				}
			}
			catch (Exception ex)
			{
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
			finally
			{
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		return response;
	}
}
