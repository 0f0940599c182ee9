/*
 * Serves the Garment Assistant app. Each public method takes a transaction from TransactionManager
 * for the session, answers a GAResponseDTO with an error code, and always releases the transaction
 * in finally. Any exception becomes GENERICERROR and is logged, and nothing is committed. Login
 * and scan upload are the only methods that commit. The scan upload sorts the ID codes into three
 * lists by transaction type, stores each list as a multi read scan batch and runs the matching
 * database procedure. It then removes the batch, all within the one transaction.
 */
package obvatia.bl.webservices.ga;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.scan.MultiReadScanBatch;
import obvatia.bl.scan.MultiReadScanBatchContents;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.IPDWorkstation;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDWEBUser;
import obvatia.dal.customer.IPDWEBUserCustomer;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.scan.IPDMultiReadScanBatch;
import obvatia.dal.scan.IPDMultiReadScanBatchContents;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dto.ga.GACustomerDTO;
import obvatia.dto.ga.GAResponseDTO;
import obvatia.dto.ga.GAScanTransactionDTO;
import obvatia.dto.ga.GAUniqueItemDTO;
import obvatia.dto.ga.GAWebUserDTO;
import obvatia.dto.la.LACustomerDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCripto;

/**
 * The server side of the Garment Assistant app: the login of a web user with its customers and
 * departments, the garment products and unique items of a customer, and the upload of the scans
 * of the app. Every answer carries an error code, "OK" when it succeeded.
 */
public class GarmentAssistantMobileWS extends MethodObject {

	/** Scan transaction types that have no consumption point: received from and sent to the laundry. */
	private static final int TT_RECEIVE_FROM_LAUNDRY = 4;
	private static final int TT_SEND_TO_LAUNDRY = 5;

	/**
	 * Supplies the transaction, the business unit of the batches and the system user stamped on
	 * scans.
	 */
	private Session session;

	/**
	 * The constructor sets none of these, so each has to be in place before the method that uses
	 * it is called.
	 */
	private IPDWEBUser pdWebUser;
	private IPDWEBUserCustomer pdWebUserCustomer;
	private IPDCustomer pdCustomer;
	private IPDProduct pdProduct;
	private IPDUniqueItem pdUniqueItem;
	private IPDWorkstation pdWorkstation;
	private IPDMultiReadScanBatch pdMultiReadScanBatch;
	private IPDMultiReadScanBatchContents pdMultiReadScanBatchContents;

	public GarmentAssistantMobileWS(Session session) {
		this.session = session;
	}

	/**
	 * Logs the web user in (the password, active, not read only) and answers its data, customers
	 * and departments; the device is noted on the web user.
	 */
	public GAResponseDTO loginWebUserAndRetrieveDataGA(String appVersion, String webUserUsername, String password, String deviceId) {
		Transaction trans = null;
		GAResponseDTO responseDTO = new GAResponseDTO();
		try {
			// Acquired inside try, so a failure here leaves trans null and finally releases
			// nothing.
			trans = TransactionManager.getInstance().getTransaction(session);
			GAWebUserDTO webUserDTO = pdWebUser.getWebUserGALogin(trans, webUserUsername);
			// The checks run in a fixed order and the first failure decides the code: unknown
			// user, then password, then not active, then read only.
			if (webUserDTO == null) {
				responseDTO.setErrorCode("WU001");
				return responseDTO;
			} else if (!ABSCripto.decryptPassword(webUserDTO.getPassword()).equals(ABSCripto.decryptPassword(password))) {
				responseDTO.setErrorCode("WU005");
				return responseDTO;
			} else if (!webUserDTO.getActive()) {
				responseDTO.setErrorCode("WU002");
				return responseDTO;
			} else if (webUserDTO.getReadOnly()) {
				responseDTO.setErrorCode("WU003");
				return responseDTO;
			}
			responseDTO.setWebUser(webUserDTO);
			ArrayList<GACustomerDTO> customers = getCustomers(trans, webUserDTO.getWebUserID());
			// Returns before the commit, so with no customers the device ID is not written.
			if (customers.isEmpty()) {
				responseDTO.setErrorCode("WU004");
				return responseDTO;
			}
			webUserDTO.setCustomers(customers);
			webUserDTO.setWebUserDepartments(pdWebUser.getWebUserDepartmentsGA(trans, webUserDTO.getWebUserID()));
			// The only write of the login; it is committed on the next line, and OK is set only
			// after the commit succeeded.
			pdWebUser.updatePhoneId(trans, webUserDTO.getWebUserID(), deviceId, false, true);
			trans.commit();
			responseDTO.setErrorCode("OK");
			return responseDTO;
		} catch (Exception ex) {
			responseDTO.setErrorCode("GENERICERROR");
			logExceptions(ex);
			return responseDTO;
		} finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/** The customers and departments of the web user again. */
	public GAResponseDTO refreshCustomerDataGA(long webUserID) {
		Transaction trans = null;
		GAResponseDTO responseDTO = new GAResponseDTO();
		// Carries only the ID; no other web user data is loaded on refresh.
		GAWebUserDTO webUserDTO = new GAWebUserDTO();
		try {
			trans = TransactionManager.getInstance().getTransaction(session);
			webUserDTO.setWebUserID(webUserID);
			responseDTO.setWebUser(webUserDTO);
			// Read only; there is no commit, and releasing the transaction ends it.
			ArrayList<GACustomerDTO> customers = getCustomers(trans, webUserID);
			if (customers.isEmpty()) {
				responseDTO.setErrorCode("WU004");
				return responseDTO;
			}
			webUserDTO.setCustomers(customers);
			webUserDTO.setWebUserDepartments(pdWebUser.getWebUserDepartmentsGA(trans, webUserID));
			responseDTO.setErrorCode("OK");
			return responseDTO;
		} catch (Exception ex) {
			responseDTO.setErrorCode("GENERICERROR");
			logExceptions(ex);
			return responseDTO;
		} finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/** The garment products of the customer, in the language of the web user. */
	public GAResponseDTO downloadCustomerProductDataGA(String appVersion, long webUserID, long customerID) {
		Transaction trans = null;
		GAResponseDTO responseDTO = new GAResponseDTO();
		try {
			trans = TransactionManager.getInstance().getTransaction(session);
			// Both IDs are passed on, so the products reflect the web user as well as the
			// customer.
			responseDTO.setProducts(pdProduct.getProductDataForGA(trans, webUserID, customerID));
			responseDTO.setErrorCode("OK");
			return responseDTO;
		} catch (Exception ex) {
			responseDTO.setErrorCode("GENERICERROR");
			logExceptions(ex);
			return responseDTO;
		} finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/** The ID codes of the unique items of the customer, per product of the customer. */
	public GAResponseDTO downloadUIDataGA(String appVersion, long webUserID, long customerID) {
		Transaction trans = null;
		GAResponseDTO responseDTO = new GAResponseDTO();
		try {
			trans = TransactionManager.getInstance().getTransaction(session);
			// One DTO per product. Its ID codes are gathered in a StringBuilder and copied into
			// the string field the app receives, and the list follows the HashMap's iteration
			// order, which is unspecified.
			HashMap<Long, GAUniqueItemDTO> uiMap = pdUniqueItem.getUniqueItemsPerProductGA(trans, customerID, webUserID);
			ArrayList<GAUniqueItemDTO> uiPerProductList = new ArrayList<GAUniqueItemDTO>();
			for (GAUniqueItemDTO gaUI : uiMap.values()) {
				gaUI.setUniqueItems(gaUI.getUniqueItemsSB().toString());
				uiPerProductList.add(gaUI);
			}
			responseDTO.setUniqueItems(uiPerProductList);
			responseDTO.setErrorCode("OK");
			return responseDTO;
		} catch (Exception ex) {
			responseDTO.setErrorCode("GENERICERROR");
			logExceptions(ex);
			return responseDTO;
		} finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The scans of the app (each may hold several ID codes, comma separated) go into multi read
	 * scan batches of the workstation and are processed: received from the laundry, sent to the
	 * laundry, or counted at the consumption point; the batches are removed afterwards.
	 */
	public GAResponseDTO processScanTransactions(List<GAScanTransactionDTO> scanTransactions, String workstation) {
		Transaction trans = null;
		GAResponseDTO responseDTO = new GAResponseDTO();
		ArrayList<MultiReadScanBatchContents> counts = new ArrayList<MultiReadScanBatchContents>();
		ArrayList<MultiReadScanBatchContents> receivedFromLaundry = new ArrayList<MultiReadScanBatchContents>();
		ArrayList<MultiReadScanBatchContents> sentToLaundry = new ArrayList<MultiReadScanBatchContents>();
		try {
			trans = TransactionManager.getInstance().getTransaction(session);
			// -1 marks the difference as not yet read. It is taken from the first transaction's
			// customer and applied to all later ones, while a negative answer is read again for
			// the next transaction.
			long timestampDiff = -1;
			for (GAScanTransactionDTO st : scanTransactions) {
				if (timestampDiff < 0)
					timestampDiff = pdCustomer.getTimeZoneHrsDiff(trans, st.getCustomerID());
				// Example: "A1,B2" gives two contents with the same customer, point and time;
				// split drops trailing empty parts only.
				for (String idCode : st.getIdCode().split(",")) {
					MultiReadScanBatchContents contents = new MultiReadScanBatchContents();
					contents.setSubBatchNumber(1);
					contents.setIDCode(idCode);
					contents.setCustomer(new Customer(st.getCustomerID()));
					boolean laundry = st.getTransactionType() == TT_RECEIVE_FROM_LAUNDRY || st.getTransactionType() == TT_SEND_TO_LAUNDRY;
					// Laundry scans get no distribution point; every other type is counted at the
					// consumption point of the scan.
					contents.setDistributionPoint(laundry ? null : new DistributionPoint(st.getConsumptionPointID()));
					// Hours are turned into milliseconds. Example: a difference of 2 adds 2 ×
					// 3,600,000 = 7,200,000 ms to the scan time.
					contents.setTimestamp(new Timestamp(st.getScanTimestamp() + (timestampDiff * 60 * 60 * 1000)));
					contents.setSystemUserID(session.getSysUserProfile().getID());
					if (st.getTransactionType() == TT_RECEIVE_FROM_LAUNDRY)
						receivedFromLaundry.add(contents);
					else if (st.getTransactionType() == TT_SEND_TO_LAUNDRY)
						sentToLaundry.add(contents);
					else
						counts.add(contents);
				}
			}
			// The batches are processed in this order: received from laundry, then counts, then
			// sent to laundry. Each batch is removed right after its procedure succeeds.
			if (!receivedFromLaundry.isEmpty()) {
				long batchID = createBatch(trans, workstation, receivedFromLaundry);
				// A non-zero status throws, so later batches are skipped and the commit below is
				// never reached.
				checkProcessing(pdMultiReadScanBatch.callMultiReadScanProcessingForReceiveFromLaundry(trans, batchID));
				pdMultiReadScanBatch.remove(trans, batchID);
			}
			if (!counts.isEmpty()) {
				long batchID = createBatch(trans, workstation, counts);
				checkProcessing(pdMultiReadScanBatch.callMultiReadScanProcessingForCounts(trans, batchID));
				pdMultiReadScanBatch.remove(trans, batchID);
			}
			if (!sentToLaundry.isEmpty()) {
				long batchID = createBatch(trans, workstation, sentToLaundry);
				checkProcessing(pdMultiReadScanBatch.callMultiReadScanProcessingForSendToLaundry(trans, batchID));
				pdMultiReadScanBatch.remove(trans, batchID);
			}
			// One commit covers all three batches, their removal and the processing results.
			trans.commit();
			responseDTO.setErrorCode("OK");
			return responseDTO;
		} catch (Exception ex) {
			responseDTO.setErrorCode("GENERICERROR");
			logExceptions(ex);
			return responseDTO;
		} finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/** The customers of the web user, each with its Garment Assistant data. */
	private ArrayList<GACustomerDTO> getCustomers(Transaction trans, long webUserID) throws ServerArchipelException {
		ArrayList<GACustomerDTO> customers = new ArrayList<GACustomerDTO>();
		// Reads the customer list of the LA app and then loads the GA data of each customer.
		ArrayList<LACustomerDTO> webUserCustomers = pdWebUserCustomer.getWebUserCustomersForLA(trans, webUserID);
		// A null list is answered with an empty one, which the callers report as WU004.
		if (webUserCustomers == null)
			return customers;
		for (LACustomerDTO laCustomer : webUserCustomers) {
			GACustomerDTO customer = new GACustomerDTO();
			customer.setCustomerID(laCustomer.getCustomerID());
			customers.add(pdCustomer.loadGACustomer(trans, customer));
		}
		return customers;
	}

	/** A multi read scan batch of the workstation with the contents (each ID code once). */
	private long createBatch(Transaction trans, String workstation, ArrayList<MultiReadScanBatchContents> contents) throws ServerArchipelException {
		MultiReadScanBatch scanBatch = new MultiReadScanBatch();
		scanBatch.setBusinessUnit(session.getCurrentBusinessUnit());
		scanBatch.setSystemUserID(session.getSysUserProfile().getSystemUserID());
		scanBatch.setTimestamp(new Timestamp(System.currentTimeMillis()));
		// The workstation code comes from the app's request and is looked up in this transaction.
		scanBatch.setWorkstation(pdWorkstation.getWorkstation(trans, workstation, false));
		long batchID = pdMultiReadScanBatch.create(trans, scanBatch);
		MultiReadScanBatch batch = new MultiReadScanBatch(batchID);
		for (MultiReadScanBatchContents sc : contents) {
			sc.setMultiReadScanBatch(batch);
			// An ID code already in the batch is skipped, so a code scanned twice in one upload is
			// stored once.
			if (!pdMultiReadScanBatchContents.alreadyExistsScanBatchContent(trans, batchID, sc.getIDCode()))
				pdMultiReadScanBatchContents.create(trans, sc);
		}
		return batchID;
	}

	/** The database procedures answer 0 when they succeeded. */
	private static void checkProcessing(int result) throws ServerArchipelException {
		// Thrown inside processScanTransactions' try, so the app gets GENERICERROR.
		if (result != 0)
			throw new ServerArchipelException("Multi read scan processing failed with status " + result);
	}

	private void logExceptions(Exception ex) {
		// handle may itself throw; its message is then only added to the log, so this method never
		// throws.
		try {
			ExceptionHandlerServer.handle(ex);
		} catch (ServerArchipelException se) {
			ExceptionHandlerServer.addToLog(se.getMessage());
		}
	}
}
