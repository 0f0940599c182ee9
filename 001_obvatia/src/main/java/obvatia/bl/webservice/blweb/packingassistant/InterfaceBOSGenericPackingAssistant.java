/*
 * Base for the packing assistant functions. The constructor reads the WEBSERVICELOG setting of the
 * session's plant once. The validate methods each check one ID or value of a request, either
 * returning the object or throwing an ABSWebServiceException that carries an error code. Existence
 * checks go through a private lookup that turns every failure into -1, so a database problem shows
 * up as "not found". When a function ends, setWebServiceLogAndMessageResponse builds the response
 * header, which getABSServerResponse returns afterwards, and with the setting on it also writes a
 * log row that the caller commits.
 */
package obvatia.bl.webservice.blweb.packingassistant;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;

import javax.xml.bind.JAXBException;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.errors.ErrorMessages;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDWorkStationPNLock;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.garment.IPDMobileDevice;
import obvatia.dal.plant.IPDEmployee;
import obvatia.dal.plant.IPDPlantDepartment;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.absserviceresponse.ABSServiceResponse;

import org.apache.log4j.Logger;

/**
 * What the functions of the packing assistant web service share: the checks of the request
 * (mobile device, packing note, line, route control, plant department, employee), the update
 * mode of the header, and the response header with the log of the call.
 */
public class InterfaceBOSGenericPackingAssistant extends MethodObject implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Built with getClass(), so log lines carry the name of the concrete subclass.
	 */
	protected Logger logger = Logger.getLogger(getClass());

	/** Transaction type of the header that allows updates. */
	private static final String UPDATE_TRANSACTION = "U";

	/**
	 * Source of the plant for the setting and for the device and employee plant checks, and of the
	 * fallback language.
	 */
	protected transient Session session;
	/** With the WEBSERVICELOG setting every call is logged, with its response. */
	protected boolean createWebServiceLog;
	/**
	 * Replaced on every call of setWebServiceLogAndMessageResponse; it is null until the first
	 * such call.
	 */
	private ABSServiceResponse absServerResponse;

	/**
	 * The data access fields are transient, so they are not kept when the object is serialized.
	 */
	protected transient IPDPackingNote pdPackingNote;
	protected transient IPDPackingNoteLine pdPackingNoteLine;
	protected transient IPDRouteControl pdRouteControl;
	protected transient IPDPlantDepartment pdPlantDepartment;
	protected transient IPDProductListPerCustomer pdProductListPerCustomer;
	protected transient IPDWorkStationPNLock pdWorkStationPNLock;
	protected transient IPDMobileDevice pdMobileDevice;
	protected transient IPDEmployee pdEmployee;
	protected transient DeliveryService deliveryService;

	public InterfaceBOSGenericPackingAssistant(Session session) throws ServerArchipelException, JAXBException, ABSWebServiceException {
		super();
		this.session = session;
		// If the setting is missing or cannot be read, the failure is only logged and logging
		// stays off, so construction still succeeds.
		try {
			createWebServiceLog = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "WEBSERVICELOG");
		}
		catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Cannot find systemsetting WEBSERVICELOG");
			createWebServiceLog = false;
		}
	}

	/** The response header of the last call. */
	public ABSServiceResponse getABSServerResponse() {
		return absServerResponse;
	}

	/**
	 * True when the header asks for an update transaction; the value is not checked against the
	 * ID (a negative ID means none).
	 */
	protected boolean isUpdateMode(ABSServiceHeader header, long id) throws ABSWebServiceException {
		// Checked first, so a missing header or transaction type is reported as ABS007 before any
		// comparison.
		if (header == null || header.getTransactionType() == null)
			throw new ABSWebServiceException("ABS007", null, " TransactionType tag.");
		// Trimmed and compared ignoring case, so " u " counts as an update and any other value
		// does not.
		return UPDATE_TRANSACTION.equalsIgnoreCase(header.getTransactionType().trim());
	}

	/** The mobile device of the ID; it must be of the plant and run the packing assistant. */
	protected MobileDevice validateMobileDevice(Transaction trans, long mobileDeviceID) throws ABSWebServiceException, ServerArchipelException {
		MobileDevice mobileDevice = new MobileDevice(mobileDeviceID);
		try {
			// A failed load is turned into PAS002, hiding the underlying database error from the
			// caller.
			pdMobileDevice.load(trans, mobileDevice);
		}
		catch (ServerArchipelException e) {
			throw new ABSWebServiceException("PAS002");
		}
		// Compared only when both plants are known; a device with no plant passes this check.
		if (mobileDevice.getPlant() != null && session.getCurrentBusinessUnit().getPlant() != null
				&& mobileDevice.getPlant().getID() != session.getCurrentBusinessUnit().getPlant().getID())
			throw new ABSWebServiceException("PAS003");
		if (mobileDevice.getPackingAssistantWorkstation() == null)
			throw new ABSWebServiceException("PAS004");
		return mobileDevice;
	}

	/** The packing note of the ID must exist. */
	protected void validatePackingNote(Transaction trans, long packingNoteID) throws ABSWebServiceException, ServerArchipelException {
		// lookup answers -1 for no row and for any error alike, so both are reported as PAS011.
		if (lookup(trans, "PACKINGNOTE", "PACKINGNOTE_ID", "PACKINGNOTE_ID", Long.valueOf(packingNoteID)) <= 0)
			throw new ABSWebServiceException("PAS011");
	}

	/**
	 * The ID of the packing note with the note number (with isID the value is the ID itself).
	 */
	protected long validatePackingNote(Transaction trans, Long noteNumber, boolean isID) throws ABSWebServiceException, ServerArchipelException {
		if (noteNumber == null)
			throw new ABSWebServiceException("ABS007", null, " ScannedNoteNumber tag.");
		// With isID the value is checked against PACKINGNOTE_ID itself, otherwise it is matched on
		// NOTENUMBER; either way the note's ID comes back.
		long id = isID ? lookup(trans, "PACKINGNOTE", "PACKINGNOTE_ID", "PACKINGNOTE_ID", noteNumber)
				: lookup(trans, "PACKINGNOTE", "NOTENUMBER", "PACKINGNOTE_ID", noteNumber);
		if (id <= 0)
			throw new ABSWebServiceException("PAS011");
		return id;
	}

	/** The line of the ID, which must belong to the packing note. */
	protected PackingNoteLine validatePackingNoteLine(Transaction trans, long packingNoteLineID, long packingNoteID) throws ABSWebServiceException, ServerArchipelException {
		long noteID = lookup(trans, "PACKINGNOTELINE", "PACKINGNOTELINE_ID", "PACKINGNOTE_ID", Long.valueOf(packingNoteLineID));
		if (noteID <= 0 || noteID != packingNoteID)
			throw new ABSWebServiceException("PAS021", null, " PackingNoteLineID " + packingNoteLineID);
		PackingNoteLine pnl = new PackingNoteLine(packingNoteLineID);
		// The full line is loaded only after ownership is proven; a failure here is passed on as
		// ServerArchipelException.
		pdPackingNoteLine.load(trans, pnl);
		return pnl;
	}

	/** The route control of the ID must exist. */
	protected RouteControl validateRouteControl(Transaction trans, long routeControlID) throws ABSWebServiceException, ServerArchipelException {
		if (lookup(trans, "ROUTECONTROL", "ROUTECONTROL_ID", "ROUTECONTROL_ID", Long.valueOf(routeControlID)) <= 0)
			throw new ABSWebServiceException("PAS009");
		// The returned object holds only the ID; nothing else of the route control is loaded.
		return new RouteControl(routeControlID);
	}

	/** The plant department of the ID must exist. */
	protected PlantDepartment validatePlantDepartment(Transaction trans, long plantDepartmentID) throws ABSWebServiceException, ServerArchipelException {
		if (lookup(trans, "PLANTDEPARTMENT", "PLANTDEPARTMENT_ID", "PLANTDEPARTMENT_ID", Long.valueOf(plantDepartmentID)) <= 0)
			throw new ABSWebServiceException("PAS010");
		return new PlantDepartment(plantDepartmentID);
	}

	/**
	 * The employee of the ID: it must exist, be active and belong to the plant.
	 */
	protected Employee validateEmployee(Transaction trans, Long employeeID, long dialogID) throws ABSWebServiceException, ServerArchipelException {
		if (employeeID == null)
			throw new ABSWebServiceException("ABS007", null, " EmployeeID tag.");
		Employee employee = new Employee(employeeID.longValue());
		try {
			pdEmployee.load(trans, employee);
		}
		catch (ServerArchipelException e) {
			// A failed load is reported as PAS006.
			throw new ABSWebServiceException("PAS006");
		}
		// An inactive date now or in the past gives EMP002; a date in the future still passes.
		if (employee.getDateInactive() != null && employee.getDateInactive().getTime() <= System.currentTimeMillis())
			throw new ABSWebServiceException("EMP002");
		// As for devices, a missing plant on either side skips the plant check.
		if (employee.getPlant() != null && session.getCurrentBusinessUnit().getPlant() != null
				&& employee.getPlant().getID() != session.getCurrentBusinessUnit().getPlant().getID())
			throw new ABSWebServiceException("PAS007");
		return employee;
	}

	/** The language of the system user of the employee, else the one of the session. */
	protected Language getEmployeeLanguage(Transaction trans, Long employeeID) throws ServerArchipelException {
		// With no employee ID, or no system user linked to that employee, the session's language
		// is used.
		long languageID = employeeID != null ? lookup(trans, "SYSTEMUSER", "EMPLOYEE_ID", "LANGUAGE_ID", employeeID) : -1;
		return languageID > 0 ? new Language(languageID) : session.getCurrentLanguage();
	}

	/**
	 * Fills the response header (return code, the message of the error code, the detail) and,
	 * with the log on, writes the call to the web service log.
	 * @return true when a log row was written, which the caller commits
	 */
	protected boolean setWebServiceLogAndMessageResponse(ABSServiceHeader header, Transaction trans, String errorCode, String errorMessageDetailed,
			String returnCode, String response) throws ServerArchipelException {
		// A new header is built for each call, so nothing from an earlier call remains in it.
		absServerResponse = new ABSServiceResponse();
		absServerResponse.setReturnCode(returnCode);
		if (errorCode != null) {
			String message = ErrorMessages.getInstance().getMessage(errorCode);
			// Example: code PAS011 with message M gives "PAS011 M"; when there is no message, only
			// "PAS011".
			absServerResponse.setDetailedErrorMessage(errorCode + (message != null ? " " + message : ""));
		}
		absServerResponse.setAdditionalErrorMessage(errorMessageDetailed);
		// With logging off nothing is written and false tells the caller there is nothing to
		// commit.
		if (!createWebServiceLog)
			return false;

		PreparedStatement stmt = null;
		try {
			Connection con = trans.getConnection();
			// The row ID is drawn from SEQ_WEBSERVICELOG inside the insert itself.
			stmt = con.prepareStatement("INSERT INTO WEBSERVICELOG (WEBSERVICELOG_ID, FUNCTION, TRANSACTIONTYPE, RETURNCODE, ERRORCODE, ERRORMESSAGE, RESPONSE, SYSTEMUSER_ID, TIMESTAMP) "
					+ "VALUES (SEQ_WEBSERVICELOG.NEXTVAL, ?, ?, ?, ?, ?, ?, ?, ?)");
			int idx = 1;
			// A null header still produces a log row, with empty function and transaction type.
			stmt.setString(idx++, header != null ? header.getFunction() : null);
			stmt.setString(idx++, header != null ? header.getTransactionType() : null);
			stmt.setString(idx++, returnCode);
			stmt.setString(idx++, errorCode);
			stmt.setString(idx++, errorMessageDetailed);
			stmt.setString(idx++, response);
			stmt.setLong(idx++, trans.getSysUserID());
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
			stmt.executeUpdate();
			return true;
		}
		catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Web service log not written");
			return false;
		}
		finally {
			// Only the statement is closed; the connection belongs to the transaction.
			DbUtils.close(stmt);
		}
	}

	/** resultColumn of the row whose column holds the value; -1 when there is none. */
	private long lookup(Transaction trans, String table, String column, String resultColumn, Object value) {
		try {
			return HelperService.getIDByCode(trans, table, column, resultColumn, value);
		}
		catch (Exception e) {
			return -1;
		}
	}
}
