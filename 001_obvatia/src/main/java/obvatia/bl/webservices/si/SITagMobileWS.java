/*
 * Answers the two calls of a mobile app: a web user's login and a lookup of residential items by
 * ID code. Each call takes a transaction from TransactionManager for the session given to the
 * constructor and releases it in finally. Neither method throws. Every exception becomes the error
 * code GENERICERROR and goes to logExceptions, and every other outcome is a code on the returned
 * DTO. The fields pdWebUser and pdUniqueResidentialItem do all reading and writing.
 */
package obvatia.bl.webservices.si;

import java.util.List;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.customer.IPDWEBUser;
import obvatia.dal.pwb.IPDUniqueResidentialItem;
import obvatia.dto.si.SIClientItemDTO;
import obvatia.dto.si.SIUniqueResidentialItemDTO;
import obvatia.dto.si.SIWebUserDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCripto;

/**
 * The server side of the SI Tag app: a web user logs in and looks up, by the (last characters of
 * the) ID code, the residential items of its customers with their client, room and product. Every
 * answer carries an error code, "OK" when it succeeded.
 */
public class SITagMobileWS extends MethodObject {

	private Session session;

	private IPDWEBUser pdWebUser;
	private IPDUniqueResidentialItem pdUniqueResidentialItem;

	public SITagMobileWS(Session session) {
		this.session = session;
	}

	/**
	 * Logs the web user in: it must exist, have the password, be active, not be read only and have
	 * customers; the device is noted on the web user.
	 */
	public SIWebUserDTO loginWebUserSI(String appVersion, String webUserLoginName, String webUserPassword, String deviceUID) {
		// trans stays null until getTransaction succeeds, so finally releases only a transaction
		// that was actually obtained.
		Transaction trans = null;
		SIWebUserDTO webUserDTO = new SIWebUserDTO();
		try {
			trans = TransactionManager.getInstance().getTransaction(session);
			WEBUser webUser = pdWebUser.getWebUserSILogin(trans, webUserLoginName);
			if (webUser == null) {
				webUserDTO.setErrorCode("WU001");
				return webUserDTO;
			} else if (!ABSCripto.decryptPassword(webUser.getPassword()).equals(ABSCripto.decryptPassword(webUserPassword))) {
				webUserDTO.setErrorCode("WU005");
				return webUserDTO;
			} else if (!webUser.isActive()) {
				webUserDTO.setErrorCode("WU002");
				return webUserDTO;
			} else if (webUser.isReadOnly()) {
				webUserDTO.setErrorCode("WU003");
				return webUserDTO;
			} else if (webUser.getUseForWearerWeb() <= 0) {
				// the login query gives the number of customers of the web user in this field
				webUserDTO.setErrorCode("WU004");
				return webUserDTO;
			}
			webUserDTO.setWebUserID(webUser.getID());
			webUserDTO.setLoginName(webUser.getLoginName());
			// The device UID is written before the commit. None of the error returns above commit
			// anything.
			pdWebUser.updatePhoneId(trans, webUser.getID(), deviceUID, false, false);
			trans.commit();
			webUserDTO.setErrorCode("OK");
			return webUserDTO;
		} catch (Exception ex) {
			// The DTO can still carry fields set before the failure. For example, it holds the web
			// user ID when updatePhoneId or the commit throws.
			webUserDTO.setErrorCode("GENERICERROR");
			logExceptions(ex);
			return webUserDTO;
		} finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The residential items of the customers of the web user whose ID code is (or, with 4 or 5
	 * characters, ends with) the given code.
	 */
	public SIClientItemDTO retrieveClientItem(long webUserID, String idCode, String versionNumber, String deviceUID) {
		Transaction trans = null;
		SIClientItemDTO clientItemDTO = new SIClientItemDTO();
		try {
			trans = TransactionManager.getInstance().getTransaction(session);
			List<SIUniqueResidentialItemDTO> items = pdUniqueResidentialItem.retrieveUniqueResItemsForSIApp(trans, webUserID, idCode);
			clientItemDTO.setItems(items);
			// A null or empty result gives SI001, and the items are kept as returned, so the app
			// gets a null or an empty list along with that code.
			clientItemDTO.setErrorCode(items == null || items.isEmpty() ? "SI001" : "OK");
			return clientItemDTO;
		} catch (Exception ex) {
			clientItemDTO.setErrorCode("GENERICERROR");
			logExceptions(ex);
			return clientItemDTO;
		} finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * If ExceptionHandlerServer.handle throws a ServerArchipelException, only that exception's
	 * message is logged, so it does not leave the web service methods.
	 */
	private void logExceptions(Exception ex) {
		try {
			ExceptionHandlerServer.handle(ex);
		} catch (ServerArchipelException se) {
			ExceptionHandlerServer.addToLog(se.getMessage());
		}
	}
}
