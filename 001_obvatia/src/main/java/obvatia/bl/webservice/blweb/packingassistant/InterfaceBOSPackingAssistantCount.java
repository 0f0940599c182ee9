/*
 * Handles a packing-assistant count request and returns the packing note's countable lines as XML.
 * The request must be in update mode, and the device, packing note and optional employee are
 * validated first. The note is then loaded, delivery note lines are added for counting, and its
 * status and lock are checked. After that its lines are loaded and rendered in the employee's or
 * session's language. Each outcome, success or error, reaches the web-service log step in the
 * finally block on the same transaction. The constructor reads the plant's MINMAXQTYTODELIVER
 * setting once, and it later steers how lines are loaded.
 */
package obvatia.bl.webservice.blweb.packingassistant;

import obvatia.bl.customer.Language;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.process.packingassistant.ProcessPackingAssistantCount;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.packingassistantcountrequest.PackingAssistantCountRequest;

import java.util.ArrayList;

import javax.xml.bind.JAXBException;

public class InterfaceBOSPackingAssistantCount extends InterfaceBOSGenericPackingAssistant
{
	/**
	 * Plant setting read at construction; only the value 1 turns on the corresponding flag when
	 * loading lines, and it falls back to 0 if it cannot be read.
	 */
	int systemSettingMINMAXQTYTODELIVER;

	public InterfaceBOSPackingAssistantCount(Session session) throws ServerArchipelException,
			JAXBException, ABSWebServiceException
	{
		super(session);
		// A failure obtaining the transaction goes to ExceptionHandlerServer.handle, and the
		// finally releases it only when one was obtained.
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(session);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			if (trans != null)
			{
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		try
		{
			// Any exception here, including a missing setting, is only logged, so construction
			// still succeeds with the setting treated as 0.
			systemSettingMINMAXQTYTODELIVER = AppServer.getInstance().getIntSettingValue(
					session.getCurrentBusinessUnit().getPlant(), "MINMAXQTYTODELIVER");
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handleWithLogOnly(e,
					"Cannot find systemsetting MINMAXQTYTODELIVER for plant "
							+ (session.getCurrentBusinessUnit().getPlant() == null ? "null" : session.getCurrentBusinessUnit()
									.getPlant().getCode()));
			systemSettingMINMAXQTYTODELIVER = 0;
		}

	}

	/**
	 * objType must be a PackingAssistantCountRequest. Failures are not thrown but reported through
	 * the error code and return code written by the log step in finally.
	 */
	public String processPackingAssistantPackingNote(Session session, Object objType,
			ABSServiceHeader header) throws ServerArchipelException
	{
		logger.debug(objType);
		Transaction trans = null;
		String response = "";
		String returnCode = "OK";
		String errorCode = null;
		String errorMessage = null;
		String errorMessageDetailed = null;
		long statusPackingNoteNew = AppServer.getInstance().getStatusID("PN", "10", session.getLocale());
		long statusPackingNoteInProgress = AppServer.getInstance().getStatusID("PN", "20", session.getLocale());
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
			PackingAssistantCountRequest countType = (PackingAssistantCountRequest) objType;
			validateMobileDevice(trans, countType.getMobileDeviceID());

			validatePackingNote(trans, countType.getPackingNoteID());

			if (countType.isSetEmployeeID())
			{
				validateEmployee(trans, countType.getEmployeeID(), -1);
			}

			PackingNote pn = new PackingNote(countType.getPackingNoteID());
			pdPackingNote.load(trans, pn);

			// This runs before the status and lock checks, so a PAS020 or PAS008 failure rolls
			// these added lines back with the rest of the transaction.
			deliveryService.addDeliveryNoteLinesForCounting(trans, countType.getPackingNoteID(), pn
					.getDistributionPoint().getDepartment().getCustomer().getID(), pn.getDistributionPoint()
					.getID(), pn.getSequenceNumber(), pn.getInvoiceBU().getID(), session.getWorkstation()
					.isDelNoteAddFromDelStd(), pn.getTimestamp(), pn.getDeliveryDate(), 1, -1, -1, false, false);

			if (pn.getStatus().getID() != statusPackingNoteNew && pn.getStatus().getID() != statusPackingNoteInProgress)
			{
				// Packing note wrong status (must be status New or InProgress)
				throw new ABSWebServiceException("PAS020");
			}
			if (pdPackingNote.isPackingNoteLockedByAnotherWorkstation(trans, countType.getMobileDeviceID(),
					countType.getPackingNoteID()))
			{
				// Packing note locked
				throw new ABSWebServiceException("PAS008", null, " Packing Note locked.");
			}

			// The second argument is true only when the plant setting equals 1, for example a
			// setting of 0 yields false.
			ArrayList pnlLines = pdPackingNoteLine.loadAllForPackingAssistant(trans, pn.getID(),
					systemSettingMINMAXQTYTODELIVER == 1, true, true);

			Language language = (countType.isSetEmployeeID() ? getEmployeeLanguage(trans,
					countType.getEmployeeID()) : session.getCurrentLanguage());
			response = ProcessPackingAssistantCount.convertToXML(pnlLines, pn.getID(), pn.getStatus().getCode(),
					language);

			// Commit happens only after the XML is built, so a conversion failure also rolls
			// everything back.
			trans.commit();
		}
		catch (ABSWebServiceException wex)
		{
			trans.rollback();
			// The exception message serves as the error code, and the additional message becomes
			// the detailed text passed to the log.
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
			// When logging is enabled and no response was produced, an empty response document is
			// generated so the log gets XML.
			if (createWebServiceLog && (response == null || response.equals("")))
			{
				try
				{
					response = ProcessPackingAssistantCount.convertToXML(null, -1, null, session.getCurrentLanguage());
				}
				catch (Exception e)
				{
					ExceptionHandlerServer.handleWithLogOnly(e, "");
				}
			}
			try
			{
				// The log write reuses the same transaction and is committed only when the call
				// returns true; failures here are only logged so the response is still returned.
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
